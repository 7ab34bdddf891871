/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client.impl;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The stand-in's token format, shared by this client and the stand-in STS that signs tokens:
 * <pre>
 * &lt;saml2:Assertion xmlns:saml2="urn:oasis:names:tc:SAML:2.0:assertion" ID="_..."
 *    Subject="name@domain" NotBefore="&lt;epoch ms&gt;" NotOnOrAfter="&lt;epoch ms&gt;"
 *    Confirmation="BEARER|HOLDER_OF_KEY" Delegable="true|false" Renewable="true|false"
 *    ConfirmationCertificate="&lt;base64 DER of the holder's certificate, holder-of-key only&gt;"
 *    Signature="&lt;base64 SHA256withRSA by the STS key over the other attribute values joined by
 *    '|', in this order, the certificate as "" when absent&gt;"/&gt;
 * </pre>
 */
public class SamlTokenImpl implements SamlToken {
   private static final String NS = "urn:oasis:names:tc:SAML:2.0:assertion";
   private static final String ALGORITHM = "SHA256withRSA";

   private final String id;
   private final PrincipalId subject;
   private final Date startTime;
   private final Date expirationTime;
   private final ConfirmationType confirmationType;
   private final boolean delegable;
   private final boolean renewable;
   private final X509Certificate confirmationCertificate;
   private final String signature;

   private SamlTokenImpl(String id, PrincipalId subject, Date startTime, Date expirationTime,
         ConfirmationType confirmationType, boolean delegable, boolean renewable,
         X509Certificate confirmationCertificate, String signature) {
      this.id = id;
      this.subject = subject;
      this.startTime = startTime;
      this.expirationTime = expirationTime;
      this.confirmationType = confirmationType;
      this.delegable = delegable;
      this.renewable = renewable;
      this.confirmationCertificate = confirmationCertificate;
      this.signature = signature;
   }

   /**
    * Issues a new token signed with the STS key; a holder-of-key token names the holder's
    * certificate, a bearer token none.
    */
   public static SamlTokenImpl issue(PrincipalId subject, Date startTime, Date expirationTime,
         boolean delegable, boolean renewable, X509Certificate holderCertificate, PrivateKey stsKey)
         throws GeneralSecurityException {
      ConfirmationType type = holderCertificate == null ? ConfirmationType.BEARER : ConfirmationType.HOLDER_OF_KEY;
      SamlTokenImpl unsigned = new SamlTokenImpl("_" + UUID.randomUUID(), subject, startTime,
            expirationTime, type, delegable, renewable, holderCertificate, null);
      Signature signer = Signature.getInstance(ALGORITHM);
      signer.initSign(stsKey);
      signer.update(unsigned.signedContent());
      return new SamlTokenImpl(unsigned.id, subject, startTime, expirationTime, type,
            delegable, renewable, holderCertificate, Base64.getEncoder().encodeToString(signer.sign()));
   }

   /** Reads a token's XML; the signature is not checked here (see {@link #verify}). */
   public static SamlTokenImpl parse(String xml) throws InvalidTokenException {
      try {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         dbf.setNamespaceAware(true);
         Element e = dbf.newDocumentBuilder()
               .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
         if (!NS.equals(e.getNamespaceURI()) || !"Assertion".equals(e.getLocalName())) {
            throw new InvalidTokenException("Not a SAML assertion");
         }
         String subject = e.getAttribute("Subject");
         int at = subject.lastIndexOf('@');
         X509Certificate holder = null;
         if (e.hasAttribute("ConfirmationCertificate")) {
            holder = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                  new ByteArrayInputStream(Base64.getDecoder().decode(e.getAttribute("ConfirmationCertificate"))));
         }
         return new SamlTokenImpl(e.getAttribute("ID"),
               new PrincipalId(subject.substring(0, at), subject.substring(at + 1)),
               new Date(Long.parseLong(e.getAttribute("NotBefore"))),
               new Date(Long.parseLong(e.getAttribute("NotOnOrAfter"))),
               ConfirmationType.valueOf(e.getAttribute("Confirmation")),
               Boolean.parseBoolean(e.getAttribute("Delegable")),
               Boolean.parseBoolean(e.getAttribute("Renewable")), holder, e.getAttribute("Signature"));
         } catch (InvalidTokenException ex) {
         throw ex;
      } catch (Exception ex) {
         throw new InvalidTokenException("Malformed token: " + ex.getMessage(), ex);
      }
   }

   /**
    * Checks that one of the certificates signed the token and that it holds now, give or take
    * {@code clockToleranceSec}.
    */
   public void verify(X509Certificate[] trustedCerts, long clockToleranceSec) throws InvalidTokenException {
      // In this stub the signature is a SHA256withRSA value over the attribute values joined by
      // '|'. It is not an enveloped XML Signature as SAML 2.0 uses, so a token signed by a real
      // STS would not verify here.
      boolean signed = false;
      for (X509Certificate cert : trustedCerts == null ? new X509Certificate[0] : trustedCerts) {
         try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(signedContent());
            if (verifier.verify(Base64.getDecoder().decode(signature))) {
               signed = true;
               break;
            }
         } catch (GeneralSecurityException | IllegalArgumentException e) {
            // try the next certificate
         }
      }
      if (!signed) {
         throw new InvalidTokenException("Token signature is not trusted");
      }
      long now = System.currentTimeMillis();
      long tolerance = clockToleranceSec * 1000;
      if (now + tolerance < startTime.getTime() || now - tolerance >= expirationTime.getTime()) {
         throw new InvalidTokenException("Token is not valid at this time");
      }
   }

   private byte[] signedContent() {
      return String.join("|", id, subject.toString(), String.valueOf(startTime.getTime()),
            String.valueOf(expirationTime.getTime()), confirmationType.name(),
            String.valueOf(delegable), String.valueOf(renewable), encodedCertificate())
            .getBytes(StandardCharsets.UTF_8);
   }

   private String encodedCertificate() {
      try {
         return confirmationCertificate == null ? ""
               : Base64.getEncoder().encodeToString(confirmationCertificate.getEncoded());
      } catch (CertificateEncodingException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public PrincipalId getSubject() {
      return subject;
   }

   @Override
   public SubjectNameId getSubjectNameId() {
      return subject::toString;
   }

   @Override
   public Date getStartTime() {
      return startTime;
   }

   @Override
   public Date getExpirationTime() {
      return expirationTime;
   }

   @Override
   public ConfirmationType getConfirmationType() {
      return confirmationType;
   }

   @Override
   public X509Certificate getConfirmationCertificate() {
      return confirmationCertificate;
   }

   @Override
   public boolean isRenewable() {
      return renewable;
   }

   public boolean isDelegable() {
      return delegable;
   }

   @Override
   public String toXml() {
      // Writes the token as one empty element with attributes and epoch-millisecond times. A SAML
      // 2.0 assertion, as the standard defines it, carries Subject, Conditions and an XML
      // Signature as child elements, with xs:dateTime times. This output is therefore not a
      // standard assertion: it is meant for this stub's parse.
      return "<saml2:Assertion xmlns:saml2=\"" + NS + "\" ID=\"" + id + "\" Subject=\"" + xmlEscape(subject.toString())
            + "\" NotBefore=\"" + startTime.getTime() + "\" NotOnOrAfter=\"" + expirationTime.getTime()
            + "\" Confirmation=\"" + confirmationType.name() + "\" Delegable=\"" + delegable
            + "\" Renewable=\"" + renewable
            + (confirmationCertificate == null ? "" : "\" ConfirmationCertificate=\"" + encodedCertificate())
            + "\" Signature=\"" + signature + "\"/>";
   }

   private static String xmlEscape(String s) {
      return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof SamlTokenImpl && toXml().equals(((SamlTokenImpl) o).toXml());
   }

   @Override
   public int hashCode() {
      return toXml().hashCode();
   }

   @Override
   public String toString() {
      return "SamlToken(" + subject + ", " + confirmationType + ", until " + expirationTime + ")";
   }
}
