package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * A registered service as the service manager returns it.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmServiceInfo" )
@data
public interface ServiceInfo extends DynamicData {
}
