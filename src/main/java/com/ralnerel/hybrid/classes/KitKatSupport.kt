/*
 * Applies colour tints to views in a way that works on both older and newer Android releases. Each
 * method checks the running API level and uses the platform tint-list setters when they exist.
 * Otherwise it falls back to DrawableCompat wrapping or AppCompat support tints. Colours are
 * strings parsed with Color.parseColor, which throws IllegalArgumentException for an unrecognised
 * format. The progress and background methods take that string from Data.activeColor.
 */
package com.ralnerel.hybrid.classes

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat

class KitKatSupport {
    fun handleKitkatCompDrawable(view: AppCompatTextView, color: String) {
        // From API 23 one tint list covers all compound drawables; below that, each drawable is
        // tinted on its own.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val list = ColorStateList.valueOf(Color.parseColor(color))
            view.setCompoundDrawableTintList(list)
        } else {
            val drawables = view.compoundDrawablesRelative

            // The array holds start, top, end and bottom slots, and empty slots are null and
            // skipped.
            for (drawable in drawables) {
                if (drawable != null) {
                    val wrappedDrawable = DrawableCompat.wrap(drawable)
                    // mutate gives this drawable its own state, so the tint does not spread to
                    // other views that share the same drawable resource.
                    DrawableCompat.setTint(wrappedDrawable.mutate(), Color.parseColor(color))
                }
            }
        }
    }

    fun handleProgressTint(view: ProgressBar) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val list = ColorStateList.valueOf(Color.parseColor(Data.activeColor.value as String))
            view.indeterminateTintList = list
        } else {
            // Below API 21 the drawable is wrapped for tinting, then unwrapped and set back on the
            // bar.
            val wrappedDrawable = DrawableCompat.wrap(view.indeterminateDrawable)
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(Data.activeColor.value as String))
            view.indeterminateDrawable = DrawableCompat.unwrap(wrappedDrawable)
        }
    }

    fun handleBackgroundTint(view: View) {
        // The API check comes first, so the AppCompat branches run only below API 21, where a view
        // of none of the three AppCompat types stays untinted.
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                view.backgroundTintList = ColorStateList.valueOf(Color.parseColor(Data.activeColor.value as String))
            }

            view is AppCompatButton -> {
                view.supportBackgroundTintList = ColorStateList.valueOf(Color.parseColor(Data.activeColor.value as String))
            }
            view is AppCompatImageButton -> {
                view.supportBackgroundTintList = ColorStateList.valueOf(Color.parseColor(Data.activeColor.value as String))
            }
            view is AppCompatTextView -> {
                view.supportBackgroundTintList = ColorStateList.valueOf(Color.parseColor(Data.activeColor.value as String))
            }
        }
    }
}
