package app.riff.mobile

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.riff.stubs.RiffSite
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: the app in its host here, Robolectric, against the stand-in riff site
 * (`mvn -q test -Dtest=Start`). It does the host's part only: it starts WorkManager as the
 * manifest's start-up provider would, grants the notification permission as the user would, signs
 * in as the site would, and prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun start() = RiffSite().use { site ->
    val app = RuntimeEnvironment.getApplication()
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("site", site.address)).setup()
    println("loaded: " + shadowOf(companionWeb).lastLoadedUrl)
    CookieManager.getInstance().setCookie(site.address, "session=ada-session")
    fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("riff-ping").get().single()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work().id)
    do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (work().state == WorkInfo.State.RUNNING)
    for (note in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
      val title = note.extras.getCharSequence("android.conversationTitle") ?: note.extras.getCharSequence("android.title")
      println("notification [${note.channelId}] $title: ${note.extras.getCharSequence("android.text")}")
    }
  }
}
