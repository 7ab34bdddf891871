/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import java.util.Calendar;

/**
 * Stub has four properties; the vSphere API's session also carries fullName and locale.
 */
public class UserSession implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String key;
   public String userName;
   public Calendar loginTime;
   public Calendar lastActiveTime;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public Calendar getLoginTime() {
      return loginTime;
   }

   public void setLoginTime(Calendar loginTime) {
      this.loginTime = loginTime;
   }

   public Calendar getLastActiveTime() {
      return lastActiveTime;
   }

   public void setLastActiveTime(Calendar lastActiveTime) {
      this.lastActiveTime = lastActiveTime;
   }
}
