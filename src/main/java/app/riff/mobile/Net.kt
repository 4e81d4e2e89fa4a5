/*
 * Provides blocking HTTP helpers and the saved-site lookup. get and post open a fresh
 * HttpURLConnection with 15-second timeouts and a JSON Accept header. They add the cookie only
 * when it is non-blank, read the body of both success and error responses, and disconnect in
 * finally. ping builds its query on top of get and parses the reply as JSON. savedSite resolves
 * the stored site through migrateSite and writes the result back when it changes.
 */
package app.riff.mobile

import android.content.SharedPreferences
import android.net.Uri

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object Net {
  fun get(url: String, cookie: String?): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "GET"
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    connection.setRequestProperty("Accept", "application/json")
    if (!cookie.isNullOrBlank()) connection.setRequestProperty("Cookie", cookie)
    try {
      val code = connection.responseCode
      // Non-2xx bodies are returned too, so callers see the server's error JSON. When an error has
      // no body, errorStream is null and the !! throws.
      val stream = if (code in 200..299) connection.inputStream else connection.errorStream
      return stream!!.bufferedReader().use { it.readText() }
    } finally {
      connection.disconnect()
    }
  }

  fun post(url: String, cookie: String?, body: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 15000
    connection.readTimeout = 15000
    connection.doOutput = true
    connection.setRequestProperty("Accept", "application/json")
    connection.setRequestProperty("Content-Type", "application/json")
    if (!cookie.isNullOrBlank()) connection.setRequestProperty("Cookie", cookie)
    try {
      connection.outputStream.use { it.write(body.toByteArray()) }
      val code = connection.responseCode
      val stream = if (code in 200..299) connection.inputStream else connection.errorStream
      // Unlike get, a missing body yields a fixed {"ok":false} JSON string instead of an
      // exception.
      return stream?.bufferedReader()?.use { it.readText() } ?: "{\"ok\":false,\"error\":\"No response\"}"
    } finally {
      connection.disconnect()
    }
  }

  fun ping(site: String, cookie: String?, since: Long, lat: String?, lng: String?): JSONObject {
    val query = StringBuilder("/api/mobile/ping?since=").append(since)
    // lat and lng are added only when both are non-blank. For example, since=42, lat "1.5" and lng
    // "2.5" give "/api/mobile/ping?since=42&lat=1.5&lng=2.5".
    if (!lat.isNullOrBlank() && !lng.isNullOrBlank()) query.append("&lat=").append(lat).append("&lng=").append(lng)
    // JSONObject throws if the reply is not a JSON object.
    return JSONObject(get(site.trimEnd('/') + query, cookie))
  }
}

const val DEFAULT_SITE = "https://riff-town.example"

fun savedSite(prefs: SharedPreferences): String {
  val saved = prefs.getString("site", null)?.trim().orEmpty()
  val resolved = migrateSite(saved)
  // Writes back so the stored value matches what later reads return.
  if (saved != resolved) prefs.edit().putString("site", resolved).apply()
  return resolved
}

// Keeps the saved site only for the default host or local/private hosts; anything else falls back to the default.
private fun migrateSite(saved: String): String {
  if (saved.isBlank() || saved.contains("old-host.example")) return DEFAULT_SITE
  val uri = Uri.parse(saved)
  if (uri.scheme?.lowercase() != "https" && uri.scheme?.lowercase() != "http") return DEFAULT_SITE
  // Host matching ignores case and one trailing dot, but the returned site keeps the saved text
  // minus trailing slashes.
  val host = uri.host?.lowercase()?.trimEnd('.') ?: return DEFAULT_SITE
  if (host.isEmpty()) return DEFAULT_SITE
  if (host == "riff-town.example" || host == "www.riff-town.example" ||
    host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local") ||
    host == "127.0.0.1" || host == "::1" || host == "[::1]" ||
    host == "10.0.2.2" || host == "host.docker.internal" || privateIpv4(host)
  ) {
    return saved.trimEnd('/')
  }
  return DEFAULT_SITE
}

private fun privateIpv4(host: String): Boolean {
  val parts = host.split('.')
  if (parts.size != 4) return false
  val octets = parts.map { it.toIntOrNull() ?: return false }
  if (octets.any { it !in 0..255 }) return false
  val (a, b) = octets
  return when {
    a == 10 || a == 127 -> true
    a == 192 && b == 168 -> true
    a == 172 && b in 16..31 -> true
    else -> false
  }
}
