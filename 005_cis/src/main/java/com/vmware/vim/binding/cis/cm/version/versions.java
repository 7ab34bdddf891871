/*
 * Static registry of public Component Manager API versions, laid out like the internal registry
 * but pointing at the public version1 annotation.
 */
package com.vmware.vim.binding.cis.cm.version;

import java.util.ArrayList;

public class versions {
    public static final boolean BUILT_ON_MAIN = true;

    /**
     * With one release, newest, LTS, dotted and oldest all resolve to the same annotation.
     */
    public static final Class<?> CIS_CM_VERSION_NEWEST = version1.class;
    public static final Class<?> CIS_CM_VERSION_LTS = version1.class;
    public static final Class<?> CIS_CM_VERSION_DOTTED = version1.class;
    public static final Class<?> CIS_CM_VERSION_OLDEST = version1.class;

    /* Each versioned release */
    public static final ArrayList<Class<?>> CIS_CM_VERSIONS_LIST = new ArrayList<Class<?>>();
    static {
        // Runs once at class initialization, leaving a single entry in the list.
        CIS_CM_VERSIONS_LIST.add(com.vmware.vim.binding.cis.cm.version.version1.class);
    }
}
