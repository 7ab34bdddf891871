/*
 * Static registry of internal Component Manager API versions: named constants for the newest, LTS,
 * dotted and oldest versions, plus a list of each release.
 */
package com.vmware.vim.binding.cis.cm.version.internal;

import java.util.ArrayList;

public class versions {
    public static final boolean BUILT_ON_MAIN = true;

    /**
     * With one release, all four constants point at the internal version1 annotation.
     */
    public static final Class<?> CIS_CM_VERSION_NEWEST = version1.class;
    public static final Class<?> CIS_CM_VERSION_LTS = version1.class;
    public static final Class<?> CIS_CM_VERSION_DOTTED = version1.class;
    public static final Class<?> CIS_CM_VERSION_OLDEST = version1.class;

    /* Each versioned release */
    public static final ArrayList<Class<?>> CIS_CM_VERSIONS_LIST = new ArrayList<Class<?>>();
    static {
        // Filled by the static initializer, so the list holds exactly one entry once the class is
        // loaded.
        CIS_CM_VERSIONS_LIST.add(com.vmware.vim.binding.cis.cm.version.internal.version1.class);
    }
}
