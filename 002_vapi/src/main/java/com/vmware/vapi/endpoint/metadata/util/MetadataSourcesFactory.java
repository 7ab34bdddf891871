/*
 * Builds the list of metadata sources for the metadata service from the .json files directly
 * inside the directory named by the metadata.path system property, one source per file. A feature
 * switch gates the whole scan: when it is off, no directory is read and the list is empty. A
 * missing property is fatal. An unreadable directory only logs, raises a persistent health warning
 * and yields an empty list. The health collector must be set before afterPropertiesSet, which
 * rejects any null field.
 */
package com.vmware.vapi.endpoint.metadata.util;

import com.vmware.vapi.endpoint.config.FeatureStateSwitch;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.service.DataSourceManager;
import com.vmware.vapi.metadata.service.MetadataServiceBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.InitializingBean;

/**
 * Factory for metadata sources. 
 * Metadata directory is specified with a system property
 * and all json files from that directory are loaded as
 * metadata sources.
 */
public class MetadataSourcesFactory implements InitializingBean {

    /**
     * Directory that specifies the location of the metadata files.
     */
    public static final String METADATA_PATH_PROPERTY = "metadata.path";

    private static final Logger LOGGER = Logger.get(MetadataSourcesFactory.class);

    private static final String MD_FILE_EXT = ".json";

    private HealthStatusCollector healthCollector;
    /**
     * Created here so the switch works without injection; setFss replaces it.
     */
    private FeatureStateSwitch fss = new FeatureStateSwitch();

    public List<MetadataServiceBuilder.MetadataSource> createMetadataSources() {
        // When the switch is off, the property is not read at all, so a missing metadata.path is
        // not an error in that case.
        if (!fss.isVapiProviderFileReg()) {
            return Collections.emptyList();
        }

        final String metadataHome = System.getProperty(METADATA_PATH_PROPERTY);
        if (metadataHome == null) {
            LOGGER.error("Metadata location not specified. Use -D{0}=<directoy> to specify"
                              + " the location of the directory containing providers metadata.", METADATA_PATH_PROPERTY);
            throw new IllegalStateException("Providers metadata location not specified.");
        }
        LOGGER.debug("Loading static metadata json files from {0}", metadataHome);

        // Files.list reads only the top level of the directory, not subdirectories, and
        // try-with-resources closes the directory stream on every exit path.
        try (Stream<Path> mdFiles = Files.list(Paths.get(metadataHome))) {
            // The suffix match is case sensitive, so a file named A.JSON is skipped.
            final List<MetadataServiceBuilder.MetadataSource> sources = mdFiles
                    .filter(f -> f.getFileName().toString().endsWith(MD_FILE_EXT))
                    .map(this::createSource)
                    .collect(Collectors.toList());
            return sources;
        } catch (IOException e) {
            LOGGER.error(e, "Failed to load metadata from {0}", metadataHome);
            // healthCollector is only used on this path, which is why afterPropertiesSet insists
            // it is set in advance.
            healthCollector.orangePersistent("com.vmware.vapi.endpoint.invalidMetadataConfigLocation", metadataHome);
            return Collections.emptyList();
        }
    }

    private MetadataServiceBuilder.MetadataSource createSource(Path file) {
        final String fileName = file.toAbsolutePath().toString();
        // For a file /md/a.json the spec gets the absolute path as its file name and the
        // description Combined source for a.json.
        final DataSourceManager.DataSourceSpec spec = new DataSourceManager.DataSourceSpec(fileName,
                "Combined source for " + file.getFileName());
        return new MetadataServiceBuilder.MetadataSource(spec);
    }

    public void setHealthStatusCollector(HealthStatusCollector healthCollector) {
        this.healthCollector = healthCollector;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // getDeclaredFields also returns the static constants and the logger, as well as
        // healthCollector and fss, so each must be non-null; the field name becomes the exception
        // message.
        for (Field f : this.getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }

    protected void setFss(FeatureStateSwitch fss) {
        this.fss = fss;
    }
}
