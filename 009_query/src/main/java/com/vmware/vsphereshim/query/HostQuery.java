package com.vmware.vsphereshim.query;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vsphereshim.query.model.HostModel;

/**
 * Represents a query for hosts.
 */
public interface HostQuery extends Query<HostModel> {

  /**
   * Sorts by host id.
   *
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery sortByHost();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of hosts to take.
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery limitResults(long limit);

  /**
   * Query only the hosts that comply to the specified predicate with the
   * provided host ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param host The host ids.
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery whereHost(ComparisonOperator comparisonOperator,
      String... host);

  /**
   * Query only the hosts that comply to the specified predicate with the
   * provided host names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The host names.
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery whereName(ComparisonOperator comparisonOperator,
      String... name);
  
  /**
   * Query only the hosts that comply to the specified predicate with the
   * provided parent ids or parent folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param parent The parent ids.
   * @param parentFolder The parent folder ids.
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery whereParent(ComparisonOperator comparisonOperator,
      String[] parent, String[] parentFolder);

  /**
   * Query only the hosts that comply to the specified predicate with the
   * provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);
  
  /**
   * Query only the hosts that comply to the specified predicate with the
   * provided isStandalone values.
   *
   * @param comparisonOperator The comparison operator.
   * @param isStandalone The isStandalone values.
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery whereIsStandalone(ComparisonOperator comparisonOperator,
      boolean isStandalone);
  
  /**
   * Query only the hosts that comply to the specified predicate with the
   * provided connectionState values.
   *
   * @param comparisonOperator The comparison operator.
   * @param connectionState The connectionState values.
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery whereConnectionState(ComparisonOperator comparisonOperator,
      HostSystem.ConnectionState... connectionState);

  /**
   * Add a column with the host id in the query result.
   *
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery selectId();

  /**
   * Add a column with the host name in the query result.
   *
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery selectName();

  /**
   * Add a column with the host connectionState in the query result.
   *
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery selectConnectionState();

  /**
   * Add a column with the host powerState in the query result.
   *
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery selectPowerState();

  /**
   * Add a column with the host parent in the query result.
   *
   * @return The same instance of {@linkplain HostQuery} - this instance.
   */
  public HostQuery selectParent();

}
