/*
 * Runtime-retained annotation identifying the public Component Manager API 1.0; types such as the
 * site manager interface tag themselves with it.
 */
package com.vmware.vim.binding.cis.cm.version;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.displayName;
import com.vmware.vim.binding.vmodl.service;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Compatibility is declared with metadata version1 alone, not with the internal cm version.
 */
@versionId("1.0")
@displayName("CIS Component Manager API 1.0")
@wsdlName("cis.cm")
@service(namespace="",name="")
@compatible(com.vmware.vim.binding.cis.metadata.version.version1.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
