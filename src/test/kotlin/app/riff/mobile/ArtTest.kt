/*
 * Checks the brand drawing code under Robolectric with native graphics, so drawn bitmaps hold real
 * pixels that can be read back. Most calls are checked only for their output size and for holding
 * more than one colour. Two tests then read single pixels: each control mark must change the
 * control layer, a wide photo must be centre-cropped rather than squashed into the round face, and
 * PlayerCard must show the plain photo only when glow is off.
 */
package app.riff.mobile

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtTest {
  private fun blank(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  /**
   * A flat 40x30 photo in one colour; the tests look for that exact colour to know where the photo
   * shows.
   */
  private val photo = blank(40, 30).apply { eraseColor(0xFF28C85A.toInt()) }

  /**
   * A fresh ARGB bitmap is all transparent, so more than one distinct pixel proves something was
   * drawn; comparing sizes as "WxH" strings shows both sides on failure.
   */
  private fun assertDrawn(width: Int, height: Int, art: Bitmap) {
    assertEquals("${width}x$height", "${art.width}x${art.height}")
    val pixels = IntArray(width * height).also { art.getPixels(it, 0, width, 0, 0, width, height) }
    assertTrue(pixels.distinct().size > 1)
  }

  @Test fun everyBrandArtCallDrawsAtItsSize() {
    assertDrawn(1080, 640, WaveArt.backdrop("Band — Song", 0.3f, null))
    assertDrawn(1080, 640, WaveArt.backdrop("Band", 0f, photo))
    assertDrawn(1080, 360, WaveArt.card("Band", 0.5f, "Band — Song", photo))
    assertDrawn(720, 720, WaveArt.square("Band", 0.2f, photo, loved = true))
    assertDrawn(480, 480, WaveArt.draw(blank(480, 480), "Band", 0.1f, 0.4f, null, loved = false, banded = true, glow = false))
    val back = WaveArt.backLayer(blank(360, 360), 0.6f, true, photo)
    val words = WaveArt.wordLayer(blank(360, 360), "Band", 0.7f)
    val eq = WaveArt.eqLayer(blank(360, 360), FloatArray(14) { it / 14f })
    val controls = WaveArt.controlLayer(blank(360, 360), true, false, true, false, false)
    listOf(back, words, eq, controls).forEach { assertDrawn(360, 360, it) }
    assertDrawn(360, 360, WaveArt.stack(blank(360, 360), back, words, eq, controls))
    // An empty level array must draw nothing: all 400 pixels of the 20x20 layer stay transparent.
    assertEquals(setOf(Color.TRANSPARENT), WaveArt.eqLayer(blank(20, 20), FloatArray(0)).let { b -> (0 until 400).map { b.getPixel(it % 20, it / 20) }.toSet() })
  }

  @Test fun eachControlMarkShowsAndTheFaceIsCroppedNotSquashed() {
    val plain = WaveArt.controlLayer(blank(360, 360), false, false, false, false, false)
    // Each mark is switched on alone (mark 0 sets the second flag, mark 3 the fifth), and each
    // must give a layer that differs from the all-off one.
    for (mark in 0..3) {
      val marked = WaveArt.controlLayer(blank(360, 360), false, mark == 0, mark == 1, mark == 2, mark == 3)
      assertFalse("mark $mark", plain.sameAs(marked))
    }
    // Green in the middle half only: a centre crop fills the round face with green.
    val wide = blank(80, 20).apply { eraseColor(Color.RED); for (x in 20 until 60) for (y in 0 until 20) setPixel(x, y, 0xFF28C85A.toInt()) }
    // A square centre crop of the 80x20 photo takes columns 30..49, all green, so the face at the
    // test's point (60, 180) reads green; squashing the full width in would bring red into it.
    assertEquals(0xFF28C85A.toInt(), WaveArt.card("Band", 0f, "Band — Song", wide).getPixel(60, 180))
  }

  @Test fun theCardShowsBarsWithGlowAndThePhotoWithout() {
    // The test's point inside the card's art window; PlayerServiceTest reads the same point.
    val window = 144 to 126
    val bars = PlayerCard.draw(blank(360, 180), "Band — Song", true, photo, FloatArray(14) { 1f })
    assertDrawn(360, 180, bars)
    // With glow on and every level at 1, the window no longer shows the plain photo colour, and
    // the point lower down at y 150 is not the fixed no-photo colour either.
    assertNotEquals(0xFF28C85A.toInt(), bars.getPixel(window.first, window.second))
    assertNotEquals(0xFF101418.toInt(), bars.getPixel(window.first, 150))
    // With glow off the window shows the photo's own colour; with no photo it shows the fixed
    // colour asserted on the next line.
    assertEquals(0xFF28C85A.toInt(), PlayerCard.draw(blank(360, 180), "Band", false, photo, FloatArray(14)).getPixel(window.first, window.second))
    assertEquals(0xFF101418.toInt(), PlayerCard.draw(blank(360, 180), "Band", false, null, FloatArray(14)).getPixel(window.first, window.second))
  }
}
