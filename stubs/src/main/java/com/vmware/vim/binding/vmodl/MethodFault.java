/* Stand-in for the maker's VMODL binding library: only what this project calls. */
package com.vmware.vim.binding.vmodl;

/** Base of the faults that the management API's methods throw. */
public class MethodFault extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private Throwable faultCause;
   private LocalizableMessage[] faultMessage;

   public Throwable getFaultCause() {
      return faultCause;
   }

   public void setFaultCause(Throwable faultCause) {
      this.faultCause = faultCause;
   }

   public LocalizableMessage[] getFaultMessage() {
      return faultMessage;
   }

   public void setFaultMessage(LocalizableMessage[] faultMessage) {
      this.faultMessage = faultMessage;
   }
}
