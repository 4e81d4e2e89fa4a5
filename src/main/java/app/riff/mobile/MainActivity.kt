/*
 * Loads the saved site in a WebView and connects it to native playback through a JavaScript
 * bridge. After each page load, a boot script is injected that polls the player dock and reports
 * changes to RiffNative. RiffNative stores the allowed and playing flags in process-wide volatile
 * vars and forwards track details to PlayerService. Top-level functions reach the page through
 * companionWeb, which onCreate sets and onDestroy clears. onCreate also schedules a periodic ping
 * worker, requests missing permissions and caches a coarse location for that worker.
 */
package app.riff.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

import org.json.JSONObject

@Volatile var riffAllowed = false

@Volatile var riffPlaying = false

/**
 * Runs after every page load, so the __riffNativePlayer flag stops a second poller from starting
 * in the same page. A missing dock is reported once, on the third consecutive miss (missing
 * reaches 3), through the three-argument call. The change key combines playing, allowed, fav,
 * band, title and photo, so the bridge is called only when one of them changes. If the
 * five-argument call throws, it retries with fewer arguments and playing false.
 */
private const val APP_BOOT =
  """
(function(){
  var root = document.documentElement;
  if (root && root.classList) {
    root.classList.add('riff-app');
    root.classList.add('riff-native-more');
  }
  var open = location.pathname.indexOf('/booth') === 0 && !!sessionStorage.getItem('riff-booth');
  if (window.RiffNative && RiffNative.desk) RiffNative.desk(open);
  if (!window.__riffRemoteBound) window.__riffRemoteBound = 1;
  if (window.__riffNativePlayer) return;
  window.__riffNativePlayer = 1;
  var last = '';
  var missing = 0;
  function report(){
    if (!window.RiffNative || !RiffNative.nowPlaying) return;
    var dock = document.querySelector('.riff-player');
    if (!dock) {
      missing += 1;
      if (missing < 3 || last === 'gone') return;
      last = 'gone';
      try { RiffNative.nowPlaying('', '', false); } catch (e) {}
      return;
    }
    missing = 0;
    var on = !!dock.querySelector('[aria-label="Pause"]');
    var link = dock.querySelector('a');
    var title = ((link && link.textContent) || 'YTL').replace(/\s+/g, ' ').replace(/^Now playing\s*/i, '').split('·')[0].trim() || 'YTL';
    var photo = dock.getAttribute('data-photo') || '';
    if (photo && photo.indexOf('http') !== 0) {
      try { photo = new URL(photo, location.origin).href; } catch (e) { photo = ''; }
    }
    if (!photo) {
      var frame = dock.querySelector('iframe');
      var src = frame && frame.src || '';
      var found = src.match(/embed\/([A-Za-z0-9_-]{6,})/);
      if (found) photo = 'https://i.ytimg.com/vi/' + found[1] + '/hqdefault.jpg';
    }
    var fav = dock.getAttribute('data-fav') === '1';
    var band = dock.getAttribute('data-band') === '1';
    var allowed = dock.getAttribute('data-allowed') === '1';
    var key = (on ? '1:' : '0:') + (allowed ? 'a:' : 'y:') + (fav ? 'f:' : 'n:') + (band ? 'b:' : 'o:') + title + '|' + photo;
    if (key !== last) {
      last = key;
      try { RiffNative.nowPlaying(title, 'YTL', on && allowed, photo, allowed); } catch (e) {
        try { RiffNative.nowPlaying(title, 'YTL', false, photo); } catch (e2) {}
      }
      if (allowed) {
        try { if (RiffNative.marks) RiffNative.marks(fav, band); else if (RiffNative.loved) RiffNative.loved(fav); } catch (e) {}
      }
    }
  }
  setInterval(report, 700);
  document.addEventListener('visibilitychange', report);
  report();
})();
"""

/**
 * The WebView of the live MainActivity, or null when there is none. Callers read it once and
 * recheck its identity inside post.
 */
var companionWeb: WebView? = null

// Adds https:// when no scheme is given; plain http is only accepted for local hosts.
private fun normalize(raw: String): String? {
  var site = raw.trim()
  if (site.isEmpty()) return null
  if (!site.startsWith("http://") && !site.startsWith("https://")) site = "https://$site"
  val uri = Uri.parse(site)
  val host = uri.host ?: return null
  val local = host == "localhost" || host == "10.0.2.2"
  if (uri.scheme != "https" && !local) return null
  return site.trimEnd('/')
}

/**
 * Each level is scaled to a whole percentage and clamped, truncating toward zero. For example,
 * [0.567, 1.3, -0.2] becomes window.__riffLevels=[56,100,0].
 */
fun publishEq(levels: FloatArray) {
  val web = companionWeb ?: return
  val script =
    buildString {
      append("window.__riffLevels=[")
      levels.forEachIndexed { index, value ->
        if (index > 0) append(',')
        append((value * 100).toInt().coerceIn(0, 100))
      }
      append(']')
    }
  web.post {
    try {
      // Skips the script if the activity replaced or cleared its WebView between post and run.
      // Exceptions are swallowed.
      if (companionWeb !== web) return@post
      web.evaluateJavascript(script, null)
    } catch (_: Exception) {
    }
  }
}

fun remoteFromPlayer(action: String) {
  val web = companionWeb ?: return
  // Escapes the action into a quoted JavaScript string literal so that it can be spliced into the
  // event script.
  val quoted = JSONObject.quote(action)
  web.post {
    // Make sure the WebView is running before dispatching the key.
    web.onResume()
    web.resumeTimers()
    web.evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('riff-remote',{detail:$quoted}))", null)
  }
}

/** Resumes the companion WebView and its timers while playback is allowed. */
fun keepWebAwake() {
  // Does nothing until the page's last nowPlaying report said playback is allowed.
  if (!riffAllowed) return
  val web = companionWeb ?: return
  web.post {
    web.onResume()
    web.resumeTimers()
  }
}

/** The launcher: the riff site in a [KeepWebView] with the [RiffNative] bridge, and the background ping. */
class MainActivity : Activity() {
  private lateinit var web: KeepWebView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val prefs = getSharedPreferences("riff", MODE_PRIVATE)
    // A missing or rejected site extra leaves the stored site unchanged. savedSite still filters
    // whatever is stored.
    intent.getStringExtra("site")?.let(::normalize)?.let { prefs.edit().putString("site", it).apply() }
    web = KeepWebView(this)
    // Published before the page loads, so bridge calls and the top-level helpers can reach this
    // WebView.
    companionWeb = web
    web.settings.javaScriptEnabled = true
    web.settings.domStorageEnabled = true
    web.addJavascriptInterface(RiffNative(this), "RiffNative")
    web.webViewClient = object : WebViewClient() {
      // Fires on every navigation within the site, which is why the boot script guards against
      // running its setup twice.
      override fun onPageFinished(view: WebView, url: String?) = view.evaluateJavascript(APP_BOOT, null)
    }
    setContentView(web)
    // The path extra is appended as given; without it, the site root loads.
    web.loadUrl(savedSite(prefs) + intent.getStringExtra("path").orEmpty())
    // KEEP leaves an existing schedule in place, so launching again does not restart the 15-minute
    // period.
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
      "riff-ping", ExistingPeriodicWorkPolicy.KEEP,
      PeriodicWorkRequest.Builder(PingWorker::class.java, 15, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is requested
    // only there.
    val wanted = listOfNotNull(
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.POST_NOTIFICATIONS else null,
      Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION
    ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (wanted.isNotEmpty()) requestPermissions(wanted.toTypedArray(), 1)
    // Succeeds here only if location was already granted; otherwise onRequestPermissionsResult
    // calls it again after the dialog.
    storeLocation()
  }

  // A notification's path opens on the running activity too.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    val path = intent.getStringExtra("path") ?: return
    web.loadUrl(savedSite(getSharedPreferences("riff", MODE_PRIVATE)) + path)
  }

  /**
   * Ignores which permissions were granted, because storeLocation checks location permission
   * itself.
   */
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = storeLocation()

  // The last known coarse location, as the "lat" and "lng" strings that PingWorker sends.
  private fun storeLocation() {
    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
    // With no cached network location, nothing is written and any earlier lat and lng stay.
    val at = getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
    getSharedPreferences("riff", MODE_PRIVATE).edit()
      .putString("lat", at.latitude.toString()).putString("lng", at.longitude.toString()).apply()
  }

  override fun onPause() {
    web.onPause()
    super.onPause()
  }

  override fun onResume() {
    super.onResume()
    web.onResume()
  }

  override fun onDestroy() {
    // Clears the shared reference only if a newer activity has not already replaced it.
    if (companionWeb === web) companionWeb = null
    web.destroy()
    super.onDestroy()
  }
}

/** The names [APP_BOOT] calls on `window.RiffNative`. */
class RiffNative(private val context: Context) {
  @JavascriptInterface
  fun nowPlaying(title: String?, artist: String?, playing: Boolean, photo: String?, allowed: Boolean) {
    // Each report starts PlayerService again with the latest title, artist, playing state and
    // photo as extras.
    riffAllowed = allowed
    riffPlaying = playing
    context.startForegroundService(Intent(context, PlayerService::class.java)
      .putExtra("title", title).putExtra("artist", artist).putExtra("playing", playing).putExtra("photo", photo))
  }

  // The dock-gone report.
  @JavascriptInterface
  fun nowPlaying(title: String?, artist: String?, playing: Boolean) = nowPlaying(title, artist, playing, "", false)

  /**
   * The boot script calls this only while playback is allowed, and sends the favourite and band
   * flags as the "marks" action.
   */
  @JavascriptInterface
  fun marks(fav: Boolean, band: Boolean) {
    context.startForegroundService(Intent(context, PlayerService::class.java)
      .setAction("marks").putExtra("loved", fav).putExtra("banded", band))
  }

  /**
   * A null CSV from the page reaches LiveEq as an empty string.
   */
  @JavascriptInterface
  fun hear(csv: String?) = LiveEq.hear(csv.orEmpty())
}
