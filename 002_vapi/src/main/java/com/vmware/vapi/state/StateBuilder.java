package com.vmware.vapi.state;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.GenericApplicationContext;

/**
 * An implementation of this interface is capable of creating an initial version of
 * {@link GenericApplicationContext} and recreate it if required. Additionally, objects
 * that are obtained from an older version of the {@link GenericApplicationContext} can be
 * migrated to an equivalent one from the current version.
 *
 * {@link StateBuilder} implementations provide dynamic way of constructing State object.
 * The advantage is that changes in the configuration can be applied without restarting
 * java process.
 *
 * The order of execution is defined by the order in which the builders are configured in Spring.
 *
 * When {@link StateManager} is initialized it calls {@link #buildInitial(GenericApplicationContext)} method
 * for each of the builders. When rebuild request is formed the method
 * {@link #rebuild(BeanFactory, GenericApplicationContext)}
 * of all {@link StateBuilder}s are called to check for changes in the configuration.
 */
public interface StateBuilder extends InitializingBean {

   /**
    * CHANGED tells the state manager to create a new application context from the rebuilt one.
    * NONE means the current context remains valid.
    */
   enum RebuildResult {
      /** Nothing changed **/
      NONE,
      /** Something changes that requires creation of new application context **/
      CHANGED
   }

   /**
    * This method is called on {@link StateManager} start-up. It allows {@link StateBuilder}
    * implementations to execute some initialization code that would normally be done in
    * the construction of {@link GenericApplicationContext}.
    *
    * This method is triggered in the {@link StateManager#start()} method.
    *
    * It contains declarations of BeanDefinitions that will be consumed in the
    * {@link #rebuild(BeanFactory, GenericApplicationContext)}
    *
    * Exceptions in this method are propagated to {@link StateManager#start()}
    * @throws Exception Generic exception
    */
   void buildInitial(GenericApplicationContext rebuiltContext) throws Exception;

   /**
    * This method rebuilds the application context if needed.
    *
    * @param currentBeanFactory old BeanFactory
    * @param rebuiltContext new ApplicationContext
    * @return change result
    * @throws Exception Generic exception
    */
   RebuildResult rebuild(BeanFactory currentBeanFactory, GenericApplicationContext rebuiltContext)
         throws Exception;

   /**
    * The name of the Builder.
    * The name will be used for keeping the status of the builder.
    *
    * @return name of the builder
    */
   String name();

   /**
    * This overrides InitializingBean's abstract method with a no-op, so builders are not forced to
    * validate their properties. Spring still calls it after injection, and implementations may
    * override it to add checks.
    */
   default void afterPropertiesSet() throws Exception {
      // Just empty default implementation
   }
}
