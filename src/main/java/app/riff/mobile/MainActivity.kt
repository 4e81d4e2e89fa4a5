package app.riff.mobile

import android.net.Uri
import android.webkit.WebView

import org.json.JSONObject

@Volatile var riffAllowed = false

@Volatile var riffPlaying = false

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
      if (companionWeb !== web) return@post
      web.evaluateJavascript(script, null)
    } catch (_: Exception) {
    }
  }
}

fun remoteFromPlayer(action: String) {
  val web = companionWeb ?: return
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
  if (!riffAllowed) return
  val web = companionWeb ?: return
  web.post {
    web.onResume()
    web.resumeTimers()
  }
}
