/*
 * Draws an editable selection rectangle and lets the user drag it, or resize it from its
 * bottom-right corner. The SelectionRect given to setSelection is changed in place on each touch
 * move, held to a minimum size, passed to its normalize with the view's size, then reported
 * through the change listener as left, top, width and height. Until setSelection is called nothing
 * is drawn and touches are not consumed. A second lift inside the rectangle within DOUBLE_TAP_TIME
 * of the previous lift calls the finished listener.
 */
package com.elvorix.screen.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.elvorix.screen.model.SelectionRect
import kotlin.math.abs

class SelectionOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        /**
         * Lower bound in pixels for width and height, applied on every move step before normalize
         * runs.
         */
        private const val MIN_SIZE = 150
        /**
         * Milliseconds allowed between two lifts (ACTION_UP or ACTION_CANCEL) for them to count as
         * a double tap.
         */
        private const val DOUBLE_TAP_TIME = 300L
        /**
         * Half the side of the square hit area around the bottom-right corner, so the grab zone is
         * 120px across while the drawn handle has radius 30.
         */
        private const val HANDLE_SIZE = 60f
    }

    private var rect: SelectionRect? = null

    /**
     * Set on ACTION_DOWN so that at most one of moving and resizing is true; both are cleared on
     * lift or cancel.
     */
    private var moving = false
    private var resizing = false

    /**
     * Updated on every lift or cancel, whether or not that lift completed a double tap.
     */
    private var lastTapTime = 0L
    private var lastX = 0f
    private var lastY = 0f

    private var selectionFinished: (() -> Unit)? = null
    private var selectionChanged: ((Int, Int, Int, Int) -> Unit)? = null

    fun setSelection(selection: SelectionRect) {
        rect = selection
        invalidate()
    }

    fun setOnSelectionFinishedListener(listener: () -> Unit) {
        selectionFinished = listener
    }

    fun setOnSelectionChangedListener(listener: (Int, Int, Int, Int) -> Unit) {
        selectionChanged = listener
    }

    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.GREEN
        strokeWidth = 6f
        isAntiAlias = true
    }

    private val fillPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.argb(60, 0, 255, 0)
    }

    private val handlePaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.GREEN
        isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val r = rect ?: return

        // The fill is drawn first so the border stroke lands on top of it.
        canvas.drawRect(
            r.left.toFloat(),
            r.top.toFloat(),
            r.right().toFloat(),
            r.bottom().toFloat(),
            fillPaint
        )

        canvas.drawRect(
            r.left.toFloat(),
            r.top.toFloat(),
            r.right().toFloat(),
            r.bottom().toFloat(),
            borderPaint
        )

        // Resize Handle
        canvas.drawCircle(
            r.right().toFloat(),
            r.bottom().toFloat(),
            30f,
            handlePaint
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val r = rect ?: return false

        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y

                // The handle is tested first, so a touch near the corner that is also inside the
                // rectangle resizes rather than moves.
                resizing = isOnHandle(event.x, event.y)
                moving = !resizing && isInsideRect(event.x, event.y)

                // Returning false for a touch outside both areas means the view gets no further
                // events from that gesture.
                return moving || resizing
            }

            MotionEvent.ACTION_MOVE -> {

                // toInt truncates toward zero; lastX moves on by the whole pixels used below, so
                // a 0.7px step is kept and adds to the next one.
                val dx = (event.x - lastX).toInt()
                val dy = (event.y - lastY).toInt()


                // MOVE
                if (moving) {
                    // Moving shifts only the origin; width and height stay the same.
                    r.left += dx
                    r.top += dy
                }


                // RESIZE
                if (resizing) {
                    // Resizing keeps the top-left corner fixed and moves the bottom-right edge.
                    r.width += dx
                    r.height += dy
                }


                // MIN SIZE
                if (r.width < MIN_SIZE) r.width = MIN_SIZE
                // Example: a width of 160 dragged by dx -30 gives 130, which is raised back to
                // 150.
                if (r.height < MIN_SIZE) r.height = MIN_SIZE


                // BOUND ONLY WITH VIEW
                r.normalize(width, height)


                selectionChanged?.invoke(
                    r.left,
                    r.top,
                    r.width,
                    r.height
                )


                lastX += dx
                lastY += dy

                invalidate()
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {

                moving = false
                resizing = false

                val time = System.currentTimeMillis()

                // Only lift times are compared, so a short drag that ends inside the rectangle can
                // also complete a double tap.
                if (time - lastTapTime < DOUBLE_TAP_TIME) {

                    if (isInsideRect(event.x, event.y)) {
                        selectionFinished?.invoke()
                    }
                }

                lastTapTime = time
                return true
            }
        }

        return super.onTouchEvent(event)
    }


    private fun isInsideRect(x: Float, y: Float): Boolean {

        val r = rect ?: return false

        // The edges are inclusive, so a point exactly on right() or bottom() counts as inside.
        return x >= r.left &&
                x <= r.right() &&
                y >= r.top &&
                y <= r.bottom()
    }


    private fun isOnHandle(x: Float, y: Float): Boolean {

        val r = rect ?: return false

        return abs(x - r.right()) <= HANDLE_SIZE &&
                abs(y - r.bottom()) <= HANDLE_SIZE
    }
}
