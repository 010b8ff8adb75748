/*
 * Draws a round floating button: an oval background with a white camera icon filling it and a
 * small red close badge in the top-right corner. The oval's colour shows state. It starts
 * translucent red with a red outline, setReadyState turns it translucent green with a green
 * outline, and setNeedPermissionState turns it red again. The close action is wired in through
 * setOnCloseClickListener. Because the icon is not clickable, taps on it reach the container
 * rather than the image.
 */
package com.elvorix.screen.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

class FloatingOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * This drawable is kept as a field so the state methods recolour it in place instead of
     * replacing the background.
     */
    private val backgroundShape = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
    }

    private val image = ImageView(context).apply {
        setImageResource(android.R.drawable.ic_menu_camera)
        setColorFilter(Color.WHITE)
        // With clicks and focus off, touches on the icon fall through to this container's own
        // listeners.
        isClickable = false
        isFocusable = false
    }

    private val closeButton = TextView(context).apply {
        text = "×"
        textSize = 30f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#E53935"))
            setStroke(3, Color.WHITE)
        }
        isClickable = true
        isFocusable = true
        // The higher elevation draws the badge above the icon, which is added first and has no
        // elevation.
        elevation = 28f
        setPadding(0, 0, 0, 3)
    }

    init {
        background = backgroundShape
        addView(
            image,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }
        )
        addView(
            closeButton,
            LayoutParams(58, 58).apply {
                gravity = Gravity.TOP or Gravity.END
                rightMargin = 2
                topMargin = 2
            }
        )
        elevation = 20f
        // Every new view starts in the permission-needed red state until a caller switches it.
        setNeedPermissionState()
    }

    fun setOnCloseClickListener(listener: OnClickListener) {
        closeButton.setOnClickListener(listener)
    }

    fun setReadyState() {
        backgroundShape.setColor(Color.parseColor("#6600FF00"))
        backgroundShape.setStroke(4, Color.GREEN)
        // Invalidating redraws the view with the recoloured shape.
        invalidate()
    }

    fun setNeedPermissionState() {
        backgroundShape.setColor(Color.parseColor("#66FF0000"))
        backgroundShape.setStroke(4, Color.RED)
        invalidate()
    }
}
