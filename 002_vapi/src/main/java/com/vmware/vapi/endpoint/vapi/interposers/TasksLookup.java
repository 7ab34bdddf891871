package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PackageInfo;
import com.vmware.vapi.metadata.ServiceInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the operations annotated as tasks from the component metadata,
 * so that it can be queried whether a given operation is task-enabled.
 *
 */
public class TasksLookup {

   private static final String TASK_OPERATION_SUFFIX = "$task";
   private static final String TASK_ANNOTATION = "Task";

   /**
    * Keys are the service id and operation id joined with no separator, e.g. "a.b" + "run" becomes
    * "a.brun".
    */
   private Set<String> taskLookup = new HashSet<String>();

   /**
    * Constructor
    * @param productInfoMap product info map
    */
   public TasksLookup(Map<String, ComponentInfoResult> productInfoMap) {
      for (ComponentInfoResult info : productInfoMap.values()) {
         ComponentInfo component = info.getComponentInfo();
         // Results without component info contribute no operations.
         if (component == null) {
            continue;
         }
         Set<PackageInfo> packages = component.getPackages();
         for (PackageInfo pkg : packages) {
            Set<ServiceInfo> services = pkg.getServices();
            for (ServiceInfo srv : services) {
               Set<OperationInfo> ops = srv.getOperations();
               for (OperationInfo op : ops) {
                  categorize(srv, op);
               }
            }
         }
      }
   }

   /**
    * Records the operation if it carries the task annotation
    * @param srv service info
    * @param op operation info
    */
   private void categorize(ServiceInfo srv, OperationInfo op) {

      // Only the presence of the annotation matters, not its contents.
      if (op.getAnnotation(TASK_ANNOTATION) != null) {
         taskLookup.add(getOperationId(srv, op));
      }
   }

   /**
    * Query if a given operation is task-enabled. Note that this will not be true
    * for operations ending with '$task' - like 'updateProperties$task', unless
    * the underlying operation has @task annotation.
    *
    * @param serviceId
    *           the service id
    * @param operationId
    *           the op id
    * @return true if the operation is task-enabled, false otherwise
    */
   public boolean isTaskEnabled(String serviceId, String operationId) {
      // The key has the same form as in categorize, so lookups match the stored entries.
      String opId = getOperationId(serviceId,  operationId);
      return taskLookup.contains(opId);
   }

   /**
    * Query if a given invocation is a blocking invocation
    *
    * @param serviceId
    *           the service id
    * @param opId
    *           the op id
    * @return true if the operation is blocking, false otherwise
    */
   public boolean isBlockingInvocation(String serviceId, String opId) {
      // If "svc" + "update" is tagged, ("svc", "update") is blocking. ("svc", "update$task") is
      // not blocking, even if that operation is itself tagged.
      return isTaskEnabled(serviceId, opId) && !opId.endsWith(TASK_OPERATION_SUFFIX);
   }

   @SuppressWarnings("static-method")
   private String getOperationId(ServiceInfo srv, OperationInfo op) {
      return getOperationId(srv.getIdentifier(), op.getIdentifier());
   }

   @SuppressWarnings("static-method")
   private String getOperationId(String serviceId, String op) {
      return serviceId + op;
   }
}
