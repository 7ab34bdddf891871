/*
 * Runtime-retained marker annotation for the internal 1.0 Component Manager API version, giving
 * its version id, display name, WSDL name and the versions it is compatible with.
 */
package com.vmware.vim.binding.cis.cm.version.internal;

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
 * Unlike the public cm version1, this one is flagged internal and also lists that public version
 * as compatible, beside metadata version1.
 */
@versionId("1.0")
@displayName("CIS Component Manager API 1.0")
@wsdlName("internalcis.cm")
@service(namespace="",name="")
@compatible({com.vmware.vim.binding.cis.cm.version.version1.class, com.vmware.vim.binding.cis.metadata.version.version1.class})
@internal
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
