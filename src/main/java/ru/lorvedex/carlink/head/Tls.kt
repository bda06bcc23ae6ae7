/*
 * Builds an OkHttp configuration whose server-certificate check first uses the platform's default
 * trust store and, if that rejects the chain, retries against one root certificate loaded from the
 * app's raw resources. client() installs the same combined X509TrustManager in both the SSLContext
 * and the builder, so the socket factory and OkHttp's own certificate handling use the same trust
 * decisions.
 */
package ru.lorvedex.carlink.head

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient

object Tls {
    /** Клиент OkHttp с TrustManager на обычные системные корни плюс ISRG Root X1, лежащий в приложении:
     * сначала проверяет система, при отказе — вложенный корень. */
    fun client(context: Context, builder: OkHttpClient.Builder): OkHttpClient.Builder {
        val trust = trustManager(context)
        // Null key managers mean no client certificate is offered; null randomness selects the
        // default source.
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        return builder.sslSocketFactory(ssl.socketFactory, trust)
    }

    private fun trustManager(context: Context): X509TrustManager {
        // A null KeyStore makes the factory use the system default roots.
        val system = defaultTrustManager(null)
        // Empty in-memory store of the default type; load(null, null) initialises it without
        // reading a file.
        val bundled = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        context.resources.openRawResource(R.raw.isrg_root_x1).use {
            bundled.setCertificateEntry("isrg_root_x1", CertificateFactory.getInstance("X.509").generateCertificate(it))
        }
        val extra = defaultTrustManager(bundled)
        return object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
                system.checkClientTrusted(chain, authType)
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                try {
                    system.checkServerTrusted(chain, authType)
                } catch (e: CertificateException) {
                    extra.checkServerTrusted(chain, authType)
                }
            }
            // Lists the issuers from both stores, system roots first.
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                system.acceptedIssuers + extra.acceptedIssuers
        }
    }

    /**
     * Takes the first X509TrustManager the default factory returns; first() throws if there is
     * none.
     */
    private fun defaultTrustManager(store: KeyStore?): X509TrustManager =
        (TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }.trustManagers.filterIsInstance<X509TrustManager>().first())
}
