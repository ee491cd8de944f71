/*
 * Camera barcode view that dims everything outside a rounded, square scanning window. The library
 * base calls the calculateFramingRect hook, which sizes the window and stores it in framingRect.
 * draw paints the mask over the camera output from that stored rectangle. Until the rectangle has
 * been calculated it is empty, so the whole view is dimmed.
 */
package com.se.module.sebarcode.view

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import com.journeyapps.barcodescanner.BarcodeView
import com.se.eeo.R
import kotlin.math.roundToInt

class SEBarcodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BarcodeView(context, attrs, defStyleAttr) {

    /**
     * Shared between calculateFramingRect, which writes it, and draw, which reads it.
     */
    private var framingRect: Rect = Rect(0, 0, 0, 0)
    private val maskPaint = Paint()
    private val cornerRadius = 10

    init {
        this.maskPaint.color =
            this@SEBarcodeView.resources.getColor(R.color.sebarcode_custom_viewfinder_mask, context.theme)
        this.maskPaint.style = Paint.Style.FILL
        this.maskPaint.isAntiAlias = true
    }

    private fun dpToPx(dp: Int): Int {
        // Uses the system display density, not this view's resources, so 10 dp at density 2.75
        // becomes 27.5, rounded to 28 px.
        val density = Resources.getSystem().displayMetrics.density
        return (dp * density).roundToInt()
    }


    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val radius = dpToPx(this.cornerRadius).toFloat()
        val pathMask = Path().apply {
            // With EVEN_ODD, the area covered by both the full rectangle and the rounded window is
            // filled zero times, which cuts the window out of the mask.
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRoundRect(
                framingRect.left.toFloat(),
                framingRect.top.toFloat(),
                framingRect.right.toFloat(),
                framingRect.bottom.toFloat(),
                radius,
                radius,
                Path.Direction.CW
            )
        }
        canvas.drawPath(pathMask, this.maskPaint)
    }

    override fun calculateFramingRect(container: Rect, surface: Rect): Rect {
        val frameCornersWidth =
            this@SEBarcodeView.resources.getDimension(R.dimen.sebarcode_framing_corners_width).roundToInt()
        val frameCornersTop =
            this@SEBarcodeView.resources.getDimension(R.dimen.sebarcode_framing_corners_top).roundToInt()
        // Centres the frame horizontally: a 1080 px wide view with a 700 px corners width gives an
        // offset of 190, so left is 190 and right is 890.
        val horizontalOffset = (this.width - frameCornersWidth) / 2

        framingRect = Rect(container).apply {
            // Every field of the container copy is overwritten, and width here is the view's
            // width, not the Rect's.
            left = horizontalOffset
            right = width - horizontalOffset
            top = frameCornersTop
            // Makes the frame square: its height equals its width, for example 700 px below the
            // top offset.
            bottom = top + width()
        }

        // Shrinks each side by 10 dp, so the returned frame is 20 dp smaller in each direction
        // than the corners size.
        framingRect.inset(dpToPx(10), dpToPx(10))

        return framingRect
    }
}
