/*
 * Tests inline replies from message notifications against RiffSite. Setup signs in and feeds
 * MailNotes two messages, one from a user the site knows and one from an id it rejects, so there
 * are conversations to answer. reply() fills the RemoteInput result, fires the action's
 * PendingIntent and waits for a condition. The tests then read the outcome from the conversation's
 * MessagingStyle and from the site's own data, by pinging as the recipient.
 */
package app.riff.mobile

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import app.riff.stubs.RiffSite
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReplyReceiverTest {
  private val app = RuntimeEnvironment.getApplication()
  private val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val site = RiffSite()

  @Before fun signIn() {
    app.getSharedPreferences("riff", Context.MODE_PRIVATE).edit().putString("site", site.address).commit()
    CookieManager.getInstance().setCookie(site.address, "session=ada-session")
    MailNotes.ingest(app, JSONArray("""[{"id":1,"fromId":"ben","fromName":"Ben","body":"Tonight?"},{"id":2,"fromId":"zed","fromName":"Zed","body":"Hi"}]"""))
  }

  @After fun down() = site.close()

  // Types [text] into the reply box of [name]'s message notification and waits for the answer.
  private fun reply(name: String, text: String, answered: () -> Boolean) {
    val note = shade.allNotifications.first { it.extras.getCharSequence("android.conversationTitle") == name }
    // The reply action is the one that carries remote inputs.
    val action = note.actions.first { it.remoteInputs != null }
    val typed = Intent()
    // The typed text is delivered under the RemoteInput key reply.
    RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply").build()), typed, Bundle().apply { putCharSequence("reply", text) })
    action.actionIntent.send(app, 0, typed)
    idleUntil(answered)
  }

  /**
   * Rebuilds the conversation's MessagingStyle from its notification; !! fails if it has none.
   */
  private fun lastLine(name: String) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
    shade.allNotifications.first { it.extras.getCharSequence("android.conversationTitle") == name })!!.messages.last()

  @Test fun anAcceptedReplyJoinsTheConversationAsYouAndReachesTheSite() {
    reply("Ben", "On my way") { lastLine("Ben").person?.name == "You" }
    assertEquals("You: On my way", "${lastLine("Ben").person?.name}: ${lastLine("Ben").text}")
    // A ping with the recipient's session and cursor 0 returns every message sent to them; the
    // last one must be the reply.
    val bens = Net.ping(site.address, "session=ben-session", 0, null, null).getJSONArray("messages")
    assertEquals("ada: On my way", bens.getJSONObject(bens.length() - 1).let { it.getString("fromId") + ": " + it.getString("body") })
  }

  @Test fun aRefusedReplyPostsCouldNotSendWithTheSitesReason() {
    // Waits until notification 5091 appears; the failure is read from it.
    reply("Zed", "Hello?") { shade.getNotification(5091) != null }
    assertEquals("Couldn’t send: No such person", shade.getNotification(5091).extras.let { "${it.getString("android.title")}: ${it.getString("android.text")}" })
    assertEquals("Zed", lastLine("Zed").person?.name)
  }

  @Test fun aBlankReplySendsNothing() {
    // The condition is true at once, so there is one idle pass; afterwards there must be no error
    // notification and no new line.
    reply("Ben", "   ") { true }
    assertNull(shade.getNotification(5091))
    assertEquals("Ben", lastLine("Ben").person?.name)
    // The recipient has no messages at all, so nothing reached the site.
    assertEquals(0, Net.ping(site.address, "session=ben-session", 0, null, null).getJSONArray("messages").length())
  }
}

/** Runs the main looper until [done], for at most 5 s, while the app's own threads work. */
internal fun idleUntil(done: () -> Boolean) {
  val until = System.currentTimeMillis() + 5000
  // The loop always idles at least once and gives up silently at the deadline, so callers assert
  // afterwards.
  do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (!done() && System.currentTimeMillis() < until)
}
