package com.vmware.vapi.endpoint.auth;

import com.vmware.vapi.endpoint.log.Logger;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;

/**
 * Collection of {@link AuthenticationChallenge}'s. The object model uses
 * insertion order of items. Hence, the first inserted element will appear
 * first in the generated string.
 */
public class AuthenticationChallenges {

    public static final String PARAM_STS     = "sts";
    public static final String PARAM_SERVICE = "service";
    public static final String PARAM_REALM   = "realm";

    public static final String SCHEME_SIGN  = "SIGN";
    public static final String SCHEME_BASIC = "Basic";

    /**
     * Appears in log messages for computeThumbprint failures and for absent certificate or STS
     * URL.
     */
    private final static Logger LOGGER = Logger.get(AuthenticationChallenges.class);
    /**
     * The SHA-1 digest is 20 bytes, so every thumbprint realm is 40 hex characters.
     */
    private final static String DIGEST_ALG = "SHA-1";
    /**
     * HTTP authentication challenge.
     *
     */
    public static class AuthenticationChallenge {
        private String scheme;
        private Map<String, String> params;

        /**
         * Creates an authentication challenge type.
         *
         * @param scheme HTTP authentication scheme
         * @param params authentication challenge parameters
         */
        public AuthenticationChallenge(String scheme, Map<String, String> params) {
            this.scheme = scheme;
            this.params = params;
        }

        @Override
        public String toString() {
            // Example: scheme "Basic" with realm "\"VAPI endpoint\"" renders as Basic realm="VAPI
            // endpoint"; parameters appear in the map's iteration order.
            StringBuilder builder = new StringBuilder(scheme)
                    .append(" ");
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> p : entrySet) {
                builder.append(p.getKey())
                        .append("=")
                        .append(p.getValue())
                        .append(",");
            }
            // Always drops exactly one character, so a challenge with no parameters renders as
            // just the scheme, e.g. "SIGN".
            builder.setLength(builder.length() - 1);    // remove trailing ',' (or ' ' when no params)
            return builder.toString();
        }

        public String getScheme() {
            return scheme;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }
    private List<AuthenticationChallenge> challenges = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it show up in toString.
     */
    public List<AuthenticationChallenge> getChallenges() {
        return challenges;
    }

    @Override
    public String toString() {
        if (challenges.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int i;
        // Joins with a bare "," and no space, which is also the parameter separator inside each
        // challenge.
        for (i = 0; i < challenges.size() - 1; i++) {
            builder.append(challenges.get(i))
                    .append(",");
        }
        builder.append(challenges.get(i));

        return builder.toString();
    }

    /**
     * Adds a "Basic" HTTP authentication scheme.
     *
     * @param realm protection space of the challenge
     */
    public void addBasicChallenge(String realm) {
        // The map is immutable, so this challenge always has exactly one parameter.
        Map<String, String> params = Collections.singletonMap(PARAM_REALM, quote(realm));
        AuthenticationChallenge basic = new AuthenticationChallenge(SCHEME_BASIC, params);
        addChallenge(basic);
    }

    /**
     * Adds one public key algorithm authentication challenge for each
     * provided trusted certificate.
     *
     * @param stsUrl STS endpoint address
     * @param serviceId service identifier
     * @param trustedCertificates trusted certificates associated with STS
     */
    public void addSignChallenges(URL stsUrl, String serviceId, X509Certificate[] trustedCertificates) {
        int tSize = 0;
        if (trustedCertificates != null) {
            tSize = trustedCertificates.length;
        }

        // Adds one SIGN challenge per certificate, in array order, after any challenges already
        // added.
        for (int i = 0; i < tSize; i++) {
            addSignChallenge(stsUrl, serviceId, trustedCertificates[i]);
        }
        // no known certificates, add the default challenge without a realm
        if (tSize == 0) {
            addSignChallenge(stsUrl, serviceId, null);
        }
    }

    /**
     * Constructs and adds a "SIGN" challenge to the collection.
     *
     * @param stsUrl STS endpoint address
     * @param serviceId service identifier
     * @param certificate certificate whose public key is used by STS
     */
    public void addSignChallenge(URL stsUrl, String serviceId, X509Certificate certificate) {
        String thumbprint = "";
        if (certificate != null) {
            try {
                // If SHA-1 is unavailable the thumbprint stays empty, so the realm parameter is
                // omitted.
                thumbprint = computeThumbprint(certificate);
            } catch (NoSuchAlgorithmException e) {
                LOGGER.error(e, "Failed to compute public keys thumbprints");
            }
        } else {
            LOGGER.warn("Certificate is null. Cannot compute parameter {0}.", PARAM_REALM);
        }

        // The LinkedHashMap keeps the rendered order realm, service, sts.
        Map<String,String> params = new LinkedHashMap<String, String>();
        if (!isEmpty(thumbprint)) {
            // Unlike service and sts, the thumbprint is not quoted.
            params.put(PARAM_REALM, thumbprint);
        }
        if (!isEmpty(serviceId)) {
            params.put(PARAM_SERVICE, quote(serviceId));
        }
        if (stsUrl != null) {
            String sts = quote(stsUrl.toString());
            params.put(PARAM_STS, sts);
        } else {
            LOGGER.warn("STS URL is null. Omiting parameter {0}", PARAM_STS);
        }
        addChallenge(new AuthenticationChallenge(SCHEME_SIGN, params));
    }

    /**
     * Adds a challenge to the collection.
     *
     * @param challenge challenge to add
     */
    public void addChallenge(AuthenticationChallenge challenge) {
        challenges.add(challenge);
    }

    private String quote(String text) {
        return String.format("\"%s\"", text);
    }

    private boolean isEmpty(String s) {
        return (s == null || s.isEmpty());
    }

    protected String computeThumbprint(X509Certificate certificate) throws NoSuchAlgorithmException {
        PublicKey pk = certificate.getPublicKey();
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALG);
        // Hashes the encoded public key rather than the whole certificate.
        byte[] thumbprintBytes = digest.digest(pk.getEncoded());
        // Renders lowercase hex.
        return String.valueOf(Hex.encodeHex(thumbprintBytes));
    }
}
