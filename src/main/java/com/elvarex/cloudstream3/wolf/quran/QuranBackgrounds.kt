/*
 * Supplies the Quran player's wallpapers as Drawables keyed by a string, plus square JPEG artwork
 * for media notifications. Callers check a stored key with isKnown and hand it to drawable, which
 * either inflates a bitmap resource or builds one of two code-drawn Drawables that repaint their
 * gradients and pattern from the current bounds on every draw. The artwork bytes are computed on
 * the first call and held in the object for the life of the process.
 */
package com.elvarex.cloudstream3.wolf.quran

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.elvarex.cloudstream3.R

import java.io.ByteArrayOutputStream

/**
 * The Quran player's background catalogue. Two wallpapers are drawn in code
 * ([drawable]), the others are bitmap resources. The mosque wallpaper also
 * serves as square JPEG artwork ([artwork]), built once and cached.
 */
object QuranBackgrounds {
    /**
     * Edge length in pixels of the square artwork.
     */
    private const val ARTWORK_PX = 512

    // Filled by the first call to [artwork].
    private var cachedArtwork: ByteArray? = null

    /**
     * label is a string resource id; key is the value callers persist and pass to drawable.
     */
    data class Background(val key: String, val label: Int)

    /**
     * Order of this list is the order offered to the user; isKnown accepts exactly these five
     * keys.
     */
    val all: List<Background> = listOf(
        Background("mosque", R.string.wolf_quran_bg_mosque),
        Background("sky", R.string.wolf_quran_bg_sky),
        Background("geometric", R.string.wolf_quran_bg_geometric),
        Background("minimal", R.string.wolf_quran_bg_minimal),
        Background("landscape", R.string.wolf_quran_bg_landscape)
    )

    /** Whether [key] names one of [all]. */
    fun isKnown(key: String): Boolean = all.any { it.key == key }

    /** The wallpaper as notification artwork, decoded from the res once and square-cropped. */
    fun artwork(context: Context): ByteArray {
        // Once cached, the context is ignored and the same byte array is returned on every later
        // call.
        cachedArtwork?.let { return it }
        val source = BitmapFactory.decodeResource(context.resources, R.drawable.wolf_quran_bg_mosque)
        // The centred square uses the shorter side, e.g. a 1080x1920 source gives edge 1080, x
        // offset 0 and y offset (1920-1080)/2 = 420.
        val edge = minOf(source.width, source.height)
        val square = Bitmap.createBitmap(
            source,
            (source.width - edge) / 2,
            (source.height - edge) / 2,
            edge,
            edge
        )
        // Filtered scaling to 512x512, whatever the source size.
        val small = Bitmap.createScaledBitmap(square, ARTWORK_PX, ARTWORK_PX, true)
        val out = ByteArrayOutputStream()
        // Quality 85 on the 0–100 JPEG scale.
        small.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return out.toByteArray().also { cachedArtwork = it }
    }

    /**
     * Any key not matched here, including "mosque" and unknown or stale keys, falls back to the
     * mosque bitmap.
     */
    fun drawable(context: Context, key: String): Drawable = when (key) {
        "sky" -> ContextCompat.getDrawable(context, R.drawable.wolf_quran_bg_sky)!!
        "geometric" -> GeometricDrawable(context.resources.displayMetrics.density)
        "minimal" -> MinimalDrawable()
        "landscape" -> ContextCompat.getDrawable(context, R.drawable.wolf_quran_bg_landscape)!!
        else -> ContextCompat.getDrawable(context, R.drawable.wolf_quran_bg_mosque)!!
    }

    /**
     * A vertical gradient with a soft radial light centred on the top edge; no pattern and no
     * resources.
     */
    private class MinimalDrawable : Drawable() {
        private val fill = Paint()
        private val light = Paint()

        override fun draw(canvas: Canvas) {
            val b = bounds
            // Shaders are rebuilt from the current bounds on each draw, so resizing needs no extra
            // handling.
            fill.shader = LinearGradient(
                0f, 0f, 0f, b.height().toFloat(),
                0xFF111318.toInt(), 0xFF050506.toInt(), Shader.TileMode.CLAMP
            )
            canvas.drawRect(b, fill)
            // The light's radius is 60% of the width, e.g. 648 px on a 1080 px wide view, and
            // fades to transparent beyond it.
            light.shader = RadialGradient(
                b.exactCenterX(), b.top.toFloat(), b.width() * 0.6f,
                0x1FC8A86B, 0x00000000, Shader.TileMode.CLAMP
            )
            canvas.drawRect(b, light)
        }

        /**
         * Alpha and colour filters are ignored, which is why getOpacity can always report OPAQUE.
         */
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }

    /**
     * Star tiles on a half-step grid, drawn faintly over a vertical gradient,
     * with the edges darkened by a radial vignette.
     */
    private class GeometricDrawable(private val density: Float) : Drawable() {
        private val fill = Paint()
        private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = density * 1.2f
            color = 0x26C8A86B
        }
        private val glow = Paint()
        private val star = Path()

        override fun draw(canvas: Canvas) {
            val b = bounds
            fill.shader = LinearGradient(
                0f, 0f, 0f, b.height().toFloat(),
                0xFF0B1418.toInt(), 0xFF07090C.toInt(), Shader.TileMode.CLAMP
            )
            canvas.drawRect(b, fill)

            // At density 2 a tile is 192 px and each star's outer radius is 192 × 0.42 ≈ 80.6 px.
            val tile = density * 96f
            buildStar(tile * 0.42f)
            var cellY = b.top.toFloat()
            var row = 0
            // Rows advance by half a tile and odd rows shift right by half a tile, so stars sit on
            // a staggered grid; both loops run one tile past the bounds so stars cut by the right
            // and bottom edges are still drawn.
            while (cellY < b.bottom + tile) {
                val offset = if (row % 2 == 0) 0f else tile / 2f
                var cellX = b.left + offset
                while (cellX < b.right + tile) {
                    canvas.save()
                    // The star path is centred on the origin, so translating puts a star's centre
                    // on each grid point.
                    canvas.translate(cellX, cellY)
                    canvas.drawPath(star, line)
                    canvas.restore()
                    cellX += tile
                }
                cellY += tile / 2f
                row++
            }

            // Transparent at the centre, darkening out to 65% of the longer side; CLAMP keeps
            // everything beyond that radius at the dark end colour.
            glow.shader = RadialGradient(
                b.exactCenterX(), b.exactCenterY(),
                maxOf(b.width(), b.height()) * 0.65f,
                0x00000000, 0xCC000000.toInt(), Shader.TileMode.CLAMP
            )
            canvas.drawRect(b, glow)
        }

        /**
         * Sixteen vertices alternate between the outer radius and 62% of it, stepping π/8 (22.5°)
         * from straight up, which gives an eight-pointed star; i = 0 lands at (0, -radius).
         */
        private fun buildStar(radius: Float) {
            star.reset()
            val inner = radius * 0.62f
            repeat(16) { i ->
                val angle = (Math.PI / 8 * i) - Math.PI / 2
                val r = if (i % 2 == 0) radius else inner
                val x = (r * kotlin.math.cos(angle)).toFloat()
                val y = (r * kotlin.math.sin(angle)).toFloat()
                if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
            }
            star.close()
        }

        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }
}
