package app.riff.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import org.json.JSONArray
import org.json.JSONObject

/**
 * Message alerts, on their own channel, apart from the player.
 *
 * Incoming messages are stored per sender and posted as one notification per
 * conversation, plus a group summary when there is more than one.
 *
 * Notification ids are derived from the sender id, so a later message from the
 * same person replaces its notification in place. A reply from the shade goes
 * to [ReplyReceiver].
 */
internal object MailNotes {
  /**
   * Same string, separate namespaces: a group key and a channel id.
   */
  private const val GROUP = "riff-chats"
  private const val CHANNEL = "riff-chats"

  /** Group summary id, outside the per-chat range. */
  private const val SUMMARY = 5090

  /**
   * Fold a fresh batch into the store and publish. The store keeps the last
   * eight lines per person.
   */
  fun ingest(context: Context, list: JSONArray) {
    // An empty batch leaves the store and the shade as they are.
    if (list.length() == 0) return
    val prefs = context.getSharedPreferences("riff", Context.MODE_PRIVATE)
    // Stored as {fromId: {name, lines: [{body, at, mine?}]}}, one JSON string under "mail".
    val mail = JSONObject(prefs.getString("mail", "{}") ?: "{}")
    for (i in 0 until list.length()) {
      val o = list.optJSONObject(i) ?: continue
      // Caps: id 80 chars, name 40, body 500.
      val from = o.optString("fromId").take(80)
      if (from.isBlank()) continue
      val name = o.optString("fromName", "Someone").take(40).ifBlank { "Someone" }
      val body = o.optString("body").take(500)
      if (body.isBlank()) continue
      // The name is overwritten on every message, so the shade shows the latest one sent.
      val entry = mail.optJSONObject(from) ?: JSONObject().put("lines", JSONArray())
      entry.put("name", name)
      val lines = entry.optJSONArray("lines") ?: JSONArray()
      lines.put(JSONObject().put("body", body).put("at", System.currentTimeMillis()))
      // Keep the tail only.
      while (lines.length() > 8) lines.remove(0)
      entry.put("lines", lines)
      mail.put(from, entry)
    }
    prefs.edit().putString("mail", mail.toString()).apply()
    publish(context, mail)
  }

  /** A reply sent from the shade: fold it into the stored conversation and republish. */
  fun noteReply(context: Context, fromId: String, text: String) {
    val prefs = context.getSharedPreferences("riff", Context.MODE_PRIVATE)
    val mail = JSONObject(prefs.getString("mail", "{}") ?: "{}")
    // A reply for a sender no longer stored, e.g. after clear, is dropped.
    val entry = mail.optJSONObject(fromId) ?: return
    val lines = entry.optJSONArray("lines") ?: JSONArray()
    // "mine" makes chatNote attribute the line to "You".
    lines.put(JSONObject().put("body", text.take(500)).put("at", System.currentTimeMillis()).put("mine", true))
    while (lines.length() > 8) lines.remove(0)
    entry.put("lines", lines)
    mail.put(fromId, entry)
    prefs.edit().putString("mail", mail.toString()).apply()
    publish(context, mail)
  }

  /** Clear every message notification and the stored lines. */
  fun clear(context: Context) {
    val prefs = context.getSharedPreferences("riff", Context.MODE_PRIVATE)
    val nm = context.getSystemService(NotificationManager::class.java)
    // An empty string splits to [""], which toIntOrNull skips.
    val ids = prefs.getString("mail_ids", "")?.split(",") ?: emptyList()
    for (raw in ids) raw.toIntOrNull()?.let { nm.cancel(it) }
    nm.cancel(SUMMARY)
    prefs.edit().remove("mail").remove("mail_ids").apply()
  }

  private fun publish(context: Context, mail: JSONObject) {
    val nm = context.getSystemService(NotificationManager::class.java)
    channel(nm)
    val froms = mail.keys().asSequence().toList()
    if (froms.isEmpty()) {
      // Nothing stored: drop whatever's still on the shade.
      clear(context)
      return
    }
    val ids = mutableListOf<Int>()
    val summaryStyle = NotificationCompat.InboxStyle()
    // Counts every stored sender, including any skipped below for having no lines.
    val grouped = froms.size > 1
    var total = 0
    for (from in froms) {
      val entry = mail.optJSONObject(from) ?: continue
      val lines = entry.optJSONArray("lines") ?: continue
      if (lines.length() == 0) continue
      total += lines.length()
      val name = entry.optString("name", "Someone")
      // Ids run 5100–9195, above SUMMARY.
      val id = 5100 + (from.hashCode() and 0xFFF)
      ids.add(id)
      val last = lines.optJSONObject(lines.length() - 1)?.optString("body") ?: ""
      summaryStyle.addLine("$name: $last")
      nm.notify(id, chatNote(context, from, name, lines, id, grouped))
    }
    // Saved so clear can cancel these ids later without rebuilding them from the store.
    context.getSharedPreferences("riff", Context.MODE_PRIVATE)
      .edit().putString("mail_ids", ids.joinToString(",")).apply()
    if (grouped) {
      // Post the group summary only when there's something worth folding.
      val headline = "$total messages"
      // GROUP_ALERT_CHILDREN keeps the summary silent; only the chats alert. Its request code
      // SUMMARY keeps its PendingIntent apart from the chats'.
      val summary = NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(headline)
        .setContentText("From ${froms.size} people")
        .setStyle(summaryStyle.setBigContentTitle(headline).setSummaryText("Open one to reply"))
        .setNumber(total)
        .setGroup(GROUP)
        .setGroupSummary(true)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .setContentIntent(open(context, SUMMARY, "/my?tab=messages"))
        .build()
      nm.notify(SUMMARY, summary)
    } else {
      // Down to one conversation — its notification stands on its own.
      nm.cancel(SUMMARY)
    }
  }

  private fun chatNote(
    context: Context,
    fromId: String,
    name: String,
    lines: JSONArray,
    id: Int,
    grouped: Boolean
  ): Notification {
    // Lines flagged "mine" are attributed to this Person.
    val me = Person.Builder().setName("You").build()
    val them = Person.Builder().setName(name).build()
    val style = NotificationCompat.MessagingStyle(me).setConversationTitle(name)
    for (i in 0 until lines.length()) {
      val line = lines.optJSONObject(i) ?: continue
      style.addMessage(line.optString("body"), line.optLong("at"), if (line.optBoolean("mine")) me else them)
    }

    // Inline reply, handled by [ReplyReceiver].
    val remoteInput = RemoteInput.Builder("reply").setLabel("Reply").build()
    val sendIntent = Intent(context, ReplyReceiver::class.java).putExtra("fromId", fromId)
    // FLAG_MUTABLE lets the system fill in the typed reply; the per-chat request code keeps each
    // sender's intent apart, since extras alone don't distinguish PendingIntents and
    // FLAG_UPDATE_CURRENT would overwrite fromId.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    val send = PendingIntent.getBroadcast(context, id, sendIntent, flags)
    val action = NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Reply", send)
      .addRemoteInput(remoteInput)
      .setAllowGeneratedReplies(true)
      .build()

    // Bundled under the group only when there's a group to join.
    val builder = NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat)
      .setContentTitle(name)
      .setContentText(if (lines.length() == 1) "1 message" else "${lines.length()} messages")
      .setStyle(style)
      .setNumber(lines.length())
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setContentIntent(open(context, id, "/my?tab=messages&with=" + Uri.encode(fromId)))
      .addAction(action)
    // A lone chat carries no group key and stands on its own.
    if (grouped) {
      builder
        .setGroup(GROUP)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
    }
    return builder.build()
  }

  /** Tap → riff opens at [path]. */
  private fun open(context: Context, code: Int, path: String): PendingIntent {
    val tap = Intent(context, MainActivity::class.java)
    // CLEAR_TOP reuses a running MainActivity instead of stacking a second one.
    tap.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    tap.putExtra("path", path)
    return PendingIntent.getActivity(
      context, code, tap,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun channel(mgr: NotificationManager) {
    // Called on every publish; re-creating an existing channel only updates its name and
    // description, leaving importance the user set.
    val c = NotificationChannel(
      CHANNEL,
      "Messages",
      NotificationManager.IMPORTANCE_HIGH
    )
    c.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    c.description = "Message alerts, separate from the player"
    mgr.createNotificationChannel(c)
  }
}
