/*
 * Builds and runs a data-service query over OpaqueNetwork objects, returning OpaqueNetworkModel
 * entries with an id and name. Each where, select, sort and limit call passes a key and values to
 * the inherited QueryBaseImpl helpers and returns this for chaining. list() runs doQuery and turns
 * the ResultSet into one model per row through processResult and createOpaqueNetworkModel. The
 * callback form does the same conversion when the result arrives.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.OpaqueNetworkQuery;
import com.vmware.vsphereshim.query.model.OpaqueNetworkModel;

import java.util.ArrayList;
import java.util.List;

/**
 * DS based implementation of {@link OpaqueNetworkQuery}
 */
public class OpaqueNetworkQueryImpl extends QueryBaseImpl implements OpaqueNetworkQuery {

    /**
     * Resource type for the base query and for converting ids in whereOpaqueNetwork; it is the
     * OpaqueNetwork type, distinct from Network.
     */
    private static final String RESOURCE_NAME = MoTypes.OPAQUE_NETWORK;

    private  static final String MODEL_KEY = "@modelKey";
    private  static final String NAME_KEY = "name";
    private  static final String PARENT_FOLDER_KEY = "parent";
    private  static final String DATACENTER_KEY = "dc";

    public OpaqueNetworkQueryImpl(QueryService queryService) {
        super(RESOURCE_NAME, queryService);
    }

    @Override
    public OpaqueNetworkQuery sortByOpaqueNetwork() {
        super.orderBy(MODEL_KEY);
        return this;
    }

    @Override
    public OpaqueNetworkQuery limitResults(long limit) {
        super.doLimitResults(limit);
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereOpaqueNetwork(ComparisonOperator op, String... val) {
        // Ids are converted to OpaqueNetwork references, since the model key holds references.
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereName(ComparisonOperator op, String... val) {
        super.where(NAME_KEY, op, val);
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereFolder(ComparisonOperator op, String... val) {
        // Parent ids are converted as Folder references.
        super.where(PARENT_FOLDER_KEY, op, fromGlobalCisIds(MoTypes.FOLDER, val));
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereDatacenter(ComparisonOperator op, String... val) {
        // Datacenter ids use the Datacenter type.
        super.where(DATACENTER_KEY, op, fromGlobalCisIds(MoTypes.DATACENTER, val));
        return this;
    }

    @Override
    public OpaqueNetworkQuery selectId() {
        super.select(MODEL_KEY);
        return this;
    }

    @Override
    public OpaqueNetworkQuery selectName() {
        super.select(NAME_KEY);
        return this;
    }

    /**
     * Returns a new empty list when items are null or empty, so callers never receive null.
     * Otherwise it builds one model per row, in the order returned.
     */
    private List<OpaqueNetworkModel> processResult(ResultSet resultSet) {
        if (resultSet.getItems() == null || resultSet.getItems().length == 0) {
            return new ArrayList<>();
        }

        final String[] props = resultSet.getProperties();
        final List<OpaqueNetworkModel> result = new ArrayList<>();

        for (int i = 0; i < resultSet.getItems().length; i++) {
            final ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
            result.add(createOpaqueNetworkModel(item, props));
        }

        return result;
    }

    /**
     * Reads only the properties the result lists; for example, with props {"name"} the model holds
     * the name and a null id.
     */
    private OpaqueNetworkModel createOpaqueNetworkModel(ResourceItem item, String[] props) {

        String id = null;
        String name = null;

        for(String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A missing reference leaves the id null instead of being converted.
                    if(item.get(MODEL_KEY)!= null) {
                        id = toGlobalCisId((ManagedObjectReference) item.get(MODEL_KEY));
                    }
                    break;
                case NAME_KEY:
                    name = (String)item.get(NAME_KEY);
                    break;
                default:
                    // A property not handled here trips the assertion when assertions are enabled
                    // and is otherwise ignored.
                    assert false;
                    break;
            }
        }

        final OpaqueNetworkModel result = new OpaqueNetworkModel(id, name);

        return result;
    }

    @Override
    public List<OpaqueNetworkModel> list() {
        final ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<OpaqueNetworkModel>> asyncCallback) {
        // Progress and errors are forwarded as they are; the result is converted in this callback
        // before delivery.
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
