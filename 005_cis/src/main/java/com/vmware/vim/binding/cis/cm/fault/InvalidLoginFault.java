/*
 * A login fault whose only own field is a LocalizableMessage, held beside the cause and messages
 * inherited from MethodFault. It is filled by the one-argument constructor or the setter, and
 * toString renders the inherited fields followed by this message as one indented block.
 */
package com.vmware.vim.binding.cis.cm.fault;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.propertyOrder;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.util.StringUtil;

@versionClass( value = version1.class )
@wsdlName( value = "CmFaultInvalidLoginFault" )
@propertyOrder( value = "errorMessage" )
@fullyQualifiedVmodlName( value = "cis.cm.fault.InvalidLoginFault" )
public class InvalidLoginFault extends MethodFault {

    private static final long serialVersionUID = 1L;

    @versionClass( value = version1.class )
    private LocalizableMessage errorMessage;

    public InvalidLoginFault() {
    }

    public InvalidLoginFault(
            final LocalizableMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    @versionClass( value = version1.class )
    public LocalizableMessage getErrorMessage() {
        return errorMessage;
    }

    @versionClass( value = version1.class )
    public void setErrorMessage(final LocalizableMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        StringBuilder objString = new StringBuilder(120);
        objString.append("(cis.cm.fault.InvalidLoginFault) {\n");
        objString.append("   ");
        objString.append("faultCause = ");
        if (this.getFaultCause() == null) {
            objString.append("null");
        } else
        objString.append(StringUtil.indent("" + this.getFaultCause(), false));
        objString.append(",\n");
        objString.append("   ");
        objString.append("faultMessage = ");
        // A null array prints the single word null, while a non-null array prints a bracketed list
        // with one element per line and commas between them.
        if (this.getFaultMessage() == null) {
            objString.append("null");
        } else {
            objString.append("(vmodl.LocalizableMessage) [\n");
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
        objString.append("errorMessage = ");
        // The message is an object, so null is checked explicitly before it goes through
        // StringUtil.indent with the false flag, the same call used for faultCause.
        if (this.getErrorMessage() == null) {
            objString.append("null");
        } else
        objString.append(StringUtil.indent("" + this.getErrorMessage(), false));
        objString.append("\n}");
        return objString.toString();
    }
}
