/*
 * Tests LiveEq's two sources of band levels. The first is a board string from the page, which
 * overrides the captured levels for 800 ms. The second is frames from the audio Visualizer, which
 * are folded into bands, published to the page's JavaScript, and reopened when no frame arrives
 * for 1.5 s. LiveEq works on a looper thread named riff-eq, so every call that posts there is
 * followed by settle(). Before each test LiveEq is stopped, so one test's capture does not leak
 * into the next.
 */
package app.riff.mobile

import android.Manifest
import android.media.audiofx.Visualizer
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVisualizer

@RunWith(RobolectricTestRunner::class)
class LiveEqTest {
  private val app = RuntimeEnvironment.getApplication()

  // Waits for what was posted to LiveEq's capture thread.
  private fun settle() = shadowOf(ShadowLooper.getAllLoopers().first { it.thread.name == "riff-eq" }).idle()

  @Before fun reset() {
    LiveEq.stop()
    settle()
  }

  @Test fun aFreshBoardFromThePageWinsForEightHundredMilliseconds() {
    // The board gives 0.34 for the first band and 0 for the third, whose entry "x" does not parse.
    LiveEq.hear("40, 7,x")
    val fresh = LiveEq.levels()
    assertEquals(0.34f, fresh[0], 0.001f)
    assertEquals(0f, fresh[2], 0f)
    // 801 ms passes the 800 ms hold by one; the first band then falls to 0.15 of the board's value
    // instead of keeping it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(801))
    // Back to the captured board, which is silent.
    assertEquals(0.34f * 0.15f, LiveEq.levels()[0], 0.001f)
  }

  /**
   * DeviceVisualizer supplies the capture size range that the shadow leaves to the native side.
   */
  @Config(shadows = [DeviceVisualizer::class])
  @Test fun aCapturedFrameIsFoldedIntoBandsAndPublishedToThePage() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    // The activity is set up so companionWeb exists to receive the published levels.
    Robolectric.buildActivity(MainActivity::class.java).setup()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    LiveEq.start(app)
    settle()
    // Reads LiveEq's private viz field by reflection, so the test can tell whether poke replaced
    // the capture.
    fun capture() = LiveEq::class.java.getDeclaredField("viz").apply { isAccessible = true }.get(LiveEq) as Visualizer
    val stale = capture()
    // No frame for 1.5 s: poke reopens the capture.
    LiveEq.poke(app)
    settle()
    // A poke within 1.5 s keeps the same Visualizer; only after 1501 ms without a frame does the
    // next poke replace it.
    assertSame(stale, capture())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1501))
    LiveEq.poke(app)
    settle()
    assertNotSame(stale, capture())
    val viz = capture()
    // In Visualizer's FFT layout, bytes 0 and 1 hold DC and Nyquist, and bin k's real part sits at
    // byte 2k, so byte 4 is bin 2.
    shadowOf(viz).setSource(object : ShadowVisualizer.VisualizerSource {
      // One loud partial in bin 2, the first bass band's range.
      override fun getFft(fft: ByteArray) = Visualizer.SUCCESS.also { fft[4] = 100 }
    })
    val tick = LiveEq.tick
    shadowOf(viz).triggerDataCapture()
    shadowOf(Looper.getMainLooper()).idle()
    // One captured frame advances tick by exactly one.
    assertEquals(tick + 1, LiveEq.tick)
    // Only the first band carries the partial, published as 95; the other thirteen are 0.
    assertEquals("window.__riffLevels=[95,0,0,0,0,0,0,0,0,0,0,0,0,0]", shadowOf(companionWeb).lastEvaluatedJavascript)
    assertTrue(LiveEq.levels()[0] > 0f)
    LiveEq.stop()
    settle()
    // After stop, all BANDS levels read exactly zero.
    assertArrayEquals(FloatArray(LiveEq.BANDS), LiveEq.levels(), 0f)
  }
}

/** The device's capture sizes, which Robolectric's Visualizer shadow leaves to the native side. */
@Implements(Visualizer::class)
class DeviceVisualizer : ShadowVisualizer() {
  companion object {
    /**
     * The static shadow of getCaptureSizeRange gives a minimum of 128 and a maximum of 1024.
     */
    @JvmStatic @Implementation fun getCaptureSizeRange() = intArrayOf(128, 1024)
  }
}
