/* Stand-in for the maker's VMODL binding library: only what this project calls. */
package com.vmware.vim.binding.vmodl;

/** Base of the faults that the management API's methods throw. */
public class MethodFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private Exception faultCause;
   private LocalizableMessage[] faultMessage;

   public Exception getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Exception faultCause) {
      this.faultCause = faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }

   /** The text it was made with, or else that of its first fault message (as a received fault's). */
   @Override
   public String getMessage() {
      String message = super.getMessage();
      if (message == null && faultMessage != null && faultMessage.length > 0) {
         return faultMessage[0].getMessage();
      }
      return message;
   }
}
