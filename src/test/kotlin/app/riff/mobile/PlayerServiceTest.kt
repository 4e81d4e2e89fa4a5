/*
 * Drives PlayerService by calling onStartCommand directly. Each intent's action names a key or
 * command, and its extras carry the track. The tests read back foreground notification 40, its
 * remote-view card, its actions and delete intent, and the last script run in companionWeb. The
 * activity is set up first so that companionWeb exists for the page checks. Every send idles the
 * main looper so posted work finishes before the assertions.
 */
package app.riff.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.testing.WorkManagerTestInitHelper
import app.riff.stubs.RiffSite
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
  private lateinit var service: PlayerService

  @Before fun start() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    service = Robolectric.buildService(PlayerService::class.java).create().get()
  }

  /**
   * Extras may only be String or Boolean; any other type fails the cast with ClassCastException.
   */
  private fun send(action: String?, vararg extras: Pair<String, Any>) {
    val intent = Intent(app, PlayerService::class.java).setAction(action)
    for ((key, value) in extras) if (value is String) intent.putExtra(key, value) else intent.putExtra(key, value as Boolean)
    // Every call uses flags 0 and start id 1.
    service.onStartCommand(intent, 0, 1)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Inflates the notification's content view into a throwaway FrameLayout so its views can be
   * read.
   */
  private fun card() = shade.getNotification(40).contentView.apply(app, FrameLayout(app))
  private fun text(id: Int) = card().findViewById<TextView>(id).text.toString()
  /**
   * Action 1 is Like, per the order asserted in aTrackUpdatePostsThePlayerCard; its icon resource
   * tells liked from not liked.
   */
  private fun liked() = shade.getNotification(40).actions[1].getIcon().resId == R.drawable.ic_heart_on
  private fun page() = shadowOf(companionWeb).lastEvaluatedJavascript

  @Test fun aTrackUpdatePostsThePlayerCard() {
    send(null, "title" to "Band — Song", "artist" to "YTL", "playing" to true)
    val note = shadowOf(service).lastForegroundNotification
    assertEquals(40, shadowOf(service).lastForegroundNotificationId)
    assertEquals("riff-media", note.channelId)
    // The title "Band — Song" is split at the dash: the band comes before it, the song after.
    assertEquals("YTL|Song|Band", "${text(R.id.wordmark)}|${text(R.id.song)}|${text(R.id.band)}")
    assertEquals(listOf("Skip", "Like"), note.actions.map { it.title.toString() })
    // Swiping the card away sends the stop action.
    assertEquals("stop", shadowOf(note.deleteIntent).savedIntent.action)
  }

  @Test fun anHttpsPhotoIsFetchedAndDrawnWithTheLightsOff() = RiffSite().use { site ->
    send("bulb")
    assertFalse(app.getSharedPreferences("riff-player", Context.MODE_PRIVATE).getBoolean("lights", true))
    // The photo is fetched from RiffSite over HTTPS, which finishes later, so the check below
    // polls for it.
    send(null, "title" to "Band — Song", "photo" to "${site.address}/photos/cover.png")
    // (144, 126) is the art-window point from ArtTest, where the photo's own colour shows only
    // without glow.
    fun art() = (card().findViewById<ImageView>(R.id.art).drawable as BitmapDrawable).bitmap.getPixel(144, 126)
    idleUntil { art() == 0xFF28C85A.toInt() }
    assertEquals(0xFF28C85A.toInt(), art())
  }

  @Test fun keysReachThePage() {
    send(null, "title" to "Band — Song")
    for (key in listOf("play", "pause", "next", "fav", "band", "up", "down")) {
      send(key)
      // Each key must reach the page as the detail of a dispatched event, quoted as a JSON string.
      assertTrue(key, page().endsWith("{detail:\"$key\"}))"))
    }
  }

  @Test fun aPressedLikeHoldsForTwoSecondsAgainstAStaleEcho() {
    send(null, "title" to "Band — Song")
    // A fav press turns Like on at once; a marks echo saying "not loved" within two seconds is
    // ignored.
    send("fav")
    send("marks", "loved" to false, "banded" to false)
    assertTrue(liked())
    // 2001 ms passes the two-second hold, so the same echo then turns Like off.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001))
    send("marks", "loved" to false, "banded" to false)
    assertFalse(liked())
  }

  @Test fun theBulbTogglesTheLightsAndKeepsThem() {
    send("bulb")
    assertFalse(app.getSharedPreferences("riff-player", Context.MODE_PRIVATE).getBoolean("lights", true))
    // wave switches the lights back on and saves true.
    send("wave")
    assertTrue(app.getSharedPreferences("riff-player", Context.MODE_PRIVATE).getBoolean("lights", false))
  }

  @Test fun stopAndTaskRemovalEndTheNotificationAndTheService() {
    send(null, "title" to "Band — Song", "playing" to true)
    send("stop")
    // stop leaves the foreground, removes the notification and stops the service; it also sends
    // pause to the page and clears riffPlaying.
    assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).notificationShouldRemoved && shadowOf(service).isStoppedBySelf)
    assertEquals("window.dispatchEvent(new CustomEvent('riff-remote',{detail:\"pause\"}))", page())
    assertFalse(riffPlaying)
    // A fresh service is created for the task-removal case.
    service = Robolectric.buildService(PlayerService::class.java).create().get()
    send(null, "title" to "Band — Song")
    service.onTaskRemoved(null)
    // Task removal is checked for leaving the foreground and stopping, without asserting that the
    // notification is removed.
    assertTrue(shadowOf(service).isForegroundStopped && shadowOf(service).isStoppedBySelf)
  }
}
