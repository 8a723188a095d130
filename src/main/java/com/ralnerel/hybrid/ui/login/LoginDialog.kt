/*
 * Shows a modal sign-in form, sends the entered mobile number and password through Authentication,
 * and publishes the result to shared app state. A Sign In tap shows the loader and calls
 * playerLogin, which builds ApiRoute.Login. In the callback, any response text containing
 * "Payload" is treated as an error body, and anything else is treated as a successful login. On
 * success, the number is saved, the response becomes Data.loginVal, and both Data.isLoggedIn and
 * HomeFragment.loggedIn are set true. The buttons and the forgot-password link are recoloured
 * whenever Data.activeColor emits.
 */
package com.ralnerel.hybrid.ui.login

import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.apiclasses.Authentication
import com.ralnerel.hybrid.classes.ChangeColour
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.Popups
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.classes.Preferences.playerId
import com.ralnerel.hybrid.models.LoginErrorResponse
import com.ralnerel.hybrid.network.ApiRoute
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.password.PasswordResetCodeFragment
import com.ralnerel.hybrid.utils.Utils
import com.google.gson.Gson

class LoginDialog(
    var fromBottomNav: Boolean? = null,
    var url: String? = null,
) : DialogFragment() {

    /**
     * This is created in onCreateView, so it stays null until the view exists, which is why the
     * login callback writes through it with ?.let.
     */
    private var playerIdPreferences: SharedPreferences? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        playerIdPreferences = Preferences.customPreference(requireContext(), "playerId")

        return inflater.inflate(R.layout.fragment_login, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Attach event handlers
        requireView().findViewById<AppCompatImageView>(R.id.loginClose).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<AppCompatButton>(R.id.loginSignIn).setOnClickListener {
            Popups(activity!!).displayLoader()
            playerLogin()
        }
        requireView().findViewById<AppCompatButton>(R.id.loginSignUp).setOnClickListener {
            // Asks the home web page to switch its login/signup panel. If HomeFragment.webView is
            // null the call is skipped, but the dialog still closes.
            HomeFragment.webView?.evaluateJavascript("homePage.toggleLoginSignup('login');", null)
            dismiss()
        }
        // Each colour value goes through Color.parseColor, which throws on strings it cannot
        // parse. Both button backgrounds must be StateListDrawable for the casts to succeed.
        Data.activeColor.observe(this@LoginDialog, {
            // Change the color of the button
            ChangeColour().changeSolidOrStroke(requireView().findViewById<AppCompatButton>(R.id.loginSignIn).background as StateListDrawable, it, false)
            ChangeColour().changeSolidOrStroke(requireView().findViewById<AppCompatButton>(R.id.loginSignUp).background as StateListDrawable, it, false)

            // Change the color of the textview
            requireView().findViewById<AppCompatTextView>(R.id.loginForgotPassword).setTextColor(Color.parseColor(it))
        })
        requireView().findViewById<AppCompatTextView>(R.id.loginPasswordShow).setOnClickListener {
            val passwordShow = requireView().findViewById<AppCompatTextView>(R.id.loginPasswordShow)

            // The label text itself holds the toggle state. While it reads the show string, a tap
            // reveals the password and switches the label to the hide string; the next tap
            // reverses both.
            if (passwordShow.text.toString() == getString(R.string.sport_password_show)) {
                requireView().findViewById<AppCompatEditText>(R.id.loginPassword).transformationMethod = HideReturnsTransformationMethod.getInstance()
                passwordShow.text = getString(R.string.sport_password_hide)
            } else {
                requireView().findViewById<AppCompatEditText>(R.id.loginPassword).transformationMethod = PasswordTransformationMethod.getInstance()
                passwordShow.text = getString(R.string.sport_password_show)
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.loginForgotPassword).setOnClickListener {
            val playerId = requireView().findViewById<AppCompatEditText>(R.id.loginMobileNumber)

            // If the field is empty, passwordResetName keeps whatever it held before. Otherwise
            // the reset screen is prefilled with the raw typed digits, without the 27 prefix that
            // login adds.
            if (playerId.text?.isNotEmpty() == true) {
                PasswordResetCodeFragment.passwordResetName = playerId.text.toString()
            }

            // Dismiss the dialog
            dismiss()
            // Show the reset password view
            Popups(requireActivity()).displayResetPassword()
        }
    }

    override fun onStart() {
        super.onStart()

        // onStart runs after the dialog exists, so the !! holds here. The dialog size depends on
        // the isTablet resource flag.
        Utils.dialogSizeChanger(dialog!!, resources.getBoolean(R.bool.isTablet))
        dialog?.window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 60))
    }

    /**
     * The typed digits are prefixed with 27 exactly as entered, so 821234567 becomes 27821234567.
     * The response is classified only by whether its text contains the substring Payload anywhere.
     */
    private fun playerLogin() {
        // Get the player's mobile number
        val number = "27${requireView().findViewById<AppCompatEditText>(R.id.loginMobileNumber).text}"
        // Get the player's password
        val password = requireView().findViewById<AppCompatEditText>(R.id.loginPassword).text.toString()
        // Build the API route
        val route = ApiRoute.Login(number, password)
        // Do authentication
        Authentication(activity!!).playerLogin(route.baseUrl, route.headers, route.body!!) { success ->
            // A retried request can answer after the dialog was closed; there is nothing to update.
            if (!isAdded) return@playerLogin
            // Convert the response into a string
            val responseString = String(success.bytes())
            // Check the status of the login

            if (responseString.contains("Payload")) {
                // Parse the error response
                val errorResponse = Gson().fromJson(responseString, LoginErrorResponse::class.java)
                // Stop displaying the loader
                Popups(activity!!).hideLoader()
                // Display the error popup
                Popups(requireActivity()).displayError("Login Error", errorResponse.Payload.ResponseMessage)
            } else if (!responseString.contains("Payload")) {
                // Reached only for responses without Payload. The stored number is rebuilt from
                // the field at callback time, so any edit made while the request was in flight is
                // what gets saved.
                playerIdPreferences?.let { preferences ->
                    // Save the playerId
                    preferences.playerId = "27${requireView().findViewById<AppCompatEditText>(R.id.loginMobileNumber).text}"
                }
                // Stop displaying the loader
                Popups(activity!!).hideLoader()
                // Set the loginVal equal to the login value
                Data.loginVal = responseString.replace("\"", "")
                // Both flags flip after Data.loginVal has been stored with every double quote
                // removed (a body of "abc" becomes abc), so observers can already read it.
                Data.isLoggedIn.value = true
                HomeFragment.loggedIn.value = true
                // The loader has been hidden in both branches before this point. On the error path
                // the dialog stays open so the user can try again.
                dialog?.dismiss()
            }
        }
    }
}
