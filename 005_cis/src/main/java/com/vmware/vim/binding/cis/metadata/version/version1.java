package com.vmware.vim.binding.cis.metadata.version;

import com.vmware.vim.binding.vmodl.compatible;
import com.vmware.vim.binding.vmodl.displayName;
import com.vmware.vim.binding.vmodl.service;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * cis.metadata: the root metadata API for CIS.
 */
@versionId("1.0")
@displayName("CIS Metadata API 1.0")
@wsdlName("cis.metadata")
@service(namespace="",name="")
@compatible(com.vmware.vim.binding.vmodl.version.version1.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface version1 {}
