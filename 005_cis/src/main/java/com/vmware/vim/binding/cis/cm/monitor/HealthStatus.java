package com.vmware.vim.binding.cis.cm.monitor;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * The health status of a service.
 */
@versionClass( value = version1.class )
@wsdlName( value = "CmHealthStatus" )
@data
public interface HealthStatus extends DynamicData {

   /** The health codes, from best to worst; callers compare them by ordinal. */
   enum Code {
      GREEN, YELLOW, ORANGE, RED
   }
}
