/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dp;

import com.vmware.vim.binding.vmodl.DynamicData;

public class SortCriterion implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String property;
   public String sortDirection;
   public Boolean ignoreCase;

   public SortCriterion() {
   }

   public SortCriterion(String property, String sortDirection, Boolean ignoreCase) {
      this.property = property;
      this.sortDirection = sortDirection;
      this.ignoreCase = ignoreCase;
   }

   public String getProperty() {
      return property;
   }

   public void setProperty(String property) {
      this.property = property;
   }

   public String getSortDirection() {
      return sortDirection;
   }

   public void setSortDirection(String sortDirection) {
      this.sortDirection = sortDirection;
   }

   public Boolean getIgnoreCase() {
      return ignoreCase;
   }

   public void setIgnoreCase(Boolean ignoreCase) {
      this.ignoreCase = ignoreCase;
   }

   public enum SortDirection {
      Ascending, Descending
   }
}
