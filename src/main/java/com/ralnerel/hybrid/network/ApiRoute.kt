/*
 * Models each HTTP call as a sealed subclass that carries its request data, while the base class
 * works out the base URL, JSON headers and body from which subclass it is. Callers build a route
 * and then read baseUrl, headers and body. Content has no body, and the other four routes are sent
 * as Gson JSON.
 */
package com.ralnerel.hybrid.network

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

sealed class ApiRoute {

    data class Login(val userName: String, val password: String) : ApiRoute()
    data class Content(val host: String) : ApiRoute()
    data class PasswordReset(val MobileNumber: String, val PasswordResetCode: String, val NewPassword: String) : ApiRoute()
    data class RequestPasswordResetCode(val mobileNumber: String) : ApiRoute()
    data class Logbook(@SerializedName("@timestamp") val timestamp: String, val level: String, val messageTemplate: String, val message: String, val fields: Fields): ApiRoute()

    val baseUrl: String get() {
        return when (this) {
            is Content -> "https://api.contenthub.example/"
            is Logbook -> "https://logging.contenthub.example/api/"
            else -> "https://www.contenthub.example/"
        }
    }

    /**
     * Each read builds a new map, so a caller's changes don't carry over.
     */
    val headers: HashMap<String, String> get() {
        return hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json"
        )
    }

    /**
     * Each branch copies the route and serialises it, so PasswordReset sends the capitalised keys
     * MobileNumber, PasswordResetCode and NewPassword.
     */
    val body: RequestBody? get() {
        return when (this) {
            is Login -> toRequestBody(Login(userName, password))
            is PasswordReset -> toRequestBody(PasswordReset(MobileNumber, PasswordResetCode, NewPassword))
            is RequestPasswordResetCode -> toRequestBody(RequestPasswordResetCode(mobileNumber))
            is Logbook -> toRequestBody(Logbook(timestamp, level, messageTemplate, message, fields))
            else -> null
        }
    }

    private fun toRequestBody(unit: Any): RequestBody {
        val gson = Gson()
        return gson.toJson(unit).toRequestBody("application/json; charset=utf-8".toMediaType())

    }

    /**
     * Three keys are renamed with a leading underscore, for example "_department".
     */
    data class Fields(
        val machineName: String,
        @SerializedName("_department")
        val department: String,
        @SerializedName("_applicationType")
        val applicationType: String,
        @SerializedName("_applicationName")
        val applicationName: String,
        val environment: String,
        val method: String,
        val url: String
    )

}
