package com.vmware.vim.binding.cis.cm.scm.response;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The answer to a configuration update or validation.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmResponseUpdateResponse" )
@data
public interface UpdateResponse extends DynamicData {
}
