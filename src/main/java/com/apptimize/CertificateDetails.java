/*
 * Map filled in the constructor with five facts taken from an X509Certificate.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * The facts of an app signing certificate, as sent with a certificate event.
 */
class CertificateDetails extends HashMap<String, Object> {
    CertificateDetails(X509Certificate cert) {
        put("subject", cert.getSubjectX500Principal().getName());
        put("issuer", cert.getIssuerX500Principal().getName());
        // The serial number is stored in hexadecimal; the validity bounds below are stored as
        // milliseconds since the epoch.
        put("serialNumber", cert.getSerialNumber().toString(16));
        put("notBefore", cert.getNotBefore().getTime());
        put("notAfter", cert.getNotAfter().getTime());
    }
}
