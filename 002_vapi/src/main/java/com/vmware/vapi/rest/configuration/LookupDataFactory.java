package com.vmware.vapi.rest.configuration;

import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.metadata.PackageInfo;
import com.vmware.vapi.metadata.ServiceInfo;

import java.util.Map;
import java.util.TreeMap;

/**
 * Builds lookup tables from the loaded API metadata.
 */
public class LookupDataFactory {

   /**
    * All operations of the given products, keyed by their full name
    * {@code <service id>.<operation id>}, in name order.
    */
   public Map<String, OperationInfo> createMethodInfoMap(Map<String, ComponentInfoResult> products) {
      Map<String, OperationInfo> result = new TreeMap<>();
      for (ComponentInfoResult product : products.values()) {
         ComponentInfo component = product.getComponentInfo();
         if (component == null) {
            continue;
         }
         for (PackageInfo pkg : component.getPackages()) {
            for (ServiceInfo service : pkg.getServices()) {
               for (OperationInfo operation : service.getOperations()) {
                  result.put(operation.getServiceIdentifier() + "." + operation.getIdentifier(),
                        operation);
               }
            }
         }
      }
      return result;
   }
}
