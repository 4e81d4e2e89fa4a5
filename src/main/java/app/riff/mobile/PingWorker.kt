/*
 * Runs as a WorkManager background job that pings the site with the web view's cookies and turns
 * the reply into local notifications. doWork reads the "riff" preferences and stops early when
 * alerts are off or notification permission is missing. It then calls Net.ping with the stored
 * message cursor and location. Message, friend-request and alert handling, plus reminder sync, run
 * only for a signed-in reply, while the nearby-tonight check runs for every reply. The preference
 * keys "since", "req_sig" and "tonight" carry state between runs so the same news is not posted
 * twice. Every post goes through the companion's notify.
 */
package app.riff.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// Background heartbeat.
//
// A WorkManager worker runs the logged-in ping and posts a local notification
// when something is new: messages, friend requests, show alerts and shows
// tonight near the user.
class PingWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("riff", Context.MODE_PRIVATE)
        val site = savedSite(prefs)

        // A missing "alerts" setting counts as on. Returning success rather than failure keeps
        // WorkManager from rescheduling the run as an error.
        if (!prefs.getBoolean("alerts", true)) return Result.success()
        // No point pinging if the user can't see anything we post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) return Result.success()

        return try {
            // The web view's cookie string for the site is passed to the ping, so the ping is made
            // as the logged-in user.
            val jar = CookieManager.getInstance().getCookie(site)
            val data = Net.ping(
                site, jar,
                since = prefs.getLong("since", 0),
                lat = prefs.getString("lat", null),
                lng = prefs.getString("lng", null)
            )

            if (data.optBoolean("signedIn")) {
                noteMessages(prefs, site, data)
                noteRequests(prefs, site, data)
                noteAlerts(site, data)
                // Reconcile show reminders.
                ShowClock.sync(applicationContext, site, data.optJSONArray("reminders") ?: JSONArray())
            }
            // This is outside the signed-in check because it depends on the reply's "near" block
            // and the stored location, not on an account.
            noteTonight(prefs, site, data)

            Result.success()
        } catch (e: Exception) {
            // Any exception, including a JSON lookup failing inside a handler, asks WorkManager to
            // run the job again later under its backoff policy.
            Result.retry()
        }
    }

    private fun noteMessages(prefs: SharedPreferences, site: String, data: JSONObject) {
        val messages: JSONArray = data.optJSONArray("messages") ?: return
        if (messages.length() == 0) return

        // The cursor only moves forward. For example, a stored 40 with message ids 41 and 45
        // becomes 45, and a message with no id reads as 0 and cannot lower it.
        var cursor = prefs.getLong("since", 0)
        for (i in 0 until messages.length()) {
            cursor = maxOf(cursor, messages.getJSONObject(i).optLong("id"))
        }
        prefs.edit().putLong("since", cursor).apply()
        MailNotes.ingest(applicationContext, messages)
    }

    private fun noteRequests(prefs: SharedPreferences, site: String, data: JSONObject) {
        val names: JSONArray? = data.optJSONArray("requestNames")
        val signature = buildString {
            if (names != null) {
                for (i in 0 until names.length()) append(names.optString(i)).append("|")
            }
        }
        // The signature is every name followed by "|", so ["A","B"] gives "A|B|". An empty or
        // missing list is still stored, so the same names coming back later notify again.
        if (signature.isEmpty() || signature == prefs.getString("req_sig", "")) {
            prefs.edit().putString("req_sig", signature).apply()
            return
        }
        prefs.edit().putString("req_sig", signature).apply()

        val first = names?.optString(0) ?: "Someone"
        // Names is non-null here because the signature was not empty. Three names give "first and
        // 2 more".
        val more = (names?.length() ?: 1) - 1
        val body = if (more > 0) "$first and $more more want to be friends" else "$first wants to be friends"
        // The fixed id 1002 makes a newer request notification replace the older one.
        notify(applicationContext, "riff-messages", 1002, "Friend request", body, site, "/my?tab=account")
    }

    private fun noteAlerts(site: String, data: JSONObject) {
        val alerts: JSONArray = data.optJSONArray("alerts") ?: return
        for (i in 0 until alerts.length()) {
            val alert = alerts.getJSONObject(i)
            val showId = alert.optString("showId")
            // Only ids matching SHOW_ID reach the "/shows/" path built below.
            if (!showId.matches(SHOW_ID)) continue
            // The hash is masked to 12 bits, so ids fall in 3000 to 7095. The same show and stage
            // (or kind, when stage is absent) reuse an id and replace the earlier post.
            val notificationId = 3000 + ((showId + alert.optString("stage", alert.optString("kind"))).hashCode() and 0xfff)
            notify(applicationContext, "riff-shows", notificationId, alert.optString("title", "YTL"), alert.optString("body").take(160), site, "/shows/$showId")
        }
    }

    private fun noteTonight(prefs: SharedPreferences, site: String, data: JSONObject) {
        val near = data.optJSONObject("near") ?: return
        // A missing distance reads as 999, which also skips the post.
        if (near.optInt("miles", 999) > 80) return
        val shows = near.optJSONArray("tonight") ?: return
        if (shows.length() == 0) return

        // Date plus city, so each city posts at most once a day.
        val stamp = "${LocalDate.now()}:${near.optString("cityId")}"
        if (stamp == prefs.getString("tonight", "")) return
        // The stamp is saved before posting, so a failure after this line does not repeat the post
        // that day.
        prefs.edit().putString("tonight", stamp).apply()

        val titles = mutableListOf<String>()
        for (i in 0 until shows.length()) {
            val s = shows.getJSONObject(i)
            val venue = s.optString("venue")
            titles.add(s.optString("title") + if (venue.isBlank()) "" else " at $venue")
        }
        val body = titles.joinToString(" · ")
        // The fixed id 1003 keeps one tonight notification at a time.
        notify(applicationContext, "riff-shows", 1003, "Tonight in ${near.optString("name")}", body.take(160), site,
            "/?city=${near.optString("cityId")}&when=tonight")
    }

    companion object {
        /** The show ids that may go into an opened path; ShowClock keeps to it too. */
        val SHOW_ID = Regex("^[A-Za-z0-9_-]{1,180}$")

        /** Posts one notification on [channel] that opens [path]; ShowClock posts its reminders here too. */
        fun notify(context: Context, channel: String, id: Int, title: String, body: String, site: String, path: String) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Creating the channel on every call is harmless, because Android keeps an existing
            // channel's importance. Any channel other than "riff-shows" gets the
            // friends-and-messages label.
            manager.createNotificationChannel(
                NotificationChannel(
                    channel,
                    if (channel == "riff-shows") "Shows" else "Friends and messages",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = if (channel == "riff-shows")
                        "Upcoming shows and tonight near you."
                    else
                        "Friend requests and messages."
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            )

            val open = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("path", path)
            }
            // The notification id doubles as the request code, so each notification keeps its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the path extra when an id is reused.
            val pending = PendingIntent.getActivity(
                context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .build()
            // Posting with an id that is already showing replaces that notification.
            manager.notify(id, notification)
        }
    }
}
