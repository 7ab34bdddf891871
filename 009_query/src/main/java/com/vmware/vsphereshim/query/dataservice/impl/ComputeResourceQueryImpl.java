package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.ComputeResourceQuery;
import com.vmware.vsphereshim.query.model.ComputeResourceModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a query for compute resources.
 */
public class ComputeResourceQueryImpl extends QueryBaseImpl implements
    ComputeResourceQuery {

  //--------------------------------------------------------------------------
  //
  // Fields
  //

  /**
   * The logger object.
   */
  private final Logger logger =
      LoggerFactory.getLogger(ComputeResourceQueryImpl.class);

  /**
   * The VCF property name, corresponding to the compute resource ID.
   */
  final private static String ID_PROJECTION = "@modelKey";

  //--------------------------------------------------------------------------
  //
  // Constructors
  //

  /**
   * The constructor, setting the {@code mainType}.
   *
   * @param resourceModelSvc The {@linkplain ResourceModel} instance.
   */
  public ComputeResourceQueryImpl(ResourceModel resourceModelSvc) {
    // "ComputeResource" is the type queried, and it is the prefix of the folder predicate path.
    super("ComputeResource", resourceModelSvc);
  }

  //--------------------------------------------------------------------------
  //
  // Methods
  //

  /**
   * Query only the computeresources that comply to the specified predicate
   * with the provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain ComputeResourceQuery} - this instance.
   */
  @Override
  public ComputeResourceQuery whereFolder(ComparisonOperator comparisonOperator, String... folder) {
    // Compares the given ids against the @moId of the compute resource's parent. Returning this
    // allows chaining.
    super.addPropertyPredicate("ComputeResource/parent/@moId",
        comparisonOperator,
        QueryHelper.stringToDataValue(folder));
    return this;
  }

  /**
   * Add a column with the computeresource id in the query result.
   *
   * @return The same instance of {@linkplain ComputeResourceQuery} - this instance.
   */
  @Override
  public ComputeResourceQuery selectId() {
    // This is the only column this query can select. If it is not called, every model comes back
    // with a null id.
    super.addProjection(ID_PROJECTION);
    return this;
  }

  /**
   * Used to process the result after a query executes and returns data.
   *
   * @param resultSet The result from executing the query.
   * @return A list with populated ComputeResourceModel objects.
   */
  private List<ComputeResourceModel> processResult(ResourceModelTypes.ResultSet resultSet) {
    logger.debug(resultSet.toString());
    List<String> props = resultSet.getProperties();
    List<ComputeResourceModel> result = new ArrayList<>();
    for (ResourceModelTypes.ResourceItem item : resultSet.getItems()) {
      result.add(createComputeResourceModel(item, props));
    }
    return result;
  }

  /**
   * Used to populate a list with ComputeResourceModel objects after a query executes
   * and returns data.
   *
   * @param item A ResourceItem, containing the info from querying the inventory.
   * @param props The list of properties corresponding to the item.
   * @return A populated ComputeResourceModel object.
   */
  private ComputeResourceModel createComputeResourceModel(ResourceModelTypes.ResourceItem item, List<String> props) {
    // The id stays null unless selectId added its column.
    String id = null;
    for (int i = 0; i < props.size(); i++) {
      String prop = props.get(i);
      // Each value is read at the same index as its property name, so both lists must share one
      // order.
      DataValue propVal = item.getPropertyValues().get(i);
      switch (prop) {
        case ID_PROJECTION:
          // The cast assumes a StringValue; another DataValue type throws ClassCastException.
          id = ((StringValue) propVal).getValue();
          break;
        default:
          // Any column other than the id ends up here. With assertions disabled, it is ignored.
          assert false;
          break;
      }
    }
    ComputeResourceModel result = new ComputeResourceModel(id);
    return result;
  }

  /**
   * Executes the query and returns a List of ComputeResourceModels, containing the result.
   *
   * @return A List, containing the data, retrieved from the query.
   */
  @Override
  public List<ComputeResourceModel> list() {
    ResourceModelTypes.ResultSet resultSet = super.doQuery();
    return processResult(resultSet);
  }

  /**
   * Executes the query and passes the result to the provided callback.
   *
   * @param asyncCallback The callback that will receive the final result of
   * the execution or an error.
   */
  @Override
  public void list(final AsyncCallback<List<ComputeResourceModel>> asyncCallback) {
    super.doQuery(new AsyncCallback<ResourceModelTypes.ResultSet>() {

      @Override
      public void onProgress(Progress progress) {
        asyncCallback.onProgress(progress);
      }

      @Override
      public void onResult(ResourceModelTypes.ResultSet result) {
        // A ClassCastException from processResult leaves onResult instead of reaching
        // asyncCallback.onError.
        asyncCallback.onResult(processResult(result));
      }

      @Override
      public void onError(RuntimeException error) {
        asyncCallback.onError(error);
      }

    });
  }

}
