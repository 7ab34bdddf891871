/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.types.impl;

/** The type tables of one binding package, filled by its generated context metadata class. */
public abstract class VmodlContextMetadata {
   protected int version;
   protected String[] versions;
   protected String[] wsdlNames;
   protected String[] types;
   protected String[] dataObjectNames;
   protected String[] dataObjectTypes;
}
