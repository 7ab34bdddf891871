/* Stand-in for the maker's vmomi core library: only what this project calls. */
package com.vmware.vim.vmomi.core.util;

public final class StringUtil {
   private StringUtil() {
   }

   /**
    * Indents every line but the first of a nested object's text by three spaces; with
    * {@code inList} the lines sit one level deeper, under a list's own indentation.
    */
   public static String indent(String text, boolean inList) {
      String pad = inList ? "         " : "   ";
      return text.replace("\n", "\n" + pad);
   }
}
