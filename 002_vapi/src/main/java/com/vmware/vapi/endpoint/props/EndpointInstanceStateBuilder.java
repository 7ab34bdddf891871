/*
 * Builds the endpoint's identity settings from the localProperties and keystores beans of the
 * state context and registers them there as endpointInstanceSettings. These settings hold the
 * instance id, solution user, key store, trust store, private key, certificate, node id and domain
 * id. On rebuild, freshly built settings are registered in the same way and compared by equals
 * with those in the active bean factory to report whether anything changed. Node and domain ids
 * come from the properties when present and otherwise from a VmAfClient. Missing key stores or
 * unresolvable ids surface as ConfigurationException.
 */
package com.vmware.vapi.endpoint.props;

import com.vmware.af.VmAfClient;
import com.vmware.af.VmAfClientNativeException;
import com.vmware.vapi.endpoint.common.KeystoreSettings;
import com.vmware.vapi.endpoint.config.CertificateUtil;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.config.PropertiesConfigurationHelper;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class EndpointInstanceStateBuilder implements StateBuilder {
    private static final Logger LOGGER = Logger.get(EndpointInstanceStateBuilder.class);

    private CertificateUtil certificateUtil;
    /**
     * Optional; when null, getNodeId and getDomainId each create a client for localhost on demand.
     */
    private VmAfClient afClient;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext) throws ConfigurationException {
        LOGGER.debug("buildInitial()");
        final EndpointInstanceSettings endpointSettings = createEndpointInstanceSettings(
                stateBeansContext.getBean("localProperties", Properties.class),
                (Map<String, KeystoreSettings>) stateBeansContext.getBean("keystores", Map.class));
        // Registered under the same name that rebuild later reads from the active factory, so the
        // two names must stay equal.
        stateBeansContext.getBeanFactory().registerSingleton("endpointInstanceSettings", endpointSettings);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext) throws Exception {
        LOGGER.debug("rebuild()");
        final EndpointInstanceSettings endpointSettings = createEndpointInstanceSettings(
                stateBeansContext.getBean("localProperties", Properties.class),
                (Map<String, KeystoreSettings>) stateBeansContext.getBean("keystores", Map.class));
        // The new settings are registered before the comparison, so the state context holds them
        // whether the result is NONE or CHANGED.
        stateBeansContext.getBeanFactory().registerSingleton("endpointInstanceSettings", endpointSettings);

        // Relies on EndpointInstanceSettings.equals: any difference it detects makes the result
        // CHANGED.
        EndpointInstanceSettings activeSettings = active.getBean("endpointInstanceSettings", EndpointInstanceSettings.class);
        if (activeSettings.equals(endpointSettings)) {
            LOGGER.debug("Endpoint settings not changed.");
            return RebuildResult.NONE;
        } else {
            LOGGER.debug("Endpoint settings changed.");
            return RebuildResult.CHANGED;
        }
    }

    @Override
    public String name() {
        return "endpoint-settings-builder";
    }

    /**
     * @param certificateUtil the certificateUtil to set
     */
    public void setCertificateUtil(CertificateUtil certificateUtil) {
        this.certificateUtil = certificateUtil;
    }

    /**
     * @param afClient the afClient to set
     */
    public void setAfClient(VmAfClient afClient) {
        this.afClient = afClient;
    }

    public EndpointInstanceSettings createEndpointInstanceSettings(Properties properties, Map<String, KeystoreSettings> keystores) throws ConfigurationException {
        final PropertiesConfigurationHelper helper = new PropertiesConfigurationHelper(properties);

        final String keystoreKey = helper.getEndpointKeystore();
        // The properties only name an entry of the keystores map; if that name has no entry, the
        // method fails here before any store is loaded.
        final KeystoreSettings endpointKs = keystores.get(keystoreKey);
        if (endpointKs == null) {
            LOGGER.error("Solution keystore {0} not found.", keystoreKey);
            throw new ConfigurationException("Solution keystore not found.");
        }
        final KeyStore keyStore = loadJavaKeystore(endpointKs);

        // The trust store is looked up the same way, but only after the key store has already been
        // loaded.
        final String trustStoreKey = helper.getEndpointTrustStore();
        final KeystoreSettings endpointTs = keystores.get(trustStoreKey);
        if (endpointTs == null) {
            LOGGER.error("Solution trust store {0} not found.", trustStoreKey);
            throw new ConfigurationException("Solution trust store not found.");
        }
        final KeyStore trustStore = loadJavaKeystore(endpointTs);

        final EndpointInstanceSettings endpointSettings = createFromProperties(helper, keyStore, trustStore);
        LOGGER.debug("Endpoint settings {0}", endpointSettings);
        return endpointSettings;
    }

    private EndpointInstanceSettings createFromProperties(PropertiesConfigurationHelper helper, KeyStore keyStore,
            KeyStore trustStore) throws ConfigurationException {
        final EndpointInstanceSettings endpointSettings = new EndpointInstanceSettings();
        endpointSettings.setInstanceId(helper.getEndpointInstanceId());
        endpointSettings.setSolutionUserName(helper.getEndpointSolutionUser());

        endpointSettings.setJavaKeystore(keyStore);
        endpointSettings.setTrustStore(trustStore);

        final String keyAlias = helper.getEndpointKeyAlias();
        final String endpointKeyPass = helper.getEndpointKeyPass();
        // A missing key password is passed on as null rather than as an empty array.
        final char[] keyPassword = (endpointKeyPass == null) ? null : endpointKeyPass.toCharArray();
        // The private key and the certificate are both read from the key store under the same
        // alias.
        final PrivateKey privateKey = certificateUtil.getPrivateKey(keyStore, keyAlias, keyPassword);
        endpointSettings.setPrivateKey(privateKey);

        final X509Certificate certificate = certificateUtil.getCertificate(keyStore, keyAlias);
        endpointSettings.setCertificate(certificate);

        // Node and domain ids are resolved last, so a failing lookup happens only after the key
        // material has been read.
        endpointSettings.setLduId(getNodeId(helper));
        endpointSettings.setDomainId(getDomainId(helper));

        return endpointSettings;
    }

    /**
     * Returns the node id for the current node.
     *
     * @return the node id
     * @throws ConfigurationException
     */
    private String getNodeId(PropertiesConfigurationHelper helper) throws ConfigurationException {
        String result = helper.getEndpointLduId();
        // A value from the properties takes precedence, and the client is contacted only when the
        // property is null.
        if (result == null) {
            try {
                // A client created here serves this single lookup and is not stored in afClient.
                final VmAfClient afd = (afClient != null) ? afClient : new VmAfClient("localhost");
                result = afd.getLDU();
            } catch (VmAfClientNativeException e) {
                LOGGER.warn("Failed to determine the node id");
                throw new ConfigurationException("Cannot determine the node id from confiugration file or AFD.");
            }
        }
        return result;
    }

    /**
     * Returns the domain id for the current node.
     *
     * @return the domain id
     * @throws ConfigurationException
     */
    private String getDomainId(PropertiesConfigurationHelper helper) throws ConfigurationException {
        String result = helper.getEndpointDomainId();
        // Same order as getNodeId: the property first, then the injected client or a new localhost
        // client.
        if (result == null) {
            try {
                final VmAfClient afd = (afClient != null) ? afClient : new VmAfClient("localhost");
                result = afd.getDomainID();
            } catch (VmAfClientNativeException e) {
                LOGGER.warn("Failed to determine the domain id");
                throw new ConfigurationException("Cannot determine the domain id from confiugration file or AFD.");
            }
        }
        return result;
    }

    private KeyStore loadJavaKeystore(KeystoreSettings endpointKs) {
        LOGGER.debug("Loading {0}", endpointKs);
        // Loading is delegated to CertificateUtil with the settings taken from the keystores map.
        return certificateUtil.loadKeystore(endpointKs);
    }
}
