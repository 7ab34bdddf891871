package com.vmware.vapi.endpoint;

import java.util.Comparator;

/**
 * Comparator of component identifiers. Components are sorted in
 * alphabetical order with the exception that the component
 * "com.vmware.cis" is treated as the greatest element. A {@code null}
 * identifier is treated as the least element.
 *
 */
public class ComponentMetadataComparator implements Comparator<String> {
   /**
    * Component identifier that is ordered after all others.
    */
   final static String GREATEST_ELEMENT = "com.vmware.cis";

   public ComponentMetadataComparator() {
      super ();
   }

   /**
    * Compares two component identifiers. Returns a negative integer, zero,
    * or a positive integer as <tt>comp1</tt> is less than, equal to, or
    * greater than <tt>comp2</tt>, where "com.vmware.cis" is greater than
    * any other identifier.
    *
    * @param comp1
    *       A component identifier
    * @param comp2
    *       A component identifier
    * @return the value 0 if <tt>comp1</tt> is equal to <tt>comp2</tt>,
    *        a value less than 0 if <tt>comp1</tt> is less than <tt>comp2</tt>,
    *        a value greater than 0 if <tt>comp1</tt> is greater than <tt>comp2</tt>
    */
   @SuppressWarnings("nls")
   @Override
   public int compare(String comp1, String comp2) {
      // The identity check also makes two nulls equal before the null checks below. Example:
      // sorting ["com.vmware.cis", "b", null, "a"] gives [null, "a", "b", "com.vmware.cis"].
      if (comp1 == comp2) {
         return 0;
      }

      if (comp1 == null) {
         return -1;
      }

      if (comp2 == null) {
         return 1;
      }

      // Two equal strings
      if (comp1.equals(comp2)) {
         return 0;
      }

      // This must stay after the equals check, or comparing "com.vmware.cis" with itself would
      // return 1 and break the comparator contract.
      if (GREATEST_ELEMENT.equals(comp1)) {
         return 1;
      }

      if (GREATEST_ELEMENT.equals(comp2)) {
         return -1;
      }
      // Otherwise, we count on lexicography
      return comp1.compareTo(comp2);
   }

}
