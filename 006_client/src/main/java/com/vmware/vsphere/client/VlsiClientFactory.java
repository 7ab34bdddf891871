/*
 * Creates VLSI clients for one fixed URI and configuration. The VIM version is LTS unless
 * setVersion has replaced it.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.version.versions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;

import java.net.URI;

/**
 * VlsiClientFactory
 */
public class VlsiClientFactory {
   private static final Class<?> DEFAULT_VIM_VERSION = versions.VIM_VERSION_LTS;
   private Class<?> version;
   private final ClientConfiguration config;
   private final URI uri;

   public VlsiClientFactory(
         URI uri,
         ClientConfiguration config) {
      this.config = config;
      this.uri = uri;
      this.version = DEFAULT_VIM_VERSION;
   }

   public Client createClient() {
      return Client.Factory.createClient(uri, version, config);
   }

   ClientConfiguration getConfig() {
      return config;
   }

   /**
    * The new version applies only to clients created after this call, because the version is
    * passed to each client when it is created.
    */
   public void setVersion(Class<?> version) {
      this.version = version;
   }
}
