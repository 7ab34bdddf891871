package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.faults;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * The ServiceManager managed object manages service registration, service lookup, and service lifecycle
 * operations.
 */
@wsdlName("CmServiceManager")
@managed
@versionClass(version1.class)
@fullyQualifiedVmodlName("cis.cm.ServiceManager")
@Deprecated
public interface ServiceManager extends ManagedObject {
   /**
    * Registers the service with specified serviceId and serviceSpec.
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]:  - String - serviceId of the service
    * @param serviceSpec [in]: - ServiceSpec - specification of service to be registered
    */
   @wsdlName("RegisterService")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("ComponentManager.Administrator")
   @Deprecated
   public void registerService(@name("serviceId") @versionClass(version1.class) String serviceId,
         @name("serviceSpec") @versionClass(version1.class) ServiceSpec serviceSpec,
         Future<String> _returnValue);

   /**
    * Removes the service with specified serviceId
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]: - String - serviceId of the service to be unregistered
    */
   @wsdlName("UnregisterService")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("ComponentManager.Owner")
   @Deprecated
   public void unregisterService(@name("serviceId") @versionClass(version1.class) String serviceId,
         Future<Void> _returnValue);

   /**
    * Re-registers the service with specified serviceId.
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]: - String - serviceId of the service to be re-registered
    * @param serviceSpec [in]: - ServiceSpec - updated specification of service to be re-registered
    */
   @wsdlName("ReRegisterService")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("ComponentManager.Owner")
   @Deprecated
   public void reRegisterService(@name("serviceId") @versionClass(version1.class) String serviceId,
         @name("serviceSpec") @versionClass(version1.class) ServiceSpec serviceSpec,
         Future<Void> _returnValue);

   /**
    * Retrieves a ServiceInfo object for a specific service.
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]: - String - serviceId of the service
    */
   @wsdlName("RetrieveService")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("System.Anonymous")
   @Deprecated
   public void retrieveService(@name("serviceId") @versionClass(version1.class) String serviceId,
         Future<ServiceInfo> _returnValue);

   /**
    * Searches for all ServiceInfo objects that fulfill the match criteria.
    * @throws  CmFaultComponentManagerFault
    * @param searchCriteria [in]: - SearchCriteria - object containing info to be searched
    */
   @wsdlName("Search")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("System.Anonymous")
   @list
   @Deprecated
   public void search(@name("searchCriteria") @versionClass(version1.class) @optional SearchCriteria searchCriteria,
         @optional @list Future<ServiceInfo[]> _returnValue);

   /**
    * Triggers service start operation.
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]: - String - service to be started
    * @param timeout [in]: - long - timeout for the operation
    */
   @wsdlName("StartService")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("ComponentManager.Administrator")
   @Deprecated
   public void startService(@name("serviceId") @versionClass(version1.class) String serviceId,
         @name("timeout") @versionClass(version1.class) long timeout, Future<Void> _returnValue);

   /**
    * Triggers service stop operation.
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]: - String - service to be stopped
    * @param timeout [in]: - long - timeout for the operation
    */
   @wsdlName("StopService")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("ComponentManager.Administrator")
   @Deprecated
   public void stopService(@name("serviceId") @versionClass(version1.class) String serviceId,
         @name("timeout") @versionClass(version1.class) long timeout, Future<Void> _returnValue);

   /**
    * Triggers service restart operation.
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]: - String - service to be restarted
    * @param timeout [in]: - long - timeout for the operation
    */
   @wsdlName("RestartService")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("ComponentManager.Administrator")
   @Deprecated
   public void restartService(@name("serviceId") @versionClass(version1.class) String serviceId,
         @name("timeout") @versionClass(version1.class) long timeout, Future<Void> _returnValue);

   /**
    * Provides status of the service.
    * @throws  CmFaultComponentManagerFault
    * @param serviceId [in]: - String - service
    * @param timeout [in]: - long - timeout for the operation
    */
   @wsdlName("GetServiceStatus")
   @versionClass(version1.class)
   @faults("CmFaultComponentManagerFault")
   @privilege("ComponentManager.Administrator")
   @Deprecated
   public void getServiceStatus(@name("serviceId") @versionClass(version1.class) String serviceId,
         @name("timeout") @versionClass(version1.class) long timeout,
         Future<String> _returnValue);
}
