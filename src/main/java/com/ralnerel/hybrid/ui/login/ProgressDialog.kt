package com.ralnerel.hybrid.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * The loader shown while an account request runs; classes.Popups shows and dismisses it.
 */
class ProgressDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back and outside taps cannot dismiss the loader; it stays until it is dismissed in code.
        isCancelable = false
        return ProgressBar(requireContext())
    }
}
