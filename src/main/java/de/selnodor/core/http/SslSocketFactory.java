/*
 * Builds an Apache HttpClient SSL socket factory from the platform's default SSLContext.
 */
package de.selnodor.core.http;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.ssl.SSLContexts;

/**
 * The https socket factory: the platform's TLS with its trusted certificates and browser-like
 * host name checks.
 */
public class SslSocketFactory extends SSLSocketFactory {

    public SslSocketFactory() {
        // Both the SSLContext and the host name verifier are fixed here; callers cannot pass in
        // others.
        super(SSLContexts.createDefault(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    }
}
