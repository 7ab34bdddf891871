package com.vmware.vim.binding.cis.cm.scm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The definition of one configuration resource of a service.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmConfigurationDefinition" )
@data
public interface ConfigurationDefinition extends DynamicData {
}
