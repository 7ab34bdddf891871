/*
 * Builds and runs queries for distributed virtual portgroups against a ResourceModel service and
 * returns DVPortgroupModel objects. The select, where, sort and limit methods each hand one
 * property path to the QueryBaseImpl superclass and return this, so calls chain and their effects
 * build up on the instance until list runs the query. Both list variants pass the ResultSet to
 * processResult. processResult turns each ResourceItem into a model by pairing its values with the
 * result's property names by position.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DVPortgroupQuery;
import com.vmware.vsphereshim.query.model.DVPortgroupModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DVPortgroupQueryImpl 
        extends QueryBaseImpl
        implements DVPortgroupQuery {
    
    private static final String ID_PROJECTION =
            "@modelKey";

    private static final String NAME_PROJECTION =
            "DistributedVirtualPortgroup/name";
    
    private final Logger logger = 
            LoggerFactory.getLogger(DVPortgroupQueryImpl.class);
    
    public DVPortgroupQueryImpl(ResourceModel resourceModelSvc) {
        super("DistributedVirtualPortgroup", resourceModelSvc);
    }

    @Override
    public DVPortgroupQuery sortByDVPortgroup() {
        doSortBy(ID_PROJECTION);
        return this;
    }

    @Override
    public DVPortgroupQuery limitResults(long limit) {
        doLimitResults(limit);
        return this;
    }

    @Override
    public DVPortgroupQuery whereDVPortgroup(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(ID_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DVPortgroupQuery whereName(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(NAME_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DVPortgroupQuery whereFolder(ComparisonOperator op, String... val) {
        // The folder and datacenter filters compare against the @moId of the parent and of the
        // datacenter, so the values must be object ids rather than names. Neither path has a
        // matching projection in this class.
        super.addPropertyPredicate("DistributedVirtualPortgroup/parent/@moId", 
                op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DVPortgroupQuery whereDatacenter(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("DistributedVirtualPortgroup/dc/@moId", 
                op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DVPortgroupQuery selectId() {
        super.addProjection(ID_PROJECTION);
        return this;
    }

    @Override
    public DVPortgroupQuery selectName() {
        super.addProjection(NAME_PROJECTION);
        return this;
    }
    
    /**
     * Maps rows in result order, so a result set with no items gives an empty list.
     */
    private List<DVPortgroupModel> processResult(ResultSet resultSet) {
        this.logger.debug(resultSet.toString());
        final List<String> props = resultSet.getProperties();
        final List<DVPortgroupModel> result = new ArrayList<>();        
        for (final ResourceItem item : resultSet.getItems()) {
            result.add(this.createDVPortgroupModel(item, props));
        }        
        return result;        
    }
    
    /**
     * Properties that were not selected leave their local as null. For example, a query that
     * called only selectName yields models whose id is null.
     */
    private DVPortgroupModel createDVPortgroupModel(ResourceItem item, List<String> props) {
        String id = null;
        String name = null;
        
        for (int i = 0; i < props.size(); i++) {
            final String prop = props.get(i);
            // Relies on the item's value list having the same order as the result set's property
            // list. With properties [@modelKey, DistributedVirtualPortgroup/name], index 0 is the
            // id and index 1 is the name.
            DataValue propVal = item.getPropertyValues().get(i);
            
            switch (prop) {
                case ID_PROJECTION:
                    // The cast assumes a string value, so any other value type throws
                    // ClassCastException here.
                    id = ((StringValue) propVal).getValue();
                    break;
                case NAME_PROJECTION:
                    name = ((StringValue) propVal).getValue();
                    break;
                default:
                    // An unexpected property name stops execution only when assertions are
                    // enabled; otherwise its value is skipped.
                    assert false;
                    break;
            }
        }
        
        final DVPortgroupModel result =
                new DVPortgroupModel(id, name);
        return result;
    }

    @Override
    public List<DVPortgroupModel> list() {
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<DVPortgroupModel>> asyncCallback) {
        // Adapts the caller's callback. Progress and errors pass through unchanged, while the raw
        // ResultSet is converted with processResult before onResult. An exception thrown during
        // that conversion leaves onResult rather than reaching onError.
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
