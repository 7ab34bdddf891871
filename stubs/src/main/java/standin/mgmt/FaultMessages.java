/* Stand-in for the management server (the program that commands other machines is not rebuilt):
 * the message a fault carries when it leaves the server. */
package standin.mgmt;

import com.vmware.vim.binding.impl.vmodl.LocalizableMessageImpl;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

/**
 * Gives a fault its {@code faultMessage}, as a server's faults carry one: the key is the fault's
 * type name (e.g. {@code vmodl.fault.InvalidArgument}), the text names the type and the values
 * the fault was made with (e.g. {@code Invalid argument (invalidProperty: configSpec.numCPUs)}).
 */
final class FaultMessages {

   private FaultMessages() {
   }

   /** The fault with its message set where it had none; other throwables as they are. */
   static <T extends Throwable> T described(T t) {
      if (t instanceof MethodFault && ((MethodFault) t).getFaultMessage() == null) {
         ((MethodFault) t).setFaultMessage(new LocalizableMessage[] { message(t, MethodFault.class) });
      } else if (t instanceof RuntimeFault && ((RuntimeFault) t).getFaultMessage() == null) {
         ((RuntimeFault) t).setFaultMessage(new LocalizableMessage[] { message(t, RuntimeFault.class) });
      }
      return t;
   }

   private static LocalizableMessage message(Throwable fault, Class<?> base) {
      String type = fault.getClass().getSimpleName().replaceAll("(?<=[a-z])(?=[A-Z])", " ");
      StringJoiner values = new StringJoiner(", ", " (", ")").setEmptyValue("");
      for (Class<?> c = fault.getClass(); c != base; c = c.getSuperclass()) {
         for (Field f : c.getDeclaredFields()) {
            Object value = Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()) ? get(f, fault) : null;
            if (value != null) {
               values.add(f.getName() + ": " + value);
            }
         }
      }
      LocalizableMessageImpl message = new LocalizableMessageImpl();
      message.setKey(fault.getClass().getName().replace(BindingJson.BINDING_PACKAGE, ""));
      message.setMessage(type.charAt(0) + type.substring(1).toLowerCase() + values);
      return message;
   }

   private static Object get(Field f, Object bean) {
      try {
         return f.get(bean);
      } catch (IllegalAccessException e) {
         return null;
      }
   }
}
