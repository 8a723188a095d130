/*
 * Runs a multi-step guide popup whose progress lives in the companion counter stepCount, so the
 * progress carries over between separate dialog instances. The first Start tap rewrites this same
 * view into a guide-choice screen. The second tap raises HomeFragment.startedBettingGuide and
 * closes the dialog. A dialog opened while the counter is 2 shows a closing screen, whose Start
 * button ends the guide by clearing MainActivity.isGuide. Each Start tap increments the counter
 * after its branch runs, while Explore only dismisses and leaves the counter unchanged.
 */
package com.ralnerel.hybrid.ui.interactive

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.ralnerel.hybrid.MainActivity
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.ui.home.HomeFragment

class InteractiveDialog : DialogFragment() {
    companion object {
        /**
         * Every instance reads and writes this counter. It starts at 0 and is only ever
         * incremented, so once it reaches 3 the Start button matches no branch and does nothing
         * visible.
         */
        var stepCount = 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.interactive_options, container)

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The 60-pixel inset around a transparent fill leaves a margin between the full-width
        // window and the screen edges.
        dialog?.window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 60))
        // Back presses and outside taps cannot close the dialog, so only its buttons can.
        dialog?.setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the dialog is reopened after the betting-guide step, the closing screen is set up
        // before the listeners are attached, and Explore and the image are hidden.
        if (stepCount == 2) {
            requireView().findViewById<AppCompatTextView>(R.id.interactiveTitle).text = "How would you like to continue?"
            requireView().findViewById<AppCompatTextView>(R.id.interactiveSubtitle).text =
                "If you'd like to place this for bet for real. Click \"Complete Guide\" and then " + "\"Bet Now\"\n\n" + "If you do not want to place this bet, Click \"Complete Guide\" and then " + "the \"Remove All\" button."
            requireView().findViewById<AppCompatButton>(R.id.interactiveStart).text = "Complete Guide"
            requireView().findViewById<AppCompatButton>(R.id.interactiveExplore).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.interactiveImage).visibility = View.GONE
        }
        requireView().findViewById<AppCompatButton>(R.id.interactiveStart).setOnClickListener {
            // Branches on the value before the increment below. For example, a tap at 1 starts the
            // betting guide and leaves 2 for the next dialog that opens.
            when (stepCount) {
                0 -> {
                    requireView().findViewById<AppCompatTextView>(R.id.interactiveTitle).text = getString(R.string.ralnerel_guide)
                    requireView().findViewById<AppCompatTextView>(R.id.interactiveSubtitle).text = getString(R.string.ralnerel_guide_desc)
                    requireView().findViewById<AppCompatButton>(R.id.interactiveStart).text = "Betting Guide"
                    requireView().findViewById<AppCompatButton>(R.id.interactiveExplore).text = "Registration Guide"
                    requireView().findViewById<AppCompatImageView>(R.id.interactiveImage).visibility = View.GONE
                }
                1 -> {
                    HomeFragment.startedBettingGuide.value = true
                    dialog?.dismiss()
                }
                2 -> {
                    dialog?.dismiss()
                    MainActivity.isGuide = false
                }
            }
            stepCount++
        }
        // Explore (Registration Guide on the next screen) closes the dialog; the guide stays off.
        requireView().findViewById<AppCompatButton>(R.id.interactiveExplore).setOnClickListener { dialog?.dismiss() }
    }

}
