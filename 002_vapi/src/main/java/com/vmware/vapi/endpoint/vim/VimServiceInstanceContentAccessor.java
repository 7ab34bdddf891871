package com.vmware.vapi.endpoint.vim;

import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

/**
 * <p>
 * Provides simple access to the contents of the ServiceInstance reference.
 * </p>
 * <p>Additionally, it simplifies the process of creating stubs using
 * references from the content.
 * </p>
 */
public class VimServiceInstanceContentAccessor {
   /**
    * The ServiceInstance reference uses this same string as both its type and its value. One
    * shared instance serves every accessor.
    */
   private static final String SERVICE_INSTANCE = "ServiceInstance";
   private static ManagedObjectReference serviceInstanceMoRef = new ManagedObjectReference(SERVICE_INSTANCE, SERVICE_INSTANCE);

   private ServiceInstance serviceInstance;
   private ServiceInstanceContent serviceInstanceContent;
   private Client client;

   /**
    * Creates the ServiceInstance stub and retrieves its content.
    */
   public VimServiceInstanceContentAccessor(final Client client) {
      this.client = client;
      serviceInstance = client.createStub(ServiceInstance.class,
         serviceInstanceMoRef);
      serviceInstanceContent = serviceInstance.getContent();
   }

   /**
    * Returns the stub representing the "ServiceInstance" reference.
    */
   public ServiceInstance getServiceInstance() {
      return serviceInstance;
   }

   /**
    * Returns the contents of the ServiceInstance reference.
    */
   public ServiceInstanceContent getServiceInstanceContent() {
      return serviceInstanceContent;
   }

   /**
    * Returns the stub for the TaskManager managed object.
    */
   public TaskManager getTaskManager() {
      return client.createStub(TaskManager.class,
         serviceInstanceContent.getTaskManager());
   }

   /**
    * Returns the stub for the SessionManager managed object.
    */
   public SessionManager getSessionManager() {
      return client.createStub(SessionManager.class,
         serviceInstanceContent.getSessionManager());
   }

   /**
    * Returns the stub for the ExtensionManager managed object.
    */
   public ExtensionManager getExtensionManager() {
      return client.createStub(ExtensionManager.class,
         serviceInstanceContent.getExtensionManager());
   }

   /**
    * Sets the request context for a stub retrieved by this VimServiceInstanceContentAccessor.
    *
    * @param stub a stub instance retrieved by this VimServiceInstanceContentAccessor.
    * @param requestContext that will be set to the stub.
    */
   public void setRequestContext(Object stub, RequestContext requestContext){
      ((Stub) stub)._setRequestContext(requestContext);
   }

   /**
    * Returns the client used internally.
    * @return the client for the accessor.
    */
   Client getClient() {
      return this.client;
   }
}
