/*
 * A fault that adds a numeric error code and an optional text message to the cause and messages
 * inherited from MethodFault. Fields are set by the two-argument constructor, or by the setters
 * after the no-argument one. toString renders the inherited fields and its own fields as one
 * indented block, in propertyOrder order.
 */
package com.vmware.vim.binding.cis.cm.fault;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.optional;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.util.StringUtil;

@versionClass( value = version1.class )
@wsdlName( value = "CmFaultComponentManagerFault" )
@propertyOrder( value = {
    "errorCode",
    "errorMessage"
} )
@fullyQualifiedVmodlName( value = "cis.cm.fault.ComponentManagerFault" )
public class ComponentManagerFault extends MethodFault {

    private static final long serialVersionUID = 1L;

    // A primitive int, so a fault made with the no-argument constructor reports 0, never null.
    @versionClass( value = version1.class )
    private int errorCode;
    @optional
    @versionClass( value = version1.class )
    private String errorMessage;

    public ComponentManagerFault() {
    }

    public ComponentManagerFault(
            final int errorCode,
            final String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @versionClass( value = version1.class )
    public int getErrorCode() {
        return errorCode;
    }

    @versionClass( value = version1.class )
    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    @optional
    @versionClass( value = version1.class )
    public String getErrorMessage() {
        return errorMessage;
    }

    @optional
    @versionClass( value = version1.class )
    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        StringBuilder objString = new StringBuilder(160);
        objString.append("(cis.cm.fault.ComponentManagerFault) {\n");
        objString.append("   ");
        objString.append("faultCause = ");
        // The else has no braces, so only the indented cause depends on this check; the comma and
        // newline that follow are appended either way.
        if (this.getFaultCause() == null) {
            objString.append("null");
        } else
        objString.append(StringUtil.indent("" + this.getFaultCause(), false));
        objString.append(",\n");
        objString.append("   ");
        objString.append("faultMessage = ");
        if (this.getFaultMessage() == null) {
            objString.append("null");
        } else {
            objString.append("(vmodl.LocalizableMessage) [\n");
            // Each message gets its own line indented six spaces, with a comma after all but the
            // last: two messages give one line ending in a comma and one without, while an empty
            // array gives the opening line followed straight by the closing bracket.
            for(int i = 0; i < this.getFaultMessage().length; i++) {
                objString.append("      ");
                objString.append(StringUtil.indent("" + this.getFaultMessage()[i], true));
                if (i < this.getFaultMessage().length - 1) {
                    objString.append(",");
                }
                objString.append("\n");
            }
            objString.append("   ");
            objString.append("]");
        }
        objString.append(",\n");
        objString.append("   ");
        objString.append("errorCode = ");
        objString.append("" + this.getErrorCode());
        objString.append(",\n");
        objString.append("   ");
        objString.append("errorMessage = ");
        // No null check is needed here, because concatenating a null String produces the text
        // null.
        objString.append("" + this.getErrorMessage());
        objString.append("\n}");
        return objString.toString();
    }
}
