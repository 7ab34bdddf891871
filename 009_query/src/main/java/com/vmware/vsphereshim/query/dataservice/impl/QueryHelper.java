package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for all the query implementation classes. Mainly used to
 * convert user-specified argument values into the types the SDS needs.
 */
abstract class QueryHelper {

   /**
    * Takes user-specified String values and converts them to the VAPI type
    * required by the SDS.
    * 
    * @param vals
    *           the string arguments
    * @return a list of the argument values converted to SDS values
    */
   public static List<DataValue> stringToDataValue(String... vals) {
      // One StringValue per argument, in argument order. No arguments give an empty list, and a
      // null array fails in the loop.
      List<DataValue> result = new ArrayList<DataValue>();
      for (String val : vals) {
         result.add(new StringValue(val));
      }

      return result;
   }

}
