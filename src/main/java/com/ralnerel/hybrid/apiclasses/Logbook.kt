/*
 * Posts an error report with the given headers and body, then only logs what comes back: the raw
 * response, a success body or a failure, each under its own debug tag.
 */
package com.ralnerel.hybrid.apiclasses

import android.app.Activity
import android.util.Log
import com.ralnerel.hybrid.network.ApiCallback
import com.ralnerel.hybrid.network.ApiClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import java.util.HashMap

class Logbook(val activity: Activity) {

    fun logError(
        baseUrl: String,
        headerMap: HashMap<String, String>,
        body: RequestBody,
        completion: (response: ResponseBody) -> Unit
    ) {
        val apiClient = ApiClient(baseUrl)
        val apiInterface = apiClient.getApiInterface()!!
        val errorCall = apiInterface.logError(headerMap, body)
        errorCall.enqueue(object : ApiCallback<ResponseBody>(activity) {
            // Overriding onResponse without calling super means the base class's own onResponse
            // body does not run for this call; the response is only logged.
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                Log.d("Error_Response", response.toString())
            }

            override fun onSuccess(response: ResponseBody) {
                Log.d("Error_Success", response.toString())
            }

            // Failures are logged as well, so a failed report reaches the caller only as a debug
            // log line.
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                Log.d("Error_Fail", error.toString())
            }
        })
    }
}
