package com.vmware.vapi.endpoint.metadata.util;

import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.metadata.service.DataSourceManager;
import com.vmware.vapi.metadata.service.MetadataServiceBuilder;
import com.vmware.vapi.metadata.service.ProtocolConnectionProvider;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * Creates a properly initialized instance of the {@link MetadataServiceBuilder} that builds the metadata service.
 */
public class MetadataServiceBuilderFactory implements InitializingBean {

    private MessageFactory messageFactory;
    private ProtocolConnectionProvider connectionProvider;
    private List<String> internalServices;
    private DataSourceManager.FilenameResolver filenameResolver;
    private List<MetadataServiceBuilder.MetadataSource> sources;

    /**
     * Creates a new instance of the {@code MetadataService} and initializes it with the configured metadata sources.
     */
    public MetadataServiceBuilder createAndBuildMetadataServiceBuilder() {
        MetadataServiceBuilder builder = MetadataServiceBuilder.getInstance(messageFactory, connectionProvider);

        builder.setFilenameResolver(filenameResolver);
        builder.setInternalServices(internalServices);
        // sources is optional and not checked in afterPropertiesSet. When it is null, the builder
        // is built without added sources.
        if (sources != null) {
            builder.addSources(sources);
        }

        // The resolver, internal services and sources are all set before build(). Each call
        // creates and builds a separate builder.
        builder.build();

        return builder;
    }

    /**
     * @param messageFactory the messageFactory to set
     */
    public void setMessageFactory(MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    /**
     * @param connectionProvider the connectionProvider to set
     */
    public void setConnectionProvider(ProtocolConnectionProvider connectionProvider) {
        this.connectionProvider = connectionProvider;
    }

    /**
     * @param internalServices the internalServices to set
     */
    public void setInternalServices(List<String> internalServices) {
        this.internalServices = internalServices;
    }

    /**
     * @param filenameResolver the filenameResolver to set
     */
    public void setFilenameResolver(DataSourceManager.FilenameResolver filenameResolver) {
        this.filenameResolver = filenameResolver;
    }

    /**
     * @param sources the sources to set
     */
    public void setSources(List<MetadataServiceBuilder.MetadataSource> sources) {
        this.sources = sources;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring runs this after injecting properties. sources is left out of the checks, so it
        // may stay null.
        Objects.requireNonNull(connectionProvider);
        Objects.requireNonNull(filenameResolver);
        Objects.requireNonNull(internalServices);
        Objects.requireNonNull(messageFactory);
    }
}
