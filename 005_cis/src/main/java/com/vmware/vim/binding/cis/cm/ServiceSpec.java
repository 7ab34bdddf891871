package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The specification a service is registered or re-registered with.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmServiceSpec" )
@data
public interface ServiceSpec extends DynamicData {
}
