/*
 * A data interface pairing a resource key with an optional list of Parameter entries, exposed as
 * getter and setter pairs in propertyOrder order.
 */
package com.vmware.vim.binding.cis.cm.scm;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.data;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;

@versionClass( value = version1.class )
@wsdlName( value = "CmConfiguration" )
@data
@propertyOrder(value = {
    "resourceKey",
    "parameters"
} )
public interface Configuration extends DynamicData {

    @versionClass( value = version1.class )
    public String getResourceKey();

    @versionClass( value = version1.class )
    public void setResourceKey(String resourceKey);

    // Tagged @optional and @list, so the array may be absent, while resourceKey carries no such
    // tag.
    @list
    @optional
    @versionClass( value = version1.class )
    public Parameter[ ] getParameters();

    @list
    @optional
    @versionClass( value = version1.class )
    public void setParameters(Parameter[ ] parameters);

}
