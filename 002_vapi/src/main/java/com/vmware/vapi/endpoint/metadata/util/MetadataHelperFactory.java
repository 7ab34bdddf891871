/*
 * Builds a MetadataOperationsHelper that drives five metadata services (metamodel, CLI,
 * authentication, privilege and routing) through the single MetadataServiceAdapter interface. For
 * each service, a stub is created from the injected StubFactory and wrapped in an anonymous
 * adapter. The adapter turns reload, list, remove, addFile and addRemoteSource into calls on that
 * stub, building the service's own CreateSpec type for the two add operations. The adapters go
 * into a map keyed by the service name constants, and the helper receives the whole map. Spring
 * calls afterPropertiesSet after the setters have run, and it fails fast if the stub factory was
 * never injected.
 */
package com.vmware.vapi.endpoint.metadata.util;

import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.metadata.SourceType;
import com.vmware.vapi.metadata.metamodel.Source;
import com.vmware.vapi.metadata.metamodel.SourceTypes;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Metadata helper factory. Since several metadata-services are supported this
 * factory finds the required metadata services and wraps them in a helper.
 */
public class MetadataHelperFactory implements InitializingBean {

    /**
     * These are the keys of the adapter map built below. MetadataMonitor passes each source's
     * service string to the helper along with the source id, and compares that string with
     * METAMODEL so that metamodel sources are loaded first.
     */
    public static final String METAMODEL = "com.vmware.vapi.metadata.metamodel";
    public static final String CLI = "com.vmware.vapi.metadata.cli";
    public static final String AUTHN = "com.vmware.vapi.metadata.authentication";
    public static final String PRIV = "com.vmware.vapi.metadata.privilege";
    public static final String ROUTING = "com.vmware.vapi.metadata.routing";

    /**
     * Injected through setStubFactory. Every adapter's stub comes from this factory, and
     * afterPropertiesSet rejects a null value.
     */
    private StubFactory stubFactory;

    /**
     * Create a {@link MetadataOperationsHelper} instance.
     *
     * @return A new instance of {@link MetadataOperationsHelper}
     */
    public MetadataOperationsHelper createMetadataHelper() {
        // A new map and new stubs are built on each call, so separate helpers share no adapter
        // objects. Each put uses a different key, which gives the map exactly five entries.
        Map<String, MetadataServiceAdapter> adapters = new HashMap<>();

        // The anonymous adapter below captures this stub; it is declared final so that the inner
        // class can use it.
        final Source metamodelService =
                stubFactory.createStub(Source.class);

        adapters.put(METAMODEL,
                new MetadataServiceAdapter() {
                    // Each adapter method delegates one-to-one to the stub, and any exception the
                    // stub throws passes unchanged to the helper's caller.
                    @Override
                    public void reload(String sourceId) {
                        metamodelService.reload(sourceId);
                    }
                    @Override
                    public void addFile(String fileName, String sourceId) {
                        // For a FILE source, the spec carries the path as given, an empty
                        // description and no address. The sourceId names the new source on the
                        // service. For example, addFile("a.json", "svc\set") asks the metamodel
                        // service to create source "svc\set" from a.json.
                        SourceTypes.CreateSpec createSpec
                                = new SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.FILE);
                        createSpec.setDescription("");
                        createSpec.setFilepath(fileName);
                        metamodelService.create(sourceId, createSpec);
                    }

                    @Override
                    public List<String> list() {
                        return metamodelService.list();
                    }

                    @Override
                    public void remove(String sourceId) {
                        metamodelService.delete(sourceId);
                    }

                    @Override
                    public void addRemoteSource(String remoteAddress, String sourceId) {
                        SourceTypes.CreateSpec createSpec
                                = new SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.REMOTE);
                        createSpec.setDescription("");
                        try {
                            createSpec.setAddress(new URI(remoteAddress));
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                        metamodelService.create(sourceId, createSpec);
                    }
                });

        // The CLI adapter repeats the metamodel adapter step for step. Only its stub and
        // CreateSpec come from the cli package; their simple names clash with the imported
        // metamodel classes, so they are fully qualified.
        final com.vmware.vapi.metadata.cli.Source cliService =
                        stubFactory.createStub(com.vmware.vapi.metadata.cli.Source.class);

        adapters.put(CLI,
                new MetadataServiceAdapter() {
                    @Override
                    public void reload(String sourceId) {
                        cliService.reload(sourceId);
                    }
                    @Override
                    public void addFile(String fileName, String sourceId) {
                        com.vmware.vapi.metadata.cli.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.cli.SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.FILE);
                        createSpec.setDescription("");
                        createSpec.setFilepath(fileName);
                        cliService.create(sourceId, createSpec);
                    }

                    @Override
                    public List<String> list() {
                        return cliService.list();
                    }

                    @Override
                    public void remove(String sourceId) {
                        cliService.delete(sourceId);
                    }

                    @Override
                    public void addRemoteSource(String remoteAddress, String sourceId) {
                        com.vmware.vapi.metadata.cli.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.cli.SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.REMOTE);
                        createSpec.setDescription("");
                        try {
                            createSpec.setAddress(new URI(remoteAddress));
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                        cliService.create(sourceId, createSpec);
                    }
                });

        final com.vmware.vapi.metadata.authentication.Source authnService =
                stubFactory.createStub(com.vmware.vapi.metadata.authentication.Source.class);

        adapters.put(AUTHN,
                new MetadataServiceAdapter() {
                    @Override
                    public void reload(String sourceId) {
                        authnService.reload(sourceId);
                    }
                    @Override
                    public void addFile(String fileName, String sourceId) {
                        com.vmware.vapi.metadata.authentication.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.authentication.SourceTypes.CreateSpec();
                        // The single SourceType enum imported at the top serves all five spec
                        // classes, so FILE and REMOTE mean the same thing in every service.
                        createSpec.setType(SourceType.FILE);
                        createSpec.setDescription("");
                        createSpec.setFilepath(fileName);
                        authnService.create(sourceId, createSpec);
                    }

                    @Override
                    public List<String> list() {
                        return authnService.list();
                    }

                    @Override
                    public void remove(String sourceId) {
                        authnService.delete(sourceId);
                    }

                    @Override
                    public void addRemoteSource(String remoteAddress, String sourceId) {
                        com.vmware.vapi.metadata.authentication.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.authentication.SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.REMOTE);
                        createSpec.setDescription("");
                        try {
                            createSpec.setAddress(new URI(remoteAddress));
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                        authnService.create(sourceId, createSpec);
                    }
                });

        // Each adapter holds only its own stub, so calls made under the PRIV key never reach
        // another service.
        final com.vmware.vapi.metadata.privilege.Source privService =
                stubFactory.createStub(com.vmware.vapi.metadata.privilege.Source.class);

        adapters.put(PRIV,
                new MetadataServiceAdapter() {
                    @Override
                    public void reload(String sourceId) {
                        privService.reload(sourceId);
                    }
                    @Override
                    public void addFile(String fileName, String sourceId) {
                        com.vmware.vapi.metadata.privilege.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.privilege.SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.FILE);
                        createSpec.setDescription("");
                        createSpec.setFilepath(fileName);
                        privService.create(sourceId, createSpec);
                    }

                    @Override
                    public List<String> list() {
                        return privService.list();
                    }

                    @Override
                    public void remove(String sourceId) {
                        privService.delete(sourceId);
                    }

                    @Override
                    public void addRemoteSource(String remoteAddress, String sourceId) {
                        com.vmware.vapi.metadata.privilege.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.privilege.SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.REMOTE);
                        createSpec.setDescription("");
                        try {
                            createSpec.setAddress(new URI(remoteAddress));
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                        privService.create(sourceId, createSpec);
                    }
                });

        // The routing adapter is the last of the five. Adding a sixth service needs a new key
        // constant, a new stub and an adapter of the same shape, all put into the map before the
        // helper is built.
        final com.vmware.vapi.metadata.routing.Source routingService =
                stubFactory.createStub(com.vmware.vapi.metadata.routing.Source.class);

        adapters.put(ROUTING,
                new MetadataServiceAdapter() {
                    @Override
                    public void reload(String sourceId) {
                        routingService.reload(sourceId);
                    }
                    @Override
                    public void addFile(String fileName, String sourceId) {
                        com.vmware.vapi.metadata.routing.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.routing.SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.FILE);
                        createSpec.setDescription("");
                        createSpec.setFilepath(fileName);
                        routingService.create(sourceId, createSpec);
                    }

                    @Override
                    public List<String> list() {
                        return routingService.list();
                    }

                    @Override
                    public void remove(String sourceId) {
                        routingService.delete(sourceId);
                    }

                    @Override
                    public void addRemoteSource(String remoteAddress, String sourceId) {
                        com.vmware.vapi.metadata.routing.SourceTypes.CreateSpec createSpec
                                = new com.vmware.vapi.metadata.routing.SourceTypes.CreateSpec();
                        createSpec.setType(SourceType.REMOTE);
                        createSpec.setDescription("");
                        try {
                            createSpec.setAddress(new URI(remoteAddress));
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                        routingService.create(sourceId, createSpec);
                    }
                });

        // The helper is created with its no-argument constructor and then given the finished map,
        // so every adapter is in place before the caller receives it.
        MetadataOperationsHelper result = new MetadataOperationsHelper();
        result.setAdapters(adapters);
        return result;
    }

    /**
     * Spring calls this with the configured factory. It must run before createMetadataHelper,
     * which uses the factory for every stub.
     */
    public void setStubFactory(StubFactory stubFactory) {
        this.stubFactory = stubFactory;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checks each field declared on this object's class through reflection, including the five
        // static key constants, and throws a NullPointerException named after any field that is
        // null. In practice that is stubFactory when setStubFactory was never called.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }

}
