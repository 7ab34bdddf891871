package com.vmware.vapi.endpoint.diagnostic;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Sampled value that also keeps summary statistics of the recorded values.
 */
public class SampledStatisticValue extends SampledValue<Long> {
   /**
    * Unlike the parent's bounded list, these statistics cover every value added since the last
    * reset.
    */
   private final SummaryStatistics summaryStatistics;

   /**
    * Public constructor.
    */
   public SampledStatisticValue() {
      summaryStatistics = new SummaryStatistics();
   }

   /**
    * Both updates run under one lock, so readers always see the list and the statistics agree on a
    * value.
    */
   @Override
   public synchronized void addValue(Long value) {
      super.addValue(value);
      summaryStatistics.addValue(value);
   }

   @Override
   public synchronized void reset() {
      super.reset();
      summaryStatistics.clear();
   }

   /**
    * Return the sum of the recorded values.
    * @return The sum.
    */
   public synchronized double getSum() {
      return summaryStatistics.getSum();
   }

   /**
    * Return the sum of the squares recorded values.
    * @return The sum.
    */
   public synchronized double getSumSquares() {
      return summaryStatistics.getSumsq();
   }

   /**
    * Return the mean of the recorded values.
    * @return The mean. Returns {@link Double#NaN} if no values have been added.
    */
   public synchronized double getMean() {
      return summaryStatistics.getMean();
   }


   /**
    * Get the minimum value.
    *
    * @return The min.
    */
   public synchronized double getMin() {
      // With no values recorded, min and max are NaN, like the mean.
      return summaryStatistics.getMin();
   }

   /**
    * Get the maximum value.
    *
    * @return The max.
    */
   public synchronized double getMax() {
      return summaryStatistics.getMax();
   }

   /**
    * Get the number of samples i.e. total counter value.
    *
    * @return The count.
    */
   public synchronized Long getCount() {
      // This counts every value since the last reset, not the sampled list, which holds at most
      // the capacity.
      return summaryStatistics.getN();
   }

}
