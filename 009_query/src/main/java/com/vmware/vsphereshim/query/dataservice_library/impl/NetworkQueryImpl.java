/*
 * Builds and runs a data-service query over Network objects and returns NetworkModel results
 * carrying an id and name. Builder methods pass keys and values to the inherited QueryBaseImpl
 * helpers and return this, so they chain before list(). list() runs doQuery and converts the
 * ResultSet through processResult and createNetworkModel. Network, folder and datacenter ids are
 * converted to references of their own types before filtering, while names are passed as plain
 * strings.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.NetworkQuery;
import com.vmware.vsphereshim.query.model.NetworkModel;

import java.util.ArrayList;
import java.util.List;

/**
 * DS based implementation of {@link NetworkQuery}
 */
public class NetworkQueryImpl extends QueryBaseImpl implements NetworkQuery {

    /**
     * Type used both as the queried resource and to convert network ids in whereNetwork.
     */
    private static final String RESOURCE_NAME = MoTypes.NETWORK;

    private  static final String MODEL_KEY = "@modelKey";
    private  static final String NAME_KEY = "name";
    private  static final String PARENT_FOLDER_KEY = "parent";
    private  static final String DATACENTER_KEY = "dc";

    public NetworkQueryImpl(QueryService queryService) {
        super(RESOURCE_NAME, queryService);
    }

    @Override
    public NetworkQuery sortByNetwork() {
        // Orders results by the object's own reference key.
        super.orderBy(MODEL_KEY);

        return this;
    }

    @Override
    public NetworkQuery limitResults(long limit) {
        super.doLimitResults(limit);
        return this;
    }

    @Override
    public NetworkQuery whereNetwork(ComparisonOperator op, String... val) {
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }

    @Override
    public NetworkQuery whereName(ComparisonOperator op, String... val) {
        super.where(NAME_KEY, op, val);
        return this;
    }

    @Override
    public NetworkQuery whereFolder(ComparisonOperator op, String... val) {
        // The parent property is filtered with Folder-type references.
        super.where(PARENT_FOLDER_KEY, op, fromGlobalCisIds(MoTypes.FOLDER, val));
        return this;
    }

    @Override
    public NetworkQuery whereDatacenter(ComparisonOperator op, String... val) {
        super.where(DATACENTER_KEY, op, fromGlobalCisIds(MoTypes.DATACENTER, val));
        return this;
    }

    @Override
    public NetworkQuery selectId() {
        super.select(MODEL_KEY);
        return this;
    }

    @Override
    public NetworkQuery selectName() {
        super.select(NAME_KEY);
        return this;
    }

    /**
     * A null or empty item array gives a new empty list. Otherwise each row index becomes one
     * model, in result order.
     */
    private List<NetworkModel> processResult(ResultSet resultSet) {
        if (resultSet.getItems() == null || resultSet.getItems().length == 0)
            return new ArrayList<>();

        final String[] props = resultSet.getProperties();
        final List<NetworkModel> result = new ArrayList<>();

        for (int i = 0; i < resultSet.getItems().length; i++) {
            final ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
            result.add(createNetworkModel(item, props));
        }

        return result;
    }

    private NetworkModel createNetworkModel(ResourceItem item, String[] props) {

        String id = null;
        String name = null;

        for(String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A null reference leaves the id null.
                    if(item.get(MODEL_KEY)!= null)
                        id = toGlobalCisId((ManagedObjectReference)item.get(MODEL_KEY));
                    break;
                case NAME_KEY:
                    name = (String)item.get(NAME_KEY);
                    break;
                default:
                    // Unexpected properties fail the assertion when assertions are enabled and are
                    // skipped otherwise.
                    assert false;
                    break;
            }
        }

        final NetworkModel result = new NetworkModel(id, name);
        return result;
    }

    @Override
    public List<NetworkModel> list() {
        final ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<NetworkModel>> asyncCallback) {
        // Only the result is converted; progress and errors are forwarded unchanged.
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
