/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.bindings;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The naming rules between Java bindings and the API, one place for all:
 * <ul>
 * <li>snake case: a "_" before an upper-case letter that follows a lower-case letter or digit, or
 * that starts a word after an acronym; all lower case ("cpuHotAddEnabled" -> "cpu_hot_add_enabled",
 * "VMTypes" -> "vm_types", "LocalFilesystem" -> "local_filesystem");</li>
 * <li>field and operation ids: the Java property or method name in snake case;</li>
 * <li>service id: the package of the binding interface plus its simple name in snake case, with a
 * trailing "Provider" removed ({@code com.vmware.vcenter.VMProvider} and
 * {@code com.vmware.vcenter.VM} -> {@code com.vmware.vcenter.vm},
 * {@code com.vmware.cis.SessionProvider} -> {@code com.vmware.cis.session});</li>
 * <li>structure name: a static {@code _getCanonicalTypeName()} if the class has one; otherwise the
 * package, then the enclosing class in snake case without a trailing "Types", then the class
 * ({@code com.vmware.vcenter.VMTypes.CreateSpec} -> {@code com.vmware.vcenter.vm.create_spec},
 * {@code com.vmware.vapi.std.errors.NotFound} -> {@code com.vmware.vapi.std.errors.not_found}).</li>
 * </ul>
 */
public final class Names {

    private Names() {
    }

    public static String snakeCase(String name) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) && i > 0) {
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev)
                        || (Character.isUpperCase(prev) && nextLower)) {
                    out.append('_');
                }
            }
            out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    /** The Java class name part back from a snake-case id ("not_found" -> "NotFound"). */
    public static String camelCase(String snake) {
        StringBuilder out = new StringBuilder();
        for (String part : snake.split("_")) {
            if (!part.isEmpty()) {
                out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return out.toString();
    }

    public static String serviceId(Class<?> bindingInterface) {
        String simple = bindingInterface.getSimpleName();
        if (simple.endsWith("Provider") && simple.length() > "Provider".length()) {
            simple = simple.substring(0, simple.length() - "Provider".length());
        }
        return prefix(bindingInterface) + snakeCase(simple);
    }

    public static String structureName(Class<?> clazz) {
        try {
            Method canonical = clazz.getMethod("_getCanonicalTypeName");
            if (Modifier.isStatic(canonical.getModifiers())) {
                return (String) canonical.invoke(null);
            }
        } catch (ReflectiveOperationException e) {
            // no canonical name declared: build it from the class name
        }
        StringBuilder name = new StringBuilder(prefix(clazz));
        appendClass(name, clazz);
        return name.substring(0, name.length() - 1);
    }

    private static void appendClass(StringBuilder name, Class<?> clazz) {
        String simple = clazz.getSimpleName();
        if (clazz.getEnclosingClass() != null) {
            appendClass(name, clazz.getEnclosingClass());
        } else if (simple.endsWith("Types") && simple.length() > "Types".length()) {
            simple = simple.substring(0, simple.length() - "Types".length());
        }
        name.append(snakeCase(simple)).append('.');
    }

    /** The package followed by a dot, or nothing for the default package. */
    private static String prefix(Class<?> clazz) {
        String pkg = clazz.getPackage() == null ? "" : clazz.getPackage().getName();
        return pkg.isEmpty() ? "" : pkg + ".";
    }
}
