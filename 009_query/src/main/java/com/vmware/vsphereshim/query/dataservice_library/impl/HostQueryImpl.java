/*
 * Builds and runs a data-service query over HostSystem objects and maps each returned row to a
 * HostModel. Filter, select, sort and limit methods pass a property key and values to inherited
 * QueryBaseImpl helpers and return this for chaining. list() runs the query with doQuery and hands
 * the ResultSet to processResult. processResult builds one HostModel per row through
 * createHostModel, which fills only the properties the result lists and converts reference values
 * to id strings. The callback form of list() applies the same conversion when the result arrives.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.HostQuery;
import com.vmware.vsphereshim.query.model.HostModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HostQueryImpl extends QueryBaseImpl implements HostQuery {

    private static final String RESOURCE_NAME = MoTypes.HOST;

    private  static final String MODEL_KEY = "@modelKey";
    private  static final String NAME_KEY = "name";
    /**
     * Slash-separated keys name nested runtime properties of the host. The same strings are used
     * to select, filter and read back these values.
     */
    private  static final String CONNECTION_STATE_KEY = "runtime/connectionState";
    private  static final String POWER_STATE_KEY = "runtime/powerState";
    private  static final String PARENT_KEY = "parent";
    private  static final String DATACENTER_KEY = "dc";
    private  static final String IS_STANDALONE_KEY = "isStandalone";

    public HostQueryImpl(QueryService queryService) {
        super(RESOURCE_NAME, queryService);
    }

    @Override
    public HostQueryImpl sortByHost() {
        super.orderBy(MODEL_KEY);
        return this;
    }

    @Override
    public HostQueryImpl limitResults(long limit) {
        super.doLimitResults(limit);
        return this;
    }

    @Override
    public HostQuery whereHost(ComparisonOperator op, String... val) {
        // Host ids are converted to HostSystem references before filtering on the model key.
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }

    @Override
    public HostQuery whereName(ComparisonOperator op, String... val) {
        super.where(NAME_KEY, op, val);
        return this;
    }

    @Override
    public HostQuery whereParent(ComparisonOperator op, String[] computeResources, String[] clusters) {
        // Compute resource and cluster ids are converted with their own types and merged into one
        // value list, compute resources first. For example, two compute resource ids and one
        // cluster id give a three-element array for a single parent condition.
        final ManagedObjectReference[] crMorefs = fromGlobalCisIds(MoTypes.COMPUTE_RESOURCE, computeResources);
        final ManagedObjectReference[] clusterMorefs = fromGlobalCisIds(MoTypes.CLUSTER_COMPUTE_RESOURCE, clusters);
        List<ManagedObjectReference> val = new ArrayList<>(Arrays.asList(crMorefs));
        val.addAll(Arrays.asList(clusterMorefs));
        super.where(PARENT_KEY, op, val.toArray(new ManagedObjectReference[val.size()]));
        return this;
    }

    @Override
    public HostQuery whereDatacenter(ComparisonOperator op, String... val) {
        super.where(DATACENTER_KEY, op, fromGlobalCisIds(MoTypes.DATACENTER, val));
        return this;
    }

    @Override
    public HostQuery whereIsStandalone(ComparisonOperator op, boolean val) {
        // Wrapped in a one-element array because where takes an array of values.
        super.where(IS_STANDALONE_KEY, op, new Boolean[]{val});
        return this;
    }

    @Override
    public HostQuery whereConnectionState(ComparisonOperator op, HostSystem.ConnectionState... val) {
        // Enum values are passed as they are, with no id conversion.
        super.where(CONNECTION_STATE_KEY, op, val);
        return this;
    }

    @Override
    public HostQuery selectId() {
        super.select(MODEL_KEY);
        return this;
    }

    @Override
    public HostQuery selectName() {
        super.select(NAME_KEY);
        return this;
    }

    @Override
    public HostQuery selectConnectionState() {
        super.select(CONNECTION_STATE_KEY);
        return this;
    }

    @Override
    public HostQuery selectPowerState() {
        super.select(POWER_STATE_KEY);
        return this;
    }

    @Override
    public HostQuery selectParent() {
        super.select(PARENT_KEY);
        return this;
    }

    /**
     * Returns a new empty list when items are null or empty. Otherwise it builds one model per
     * row, in result order, each from the same property list.
     */
    private List<HostModel> processResult(ResultSet resultSet) {
        if (resultSet.getItems() == null || resultSet.getItems().length == 0) {
            return new ArrayList<>();
        }

        final String[] props = resultSet.getProperties();
        final List<HostModel> result = new ArrayList<>();

        for (int i = 0; i < resultSet.getItems().length; i++) {
            final ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
            result.add(createHostModel(item, props));
        }

        return result;
    }

    /**
     * Fields whose property was not selected stay null. For example, with props {"name",
     * "runtime/powerState"} the model carries the name and power state, with a null id, connection
     * state and parent.
     */
    private HostModel createHostModel(ResourceItem item, String[] props) {
        String id = null;
        String name = null;
        HostSystem.ConnectionState connectionState = null;
        HostSystem.PowerState powerState = null;
        String parent = null;

        for(String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A null reference leaves the id null instead of being converted.
                    if(item.get(MODEL_KEY)!= null)
                        id = toGlobalCisId((ManagedObjectReference)item.get(MODEL_KEY));
                    break;
                case NAME_KEY:
                    name = (String)item.get(NAME_KEY);
                    break;
                case CONNECTION_STATE_KEY:
                    // State values are cast straight to the HostSystem enums.
                    connectionState = (HostSystem.ConnectionState)item.get(CONNECTION_STATE_KEY);
                    break;
                case POWER_STATE_KEY:
                    powerState = (HostSystem.PowerState)item.get(POWER_STATE_KEY);
                    break;
                case PARENT_KEY:
                    // The parent reference is turned into an id string the same way as the host's
                    // own key, and only when it is not null.
                    if(item.get(PARENT_KEY)!= null)
                        parent = toGlobalCisId((ManagedObjectReference)item.get(PARENT_KEY));
                    break;
                default:
                    // Unknown properties trip the assertion when assertions are enabled and are
                    // otherwise skipped.
                    assert false;
                    break;
            }
        }

        final HostModel result = new HostModel(id, name, connectionState, powerState, parent);
        return result;
    }

    @Override
    public List<HostModel> list() {
        final ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<HostModel>> asyncCallback) {
        // Progress and errors pass straight through; the ResultSet is converted to models in this
        // callback before being delivered.
        super.doQuery(new AsyncCallback<ResultSet>() {
            @Override
            public void onProgress(Progress progress) {
                asyncCallback.onProgress(progress);
            }

            @Override
            public void onResult(ResultSet result) {
                asyncCallback.onResult(processResult(result));
            }

            @Override
            public void onError(RuntimeException error) {
                asyncCallback.onError(error);
            }
        });
    }
}
