package com.vmware.vapi.endpoint.diagnostic;

/**
 * Generates a new instance of a class extending SampledValue. The intended use
 * of this class is to allow other classes to register values that extend
 * SampledValue when it is impractical to create such a value directly. As such
 * this factory simply returns a new instance of SampledValue; it is up to
 * sub-class implementations to override this method and create their own value
 * (probably by checking the <code>valueType</code> class).
 */
public class SampledValueFactory {

   /**
    * Return a new instance of SampledValue.
    *
    * @param valueType The type of the value to be stored in the instance.
    * @return A new SampledValue.
    */
   public <T> SampledValue<T> createSampledValue(Class<T> valueType) {
      // valueType is ignored here, and this always returns a plain SampledValue with capacity 10.
      return new SampledValue<T>();
   }

}
