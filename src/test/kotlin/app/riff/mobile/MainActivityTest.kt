/*
 * Drives MainActivity through Robolectric and checks what it does with the WebView held in
 * companionWeb. The tests cover the URL it builds from the site and path extras, the RiffNative
 * bridge, and the script injected after load. They also cover the unique riff-ping work, pausing
 * while a song plays, the permission request and the stored coarse location, and the intents the
 * bridge sends to PlayerService. WorkManager is initialised before each test so the activity can
 * schedule work.
 */
package app.riff.mobile

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.webkit.WebView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app: Application = RuntimeEnvironment.getApplication()

  @Before fun work() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

  /**
   * path may be null, so the extra is put with a null value; site goes in exactly as given.
   */
  private fun launch(site: String, path: String? = null) =
    Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("site", site).putExtra("path", path)).setup()

  @Test fun opensTheGivenSiteAndPathWithTheBridgeAndSchedulesThePing() {
    // A site with no scheme and a trailing slash is loaded as https, with the path joined after a
    // single slash.
    val activity = launch("localhost:8443/", "/shows/s1")
    val web = shadowOf(companionWeb)
    assertEquals("https://localhost:8443/shows/s1", web.lastLoadedUrl)
    assertNotNull(web.getJavascriptInterface("RiffNative"))
    assertTrue(companionWeb!!.settings.javaScriptEnabled && companionWeb!!.settings.domStorageEnabled)
    // The shadow loads nothing, so onPageFinished is called by hand; it must inject a script that
    // calls RiffNative.nowPlaying.
    web.webViewClient.onPageFinished(companionWeb, web.lastLoadedUrl)
    assertTrue(web.lastEvaluatedJavascript.contains("RiffNative.nowPlaying"))
    // A new intent carrying only a path reloads that path on the same site.
    activity.newIntent(Intent().putExtra("path", "/my?tab=messages"))
    assertEquals("https://localhost:8443/my?tab=messages", web.lastLoadedUrl)
    // Exactly one work entry is registered under the unique name riff-ping.
    assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("riff-ping").get().size)
    activity.destroy()
    // Destroying the activity sets companionWeb back to null.
    assertEquals(null, companionWeb)
  }

  @Test fun aSiteThatFailsNormalizeIsNotSaved() {
    launch("http://evil.example")
    // An http site is rejected, and the default site is loaded instead.
    assertEquals(DEFAULT_SITE, shadowOf(companionWeb).lastLoadedUrl)
  }

  @Test fun pauseReachesTheWebViewUnlessASongPlays() {
    val activity = launch("https://localhost")
    // With a song both allowed and playing, pause must not reach the WebView; once playing is
    // false, it must.
    riffAllowed = true; riffPlaying = true
    activity.pause()
    assertFalse(shadowOf(companionWeb).wasOnPauseCalled())
    riffPlaying = false
    // The activity is resumed first, because pause needs a resumed activity.
    activity.resume().pause()
    assertTrue(shadowOf(companionWeb).wasOnPauseCalled())
  }

  @Test fun asksForPermissionsAndStoresTheLastCoarseLocation() {
    // The first launch asks for three permissions in one request.
    assertEquals(3, shadowOf(launch("https://localhost").get()).lastRequestedPermission.requestedPermissions.size)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
      Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 45.5; longitude = -122.6 })
    // A second launch, with coarse location granted and a last known network location, stores that
    // location as strings under lat and lng.
    launch("https://localhost")
    val prefs = app.getSharedPreferences("riff", Context.MODE_PRIVATE)
    assertEquals("45.5,-122.6", prefs.getString("lat", null) + "," + prefs.getString("lng", null))
  }

  @Test fun theBridgeSendsThePlayerTheTrackAndTheMarks() {
    launch("https://localhost")
    val bridge = shadowOf(companionWeb).getJavascriptInterface("RiffNative") as RiffNative
    // A playing track sets riffAllowed and riffPlaying and starts PlayerService with no action,
    // carrying title, artist, playing and photo extras.
    bridge.nowPlaying("Band — Song", "YTL", true, "https://localhost/p.png", true)
    assertTrue(riffAllowed && riffPlaying)
    val update = shadowOf(app).nextStartedService
    assertEquals(PlayerService::class.java.name, update.component!!.className)
    assertEquals(null, update.action)
    assertEquals("Band — Song|YTL|true|https://localhost/p.png",
      "${update.getStringExtra("title")}|${update.getStringExtra("artist")}|${update.getBooleanExtra("playing", false)}|${update.getStringExtra("photo")}")
    // An empty track that is not playing clears both flags and still sends an update with playing
    // false.
    bridge.nowPlaying("", "", false)
    assertFalse(riffAllowed || riffPlaying)
    assertEquals(false, shadowOf(app).nextStartedService.getBooleanExtra("playing", true))
    // marks goes out as its own intent, with action marks and the loved and banded extras.
    bridge.marks(true, false)
    val marks = shadowOf(app).nextStartedService
    assertEquals("marks", marks.action)
    assertTrue(marks.getBooleanExtra("loved", false) && !marks.getBooleanExtra("banded", true))
  }
}
