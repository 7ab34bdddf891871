/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vmodl.DynamicData;

public class PortConnection implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String switchUuid;
   public String portgroupKey;
   public String portKey;
   public Integer connectionCookie;

   public PortConnection() {
   }

   public PortConnection(String switchUuid, String portgroupKey, String portKey, Integer connectionCookie) {
      this.switchUuid = switchUuid;
      this.portgroupKey = portgroupKey;
      this.portKey = portKey;
      this.connectionCookie = connectionCookie;
   }

   public String getSwitchUuid() {
      return switchUuid;
   }

   public void setSwitchUuid(String switchUuid) {
      this.switchUuid = switchUuid;
   }

   public String getPortgroupKey() {
      return portgroupKey;
   }

   public void setPortgroupKey(String portgroupKey) {
      this.portgroupKey = portgroupKey;
   }

   public String getPortKey() {
      return portKey;
   }

   public void setPortKey(String portKey) {
      this.portKey = portKey;
   }

   public Integer getConnectionCookie() {
      return connectionCookie;
   }

   public void setConnectionCookie(Integer connectionCookie) {
      this.connectionCookie = connectionCookie;
   }
}
