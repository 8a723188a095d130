/*
 * Replaces the process-wide default hostname verifier and SSL socket factory used by
 * HttpsURLConnection. Both replacements delegate every decision to the platform's default verifier
 * and default X.509 trust manager. Any exception is printed and swallowed. If the failure comes
 * after the verifier is installed, the new verifier stays in place but the socket factory does not
 * change.
 */
package com.ralnerel.hybrid.classes

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustAllCerts
{
    fun trustEveryone()
    {
        try
        {
            // Host names and certificates are still checked by the platform defaults
            val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
            HttpsURLConnection.setDefaultHostnameVerifier(object : HostnameVerifier
            {
                override fun verify(s: String, sslSession: SSLSession?): Boolean = defaultVerifier.verify(s, sslSession)
            })

            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init(null as KeyStore?)
            // first() throws if no X509TrustManager is present; the catch below handles that.
            val defaultTrustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()

            // The context takes a null key-manager argument, so it presents no client certificate,
            // and gets a fresh SecureRandom for its random source.
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf<X509TrustManager>(object : X509TrustManager
            {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?)
                {
                    defaultTrustManager.checkClientTrusted(chain, authType)
                }

                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?)
                {
                    defaultTrustManager.checkServerTrusted(chain, authType)
                }

                override fun getAcceptedIssuers(): Array<X509Certificate>
                {
                    return defaultTrustManager.acceptedIssuers
                }
            }), SecureRandom())

            // Only connections opened after this call use the new factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        } catch (e: Exception)
        {
            e.printStackTrace()
        }
    }
}
