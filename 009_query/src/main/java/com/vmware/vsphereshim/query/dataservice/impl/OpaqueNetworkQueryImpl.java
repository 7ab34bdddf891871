/*
 * Builds and runs OpaqueNetwork queries against a ResourceModel service and maps each returned row
 * to an OpaqueNetworkModel with an id and a name. Every builder call records one predicate,
 * projection, sort key or limit in QueryBaseImpl and returns this for chaining. The two list
 * methods send the accumulated query, one blocking and one through a callback, and both build
 * models only from the properties the result set reports. Unselected fields remain null.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.OpaqueNetworkQuery;
import com.vmware.vsphereshim.query.model.OpaqueNetworkModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataService based OpaqueNetwork Query implementation
 */
public class OpaqueNetworkQueryImpl extends QueryBaseImpl implements OpaqueNetworkQuery {
    /**
     * The same strings are used for filtering, for requesting properties and for recognising them
     * in createOpaqueNetworkModel, so they must match the names the service returns.
     */
    private final static String ID_PROJECTION   = "@modelKey";
    private final static String NAME_PROJECTION = "OpaqueNetwork/name";

    private final Logger logger = LoggerFactory.getLogger(OpaqueNetworkQueryImpl.class);

    public OpaqueNetworkQueryImpl(ResourceModel resourceModelSvc) {
        super("OpaqueNetwork", resourceModelSvc);
    }

    @Override
    public OpaqueNetworkQuery sortByOpaqueNetwork() {
        // Adds the id as a sort key; each call appends another key rather than replacing earlier
        // ones.
        doSortBy(ID_PROJECTION);
        return this;
    }

    @Override
    public OpaqueNetworkQuery limitResults(long limit) {
        doLimitResults(limit);
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereOpaqueNetwork(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(ID_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereName(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(NAME_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereFolder(ComparisonOperator op, String... val) {
        // Restricts results by parent id; for operators other than IN the base class keeps only
        // the first value.
        super.addPropertyPredicate("OpaqueNetwork/parent/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public OpaqueNetworkQuery whereDatacenter(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("OpaqueNetwork/dc/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public OpaqueNetworkQuery selectId() {
        super.addProjection(ID_PROJECTION);
        return this;
    }

    @Override
    public OpaqueNetworkQuery selectName() {
        super.addProjection(NAME_PROJECTION);
        return this;
    }

    private List<OpaqueNetworkModel> processResult(ResourceModelTypes.ResultSet resultSet) {
        logger.debug(resultSet.toString());
        List<String> props = resultSet.getProperties();
        List<OpaqueNetworkModel> result = new ArrayList<>();
        for (ResourceModelTypes.ResourceItem item : resultSet.getItems()) {
            result.add( createOpaqueNetworkModel(item, props));
        }
        return result;
    }

    private OpaqueNetworkModel createOpaqueNetworkModel(ResourceModelTypes.ResourceItem item, List<String> props) {
        String id = null;
        String name = null;

        // Each item's values line up by index with the result set's property names, so value i
        // belongs to name i.
        for (int i = 0; i < props.size(); i++) {
            String prop = props.get(i);
            DataValue propVal = item.getPropertyValues().get(i);
            switch (prop) {
                case ID_PROJECTION:
                    id = ((StringValue) propVal).getValue();
                    break;
                case NAME_PROJECTION:
                    name = ((StringValue) propVal).getValue();
                    break;
                default:
                    // When assertions are disabled, an unrecognised property name is skipped and
                    // the loop continues.
                    assert (false);
            }
        }

        OpaqueNetworkModel result = new OpaqueNetworkModel(id, name);
        return result;
    }

    @Override
    public List<OpaqueNetworkModel> list() {
        // Runs the accumulated query; the builder state is never reset, so calling list again
        // repeats the same query.
        ResourceModelTypes.ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<OpaqueNetworkModel>> asyncCallback) {
        super.doQuery(new AsyncCallback<ResourceModelTypes.ResultSet>() {
            @Override
            public void onProgress(Progress progress) {
                asyncCallback.onProgress(progress);
            }

            @Override
            public void onResult(ResourceModelTypes.ResultSet result) {
                asyncCallback.onResult(processResult(result));
            }

            @Override
            public void onError(RuntimeException error) {
                asyncCallback.onError(error);
            }
        });
    }
}
