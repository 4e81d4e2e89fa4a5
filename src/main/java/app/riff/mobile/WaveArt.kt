package app.riff.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// Brand artwork, drawn at each target's own pixel size. Motion is driven by a travel value that
// wraps at 1.

object WaveArt {

    const val SCROLL_MS = 8000

    const val BEAT_MS = 500L

    /**
     * These hold the last plate built by solid and the photo it came from, compared by identity.
     */
    private var plate: Bitmap? = null
    private var plateOf: Bitmap? = null

    // gradient stops shared by every sweep; first and last match so the repeat is seamless
    private val ink = intArrayOf(
        0xFFFF5A22.toInt(),
        0xFFFF2D8A.toInt(),
        0xFFB44CFF.toInt(),
        0xFF3EC8FF.toInt(),
        0xFFFF5A22.toInt(),
    )

    /** A 1080×640 banner: the photo (or a drifting sweep), the trimmed seed as a title, and a band of bars. */
    fun backdrop(seed: String, travel: Float, photo: Bitmap?): Bitmap {
        val out = Bitmap.createBitmap(1080, 640, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        if (photo != null) {
            canvas.drawBitmap(
                photo,
                cover(photo, 1080, 640),
                RectF(0f, 0f, 1080f, 640f),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
            )
        } else {
            canvas.drawColor(base)
            drift(canvas, 1080, 640, travel)
        }
        // The title is trimmed and capped at 32 characters. A blank seed draws no title or pill.
        val title = seed.trim().take(32)
        if (title.isNotEmpty()) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = 67.2f
                shader = colorSweep(travel, 48f, 777.6f)
            }
            val textW = p.measureText(title)
            // The pill's width follows the measured text, so it grows with the title.
            canvas.drawRoundRect(
                28f, 22.4f, textW + 56f, 128f, 22f, 22f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC140814.toInt() },
            )
            canvas.drawText(title, 44f, 99.2f, p)
        }
        canvas.save()
        canvas.clipRect(24f, 512f, 1056f, 620.8f)
        // The mid value 566.4 is the midpoint of the clip band from 512 to 620.8.
        bars(canvas, seed, travel, 1080, 640, 566.4f, 57.6f)
        canvas.restore()
        return out
    }

    /** A 1080×360 card: bars under a dark veil, an optional round face, and the title scrolling on a loop. */
    fun card(seed: String, travel: Float, title: String, photo: Bitmap?): Bitmap {
        val out = Bitmap.createBitmap(1080, 360, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(base)
        bars(canvas, seed, travel, 1080, 360)
        canvas.drawRect(0f, 0f, 1080f, 360f, Paint().apply { color = 0x66000000 })
        val x = if (photo != null) 300f else 36f
        if (photo != null) {
            face(canvas, photo, 36f, 180f, 112f)
        }
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 52f
            shader = colorSweep(travel, x, 1080f)
        }
        canvas.drawText("YTL", x, 128f, p)
        val text = "${title.ifBlank { "YTL" }}    \u00b7    "
        p.textSize = 72f
        // Kept at 1 or more so empty text measuring zero never gives a zero loop.
        val loop = p.measureText(text).coerceAtLeast(1f)
        val shift = glide(travel) * loop
        // The 0.18 offset keeps this sweep out of step with the label above.
        p.shader = colorSweep(0.18f + travel, x, 1080f)
        canvas.save()
        canvas.clipRect(x, 150f, 1060f, 344f)
        // The shift never exceeds one loop, so eight copies keep the clip filled as long as seven
        // loops cover its width.
        canvas.drawText(text.repeat(8), x - shift, 250f, p)
        canvas.restore()
        return out
    }

    /** A 720×720 square of the full composite. */
    fun square(seed: String, travel: Float, photo: Bitmap?, loved: Boolean = false, banded: Boolean = false): Bitmap {
        val out = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888)
        return draw(out, seed, travel, travel, photo, loved, banded)
    }

    /** Draws the full composite into [out] at its own pixel size and returns it. */
    fun draw(
        out: Bitmap,
        seed: String,
        scroll: Float,
        light: Float,
        photo: Bitmap?,
        loved: Boolean,
        banded: Boolean,
        glow: Boolean = true,
        up: Boolean = false,
        down: Boolean = false,
    ): Bitmap {
        val canvas = Canvas(out)
        canvas.drawColor(base)
        paintBack(canvas, out.width, light, glow, photo)
        paintWords(canvas, out.width, seed, scroll)
        paintControls(canvas, out.width, loved, banded, glow, up, down)
        return out
    }

    /** The background layer alone, on a cleared bitmap. */
    fun backLayer(out: Bitmap, light: Float, glow: Boolean, photo: Bitmap?): Bitmap {
        val canvas = Canvas(out)
        // Cleared first because the layers are mostly transparent, so a reused bitmap would
        // otherwise keep the previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        paintBack(canvas, out.width, light, glow, photo)
        return out
    }

    /** The words layer alone, on a cleared bitmap. */
    fun wordLayer(out: Bitmap, seed: String, scroll: Float): Bitmap {
        val canvas = Canvas(out)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        paintWords(canvas, out.width, seed, scroll)
        return out
    }

    /** The EQ layer alone, on a cleared bitmap. */
    fun eqLayer(out: Bitmap, levels: FloatArray): Bitmap {
        val canvas = Canvas(out)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // An empty levels array leaves just the cleared layer.
        liveBars(canvas, out.width, out.height, levels)
        return out
    }

    /** The controls layer alone, on a cleared bitmap. */
    fun controlLayer(out: Bitmap, loved: Boolean, banded: Boolean, glow: Boolean, up: Boolean, down: Boolean): Bitmap {
        val canvas = Canvas(out)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        paintControls(canvas, out.width, loved, banded, glow, up, down)
        return out
    }

    /** THE single composite: background, then words, then EQ, then controls, over black. */
    fun stack(out: Bitmap, back: Bitmap, words: Bitmap, eq: Bitmap, controls: Bitmap): Bitmap {
        val canvas = Canvas(out)
        // Black goes first so transparent areas of the back layer show black. Layers use the
        // default source-over, so later layers cover earlier ones.
        canvas.drawColor(Color.BLACK)
        val p = Paint(Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(back, 0f, 0f, p)
        canvas.drawBitmap(words, 0f, 0f, p)
        canvas.drawBitmap(eq, 0f, 0f, p)
        canvas.drawBitmap(controls, 0f, 0f, p)
        return out
    }

    private fun paintBack(canvas: Canvas, side: Int, light: Float, glow: Boolean, photo: Bitmap?) {
        canvas.drawColor(Color.BLACK)
        val w = side.toFloat()
        if (glow) {
            canvas.save()
            // Drift is limited to the area above the controls band and outside the art box.
            canvas.clipRect(0f, 0f, w, side * 0.74f)
            canvas.clipOutRect(photoBox(side))
            drift(canvas, side, side, light)
            canvas.restore()
        }
        val art = photoBox(side)
        if (photo != null) {
            // SRC replaces the drift pixels under the art box instead of blending with them. The
            // plate from solid is opaque, so nothing shows through.
            val p = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC) }
            canvas.drawBitmap(
                solid(photo, art.width().toInt().coerceAtLeast(1), art.height().toInt().coerceAtLeast(1)),
                null,
                art,
                p,
            )
        }
        // keep the bottom band, where the controls sit, black
        canvas.drawRect(0f, side * 0.74f, w, side.toFloat(), Paint().apply { color = Color.BLACK })
    }

    /**
     * At side 720 this gives 288, 36, 676.8, 489.6. solid then builds a 388×453 plate.
     */
    private fun photoBox(side: Int): RectF {
        val w = side.toFloat()
        return RectF(w * 0.40f, w * 0.05f, w * 0.94f, w * 0.68f)
    }

    private fun paintWords(canvas: Canvas, side: Int, seed: String, scroll: Float) {
        val title = seed.ifBlank { "YTL" }.trim()
        val w = side.toFloat()
        val x = w * 0.05f
        val width = w * 0.36f
        line(canvas, title, x, w * 0.400f, w * 0.055f, width, scroll, 0xFF3EC8FF.toInt())
        // The 0.37 offset keeps the two lines from looping in step.
        line(canvas, "YTL", x, w * 0.500f, w * 0.042f, width, glide(scroll + 0.37f), 0xFFFF2D8A.toInt())
    }

    private fun paintControls(canvas: Canvas, side: Int, loved: Boolean, banded: Boolean, glow: Boolean, up: Boolean, down: Boolean) {
        val w = side.toFloat()
        // The row sits at 90% of the side. Pills reach 1.15r = 4.6% above and below it, so they
        // stay inside the black band that starts at 74%.
        val y = w * 0.900f
        val r = w * 0.040f
        data class Icon(val x: Float, val kind: String, val lit: Boolean)
        val buttons = listOf(
            Icon(w * 0.110f, "play", false),
            Icon(w * 0.240f, "next", false),
            Icon(w * 0.370f, "heart", loved),
            Icon(w * 0.500f, "band", banded),
            Icon(w * 0.630f, "bulb", glow),
            Icon(w * 0.760f, "up", up),
            Icon(w * 0.890f, "down", down),
        )
        for (icon in buttons) {
            glyph(canvas, icon.x, y, r, icon.kind, icon.lit)
        }
    }

    /** The photo cover-cropped onto an opaque dark plate; the last result is cached per photo and size. */
    private fun solid(photo: Bitmap, w: Int, h: Int): Bitmap {
        val cached = plate
        // The cache holds one entry, matched by photo identity and exact size. Asking for a
        // different photo or size recycles the plate returned earlier, so callers must not keep or
        // recycle a returned plate.
        if (plateOf === photo && cached != null && !cached.isRecycled && cached.width == w && cached.height == h) return cached
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(0xFF101014.toInt())
        canvas.drawBitmap(
            photo,
            cover(photo, w, h),
            RectF(0f, 0f, w.toFloat(), h.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        // fill anything left transparent behind the photo, so the plate is fully opaque
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
            // DST_OVER paints only where the photo left pixels transparent. This makes the plate
            // fully opaque, which the SRC draw in paintBack relies on.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
            color = 0xFF101014.toInt()
        })
        plate?.recycle()
        plateOf = photo
        plate = out
        return out
    }

    /** One line of bold text in a solid colour, looping sideways inside its clip. */
    private fun line(canvas: Canvas, text: String, x: Float, midY: Float, size: Float, width: Float, travel: Float, base: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = size
            color = base
        }
        val textW = p.measureText(text).coerceAtLeast(1f)
        // The clip reaches 1.2 text sizes above the baseline and 0.45 below, leaving room for
        // descenders and the stroke.
        val clipTop = midY - size * 1.20f
        val clipBottom = midY + size * 0.45f
        canvas.save()
        canvas.clipRect(x, clipTop, x + width, clipBottom)
        val gap = size * 2.4f
        // The two copies sit one loop apart. When shift reaches textW + gap, the second copy lands
        // where the first started, so the wrap is invisible.
        val shift = glide(travel) * (textW + gap)
        ink(canvas, text, x - shift, midY, p)
        ink(canvas, text, x - shift + textW + gap, midY, p)
        canvas.restore()
    }

    /** Like [line], but filled with the ink sweep between [from] and [to]. */
    private fun label(canvas: Canvas, text: String, x: Float, midY: Float, h: Float, width: Float, travel: Float, from: Float, to: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = h
            shader = colorSweep(travel, from, to)
        }
        val textW = p.measureText(text).coerceAtLeast(1f)
        val clipTop = midY - h * 1.20f
        val clipBottom = midY + h * 0.45f
        canvas.save()
        canvas.clipRect(x, clipTop, x + width, clipBottom)
        val loop = textW + h * 2.4f
        val shift = glide(travel) * loop
        ink(canvas, text, x - shift, midY, p)
        ink(canvas, text, x - shift + loop, midY, p)
        canvas.restore()
    }

    /** Words with a hard black stroke under the fill, so they read on any backdrop. */
    private fun ink(canvas: Canvas, text: String, x: Float, y: Float, fill: Paint) {
        val edge = Paint(fill).apply {
            shader = null
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeWidth = fill.textSize * 0.16f
            color = Color.BLACK
        }
        // The outline is drawn first so the fill covers its inner half. The copied paint has its
        // shader cleared so the outline stays plain black.
        canvas.drawText(text, x, y, edge)
        canvas.drawText(text, x, y, fill)
    }

    /** A button drawn as a shape on a rounded pill; unknown kinds draw a star. */
    private fun glyph(canvas: Canvas, cx: Float, cy: Float, r: Float, kind: String, lit: Boolean) {
        val halfW = r * 1.35f
        val halfH = r * 1.15f
        val pill = RectF(cx - halfW, cy - halfH, cx + halfW, cy + halfH)
        canvas.drawRoundRect(
            pill, r * 0.45f, r * 0.45f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (kind == "bulb") {
                    if (lit) 0xFFFFB020.toInt() else Color.BLACK
                } else 0xFF1A1A22.toInt()
            },
        )
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; strokeWidth = r * 0.18f }
        p.color = if (kind == "bulb" && lit) 0xFF2A1400.toInt()
            else if (kind != "bulb") (if (lit) Color.WHITE else 0xFFB9B9C2.toInt())
            else Color.BLACK
        when (kind) {
            "play" -> {
                val tri = Path()
                tri.moveTo(cx - r * 0.45f, cy - r * 0.55f)
                tri.lineTo(cx - r * 0.45f, cy + r * 0.55f)
                tri.lineTo(cx + r * 0.55f, cy)
                tri.close()
                canvas.drawPath(tri, p)
            }
            "next" -> {
                val tri = Path()
                tri.moveTo(cx - r * 0.55f, cy - r * 0.55f)
                tri.lineTo(cx - r * 0.55f, cy + r * 0.55f)
                tri.lineTo(cx + r * 0.15f, cy)
                tri.close()
                canvas.drawPath(tri, p)
                canvas.drawRoundRect(cx + r * 0.35f, cy - r * 0.55f, cx + r * 0.62f, cy + r * 0.55f, 4f, 4f, p)
            }
            "heart" -> {
                val heart = Path()
                heart.moveTo(cx, cy + r * 0.70f)
                heart.cubicTo(cx - r * 1.00f, cy + r * 0.10f, cx - r * 0.70f, cy - r * 0.70f, cx - r * 0.25f, cy - r * 0.55f)
                heart.cubicTo(cx, cy - r * 0.25f, cx, cy - r * 0.25f, cx + r * 0.25f, cy - r * 0.55f)
                heart.cubicTo(cx + r * 0.70f, cy - r * 0.70f, cx + r * 1.00f, cy + r * 0.10f, cx, cy + r * 0.70f)
                canvas.drawPath(heart, p)
            }
            "up" -> {
                canvas.drawCircle(cx, cy - r * 0.12f, r * 0.48f, p)
            }
            "down" -> {
                canvas.drawCircle(cx, cy + r * 0.15f, r * 0.48f, p)
            }
            "bulb" -> {
                // an unlit bulb is drawn as an outline
                if (!lit) {
                    p.style = Paint.Style.STROKE
                    p.strokeWidth = r * 0.12f
                    p.color = 0xFF3A3A3A.toInt()
                }
                canvas.drawCircle(cx, cy - r * 0.16f, r * 0.42f, p)
                canvas.drawRoundRect(cx - r * 0.16f, cy + r * 0.22f, cx + r * 0.16f, cy + r * 0.58f, 3f, 3f, p)
            }
            else -> {
                // five-pointed star: alternating outer and inner points every 36 degrees
                val star = Path()
                for (i in 0 until 10) {
                    val radius = (if (i % 2 == 0) 0.85f else 0.38f) * r
                    // Subtracting 90 degrees starts the first outer point straight up.
                    val angle = Math.toRadians(i * 36.0 - 90.0)
                    val px = (cos(angle) * radius).toFloat() + cx
                    val py = (sin(angle) * radius).toFloat() + cy
                    if (i == 0) star.moveTo(px, py) else star.lineTo(px, py)
                }
                star.close()
                canvas.drawPath(star, p)
            }
        }
    }

    /** The ink sweep drifting sideways across the whole area by [travel]. */
    private fun drift(canvas: Canvas, w: Int, h: Int, travel: Float) {
        // Shifting by a full w equals no shift because the gradient repeats every w.
        val x = glide(travel) * w
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), Paint().apply {
            shader = LinearGradient(-x, 0f, w - x, 0f, ink, null, Shader.TileMode.REPEAT)
        })
    }

    /** The ink colour at [travel], interpolated between neighbouring stops. */
    private fun inkAt(travel: Float): Int {
        val span = (ink.size - 1).coerceAtLeast(1)
        val f = glide(travel) * span
        // glide normally gives f in [0, 4). For example, travel 0.6 gives f = 2.4, which mixes
        // stops 2 and 3 at 0.4. The clamp covers f = 4.
        val index = f.toInt().coerceIn(0, span - 1)
        return mix(ink[index], ink[index + 1], f - index)
    }

    /** The rectangle of [photo] that fills w×h without distortion — centre crop. */
    private fun cover(photo: Bitmap, w: Int, h: Int): Rect {
        // Take the larger scale so the crop fills both sides. For a 2000×1000 photo into 1080×640,
        // the scale is 0.64, the crop is 1687×1000, and it starts at x = 156.
        val scale = max(w.toFloat() / photo.width, h.toFloat() / photo.height)
        val cropW = (w / scale).toInt().coerceAtMost(photo.width)
        val cropH = (h / scale).toInt().coerceAtMost(photo.height)
        val x = ((photo.width - cropW) / 2).coerceAtLeast(0)
        val y = ((photo.height - cropH) / 2).coerceAtLeast(0)
        return Rect(x, y, x + cropW, y + cropH)
    }

    /** Fifteen EQ bars from [levels], mirrored around the middle bar: the centre reads the first level,
     * the edges the last. */
    private fun liveBars(canvas: Canvas, w: Int, h: Int, levels: FloatArray) {
        if (levels.isEmpty()) return
        val bays = 15
        val pitch = w / bays.toFloat()
        val base = h * 0.78f
        val maxH = h * 0.10f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until bays) {
            // i = 7 reads levels[0], while i = 0 and i = 14 read the last level. With 5 levels, i
            // = 3 gives |3-7|/7*4 ≈ 2.29, so it reads levels[2].
            val band = (abs(i - 7f) / 7f * (levels.size - 1)).toInt().coerceIn(0, levels.size - 1)
            val level = levels[band].coerceIn(0f, 1f)
            val left = pitch * i + pitch * 0.28f
            // a low floor so quiet passages still show a bar
            val height = ((0.08f + level * 0.92f) * maxH)
            p.shader = null
            val part = i.toFloat() / (bays - 1f) * 4f
            // At the last bar part reaches 4. Clamping k to 3 keeps k + 1 inside ink, and part % 1
            // is then 0.
            val k = part.toInt().coerceIn(0, 3)
            p.color = mix(ink[k], ink[k + 1], part % 1f)
            p.alpha = 230
            canvas.drawRoundRect(left, base - height, left + pitch * 0.44f, base, 10f, 10f, p)
        }
    }

    /** A band of 48 bars whose heights come from two sine waves phased by the seed and [travel]. */
    private fun bars(canvas: Canvas, seed: String, travel: Float, w: Int, h: Int, mid: Float = h * 0.50f, depth: Float = h * 0.62f) {
        val count = 48
        val pitch = w / count.toFloat()
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // The abs is taken after the remainder, so this stays in 0..996 even for Int.MIN_VALUE.
        // That gives a phase of 0 to about 6.2 radians per seed.
        val salt = abs(seed.hashCode() % 997).toDouble() / 160.0
        // One full travel cycle moves the first wave by 2π and the second by -4π. Both return to
        // their start, so the loop has no jump when travel wraps.
        val spin = glide(travel) * PI * 2.0
        for (i in 0 until count) {
            val u = i / (count - 1f)
            val t = u.toDouble()
            // Each sine term stays in [-1, 1], so the inner sum plus 1 lies in [0, 2]. Halving it
            // gives [0, 1], and this maps that onto bar heights of 0.28..1.0 of depth.
            val set = 0.72f * (0.5f * (0.62f * sin(8.0 * t + spin + salt).toFloat() +
                0.38f * sin(15.0 * t - 2.0 * spin + salt * 0.5).toFloat() + 1f)) + 0.28f
            // taper toward both ends of the band
            val tuck = 0.22f + 0.78f * sin(u * PI).toFloat().coerceAtLeast(0f)
            // The tuck factor runs from 0.22 at the ends to 1 in the middle. This floor keeps
            // every bar at least 3% of h tall.
            val height = (depth * set * tuck).coerceAtLeast(h * 0.03f)
            val left = pitch * i + pitch * 0.30f
            val part = u * 4f
            val k = part.toInt().coerceIn(0, 3)
            p.shader = null
            p.color = mix(ink[k], ink[k + 1], part % 1f)
            p.alpha = 230
            // centred vertically on mid
            canvas.drawRoundRect(left, mid - height / 2f, left + pitch * 0.40f, mid - height / 2f + height, 18f, 18f, p)
        }
    }

    /** The photo as a clipped circle starting at [x], with a gradient ring. */
    private fun face(canvas: Canvas, photo: Bitmap, x: Float, cy: Float, r: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.save()
        val clip = Path()
        clip.addCircle(x + r, cy, r, Path.Direction.CW)
        canvas.clipPath(clip)
        canvas.drawBitmap(photo, cover(photo, (2 * r).toInt(), (2 * r).toInt()), RectF(x, cy - r, x + 2 * r, cy + r), p)
        canvas.restore()
        p.style = Paint.Style.STROKE
        p.strokeWidth = 8f
        p.shader = colorSweep(0f, x, x + 2 * r)
        canvas.drawCircle(x + r, cy, r, p)
    }

    /** A repeating horizontal ink gradient spanning [left]..[right], shifted by [travel]. */
    private fun colorSweep(travel: Float, left: Float, right: Float): Shader {
        // The gradient repeats every (right - left), so an offset of a full span looks the same as
        // zero. Together with the matching first and last stops, this makes the wrap seamless.
        val offset = glide(travel) * (right - left).coerceAtLeast(1f)
        return LinearGradient(left - offset, 0f, right - offset, 0f, ink, null, Shader.TileMode.REPEAT)
    }

    /** One lerped opaque colour from [a] to [b] at [t]. */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        // Each channel is lerped on its own and truncated. Mixing black and white at 0.5 gives 127
        // per channel.
        fun c(shift: Int) = (((a shr shift) and 0xFF) + ((((b shr shift) and 0xFF) - ((a shr shift) and 0xFF)) * f)).toInt()
        // Alpha is forced to 0xFF whatever a and b carry.
        return (0xFF shl 24) or (c(16) shl 16) or (c(8) shl 8) or c(0)
    }

    /** Wraps [travel] into [0, 1). */
    private fun glide(travel: Float): Float {
        // Kotlin's % keeps the sign of travel, so -0.25 gives -0.25 here and 0.75 after the shift.
        val p = travel % 1f
        // A tiny negative travel can round up to exactly 1f in float, so callers that index with
        // the result still clamp.
        return if (p < 0f) p + 1f else p
    }

    /** Dark background colour shared by the backdrop, card and composite. */
    private val base = 0xFF070709.toInt()

}
