/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.vmomi.client.impl.ClientImpl;
import com.vmware.vim.vmomi.client.impl.StubCall;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * The STS client. Each method is one call in the vmomi stand-in's wire format (see
 * {@link StubCall}) to the STS URL, with type "SecurityTokenService", id "STS", the method name
 * and these arguments:
 * <ul>
 * <li>acquireToken: username, password, TokenSpec;</li>
 * <li>acquireTokenByCertificate: TokenSpec, the holder-of-key X509Certificate, the signing time
 * (Long, epoch ms) and a SHA256withRSA signature (byte[]) of "acquireTokenByCertificate|&lt;time&gt;"
 * made with the holder-of-key private key;</li>
 * <li>acquireTokenByToken: the token's XML, TokenSpec;</li>
 * <li>renewToken: the token's XML, the lifetime in seconds (Long);</li>
 * <li>validateToken: the token's XML.</li>
 * </ul>
 * Tokens come back as their XML ({@link SamlTokenImpl}), validation as a Boolean; faults are the
 * SSO exceptions.
 */
public class SecurityTokenServiceImpl implements SecurityTokenService {
   private final SecurityTokenServiceConfig config;
   private final ClientImpl client;

   public SecurityTokenServiceImpl(SecurityTokenServiceConfig config) {
      this.config = config;
      try {
         this.client = new ClientImpl(config.getConnectionConfig().getUrl().toURI(),
               SsoConnections.clientConfiguration(config.getConnectionConfig().getTrustedRootCertificates()));
      } catch (java.net.URISyntaxException e) {
         throw new IllegalArgumentException(e);
      }
   }

   @Override
   public SamlToken acquireToken(String username, String password, TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      return token(call("acquireToken", username, password, tokenSpec));
   }

   @Override
   public SamlToken acquireTokenByCertificate(TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      SecurityTokenServiceConfig.HolderOfKeyConfig hok = config.getHolderOfKeyConfig();
      if (hok == null) {
         throw new IllegalStateException("No holder-of-key configuration");
      }
      long now = System.currentTimeMillis();
      try {
         Signature signer = Signature.getInstance("SHA256withRSA");
         signer.initSign(hok.getPrivateKey());
         signer.update(("acquireTokenByCertificate|" + now).getBytes(StandardCharsets.UTF_8));
         return token(call("acquireTokenByCertificate", tokenSpec, hok.getCertificate(), now, signer.sign()));
      } catch (GeneralSecurityException e) {
         throw new ServerSecurityException("Cannot sign the request: " + e.getMessage(), e);
      }
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      return token(call("acquireTokenByToken", token.toXml(), tokenSpec));
   }

   @Override
   public SamlToken renewToken(SamlToken token, long tokenLifetimeSec)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      return token(call("renewToken", token.toXml(), tokenLifetimeSec));
   }

   @Override
   public boolean validateToken(SamlToken token)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      return (Boolean) call("validateToken", token.toXml());
   }

   /** Reads the returned token, checking its signature when signing certificates are known. */
   private SamlToken token(Object xml)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      SamlTokenImpl token = SamlTokenImpl.parse((String) xml);
      if (config.getSigningCertificates() != null && config.getSigningCertificates().length > 0) {
         token.verify(config.getSigningCertificates(), 600);
      }
      return token;
   }

   private Object call(String method, Object... args)
         throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      StubCall call = new StubCall();
      call.type = "SecurityTokenService";
      call.id = "STS";
      call.method = method;
      call.args = args;
      try {
         return SsoConnections.send(client, call);
      } catch (InvalidTokenException | TokenRequestRejectedException | CertificateValidationException e) {
         throw e;
      } catch (SsoException e) {
         throw new ServerSecurityException(e.getMessage(), e);
      }
   }
}
