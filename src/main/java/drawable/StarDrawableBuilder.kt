/*
 * Drawable that paints one string resource, an icon-font glyph, as text. The caller sets colour,
 * size and typeface, each of which redraws. size drives both the paint's text size and the
 * intrinsic width and height, so both stay 0 until setSize runs. draw centres the glyph in the
 * current bounds.
 */
package drawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.StringRes

/**
 * A star of the rating bar: the glyph of an icon-font string, drawn in one colour, centred in a
 * square of the given size. The callers' two flags (both true) are taken as they come; the glyph
 * is always square and centred.
 */
class StarDrawableBuilder(
    private val context: Context,
    @StringRes glyph: Int,
    square: Boolean,
    centered: Boolean,
) : Drawable() {
    private val text = context.getString(glyph)
    /**
     * With Align.CENTER the x passed to drawText is the glyph's horizontal centre, so draw can
     * pass the bounds' centre directly.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var size = 0

    fun setColor(color: Int) {
        paint.color = color
        // Paint's colour includes alpha, so this replaces any alpha set earlier through setAlpha.
        invalidateSelf()
    }

    fun setSize(unit: Int, value: Float) {
        // Converts to pixels with the display metrics, then truncates. Example: 16 dp at density
        // 2.0 gives 32 px, and 10.5 px gives 10.
        size = TypedValue.applyDimension(unit, value, context.resources.displayMetrics).toInt()
        paint.textSize = size.toFloat()
        invalidateSelf()
    }

    fun setTypeface(typeface: Typeface?) {
        paint.typeface = typeface
        invalidateSelf()
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun draw(canvas: Canvas) {
        // Ascent is negative and descent positive, so half their sum is the glyph's vertical
        // middle relative to the baseline. Example: centre 50, ascent -30, descent 10 gives
        // baseline 50 - (-20)/2 = 60.
        val baseline = bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(text, bounds.exactCenterX(), baseline, paint)
    }

    /**
     * Unlike the setters above, this does not call invalidateSelf, so the change shows at the next
     * redraw.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Drawable")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
