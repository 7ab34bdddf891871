package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vsphereshim.query.ClusterQuery;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.model.ClusterModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a query for clusters.
 */
public class ClusterQueryImpl extends QueryBaseImpl implements ClusterQuery {

  //--------------------------------------------------------------------------
  //
  // Fields
  //

  /**
   * The logger object.
   */
  private final Logger logger =
      LoggerFactory.getLogger(ClusterQueryImpl.class);

  /**
   * The VCF property name, corresponding to the cluster ID.
   */
  final private static String ID_PROJECTION = "@modelKey";

  /**
   * The VCF property name, corresponding to the cluster name.
   */
  final private static String NAME_PROJECTION =
      "ClusterComputeResource/name";

  /**
   * The VCF property name, corresponding to the cluster haEnabled.
   */
  final private static String HA_ENABLED_PROJECTION =
      "ClusterComputeResource/configurationEx/dasConfig/enabled";

  /**
   * The VCF property name, corresponding to the cluster drsEnabled.
   */
  final private static String DRS_ENABLED_PROJECTION =
      "ClusterComputeResource/configurationEx/drsConfig/enabled";

  /**
   * The VCF property name, corresponding to the cluster resourcePool.
   */
  final private static String RESOURCE_POOL_PROJECTION =
      "ClusterComputeResource/resourcePool/@moId";

  //--------------------------------------------------------------------------
  //
  // Constructors
  //

  /**
   * The constructor, setting the {@code mainType}.
   *
   * @param resourceModelSvc The {@linkplain ResourceModel} instance.
   */
  public ClusterQueryImpl(ResourceModel resourceModelSvc) {
    // The type name given here is the prefix of the property paths used below, such as
    // ClusterComputeResource/name.
    super("ClusterComputeResource", resourceModelSvc);
  }

  //--------------------------------------------------------------------------
  //
  // Methods
  //

  /**
   * Sorts by cluster id.
   *
   * @return The same instance of {@linkplain ClusterQueryImpl} - this instance.
   */
  @Override
  public ClusterQueryImpl sortByCluster() {
    // Sorting uses the same key as the id column, so results come back ordered by model key.
    super.doSortBy(ID_PROJECTION);
    return this;
  }

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of clusters to take.
   * @return The same instance of {@linkplain ClusterQueryImpl} - this instance.
   */
  @Override
  public ClusterQueryImpl limitResults(long limit) {
    super.doLimitResults(limit);
    return this;
  }

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided cluster ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param cluster The cluster ids.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery whereCluster(ComparisonOperator comparisonOperator, String... cluster) {
    // This is the same property as ID_PROJECTION, so the filter and the id column read one key.
    // Returning this lets where, select and sort calls be chained on one instance.
    super.addPropertyPredicate("@modelKey",
        comparisonOperator,
        QueryHelper.stringToDataValue(cluster));
    return this;
  }

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided cluster names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The cluster names.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery whereName(ComparisonOperator comparisonOperator, String... name) {
    super.addPropertyPredicate("ClusterComputeResource/name",
        comparisonOperator,
        QueryHelper.stringToDataValue(name));
    return this;
  }

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery whereFolder(ComparisonOperator comparisonOperator, String... folder) {
    // Compares the given ids against the @moId of the cluster's parent.
    super.addPropertyPredicate("ClusterComputeResource/parent/@moId",
        comparisonOperator,
        QueryHelper.stringToDataValue(folder));
    return this;
  }

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery whereDatacenter(ComparisonOperator comparisonOperator, String... dc) {
    // Compares the given ids against the @moId reached through the dc path of the cluster.
    super.addPropertyPredicate("ClusterComputeResource/dc/@moId",
        comparisonOperator,
        QueryHelper.stringToDataValue(dc));
    return this;
  }

  /**
   * Add a column with the cluster id in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery selectId() {
    super.addProjection(ID_PROJECTION);
    return this;
  }

  /**
   * Add a column with the cluster name in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery selectName() {
    super.addProjection(NAME_PROJECTION);
    return this;
  }

  /**
   * Add a column with the cluster haEnabled in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery selectHaEnabled() {
    super.addProjection(HA_ENABLED_PROJECTION);
    return this;
  }

  /**
   * Add a column with the cluster drsEnabled in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery selectDrsEnabled() {
    super.addProjection(DRS_ENABLED_PROJECTION);
    return this;
  }

  /**
   * Add a column with the cluster resourcePool in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  @Override
  public ClusterQuery selectResourcePool() {
    super.addProjection(RESOURCE_POOL_PROJECTION);
    return this;
  }

  /**
   * Used to process the result after a query executes and returns data.
   *
   * @param resultSet The result from executing the query.
   * @return A list with populated ClusterModel objects.
   */
  private List<ClusterModel> processResult(ResourceModelTypes.ResultSet resultSet) {
    logger.debug(resultSet.toString());
    List<String> props = resultSet.getProperties();
    List<ClusterModel> result = new ArrayList<>();
    for (ResourceModelTypes.ResourceItem item : resultSet.getItems()) {
      result.add(createClusterModel(item, props));
    }
    return result;
  }

  /**
   * Used to populate a list with ClusterModel objects after a query executes
   * and returns data.
   *
   * @param item A ResourceItem, containing the info from querying the inventory.
   * @param props The list of properties corresponding to the item.
   * @return A populated ClusterModel object.
   */
  private ClusterModel createClusterModel(ResourceModelTypes.ResourceItem item, List<String> props) {
    // Columns that were not selected stay null. A null haEnabled therefore means the column was
    // not requested, not that the value is false.
    String id = null;
    String name = null;
    Boolean haEnabled = null;
    Boolean drsEnabled = null;
    String resourcePool = null;
    // Property names and values are paired by index, so getProperties() and getPropertyValues()
    // must share one order. An item with fewer values than names throws IndexOutOfBoundsException.
    for (int i = 0; i < props.size(); i++) {
      String prop = props.get(i);
      DataValue propVal = item.getPropertyValues().get(i);
      // The switch compares strings with equals. The constants are compile-time constants, which
      // is what allows them as case labels.
      switch (prop) {
        case ID_PROJECTION:
          id = ((StringValue) propVal).getValue();
          break;
        case NAME_PROJECTION:
          name = ((StringValue) propVal).getValue();
          break;
        case HA_ENABLED_PROJECTION:
          // The cast assumes a BooleanValue for this path; any other DataValue type throws
          // ClassCastException. The result is boxed into the Boolean local.
          haEnabled = ((BooleanValue) propVal).getValue();
          break;
        case DRS_ENABLED_PROJECTION:
          drsEnabled = ((BooleanValue) propVal).getValue();
          break;
        case RESOURCE_POOL_PROJECTION:
          resourcePool = ((StringValue) propVal).getValue();
          break;
        default:
          // Only reached for a property that no select method adds. With assertions disabled, the
          // value is dropped without notice.
          assert false;
          break;
      }
    }
    ClusterModel result = new ClusterModel(id, name, haEnabled,
        drsEnabled, resourcePool);
    return result;
  }

  /**
   * Executes the query and returns a List of ClusterModels, containing the result.
   *
   * @return A List, containing the data, retrieved from the query.
   */
  @Override
  public List<ClusterModel> list() {
    ResourceModelTypes.ResultSet resultSet = super.doQuery();
    // The result is mapped on the calling thread after the synchronous query returns.
    return processResult(resultSet);
  }

  /**
   * Executes the query and passes the result to the provided callback.
   *
   * @param asyncCallback The callback that will receive the final result of
   * the execution or an error.
   */
  @Override
  public void list(final AsyncCallback<List<ClusterModel>> asyncCallback) {
    super.doQuery(new AsyncCallback<ResourceModelTypes.ResultSet>() {

      @Override
      public void onProgress(Progress progress) {
        // Progress is passed through unchanged.
        asyncCallback.onProgress(progress);
      }

      @Override
      public void onResult(ResourceModelTypes.ResultSet result) {
        // Mapping runs inside onResult, so a cast failure in processResult is thrown from here. It
        // is not passed to asyncCallback.onError.
        asyncCallback.onResult(processResult(result));
      }

      @Override
      public void onError(RuntimeException error) {
        asyncCallback.onError(error);
      }

    });
  }

}
