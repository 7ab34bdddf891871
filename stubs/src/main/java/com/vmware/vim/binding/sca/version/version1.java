/* Stand-in for the maker's service-configuration API bindings: only what this project calls. */
package com.vmware.vim.binding.sca.version;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marker of the service-configuration API 1.0. */
@versionId("1.0")
@wsdlName("sca")
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
