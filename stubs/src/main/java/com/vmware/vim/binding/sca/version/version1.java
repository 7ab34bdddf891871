/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.version;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

/** The service-configuration API's version "sca" / "1.0", which its client speaks. */
@wsdlName("sca")
@versionId("1.0")
public class version1 {
}
