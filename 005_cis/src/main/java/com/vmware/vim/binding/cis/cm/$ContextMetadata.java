/*
 * Registers the type tables for one VMODL binding context by filling fields inherited from
 * VmodlContextMetadata when an instance is constructed. The constructor sets a version number and
 * a list of version class names, then calls four loaders in turn. Two loaders build a pair of
 * 43-entry arrays linking WSDL type names to Java interface names. The other two build a pair of
 * 26-entry arrays linking data object interface names to their implementation class names. Within
 * each pair, entries match by index, so both arrays of a pair must change together.
 */
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata;

/**
 * Declares no fields or methods of its own beyond the loaders. It only writes the inherited fields
 * version, versions, wsdlNames, types, dataObjectNames and dataObjectTypes.
 */
public class $ContextMetadata extends VmodlContextMetadata {

   /**
    * Each call rebuilds every table from scratch. Each loader assigns a new array rather than
    * appending, so a fresh instance never carries entries from an earlier one.
    */
   public $ContextMetadata() {
      version = 1;

      // Four slots, two for each package prefix seen in the tables, cis.cm and cis.metadata, each
      // with an internal and a public version1 class name. Raising the count needs the array size
      // changed with it.
      String[] versionArray = new String[4];
      versionArray[0] = "com.vmware.vim.binding.cis.cm.version.internal.version1";
      versionArray[1] = "com.vmware.vim.binding.cis.cm.version.version1";
      versionArray[2] = "com.vmware.vim.binding.cis.metadata.version.internal.version1";
      versionArray[3] = "com.vmware.vim.binding.cis.metadata.version.version1";
      // Assigned only after all four slots are filled, so the field never refers to a partly built
      // array.
      versions = versionArray;

      // The loaders share no data with one another, and each writes a different field.
      loadWsdlNames();
      loadTypes();
      loadDataObjectNames();
      loadDataObjectTypes();
   }

   /**
    * Fills wsdlNames so that slot i names the wire type whose Java interface sits at types[i]. For
    * example, slot 0 "CmComponentManager" pairs with types[0], the ComponentManager interface.
    */
   private void loadWsdlNames() {
      // The size is fixed at 43, matching types. Adding a name without growing both arrays throws
      // ArrayIndexOutOfBoundsException. Adding it to only one array shifts the pairing for every
      // later index.
      wsdlNames = new String[43];
      wsdlNames[0] = "CmComponentManager";
      wsdlNames[1] = "CmSearchCriteria";
      // This is a second WSDL name for the same Java type as slot 1. Both slots give
      // SearchCriteria in types, so one Java interface can answer to several wire names.
      wsdlNames[2] = "CmSearchCriteriaSelectionMethod";
      wsdlNames[3] = "CmServiceAttribute";
      wsdlNames[4] = "CmServiceBase";
      wsdlNames[5] = "CmServiceEndPoint";
      wsdlNames[6] = "CmServiceEndPointData";
      wsdlNames[7] = "CmServiceEndPointType";
      wsdlNames[8] = "CmServiceEndPointTypeEndPointProtocol";
      wsdlNames[9] = "CmServiceInfo";
      wsdlNames[10] = "CmServiceInfoServiceField";
      wsdlNames[11] = "CmServiceInstanceContent";
      wsdlNames[12] = "CmServiceManager";
      wsdlNames[13] = "CmServiceSpec";
      wsdlNames[14] = "CmServiceType";
      wsdlNames[15] = "CmFaultComponentManagerFault";
      wsdlNames[16] = "CmFaultInvalidLoginFault";
      wsdlNames[17] = "CmHealthStatus";
      wsdlNames[18] = "CmHealthStatusCode";
      wsdlNames[19] = "CmHealthStatusManager";
      wsdlNames[20] = "CmConfiguration";
      wsdlNames[21] = "CmConfigurationDefinition";
      wsdlNames[22] = "CmConfigurationUpdate";
      wsdlNames[23] = "CmParameter";
      wsdlNames[24] = "CmServiceConfigurationManager";
      wsdlNames[25] = "CmResponseResponseError";
      wsdlNames[26] = "CmResponseUpdateResponse";
      wsdlNames[27] = "CmFolder";
      wsdlNames[28] = "CmGroup";
      wsdlNames[29] = "CmSite";
      wsdlNames[30] = "CmSiteManager";
      // From here on, names carry the CisMetadata prefix and map into the cis.metadata package
      // instead of cis.cm.
      wsdlNames[31] = "CisMetadataDescriptor";
      wsdlNames[32] = "CisMetadataMemberDescriptor";
      wsdlNames[33] = "CisMetadataMemberDescriptorFrequencyUnit";
      wsdlNames[34] = "CisMetadataMemberDescriptorDateUnit";
      wsdlNames[35] = "CisMetadataMemberDescriptorBitRateUnit";
      wsdlNames[36] = "CisMetadataMemberDescriptorTimeSpanUnit";
      wsdlNames[37] = "CisMetadataMemberDescriptorDataSizeUnit";
      wsdlNames[38] = "CisMetadataPropertyDescriptor";
      wsdlNames[39] = "CisMetadataTypeDescriptor";
      wsdlNames[40] = "CisMetadataXSFacet";
      wsdlNames[41] = "CisMetadataXSFacetType";
      wsdlNames[42] = "CisMetadataXSFacetTypeXSFacetTypeChoice";
   }

   /**
    * Fills types in the same order as wsdlNames, giving the Java interface name for each WSDL name
    * by index. Repeated values are expected wherever several wire names share an interface.
    */
   private void loadTypes() {
      // This must stay the same length as wsdlNames, 43, for the index pairing to hold.
      types = new String[43];
      types[0] = "com.vmware.vim.binding.cis.cm.ComponentManager";
      types[1] = "com.vmware.vim.binding.cis.cm.SearchCriteria";
      types[2] = "com.vmware.vim.binding.cis.cm.SearchCriteria";
      types[3] = "com.vmware.vim.binding.cis.cm.ServiceAttribute";
      types[4] = "com.vmware.vim.binding.cis.cm.ServiceBase";
      types[5] = "com.vmware.vim.binding.cis.cm.ServiceEndPoint";
      types[6] = "com.vmware.vim.binding.cis.cm.ServiceEndPointData";
      types[7] = "com.vmware.vim.binding.cis.cm.ServiceEndPointType";
      types[8] = "com.vmware.vim.binding.cis.cm.ServiceEndPointType";
      types[9] = "com.vmware.vim.binding.cis.cm.ServiceInfo";
      types[10] = "com.vmware.vim.binding.cis.cm.ServiceInfo";
      types[11] = "com.vmware.vim.binding.cis.cm.ServiceInstanceContent";
      types[12] = "com.vmware.vim.binding.cis.cm.ServiceManager";
      types[13] = "com.vmware.vim.binding.cis.cm.ServiceSpec";
      types[14] = "com.vmware.vim.binding.cis.cm.ServiceType";
      types[15] = "com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault";
      types[16] = "com.vmware.vim.binding.cis.cm.fault.InvalidLoginFault";
      types[17] = "com.vmware.vim.binding.cis.cm.monitor.HealthStatus";
      types[18] = "com.vmware.vim.binding.cis.cm.monitor.HealthStatus";
      types[19] = "com.vmware.vim.binding.cis.cm.monitor.HealthStatusManager";
      types[20] = "com.vmware.vim.binding.cis.cm.scm.Configuration";
      types[21] = "com.vmware.vim.binding.cis.cm.scm.ConfigurationDefinition";
      types[22] = "com.vmware.vim.binding.cis.cm.scm.ConfigurationUpdate";
      types[23] = "com.vmware.vim.binding.cis.cm.scm.Parameter";
      types[24] = "com.vmware.vim.binding.cis.cm.scm.ServiceConfigurationManager";
      types[25] = "com.vmware.vim.binding.cis.cm.scm.response.ResponseError";
      types[26] = "com.vmware.vim.binding.cis.cm.scm.response.UpdateResponse";
      types[27] = "com.vmware.vim.binding.cis.cm.site.Folder";
      types[28] = "com.vmware.vim.binding.cis.cm.site.Group";
      types[29] = "com.vmware.vim.binding.cis.cm.site.Site";
      types[30] = "com.vmware.vim.binding.cis.cm.site.SiteManager";
      types[31] = "com.vmware.vim.binding.cis.metadata.Descriptor";
      types[32] = "com.vmware.vim.binding.cis.metadata.MemberDescriptor";
      // Slots 32 through 37 all resolve to MemberDescriptor. The unit names at wsdlNames[33] to
      // [37] therefore share the interface of wsdlNames[32].
      types[33] = "com.vmware.vim.binding.cis.metadata.MemberDescriptor";
      types[34] = "com.vmware.vim.binding.cis.metadata.MemberDescriptor";
      types[35] = "com.vmware.vim.binding.cis.metadata.MemberDescriptor";
      types[36] = "com.vmware.vim.binding.cis.metadata.MemberDescriptor";
      types[37] = "com.vmware.vim.binding.cis.metadata.MemberDescriptor";
      types[38] = "com.vmware.vim.binding.cis.metadata.PropertyDescriptor";
      types[39] = "com.vmware.vim.binding.cis.metadata.TypeDescriptor";
      types[40] = "com.vmware.vim.binding.cis.metadata.XSFacet";
      types[41] = "com.vmware.vim.binding.cis.metadata.XSFacetType";
      types[42] = "com.vmware.vim.binding.cis.metadata.XSFacetType";
   }

   /**
    * Lists the data object interfaces in an order unrelated to wsdlNames. Interfaces such as
    * ComponentManager, ServiceManager and the two fault types from the WSDL list do not appear
    * here, so only 26 of the 43 type entries have an implementation mapping.
    */
   private void loadDataObjectNames() {
      // The size is 26, the same as dataObjectTypes, because slot i here is paired with slot i
      // there.
      dataObjectNames = new String[26];
      dataObjectNames[0] = "com.vmware.vim.binding.cis.cm.monitor.HealthStatus";
      dataObjectNames[1] = "com.vmware.vim.binding.cis.cm.scm.ConfigurationDefinition";
      // Appears once here even though it fills six slots in types. This table holds one entry per
      // interface, not one per WSDL name.
      dataObjectNames[2] = "com.vmware.vim.binding.cis.metadata.MemberDescriptor";
      dataObjectNames[3] = "com.vmware.vim.binding.cis.metadata.XSFacetType";
      dataObjectNames[4] = "com.vmware.vim.binding.cis.cm.ServiceBase";
      dataObjectNames[5] = "com.vmware.vim.binding.cis.cm.SearchCriteria";
      dataObjectNames[6] = "com.vmware.vim.binding.cis.metadata.XSFacet";
      dataObjectNames[7] = "com.vmware.vim.binding.cis.cm.ServiceEndPointData";
      dataObjectNames[8] = "com.vmware.vim.binding.cis.cm.ServiceEndPoint";
      dataObjectNames[9] = "com.vmware.vim.binding.cis.cm.scm.Parameter";
      dataObjectNames[10] = "com.vmware.vim.binding.cis.cm.ServiceInstanceContent";
      dataObjectNames[11] = "com.vmware.vim.binding.cis.metadata.Descriptor";
      dataObjectNames[12] = "com.vmware.vim.binding.cis.cm.scm.response.ResponseError";
      dataObjectNames[13] = "com.vmware.vim.binding.cis.cm.scm.response.UpdateResponse";
      dataObjectNames[14] = "com.vmware.vim.binding.cis.cm.ServiceType";
      dataObjectNames[15] = "com.vmware.vim.binding.cis.metadata.PropertyDescriptor";
      dataObjectNames[16] = "com.vmware.vim.binding.cis.cm.ServiceSpec";
      dataObjectNames[17] = "com.vmware.vim.binding.cis.cm.ServiceInfo";
      dataObjectNames[18] = "com.vmware.vim.binding.cis.cm.site.Group";
      dataObjectNames[19] = "com.vmware.vim.binding.cis.cm.scm.ConfigurationUpdate";
      dataObjectNames[20] = "com.vmware.vim.binding.cis.cm.site.Site";
      dataObjectNames[21] = "com.vmware.vim.binding.cis.cm.scm.Configuration";
      dataObjectNames[22] = "com.vmware.vim.binding.cis.cm.ServiceAttribute";
      dataObjectNames[23] = "com.vmware.vim.binding.cis.cm.site.Folder";
      dataObjectNames[24] = "com.vmware.vim.binding.cis.metadata.TypeDescriptor";
      dataObjectNames[25] = "com.vmware.vim.binding.cis.cm.ServiceEndPointType";
   }

   /**
    * Fills dataObjectTypes with the implementation class for each interface at the same index in
    * dataObjectNames. For example, slot 0 pairs the HealthStatus interface with HealthStatusImpl
    * in the impl package.
    */
   private void loadDataObjectTypes() {
      // Adding a data object means appending to both this array and dataObjectNames at the same
      // new index, and raising both sizes from 26.
      dataObjectTypes = new String[26];
      // Each implementation name is the interface name with "impl." inserted after "binding." and
      // "Impl" appended to the simple name. Any new entry should follow the same pattern to line
      // up with its interface.
      dataObjectTypes[0] = "com.vmware.vim.binding.impl.cis.cm.monitor.HealthStatusImpl";
      dataObjectTypes[1] = "com.vmware.vim.binding.impl.cis.cm.scm.ConfigurationDefinitionImpl";
      dataObjectTypes[2] = "com.vmware.vim.binding.impl.cis.metadata.MemberDescriptorImpl";
      dataObjectTypes[3] = "com.vmware.vim.binding.impl.cis.metadata.XSFacetTypeImpl";
      dataObjectTypes[4] = "com.vmware.vim.binding.impl.cis.cm.ServiceBaseImpl";
      dataObjectTypes[5] = "com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl";
      dataObjectTypes[6] = "com.vmware.vim.binding.impl.cis.metadata.XSFacetImpl";
      dataObjectTypes[7] = "com.vmware.vim.binding.impl.cis.cm.ServiceEndPointDataImpl";
      dataObjectTypes[8] = "com.vmware.vim.binding.impl.cis.cm.ServiceEndPointImpl";
      dataObjectTypes[9] = "com.vmware.vim.binding.impl.cis.cm.scm.ParameterImpl";
      dataObjectTypes[10] = "com.vmware.vim.binding.impl.cis.cm.ServiceInstanceContentImpl";
      dataObjectTypes[11] = "com.vmware.vim.binding.impl.cis.metadata.DescriptorImpl";
      dataObjectTypes[12] = "com.vmware.vim.binding.impl.cis.cm.scm.response.ResponseErrorImpl";
      dataObjectTypes[13] = "com.vmware.vim.binding.impl.cis.cm.scm.response.UpdateResponseImpl";
      dataObjectTypes[14] = "com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl";
      dataObjectTypes[15] = "com.vmware.vim.binding.impl.cis.metadata.PropertyDescriptorImpl";
      dataObjectTypes[16] = "com.vmware.vim.binding.impl.cis.cm.ServiceSpecImpl";
      dataObjectTypes[17] = "com.vmware.vim.binding.impl.cis.cm.ServiceInfoImpl";
      dataObjectTypes[18] = "com.vmware.vim.binding.impl.cis.cm.site.GroupImpl";
      dataObjectTypes[19] = "com.vmware.vim.binding.impl.cis.cm.scm.ConfigurationUpdateImpl";
      dataObjectTypes[20] = "com.vmware.vim.binding.impl.cis.cm.site.SiteImpl";
      dataObjectTypes[21] = "com.vmware.vim.binding.impl.cis.cm.scm.ConfigurationImpl";
      dataObjectTypes[22] = "com.vmware.vim.binding.impl.cis.cm.ServiceAttributeImpl";
      dataObjectTypes[23] = "com.vmware.vim.binding.impl.cis.cm.site.FolderImpl";
      dataObjectTypes[24] = "com.vmware.vim.binding.impl.cis.metadata.TypeDescriptorImpl";
      // The last slot, 25, pairs with dataObjectNames[25], ServiceEndPointType. Index 25 is the
      // highest valid index for a 26-element array.
      dataObjectTypes[25] = "com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl";
   }
}
