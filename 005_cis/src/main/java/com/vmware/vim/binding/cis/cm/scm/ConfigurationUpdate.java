package com.vmware.vim.binding.cis.cm.scm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * A change to a service's configuration.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmConfigurationUpdate" )
@data
public interface ConfigurationUpdate extends DynamicData {
}
