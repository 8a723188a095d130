/*
 * Shows the top-navigation links in a RecyclerView, built from Pillar items sorted by position,
 * with each row showing the item's codeName. The shared companion state decides which row is
 * highlighted. The row whose position equals oldActivePosition is marked selected and, while
 * bindWithColor is true, gets a stroke and a translucent fill in the pillar's own colour through
 * setActiveLinkColor. Every other row is styled by ChangeColour. Tapping a row passes its url to
 * HandleActiveLinks as a TOP navigation event.
 */
package com.ralnerel.hybrid.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.classes.ChangeColour
import com.ralnerel.hybrid.classes.HandleActiveLinks
import com.ralnerel.hybrid.models.Pillar

class TopNavAdapter(
    var activity: Activity,
    var context: Context,
    topNavItems: ArrayList<Pillar>,
    var mainView: RecyclerView
) :
    RecyclerView.Adapter<TopNavAdapter.TopNavViewHolder>() {

    // local sort on the items
    private var sortedItems = topNavItems.sortedBy { it.position }


    /**
     * This state belongs to the class, not an instance, so every TopNavAdapter reads and writes
     * the same selection.
     */
    companion object {
        var activeView: View? = null // Gets the active view
        var oldActivePosition: Int = 0 // Gets the old active view position
        /**
         * When false, even the selected row is styled through ChangeColour instead of its pillar
         * colour.
         */
        var bindWithColor = true
    }


    inner class TopNavViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            itemView.findViewById<AppCompatTextView>(R.id.topNavMenuItems).text =
                sortedItems[adapterPosition].codeName
            itemView.findViewById<AppCompatTextView>(R.id.topNavMenuItems).isSelected =
                (oldActivePosition == adapterPosition)

            // adapterPosition is read when the click happens, not at bind time, so a recycled
            // holder opens the url of the row it currently shows.
            itemView.findViewById<AppCompatTextView>(R.id.topNavMenuItems).setOnClickListener {
                HandleActiveLinks(activity).handleNavigation(
                    HandleActiveLinks.NavigationEvent.TOP,
                    sortedItems[adapterPosition].url.toString()
                )
            }

            // activeView is assigned only here, so it holds the last selected view that was bound
            // with colour; colour!! throws if that pillar has no colour.
            if (itemView.findViewById<AppCompatTextView>(R.id.topNavMenuItems).isSelected && bindWithColor) {

                activeView = itemView.findViewById<AppCompatTextView>(R.id.topNavMenuItems)
                setActiveLinkColor(
                    itemView.findViewById<AppCompatTextView>(R.id.topNavMenuItems).background as LayerDrawable,
                    sortedItems[adapterPosition].colour!!
                )

            } else {

                ChangeColour().setTopNavActiveColor(
                    itemView.findViewById<AppCompatTextView>(
                        R.id.topNavMenuItems
                    )
                )

            }

        }
    }

    override fun getItemCount(): Int {
        return sortedItems.size
    }

    override fun onBindViewHolder(holder: TopNavViewHolder, position: Int) {
        return holder.bind()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopNavViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context).inflate(R.layout.top_nav_items, parent, false)
        return TopNavViewHolder(view)
    }

    fun setActiveLinkColor(drawable: LayerDrawable, color: String) {

        // For a colour such as "#1A2B3C" the hash is stripped and the alpha prefix is added,
        // giving "#991A2B3C"; an input that already has eight digits would give ten, which
        // Color.parseColor rejects.
        val transparentColor = color.substringAfter("#")
        val finalTransparentColor = "#99$transparentColor" //Add 99 to represent 60% opacity for the top nav color fill


        // The row background must contain a GradientDrawable layer with id active_link_background,
        // otherwise this cast fails.
        val shapeGradient = drawable.findDrawableByLayerId(R.id.active_link_background) as GradientDrawable
        // The stroke width is in pixels and takes the full colour, while the fill uses the
        // translucent one.
        shapeGradient.setStroke(10, Color.parseColor(color))
        shapeGradient.setColor(Color.parseColor(finalTransparentColor))
    }

}
