package com.vmware.vapi.endpoint.metadata.util;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.std.errors.AlreadyExists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helper class used to perform metadata sources operations via adapters.
 */
public class MetadataOperationsHelper {

    private static final Logger LOGGER = Logger.get(MetadataOperationsHelper.class);
    private Map<String, MetadataServiceAdapter> adapters;

    /**
     * Add a new sources, identified by sourceId, from file <code>fileName</code>.
     * <p>
     * Registration of a file with metadata source that is already registered
     * has the same effect as calling reload.
     *
     * @param fileName filename of the new source
     * @param key adapter key
     * @param sourceId full path to the resource containing metadata for the given source
     */
    public void addFile(final String fileName, String key, String sourceId) {
        // An unknown key throws IllegalArgumentException here, outside the try, so it reaches the
        // caller.
        final MetadataServiceAdapter adapter = getAdapter(key);
        try {
            // A sourceId that is already listed is reloaded instead of added again. This keeps
            // registration idempotent.
            if (!adapter.list().contains(sourceId)) {
                adapter.addFile(fileName, sourceId);
                LOGGER.debug("Registering file {0} with key = {1}, sourceId={2}.", fileName, key, sourceId);
            } else {
                LOGGER.trace("File {0} with key = {1}, sourceId={2} already registered.", fileName, key, sourceId);
                adapter.reload(sourceId);
            }
        } catch(final AlreadyExists ex) {
            // If the file is already loaded, then retry the operation by reloading the file.
            LOGGER.trace("File already exists: reload the source.");
            adapter.reload(sourceId);
            LOGGER.trace("Reload successfully executed.");
        }
    }

    /**
     * Add a new remote source.
     * <p>
     * Registration of a remote source that is already registered
     * has the same effect as calling reload.
     *
     * @param remoteSource URL
     * @param key adapter key
     * @param sourceId full path to the resource containing metadata for the given source
     */
    public void addRemoteSource(final String remoteSource, String key, String sourceId) {
        final MetadataServiceAdapter adapter = getAdapter(key);
        try {
            // There is no list() check here. An existing source is recognised only through the
            // AlreadyExists thrown by the adapter.
            adapter.addRemoteSource(remoteSource, sourceId);
            LOGGER.trace("Registering remote source {0} with key = {1}, sourceId={2}.", remoteSource, key, sourceId);
        } catch(final AlreadyExists ex) {
            // If the file is already loaded, then retry the operation by reloading the file.
            LOGGER.trace("File already exists: reload the source.");
            adapter.reload(sourceId);
            LOGGER.trace("Reload successfully executed.");
        }
    }

    /**
     * Unregister and delete the source.
     *
     * @param key adapter key
     * @param sourceId full path to the metadata source that needs to be unregistered
     */
    public void deleteSource(String key, String sourceId) {
        try {
            // The IllegalArgumentException for an unknown key is not a vapi Error, so the catch
            // below does not swallow it.
            final MetadataServiceAdapter adapter =  getAdapter(key);
            // Deleting a sourceId that is not registered is a no-op and is only traced.
            if (!adapter.list().contains(sourceId)) {
                LOGGER.trace("SourceID {0} is not available in adapter {1}", sourceId, key);
            } else {
                LOGGER.debug("Deleted remote source {0} with key = {1}.", sourceId, key);
                adapter.remove(sourceId);
            }
        } catch(final com.vmware.vapi.std.errors.Error e) {
            // Errors from list() or remove() are logged and swallowed, so the caller cannot tell
            // whether the source was removed.
            LOGGER.debug(e,"Unable to clear source {0}, key= {1}.", sourceId, key);
        }
    }

    /**
     * Remove all sources that are not in <code>activeSources</code>.
     * All sources which can be obtained by the metadata service but are not in
     * the list of supplied active sources will be removed from the adapters.
     *
     * @param activeSources list of active (i.e. that should be loaded in the metadata managers) sources
     */
    public void cleanupOldSources(final List<String> activeSources) {
        LOGGER.trace("cleanup called, sourceIds={0}", activeSources);
        // setAdapters must have been called first, otherwise this throws NullPointerException.
        for (final Map.Entry<String, MetadataServiceAdapter> entry : adapters.entrySet()) {
            final MetadataServiceAdapter adapter = entry.getValue();
            final String key = entry.getKey();
            try {
                LOGGER.trace("Loading current sources for adapter {0}.", key);
                final List<String> registeredSources = adapter.list();
                LOGGER.trace("Registered sources = {0}", registeredSources);
                // Works on a copy so the list returned by the adapter is never modified. For
                // example, registered [a, b, c] and active [b] leaves [a, c] to remove.
                final List<String> sourcesToDelete = new ArrayList<String>(registeredSources);
                // A null activeSources throws NullPointerException. An empty list removes every
                // registered source.
                sourcesToDelete.removeAll(activeSources);

                if (!sourcesToDelete.isEmpty()) {
                    LOGGER.trace("Sources to remove: {0} from adapter (key={1})", sourcesToDelete, key);
                    for (final String serviceToUnregister : sourcesToDelete) {
                        LOGGER.trace("Removing source {0} from adapter {1}", serviceToUnregister, key);
                        adapter.remove(serviceToUnregister);
                    }
                } else {
                    LOGGER.trace("No sources to clean up.");
                }
            } catch (final com.vmware.vapi.std.errors.Error e) {
                // A failure skips the remaining sources of this adapter only. The loop continues
                // with the next adapter.
                LOGGER.warn(e, "Failed to clean metadata sources {0}", key);
            }
        }
    }

    /**
     * Sets the map of key-adapter pairs.
     * Each key corresponds to one adapter. Keys are used to uniquely
     * identify an adapter. Each call with a key performs invocations
     * on the corresponding adapter.
     *
     * @param adapters Map<String, MetadataServiceAdapter>
     */
    public void setAdapters(final Map<String, MetadataServiceAdapter> adapters) {
        // The map is kept by reference, so later changes to it are seen by this helper.
        this.adapters = adapters;
    }

    /**
     * Returns the adapter associated with the supplied <code>key</code>.
     *
     * @param key adapter key
     * @return MetadataServiceAdapter
     */
    private MetadataServiceAdapter getAdapter(String key) {
        final MetadataServiceAdapter result = adapters.get(key);
        if (result == null) {
            throw new IllegalArgumentException(String.format("Unexpected metadata source key passed - %s.", key));
        }
        return result;
    }

}
