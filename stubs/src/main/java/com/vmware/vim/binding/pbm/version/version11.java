/* Stand-in for the maker's storage-policy API bindings: only what this project calls. */
package com.vmware.vim.binding.pbm.version;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker of the policy API version the clients are bound to. */
@Retention(RetentionPolicy.RUNTIME)
public @interface version11 {}
