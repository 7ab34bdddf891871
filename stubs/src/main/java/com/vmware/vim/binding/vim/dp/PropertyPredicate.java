/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.dp;

import com.vmware.vim.binding.vmodl.DynamicData;

public class PropertyPredicate implements DynamicData {
   private static final long serialVersionUID = 1L;

   public String property;
   public String operator;
   public Object comparableValue;
   public Object[] comparableList;

   public String getProperty() {
      return property;
   }

   public void setProperty(String property) {
      this.property = property;
   }

   public String getOperator() {
      return operator;
   }

   public void setOperator(String operator) {
      this.operator = operator;
   }

   public Object getComparableValue() {
      return comparableValue;
   }

   public void setComparableValue(Object comparableValue) {
      this.comparableValue = comparableValue;
   }

   public Object[] getComparableList() {
      return comparableList;
   }

   public void setComparableList(Object[] comparableList) {
      this.comparableList = comparableList;
   }

   public enum ComparisonOperator {
      Equal, NotEqual, Greater, GreaterOrEqual, Less, LessOrEqual, In
   }
}
