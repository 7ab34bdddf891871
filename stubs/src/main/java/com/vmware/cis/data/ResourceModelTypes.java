/* Stand-in for the maker's generated data-service API bindings: only what this project calls. */
package com.vmware.cis.data;

import com.vmware.vapi.data.DataValue;

import java.io.Serializable;
import java.util.List;

/** The structures of {@link ResourceModel}. */
public final class ResourceModelTypes {
   private ResourceModelTypes() {
   }

   /** One query: models, selected properties, filter, sort and limit. */
   public static class QuerySpec implements Serializable {
      private static final long serialVersionUID = 1L;

      private List<String> resourceModels;
      private List<String> properties;
      private Filter filter;
      private List<SortCriterion> sortCriteria;
      private Long limit;

      public List<String> getResourceModels() {
         return resourceModels;
      }

      public void setResourceModels(List<String> resourceModels) {
         this.resourceModels = resourceModels;
      }

      public List<String> getProperties() {
         return properties;
      }

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public Filter getFilter() {
         return filter;
      }

      public void setFilter(Filter filter) {
         this.filter = filter;
      }

      public List<SortCriterion> getSortCriteria() {
         return sortCriteria;
      }

      public void setSortCriteria(List<SortCriterion> sortCriteria) {
         this.sortCriteria = sortCriteria;
      }

      public Long getLimit() {
         return limit;
      }

      public void setLimit(Long limit) {
         this.limit = limit;
      }

      @Override
      public String toString() {
         return "QuerySpec(" + resourceModels + ", " + properties + ", " + filter + ", " + sortCriteria + ", " + limit + ")";
      }
   }

   /** All criteria must hold. */
   public static class Filter implements Serializable {
      private static final long serialVersionUID = 1L;

      /**
       * Only a criteria list is kept. The data service's Filter also carries an AND/OR operator
       * for combining criteria, which this stub lacks.
       */
      private List<PropertyPredicate> criteria;

      public List<PropertyPredicate> getCriteria() {
         return criteria;
      }

      public void setCriteria(List<PropertyPredicate> criteria) {
         this.criteria = criteria;
      }

      @Override
      public String toString() {
         return "Filter(" + criteria + ")";
      }
   }

   /** Compares a property with one value, or with a list for IN. */
   public static class PropertyPredicate implements Serializable {
      private static final long serialVersionUID = 1L;

      private String property;
      private ComparisonOperator operator;
      private DataValue comparableValue;
      private List<DataValue> comparableList;

      public String getProperty() {
         return property;
      }

      public void setProperty(String property) {
         this.property = property;
      }

      public ComparisonOperator getOperator() {
         return operator;
      }

      public void setOperator(ComparisonOperator operator) {
         this.operator = operator;
      }

      public DataValue getComparableValue() {
         return comparableValue;
      }

      public void setComparableValue(DataValue comparableValue) {
         this.comparableValue = comparableValue;
      }

      public List<DataValue> getComparableList() {
         return comparableList;
      }

      public void setComparableList(List<DataValue> comparableList) {
         this.comparableList = comparableList;
      }

      public enum ComparisonOperator {
         EQUAL, NOT_EQUAL, GREATER, GREATER_OR_EQUAL, LESS, LESS_OR_EQUAL, IN
      }

      @Override
      public String toString() {
         return "PropertyPredicate(" + property + ", " + operator + ", " + comparableValue + ", " + comparableList + ")";
      }
   }

   /** Sorts ascending by a property. */
   public static class SortCriterion implements Serializable {
      private static final long serialVersionUID = 1L;

      /**
       * Only the property is kept, and the Builder takes nothing else. The data service's sort
       * criterion also holds a sort direction, which this stub lacks.
       */
      private String property;

      public String getProperty() {
         return property;
      }

      public void setProperty(String property) {
         this.property = property;
      }

      public static class Builder {
         private final String property;

         public Builder(String property) {
            this.property = property;
         }

         public SortCriterion build() {
            SortCriterion criterion = new SortCriterion();
            criterion.setProperty(property);
            return criterion;
         }
      }

      @Override
      public String toString() {
         return "SortCriterion(" + property + ")";
      }
   }

   /** The selected properties and one item per matching resource. */
   public static class ResultSet implements Serializable {
      private static final long serialVersionUID = 1L;

      private List<String> properties;
      private List<ResourceItem> items;

      public List<String> getProperties() {
         return properties;
      }

      public void setProperties(List<String> properties) {
         this.properties = properties;
      }

      public List<ResourceItem> getItems() {
         return items;
      }

      public void setItems(List<ResourceItem> items) {
         this.items = items;
      }

      @Override
      public String toString() {
         return "ResultSet(" + properties + ", " + items + ")";
      }
   }

   /** One resource: its values in the order of the selected properties. */
   public static class ResourceItem implements Serializable {
      private static final long serialVersionUID = 1L;

      private List<DataValue> propertyValues;

      public List<DataValue> getPropertyValues() {
         return propertyValues;
      }

      public void setPropertyValues(List<DataValue> propertyValues) {
         this.propertyValues = propertyValues;
      }

      @Override
      public String toString() {
         return "ResourceItem(" + propertyValues + ")";
      }
   }
}
