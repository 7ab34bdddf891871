package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The content of the component manager's service instance: its managers.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmServiceInstanceContent" )
@data
public interface ServiceInstanceContent extends DynamicData {
}
