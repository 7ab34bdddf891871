/* Stand-in for the management server's sign-in services (STS, SSO admin) and lookup service,
 * which are not rebuilt: they answer from the stand-in's users and its own key and addresses. */
package standin.mgmt;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.lookup.client.constants.EndpointTypes;
import com.vmware.vim.lookup.client.constants.ServiceTypes;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;
import com.vmware.vim.sso.client.impl.SamlTokenImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * STS: tokens for a user's password, for a solution user's certificate (proved by a signature
 * made with its key within the clock tolerance), for a valid token, renewed and validated; all
 * signed with the key of the shipped keystore. SSO admin: that key's certificate. Lookup: the
 * registrations of this server's own sign-in and management endpoints. Login by token accepts a
 * token this STS signed.
 */
final class SsoHandlers {
   private static final String KEYSTORE = "/standin/mgmt/sts.p12";
   private static final char[] KEYSTORE_PASSWORD = "standin-sts".toCharArray();
   private static final String KEY_ALIAS = "sts";
   private static final long CLOCK_TOLERANCE_SEC = 600;
   private static final String DOMAIN = "standin.local";

   static final String STS_PATH = "/sts/STSService";
   static final String ADMIN_PATH = "/sso-adminserver/sdk";
   static final String LOOKUP_PATH = "/lookupservice/sdk";

   private final PrivateKey key;
   private final X509Certificate certificate;

   private SsoHandlers() throws IOException {
      try (InputStream in = SsoHandlers.class.getResourceAsStream(KEYSTORE)) {
         KeyStore ks = KeyStore.getInstance("PKCS12");
         ks.load(in, KEYSTORE_PASSWORD);
         key = (PrivateKey) ks.getKey(KEY_ALIAS, KEYSTORE_PASSWORD);
         certificate = (X509Certificate) ks.getCertificate(KEY_ALIAS);
      } catch (GeneralSecurityException e) {
         throw new IOException("Cannot read the STS keystore", e);
      }
   }

   static void register(ManagementServer ms, Dispatcher d) throws IOException {
      SsoHandlers sso = new SsoHandlers();
      ms.inventory.addService("SecurityTokenService", "STS");
      ms.inventory.addService("SsoAdminServerConfigurator", "ServerConfigurator");
      ms.inventory.addService("ServiceRegistration", "ServiceRegistration");
      d.onWithoutSession("SecurityTokenService", "acquireToken", sso::acquireToken);
      d.onWithoutSession("SecurityTokenService", "acquireTokenByCertificate", sso::acquireTokenByCertificate);
      d.onWithoutSession("SecurityTokenService", "acquireTokenByToken",
            c -> {
               SamlTokenImpl token = sso.valid((String) c.arg(0));
               return sso.issue(token.getSubject(), (TokenSpec) c.arg(1), token.getConfirmationCertificate());
            });
      d.onWithoutSession("SecurityTokenService", "renewToken", sso::renewToken);
      d.onWithoutSession("SecurityTokenService", "validateToken", c -> {
         try {
            sso.valid((String) c.arg(0));
            return Boolean.TRUE;
         } catch (InvalidTokenException e) {
            return Boolean.FALSE;
         }
      });
      d.onWithoutSession("SsoAdminServerConfigurator", "getIssuersCertificates",
            c -> new ArrayList<>(Collections.singletonList(sso.certificate)));
      d.onWithoutSession("ServiceRegistration", "list",
            c -> list(c.ms, (ServiceRegistration.Filter) c.arg(0), sso.certificate));
      d.onWithoutSession("SessionManager", "loginByToken", c -> {
         SamlTokenImpl token;
         try {
            token = sso.valid(c.token);
         } catch (InvalidTokenException e) {
            throw new InvalidLogin();
         }
         c.opened = c.ms.sessions.open(token.getSubject().toString());
         return SessionHandlers.userSession(c.opened);
      });
   }

   private Object acquireToken(Dispatcher.Call c) throws GeneralSecurityException, SsoException {
      String user = (String) c.arg(0);
      if (!c.ms.inventory.checkPassword(user, (String) c.arg(1))) {
         throw new TokenRequestRejectedException("Invalid credentials for " + user);
      }
      // A user name without @ gets the fixed domain standin.local in this stub, whereas the real
      // STS places it in the server's own default SSO domain.
      int at = user.lastIndexOf('@');
      PrincipalId subject = at < 0 ? new PrincipalId(user, DOMAIN)
            : new PrincipalId(user.substring(0, at), user.substring(at + 1));
      return issue(subject, (TokenSpec) c.arg(2), null);
   }

   /**
    * A solution user's token: the certificate names a solution user of the inventory (its common
    * name), and its holder proves it by signing the time. With an act-as token in the delegation
    * spec, the token is for that token's subject.
    */
   private Object acquireTokenByCertificate(Dispatcher.Call c) throws GeneralSecurityException, SsoException {
      X509Certificate holder = (X509Certificate) c.arg(1);
      long time = (Long) c.arg(2);
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(holder.getPublicKey());
      // This stub accepts a certificate's holder when it signs the text
      // acquireTokenByCertificate|time with the certificate's key and the time lies within ten
      // minutes of now; the real STS instead checks the signature on the WS-Trust request itself.
      verifier.update(("acquireTokenByCertificate|" + time).getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify((byte[]) c.arg(3))
            || Math.abs(System.currentTimeMillis() - time) > CLOCK_TOLERANCE_SEC * 1000) {
         throw new TokenRequestRejectedException("The request is not signed by the certificate's key");
      }
      holder.checkValidity();
      String name = holder.getSubjectX500Principal().getName();
      for (String part : name.split(",")) {
         if (part.trim().startsWith("CN=")) {
            name = part.trim().substring(3);
         }
      }
      if (!c.ms.inventory.isSolutionUser(name)) {
         throw new TokenRequestRejectedException("No solution user " + name);
      }
      TokenSpec spec = (TokenSpec) c.arg(0);
      String actAs = spec.getDelegationSpec() == null ? null : spec.getDelegationSpec().getActAsTokenXml();
      // Acting as another token's subject: that token must be valid, and the holder signs for it.
      PrincipalId subject = actAs == null ? new PrincipalId(name, DOMAIN) : valid(actAs).getSubject();
      return issue(subject, spec, holder);
   }

   private Object renewToken(Dispatcher.Call c) throws GeneralSecurityException, SsoException {
      SamlTokenImpl token = valid((String) c.arg(0));
      if (!token.isRenewable()) {
         throw new TokenRequestRejectedException("The token is not renewable");
      }
      long lifetimeSec = (Long) c.arg(1);
      return SamlTokenImpl.issue(token.getSubject(), new Date(),
            new Date(System.currentTimeMillis() + lifetimeSec * 1000), token.isDelegable(), true,
            token.getConfirmationCertificate(), key).toXml();
   }

   /** A new token; holder-of-key when the holder's certificate is known and the spec allows. */
   private String issue(PrincipalId subject, TokenSpec spec, X509Certificate holder) {
      long now = System.currentTimeMillis();
      try {
         return SamlTokenImpl.issue(subject, new Date(now), new Date(now + spec.getTokenLifetime() * 1000),
               spec.getDelegationSpec() != null && spec.getDelegationSpec().isDelegable(), spec.isRenewable(),
               spec.getConfirmation() == TokenSpec.Confirmation.NONE ? null : holder, key).toXml();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot sign a token", e);
      }
   }

   /** A token's XML, checked to be signed by this STS and valid now. */
   private SamlTokenImpl valid(String xml) throws InvalidTokenException {
      if (xml == null) {
         throw new InvalidTokenException("No token");
      }
      SamlTokenImpl token = SamlTokenImpl.parse(xml);
      token.verify(new X509Certificate[] { certificate }, CLOCK_TOLERANCE_SEC);
      return token;
   }

   /**
    * This server's registrations that match the filter's service type, endpoint type and node;
    * each endpoint trusts this server's certificate (Base64 of its DER form).
    */
   private static ServiceRegistration.Info[] list(ManagementServer ms, ServiceRegistration.Filter filter,
         X509Certificate certificate) throws GeneralSecurityException {
      // The lookup service here lists a fixed set, built on each call from this server's port, all
      // on node localhost with plain http URLs; the real lookup service lists the services that
      // registered with it, on their own nodes.
      String base = "http://localhost:" + ms.getPort();
      List<ServiceRegistration.Info> all = new ArrayList<>();
      all.add(registration("sso", ServiceTypes.SSO,
            endpoint(base + STS_PATH, EndpointTypes.SSO_STS),
            endpoint(base + ADMIN_PATH, EndpointTypes.SSO_ADMIN)));
      all.add(registration("vcenterserver", new ServiceRegistration.ServiceType("com.vmware.cis", "vcenterserver"),
            endpoint(base + "/sdk", new ServiceRegistration.EndpointType("vmomi", "com.vmware.vim")),
            ProviderServices.endpoint(base)));
      all.add(TelemetryServlet.registration(base));
      List<ServiceRegistration.Info> result = new ArrayList<>();
      // Every endpoint here trusts the STS certificate, whereas real registrations carry each
      // endpoint's own server certificate.
      String trust = Base64.getEncoder().encodeToString(certificate.getEncoded());
      for (ServiceRegistration.Info info : all) {
         for (ServiceRegistration.Endpoint e : info.getServiceEndpoints()) {
            e.setSslTrust(new String[] { trust });
         }
         if (matches(info, filter)) {
            result.add(info);
         }
      }
      return result.toArray(new ServiceRegistration.Info[0]);
   }

   private static boolean matches(ServiceRegistration.Info info, ServiceRegistration.Filter filter) {
      if (filter == null) {
         return true;
      }
      ServiceRegistration.ServiceType type = filter.getServiceType();
      if (type != null && (type.getProduct() != null && !type.getProduct().equals(info.getServiceType().getProduct())
            || type.getType() != null && !type.getType().equals(info.getServiceType().getType()))) {
         return false;
      }
      if (filter.getNodeId() != null && !filter.getNodeId().equals(info.getNodeId())) {
         return false;
      }
      ServiceRegistration.EndpointType wanted = filter.getEndpointType();
      if (wanted == null) {
         return true;
      }
      for (ServiceRegistration.Endpoint e : info.getServiceEndpoints()) {
         // an empty protocol or type matches any
         if ((wanted.getProtocol() == null || wanted.getProtocol().isEmpty()
               || wanted.getProtocol().equals(e.getEndpointType().getProtocol()))
               && (wanted.getType() == null || wanted.getType().isEmpty()
               || Objects.equals(wanted.getType(), e.getEndpointType().getType()))) {
            return true;
         }
      }
      return false;
   }

   static ServiceRegistration.Info registration(String id, ServiceRegistration.ServiceType type,
         ServiceRegistration.Endpoint... endpoints) {
      ServiceRegistration.Info info = new ServiceRegistration.Info();
      info.setServiceId(id);
      info.setNodeId("localhost");
      info.setServiceType(type);
      info.setServiceEndpoints(endpoints);
      return info;
   }

   static ServiceRegistration.Endpoint endpoint(String url, ServiceRegistration.EndpointType type) {
      ServiceRegistration.Endpoint endpoint = new ServiceRegistration.Endpoint();
      endpoint.setUrl(URI.create(url));
      endpoint.setEndpointType(type);
      return endpoint;
   }
}
