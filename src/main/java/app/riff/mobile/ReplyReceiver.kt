/*
 * Reads the typed reply and sender id from a notification's inline-reply action, then posts them
 * as JSON to the saved site's reply endpoint on a background thread.
 */
package app.riff.mobile

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import kotlin.concurrent.thread
import org.json.JSONObject

/** Sends a reply typed into a notification, over the session cookie the app itself carries; only
 * an ok answer records the reply, a refused one posts a note saying so. */
class ReplyReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val body = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply")?.toString()?.trim().orEmpty()
    val fromId = intent.getStringExtra("fromId").orEmpty()
    // A blank reply or missing sender id returns here, before goAsync or any network call.
    if (body.isEmpty() || fromId.isEmpty()) return
    // goAsync lets the work outlive onReceive; the finally block releases it whether the post
    // succeeds, is refused or throws.
    val pending = goAsync()
    thread {
      try {
        val prefs = context.getSharedPreferences("riff", Context.MODE_PRIVATE)
        val site = savedSite(prefs)
        val cookie = CookieManager.getInstance().getCookie(site)
        val json = JSONObject().put("toId", fromId).put("body", body).toString()
        // trimEnd stops a saved site ending in a slash from producing a doubled slash before api.
        val result = JSONObject(Net.post("${site.trimEnd('/')}/api/mobile/reply", cookie, json))
        if (result.optBoolean("ok")) {
          MailNotes.noteReply(context, fromId, body)
        } else {
          // Every refusal uses one fixed id, so a newer refusal replaces the older note.
          context.getSystemService(NotificationManager::class.java).notify(5091, NotificationCompat.Builder(context, "riff-chats")
            .setSmallIcon(R.drawable.ic_stat).setContentTitle("Couldn’t send").setContentText(result.optString("error", "Try again from Messages")).setAutoCancel(true).build())
        }
      } catch (_: Exception) { } finally { pending.finish() }
    }
  }
}
