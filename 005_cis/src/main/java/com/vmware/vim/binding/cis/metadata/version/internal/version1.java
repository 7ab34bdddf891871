/*
 * Runtime-retained annotation marking the internal 1.0 metadata API version by version id, display
 * name and WSDL name.
 */
package com.vmware.vim.binding.cis.metadata.version.internal;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.displayName;
import com.vmware.vim.binding.vmodl.internal;
import com.vmware.vim.binding.vmodl.service;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Flagged internal and compatible with both the public metadata version1 and vmodl version1,
 * whereas the public metadata version1 lists only the vmodl one.
 */
@versionId("1.0")
@displayName("CIS Metadata API 1.0")
@wsdlName("internalcis.metadata")
@service(namespace="",name="")
@compatible({com.vmware.vim.binding.cis.metadata.version.version1.class, com.vmware.vim.binding.vmodl.version.version1.class})
@internal
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
