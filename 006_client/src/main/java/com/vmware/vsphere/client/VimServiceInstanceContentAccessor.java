/*
 * Wraps one VLSI client and hands out stubs for the vCenter managed objects reachable from its
 * service instance. The constructor fetches the service instance content once. The manager getters
 * build stubs from the references cached in that content, and the getters that take a reference
 * build a stub for that reference directly. dispose shuts the client down.
 */
package com.vmware.vsphere.client;

import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.view.ListView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VimServiceInstanceContentAccessor.
 */
public class VimServiceInstanceContentAccessor {
   private static final Logger logger = LoggerFactory.getLogger(VimServiceInstanceContentAccessor.class);
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   /**
    * Shared by all instances: the fixed service instance reference, whose type and value are both
    * ServiceInstance.
    */
   private static ManagedObjectReference serviceInstanceMoRef = new ManagedObjectReference(SERVICE_INSTANCE, SERVICE_INSTANCE);
   private ServiceInstance serviceInstance;
   private ServiceInstanceContent serviceInstanceContent;
   private final Client client;

   public VimServiceInstanceContentAccessor(final Client client) {
      this.client = client;
      serviceInstance = (ServiceInstance) client.createStub(ServiceInstance.class, serviceInstanceMoRef);
      // This content is fetched only here. Later manager getters reuse its references instead of
      // asking the server again, so they do not see changes made after construction.
      serviceInstanceContent = serviceInstance.getContent();
   }

   public ServiceInstance getServiceInstance() {
      return serviceInstance;
   }

   public ServiceInstanceContent getServiceInstanceContent() {
      return serviceInstanceContent;
   }

   public TaskManager getTaskManager() {
      return (TaskManager) client.createStub(TaskManager.class, serviceInstanceContent.getTaskManager());
   }

   public Task getTask(ManagedObjectReference taskMoref) {
      return (Task) client.createStub(Task.class, taskMoref);
   }

   public SessionManager getSessionManager() {
      return (SessionManager) client.createStub(SessionManager.class, serviceInstanceContent.getSessionManager());
   }

   public PropertyCollector getPropertyCollector() {
      return (PropertyCollector) client.createStub(PropertyCollector.class, serviceInstanceContent.getPropertyCollector());
   }

   public PropertyCollector getPropertyCollector(ManagedObjectReference propertyCollectorMoref) {
      return (PropertyCollector) client.createStub(PropertyCollector.class, propertyCollectorMoref);
   }

   public ViewManager getViewManager() {
      return (ViewManager) client.createStub(ViewManager.class, serviceInstanceContent.getViewManager());
   }

   public ListView getListView(ManagedObjectReference listViewMoref) {
      return (ListView) client.createStub(ListView.class, listViewMoref);
   }

   public ExtensionManager getExtensionManager() {
      return (ExtensionManager) client.createStub(ExtensionManager.class, serviceInstanceContent.getExtensionManager());
   }

   /**
    * The argument must be a stub made by createStub, because it is cast to Stub; any other object
    * throws ClassCastException. Login uses this to attach the signing context to the session
    * manager stub before calling loginByToken.
    */
   public void setRequestContext(Object stub, RequestContext requestContext) {
      ((Stub) stub)._setRequestContext(requestContext);
   }

   public Client getClient() {
      return client;
   }

   public void dispose() {
      // Exceptions from shutdown are logged and swallowed, so dispose never throws.
      try {
         client.shutdown();
         logger.debug("VLSI client shutdown OK.");
      } catch (Exception e) {
         logger.warn("Could not shutdown VLSI client.", e);
      }
   }
}
