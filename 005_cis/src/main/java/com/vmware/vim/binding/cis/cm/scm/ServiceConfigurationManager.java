/*
 * A deprecated managed-object interface for reading and changing the configuration of a service
 * named by serviceId. Each operation is void and hands its result to the Future passed last, and
 * every one declares CmFaultComponentManagerFault. The read calls need System.Read; validate,
 * update and setDefinitions need ComponentManager.Owner, while forceUpdate needs
 * ComponentManager.Administrator. validate, update and forceUpdate share one signature, taking a
 * ConfigurationUpdate and yielding an UpdateResponse.
 */
package com.vmware.vim.binding.cis.cm.scm;

import com.vmware.vim.binding.cis.cm.scm.response.UpdateResponse;
import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.faults;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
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
@wsdlName( value = "CmServiceConfigurationManager" )
@fullyQualifiedVmodlName( value = "cis.cm.scm.ServiceConfigurationManager" )
@Deprecated
public interface ServiceConfigurationManager extends ManagedObject {

     /**
      * Takes the same parameters and gives the same result type as update and forceUpdate; the
      * three differ here only in wire name and required privilege.
      */
     @versionClass( value = version1.class )
     @wsdlName( value = "Validate" )
     @privilege(value = "ComponentManager.Owner")
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void validate(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @versionClass( value = version1.class ) @name( value = "config" ) final ConfigurationUpdate config,
             Future<UpdateResponse> _returnval);

     @versionClass( value = version1.class )
     @wsdlName( value = "Update" )
     @privilege(value = "ComponentManager.Owner")
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void update(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @versionClass( value = version1.class ) @name( value = "config" ) final ConfigurationUpdate config,
             Future<UpdateResponse> _returnval);

     /**
      * Requires ComponentManager.Administrator rather than the ComponentManager.Owner privilege
      * that update and validate need.
      */
     @versionClass( value = version1.class )
     @wsdlName( value = "ForceUpdate" )
     @privilege(value = "ComponentManager.Administrator")
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void forceUpdate(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @versionClass( value = version1.class ) @name( value = "config" ) final ConfigurationUpdate config,
             Future<UpdateResponse> _returnval);

     @versionClass( value = version1.class )
     @wsdlName( value = "SetDefinitions" )
     @privilege(value = "ComponentManager.Owner")
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void setDefinitions(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @versionClass( value = version1.class ) @name( value = "configDef" ) @optional @list final ConfigurationDefinition[ ] configDef,
             Future<Void> _returnval);

     @versionClass( value = version1.class )
     @wsdlName( value = "GetResources" )
     @privilege(value = "System.Read")
     @map
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void getResources(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @map Future<String[ ]> _returnval);

     /**
      * Returns an array of definitions for the service through the Future, where getDefinition
      * narrows the result to one entry by resourceKey.
      */
     @versionClass( value = version1.class )
     @wsdlName( value = "GetDefinitions" )
     @privilege(value = "System.Read")
     @list
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void getDefinitions(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @list Future<ConfigurationDefinition[ ]> _returnval);

     /**
      * Single-result form of getDefinitions, selected by both serviceId and resourceKey.
      */
     @versionClass( value = version1.class )
     @wsdlName( value = "GetDefinition" )
     @privilege(value = "System.Read")
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void getDefinition(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @versionClass( value = version1.class ) @name( value = "resourceKey" ) final String resourceKey,
             Future<ConfigurationDefinition> _returnval);

     /**
      * Returns an array of Configuration objects for the service, each of which exposes its own
      * resource key and optional parameters.
      */
     @versionClass( value = version1.class )
     @wsdlName( value = "GetConfigurations" )
     @privilege(value = "System.Read")
     @list
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void getConfigurations(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @list Future<Configuration[ ]> _returnval);

     /**
      * Single-result form of getConfigurations, selected by both serviceId and resourceKey.
      */
     @versionClass( value = version1.class )
     @wsdlName( value = "GetConfiguration" )
     @privilege(value = "System.Read")
     @Deprecated
     @faults(value = "CmFaultComponentManagerFault")
     void getConfiguration(
             @versionClass( value = version1.class ) @name( value = "serviceId" ) final String serviceId,
             @versionClass( value = version1.class ) @name( value = "resourceKey" ) final String resourceKey,
             Future<Configuration> _returnval);

}
