package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vim.binding.vim.dp.OptionalPropertyValue;
import com.vmware.vim.binding.vim.dp.ResultSet;

import java.util.Arrays;
import java.util.List;

/**
 * Data schema for a resource item, holding the resource item schema
 * returned by the data service and an ordered list of properties
 */
final class ResourceItem {
   /**
    * Fully qualified, because this class has the same simple name as the binding type.
    */
   private final com.vmware.vim.binding.vim.dp.ResourceItem _resourceItem;
   private final List<String> _properties;

   /**
    * Data schema for a resource item.
    *
    * @param resourceItem The resource item returned by the data service
    * @param properties The ordered list of properties returned by the data
    *        service
    */
   private ResourceItem(
            final com.vmware.vim.binding.vim.dp.ResourceItem resourceItem,
            final List<String> properties) {
      assert resourceItem != null;
      assert properties != null;

      _resourceItem = resourceItem;
      _properties = properties;
   }

   /**
    * The item and the property names come from the same ResultSet, so value i of each item belongs
    * to property name i.
    */
   static ResourceItem prepareResourceItem(
         final ResultSet resultSet,
         final int itemIndex) {
      assert resultSet != null;
      assert resultSet.getItems() != null && resultSet.getItems().length > 0;
      assert itemIndex >= 0 && itemIndex < resultSet.getItems().length;
      return new ResourceItem(
         resultSet.getItems()[itemIndex],
         Arrays.asList(resultSet.getProperties()));
   }

   /**
    * Returns the property value for specified property name.
    *
    * @param property Property name
    * @return Property value
    */
   @SuppressWarnings("unchecked")
   <T> T get(final String property) {
      // Linear lookup. If a name appears twice, the first position wins.
      final int propertyIndex = _properties.indexOf(property);
      if (propertyIndex < 0) {
         throw new IllegalArgumentException(
            "ResultSet does not contain property: " + property);
      }
      return (T) getValueAt(propertyIndex);
   }

   /**
    * Returns the property value for specified properties index
    *
    * @param propertyIndex Index of the property which value will be returned.
    * @return Property value
    */
   @SuppressWarnings("unchecked")
   private <T> T getValueAt(final int propertyIndex) {
      final OptionalPropertyValue[] propertyValues =
         _resourceItem.getPropertyValues();

      if ((propertyIndex < 0) || (propertyIndex >= propertyValues.length)) {
         throw new IllegalArgumentException(
            "Invalid property index: " + propertyIndex);
      }

      // Unchecked cast. A wrong T only fails with ClassCastException where the caller uses the
      // value.
      return (T) propertyValues[propertyIndex].getValue();
   }
}
