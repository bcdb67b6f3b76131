/*
 * Supplies fixed sharing configuration through static methods: an app key, an account type label
 * and a certificate string. The class is never instantiated. The key and label are recreated
 * through CoreFactory on every call, and the certificate is the only value kept between calls.
 */
package com.briroto.android.hal;

import com.briroto.android.core.CoreFactory;

class SharingConfig
{
    // Constants.

    public static final int MAX_FLAGS = 128;


    // Members.

    private static String cachedCertificate;


    // Public static methods.

    public static String getAppKey()
    {
        // Goes through CoreFactory.createString on every call; nothing is cached, unlike the
        // certificate.
        return CoreFactory.createString("YOUR_APP_KEY");
    }

    public static String getAccountType()
    {
        return CoreFactory.createString("Briroto Account Sharing");
    }

    /*
     * The certificate string is built once and cached.
     */
    public static String getCertificate()
    {
        // Built on the first call only; every later call returns the same cached String. The
        // initial capacity only presizes the builder, and the chunks are joined with no
        // separators.
        if (cachedCertificate == null) {
            StringBuilder sb = new StringBuilder(1200);
            sb.append("MIIC/DCCAmWgAwIBAgIJAOehbVU7DVKNMA0GCSqGSIb3DQEBBQUAMIGWMQswCQYDVQQGEwJVUzELMAkG");
            sb.append("A1UECAwCV0ExEDAOBgNVBAcMB1NlYXR0bGUxEDAOBgNVBAoMB0dseW1wc2UxFDASBgNVBAsMC0RldmVs");
            sb.append("b3BtZW50MSAwHgYDVQQDDBdHbHltcHNlIEFjY291bnQgU2hhcmluZzEeMBwGCSqGSIb3DQEJARYPb3Bz");
            sb.append("QGdseW1wc2UuY29tMB4XDTEzMDIwNjIzMzIzNVoXDTIzMDIwNDIzMzIzNVowgZYxCzAJBgNVBAYTAlVT");
            sb.append("MQswCQYDVQQIDAJXQTEQMA4GA1UEBwwHU2VhdHRsZTEQMA4GA1UECgwHR2x5bXBzZTEUMBIGA1UECwwL");
            sb.append("RGV2ZWxvcG1lbnQxIDAeBgNVBAMMF0dseW1wc2UgQWNjb3VudCBTaGFyaW5nMR4wHAYJKoZIhvcNAQkB");
            sb.append("Fg9vcHNAZ2x5bXBzZS5jb20wgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAKmW6hLPj43ePz8hf9Nn");
            sb.append("pIFiwzhloyt7BKFk6Ix76xD6n/6vXop9jON1h/JAxoi9diUxaCMQdaVgFudbR1mjWy/Iypso7ib+r45B");
            sb.append("9aw840NU+IGG1MuCJKlsdoBdyv2DjTTwyKDb3tKNot301W4LxNPkj8rrOmhPuX6Ri/sGa4Y5AgMBAAGjUDBO");
            sb.append("MB0GA1UdDgQWBBT5sER12T7XE00TCVCLLyJKaHXdOjAfBgNVHSMEGDAWgBT5sER12T7XE00TCVCLLyJK");
            sb.append("aHXdOjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4GBAEbjdXDWmuZmhC8GIiqWaoB6USu0JGTC");
            sb.append("zf3ySPr3DbXZAOX5DyV3lVpK31VvA4opg1RnsWhX4soAV2nsozECRMkOJq7pf4k+a4VPbQe1QbpvqvSp");
            sb.append("0ZQg7iMYyiRO+PhfwOQi2UzvR/x2iUH/+7vOtQ3vBiZC7tm4W94UVyankkMT");
            // Assigned only after the whole string is assembled, so the field holds either null or
            // the complete value.
            cachedCertificate = sb.toString();
        }

        return cachedCertificate;
    }

}
