package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.faults;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * The ComponentManager managed object contains methods to log in and out of a session and to retrieve
 * the service instance content.
 */
@wsdlName("CmComponentManager")
@managed
@versionClass(version1.class)
@fullyQualifiedVmodlName("cis.cm.ComponentManager")
public interface ComponentManager extends ManagedObject {
   /**
    * Login with token
    * @throws  CmFaultInvalidLoginFault
    */
   @wsdlName("CmComponentManager_LoginByToken")
   @versionClass(version1.class)
   @faults("CmFaultInvalidLoginFault")
   @privilege("System.Anonymous")
   public void loginByToken(Future<Void> _returnValue);

   /**
    * Logout
    */
   @wsdlName("CmComponentManager_Logout")
   @versionClass(version1.class)
   @privilege("System.Anonymous")
   public void logout(Future<Void> _returnValue);

   /**
    * Retrieves the ServiceInstanceContent data object.
    */
   @wsdlName("RetrieveServiceInstanceContent")
   @versionClass(version1.class)
   @privilege("System.Anonymous")
   public void retrieveServiceInstanceContent(Future<ServiceInstanceContent> _returnValue);
}
