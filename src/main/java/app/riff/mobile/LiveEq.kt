package app.riff.mobile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.audiofx.Visualizer
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import androidx.core.content.ContextCompat

/**
 * Real audio → [BANDS] numbers the EQ can animate against.
 *
 * The capture runs on its own thread ([ear]): the FFT of the global output mix
 * is folded into bands there, smoothed with ballistics, and pushed to the page
 * through [publishEq].
 *
 * Two sources, one output:
 *  - The web pushes its own analyser read over the bridge ([hear]). While that
 *    push is fresh, it wins.
 *  - Otherwise the board folded from the Visualizer capture is used.
 */
object LiveEq {
  /** The exact band count the cloud's mask is built for. */
  const val BANDS = 14

  // -- ballistics ---------------------------------------------------------
  // Snap up fast, fall off slower, so the eye reads energy rather than
  // per-frame noise.
  private const val ATTACK = 0.95f
  /**
   * Fraction of the gap closed per frame: rising from 0.2 to 1.0 gives 0.2 + 0.8 × 0.95 = 0.96;
   * falling from 1.0 to 0 leaves 1.0 − 0.78 = 0.22.
   */
  private const val RELEASE = 0.78f

  /** Ramp toward the source board every frame. */
  private const val EASE = 0.85f

  // -- state --------------------------------------------------------------
  // Capture work runs on [ear].
  private val ear = HandlerThread("riff-eq").apply { start() }
  /**
   * Every post lands on this one thread, so viz, target, lastPush and lastHeard are touched there
   * without locks.
   */
  private val hand = Handler(ear.looper)

  private var viz: Visualizer? = null

  /** Ballistics target we write. */
  private val target = FloatArray(BANDS)

  /** The live board the web pushed over the bridge. */
  @Volatile private var web = FloatArray(BANDS)

  /**
   * 0 means no push since start or since the last close.
   */
  @Volatile private var webAt = 0L

  /**
   * The board the renderer reads.
   *
   * It eases toward the current source every frame instead of jumping to it,
   * so motion between capture frames is interpolated.
   */
  private val eased = FloatArray(BANDS)

  /** The last real board, published off [ear] and read by [levels]. */
  @Volatile private var snapshot = FloatArray(BANDS)

  // -- lifecycle ----------------------------------------------------------

  /** Open the Visualizer, if the app holds RECORD_AUDIO. */
  fun start(context: Context) {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
      != PackageManager.PERMISSION_GRANTED) {
      return
    }
    // Permission is checked on the caller's thread; the Visualizer itself is only built on ear.
    hand.post { open() }
  }

  private fun open() {
    // Already listening: keep it.
    if (viz != null) return
    try {
      val range = Visualizer.getCaptureSizeRange()
      // 512 clamped into the supported range, rounded down to a power of two, then clamped again
      // in case rounding fell below the minimum. A range of [1024, 2048] gives 1024.
      val size = 512.coerceIn(range[0], range[1]).takeHighestOneBit()
        .coerceIn(range[0], range[1])
      val v = Visualizer(0) // 0 = global mix output
      v.captureSize = size
      v.scalingMode = Visualizer.SCALING_MODE_NORMALIZED
      // The max rate is in millihertz; coerceAtLeast(1) keeps the rate positive even if 0 is
      // reported. A max of 20000 gives 10000, ten captures a second.
      val full = Visualizer.getMaxCaptureRate().coerceAtLeast(1)
      val rate = (full / 2).coerceIn(1, full) // half the max rate; board is eased per-frame anyway
      // The last two arguments turn waveform capture off and FFT capture on.
      v.setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
        override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, samplingRate: Int) {
          fold(fft ?: return)
        }
        override fun onWaveFormDataCapture(v: Visualizer?, bytes: ByteArray?, samplingRate: Int) {}
      }, rate, false, true)
      v.enabled = true
      viz = v
      // Counts as a hearing, so the staleness clock in [poke] starts from a
      // real open.
      lastHeard = SystemClock.elapsedRealtime()
    } catch (_: Exception) {
      // No permission, or the capture is unavailable. Drop any half-open
      // instance too.
      try { viz?.release() } catch (_: Exception) {}
      viz = null
    }
  }

  /**
   * Keep the capture healthy: open it if it is missing (and permitted), or
   * close and reopen it if no frame has arrived for [STALE_MS].
   */
  fun poke(context: Context) {
    hand.post {
      val now = SystemClock.elapsedRealtime()
      val live = viz
      if (live == null) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED) open()
        return@post
      }
      // A silent stretch counts as no frame, since fold returns before touching lastHeard; 1.5 s
      // of silence also reopens the capture.
      if (now - lastHeard > STALE_MS) {
        close()
        open()
      }
    }
  }

  /** Tear down the capture on [ear]. */
  fun stop() {
    hand.post { close() }
  }

  /** Must run on [ear] only — it owns [viz]. Also resets every board. */
  private fun close() {
    val v = viz
    viz = null
    try { v?.enabled = false } catch (_: Exception) {}
    try { v?.release() } catch (_: Exception) {}
    // Every board is zeroed so a reopened capture ramps up from nothing; the tick bump tells
    // readers the board changed.
    for (i in target.indices) target[i] = 0f; snapshot = FloatArray(BANDS)
    web = FloatArray(BANDS); webAt = 0
    synchronized(eased) { for (i in eased.indices) eased[i] = 0f }; tick++
  }

  // -- inputs -------------------------------------------------------------

  /**
   * The web pushed its board: comma-separated 0–100 ints. Missing or bad
   * entries read as 0.
   */
  fun hear(csv: String) {
    val parts = csv.split(',')
    // "40, 7,x" gives 0.40, 0.07, 0 and zeros for the rest; values above 100 cap at 1.0; entries
    // past BANDS are ignored.
    val next = FloatArray(BANDS) { i ->
      (parts.getOrNull(i)?.trim()?.toIntOrNull() ?: 0).coerceIn(0, 100) / 100f
    }
    web = next
    webAt = SystemClock.elapsedRealtime()
  }

  private var lastPush = 0L
  private var lastHeard = 0L

  /**
   * The cloud is asking for a frame. If the web pushed within the last 800 ms
   * its board is the source, otherwise the captured one is. Eases toward the
   * source in place and returns a fresh copy of the eased board.
   */
  fun levels(): FloatArray {
    val now = SystemClock.elapsedRealtime()
    // An 800 ms gap hands the board back to the captured snapshot.
    val src = if (webAt == 0L || now - webAt > 800L) snapshot else web
    val out = FloatArray(BANDS)
    // Held against close, which zeroes the board on ear while the renderer eases it here.
    synchronized(eased) { for (i in 0 until BANDS) {
      val t = if (i < src.size) src[i] else 0f
      // Closes 85% of the gap per call: eased 0.2 toward 1.0 becomes 0.88.
      eased[i] += (t - eased[i]) * EASE
      out[i] = eased[i]
    } }
    return out
  }

  /** How long the Visualizer may go without a frame before it is presumed dead. */
  private const val STALE_MS = 1500L

  /** Same as [levels]. */
  fun paint(): FloatArray = levels()

  // -- FFT → bands + ballistics ------------------------------------------

  /**
   * Visualizer hands us FFT bins as re,im pairs, bin 0 = DC. Group them into
   * BANDS log-spaced bands — log because that's how we hear, and it keeps the
   * bass from swallowing the whole board.
   */
  private fun fold(fft: ByteArray) {
    val n = fft.size / 2
    // Fewer than 4 bins leaves no room for a lo..hi range.
    if (n < 4) return
    val lo = 1
    val hi = n - 2
    var energy = 0.0
    for (b in 0 until BANDS) {
      // Log-spaced bin range for this band.
      val start = (hi * Math.pow(b.toDouble() / BANDS, 1.6)).toInt().coerceIn(lo, hi)
      val end = (hi * Math.pow((b + 1).toDouble() / BANDS, 1.6)).toInt()
        .coerceIn(start + 1, n - 1)
      // Peak, not mean: a single loud partial should light its band.
      var peak = 0.0
      var i = start
      while (i < end) {
        if (i * 2 + 1 >= fft.size) break
        val re = fft[i * 2].toDouble()
        val im = fft[i * 2 + 1].toDouble()
        val m = Math.hypot(re, im)
        if (m > peak) peak = m
        i++
      }
      // Sum the raw peaks before scaling or easing; zero energy here gates
      // the publish below.
      energy += peak

      // Log scale into 0..1.
      val scaled = (Math.log(peak + 1.0) / Math.log(48.0)).toFloat().coerceIn(0f, 1f)
      // Asymmetric ballistics: faster attack than release.
      val cur = target[b]
      target[b] = cur + (scaled - cur) * (if (scaled > cur) ATTACK else RELEASE)
    }
    // Nothing on true silence.
    if (energy <= 0.0) return
    // Publish only the real read and bump `tick` for it.
    snapshot = target.copyOf()
    tick++
    // Keep the page in step, rate-limited to one push every 40 ms.
    val now = SystemClock.elapsedRealtime()
    lastHeard = now
    // At most 25 pushes a second.
    if (now - lastPush > 40) {
      lastPush = now
      // A throw here would kill the capture thread with nothing to catch it.
      try { publishEq(snapshot) } catch (_: Exception) {}
    }
  }

  /** Bumped when a fresh frame lands or the capture closes. */
  @Volatile var tick = 0

}
