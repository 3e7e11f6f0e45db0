/*
 * Checks the TLS hostname verifier against one parsed X.509 certificate and against direct calls
 * to its pattern matcher. The PEM text is parsed by the platform CertificateFactory and wrapped in
 * a proxy SSLSession that answers only getPeerCertificates. That session is handed to the shared
 * verifier instance, while the second test calls matchesHostPattern with malformed patterns.
 * Together the expectations show that subject-alt-names are used instead of the common name, that
 * case and one trailing dot in the host are ignored, and that a wildcard stands for exactly one
 * leftmost label.
 */
package app.net.tls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLSession;

import org.junit.Test;

public class CertificateHostnameVerifierTest {
    // CN=cn.example.com; subject-alt-names DNS:www.example.com, DNS:*.wild.example.com, IP:192.0.2.7
    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBwTCCAWegAwIBAgIUE4jnr/Q3gARIrED6xrUMWsEv2G0wCgYIKoZIzj0EAwIw\n"
            + "GTEXMBUGA1UEAwwOY24uZXhhbXBsZS5jb20wIBcNMjYxMjE2MDEyNDEyWhgPMjEy\n"
            + "NjExMjIwMTI0MTJaMBkxFzAVBgNVBAMMDmNuLmV4YW1wbGUuY29tMFkwEwYHKoZI\n"
            + "zj0CAQYIKoZIzj0DAQcDQgAEPKIelWPBb+5CBI2tcWRzng+72iMB6JOcocgxy/3u\n"
            + "M+Jq0/MkSo+cfHaUtC3gJcMryx5ed8x6s1+gVMarRawhZaOBijCBhzAdBgNVHQ4E\n"
            + "FgQUftEDYyBsqosBZQCntCp5t/rYJ7gwHwYDVR0jBBgwFoAUftEDYyBsqosBZQCn\n"
            + "tCp5t/rYJ7gwDwYDVR0TAQH/BAUwAwEB/zA0BgNVHREELTArgg93d3cuZXhhbXBs\n"
            + "ZS5jb22CEioud2lsZC5leGFtcGxlLmNvbYcEwAACBzAKBggqhkjOPQQDAgNIADBF\n"
            + "AiEA4ct5IPJ3ns5x9mH08BWwTDfzHY0mHJOjJwu/u10ExJUCIBHJl1SzrYKs1I60\n"
            + "7oM6Ap4CCj4xHwENtZhms4wXFhAS\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Builds the session from a dynamic proxy: getPeerCertificates returns a one-element array
     * holding the certificate, and every other method returns null. The verifier must therefore
     * need nothing else from the session, since a method with a primitive return type would throw
     * when its null is unboxed.
     */
    private static SSLSession sessionWith(Certificate certificate) {
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[]{certificate} : null);
    }

    @Test
    public void verifiesSubjectAltNamesWildcardAndIp() throws Exception {
        // US-ASCII is enough because PEM is base64 text between header lines.
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));
        SSLSession session = sessionWith(certificate);
        CertificateHostnameVerifier verifier = CertificateHostnameVerifier.INSTANCE;

        assertTrue(verifier.verify("www.example.com", session));
        // Mixed case and a single trailing dot still match the www entry, so the host is
        // normalised before comparison.
        assertTrue(verifier.verify("WWW.Example.COM.", session));
        assertTrue(verifier.verify("a.wild.example.com", session));
        // An IP-literal host is checked against the certificate's IP entry.
        assertTrue(verifier.verify("192.0.2.7", session));

        // The common name is rejected while the certificate carries subject-alt-names.
        assertFalse(verifier.verify("cn.example.com", session));
        // The wildcard covers one label only: two labels before the wild suffix fail here, and no
        // label fails on the next line.
        assertFalse(verifier.verify("x.a.wild.example.com", session));
        assertFalse(verifier.verify("wild.example.com", session));
        // IP addresses compare exactly, so a neighbouring address fails.
        assertFalse(verifier.verify("192.0.2.8", session));
        assertFalse(verifier.verify("www.example.org", session));
    }

    @Test
    public void patternsWithMisplacedWildcardsOrDotsNeverMatch() {
        CertificateHostnameVerifier verifier = CertificateHostnameVerifier.INSTANCE;
        // A wildcard joined to other characters in its label is refused.
        assertFalse(verifier.matchesHostPattern("a.b.com", "a*.b.com"));
        // More than one wildcard in a pattern is refused.
        assertFalse(verifier.matchesHostPattern("a.b.com", "*.*.com"));
        // A pattern with nothing after the wildcard's dot is refused.
        assertFalse(verifier.matchesHostPattern("a.", "*."));
        // A pattern with an empty first label is refused.
        assertFalse(verifier.matchesHostPattern("a.b.com", ".b.com"));
        // Two trailing dots on the host are refused, unlike the single dot accepted earlier.
        assertFalse(verifier.matchesHostPattern("a.b.com..", "a.b.com"));
        // An empty host never matches.
        assertFalse(verifier.matchesHostPattern("", "*.b.com"));
    }
}
