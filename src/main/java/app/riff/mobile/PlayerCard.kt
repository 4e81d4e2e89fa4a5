package app.riff.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.abs

// Draws the player card: a dark frame with the title lettering, and either
// spectrum bars or the artwork in the middle.
object PlayerCard {

    /**
     * Draws into out and returns the same bitmap. The lettering always lands on top of the bars or
     * artwork.
     */
    fun draw(
        out: Bitmap,
        title: String,
        glow: Boolean,
        photo: Bitmap?,
        levels: FloatArray
    ): Bitmap {
        val c = Canvas(out)
        val w = out.width.toFloat()
        val h = out.height.toFloat()

        // Dark backdrop.
        c.drawColor(0xFF101418.toInt())

        // Artwork window. While glowing, the bars are drawn instead of the artwork.
        val art = RectF(w * 0.34f, h * 0.12f, w * 0.66f, h * 0.78f)

        // Glow wins over the photo. With no glow and no photo the window keeps the backdrop.
        if (glow) bars(c, w, h, levels)
        else if (photo != null) {
            val window = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // SRC replaces the window's pixels instead of blending them over the backdrop.
            window.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            // Bitmap.createBitmap rejects a zero width or height, so the size is kept at least 1.
            val rw = art.width().toInt().coerceAtLeast(1)
            val rh = art.height().toInt().coerceAtLeast(1)
            c.drawBitmap(plateFor(photo, rw, rh), null, art, window)
        }

        val name = title.ifBlank { "YTL" }.trim()
        // Split "Artist — Title" onto two lines when the source gives both.
        val parts = name.split(Regex("\\s+[\u2014\u2013-]\\s+"), limit = 2)
        val big = parts[0].trim().ifBlank { "YTL" }
        val small = if (parts.size == 2) parts[1].trim() else ""

        val margin = w * 0.06f
        val maxW = w * 0.88f

        // Artist line.
        drawFitted(c, big, margin, h * 0.22f, h * 0.13f, maxW, 0xFF9FF6FF.toInt())
        // Title under it, unless it just repeats the artist.
        if (small.isNotEmpty() && !small.equals(big, ignoreCase = true)) {
            drawFitted(c, small, margin, h * 0.36f, h * 0.10f, maxW, 0xFFFFC8F6.toInt())
        }

        // Centered mark.
        drawFitted(c, "YTL", w * 0.50f, h * 0.54f, h * 0.16f, w * 0.50f, 0xFFFF4FA8.toInt(), center = true)
        return out
    }

    // Draws one line of bold text, shrunk and then ellipsized to fit maxW,
    // with a colored offset glow and outline under a white fill.
    private fun drawFitted(
        c: Canvas, text: String, x: Float, y: Float, startSize: Float,
        maxW: Float, accent: Int, center: Boolean = false
    ) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = startSize
            color = accent
            if (center) textAlign = Paint.Align.CENTER
        }
        // Shrink down to 45% of the start size, then cut with an ellipsis.
        var s = startSize
        var line = text
        // Each step takes 90% of the size and the check runs before shrinking, so the size can end
        // just under 45%. A start of 100 stops at about 43.
        while (s > startSize * 0.45f && p.measureText(line) > maxW) { s *= 0.9f; p.textSize = s }
        if (p.measureText(line) > maxW) {
            // At least one character is always kept, so a very narrow maxW can still overflow.
            while (line.length > 1 && p.measureText("$line\u2026") > maxW) line = line.dropLast(1)
            line = "$line\u2026"
        }
        // Offset glow instead of a blur.
        val shadow = Paint(p).apply { color = accent; alpha = 160 }
        // The glow is eight copies offset by ±1 and ±2 steps along each axis, each step 4.5% of
        // the final size.
        val d = s * 0.045f
        for (dx in intArrayOf(-2, -1, 1, 2)) {
            c.drawText(line, x + dx * d, y, shadow)
            c.drawText(line, x, y + dx * d, shadow)
        }
        // Outline, then white fill.
        val stroke = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            // The stroke is centred on the glyph edge, so half of its width shows outside the
            // white fill.
            strokeWidth = s * 0.12f
            color = accent
        }
        c.drawText(line, x, y, stroke)
        p.color = Color.WHITE
        c.drawText(line, x, y, p)
    }

    // Spectrum bars along the bottom, mirrored around the middle; each bar's
    // height follows its band's level.
    private fun bars(c: Canvas, w: Float, h: Float, levels: FloatArray) {
        val n = 24
        val mid = (n - 1) / 2f
        val cell = w / n
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        for (i in 0 until n) {
            // dist runs from 0 at the middle to 1 at both ends. The centre bars read levels[0] and
            // the outer bars the last level; with 8 levels, bar 0 reads band 7.
            val dist = abs(i - mid) / mid
            val band = if (levels.isEmpty()) 0
                       else (dist * (levels.size - 1)).toInt().coerceIn(0, levels.size - 1)
            // With no levels every bar sits at a flat 12% baseline.
            val v = if (levels.isEmpty()) 0.12f else levels[band].coerceIn(0f, 1f)
            val x = i * cell + cell * 0.28f
            val t = i.toFloat() / (n - 1)
            // t*3 selects a pair of neighbouring stops and its fraction blends them. For example,
            // t=0.5 gives halfway between ink[1] and ink[2].
            val from = ink[(t * (ink.size - 2)).toInt().coerceIn(0, ink.size - 2)]
            val to = ink[(t * (ink.size - 2)).toInt().coerceIn(0, ink.size - 2) + 1]
            p.color = mixColor(from, to, t * (ink.size - 2) - (t * (ink.size - 2)).toInt())
            p.alpha = 230
            // Bar height runs from 3% to 33% of h, measured up from 90% of h.
            val barH = (0.03f + v * 0.30f) * h
            c.drawRoundRect(x, h * 0.90f - barH, x + cell * 0.44f, h * 0.90f, 10f, 10f, p)
        }
    }

    // Artwork scaled and cropped to fill the window, cached per (photo, size).
    private var plate: Bitmap? = null
    /**
     * Only one plate is held. The photo is matched by identity, so a new Bitmap with equal pixels
     * still rebuilds.
     */
    private var plateOf: Bitmap? = null

    // Opaque copy of the artwork, rebuilt only when the photo or the window
    // size changes.
    private fun plateFor(photo: Bitmap, w: Int, h: Int): Bitmap {
        val cached = plate
        if (plateOf === photo && cached != null && !cached.isRecycled &&
            cached.width == w && cached.height == h
        ) return cached

        val flat = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val g = Canvas(flat)
        // Filling the backdrop first turns transparent artwork opaque.
        g.drawColor(0xFF101418.toInt())
        g.drawBitmap(photo, cover(photo, w, h), RectF(0f, 0f, w.toFloat(), h.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        // A plate handed out earlier is recycled here, so callers must not keep it past the next
        // call.
        plate?.recycle()
        plateOf = photo
        plate = flat
        return flat
    }

    private fun cover(c: Bitmap, w: Int, h: Int): Rect {
        // The larger scale fills the window and crops the overflow. A 1000x500 photo into a
        // 300x400 window gives scale 0.8 and source Rect(312, 0, 687, 500).
        val scale = maxOf(w / c.width.toFloat(), h / c.height.toFloat())
        val cw = (w / scale).toInt().coerceAtMost(c.width)
        val ch = (h / scale).toInt().coerceAtMost(c.height)
        val x = ((c.width - cw) / 2).coerceAtLeast(0)
        val y = ((c.height - ch) / 2).coerceAtLeast(0)
        return Rect(x, y, x + cw, y + ch)
    }

    private fun mixColor(a: Int, b: Int, t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        fun ch(shift: Int): Int {
            val x = (a shr shift) and 0xFF
            val y = (b shr shift) and 0xFF
            return (x + (y - x) * k).toInt()
        }
        // Alpha is always forced to opaque. Channel mixes truncate, so 0 and 255 at 0.5 give 127.
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }

    private val ink = intArrayOf(0xFFFF5A2A.toInt(), 0xFFFF2D6A.toInt(), 0xFFB44CFF.toInt(), 0xFF3EE0FF.toInt(), 0xFFFF5A2A.toInt())
}
