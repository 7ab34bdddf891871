/*
 * Starts the context from StandaloneClient and checks the standalone solution user. Its owner id,
 * its certificate's subject and its token's subject and confirmation certificate must all match
 * the keystore entry. A certificate alias with no keystore entry must surface as
 * SolutionUserConfigException.
 */
package com.vmware.vsphere.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.exceptions.SolutionUserConfigException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The solution user standalone: its keystore entry, and its token from the stand-in STS. */
public class SolutionUserStandaloneImplTest {
   @RegisterExtension
   final StandaloneClient client = new StandaloneClient();

   @Test
   public void theSolutionUserSignsInWithItsKeystoreEntry() throws Exception {
      SolutionUser user = client.start().getBean(SolutionUser.class);

      assertEquals(StandaloneClient.OWNER, user.getOwnerId());
      // keytool was given exactly this distinguished name with -dname when the keystore was
      // generated.
      assertEquals("CN=" + StandaloneClient.OWNER, user.getCertificate().getSubjectX500Principal().getName());
      SamlToken token = user.getSamlToken();
      assertEquals(StandaloneClient.OWNER, token.getSubject().getName());
      assertEquals(user.getCertificate(), token.getConfirmationCertificate());
   }

   @Test
   public void anAliasWithoutEntryIsAConfigurationError() throws Exception {
      // Set before start(), because start() builds the beans from the settings as they are at that
      // moment.
      client.settings.setProperty("certificate.alias", "no-such-alias");
      SolutionUser user = client.start().getBean(SolutionUser.class);

      // start() returned normally, so the missing entry is reported on first use of the user and
      // not while the context starts.
      assertThrows(SolutionUserConfigException.class, user::getOwnerId);
   }
}
