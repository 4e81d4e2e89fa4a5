package app.riff.mobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Show reminders. [sync] sets an alarm for each upcoming reminder the ping lists and cancels the
 * ones it no longer lists; the alarm comes back here and posts the reminder, which opens the show.
 */
class ShowClock : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val showId = intent.getStringExtra("showId") ?: return
    // Ids 10000..14095 stay clear of the alert, chat and fixed ids.
    PingWorker.notify(context, "riff-shows", 10000 + (showId.hashCode() and 0xfff), intent.getStringExtra("title") ?: "YTL",
      intent.getStringExtra("body").orEmpty(), savedSite(context.getSharedPreferences("riff", Context.MODE_PRIVATE)), "/shows/$showId")
  }

  companion object {
    /** Reminders are `{showId, at (epoch ms), title, body}`; the set ids are kept in prefs "riff" under "reminders". */
    fun sync(context: Context, site: String, reminders: JSONArray) {
      val prefs = context.getSharedPreferences("riff", Context.MODE_PRIVATE)
      val alarms = context.getSystemService(AlarmManager::class.java)
      val now = System.currentTimeMillis()
      val set = mutableSetOf<String>()
      for (i in 0 until reminders.length()) {
        val reminder = reminders.optJSONObject(i) ?: continue
        val showId = reminder.optString("showId")
        val at = reminder.optLong("at")
        // PingWorker's rule for alerts, since the id goes into the opened path.
        if (!showId.matches(PingWorker.SHOW_ID) || at <= now) continue
        set.add(showId)
        alarms.set(AlarmManager.RTC_WAKEUP, at, ring(context, showId, reminder))
      }
      for (dropped in prefs.getStringSet("reminders", emptySet()).orEmpty() - set) alarms.cancel(ring(context, dropped))
      prefs.edit().putStringSet("reminders", set).apply()
    }

    // The show id in the action keeps each show's alarm apart, since extras don't; a cancel needs no
    // reminder, as its extras don't count either.
    private fun ring(context: Context, showId: String, reminder: JSONObject = JSONObject()) = PendingIntent.getBroadcast(
      context, 0,
      Intent(context, ShowClock::class.java).setAction("show:$showId").putExtra("showId", showId)
        .putExtra("title", reminder.optString("title", "YTL")).putExtra("body", reminder.optString("body")),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
