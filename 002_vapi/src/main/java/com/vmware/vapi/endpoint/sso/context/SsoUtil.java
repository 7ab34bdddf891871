package com.vmware.vapi.endpoint.sso.context;

import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

/**
 * Utility class for common setup tasks when creating the
 * {@linkplain SecurityTokenService} object and its dependencies.
 */
public class SsoUtil {

    /**
     * This stays null unless setExecutor is called. It is handed to the STS config unchanged.
     */
    private ExecutorService executor;

    /**
     * Initializes a STS service object
     *
     * @param stsUrl STS URL to connect
     * @param sslTrust SSL trust stores used for HTTP over SSL
     * @param solutionCert solution users' certificate for Holder of Key
     * @param solutionPk solution user's private key for Holder of Key
     * @return a configured STS service object
     * @throws ConfigurationException on configuration errors
     */
    public SecurityTokenService createStsService(URL stsUrl,
            X509Certificate[] sslTrust,
            X509Certificate solutionCert,
            PrivateKey solutionPk) throws ConfigurationException {
        SecurityTokenServiceConfig.ConnectionConfig stsSslConnectionConfig =
                createSslConnectionConfig(stsUrl, sslTrust);
        SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig =
                createHolderOfKeyConfig(solutionCert, solutionPk);

        // The executor goes in as set; the second argument is always null.
        SecurityTokenServiceConfig stsConfig =
                new SecurityTokenServiceConfig(stsSslConnectionConfig,
                        null,
                        executor,
                        holderOfKeyConfig);

        return DefaultSecurityTokenServiceFactory.getSecurityTokenService(stsConfig);
    }

    /**
     * Initializes a STS service object
     *
     * @param stsUrl STS URL to connect
     * @param trustStore SSL trust stores used for HTTP over SSL
     * @param solutionCert solution users' certificate for Holder of Key
     * @param solutionPk solution user's private key for Holder of Key
     * @return a configured STS service object
     * @throws ConfigurationException on configuration errors
     */
    public SecurityTokenService createStsService(URL stsUrl,
            KeyStore trustStore,
            X509Certificate solutionCert,
            PrivateKey solutionPk) throws ConfigurationException {
        // Only X.509 trusted-certificate entries become SSL trust. Other entries are skipped
        // without error.
        X509Certificate[] stsSslTrust = extractCertificates(trustStore);
        return createStsService(stsUrl, stsSslTrust, solutionCert, solutionPk);
    }

    /**
     * Extracts X.509 certificates as an array from the given keystore.
     *
     * @param trustStore SSL trust stores used for HTTP over SSL
     * @return an array of X.509 certificates
     * @throws ConfigurationException in case of an error while reading the
     * key store.
     */
    public X509Certificate[] extractCertificates(KeyStore trustStore)
            throws ConfigurationException {
        // Aliases are kept in keystore enumeration order.
        LinkedList<X509Certificate> certs = new LinkedList<>();
        try {
            Enumeration<String> aliases = trustStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!trustStore.isCertificateEntry(alias)) {
                    continue;
                }
                // No protection parameter is given, since trusted certificate entries need no
                // password.
                Entry entry = trustStore.getEntry(alias, null);
                if (entry instanceof TrustedCertificateEntry) {
                    Certificate cert = ((TrustedCertificateEntry) entry).getTrustedCertificate();
                    if (cert instanceof X509Certificate) {
                        certs.add((X509Certificate) cert);
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new ConfigurationException("Cannot initialize STS SSL trust certificate settings", e);
        }
        // An empty or certificate-free store yields an empty array, never null.
        X509Certificate[] stsSslTrust = certs.toArray(new X509Certificate[certs.size()]);
        return stsSslTrust;
    }

    /**
     * Sets an executor service
     *
     * @param executor the executor service
     */
    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Package-private so that it can be overridden. The third argument is always null.
     */
    SecurityTokenServiceConfig.HolderOfKeyConfig createHolderOfKeyConfig(X509Certificate solutionCert, PrivateKey solutionPk) {
        return new SecurityTokenServiceConfig.HolderOfKeyConfig(solutionPk, solutionCert, null);
    }

    SecurityTokenServiceConfig.ConnectionConfig createSslConnectionConfig(URL stsUrl, X509Certificate[] sslTrust) throws ConfigurationException {
        return new SecurityTokenServiceConfig.ConnectionConfig(stsUrl, sslTrust, null);
    }
}
