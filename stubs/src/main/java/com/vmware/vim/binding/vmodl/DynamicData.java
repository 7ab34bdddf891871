/* Stand-in for the maker's VMODL binding library: only what this project calls. */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

/** Base of the data objects that travel with the management API's calls. */
public interface DynamicData extends Serializable {
}
