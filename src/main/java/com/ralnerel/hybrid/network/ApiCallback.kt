/*
 * Adapts Retrofit's callback so subclasses only handle a successful body, while every failed
 * status or transport error ends in a shared path. onResponse sends 2xx bodies to onSuccess and
 * error statuses to status handlers; anything thrown there, and any network failure Retrofit
 * reports, reaches onFailure. onFailure either opens DataFreeActivity on a timeout or maps the
 * error to a message and shows a retry popup holding this call and callback. A 500 also posts a
 * log entry and sets ApiPopup.apiBadRequest, which hides the popup's retry button until its close
 * button clears it.
 */
package com.ralnerel.hybrid.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.ralnerel.hybrid.DataFreeActivity
import com.ralnerel.hybrid.apiclasses.Logbook
import com.ralnerel.hybrid.classes.Popups as AppPopups
import com.ralnerel.hybrid.models.ErrorResponse
import com.ralnerel.hybrid.popups.Popups
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("NAME_SHADOWING")
abstract class ApiCallback<T>(c: Context) : Callback<T> {

    /**
     * Must be a FragmentActivity for the popup path and an Activity for logging; both are cast
     * without a check.
     */
    private var context: Context = c
    private var validateResponse : Boolean = true

    abstract fun onSuccess(response: T)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            val resp = response.body() ?: "" as T
            onSuccess(resp)
        } else {
            try {
                // Only an exact 500 goes to handle500, so a 503 is passed to handleErrors instead.
                when (response.code()) {
                    401 -> handle401( call, response)
                    500 -> handle500(call, response)
                    else -> handleErrors(call, response)
                }
            } catch (e: Exception) {
                // Errors thrown by any handler, such as a body Gson can't parse, are shown through
                // the same popup as network failures.
                onFailure(call, e)
            }
        }
    }

    override fun onFailure(call: Call<T>, error: Throwable) {
        if(!validateResponse) return
        // The request is over, so the loader its caller showed goes; the popup's retry runs
        // without it.
        if (AppPopups.isShowing) AppPopups(context as FragmentActivity).hideLoader()
        // A timeout opens DataFreeActivity and skips the popup.
        if (error is SocketTimeoutException) {
            context.startActivity(Intent(context,DataFreeActivity::class.java))
            return
        }
        // Checks run in order, so UnknownHostException and ConnectException, both IOException
        // subclasses, must come before the IOException branch or they would show their raw message
        // instead.
        val errorMessage = if (error is SocketTimeoutException) {
            "Connection Timed Out"
        } else if (error is UnknownHostException) {
            "No Internet"
        } else if (error is ConnectException) {
            "Server not Responding"
        } else if (error is JSONException || error is JsonSyntaxException) {
            "Parse Error"
        } else if (error is IOException){
            // Any other IOException shows its own message, or the fallback when it has none.
            error.message ?: "Something Wrong"
        } else if (error is IllegalStateException){
            "Illegal State Exception"
        } else if(error is InternalError){
            "Internal Server Error"
        }else{
            "Something Wrong"
        }
        val activity = context as FragmentActivity
        val popups = Popups<T>(activity)
        // The popup gets the call and this callback so its retry can enqueue a clone that comes
        // back through the same handling.
        popups.displayApiPopup(errorMessage, call, this)
    }

    /**
     * This will handle status code 401 responses
     */

    private fun handle401(call: Call<T>, response: Response<T>) {

        try {
            // A JsonSyntaxException here is caught and shown as "Parse Error".
            Gson().fromJson(response.errorBody()?.charStream(), ErrorResponse::class.java)

        } catch (e: Exception) {
            onFailure(call, e)
        }
    }

    /**
     * This will handle all 500s responses
     */
    private fun handle500(call: Call<T>, response : Response<T>){
        // InternalError matches none of the earlier branches, so the popup reads "Internal Server
        // Error".
        onFailure(call, InternalError())
        logError(call, response)
        ApiPopup.apiBadRequest = true
    }

    /**
     * This will handle all error responses
     */
    private fun handleErrors(call: Call<T>, response: Response<T>) {

        Gson().fromJson(response.errorBody()?.charStream(), ErrorResponse::class.java)
    }

    private fun logError(call: Call<T>?, response : Response<T>){
        // java.time needs API 26, so older devices use SimpleDateFormat set to UTC; both give
        // millisecond precision with a trailing Z.
        val currentDate : String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The stamp ends in a literal 'Z', so the time is taken in UTC.
            val current = LocalDateTime.now(ZoneOffset.UTC)
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            current.format(formatter)
        } else {
            val c = Calendar.getInstance()
            val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            df.timeZone = TimeZone.getTimeZone("UTC")
            df.format(c.time)
        }

        val errorMessage = response.message()
        // Both the message and the template carry the HTTP reason phrase.
        val exception = response.message()
        // With a null call, method and url become the text "null", since toString on a null value
        // returns that.
        val fields = ApiRoute.Fields(
            machineName = Build.MODEL,
            applicationName = "itdigitalchannels",
            applicationType = "android",
            department = "mozambique",
            environment = "Production",
            method = call?.request()?.method.toString(),
            url = call?.request()?.url.toString()
        )


        val body = ApiRoute.Logbook(
            timestamp = currentDate,
            level = "Error",
            messageTemplate = errorMessage,
            message = exception,
            fields = fields,
        )

        val activity = context as Activity
        Logbook(activity).logError(body.baseUrl, body.headers, body.body!!){

        }
    }

}
