/*
 * Checks ShowClock.sync end to end: only one of three reminders is set, its alarm fires into
 * ShowClock, which posts the show notification, and a later sync with an empty list cancels the
 * alarm.
 */
package app.riff.mobile

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowClockTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun postsAListedReminderAtItsTimeAndCancelsADroppedOne() {
    val at = System.currentTimeMillis() + 3_600_000
    // "../x" fails the show-id pattern and s2's time of 1 ms is already past, so only s1 gets an
    // alarm.
    ShowClock.sync(app, DEFAULT_SITE, JSONArray("""[{"showId":"s1","at":$at,"title":"Doors soon","body":"Ash Street"},
      {"showId":"../x","at":$at},{"showId":"s2","at":1}]"""))
    val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(at, alarm.triggerAtMs)
    // Firing delivers the broadcast, and idling the main looper runs onReceive.
    alarms.fireAlarm(alarm)
    shadowOf(Looper.getMainLooper()).idle()
    val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    assertEquals("riff-shows|Doors soon", note.channelId + "|" + note.extras.getString("android.title"))
    // Tapping the notification opens the path /shows/s1.
    assertEquals("/shows/s1", shadowOf(note.contentIntent).savedIntent.getStringExtra("path"))
    ShowClock.sync(app, DEFAULT_SITE, JSONArray())
    // An empty list drops s1 from the stored set, so its alarm is cancelled.
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }
}
