/*
 * Holds one endpoint instance's identity and key material in mutable fields set through setters,
 * and defines value equality over them. equals compares the plain fields with Objects.equals and
 * compares the two keystores by the alias-to-certificate maps that certificates builds. hashCode
 * hashes only a subset of those fields, so equal objects always hash alike. toString prints only
 * the ids and names.
 */
package com.vmware.vapi.endpoint.props;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The endpoint instance: its id, solution user, keystore with the solution key and
 * certificate, trust store, node (ldu) and domain ids. Two settings are equal when these
 * values are; keystores are compared by their certificates.
 */
public class EndpointInstanceSettings {

    private String instanceId;
    private String solutionUserName;
    /**
     * Has a setter but no getter, and is read only in equals, through its certificates.
     */
    private KeyStore javaKeystore;
    private KeyStore trustStore;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private String lduId;
    private String domainId;

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getSolutionUserName() {
        return solutionUserName;
    }

    public void setSolutionUserName(String solutionUserName) {
        this.solutionUserName = solutionUserName;
    }

    public void setJavaKeystore(KeyStore javaKeystore) {
        this.javaKeystore = javaKeystore;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getLduId() {
        return lduId;
    }

    public void setLduId(String lduId) {
        this.lduId = lduId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    @Override
    public int hashCode() {
        // The private key and both keystores are left out, which keeps the contract because equals
        // still checks every field hashed here.
        return Objects.hash(instanceId, solutionUserName, certificate, lduId, domainId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // instance.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EndpointInstanceSettings other = (EndpointInstanceSettings) obj;
        // The field checks come first, so the keystore maps are built only when all of them match,
        // because && stops at the first false.
        return Objects.equals(instanceId, other.instanceId)
                && Objects.equals(solutionUserName, other.solutionUserName)
                && Objects.equals(privateKey, other.privateKey)
                && Objects.equals(certificate, other.certificate)
                && Objects.equals(lduId, other.lduId)
                && Objects.equals(domainId, other.domainId)
                && certificates(javaKeystore).equals(certificates(other.javaKeystore))
                && certificates(trustStore).equals(certificates(other.trustStore));
    }

    /**
     * Turns a keystore into a map from each alias to its certificate. A null store gives an empty
     * map, so a null keystore equals a loaded store with no entries.
     */
    private static Map<String, Certificate> certificates(KeyStore store) {
        if (store == null) {
            return Collections.emptyMap();
        }
        Map<String, Certificate> result = new HashMap<>();
        try {
            for (String alias : Collections.list(store.aliases())) {
                result.put(alias, store.getCertificate(alias));
            }
        } catch (KeyStoreException e) {
            // KeyStore throws this when the store was never loaded. It is rethrown unchecked, so
            // equals itself can throw on such a store.
            throw new IllegalStateException(e);
        }
        return result;
    }

    @Override
    public String toString() {
        return "EndpointInstanceSettings [instanceId=" + instanceId + ", solutionUserName="
                + solutionUserName + ", lduId=" + lduId + ", domainId=" + domainId + "]";
    }
}
