package com.vmware.vcenter.common.util;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheEventListenerConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.event.CacheEventListener;
import org.ehcache.event.EventType;
import org.ehcache.expiry.Duration;
import org.ehcache.expiry.Expirations;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Spring factory bean that creates an Ehcache {@link CacheManager} holding a single
 * cache configured from the set properties, and exposes that {@link Cache}.
 */
public class EhCacheFactoryBean implements FactoryBean<Cache<Object, Object>>, BeanNameAware, InitializingBean,
   DisposableBean {

   private static final Logger logger = LoggerFactory.getLogger(FactoryBean.class);

   private CacheManager cacheManager;
   private String beanName;

   private String cacheName;
   private long maxElementsInMemory = 100;
   private long timeToLive = 0;
   private long timeToIdle = 0;
   private Set<CacheEventListener<Object, Object>> cacheEventListeners;

   /**
    * Set the name of the cache.
    * Default is the bean name of the defining
    * factory bean.
    *
    * @param cacheName
    *           cache name
    * @see #setBeanName
    */
   public void setCacheName(String cacheName) {
      this.cacheName = cacheName;
   }

   @Override
   public void setBeanName(String beanName) {
      this.beanName = beanName;
   }

   /**
    * Set the maximum number of elements to hold in memory.
    *
    * @param maxElementsInMemory
    *           max cache size
    */
   public void setMaxElementsInMemory(long maxElementsInMemory) {
      this.maxElementsInMemory = maxElementsInMemory;
   }

   /**
    * Set the timeToLive in seconds.
    *
    * @param timeToLive
    *           The timeToLive to set.
    */
   public void setTimeToLive(long timeToLive) {
      this.timeToLive = timeToLive;
   }

   /**
    * Set the timeToIdle in seconds.
    *
    * @param timeToIdle
    *           The time to idle to set.
    */
   public void setTimeToIdle(long timeToIdle) {
      this.timeToIdle = timeToIdle;
   }

   /**
    * Set the list of Cache event listeners.
    *
    */
   public void setCacheEventListeners(Set<CacheEventListener<Object, Object>> cacheEventListeners) {
      this.cacheEventListeners = cacheEventListeners;
   }

   /**
    * config the Ehcache and initialization
    */
   @Override
   public void afterPropertiesSet() {
      // When no cache name was set, the Spring bean name is used. This relies on setBeanName
      // having been called before afterPropertiesSet.
      if (cacheName == null) {
         cacheName = beanName;
      }

      // key and value types are declared as Objects
      CacheConfigurationBuilder<Object, Object> cacheConfigurationBuilder = CacheConfigurationBuilder
         .newCacheConfigurationBuilder(Object.class, Object.class, ResourcePoolsBuilder.heap(maxElementsInMemory));

      // set the create Cache's properties
      if (timeToLive != 0) {
         // Time-to-live takes precedence: when it is non-zero, timeToIdle is ignored. Both are in
         // seconds, and when both are 0 no expiry is configured.
         cacheConfigurationBuilder = cacheConfigurationBuilder.withExpiry(
            Expirations.timeToLiveExpiration(new Duration(timeToLive, TimeUnit.SECONDS)));
      } else {
         if (timeToIdle != 0) {
            cacheConfigurationBuilder = cacheConfigurationBuilder.withExpiry(
               Expirations.timeToIdleExpiration(new Duration(timeToIdle, TimeUnit.SECONDS)));
         }
      }

      // Config the cache's event listeners
      if (cacheEventListeners != null && cacheEventListeners.size() > 0) {
         // Each listener is registered separately and receives only REMOVED, EXPIRED and EVICTED
         // events, never creations or updates. Delivery is asynchronous and unordered, so
         // callbacks may run on another thread after the cache operation has returned.
         Iterator<CacheEventListener<Object, Object>> iterator = cacheEventListeners.iterator();
         CacheEventListenerConfigurationBuilder listenerConfig = null;
         while (iterator.hasNext()) {
            listenerConfig = CacheEventListenerConfigurationBuilder.newEventListenerConfiguration(
               iterator.next(),
               EventType.REMOVED, EventType.EXPIRED, EventType.EVICTED)
               .unordered()
               .asynchronous();
            cacheConfigurationBuilder = cacheConfigurationBuilder.add(listenerConfig);
         }
      }

      // initialize the Ehcache manager
      logger.debug("Creating ehcache with name {} ", cacheName);

      // The manager holds exactly one cache, registered under cacheName.
      cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
         .withCache(cacheName, cacheConfigurationBuilder)
         .build();

      // build() without arguments leaves the manager uninitialized, so init() must run before
      // getObject looks up the cache.
      cacheManager.init();
   }

   /**
    * Return an initialized {@link Cache}.
    */
   @Override
   public Cache<Object, Object> getObject() {
      // The key and value classes passed here must match the Object.class types declared in
      // afterPropertiesSet.
      Cache<Object, Object> cache = cacheManager.getCache(cacheName, Object.class, Object.class);
      return cache;
   }

   /**
    * Close the {@link CacheManager} and the cache it holds.
    */
   @Override
   public void destroy() {
      if (cacheManager != null) {
         cacheManager.close();
      }
   }

   @Override
   public Class<?> getObjectType() {
      return Cache.class;
   }

   @Override
   public boolean isSingleton() {
      // Because this is not a singleton, getObject runs on every lookup, but each call reads the
      // same named cache from the one manager.
      return false;
   }
}
