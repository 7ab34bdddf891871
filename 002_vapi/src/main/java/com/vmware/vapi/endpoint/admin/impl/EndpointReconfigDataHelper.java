package com.vmware.vapi.endpoint.admin.impl;

import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Converts EndpointReconfigStatus to and from open MBean data. Item names, descriptions and the
 * types in createEndpointConfigCompositeType are matched by position, so all three must keep the
 * same order and length.
 */
public class EndpointReconfigDataHelper {

    /**
     * Index for the reconfiguration data within the reconfig data container.
     */
    public final String ROW_INDEX_ITEM_NAME = "rowIndex";

    /**
     * Index for the status data for the asynchronous reconfiguration.
     */
    public final String IS_RECONFIG_ITEM_NAME = "isReconfig";

    /**
     * Index for the status data for the asynchronous reconfiguration.
     */
    public final String SUCCESS_ITEM_NAME = "success";

    /**
     * Index for the status data for the asynchronous reconfiguration.
     */
    public final String MESSAGE_ITEM_NAME = "message";

    /**
     * Index for the status data for the asynchronous reconfiguration.
     */
    public final String TIMESTAMP_ITEM_NAME = "timestamp";

    /**
     * Item names for the status data for the asynchronous reconfiguration.
     */
    public final String[] ENDPOINT_CONFIG_STATUS_ITEM_NAMES =
            new String[] { ROW_INDEX_ITEM_NAME, IS_RECONFIG_ITEM_NAME, SUCCESS_ITEM_NAME,
                    MESSAGE_ITEM_NAME, TIMESTAMP_ITEM_NAME };
    /**
     * Item descriptions for the status data for the asynchronous reconfiguration.
     */
    public final String[] ENDPOINT_CONFIG_STATUS_ITEM_DESCRIPTIONS =
            new String[] { "row index", "is reconfig", "success", "message", "timestamp" };

    /**
     * Converts endpoint config status to a CompositeData object with a set index.
     */
    public CompositeData toCompositeDataIndexed(EndpointReconfigStatus endpointConfigStatus, int index)
            throws OpenDataException {
        if (endpointConfigStatus == null) {
            return null;
        }

        CompositeType ct = createEndpointConfigCompositeType();

        // Values follow the order of ENDPOINT_CONFIG_STATUS_ITEM_NAMES. The index is boxed to
        // Integer to match SimpleType.INTEGER.
        Object[] itemValues =
                { index, endpointConfigStatus.isReconfig(), endpointConfigStatus.isSuccess(),
                        endpointConfigStatus.getMessage(), endpointConfigStatus.getTimestamp() };

        CompositeData singleReconfigData =
                new CompositeDataSupport(ct, ENDPOINT_CONFIG_STATUS_ITEM_NAMES, itemValues);

        return singleReconfigData;
    }

    /**
     * Converts endpoint config status to an unindexed CompositeData object.
     */
    public CompositeData toCompositeData(EndpointReconfigStatus endpointConfigStatus)
            throws OpenDataException {
        if (endpointConfigStatus == null) {
            return null;
        }

        CompositeType ct = createEndpointConfigCompositeType();

        // A single status has no row in a table, so rowIndex is left null. CompositeDataSupport
        // accepts null item values.
        Object[] itemValues =
                { null, endpointConfigStatus.isReconfig(), endpointConfigStatus.isSuccess(),
                        endpointConfigStatus.getMessage(), endpointConfigStatus.getTimestamp() };

        CompositeData singleReconfigData =
                new CompositeDataSupport(ct, ENDPOINT_CONFIG_STATUS_ITEM_NAMES, itemValues);

        return singleReconfigData;
    }

    /**
     * Instantiate an endpoint config status from the given CompositeData object.
     */
    public EndpointReconfigStatus fromCompositeData(CompositeData compositeData)
            throws OpenDataException {
        if (compositeData == null) {
            return null;
        }

        // The expected type is rebuilt and compared by value, so data with other item names,
        // descriptions or types is rejected. rowIndex is never read back.
        if (!compositeData.getCompositeType().equals(createEndpointConfigCompositeType())) {
            throw new OpenDataException();
        }

        EndpointReconfigStatus status = new EndpointReconfigStatus();
        status.setReconfig((Boolean) compositeData.get(IS_RECONFIG_ITEM_NAME));
        status.setSuccess((Boolean) compositeData.get(SUCCESS_ITEM_NAME));
        status.setMessage((String) compositeData.get(MESSAGE_ITEM_NAME));
        status.setTimestamp((Long) compositeData.get(TIMESTAMP_ITEM_NAME));

        return status;
    }

    /**
     * Create a TabularData object of a list of endpoint config statuses.
     */
    public TabularData
            fromEndpointConfigStatuses(List<EndpointReconfigStatus> endpointReconfigStatuses)
                    throws OpenDataException {
        // A null list gives null, not an empty table.
        if (endpointReconfigStatuses == null) {
            return null;
        }

        TabularType tabularType = createEndpointConfigTabularType();
        TabularData reconfigData = new TabularDataSupport(tabularType);

        // Row indexes start at 0 and follow list order, so each row key is unique. For example,
        // three statuses get keys 0, 1 and 2. The list must not hold null elements, because put
        // rejects null data.
        int rowIndex = 0;
        for (EndpointReconfigStatus status : endpointReconfigStatuses) {
            CompositeData singleReconfigData = toCompositeDataIndexed(status, rowIndex);
            reconfigData.put(singleReconfigData);
            rowIndex++;
        }

        return reconfigData;
    }

    /**
     * Create the composite type of a single endpoint config status.
     */
    public CompositeType createEndpointConfigCompositeType() throws OpenDataException {
        // Positional with the item names: rowIndex INTEGER, isReconfig and success BOOLEAN,
        // message STRING, timestamp LONG.
        OpenType<?>[] itemTypes =
                { SimpleType.INTEGER, SimpleType.BOOLEAN, SimpleType.BOOLEAN, SimpleType.STRING,
                        SimpleType.LONG };

        CompositeType ct = new CompositeType("endpointConfigStatus",
                "config status of the endpoint", ENDPOINT_CONFIG_STATUS_ITEM_NAMES,
                ENDPOINT_CONFIG_STATUS_ITEM_DESCRIPTIONS, itemTypes);
        return ct;
    }

    /**
     * Create the tabular type of a list of endpoint config statuses.
     */
    public TabularType createEndpointConfigTabularType() throws OpenDataException {
        // rowIndex is the only index, so two rows with the same index cannot both be put into one
        // table.
        String[] indexNames = new String[] { ROW_INDEX_ITEM_NAME };
        TabularType tabularType =
                new TabularType("endpointConfigStatuses", "list of config statuses of the endpoint",
                        createEndpointConfigCompositeType(), indexNames);

        return tabularType;
    }
}
