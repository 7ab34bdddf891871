package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.ResourcePoolModel;

/**
 * Represents a query for resource pools.
 */
public interface ResourcePoolQuery extends Query<ResourcePoolModel> {

  /**
   * Sorts by resourcePool id.
   *
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery sortByResourcePool();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of resourcePools to take.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery limitResults(long limit);

  /**
   * Query only the resourcePools that comply to the specified predicate with
   * the provided resourcePool ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param resourcePool The resourcePool ids.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery whereResourcePool(ComparisonOperator comparisonOperator,
      String... resourcePool);

  /**
   * Query only the resourcePools that comply to the specified predicate with
   * the provided resourcePool names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The resourcePool names.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the resourcePools that comply to the specified predicate with
   * the provided parent ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param parent The parent ids.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery whereParent(ComparisonOperator comparisonOperator,
      String... parent);

  /**
   * Query only the resourcePools that comply to the specified predicate with
   * the provided isRoot values.
   *
   * @param comparisonOperator The comparison operator.
   * @param isRoot The isRoot values.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery whereIsRoot(ComparisonOperator comparisonOperator,
      boolean isRoot);

  /**
   * Query only the resourcePools that comply to the specified predicate with
   * the provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Query only the resourcePools that comply to the specified predicate with
   * the provided computeResource ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param computeResource The computeResource ids.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery whereComputeResource(ComparisonOperator comparisonOperator,
      String... computeResource);

  /**
   * Query only the resourcePools that comply to the specified predicate with
   * the provided cluster ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param cluster The cluster ids.
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery whereCluster(ComparisonOperator comparisonOperator,
      String... cluster);

  /**
   * Add a column with the resourcePool id in the query result.
   *
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery selectId();

  /**
   * Add a column with the resourcePool name in the query result.
   *
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery selectName();

  /**
   * Add a column with the resourcePool children in the query result.
   *
   * @return The same instance of {@linkplain ResourcePoolQuery} - this
   * instance.
   */
  public ResourcePoolQuery selectChildren();

}
