package com.ralnerel.hybrid.network

import android.os.Handler
import android.os.Looper
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client for one of the API hosts. The system property "hybrid.api" (for example
 * http://127.0.0.1:8089), when set, replaces the scheme, host and port of the base URL, so the app
 * can be pointed at the API stand-in; unset, the base URL stands as given.
 */
class ApiClient(private val baseUrl: String) {

    /**
     * Builds a new Retrofit and OkHttpClient on every call and reads the property each time, so a
     * changed property takes effect on the next call.
     */
    fun getApiInterface(): ApiInterface? {
        val retrofit = Retrofit.Builder()
            .baseUrl(apiUrl())
            .client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            // Responses reach the callbacks on the main thread, as Retrofit does on a device.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
        return retrofit.create(ApiInterface::class.java)
    }

    private fun apiUrl(): String {
        val host = System.getProperty("hybrid.api")?.toHttpUrl() ?: return baseUrl
        return baseUrl.toHttpUrl().newBuilder().scheme(host.scheme).host(host.host).port(host.port).build().toString()
    }
}
