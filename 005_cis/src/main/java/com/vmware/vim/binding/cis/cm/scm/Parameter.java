package com.vmware.vim.binding.cis.cm.scm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * One parameter of a configuration resource.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmParameter" )
@data
public interface Parameter extends DynamicData {
}
