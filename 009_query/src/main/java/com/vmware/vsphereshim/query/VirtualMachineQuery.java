package com.vmware.vsphereshim.query;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vsphereshim.query.model.VirtualMachineModel;

/**
 * Represents a query for virtual machines.
 */
public interface VirtualMachineQuery extends Query<VirtualMachineModel> {

  /**
   * Sorts by virtualMachine id.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery sortByVirtualMachine();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of virtualMachines to take.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery limitResults(long limit);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided virtualMachine ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param virtualMachine The virtualMachine ids.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereVirtualMachine(ComparisonOperator comparisonOperator,
      String... virtualMachine);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided virtualMachine names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The virtualMachine names.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided host ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param host The host ids.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereHost(ComparisonOperator comparisonOperator,
      String... host);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided cluster ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param cluster The cluster ids.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereCluster(ComparisonOperator comparisonOperator,
      String... cluster);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided resourcePool ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param resourcePool The resourcePool ids.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereResourcePool(ComparisonOperator comparisonOperator,
      String... resourcePool);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided powerState values.
   *
   * @param comparisonOperator The comparison operator.
   * @param powerState The powerState values.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery wherePowerState(ComparisonOperator comparisonOperator,
      VirtualMachine.PowerState... powerState);

  /**
   * Query only the virtualMachines that comply to the specified predicate with
   * the provided isNormalOrPrimary values.
   *
   * @param comparisonOperator The comparison operator.
   * @param isNormalOrPrimary The isNormalOrPrimary values.
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery whereIsNormalOrPrimary(ComparisonOperator comparisonOperator,
      boolean isNormalOrPrimary);

  /**
   * Add a column with the vm id in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectId();

  /**
   * Add a column with the vm name in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectName();

  /**
   * Add a column with the vm powerState in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectPowerState();

  /**
   * Add a column with the vm cpuCount in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectCpuCount();

  /**
   * Add a column with the vm memorySize in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectMemorySize();

  /**
   * Add a column with the vm host in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectHost();

  /**
   * Add a column with the vm hardwareVersion in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectHardwareVersion();

  /**
   * Add a column with the vm environmentBrowser in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectEnvironmentBrowser();

  /**
   * Add a column with the vm guestOs in the query result.
   *
   * @return The same instance of {@linkplain VirtualMachineQuery} - this
   * instance.
   */
  public VirtualMachineQuery selectGuestOs();

}
