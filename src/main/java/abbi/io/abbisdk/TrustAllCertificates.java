/*
 * Sets the process-wide default socket factory for HttpsURLConnection from a TLS context built
 * with no key or trust managers. With none given, the platform's default managers apply.
 */
package abbi.io.abbisdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * Trust All Certificates Manager
 * </p>
 */
public class TrustAllCertificates implements X509TrustManager {

    @Nullable
    private static TrustManager[] trustManagers;
    private static final X509Certificate[] noCertificates = new X509Certificate[0];

    /**
     * Install a TLS socket factory that uses the platform's default certificate
     * and host name checks.
     */
    public static void installTrustAll() {

        SSLContext context = null;

        try {

            context = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context fall back to the platform defaults. If
            // getInstance or init throws, context stays null.
            context.init(null, null, new SecureRandom());

        } catch (Exception ex) {

            WalkMeLogger.logError(ex.getMessage());
        }

        // After a failure above, it is this null that is passed as the default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(context != null ? context.getSocketFactory() : null);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    @Override
    @NonNull
    public X509Certificate[] getAcceptedIssuers() {

        // A single shared empty array, returned on every call.
        return noCertificates;
    }
}
