/* Stand-in for the maker's SSO client library: only what this project calls. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.Date;

/** A token the STS signed: who it is for, how long it holds, and its XML form. */
public interface SamlToken {
   PrincipalId getSubject();

   SubjectNameId getSubjectNameId();

   Date getStartTime();

   Date getExpirationTime();

   ConfirmationType getConfirmationType();

   /** The holder's certificate of a holder-of-key token; null for a bearer token. */
   X509Certificate getConfirmationCertificate();

   boolean isRenewable();

   String toXml();

   /** The subject as the token names it ("name@domain"). */
   interface SubjectNameId {
      String getValue();
   }
}
