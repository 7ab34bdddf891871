/*
 * Builds and runs Network queries against a ResourceModel service, returning NetworkModel objects
 * that carry an id and a name. Filter, select, sort and limit calls add to the query state held by
 * QueryBaseImpl and return this for chaining. list then runs the query, blocking or through a
 * callback, and converts each result row. A model field stays null unless its projection was
 * selected.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.NetworkQuery;
import com.vmware.vsphereshim.query.model.NetworkModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataService based Network Query implementation
 */
public class NetworkQueryImpl extends QueryBaseImpl implements NetworkQuery {
    /**
     * These constants double as the property names createNetworkModel matches in the result, so
     * they must stay identical to what the service returns.
     */
    private final static String ID_PROJECTION   = "@modelKey";
    private final static String NAME_PROJECTION = "Network/name";

    private final Logger logger = LoggerFactory.getLogger(NetworkQueryImpl.class);

    public NetworkQueryImpl(ResourceModel resourceModelSvc) {
        super("Network", resourceModelSvc);
    }

    @Override
    public NetworkQuery sortByNetwork() {
        doSortBy(ID_PROJECTION);
        return this;
    }

    @Override
    public NetworkQuery limitResults(long limit) {
        // Only one limit is allowed per query; a second call throws IllegalStateException from the
        // base class.
        doLimitResults(limit);
        return this;
    }

    @Override
    public NetworkQuery whereNetwork(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(ID_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public NetworkQuery whereName(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(NAME_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public NetworkQuery whereFolder(ComparisonOperator op, String... val) {
        // Filters on the parent's id; with an operator other than IN only the first value is used.
        super.addPropertyPredicate("Network/parent/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public NetworkQuery whereDatacenter(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("Network/dc/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public NetworkQuery selectId() {
        super.addProjection(ID_PROJECTION);
        return this;
    }

    @Override
    public NetworkQuery selectName() {
        super.addProjection(NAME_PROJECTION);
        return this;
    }

    private List<NetworkModel> processResult(ResourceModelTypes.ResultSet resultSet) {
        logger.debug(resultSet.toString());
        List<String> props = resultSet.getProperties();
        List<NetworkModel> result = new ArrayList<>();
        for (ResourceModelTypes.ResourceItem item : resultSet.getItems()) {
            result.add( createNetworkModel(item, props));
        }
        return result;
    }

    private NetworkModel createNetworkModel(ResourceModelTypes.ResourceItem item, List<String> props) {
        String id = null;
        String name = null;

        // Values are matched to names by position: the i-th property value of the item is the
        // value of the i-th name in the result set's property list.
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
                    // With assertions disabled an unknown property name is skipped silently.
                    assert (false);
            }
        }

        NetworkModel result = new NetworkModel(id, name);
        return result;
    }

    @Override
    public List<NetworkModel> list() {
        ResourceModelTypes.ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<NetworkModel>> asyncCallback) {
        // Wraps the caller's callback so a successful result set is mapped through processResult
        // before delivery, while progress and the base class's converted errors are forwarded
        // unchanged.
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
