/*
 * Sends the player login, password-reset-code request and password reset calls, each through a
 * fresh ApiClient for the given base URL, and enqueues them so they run asynchronously. Only a
 * successful response reaches the caller, as a raw ResponseBody passed to the completion lambda.
 * Other outcomes are left to ApiCallback, which is given the activity.
 */
package com.ralnerel.hybrid.apiclasses

import android.app.Activity
import com.ralnerel.hybrid.network.ApiCallback
import com.ralnerel.hybrid.network.ApiClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import java.util.HashMap

class Authentication(val activity: Activity) {

    fun playerLogin(
        baseUrl: String,
        headerMap: HashMap<String, String>,
        body: RequestBody,
        completion: (response: ResponseBody) -> Unit
    ) {
        val apiClient = ApiClient(baseUrl)
        // getApiInterface()!! throws NullPointerException if the client yields no interface,
        // before any request is sent.
        val apiInterface = apiClient.getApiInterface()!!
        val playerLoginCall = apiInterface.playerLogin(headerMap, body)
        playerLoginCall.enqueue(object : ApiCallback<ResponseBody>(activity) {
            override fun onSuccess(response: ResponseBody) {
                completion(response)
            }
        })
    }

    fun playerPasswordResetCode(
        baseUrl: String, headerMap: HashMap<String, String>,
        mobileNumber: String,
        completion: (response: ResponseBody) -> Unit
    ) {
        val apiClient = ApiClient(baseUrl)
        val apiInterface = apiClient.getApiInterface()!!
        // Unlike the other two calls, this one sends no request body and takes the mobile number
        // first and the headers second.
        val passwordResetCodeCall = apiInterface.playerRequestCode(mobileNumber, headerMap)
        passwordResetCodeCall.enqueue(object : ApiCallback<ResponseBody>(activity) {
            override fun onSuccess(response: ResponseBody) {
                completion(response)
            }
        })
    }

    fun passwordReset(
        baseUrl: String,
        headerMap: HashMap<String, String>,
        body: RequestBody,
        completion: (response: ResponseBody) -> Unit

    ) {
        val apiClient = ApiClient(baseUrl)
        val apiInterface = apiClient.getApiInterface()!!
        val passwordResetCall = apiInterface.playerPasswordReset(headerMap, body)
        passwordResetCall.enqueue(object : ApiCallback<ResponseBody>(activity) {
            override fun onSuccess(response: ResponseBody) {
                completion(response)
            }
        })
    }
}
