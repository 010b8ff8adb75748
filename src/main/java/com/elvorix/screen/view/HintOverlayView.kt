/*
 * Builds a dark, rounded instruction card holding a fixed title, a message and a "don't show
 * again" checkbox. Its companion object keeps a single boolean flag in a private SharedPreferences
 * file. Callers check shouldShow before adding the card, and ticking the checkbox stores the flag,
 * so later shouldShow calls return false. Unticking the box never clears the flag. setMessage can
 * replace the default message after construction.
 */
package com.elvorix.screen.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class HintOverlayView(context: Context) : FrameLayout(context) {
    companion object {
        /**
         * This preference file is separate from any other the app uses, so the flag lives only
         * here.
         */
        private const val PREFS_NAME = "screen_qr_scanner_preferences"
        private const val KEY_DONT_SHOW_HINT = "dont_show_hint"

        fun shouldShow(context: Context): Boolean {
            val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The flag defaults to false, so the hint is shown until the user ticks the checkbox
            // once.
            return !preferences.getBoolean(KEY_DONT_SHOW_HINT, false)
        }

        private fun saveDontShowAgain(context: Context) {
            // apply() writes in the background, so the flag is stored without blocking the UI
            // thread.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DONT_SHOW_HINT, true)
                .apply()
        }
    }

    private val title = TextView(context)
    private val message = TextView(context)
    private val dontShowAgain = CheckBox(context)

    init {
        background = GradientDrawable().apply {
            cornerRadius = 36f
            setColor(Color.parseColor("#F20B0B0B"))
            setStroke(2, Color.WHITE)
        }

        title.text = "مجوز صادر شد"
        title.setTextColor(Color.WHITE)
        title.gravity = Gravity.CENTER
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23f)
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        title.setPadding(40, 40, 40, 20)

        message.text = "کد مورد نظر خود را باز کنید.\n\nسپس روی دایره سبز بزنید.\n\nمربع سبز را روی کد مورد نظر تنظیم و دوباره روی آن ضربه بزنید."
        message.setTextColor(Color.WHITE)
        message.gravity = Gravity.CENTER
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        message.setPadding(40, 10, 40, 20)

        dontShowAgain.text = "دیگر این پیام را نمایش نده"
        dontShowAgain.setTextColor(Color.WHITE)
        dontShowAgain.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        dontShowAgain.gravity = Gravity.CENTER
        dontShowAgain.setPadding(20, 10, 20, 30)
        // Only a checked state is saved; unchecking afterwards leaves the stored flag true.
        dontShowAgain.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                saveDontShowAgain(context)
            }
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Full-width children let their centre gravity centre the text across the whole card.
            addView(title, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(message, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            addView(dontShowAgain, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }

        addView(
            content,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        )

        // A clickable card consumes taps, so touches on it don't reach views underneath.
        isClickable = true
        isFocusable = true
        // This elevation draws the card above sibling views with lower elevation, such as the
        // floating button at 20.
        elevation = 50f
    }

    fun setMessage(text: String) {
        // This replaces the default instructions set in init, while the title and checkbox stay
        // unchanged.
        message.text = text
    }
}
