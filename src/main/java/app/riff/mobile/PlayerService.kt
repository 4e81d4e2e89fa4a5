package app.riff.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The player on the notification bar. The tray card is drawn by PlayerCard into RemoteViews.
 * The MediaSession serves the lock screen: blank text, the card as its art, and the Like key.
 * Keys arrive as plain Intents and are passed on to the web layer, which echoes the saved marks
 * back ("marks"), so the icons follow that echo rather than inventing their own state. */
class PlayerService : Service() {

  private var session: MediaSessionCompat? = null
  private var title = "YTL"
  private var playing = false
  private var artist = ""
  private var loved = false
  private var banded = false
  private var holdLoved = 0L
  private var holdBand = 0L
  private var lights = true
  private var artStill: Bitmap? = null
  private var upOn = false
  private var downOn = false
  // The redraw rings across a handful of buffers instead of allocating one ~260KB frame every tick,
  // and a frame published to the MediaSession may still be held briefly by the lock-screen surface.
  private val frames = arrayOfNulls<Bitmap>(4)
  private var slot = 0
  private val handed = ArrayDeque<Bitmap>()
  private var wake: PowerManager.WakeLock? = null
  private var focus: AudioFocusRequest? = null

  /**
   * Two self-rescheduling loops share this main-thread handler. What 1 calls keepWebAwake every 8
   * s, and what 3 redraws the art every 100 ms while the lights are on. Both end on their own once
   * playing is false. Runnables posted here skip handleMessage, so that check never holds them
   * back.
   */
  private val kick = object : Handler(Looper.getMainLooper()) {
    override fun handleMessage(msg: Message) {
      if (!playing) return
      if (msg.what == 3) {
        if (!lights) return
        LiveEq.poke(this@PlayerService)
        pushArt(false)
        sendEmptyMessageDelayed(3, 100)
        return
      }
      keepWebAwake()
      sendEmptyMessageDelayed(1, 8000)
    }
  }
  private var photoUrl = ""
  private var photo: Bitmap? = null

  override fun onCreate() {
    super.onCreate()
    // Quiet on purpose: this is a player, not a messenger — no chime when a track starts.
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel("riff-media", "Player", NotificationManager.IMPORTANCE_LOW).apply {
        description = "The player on the notification bar. Not show or message alerts."
        setSound(null, null); enableVibration(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC; setShowBadge(false)
      },
    )
    lights = getSharedPreferences("riff-player", MODE_PRIVATE).getBoolean("lights", true)
    session = runCatching {
      MediaSessionCompat(this, "riff").apply {
        @Suppress("DEPRECATION") setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        setCallback(object : MediaSessionCompat.Callback() {
          override fun onPlay() = post("play")
          override fun onPause() = post("pause")
          override fun onSkipToNext() = post("next")
          override fun onStop() = post("stop")
          // Custom keys pressed on the session are handled like the notification's own key Intents.
          override fun onCustomAction(action: String?, extras: Bundle?) {
            // Session keys go back through onStartCommand, so the notification is rebuilt and the
            // foreground restated just as for a tapped notification key.
            when (action) {
              "fav", "band", "bulb", "up", "down", "next", "wave" ->
                kick.post { onStartCommand(Intent(this@PlayerService, PlayerService::class.java).setAction(action), 0, 0) }
            }
          }
          private fun post(action: String) { kick.post { command(action) } }
        })
        isActive = true
      }
    }.getOrNull()
  }

  /**
   * After a START_STICKY restart the intent is null, which falls into the track-update branch: the
   * title becomes "YTL", playing becomes false and the photo is cleared.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "stop" -> {
        playing = false
        setRiffPlaying(false)
        remoteFromPlayer("pause")
        kick.removeMessages(1); kick.removeMessages(2); kick.removeMessages(3)
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
        return START_NOT_STICKY
      }
      "play", "pause", "next" -> command(intent!!.action!!)
      "loved" -> loved = intent!!.getBooleanExtra("loved", false)
      // A local press holds its mark for two seconds, so a stale echo can't flip it back meanwhile.
      "marks" -> {
        val markLoved = intent!!.getBooleanExtra("loved", false)
        val markBanded = intent.getBooleanExtra("banded", false)
        val now = SystemClock.elapsedRealtime()
        // Example: a press at 10,000 ms sets loved and holds it until 12,000. A false echo at
        // 11,500 is ignored, but the same echo at 12,001 is taken.
        if (now > holdLoved || markLoved == loved) loved = markLoved
        if (now > holdBand || markBanded == banded) banded = markBanded
      }
      "bulb", "wave" -> { lights = !lights; getSharedPreferences("riff-player", MODE_PRIVATE).edit().putBoolean("lights", lights).apply() }
      "fav" -> { loved = !loved; holdLoved = SystemClock.elapsedRealtime() + 2_000; remoteFromPlayer("fav") }
      "band" -> { banded = !banded; holdBand = SystemClock.elapsedRealtime() + 2_000; remoteFromPlayer("band") }
      "up" -> {
        // Up toggles, and turning it on clears down. Down only ever sets itself and clears up.
        val was = upOn
        upOn = !was
        if (!was) downOn = false
        remoteFromPlayer("up")
      }
      "down" -> { downOn = true; upOn = false; remoteFromPlayer("down") }
      // Anything else is a track update from the page; a changed title clears the thumbs.
      else -> {
        val next = intent?.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: "YTL"
        // Only a changed title resets the thumbs, so a repeated update for the same track keeps
        // them.
        if (next != title) { downOn = false; upOn = false }
        title = next
        artist = intent?.getStringExtra("artist").orEmpty()
        playing = intent?.getBooleanExtra("playing", false) ?: false
        loadPhoto(intent?.getStringExtra("photo").orEmpty())
      }
    }
    // If drawing the card throws, a plain text notification still lets startForeground run.
    val note = runCatching { build() }.getOrElse {
      NotificationCompat.Builder(this, "riff-media").setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(title.ifBlank { "YTL" }).setContentText(artist.ifBlank { "YTL" }).setSilent(true).build()
    }
    // The typed form exists from API 29. Every notify here uses id 40, so each update replaces the
    // foreground notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(40, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK) else startForeground(40, note)
    if (playing) {
      holdFocus(); holdWake()
      LiveEq.start(this)
      // The hasMessages checks keep a repeated play from starting a second copy of either loop.
      if (!kick.hasMessages(1)) kick.sendEmptyMessage(1)
      if (!kick.hasMessages(3)) kick.sendEmptyMessage(3)
    } else {
      LiveEq.stop(); dropWake(); kick.removeMessages(1); kick.removeMessages(2); kick.removeMessages(3)
    }
    return START_STICKY
  }

  private fun command(action: String) {
    // Stop goes back through onStartCommand, so it also drops the foreground and stops the
    // service.
    if (action == "stop") { playing = false; startService(Intent(this, PlayerService::class.java).setAction("stop")); return }
    if (action == "play") { playing = true; setRiffPlaying(true); holdFocus(); holdWake(); LiveEq.start(this); if (!kick.hasMessages(1)) kick.sendEmptyMessage(1); if (!kick.hasMessages(3)) kick.sendEmptyMessage(3) }
    if (action == "pause") { playing = false; setRiffPlaying(false); LiveEq.stop(); dropWake(); kick.removeMessages(1); kick.removeMessages(2); kick.removeMessages(3) }
    remoteFromPlayer(action)
    getSystemService(NotificationManager::class.java).notify(40, build())
  }

  // Draws the card into the next ring buffer and hands out a copy of it.
  private fun frame(): Bitmap {
    // With four slots and a 100 ms tick, each buffer is redrawn every 400 ms.
    slot = (slot + 1) % frames.size
    var live = frames[slot]
    // At 360×180 ARGB_8888 a frame is 259,200 bytes. A slot that is missing, recycled or the wrong
    // size is allocated again.
    if (live == null || live.isRecycled || live.width != 360 || live.height != 180) {
      live = Bitmap.createBitmap(360, 180, Bitmap.Config.ARGB_8888)
      frames[slot] = live
    }
    // The beams only follow the music while playing with the lights on.
    val eq = if (playing && lights) LiveEq.levels() else FloatArray(LiveEq.BANDS)
    PlayerCard.draw(live, title, lights, photo, eq)
    val copy = live.copy(Bitmap.Config.ARGB_8888, false)
    // Up to five handed-out copies are kept; older ones are recycled two seconds after they drop off.
    handed.addLast(copy)
    // At a 100 ms tick, a copy leaves the deque after five newer frames, about 0.5 s. It is
    // recycled 2 s later, so it lives roughly 2.5 s in all.
    while (handed.size > 5) {
      val stale = handed.removeFirst()
      kick.postDelayed({ if (!stale.isRecycled) stale.recycle() }, 2_000)
    }
    return copy
  }

  private fun pushArt(full: Boolean) {
    val art = frame()
    artStill = art
    session?.setMetadata(blankMeta(art))
    // The ticking redraw doesn't restate the controls.
    if (full) publishControls()
    getSystemService(NotificationManager::class.java).notify(40, notification(art))
  }

  // Play/pause, next and the Like key for the session.
  private fun publishControls() {
    session?.setPlaybackState(PlaybackStateCompat.Builder()
      .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE)
      .addCustomAction("fav", "Like", if (loved) R.drawable.ic_heart_on else R.drawable.ic_heart)
      .setState(if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, if (playing) 1f else 0f)
      .build())
  }

  // The text layers are blanked with a braille blank, so only the card art shows.
  private fun blankMeta(art: Bitmap) = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "\u2800")
    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "\u2800")
    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "\u2800")
    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "\u2800")
    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, art)
    .build()

  private fun notification(art: Bitmap): Notification {
    val tap = PendingIntent.getActivity(this, 40, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    session?.setSessionActivity(tap)
    session?.isActive = true

    // The title is split on a spaced dash into two lines.
    val pair = title.split(Regex("""\s+[—–-]\s+"""), limit = 2)
    val band = pair[0].trim().ifBlank { "YTL" }
    val songTitle = if (pair.size == 2) pair[1].trim() else ""

    val card = RemoteViews(packageName, R.layout.player_note)
    card.setTextViewText(R.id.wordmark, "YTL")
    card.setTextViewText(R.id.song, songTitle)
    card.setTextViewText(R.id.band, band)
    card.setImageViewBitmap(R.id.art, art)
    card.setImageViewResource(R.id.like, if (loved) R.drawable.ic_heart_on else R.drawable.ic_like)
    card.setOnClickPendingIntent(R.id.skip, pending("next", 45))
    card.setOnClickPendingIntent(R.id.like, pending("fav", 46))

    // The custom view carries the card; content title and text are still supplied for surfaces
    // that don't show it.
    return NotificationCompat.Builder(this, "riff-media")
      .setSmallIcon(R.drawable.ic_stat)
      .setContentTitle(band)
      .setContentText(songTitle.ifBlank { "YTL" })
      .setContentIntent(tap)
      // Swiped away is the same as stopped.
      .setDeleteIntent(pending("stop", 44))
      .setOngoing(true)
      .setOnlyAlertOnce(true).setSilent(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
      .setStyle(androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle().also { s -> session?.sessionToken?.let { s.setMediaSession(it) } })
      .setCustomContentView(card)
      .setCustomBigContentView(card)
      .addAction(NotificationCompat.Action(R.drawable.ic_skip, "Skip", pending("next", 45)))
      .addAction(NotificationCompat.Action(if (loved) R.drawable.ic_heart_on else R.drawable.ic_like, "Like", pending("fav", 46)))
      .build()
  }

  private fun build(): Notification {
    // A full build restates the controls before the art, unlike the ticking redraw.
    publishControls()
    val art = frame()
    artStill = art
    session?.setMetadata(blankMeta(art))
    return notification(art)
  }

  private fun loadPhoto(url: String) {
    val want = url.trim()
    // The same URL keeps the current photo. A new URL clears it at once, so the last track's photo
    // never shows, even if this fetch fails.
    if (want == photoUrl) return
    photoUrl = want
    photo = null
    // Only https URLs of sane length are fetched.
    if (!want.startsWith("https://") || want.length > 400) return
    thread {
      try {
        val conn = (URL(want).openConnection() as HttpURLConnection).apply {
          connectTimeout = 8_000; readTimeout = 8_000; instanceFollowRedirects = true
          setRequestProperty("User-Agent", "RiffAndroid/1.6")
        }
        val bytes = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        // Bodies over 4,000,000 bytes are not decoded.
        if (bytes.size <= 4_000_000) {
          val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
          if (decoded != null) {
            // Cap the width at 960px.
            val cap = 960
            // Example: 1920×1080 becomes 960×540. The height never drops below 1.
            val scaled = if (decoded.width <= cap) decoded
            else Bitmap.createScaledBitmap(decoded, cap, (decoded.height * cap.toFloat() / decoded.width).toInt().coerceAtLeast(1), true)
            // A photo that arrives after the track moved on is dropped.
            if (want == photoUrl) {
              photo = scaled
              // The redraw runs on the main thread, where the frame ring and the session are used.
              kick.post { getSystemService(NotificationManager::class.java).notify(40, build()) }
            }
          }
        }
      } catch (_: Exception) { }
    }
  }

  // Requests media audio focus; focus changes are ignored.
  private fun holdFocus() {
    val am = getSystemService(AudioManager::class.java)
    // The request is built once and kept in focus, so onDestroy abandons the same request.
    val request = focus ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
      .setOnAudioFocusChangeListener { }
      .build().also { focus = it }
    am.requestAudioFocus(request)
  }

  // A partial wake lock with a four-hour ceiling, taken while playing.
  private fun holdWake() {
    val lock = wake ?: getSystemService(PowerManager::class.java)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "riff:player")
      .apply { setReferenceCounted(false) }
      .also { wake = it }
    // Four hours is 14,400,000 ms. Once the lock lapses, isHeld is false and the next holdWake
    // acquires it again.
    if (!lock.isHeld) lock.acquire(4 * 60 * 60 * 1_000L)
  }

  private fun dropWake() {
    val lock = wake
    if (lock != null && lock.isHeld) lock.release()
  }

  private fun pending(action: String, code: Int): PendingIntent =
    PendingIntent.getService(this, code, Intent(this, PlayerService::class.java).setAction(action),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  // Removing the app's task stops the player too.
  override fun onTaskRemoved(rootIntent: Intent?) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); super.onTaskRemoved(rootIntent) }

  override fun onDestroy() {
    // This clears only messages by what. Runnables from post and postDelayed, such as pending
    // recycles, stay queued.
    kick.removeMessages(1); kick.removeMessages(2); kick.removeMessages(3)
    LiveEq.stop()
    dropWake()
    focus?.let { getSystemService(AudioManager::class.java).abandonAudioFocusRequest(it) }
    session?.isActive = false
    session?.release()
    session = null
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null
}

private fun setRiffPlaying(on: Boolean) { riffPlaying = on }
