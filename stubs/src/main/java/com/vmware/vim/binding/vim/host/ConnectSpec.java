/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DynamicData;

/**
 * Holds only part of vSphere's HostConnectSpec: vmFolder, vimAccountName and managementIp have no
 * field here, so they cannot be set.
 */
public class ConnectSpec implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String hostName;
   public Integer port;
   public String sslThumbprint;
   public String userName;
   public String password;
   public boolean force;

   public String getHostName() {
      return hostName;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public Integer getPort() {
      return port;
   }

   public void setPort(Integer port) {
      this.port = port;
   }

   public String getSslThumbprint() {
      return sslThumbprint;
   }

   public void setSslThumbprint(String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public boolean isForce() {
      return force;
   }

   public void setForce(boolean force) {
      this.force = force;
   }
}
