/* Stand-in for the maker's directory-service (AFD) client: only what this project calls. */
package com.vmware.af;

/**
 * Client of the directory-service daemon of a host. No such daemon runs next to this program, so
 * every query fails with {@link VmAfClientNativeException}; the callers then use their configured
 * settings (e.g. "ls.url").
 */
public class VmAfClient {
   private final String host;

   public VmAfClient(String host) {
      this.host = host;
   }

   public String getLSLocation() {
      throw unavailable("lookup service location");
   }

   public String getLDU() {
      throw unavailable("LDU");
   }

   public String getDomainID() {
      throw unavailable("domain id");
   }

   private VmAfClientNativeException unavailable(String what) {
      return new VmAfClientNativeException("No directory-service daemon on " + host + " to ask for the " + what);
   }
}
