/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dp;

import com.vmware.vim.binding.vmodl.DynamicData;

public class QuerySpec implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String resourceModel;
   public String[] properties;
   public Filter filter;
   public SortCriterion[] sortCriteria;
   public Integer offset;
   public Integer limit;
   public Boolean returnTotalCount;

   public String getResourceModel() {
      return resourceModel;
   }

   public void setResourceModel(String resourceModel) {
      this.resourceModel = resourceModel;
   }

   public String[] getProperties() {
      return properties;
   }

   public void setProperties(String[] properties) {
      this.properties = properties;
   }

   public Filter getFilter() {
      return filter;
   }

   public void setFilter(Filter filter) {
      this.filter = filter;
   }

   public SortCriterion[] getSortCriteria() {
      return sortCriteria;
   }

   public void setSortCriteria(SortCriterion[] sortCriteria) {
      this.sortCriteria = sortCriteria;
   }

   public Integer getOffset() {
      return offset;
   }

   public void setOffset(Integer offset) {
      this.offset = offset;
   }

   public Integer getLimit() {
      return limit;
   }

   public void setLimit(Integer limit) {
      this.limit = limit;
   }

   public Boolean getReturnTotalCount() {
      return returnTotalCount;
   }

   public void setReturnTotalCount(Boolean returnTotalCount) {
      this.returnTotalCount = returnTotalCount;
   }
}
