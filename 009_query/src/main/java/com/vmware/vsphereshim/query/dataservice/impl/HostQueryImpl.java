/*
 * Builds and runs HostSystem queries against a ResourceModel service and turns the result rows
 * into HostModel objects. Each where, select, sort or limit call adds one condition, projection,
 * sort key or limit to the state kept in QueryBaseImpl and returns this, so calls can be chained
 * before list. Both list variants run the accumulated query and pass the result set through
 * processResult. That method maps each row to a HostModel by matching returned property names
 * against the projection constants, so fields not selected stay null.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.HostQuery;
import com.vmware.vsphereshim.query.model.HostModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataService based Host Query implementation
 */
public class HostQueryImpl extends QueryBaseImpl implements HostQuery {
    /**
     * These paths serve three roles: predicates filter on them, select methods request them, and
     * createHostModel switches on the returned property names, so a changed path must still match
     * what the service reports back.
     */
    private final static String ID_PROJECTION                = "@modelKey";
    private final static String NAME_PROJECTION              = "HostSystem/name";
    private final static String CONNECTION_STATE_PROJECTION  = "HostSystem/runtime/connectionState";
    private final static String POWER_STATE_PROJECTION       = "HostSystem/runtime/powerState";
    private final static String PARENT_PROJECTION            = "HostSystem/parent/@moId";

    private final Logger logger = LoggerFactory.getLogger(HostQueryImpl.class);

    public HostQueryImpl(ResourceModel resourceModelSvc) {
        super("HostSystem", resourceModelSvc);
    }

    @Override
    public HostQueryImpl sortByHost() {
        // Each call appends another sort key to the base list, so calling this twice sends the
        // same key twice; keys are sent in call order.
        doSortBy(ID_PROJECTION);
        return this;
    }

    @Override
    public HostQueryImpl limitResults(long limit) {
        // The base class accepts one limit per query; a second call throws IllegalStateException.
        doLimitResults(limit);
        return this;
    }

    @Override
    public HostQuery whereHost(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(ID_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public HostQuery whereName(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(NAME_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public HostQuery whereParent(ComparisonOperator op, String[] computeResources, String[] clusters) {
        // Arrays.asList throws NullPointerException on a null array, so both arrays must be
        // non-null, even if empty. Both go into one predicate on the parent id, compute resources
        // first: {"a"} and {"b","c"} give ["a","b","c"]. With an operator other than IN, only "a"
        // is used.
        List<String> val = new ArrayList<>(Arrays.asList(computeResources));
        val.addAll(Arrays.asList(clusters));
        super.addPropertyPredicate(PARENT_PROJECTION, op, QueryHelper.stringToDataValue(val.toArray(new String[val.size()])));
        return this;
    }

    @Override
    public HostQuery whereDatacenter(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("HostSystem/dc/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public HostQuery whereIsStandalone(ComparisonOperator op, boolean val) {
        // Wrapped as a one-element list because addPropertyPredicate reads element 0 for non-IN
        // operators and takes the whole list for IN.
        List<DataValue> booleanList = Collections.singletonList(BooleanValue.getInstance(val));
        super.addPropertyPredicate("HostSystem/isStandalone", op, booleanList);
               return this;
    }

    @Override
    public HostQuery whereConnectionState(ComparisonOperator op, HostSystem.ConnectionState... val) {
        List<DataValue> connectionStateList = new ArrayList<>(val.length);
        for(HostSystem.ConnectionState connectionState : val) {
            // Each state is sent as a StringValue of its toString text; createHostModel turns
            // returned states back into enums with valueOf.
            connectionStateList.add(new StringValue(connectionState.toString()));
        }
        super.addPropertyPredicate(CONNECTION_STATE_PROJECTION, op, connectionStateList);
        return this;
    }

    @Override
    public HostQuery selectId() {
        super.addProjection(ID_PROJECTION);
        return this;
    }

    @Override
    public HostQuery selectName() {
        super.addProjection(NAME_PROJECTION);
        return this;
    }

    @Override
    public HostQuery selectConnectionState() {
        super.addProjection(CONNECTION_STATE_PROJECTION);
        return this;
    }

    @Override
    public HostQuery selectPowerState() {
        super.addProjection(POWER_STATE_PROJECTION);
        return this;
    }

    @Override
    public HostQuery selectParent() {
        super.addProjection(PARENT_PROJECTION);
        return this;
    }

    private List<HostModel> processResult(ResourceModelTypes.ResultSet resultSet) {
        logger.debug(resultSet.toString());
        List<String> props = resultSet.getProperties();
        List<HostModel> result = new ArrayList<>();
        for (ResourceModelTypes.ResourceItem item : resultSet.getItems()) {
            result.add( createHostModel(item, props));
        }
        return result;
    }

    private HostModel createHostModel(ResourceModelTypes.ResourceItem item, List<String> props) {
        String id = null;
        String name = null;
        HostSystem.ConnectionState connectionState = null;
        HostSystem.PowerState powerState = null;
        String parent = null;

        // Values are read by position, so the i-th property value of the item belongs to the i-th
        // name in props; the names come from the result set, not from the order of the select
        // calls.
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
                case CONNECTION_STATE_PROJECTION:
                    // The returned string must name an enum constant exactly, or valueOf throws
                    // IllegalArgumentException and the whole list call fails.
                    connectionState = HostSystem.ConnectionState.valueOf(((StringValue) propVal).getValue());
                    break;
                case POWER_STATE_PROJECTION:
                    powerState = HostSystem.PowerState.valueOf(((StringValue) propVal).getValue());
                    break;
                case PARENT_PROJECTION:
                    parent = ((StringValue) propVal).getValue();
                    break;
                default:
                    // An unexpected property name fails here only when assertions are enabled;
                    // otherwise it is skipped and the model is built from the known fields.
                    assert (false);
            }
        }

        HostModel result = new HostModel(id, name, connectionState, powerState, parent);
        return result;
    }

    @Override
    public List<HostModel> list() {
        ResourceModelTypes.ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<HostModel>> asyncCallback) {
        // Only a successful result set is mapped to HostModel objects here; progress and errors,
        // already converted by the base class, are forwarded unchanged to the caller's callback.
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
