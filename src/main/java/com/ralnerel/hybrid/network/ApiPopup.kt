package com.ralnerel.hybrid.network

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.utils.Utils
import retrofit2.Call
import retrofit2.Callback

/**
 * The message, call and callback are constructor arguments, which the system does not restore: a
 * recreated popup has none of them, so its retry only closes it.
 */
class ApiPopup<T>(private var errorMessage: String = "", var call: Call<T>? = null, private var callback: Callback<T>? = null) : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.retro_popup, container, false)
    }

    override fun onStart() {
        super.onStart()

        // This sizes the DialogFragment.
        Utils.dialogSizeChanger(
            dialog!!,
            resources.getBoolean(
                R.bool.isTablet
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup is skipped when the dialog is already showing, leaving the message and buttons
        // unset in that case.
        if (dialog?.isShowing!!) return

        val message = requireView().findViewById<AppCompatTextView>(R.id.apiMessage)
        message.text = errorMessage

        // apiBadRequest is shared by every popup; after a 500 it hides retry until a close clears
        // it.
        if (apiBadRequest){
            requireView().findViewById<AppCompatButton>(R.id.apiRetry).visibility = View.GONE
        }

        requireView().findViewById<AppCompatButton>(R.id.apiRetry).setOnClickListener {
            // Retry the request.
            call?.clone()?.enqueue(callback!!)
            dialog?.dismiss()
        }

        requireView().findViewById<AppCompatButton>(R.id.apiClose).setOnClickListener {
            // Close the dialog and cancel the call if it is still running.
            dialog?.dismiss()

            // Cancelling only an executed, uncancelled call stops an in-flight retry; a call that
            // has not run needs no cancel.
            if (call?.isCanceled == false && call?.isExecuted == true) {
                call?.cancel()
            }
            apiBadRequest = false
        }
    }

    companion object{
        var apiBadRequest = false
    }
}
