/*
 * Shows the app's dialogs through the host activity's support fragment manager: login, password
 * reset, error and a progress loader. The loader's fragment manager, dialog and showing flag live
 * in the companion object, so they are shared by every Popups instance. As a result, hideLoader on
 * any instance dismisses the loader that displayLoader last stored. A second displayLoader before
 * hideLoader replaces the stored reference, so only the newest loader gets dismissed.
 */
package com.ralnerel.hybrid.classes

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.ralnerel.hybrid.ui.error.ErrorDialog
import com.ralnerel.hybrid.ui.login.LoginDialog
import com.ralnerel.hybrid.ui.login.ProgressDialog
import com.ralnerel.hybrid.ui.password.PasswordResetCodeFragment

class Popups(private val activity: FragmentActivity)
{
    companion object
    {
        var fragmentManager: FragmentManager? = null
        var dialog: DialogFragment? = null
        // Set to true by displayLoader and back to false by hideLoader; nothing else in this class
        // reads it.
        var isShowing: Boolean = false
    }

    fun displayLogin(fromBottomNav: Boolean? = null, url: String? = null)
    {
        val fragmentManager = activity.supportFragmentManager
        LoginDialog(fromBottomNav, url).show(fragmentManager, "login_dialog")
    }

    fun displayResetPassword()
    {
        val fragmentManager = activity.supportFragmentManager
        PasswordResetCodeFragment().show(fragmentManager, "reset_password")
    }

    fun displayError(title: String, message: String, closeApp: Boolean? = false)
    {
        val fragmentManager = activity.supportFragmentManager
        // The activity is passed along with closeApp, which defaults to false.
        ErrorDialog(title, message, closeApp, activity).show(fragmentManager, "error_dialog")
    }

    fun displayLoader()
    {
        fragmentManager = activity.supportFragmentManager
        dialog = ProgressDialog()
        // The non-null assertions hold because both fields are assigned just above; the tag is the
        // same one displayLogin uses.
        dialog!!.show(fragmentManager!!, "login_dialog")
        isShowing = true
    }

    fun hideLoader()
    {
        // Safe call, so calling this before any displayLoader does nothing except clear the flag.
        dialog?.dismiss()
        isShowing = false
    }
}
