/* Stand-in for the maker's API runtime (API metadata): only what this project calls. */
package com.vmware.vapi.metadata;

/**
 * The fingerprint of a component's metadata; it changes when the metadata changes.
 */
public class FingerprintResult {

   private final String fingerprint;

   public FingerprintResult(String fingerprint) {
      this.fingerprint = fingerprint;
   }

   public String getFingerprint() {
      return fingerprint;
   }

   @Override
   public String toString() {
      return fingerprint;
   }
}
