/*
 * State builder that only resets the publisher, on the initial build and on every rebuild, and
 * registers no beans.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class InitConfigurationBuilder implements StateBuilder {
    private Publisher publisher;

    @Override
    public void buildInitial(GenericApplicationContext stateBeansContext)
            throws Exception {
        // reset initial configuration
        publisher.reset();
    }

    @Override
    public RebuildResult rebuild(BeanFactory active,
            GenericApplicationContext stateBeansContext) throws Exception {
        // reset initial configuration
        publisher.reset();
        // Always NONE, because resetting the publisher is never reported as a change.
        return RebuildResult.NONE;
    }

    @Override
    public String name() {
        return "init-configuration-builder";
    }

    public void setPublisher(Publisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Fails with a NullPointerException naming publisher if it was not set.
        for (Field f : this.getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
