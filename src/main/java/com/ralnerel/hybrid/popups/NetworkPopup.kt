/*
 * Shows a network-unavailable dialog whose retry button rechecks connectivity through NetworkTask,
 * built with the stored origin object. When the check passes and the origin is an Activity, a
 * fresh instance of that activity's class is started, the dialog closes and the shared
 * NetworkTask.hasPopup flag is cleared; otherwise the dialog stays open. Sizing and background are
 * applied in onStart, after the dialog window exists.
 */
package com.ralnerel.hybrid.popups

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.classes.NetworkTask
import com.ralnerel.hybrid.utils.Utils

class NetworkPopup(fromView: Any? = null) : DialogFragment() {
    // A popup recreated by the system has no constructor argument; its activity stands in.
    private val fromView: Any by lazy { fromView ?: requireActivity() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.network_popup, container, false)
    }

    override fun onStart() {
        super.onStart()
        Utils.dialogSizeChanger(dialog!!, resources.getBoolean(R.bool.isTablet))
        dialog?.window?.setBackgroundDrawableResource(R.color.colorAccent)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.network_retry).setOnClickListener {
            if (NetworkTask(fromView).isNetworkAvailable(context)) {
                when (fromView) {
                    is Activity -> startActivity(Intent(context, fromView::class.java))
                    is FragmentActivity -> Toast.makeText(context, "Fragment Activity", Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(context, "Not Activity", Toast.LENGTH_SHORT).show()
                }
                dialog?.dismiss()
                // The flag is cleared only after a successful check, so a failed retry leaves it
                // set while the dialog remains open.
                NetworkTask.hasPopup = false
            }
        }

    }
}
