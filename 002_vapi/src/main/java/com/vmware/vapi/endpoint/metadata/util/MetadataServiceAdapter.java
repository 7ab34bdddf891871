package com.vmware.vapi.endpoint.metadata.util;

import java.util.List;

/**
 * The adapter used to access the MetadataService.
 * <p>
 * Note: to be able to deal with multiple metadata sources of the same
 * type (i.e more than one type provider) the adapters operate on
 * sourceId which should be unique across all clusters.
 */
public interface MetadataServiceAdapter {

    void addFile(final String filename, String sourceId);

    void addRemoteSource(final String urlSource, String sourceId);

    void reload(String sourceId);

    /**
     * Returns the registered sourceIds. The helper uses them to choose between add and reload and
     * to find stale sources.
     */
    List<String> list();

    void remove(String sourceId);
}
