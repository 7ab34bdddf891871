/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dp;

import com.vmware.vim.binding.vmodl.DynamicData;

public class Filter implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String operator;
   public PropertyPredicate[] criteria;

   public String getOperator() {
      return operator;
   }

   public void setOperator(String operator) {
      this.operator = operator;
   }

   public PropertyPredicate[] getCriteria() {
      return criteria;
   }

   public void setCriteria(PropertyPredicate[] criteria) {
      this.criteria = criteria;
   }

   public enum LogicalOperator {
      And, Or
   }
}
