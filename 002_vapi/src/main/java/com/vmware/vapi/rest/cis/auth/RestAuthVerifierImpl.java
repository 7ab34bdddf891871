/*
 * Verifies the SAML token carried in a REST request's authorization headers. All header lines are
 * joined and parsed as SIGN followed by comma-separated key="value" pairs. If a signature key is
 * present, the whole request is handed to AuthVerifier through a Request view. Otherwise the token
 * value is decompressed with CompressUtils and parsed by RetryTokenFactory against the
 * trusted-certificate cache. Any non-bearer token also needs a TLS client certificate whose public
 * key matches the token's. The collaborators come in through setters and must be set before
 * verifySamlToken runs the path that uses them.
 */
package com.vmware.vapi.rest.cis.auth;

import com.vmware.vapi.cis.util.RefreshableCache;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.cis.auth.RestAuthVerifier;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.sso.RetryTokenFactory;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.AuthVerifier;
import com.vmware.vim.sso.http.Request;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation of the RestAuthVerifier interface. This class will
 * verify a saml token in vapi-runtime/rest api context. It will check whether
 * we are dealing with HoK or Bearer token based on the provided http
 * authorization headers and act accordingly.
 * 
 */
public class RestAuthVerifierImpl implements RestAuthVerifier {

   private static final Logger LOGGER = Logger.get(RestAuthVerifierImpl.class);
   private static final String SIGNATURE = "signature";
   /**
    * Anchored at the start, so the joined header text must begin with SIGN and whitespace.
    */
   private static final Pattern SIGN_PATTERN = Pattern.compile("^SIGN\\s+");
   private static final String TOKEN_PARAMETER_NAME = "token";
   /**
    * Matches a word key, optional spaces around '=', and a double-quoted value with no quotes
    * inside; token="abc" gives group 1 "token" and group 2 "abc".
    */
   private static final Pattern KEY_VALUE_PATTERN = Pattern
         .compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
   /**
    * A comma with any surrounding spaces separates pairs; it also matches the ", " used to join
    * header lines.
    */
   private static final Pattern SEPARATION_PATTERN = Pattern
         .compile("\\s*,\\s*");

   private AuthVerifier authVerifier;
   private RetryTokenFactory tokenFactory;
   private CompressUtils compressUtils;
   private RefreshableCache<StsTrustChain> trustedCertsCache;

   @Override
   public SamlToken verifySamlToken(final HttpServletRequest req)
         throws IOException {
      LOGGER.trace("verifySamlToken called");
      // The headers are parsed once here to find the signature, and parsed again on the unsigned
      // path to find the token.
      String[] authHeaders = extractAuthHeader(req);
      if (signaturePresent(authHeaders)) {
         return handleSignedRequest(req, authHeaders);
      } else {
         LOGGER.trace("The auth headers do not contain signature.");
         return handleNotSignedRequest(req, authHeaders);
      }
   }

   public void setAuthVerifier(AuthVerifier authVerifier) {
      this.authVerifier = authVerifier;
   }

   public void setTokenFactory(RetryTokenFactory tokenFactory) {
      this.tokenFactory = tokenFactory;
   }

   public void setCompressUtils(CompressUtils compressUtils) {
      this.compressUtils = compressUtils;
   }

   public void setTrustedCertificatesCache(
         RefreshableCache<StsTrustChain> trustedCertificatesCache) {
      this.trustedCertsCache = trustedCertificatesCache;
   }

   @SuppressWarnings("unchecked")
   private String[] extractAuthHeader(HttpServletRequest request) {
      Enumeration<String> authHeaders = request.getHeaders("authorization");
      // The servlet API returns null when the container forbids header access; this is treated as
      // no headers.
      if (authHeaders == null) {
         LOGGER.trace("No auth headers provided.");
         return new String[0];
      }
      // Every authorization line is kept, in arrival order, because a long value may be split
      // across lines.
      String[] result = Collections.list(authHeaders).toArray(new String[0]);
      LOGGER.trace("Read {0} lines of {1} header", result.length, "authorization");
      return result;
   }

   private Map<String, String> createAuthValueMap(String[] authHeaders) {
      // Joining with ", " makes split lines parse as one list: lines SIGN token="a" and token="b"
      // give the map token=ab.
      Scanner authScanner = new Scanner(StringUtils.join(authHeaders, ", "));
      Map<String, String> authValueMap = new HashMap<>();

      // Without the SIGN prefix the result is empty, so no signature is found and the token lookup
      // yields null.
      if (authScanner.findInLine(SIGN_PATTERN) == null) {
         return Collections.emptyMap();
      }

      do {
         // If no further pair is found after the prefix or a separator, the whole parse is dropped
         // and an empty map is returned.
         String keyValuePair = authScanner.findInLine(KEY_VALUE_PATTERN);
         if (keyValuePair == null) {
            return Collections.emptyMap();
         }
         Matcher results = KEY_VALUE_PATTERN.matcher(keyValuePair);
         // matches() must run before group() can be read; it succeeds because the text was found
         // with this same pattern.
         results.matches();
         String key = results.group(1);
         String value = results.group(2);
         // If the same key was used multiple times, concatenate the values in
         // the order they appeared
         if (authValueMap.containsKey(key)) {
            authValueMap.put(key, authValueMap.get(key) + value);
         } else {
            authValueMap.put(key, value);
         }
      } while (authScanner.findInLine(SEPARATION_PATTERN) != null);
      return authValueMap;
   }

   private boolean signaturePresent(String[] headers) {
      Map<String, String> parsedAuthData = createAuthValueMap(headers);
      LOGGER.trace("Parsed Auth data: {0}", parsedAuthData);
      // Only the presence of the signature key chooses the signed path; its value is checked by
      // AuthVerifier.
      return parsedAuthData.containsKey(SIGNATURE);
   }

   private SamlToken handleSignedRequest(final HttpServletRequest request,
         String[] authHeaders) throws IOException {
      LOGGER.trace("The auth headers contain signature. Calling authVerifier to validate the request.");
      // AuthVerifier gets the raw header lines together with a view exposing the URI, port, body,
      // method and host of the servlet request.
      return authVerifier.verifyToken(new Request() {

         @Override
         public String requestURI() {
            return request.getRequestURI();
         }

         @Override
         public int port() {
            return request.getServerPort();
         }

         @Override
         public InputStream payload() {
            // Unfortunately, we cannot do much here - signature is calculated
            // over the body and the only way to do this is to read the whole
            // body.
            try {
               return request.getInputStream();
            } catch (IOException e) {
               LOGGER.error(e, "Cannot obtain input stream");
               throw new RuntimeException(e);
            }
         }

         @Override
         public Method method() {
            // Enum valueOf throws IllegalArgumentException for an HTTP method name that
            // Request.Method lacks.
            return Request.Method.valueOf(request.getMethod());
         }

         @Override
         public String hostName() {
            return request.getServerName();
         }
      }, authHeaders);
   }

   /**
    * Holder-of-key proof compares only public keys, so a different certificate over the same key
    * still passes.
    */
   private void verifySslCerfificate(X509Certificate confirmationCertificate,
         HttpServletRequest req) {
      X509Certificate sslCert = extractCertificate(req);
      PublicKey sslPublicKey = sslCert.getPublicKey();
      PublicKey samlPublicKey = confirmationCertificate.getPublicKey();
      if (!sslPublicKey.equals(samlPublicKey)) {
         throw new AuthException(
               "The certificate used for the SSL is different "
                     + "from the certificate in the provided SAML.");
      }
      LOGGER.trace("SSL certificate successfully validated.");
   }

   private SamlToken handleNotSignedRequest(final HttpServletRequest req,
         String[] authHeaders) {
      try {
         Map<String, String> authMap = createAuthValueMap(authHeaders);
         String token = authMap.get(TOKEN_PARAMETER_NAME);
         // The token may be absent, giving null; decompress returns null or blank input unchanged.
         String decompressedToken = compressUtils.decompress(token);
         SamlToken result = tokenFactory.parseToken(decompressedToken,
               trustedCertsCache);
         ConfirmationType confirmationType = result.getConfirmationType();
         LOGGER.trace("Token confirmation type is : {0}", confirmationType);
         // Bearer tokens need no proof of possession; every other confirmation type is checked as
         // holder-of-key against the TLS certificate.
         if (confirmationType == ConfirmationType.BEARER) {
            LOGGER.trace("Handling bearer token.");
            return result;
         } else {
            LOGGER.trace("Handling HoK over SSL.");
            verifySslCerfificate(result.getConfirmationCertificate(), req);
            return result;
         }

      } catch (InvalidTokenException e) {
         // Only InvalidTokenException becomes an AuthException here; other runtime exceptions pass
         // through unchanged.
         LOGGER.error(e, "Invalid token.");
         // We cannot set the challenge header here - this needs to be done in
         // the AsyncHandle
         throw new AuthException(e.getMessage(), e);
      }
   }

   private X509Certificate extractCertificate(HttpServletRequest req) {
      // The container puts the TLS client certificate chain into this request attribute; the
      // client's own certificate is the first entry.
      X509Certificate[] certs = (X509Certificate[]) req
            .getAttribute("javax.servlet.request.X509Certificate");

      // A null or empty chain means the connection had no client certificate, so a holder-of-key
      // token fails with AuthException.
      if (null != certs && certs.length > 0) {
         LOGGER.trace("SSL certificate found in the request.");
         return certs[0];
      } else {
         LOGGER.trace("Unable to find certificate in the request.");
         throw new AuthException(
               "No X.509 client certificate found in request for HoK token.");
      }
   }

}
