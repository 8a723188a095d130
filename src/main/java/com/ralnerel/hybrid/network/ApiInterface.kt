/*
 * Declares the Retrofit endpoints used for content, login, password reset and error logging, with
 * paths relative to the base URL of whichever Retrofit instance builds it. Each method takes a
 * header map from its caller. Only content is parsed into a model; the rest return a raw
 * ResponseBody for the caller to read.
 */
package com.ralnerel.hybrid.network

import com.ralnerel.hybrid.models.ContentResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiInterface {

    @GET("api/v1/Navigation/region/ZA/iOS")
    fun content(@HeaderMap headers: Map<String, String>): Call<ContentResponse>

    @POST("Authentication/Login")
    fun playerLogin(
        @HeaderMap header: Map<String, String>,
        @Body body: RequestBody
    ): Call<ResponseBody>

    /**
     * The mobile number becomes a path segment.
     */
    @GET("Authentication/ResetPassword/{mobileNumber}")
    fun playerRequestCode(
        @Path("mobileNumber") mobileNumber: String,
        @HeaderMap headers: Map<String, String>
    ): Call<ResponseBody>

    @POST("Authentication/ResetPassword")
    fun playerPasswordReset(
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ): Call<ResponseBody>

    //Logbook

    @POST("v1/logstash/log")
    fun logError(
        @HeaderMap headers: Map<String, String>,
        @Body body: RequestBody
    ):Call<ResponseBody>
}
