/* Stand-in for the maker's VMODL binding library: only what this project calls. */
package com.vmware.vim.binding.vmodl.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker of the first VMODL core version. */
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
