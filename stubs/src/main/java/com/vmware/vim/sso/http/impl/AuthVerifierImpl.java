/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.impl.SamlTokenImpl;
import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.AuthVerifier;
import com.vmware.vim.sso.http.Request;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Checks signed requests. The Authorization header (its lines joined by ", ") reads
 * {@code SIGN token="<base64 of the gzipped token XML>", nonce="<epoch ms>:<random>",
 * signature_alg="RSA-SHA256", signature="<base64>"}; a key given more than once has its values
 * joined. The signature is made with the token holder's private key over the lines: method,
 * request URI, host name, port, nonce, base64 SHA-256 of the body, joined by "\n". The token
 * must be a holder-of-key token signed by a trusted STS certificate, the signature must verify
 * with the token's confirmation certificate, and the nonce's time must lie within the maximum
 * request age (plus clock tolerance) of now.
 */
public class AuthVerifierImpl implements AuthVerifier {
   private static final Pattern PAIR = Pattern.compile("([a-z_]+)=\"([^\"]*)\"");

   private final X509Certificate[] trustedCertificates;
   private final int clockToleranceSec;
   private final int maxRequestAgeSec;

   public AuthVerifierImpl(X509Certificate[] trustedCertificates, int clockToleranceSec, int maxRequestAgeSec) {
      this.trustedCertificates = trustedCertificates;
      this.clockToleranceSec = clockToleranceSec;
      this.maxRequestAgeSec = maxRequestAgeSec;
   }

   @Override
   public SamlToken verifyToken(Request request, String[] authorizationHeaders) throws IOException {
      String header = String.join(", ", authorizationHeaders).trim();
      if (!header.startsWith("SIGN ")) {
         throw new AuthException("Not a signed request");
      }
      Map<String, String> values = new HashMap<>();
      Matcher m = PAIR.matcher(header);
      while (m.find()) {
         values.merge(m.group(1), m.group(2), String::concat);
      }
      String tokenText = values.get("token");
      String nonce = values.get("nonce");
      String signature = values.get("signature");
      if (tokenText == null || nonce == null || signature == null) {
         throw new AuthException("Signed request without token, nonce or signature");
      }
      SamlTokenImpl token;
      try {
         token = SamlTokenImpl.parse(gunzip(Base64.getDecoder().decode(tokenText)));
         token.verify(trustedCertificates, clockToleranceSec);
      } catch (InvalidTokenException | IllegalArgumentException e) {
         throw new AuthException(e.getMessage(), e);
      }
      if (token.getConfirmationType() != ConfirmationType.HOLDER_OF_KEY) {
         throw new AuthException("A signed request needs a holder-of-key token");
      }
      checkAge(nonce);
      String signed = String.join("\n", request.method().name(), request.requestURI(), request.hostName(),
            String.valueOf(request.port()), nonce, bodyDigest(request.payload()));
      try {
         Signature verifier = Signature.getInstance("SHA256withRSA");
         verifier.initVerify(token.getConfirmationCertificate().getPublicKey());
         verifier.update(signed.getBytes(StandardCharsets.UTF_8));
         if (!verifier.verify(Base64.getDecoder().decode(signature))) {
            throw new AuthException("Request signature does not verify");
         }
      } catch (GeneralSecurityException | IllegalArgumentException e) {
         throw new AuthException("Request signature does not verify", e);
      }
      return token;
   }

   private void checkAge(String nonce) {
      long signedAt;
      try {
         signedAt = Long.parseLong(nonce.split(":", 2)[0]);
      } catch (NumberFormatException e) {
         throw new AuthException("Bad nonce " + nonce);
      }
      long age = System.currentTimeMillis() - signedAt;
      if (age > (maxRequestAgeSec + clockToleranceSec) * 1000L || age < -clockToleranceSec * 1000L) {
         throw new AuthException("Request is too old or from the future");
      }
   }

   private static String gunzip(byte[] data) throws IOException {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private static String bodyDigest(InputStream body) throws IOException {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         return Base64.getEncoder().encodeToString(digest.digest(body == null ? new byte[0] : body.readAllBytes()));
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException(e);
      }
   }
}
