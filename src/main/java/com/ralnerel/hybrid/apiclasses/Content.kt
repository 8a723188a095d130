/*
 * Fetches content for the given base URL and headers asynchronously, building a new ApiClient per
 * call, and passes the parsed ContentResponse to completion only on success.
 */
package com.ralnerel.hybrid.apiclasses

import android.app.Activity
import com.ralnerel.hybrid.models.ContentResponse
import com.ralnerel.hybrid.network.ApiCallback
import com.ralnerel.hybrid.network.ApiClient
import java.util.HashMap

class Content(val activity: Activity) {

    fun getContent(
        baseUrl: String,
        headerMap: HashMap<String, String>,
        completion: (response: ContentResponse) -> Unit
    ) {
        val apiClient = ApiClient(baseUrl)
        val apiInterface = apiClient.getApiInterface()!!
        val contentCall = apiInterface.content(headerMap)
        // The callback runs when the enqueued call finishes, so completion cannot be assumed to
        // have run when getContent returns.
        contentCall.enqueue(object : ApiCallback<ContentResponse>(activity) {
            override fun onSuccess(response: ContentResponse) {
                completion(response)
            }
        })
    }
}
