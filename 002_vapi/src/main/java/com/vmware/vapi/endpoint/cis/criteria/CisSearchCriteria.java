package com.vmware.vapi.endpoint.cis.criteria;

/**
 * CIS search criteria common interface.
 *
 * @param <T> type of the object to check
 */
public interface CisSearchCriteria<T> {

    public boolean meetsCriteria(T object);
}
