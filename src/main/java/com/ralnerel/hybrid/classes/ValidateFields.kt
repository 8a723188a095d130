/*
 * Checks a phone number string against a fixed regular expression, with no normalisation.
 */
package com.ralnerel.hybrid.classes

import java.util.regex.Matcher
import java.util.regex.Pattern

class ValidateFields
{
    private var pattern: Pattern? = null
    private var matcher: Matcher? = null

    fun isValidMobileNumber(mobileNumber: String): Boolean
    {
        // Exactly nine digits, and the first must be 1–8: "812345678" passes, while "912345678"
        // and "81234567" fail.
        val mobileNumberPattern = "^[1-8][0-9]{8}$"
        pattern = Pattern.compile(mobileNumberPattern)
        matcher = pattern!!.matcher(mobileNumber)
        return matcher!!.matches()
    }
}
