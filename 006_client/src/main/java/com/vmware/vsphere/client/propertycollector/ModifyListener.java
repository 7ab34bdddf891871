/*
 * Callback contract for watching managed objects through the property collector, reporting
 * property changes, an object's disappearance, or a failed watch.
 */
package com.vmware.vsphere.client.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

public interface ModifyListener {
   void objectModified(ManagedObjectReference link, String propName, Object val, PropertyCollector.Change.Op op);
   void objectDissappeared(ManagedObjectReference link);
   /**
    * Receives the exception that ended listening on the given object.
    */
   void listenFailed(ManagedObjectReference link, Exception ex);
}
