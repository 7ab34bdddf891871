/*
 * Plugs a SAML token policy into the servlet helper; its check has an empty body and never throws
 * the policy exception.
 */
package com.vmware.vapi.endpoint.health;

import com.vmware.cis.cm.common.endpoint.ServletHelper;
import com.vmware.vim.sso.client.SamlToken;

public class CmSamlTokenPolicy implements ServletHelper.SamlTokenPolicy {

    public CmSamlTokenPolicy() {

    }

    @Override
    public void verifySamlToken(final SamlToken token) throws ServletHelper.SamlTokenPolicyException {
        // Accepts every token.
    }
}
