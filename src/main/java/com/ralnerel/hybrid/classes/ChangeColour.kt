/*
 * Recolours Android drawables in place: a state-list drawable's first child, a layer found by id,
 * or the active_link_background layer of a view's background. Each method casts its target to
 * GradientDrawable, so any other drawable type throws ClassCastException.
 */
package com.ralnerel.hybrid.classes

import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import com.ralnerel.hybrid.R

class ChangeColour {
    fun changeSolidOrStroke(drawable: StateListDrawable, color: String, forStroke: Boolean){
        val constantState = drawable.constantState as DrawableContainer.DrawableContainerState
        // Only child 0, the first listed state, is edited; parseColor throws
        // IllegalArgumentException on an unrecognised colour string.
        val selectedItem = constantState.children[0] as GradientDrawable
        if(forStroke){
            selectedItem.setStroke(2, Color.parseColor(color))
        }else if(!forStroke){
            selectedItem.setColor(Color.parseColor(color))
        }
    }

    fun changeLayerStroke(drawable: LayerDrawable, drawableId:Int, color:Int){
        val drawable = drawable.findDrawableByLayerId(drawableId) as GradientDrawable
        drawable.setColor(color)
    }

    fun setTopNavActiveColor(view: View){
        val drawable = view.background as LayerDrawable
        val item = drawable.findDrawableByLayerId(R.id.active_link_background) as GradientDrawable
        // Stroke (7 pixels) and fill get the same colour.
        item.setStroke(7, Color.parseColor("#00FFFFFF"))
        item.setColor(Color.parseColor("#00FFFFFF"))
    }
}
