package com.vmware.vapi.endpoint.common;

import java.util.LinkedList;
import java.util.List;

/**
 * Helper class for {@link List} related operations
 */
public class ListHelper {
    /**
     * Joins multiple lists together into a single list
     * 
     * @param lists
     *           The lists that has to be joined
     * @return the joined list
     */
    public static <T> List<T> join(List<List<T>> lists) {
        // A new list is always returned, and it is empty for an empty input. A null inner list
        // makes addAll throw.
        List<T> result = new LinkedList<T>();

        for(List<T> t : lists) {
            result.addAll(t);
        }
        return result;
    }
}
