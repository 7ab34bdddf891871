package com.vmware.vapi.endpoint.cis.criteria;

/**
 * Implementation of {@link com.vmware.vapi.endpoint.cis.criteria.CisSearchCriteria CisSearchCriteria} that always returns
 * <em>true</em>.
 *
 * @param <T> The type of the subject to use in search
 */
public class TrueCisSearchCriteria<T> implements CisSearchCriteria<T> {

    @Override
    public boolean meetsCriteria(T cisSubject) {
        return true;
    }
}
