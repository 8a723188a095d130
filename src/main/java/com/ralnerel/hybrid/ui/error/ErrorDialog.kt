/*
 * Shows a titled error message in a dialog whose close button either dismisses it or, in exit
 * mode, ends the task's activities, with a No button for backing out. The title background and
 * close button are tinted with the current Data.activeColor, which must hold a value before the
 * view is created. The dialog is sized in onStart and given a transparent inset background.
 */
package com.ralnerel.hybrid.ui.error

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.classes.ChangeColour
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.utils.Utils

/**
 * When closeApp is true the close button exits via finishAffinity on closeActivity and a No button
 * appears; a null closeApp shows neither label change nor any close action. The system does not
 * restore these arguments, so a dialog it recreates has the defaults.
 */
class ErrorDialog(
    var title: String = "", var message: String = "", var closeApp: Boolean? = false,
    var closeActivity: Activity? = null,
) :
    AppCompatDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.popup_error, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatTextView>(R.id.errorTitle).text = title
        requireView().findViewById<AppCompatTextView>(R.id.errorMessage).text = message

        if (this.closeApp == true) {
            requireView().findViewById<AppCompatButton>(R.id.errorNo).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.errorClose).text = getString(R.string.exitYes)
        } else if (this.closeApp == false) {
            requireView().findViewById<AppCompatButton>(R.id.errorClose).text = getString(R.string.sport_button_close)
        }

        requireView().findViewById<AppCompatButton>(R.id.errorClose).setOnClickListener {
            when (closeApp) {
                // finishAffinity is called on closeActivity; when that is null the tap does
                // nothing and the dialog stays open.
                true -> closeActivity?.finishAffinity()
                false -> this.dialog?.dismiss()
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.errorNo).setOnClickListener {
            this.dialog?.dismiss()
        }

        // Both casts assume the layout gives these views StateListDrawable backgrounds, otherwise
        // a ClassCastException is thrown; the errorNo button is left untinted.
        ChangeColour().changeSolidOrStroke(
            requireView().findViewById<AppCompatTextView>(R.id.errorTitle).background as StateListDrawable,
            Data.activeColor.value!!, false
        )

        ChangeColour().changeSolidOrStroke(
            requireView().findViewById<AppCompatButton>(R.id.errorClose).background as StateListDrawable,
            Data.activeColor.value!!, false
        )

    }

    override fun onStart() {
        super.onStart()
        // dialog!! holds because onStart runs after the fragment has created its dialog.
        Utils.dialogSizeChanger(dialog!!, resources.getBoolean(R.bool.isTablet))
        // The inset of 60 pixels on every side around a transparent fill leaves a clear margin
        // between the window edge and the layout's content.
        dialog?.window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 60))
    }
}
