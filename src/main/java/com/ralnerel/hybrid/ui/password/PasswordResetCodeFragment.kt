/*
 * Runs a two-stage password reset dialog. In the first stage the user enters a mobile number and
 * either asks for a code or says they already have one. In the second stage they enter the code
 * and a new password. The two stages are two containers swapped by visibility. The number is kept
 * in the companion field passwordResetName, which the code request, the description text and the
 * reset call all read, so it must be set before the second stage is used. Button backgrounds
 * follow Data.activeColor, and any server body containing "Payload" is handled as an error.
 */
package com.ralnerel.hybrid.ui.password

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.apiclasses.Authentication
import com.ralnerel.hybrid.classes.ChangeColour
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.Popups
import com.ralnerel.hybrid.classes.ValidateFields
import com.ralnerel.hybrid.models.LoginErrorResponse
import com.ralnerel.hybrid.network.ApiRoute
import com.ralnerel.hybrid.utils.Utils
import com.google.gson.Gson

class PasswordResetCodeFragment : DialogFragment() {

    /**
     * passwordResetName lives in the companion, so it is shared by every instance and outlives a
     * dismissed dialog until the process ends.
     */
    companion object {
        var passwordResetName: String? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_password_reset_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Because the companion value survives dismissal, reopening the dialog refills the field
        // with the last number stored.
        if (!passwordResetName.isNullOrEmpty()) {
            requireView().findViewById<AppCompatEditText>(R.id.resetPasswordMobileNumber)
                .setText(passwordResetName)
        }

        // This path checks only that the field is non-empty before showing the loader and sending
        // the request.
        requireView().findViewById<AppCompatButton>(R.id.resetPasswordRequest).setOnClickListener {
            if (requireView().findViewById<AppCompatEditText>(R.id.resetPasswordMobileNumber).text.isNullOrEmpty()) {
                Popups(requireActivity()).displayError(
                    getString(R.string.error),
                    getString(R.string.mobile_not_empty)
                )
            } else {
                Popups(requireActivity()).displayLoader()
                // playerPasswordResetCode stores the number just typed in passwordResetName, which
                // the message then shows.
                playerPasswordResetCode()
                setPlayerSuccessMessage(R.string.code_success)
            }
        }

        // This button does not contact the server; it moves straight to the second stage after
        // checking the trimmed text with ValidateFields.
        requireView().findViewById<AppCompatButton>(R.id.resetPasswordHaveCode)
            .setOnClickListener {
                if (requireView().findViewById<AppCompatEditText>(R.id.resetPasswordMobileNumber).text.isNullOrEmpty() ||
                    !ValidateFields().isValidMobileNumber(
                        requireView().findViewById<AppCompatEditText>(R.id.resetPasswordMobileNumber).text.toString()
                            .trim()
                    )
                ) {
                    Popups(requireActivity()).displayError(
                        getString(R.string.error),
                        getString(R.string.invalid_mobile)
                    )
                } else {
                    // The text is stored as typed, not the trimmed string that was validated, and
                    // the reset call later builds its username from it.
                    passwordResetName =
                        requireView().findViewById<AppCompatEditText>(R.id.resetPasswordMobileNumber).text.toString()
                    setPlayerSuccessMessage(R.string.code_have_code)
                    // The same swap runs when a code request succeeds, so both ways into the
                    // second stage leave the same containers visible.
                    requireView().findViewById<ConstraintLayout>(R.id.resetPasswordCodeContainer).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.resetPasswordContainer).visibility =
                        View.VISIBLE
                }
            }

        // This button resends a code for whatever is currently in the number field, with no
        // emptiness check, and leaves the description text unchanged.
        requireView().findViewById<AppCompatButton>(R.id.resetPasswordCodeForgot).setOnClickListener {
            Popups(requireActivity()).displayLoader()
            playerPasswordResetCode()
        }

        requireView().findViewById<AppCompatImageView>(R.id.resetPasswordClose).setOnClickListener {
            dismiss()
        }

        // The code and password are not checked locally; the server's reply decides whether the
        // reset worked.
        requireView().findViewById<AppCompatButton>(R.id.resetPasswordReset).setOnClickListener {
            Popups(requireActivity()).displayLoader()
            playerPasswordReset()
        }

        requireView().findViewById<AppCompatTextView>(R.id.resetPasswordShow)
            .setOnClickListener {
                // The label's own text serves as the toggle state. If it reads the "show" string,
                // the password becomes readable and the label switches to "hide"; otherwise
                // masking returns and the label goes back to "show".
                if (requireView().findViewById<AppCompatTextView>(R.id.resetPasswordShow).text.toString() == getString(
                        R.string.sport_password_show
                    )
                ) {
                    requireView().findViewById<AppCompatEditText>(R.id.resetPasswordPassword).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                    requireView().findViewById<AppCompatTextView>(R.id.resetPasswordShow).text =
                        getString(R.string.sport_password_hide)
                } else {
                    requireView().findViewById<AppCompatEditText>(R.id.resetPasswordPassword).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                    requireView().findViewById<AppCompatTextView>(R.id.resetPasswordShow).text =
                        getString(R.string.sport_password_show)
                }
            }

        // The observer is tied to the fragment's lifecycle and recolours all four buttons on each
        // colour change. Each background must be a StateListDrawable, or the cast throws.
        Data.activeColor.observe(this) { activeColour ->
            ChangeColour().changeSolidOrStroke(
                requireView().findViewById<AppCompatButton>(R.id.resetPasswordRequest).background as StateListDrawable,
                activeColour,
                false
            )
            ChangeColour().changeSolidOrStroke(
                requireView().findViewById<AppCompatButton>(R.id.resetPasswordHaveCode).background as StateListDrawable,
                activeColour,
                false
            )
            ChangeColour().changeSolidOrStroke(
                requireView().findViewById<AppCompatButton>(R.id.resetPasswordReset).background as StateListDrawable,
                activeColour,
                false
            )
            ChangeColour().changeSolidOrStroke(
                requireView().findViewById<AppCompatButton>(R.id.resetPasswordCodeForgot).background as StateListDrawable,
                activeColour,
                false
            )
        }
    }

    override fun onStart() {
        super.onStart()

        // dialog is asserted non-null, so this relies on the fragment being shown as a dialog and
        // not embedded in a layout.
        Utils.dialogSizeChanger(
            dialog!!, resources.getBoolean(
                R.bool.isTablet
            )
        )
        // A transparent background inset by 60 pixels on every side leaves a see-through margin
        // around the dialog content.
        dialog?.window?.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 60))
    }

    /**
     * The string resource is formatted with passwordResetName as its argument and then parsed as
     * HTML. From API 24 the legacy mode flag is passed; older versions use the single-argument
     * call.
     */
    private fun setPlayerSuccessMessage(message: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            requireView().findViewById<AppCompatTextView>(R.id.resetPasswordDescription).text =
                Html.fromHtml(
                    getString(message, passwordResetName), Html.FROM_HTML_MODE_LEGACY
                )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.resetPasswordDescription).text =
                Html.fromHtml(
                    getString(message, passwordResetName)
                )
        }
    }

    /**
     * The number is stored synchronously before the asynchronous call. The route is built from the
     * raw number, while the username argument gets a leading 0, so "712345678" is sent as
     * "0712345678".
     */
    private fun playerPasswordResetCode() {
        passwordResetName =
            requireView().findViewById<AppCompatEditText>(R.id.resetPasswordMobileNumber).text.toString()
        val requestPasswordResetCode = ApiRoute.RequestPasswordResetCode(passwordResetName!!)

        Authentication(requireActivity()).playerPasswordResetCode(
            requestPasswordResetCode.baseUrl,
            requestPasswordResetCode.headers,
            "0$passwordResetName"
        ) { response ->
            // A retried request can answer after the dialog was closed; there is nothing to update.
            if (!isAdded) return@playerPasswordResetCode

            if (Popups.isShowing) Popups(requireActivity()).hideLoader()
            // bytes() reads the whole body, and Kotlin's String(ByteArray) decodes it as UTF-8.
            val responseString = String(response.bytes())
            // Errors are recognised only by the text "Payload" appearing anywhere in the body;
            // every other body counts as a sent code.
            if (responseString.contains("Payload")) {

                // The body is parsed into LoginErrorResponse, and its Payload.ResponseMessage is
                // shown as the error text.
                val errorResponse = Gson().fromJson(
                    responseString, LoginErrorResponse::class.java
                )

                Popups(activity!!).hideLoader()

                Popups(requireActivity()).displayError(
                    getString(R.string.error), errorResponse.Payload.ResponseMessage
                )
            } else {

                requireView().findViewById<ConstraintLayout>(R.id.resetPasswordCodeContainer).visibility =
                    View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.resetPasswordContainer).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * The username is taken from the companion field, not the screen, with the same leading 0 as
     * the code request.
     */
    private fun playerPasswordReset() {
        val username = "0$passwordResetName"
        val code =
            requireView().findViewById<AppCompatEditText>(R.id.resetPasswordOtpCode).text.toString()
        val password =
            requireView().findViewById<AppCompatEditText>(R.id.resetPasswordPassword).text.toString()

        val passwordReset = ApiRoute.PasswordReset(username, code, password)

        Authentication(requireActivity()).passwordReset(
            passwordReset.baseUrl,
            passwordReset.headers,
            passwordReset.body!!
        ) { response ->
            // A retried request can answer after the dialog was closed; there is nothing to update.
            if (!isAdded) return@passwordReset
            if (Popups.isShowing) Popups(requireActivity()).hideLoader()

            val responseString = String(response.bytes())

            // A reply is judged by the same "Payload" substring test as the code request.
            if (responseString.contains("Payload")) {
                val errorResponse = Gson().fromJson(
                    responseString, LoginErrorResponse::class.java
                )

                Popups(activity!!).hideLoader()

                Popups(requireActivity()).displayError(
                    getString(R.string.error), errorResponse.Payload.ResponseMessage
                )
            } else {
                // On success the dialog closes, and displayError is reused with the success title
                // to show the confirmation.
                dismiss()
                Popups(requireActivity()).displayError(
                    getString(R.string.success), getString(R.string.password_reset_success_label)
                )
            }
        }
    }
}
