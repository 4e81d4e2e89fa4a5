package app.riff.mobile

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import app.riff.stubs.RiffSite
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PingWorkerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("riff", Context.MODE_PRIVATE)
  private val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val site = RiffSite()

  @Before fun signIn() {
    prefs.edit().putString("site", site.address).commit()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
  }

  @After fun down() = site.close()

  /**
   * startWork().get() blocks until the worker's Result is ready.
   */
  private fun ping() = TestListenableWorkerBuilder.from(app, PingWorker::class.java).build().startWork().get()

  private fun posted() = shade.allNotifications.map {
    // Messaging notifications carry their name in the conversation title and others in the title,
    // so the first one set is used.
    it.channelId + ":" + (it.extras.getCharSequence("android.conversationTitle") ?: it.extras.getCharSequence("android.title"))
  }.sorted()

  @Test fun aSignedInPingPostsEachKindAndHandsTheRemindersOnOnce() {
    CookieManager.getInstance().setCookie(site.address, "session=ada-session")
    assertEquals(Result.success(), ping())
    assertEquals(listOf("riff-chats:2 messages", "riff-chats:Ben", "riff-chats:Cy", "riff-messages:Friend request",
      "riff-shows:Tickets on sale", "riff-shows:Tonight in Portland"), posted())
    assertEquals("Dee wants to be friends", shade.getNotification(1002).extras.getString("android.text"))
    assertEquals("The Lamplighters at Ash Street Hall", shade.getNotification(1003).extras.getString("android.text"))
    // Two scheduled alarms mean the worker handed two reminders to ShowClock.
    assertEquals(2, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
    // The cursor, the request signature and the day's stamp keep a second ping from repeating them.
    app.getSystemService(NotificationManager::class.java).cancelAll()
    assertEquals(Result.success(), ping())
    // On the second ping, only the on-sale alert is posted again; the chats, the friend request
    // and tonight's show are held back.
    assertEquals(listOf("riff-shows:Tickets on sale"), posted())
    // The stored mail for ben still has one line, so the second ping added no duplicate.
    assertEquals(1, JSONObject(prefs.getString("mail", null)!!).getJSONObject("ben").getJSONArray("lines").length())
  }

  @Test fun signedOutOnlyTonightNearTheGivenPointIsPosted() {
    // Signed out, the lat and lng saved in prefs choose the nearest city.
    prefs.edit().putString("lat", "47.6").putString("lng", "-122.3").commit()
    assertEquals(Result.success(), ping())
    assertEquals(listOf("riff-shows:Tonight in Seattle"), posted())
  }

  @Test fun alertsOffOrNotificationsDeniedPostNothing() {
    CookieManager.getInstance().setCookie(site.address, "session=ada-session")
    // Each switch alone must stop all posting: first alerts set to false, then alerts back on with
    // the notification permission denied.
    prefs.edit().putBoolean("alerts", false).commit()
    assertEquals(Result.success(), ping())
    prefs.edit().putBoolean("alerts", true).commit()
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    assertEquals(Result.success(), ping())
    assertTrue(shade.allNotifications.isEmpty())
  }

  @Test fun aSiteThatIsDownAsksForARetry() {
    // With the server stopped, the request fails and the worker returns retry rather than failure.
    site.close()
    assertEquals(Result.retry(), ping())
  }
}
