/*
 * Builds one Unauthenticated error that carries an authentication challenge string, and registers
 * it in a Spring bean factory both as "unauthenticatedException" and as its ErrorValue form,
 * "unauthenticatedErrorValue". buildInitial always creates a new one from the context. rebuild
 * reuses the active bean unless that bean is missing or the SSO settings have changed. The
 * challenge lists a Basic challenge first, then SIGN challenges built from the STS URL and trust
 * chain in the "ssoSettings" bean. The message text comes from the "localizableMessageFactory"
 * bean.
 */
package com.vmware.vapi.endpoint.auth;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.dsig.json.StsTrustChain;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.endpoint.sso.SsoSettings;
import com.vmware.vapi.state.StateBuilder;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unauthenticated;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A builder for an {@link Unauthenticated} exception that provides authentication
 * challenges that are used by the client to negotiate the authentication scheme
 */
public class UnauthenticatedExceptionBuilder implements StateBuilder {

    private final static Logger LOGGER = Logger.get(UnauthenticatedExceptionBuilder.class);

    @Override
    public void buildInitial(GenericApplicationContext ctxt) throws Exception {
        ConfigurableListableBeanFactory beanFactory = ctxt.getBeanFactory();

        Unauthenticated unauthenticated = createUnauthenticated(ctxt);
        publish(beanFactory, unauthenticated);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext newCtxt) throws Exception {
        Unauthenticated unauthenticated;

        // The condition short-circuits: when the old bean is absent, a new one is built without
        // comparing settings.
        if (!active.containsBean("unauthenticatedException") || needsRebuild(active, newCtxt)) {
            LOGGER.debug("Changes detected. Rebuilding.");
            unauthenticated = createUnauthenticated(newCtxt);
        } else {
            LOGGER.debug("Settings have not changed. Reusing existing bean.");
            unauthenticated = active.getBean("unauthenticatedException", Unauthenticated.class);
        }

        // The bean is registered in the new factory even when reused, because the new context does
        // not contain it yet.
        publish(newCtxt.getBeanFactory(), unauthenticated);

        return RebuildResult.NONE;
    }

    private void publish(ConfigurableListableBeanFactory beanFactory,
            Unauthenticated unauthenticated) {
        beanFactory.registerSingleton("unauthenticatedException", unauthenticated);

        // The error is also published in its data-value form, so consumers can look up either the
        // exception or the raw ErrorValue by name.
        ErrorValue unauthenticatedError = (ErrorValue) unauthenticated._getDataValue();
        beanFactory.registerSingleton("unauthenticatedErrorValue", unauthenticatedError);
    }

    protected boolean needsRebuild(BeanFactory active, GenericApplicationContext newCtxt) {
        SsoSettings oldSso = getSsoSettings(active);
        // Without old settings there is nothing to compare, so a rebuild is forced. When only the
        // new settings are missing, the answer is false and the old bean is kept.
        if (oldSso == null) {
            return true;
        }
        SsoSettings newSso = getSsoSettings(newCtxt);
        if (newSso == null) {
            LOGGER.warn("%s bean is not available.", "ssoSettings");
            return false;
        }
        // The decision depends entirely on SsoSettings.equals; a change it does not detect leaves
        // the old challenge in place.
        if (!oldSso.equals(newSso)) {
            return true;
        }
        return false;
    }

    @Override
    public String name() {
        return "authentication-challenge-builder";
    }

    private Unauthenticated createUnauthenticated(BeanFactory beans) {
        LocalizableMessageFactory factory = getLocalalizableMessageFactory(beans);
        SsoSettings ssoSettings = getSsoSettings(beans);

        AuthenticationChallenges challenges = createChallenges(ssoSettings);

        Unauthenticated unauthenticated = new Unauthenticated();
        // Example with two trusted certificates: Basic realm="VAPI endpoint",SIGN
        // realm=<hex1>,service="VAPI endpoint",sts="<url>",SIGN realm=<hex2>,service="VAPI
        // endpoint",sts="<url>".
        unauthenticated.setChallenge(challenges.toString());
        unauthenticated.setMessages(Arrays.asList(
                (LocalizableMessage)
                        factory.getLocalizableMessage("com.vmware.vapi.endpoint.method.authentication.required")));

        return unauthenticated;
    }

    private AuthenticationChallenges createChallenges(SsoSettings ssoSettings) {
        AuthenticationChallenges challenges = new AuthenticationChallenges();

        // The same name serves as the Basic realm and as the service parameter of every SIGN
        // challenge.
        String serviceName = "VAPI endpoint";
        challenges.addBasicChallenge(serviceName);
        URL sts = ssoSettings.getStsExternalUrl();
        // If the trust chain is null or empty, addSignChallenges still adds one SIGN challenge,
        // without a realm.
        X509Certificate[] certs = ((StsTrustChain) ssoSettings.getTrustedCertificatesCache().get()).getStsTrustChain();
        challenges.addSignChallenges(sts, serviceName, certs);

        return challenges;
    }

    private SsoSettings getSsoSettings(BeanFactory beans) {
        // Returns null when the bean is absent, which needsRebuild treats as a signal to rebuild
        // or to keep the old bean.
        if (!beans.containsBean("ssoSettings")) {
            LOGGER.debug("%s bean is not available", "ssoSettings");
            return null;
        }
        return beans.getBean("ssoSettings", SsoSettings.class);
    }

    private LocalizableMessageFactory getLocalalizableMessageFactory(BeanFactory beans) {
        return beans.getBean("localizableMessageFactory", LocalizableMessageFactory.class);
    }
}
