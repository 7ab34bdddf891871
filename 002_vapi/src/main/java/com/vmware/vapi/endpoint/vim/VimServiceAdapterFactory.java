package com.vmware.vapi.endpoint.vim;

import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.InvalidLocale;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.security.SignInfo;
import com.vmware.vim.vmomi.core.security.impl.SignInfoImpl;

import java.security.PrivateKey;

public class VimServiceAdapterFactory {
    private VlsiClientFactory vlsiClientFactory;
    private VimServiceInstanceContentAccessorFactory vimAccessorFactory;
    private Class<?> version;
    /**
     * Locale sent with the token login; vCenter may reject it with InvalidLocale.
     */
    private static final String LOCALE = "en_US";

    public VimServiceAdapterFactory(VlsiClientFactory vlsiClientFactory,
            VimServiceInstanceContentAccessorFactory vimAccessorFactory) {
        this.vlsiClientFactory = vlsiClientFactory;
        this.vimAccessorFactory = vimAccessorFactory;
    }

    /**
     * Creates VimServiceAdapter instance and logs in to vCenter with the
     * given private key and SAML SSO token.
     *
     * @param pk
     *            Private key.
     * @param samlToken
     *            SSO token.
     * @return new instance.
     * @throws InvalidLogin
     *             if the login is rejected.
     * @throws InvalidLocale
     *             if the locale is rejected.
     */
    public VimServiceAdapter createAuthenticated(PrivateKey pk,
            SamlToken samlToken)
            throws InvalidLogin, InvalidLocale {

        // Each call builds a new client and accessor; version stays null until setVersion is
        // called.
        Client client = vlsiClientFactory.createClient(version);
        boolean created = false;
        try {
            VimServiceInstanceContentAccessor vimAccessor =
                    vimAccessorFactory.create(client);

            SessionManager vcSessionManager = vimAccessor.getSessionManager();

            RequestContextImpl reqCtx = prepareSignInfo(pk, samlToken);
            // Sign info must be attached before loginByToken, which authenticates with the token and
            // private key.
            vimAccessor.setRequestContext(vcSessionManager, reqCtx);

            // Login to vCenter
            vcSessionManager.loginByToken(LOCALE);

            VimServiceAdapter vim = createVimServiceAdapter(client, vimAccessor,
                    vcSessionManager);
            created = true;
            return vim;
        } finally {
            if (!created) {
                client.shutdown();
            }
        }
    }

    VimServiceAdapter createVimServiceAdapter(Client client,
            VimServiceInstanceContentAccessor vimAccessor,
            SessionManager vcSessionManager) {
        VimServiceAdapter vim = new VimServiceAdapter(client, vimAccessor,
                vcSessionManager);
        return vim;
    }

    public void setVlsiClientFactory(VlsiClientFactory vlsiClientFactory) {
        this.vlsiClientFactory = vlsiClientFactory;
    }

    public void setVimAccessorFactory(VimServiceInstanceContentAccessorFactory vimAccessorFactory) {
        this.vimAccessorFactory = vimAccessorFactory;
    }

    public void setVersion(Class<?> version) {
        this.version = version;
    }

    /**
     * Populate sign info for the Virtual Center client
     *
     * @param pk
     *            Private key.
     * @param samlToken
     *            SSO token.
     * @return new instance.
     */
    RequestContextImpl prepareSignInfo(PrivateKey pk, SamlToken samlToken) {
        // A new context per call keeps the sign info of one login from reaching another.
        RequestContextImpl reqCtx = new RequestContextImpl();
        SignInfo signInfo = new SignInfoImpl(pk, samlToken);
        reqCtx.setSignInfo(signInfo);
        return reqCtx;
    }
}
