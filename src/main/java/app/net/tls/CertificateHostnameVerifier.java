/*
 * Decides whether a TLS peer certificate was issued for the host being contacted. verify takes the
 * first certificate of the peer chain and passes it to matchesCertificate, which sends IP literals
 * to matchesIpAddress and everything else to matchesDnsNames. Both read subject alternative names
 * through getNamesOfType, filtered by GeneralName tag: 7 for IP addresses, 2 for DNS names. DNS
 * names go through matchesHostPattern, which allows one wildcard covering one whole leftmost
 * label. The class holds no state and is used through INSTANCE.
 */
package app.net.tls;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import app.net.util.IpAddressUtils;

public final class CertificateHostnameVerifier implements HostnameVerifier {

    public static final CertificateHostnameVerifier INSTANCE =
            new CertificateHostnameVerifier();

    private CertificateHostnameVerifier() {
    }

    /**
     * Returns IP address names first and DNS names after them; either part is empty when the
     * certificate has none.
     */
    public static List<String> getSubjectNames(X509Certificate certificate) {
        List<String> ipAddressNames = getNamesOfType(certificate, 7);
        List<String> domainNames = getNamesOfType(certificate, 2);
        List<String> names = new ArrayList<>(ipAddressNames.size() + domainNames.size());
        names.addAll(ipAddressNames);
        names.addAll(domainNames);
        return names;
    }

    /**
     * Each alternative name arrives as a list whose first item is the Integer tag and second the
     * value; null entries, lists shorter than two, other tags and null values are skipped. The
     * value is cast to String, which holds for the DNS and IP tags used here. No extension or a
     * parse failure yields an empty list, so such a certificate matches no host.
     */
    private static List<String> getNamesOfType(X509Certificate certificate, int subtype) {
        List<String> namesOfType = new ArrayList<>();
        try {
            Collection subjectAlternativeNames = certificate.getSubjectAlternativeNames();
            if(subjectAlternativeNames == null) {
                return Collections.emptyList();
            } else {
                Iterator namesOfTypeIter = subjectAlternativeNames.iterator();
                while(true) {
                    Object subjectAltname;
                    do {
                        if(!namesOfTypeIter.hasNext()) {
                            return namesOfType;
                        }

                        subjectAltname = namesOfTypeIter.next();
                    } while(subjectAltname == null);

                    List entry = (List)subjectAltname;
                    if(entry.size() >= 2) {
                        Integer nameType = (Integer)entry.get(0);
                        if(nameType != null && nameType.intValue() == subtype) {
                            String namePart = (String)entry.get(1);
                            if(namePart != null) {
                                namesOfType.add(namePart);
                            }
                        }
                    }
                }
            }
        } catch (CertificateParsingException exception) {
            return Collections.emptyList();
        }
    }

    private boolean matchesDnsNames(String domain, X509Certificate certificate) {
        // Only the host is lowercased here; matchesHostPattern lowercases the pattern itself, so
        // both sides compare in lower case.
        domain = domain.toLowerCase(Locale.US);
        List subjectAlternativeNames = getNamesOfType(certificate, 2);
        Iterator alternativeNameIter = subjectAlternativeNames.iterator();

        String dnsName;
        do {
            if(!alternativeNameIter.hasNext()) {
                return false;
            }

            dnsName = (String)alternativeNameIter.next();
        } while(!this.matchesHostPattern(domain, dnsName));

        return true;
    }

    private boolean matchesIpAddress(String ipAddress, X509Certificate certificate) {
        List subjectAlternativeNames = getNamesOfType(certificate, 7);
        int count = subjectAlternativeNames.size();

        for(int i = 0; i < count; ++i) {
            // Plain case-insensitive text comparison, with no parsing or normalisation of either
            // address form.
            if(ipAddress.equalsIgnoreCase((String)subjectAlternativeNames.get(i))) {
                return true;
            }
        }

        return false;
    }

    public boolean matchesCertificate(String host, X509Certificate certificate) {
        return IpAddressUtils.isIpAddress(host)?this.matchesIpAddress(host, certificate):this.matchesDnsNames(host, certificate);
    }

    public boolean matchesHostPattern(String host, String pattern) {
        // Null or empty names, a leading dot or a trailing double dot are rejected at once, for
        // host and pattern alike.
        if(host != null && host.length() != 0 && !host.startsWith(".") && !host.endsWith("..")) {
            if(pattern != null && pattern.length() != 0 && !pattern.startsWith(".") && !pattern.endsWith("..")) {
                // Appending a final dot makes both names absolute, so "a.com" and "a.com." compare
                // equal.
                if(!host.endsWith(".")) {
                    host = host + '.';
                }

                if(!pattern.endsWith(".")) {
                    pattern = pattern + '.';
                }

                pattern = pattern.toLowerCase(Locale.US);
                if(!pattern.contains("*")) {
                    return host.equals(pattern);
                } else if(pattern.startsWith("*.") && pattern.indexOf('*', 1) == -1) {
                    if(host.length() < pattern.length()) {
                        return false;
                    } else if("*.".equals(pattern)) {
                        return false;
                    } else {
                        pattern = pattern.substring(1);
                        if(!host.endsWith(pattern)) {
                            return false;
                        } else {
                            // Example: host "a.b.com." with suffix ".b.com." leaves the prefix
                            // "a", which has no '.', so it matches. "x.a.b.com." leaves "x.a"
                            // and fails, so the wildcard covers exactly one label.
                            int prefixLength = host.length() - pattern.length();
                            return prefixLength <= 0 || host.lastIndexOf('.', prefixLength - 1) == -1;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // Only the first certificate in the chain is checked; an unverified peer raises an
            // SSLException subclass, which is handled as no match.
            X509Certificate peerCertificate = (X509Certificate) session.getPeerCertificates()[0];
            return this.matchesCertificate(host, peerCertificate);
        } catch (SSLException exc) {
            return false;
        }
    }
}
