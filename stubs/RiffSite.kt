// A stand-in for the riff site, which can't be had here: the mobile API the app calls
// (GET /api/mobile/ping, POST /api/mobile/reply) and photo files, served over HTTPS on a loopback
// port from the data in stubs/site.json. Sign-in is not rebuilt: a user's "session" token in the
// data, sent as the cookie "session=<token>", stands for it.
package app.riff.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Serves until [close]; [address] is what the app takes as its "site". The key is the build's
 * localhost store, the one the JVM is told to trust (javax.net.ssl.trustStore). */
class RiffSite(private val folder: File = File("stubs")) : AutoCloseable {
  private val data = JSONObject(File(folder, "site.json").readText())
  private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val address get() = "https://localhost:${server.address.port}"

  init {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply {
      FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
    }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    server.createContext("/") { exchange -> exchange.use { answer(it) } }
    server.start()
  }

  override fun close() = server.stop(0)

  @Synchronized private fun answer(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val user = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
      .map { it.trim() }.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
      ?.let { token -> rows("users").firstOrNull { it.getString("session") == token } }
    val photo = Regex("^/photos/([a-z0-9-]+\\.png)$").find(path)?.let { File(folder, it.groupValues[1]) }
    when {
      exchange.requestMethod == "GET" && path == "/api/mobile/ping" -> send(exchange, 200, ping(user, query(exchange)).toString().toByteArray())
      exchange.requestMethod == "POST" && path == "/api/mobile/reply" ->
        send(exchange, 200, reply(user, JSONObject(exchange.requestBody.readBytes().decodeToString())).toString().toByteArray())
      exchange.requestMethod == "GET" && photo != null && photo.isFile -> {
        exchange.responseHeaders.add("Content-Type", "image/png")
        send(exchange, 200, photo.readBytes())
      }
      else -> send(exchange, 404, JSONObject().put("error", "Not found").toString().toByteArray())
    }
  }

  private fun ping(user: JSONObject?, query: Map<String, String>): JSONObject {
    val out = JSONObject().put("signedIn", user != null)
    val lat = query["lat"]?.toDoubleOrNull()
    val lng = query["lng"]?.toDoubleOrNull()
    // The city nearest the given point, or the user's home city at 0 miles without one.
    val near = if (lat != null && lng != null) rows("cities").minBy { miles(lat, lng, it) }.let { it to miles(lat, lng, it) }
      else user?.let { u -> rows("cities").first { it.getString("id") == u.getString("city") } to 0.0 }
    if (near != null) {
      val (city, distance) = near
      val tonight = JSONArray()
      shows().filter { it.getString("city") == city.getString("id") && it.getInt("day") == 0 }
        .forEach { tonight.put(JSONObject().put("title", it.getString("title")).put("venue", it.getString("venue"))) }
      out.put("near", JSONObject().put("cityId", city.getString("id")).put("name", city.getString("name"))
        .put("miles", distance.roundToInt()).put("tonight", tonight))
    }
    if (user == null) return out
    val me = user.getString("id")
    val since = query["since"]?.toLongOrNull() ?: 0
    val names = rows("users").associate { it.getString("id") to it.getString("name") }
    out.put("messages", JSONArray(rows("messages").filter { it.getString("toId") == me && it.getLong("id") > since }.map {
      JSONObject().put("id", it.getLong("id")).put("fromId", it.getString("fromId"))
        .put("fromName", names[it.getString("fromId")]).put("body", it.getString("body"))
    }))
    out.put("requestNames", JSONArray(rows("requests").filter { it.getString("toId") == me }.map { names[it.getString("fromId")] }))
    out.put("alerts", JSONArray(rows("alerts").filter { it.getString("userId") == me }.map {
      JSONObject(it, arrayOf("showId", "stage", "title", "body"))
    }))
    // A reminder rings an hour before each saved show that is still ahead.
    val saved = rows("saved").filter { it.getString("userId") == me }.map { it.getString("showId") }
    out.put("reminders", JSONArray(shows().filter { it.getString("id") in saved }.mapNotNull {
      val at = it.getLong("start") - 3_600_000
      if (at <= System.currentTimeMillis()) null
      else JSONObject().put("showId", it.getString("id")).put("at", at).put("title", it.getString("title"))
        .put("body", "${it.getString("venue")} at ${it.getString("time")}")
    }))
    return out
  }

  private fun reply(user: JSONObject?, body: JSONObject): JSONObject {
    val to = body.optString("toId")
    val text = body.optString("body").trim()
    val error = when {
      user == null -> "Sign in to send messages"
      rows("users").none { it.getString("id") == to } -> "No such person"
      text.isEmpty() -> "Write something first"
      else -> null
    }
    if (error != null) return JSONObject().put("ok", false).put("error", error)
    val messages = data.getJSONArray("messages")
    val id = rows("messages").maxOfOrNull { it.getLong("id") }?.plus(1) ?: 1
    messages.put(JSONObject().put("id", id).put("fromId", user!!.getString("id")).put("toId", to).put("body", text))
    return JSONObject().put("ok", true)
  }

  private fun rows(name: String): List<JSONObject> = data.getJSONArray(name).let { a -> List(a.length()) { a.getJSONObject(it) } }

  // Show dates are given as days from today and a local time.
  private fun shows() = rows("shows").map {
    JSONObject(it.toString()).put("start", LocalDate.now().plusDays(it.getLong("day"))
      .atTime(LocalTime.parse(it.getString("time"))).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
  }

  private fun miles(lat: Double, lng: Double, city: JSONObject): Double {
    fun rad(d: Double) = Math.toRadians(d)
    val h = sin(rad(city.getDouble("lat") - lat) / 2).pow(2) +
      cos(rad(lat)) * cos(rad(city.getDouble("lat"))) * sin(rad(city.getDouble("lng") - lng) / 2).pow(2)
    return 2 * 3958.8 * asin(sqrt(h))
  }

  private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

  private fun send(exchange: HttpExchange, code: Int, body: ByteArray) {
    if (!exchange.responseHeaders.containsKey("Content-Type")) exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, body.size.toLong())
    exchange.responseBody.write(body)
  }
}
