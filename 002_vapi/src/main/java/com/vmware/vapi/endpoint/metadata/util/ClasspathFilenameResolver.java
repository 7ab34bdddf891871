/*
 * Maps a metadata file path to a Spring resource and exposes the resource's modification time and
 * UTF-8 text to the data source manager. Both public operations go through resolve, which asks the
 * injected loader first and falls back to a file: URL. An IOException from either step is rethrown
 * as DataNotFound, with a message built from the path. The loader and message factory must both be
 * set before any call.
 */
package com.vmware.vapi.endpoint.metadata.util;

import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.metadata.service.DataNotFound;
import com.vmware.vapi.metadata.service.DataSourceManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Resolves an file name to a resouce on the class path (utilizing spring's
 * resoruce loader) or on the file system.
 */
public class ClasspathFilenameResolver implements DataSourceManager.FilenameResolver {

    private ResourceLoader loader;
    private MessageFactory messageFactory;

    @Override
    public long getLastModificationTime(final String filepath) {
        try {
            return resolve(filepath).lastModified();
        } catch (IOException e) {
            throw new DataNotFound(messageFactory.buildMessage(
                    "datasource.spec.filenotfound",
                    new String[] {filepath}), e);
        }
    }

    @Override
    public Reader getReader(final String filepath) {
        try {
            // The stream is opened here and returned open, so the caller must read and close it.
            // The bytes are always decoded as UTF-8, whatever the platform default is.
            return new InputStreamReader(resolve(filepath).getInputStream(),
                    Charset.forName("utf-8"));
        } catch (IOException e) {
            throw new DataNotFound(messageFactory.buildMessage(
                    "datasource.spec.filenotfound",
                    new String[] {filepath}), e);
        }
    }

    public void setLoader(final ResourceLoader loader) {
        this.loader = loader;
    }

    public void setMessageFactory(final MessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    private Resource resolve(final String filepath) throws IOException {
        final Resource resource = loader.getResource(filepath);
        // If the loader's own lookup finds nothing, the same path is retried as a file: URL, so
        // "specs/a.json" becomes "file:specs/a.json". The fallback's existence is not checked, so
        // a missing file only shows up as an IOException when the caller reads the resource.
        if (resource.exists()) {
            return resource;
        } else {
            return loader.getResource("file:" + filepath);
        }
    }
}
