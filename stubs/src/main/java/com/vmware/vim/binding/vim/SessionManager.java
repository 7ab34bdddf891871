/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface SessionManager extends ManagedObject {
   void login(String userName, String password, String locale, Future<UserSession> result);
   UserSession loginByToken(String locale);
   void loginByToken(String locale, Future<UserSession> result);
   void logout();
   void logout(Future<Void> result);
   void getCurrentSession(Future<UserSession> result);
   void acquireCloneTicket(Future<String> result);
}
