/*
 * A deprecated managed-object interface with two operations restricted to the
 * ComponentManager.Administrator privilege: fetching health status and invalidating a cache entry
 * for a service. Neither method returns a value directly; each result is delivered through the
 * Future passed as the last argument, and both declare CmFaultComponentManagerFault.
 */
package com.vmware.vim.binding.cis.cm.monitor;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.faults;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.internal;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.map;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

@versionClass( value = version1.class )
@managed
@wsdlName( value = "CmHealthStatusManager" )
@fullyQualifiedVmodlName( value = "cis.cm.monitor.HealthStatusManager" )
@Deprecated
public interface HealthStatusManager extends ManagedObject {

     @versionClass( value = version1.class )
     @wsdlName( value = "FetchStatus" )
     @privilege(value = "ComponentManager.Administrator")
     @list
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void fetchStatus(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) @optional @map String[ ] serviceId,
             @list Future<HealthStatus[ ]> _returnval);

     @versionClass( value = version1.class )
     @wsdlName( value = "InvalidateCacheEntry" )
     @privilege(value = "ComponentManager.Administrator")
     @internal
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void invalidateCacheEntry(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             Future<Void> _returnval);

}
