/*
 * Keeps a map of product metadata, keyed by product id, up to date across state rebuilds. Each
 * rebuild reads the map that the previous state registered as the "productsMap" bean and refreshes
 * it from the ApiMetadata service. It then registers the result under the same name in the new
 * state context and reports whether anything changed. With no previous map, every product is
 * loaded. Otherwise fingerprints decide which products to reload, and unchanged products are
 * reused from the previous map. A load failure falls back to the previous map with a yellow health
 * status, or fails the build with an orange one when there is no previous map.
 */
package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.endpoint.ComponentMetadataComparator;
import com.vmware.vapi.endpoint.config.ConfigurationException;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.ApiMetadata;
import com.vmware.vapi.metadata.ComponentInfo;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.metadata.FingerprintResult;
import com.vmware.vapi.state.StateBuilder;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;

public class ApiMetadataBuilder implements StateBuilder, InitializingBean {

   private static final Logger LOGGER = Logger
         .get(ApiMetadataBuilder.class);

   /**
    * Receives the health status raised when a load fails; like apiMetadata, it must be set before
    * any rebuild.
    */
   private HealthStatusCollector collector;
   private ApiMetadata apiMetadata;

   @Override
   public void buildInitial(GenericApplicationContext stateBeansContext) throws ConfigurationException {
      // An empty bean factory holds no "productsMap" bean, so getProductInfo returns null. The
      // first build therefore takes the load-everything path, where a runtime failure ends in a
      // ConfigurationException.
      rebuild(new DefaultListableBeanFactory(), stateBeansContext);
   }

   @Override
   public RebuildResult rebuild(BeanFactory active, GenericApplicationContext stateBeansContext)
         throws ConfigurationException {
      // Null on the first build, or whenever the previous state registered no map.
      Map<String, ComponentInfoResult> cachedProducts = getProductInfo(active);

      Map<String, ComponentInfoResult> newProducts;
      try {
         newProducts = reloadProducts(cachedProducts);
      } catch (RuntimeException e) {
         LOGGER.error(e, "Failed to load metadata.");
         // Without a cached map there is nothing to serve, so the failure is fatal. With one, the
         // stale map is kept and only a yellow status is raised.
         if (cachedProducts == null) {
            collector.orange("com.vmware.vapi.endpoint.cis.failedToLoadMetadata");
            throw new ConfigurationException("Failed to load metadata.", e);
         }
         collector.yellow("com.vmware.vapi.endpoint.cis.failedToLoadMetadata");
         newProducts = cachedProducts;
      }

      // Registered on both the reload and the fallback path, because the next rebuild reads its
      // cache from this bean.
      stateBeansContext.getBeanFactory().registerSingleton("productsMap", newProducts);

      // Map.equals compares entries, not map types, so a reload that yields the same products
      // returns NONE. The fallback also returns NONE, because newProducts is then the cached map
      // itself.
      return (newProducts.equals(cachedProducts)) ? RebuildResult.NONE : RebuildResult.CHANGED;
   }

   @Override
   public String name() {
      return "api-metadata-builder";
   }

   public void setCollector(HealthStatusCollector collector) {
      this.collector = collector;
   }

   public void setApiMetadata(ApiMetadata apiMetadata) {
      this.apiMetadata = apiMetadata;
   }

   /**
    * Refresh metadata from API Metadata services.
    * 
    * @param cachedProducts cached product info. Null if there is no cache.
    * @return new product metadata cache
    */
   private Map<String, ComponentInfoResult> reloadProducts(Map<String, ComponentInfoResult> cachedProducts)
         throws ConfigurationException {
      Map<String, ComponentInfoResult> result;
      LOGGER.trace("Refreshing product info.");

      if (cachedProducts == null) {
         LOGGER.trace("No cache - load all products.");
         result = apiMetadata.getComponentInfo(null);
      } else {
         // First check the fingerprint of all the products
         Map<String, FingerprintResult> checksums = apiMetadata.getFingerprint(null);
         // The key set of this map is treated as the full list of products that currently exist;
         // anything else counts as deleted.
         LOGGER.trace("Loaded checkums - {0}", checksums);

         // Identify the products which are changed
         Set<String> productsToLoad = calculateProductsToLoad(checksums, cachedProducts);

         if (productsToLoad.isEmpty()) {
            LOGGER.trace("No products to reload - return the cached products.");
            // The cached map is reused as is; products missing from the fingerprints are still
            // pruned below.
            result = cachedProducts;
         } else {
            LOGGER.trace("The following products needs to be reloaded - {0}", productsToLoad);
            Map<String, ComponentInfoResult> changedPoducts = apiMetadata.getComponentInfo(productsToLoad);
            result = calculateMergedProducts(changedPoducts, cachedProducts, checksums);
         }

         // prune deleted products
         result = filterDeletedProducts(result, checksums);
      }

      // Runs on both paths and copies into a sorted map, so the final result is always ordered by
      // ComponentMetadataComparator, whichever map type the earlier steps produced.
      result = filterProductsWithError(result);
      return result;
   }

   private Map<String, ComponentInfoResult> calculateMergedProducts(Map<String, ComponentInfoResult> productInfoNew,
         Map<String, ComponentInfoResult> cachedProducts,
         Map<String, FingerprintResult> checksums) {
      Map<String, ComponentInfoResult> result = new HashMap<>();
      LOGGER.trace("Calculate merged products");

      // Example: cache {a, b}, fingerprints {a, b, c}, loaded {b, c}. Then a comes from the cache,
      // b and c come from the new data, and a cached product missing from the fingerprints is left
      // out.
      for (String product : checksums.keySet()) {
         ComponentInfoResult pir;
         if (productInfoNew.containsKey(product)) {
            LOGGER.trace("Using productInfo {0} from newly loaded data", product);
            pir = productInfoNew.get(product);
            // A reloaded product whose info is null is dropped; it does not fall back to its
            // cached copy.
            if (pir.getComponentInfo() != null) {
               result.put(product, pir);
            }
         } else {
            LOGGER.trace("Using productInfo {0} from cache", product);
            result.put(product, cachedProducts.get(product));
         }
      }

      return result;
   }

   private Set<String> calculateProductsToLoad(Map<String, FingerprintResult> checksums,
         Map<String, ComponentInfoResult> activeProductInfo) {
      Set<String> result = new HashSet<>();
      for (Map.Entry<String, FingerprintResult> entry : checksums.entrySet()) {
         String productId = entry.getKey();
         String productChecksum = getCachedProductChecksum(activeProductInfo, productId);
         String loadedChecksum = entry.getValue().getFingerprint();
         // A null fingerprint from the service always forces a reload. A product that is not
         // cached, or cached without component info, has a null cached checksum, so any non-null
         // fingerprint differs. Example: cache a=x, service a=x and b=y, so only b is loaded.
         if ((loadedChecksum == null) || !loadedChecksum.equals(productChecksum)) {
            result.add(productId);
         }
      }
      return result;
   }

   private String getCachedProductChecksum(Map<String, ComponentInfoResult> activeProductInfo, String key) {
      ComponentInfoResult productInfoResult = activeProductInfo.get(key);
      if (productInfoResult != null) {
         ComponentInfo productInfo = productInfoResult.getComponentInfo();
         if (productInfo != null) {
            return productInfo.getFingerprint();
         }
      }
      return null;
   }

   private Map<String, ComponentInfoResult> getProductInfo(BeanFactory active) {
      if (active.containsBean("productsMap")) {
         // The bean is the map registered by a previous rebuild; the cast is unchecked.
         return (Map<String, ComponentInfoResult>) active.getBean("productsMap");
      }
      return null;
   }

   private Map<String, ComponentInfoResult> filterProductsWithError(Map<String, ComponentInfoResult> input) {
      Map<String, ComponentInfoResult> result = createSortedComponentsMap();

      for (Map.Entry<String, ComponentInfoResult> entry : input.entrySet()) {
         ComponentInfoResult pir = entry.getValue();
         String product = entry.getKey();
         // Entries with null component info carry only errors; they are logged at trace level and
         // omitted.
         if (pir.getComponentInfo() != null) {
            result.put(product, pir);
         } else {
            LOGGER.trace("Filtering product {0} due to errors - {1}", product, pir.getErrors());
         }
      }
      return result;
   }

   private Map<String, ComponentInfoResult> createSortedComponentsMap() {
      // A TreeMap keeps keys in comparator order, and keys the comparator ranks as equal would
      // share one entry.
      Map<String, ComponentInfoResult> result = new TreeMap<>(new ComponentMetadataComparator());
      return result;
   }

   private Map<String, ComponentInfoResult> filterDeletedProducts(Map<String, ComponentInfoResult> components,
         Map<String, FingerprintResult> checksums) {
      Map<String, ComponentInfoResult> result = new HashMap<String, ComponentInfoResult>();
      for (Map.Entry<String, ComponentInfoResult> entry : components.entrySet()) {
         if (checksums.containsKey(entry.getKey())) {
            result.put(entry.getKey(), entry.getValue());
         } else {
            LOGGER.debug("Product {0} has been deleted.", entry.getKey());
         }
      }
      return result;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      // Fails bean initialisation if any field declared in this class, including the static
      // LOGGER, is still null, using the field name as the message. Both setters must therefore be
      // called.
      for (Field f : this.getClass().getDeclaredFields()) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
