/*
 * Publishes the state context's async HTTP client into a shared AtomicReference on the initial
 * build, so anyone holding that reference sees the client the state beans created. setHolder must
 * be called before buildInitial, since holder has no default value.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.state.StateBuilder;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class HttpClientHolderBuilder implements StateBuilder {
    private final static Logger LOGGER = Logger.get(HttpClientHolderBuilder.class);
    private AtomicReference<CloseableHttpAsyncClient> holder;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext)
            throws Exception {
        LOGGER.debug("buildInitial");
        // Looks the client up by bean name and type; Spring throws if no such bean exists in the
        // state context.
        CloseableHttpAsyncClient vapiClient = stateBeansContext.getBean("vapiHttpAsyncClient", CloseableHttpAsyncClient.class);
        holder.set(vapiClient);
    }

    @Override
    public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext)
            throws Exception {
        return null;
    }

    @Override
    public String name() {
        return "http-client-holder-builder";
    }

    public void setHolder(AtomicReference<CloseableHttpAsyncClient> holder) {
        this.holder = holder;
    }
}
