package com.vmware.vim.binding.cis.cm.site;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * A site of the site hierarchy.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmSite" )
@data
public interface Site extends DynamicData {
}
