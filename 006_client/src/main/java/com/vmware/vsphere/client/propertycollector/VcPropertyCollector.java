package com.vmware.vsphere.client.propertycollector;

import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vsphere.client.SolutionUser;
import com.vmware.vsphere.client.VimServiceAdapter;
import com.vmware.vsphere.client.VimServiceAdapterFactory;
import com.vmware.vsphere.client.VmodlContextLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches properties of management server objects and tells listeners when they change.
 * Properties are registered per managed object type; each listened object is read through the
 * server's property collector when listening starts and then every poll interval, and each
 * property whose value differs from the last one read is reported to the listener (on the first
 * read, every property the server returns). The session is
 * the solution user's, opened on first use and opened again after the server drops it.
 */
public class VcPropertyCollector {
   private static final Logger logger = LoggerFactory.getLogger(VcPropertyCollector.class);

   private static final long DEFAULT_POLL_INTERVAL_MS = 500;

   /** Stored for null values, so that a null read counts as known. */
   private static final Object NULL = new Object();

   private final VimServiceAdapterFactory vimServiceAdapterFactory;
   private final SolutionUser solutionUser;

   /** Property paths and VMODL type name per managed object type (its WSDL name). */
   private final Map<String, Set<String>> propertyPaths = new ConcurrentHashMap<>();
   private final Map<String, TypeName> typeNames = new ConcurrentHashMap<>();

   /** Last values read, per listened object and listener. */
   private final Map<ManagedObjectReference, Map<ModifyListener, Map<String, Object>>> listened =
         new ConcurrentHashMap<>();

   private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "vc-property-collector");
      t.setDaemon(true);
      return t;
   });

   private long pollIntervalMs = DEFAULT_POLL_INTERVAL_MS;
   private VimServiceAdapter vimServiceAdapter;
   private boolean polling;

   public VcPropertyCollector(VimServiceAdapterFactory vimServiceAdapterFactory, SolutionUser solutionUser) {
      this.vimServiceAdapterFactory = Objects.requireNonNull(vimServiceAdapterFactory);
      this.solutionUser = Objects.requireNonNull(solutionUser);
   }

   public void setPollIntervalMs(long pollIntervalMs) {
      this.pollIntervalMs = pollIntervalMs;
   }

   /**
    * Adds the property paths (e.g. "info.state") to those read for objects of the given type.
    */
   public void registerProperties(Class<? extends ManagedObject> type, String... paths) {
      VmodlType vmodlType = VmodlContext.getContext().getVmodlTypeMap().getVmodlType(type);
      if (vmodlType == null) {
         try {
            VmodlContextLoader.initContext(new String[] { type.getPackage().getName() });
         } catch (Exception e) {
            throw new IllegalStateException("Cannot load VMODL package of " + type.getName(), e);
         }
         vmodlType = VmodlContext.getContext().getVmodlTypeMap().getVmodlType(type);
      }
      typeNames.put(vmodlType.getWsdlName(), vmodlType.getTypeName());
      propertyPaths.computeIfAbsent(vmodlType.getWsdlName(), k -> Collections.synchronizedSet(new LinkedHashSet<>()))
            .addAll(Arrays.asList(paths));
   }

   /**
    * Reads the object's registered properties now, reporting them to the listener, and keeps
    * reporting their changes until {@link #stopListeningForModifications} or until the object
    * disappears or cannot be read.
    *
    * @throws InterruptedException if interrupted while waiting for the first read
    */
   public void listenForModifications(ModifyListener listener, ManagedObjectReference obj)
         throws InterruptedException {
      if (!propertyPaths.containsKey(obj.getType())) {
         throw new IllegalArgumentException("No properties registered for type " + obj.getType());
      }
      listened.computeIfAbsent(obj, k -> new ConcurrentHashMap<>())
            .put(listener, new ConcurrentHashMap<>());
      readObject(obj);
      startPolling();
   }

   public void stopListeningForModifications(ModifyListener listener, ManagedObjectReference obj) {
      Map<ModifyListener, Map<String, Object>> listeners = listened.get(obj);
      if (listeners != null) {
         listeners.remove(listener);
         listened.remove(obj, Collections.emptyMap());
      }
   }

   /**
    * Stops polling and logs out.
    */
   public synchronized void dispose() {
      poller.shutdownNow();
      if (vimServiceAdapter != null) {
         vimServiceAdapter.dispose();
         vimServiceAdapter = null;
      }
   }

   private synchronized void startPolling() {
      if (!polling) {
         polling = true;
         poller.scheduleWithFixedDelay(this::poll, pollIntervalMs, pollIntervalMs, TimeUnit.MILLISECONDS);
      }
   }

   private void poll() {
      try {
         for (ManagedObjectReference obj : listened.keySet()) {
            readObject(obj);
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      } catch (RuntimeException e) {
         logger.warn("Property collector poll failed", e);
      }
   }

   /**
    * One read of an object's registered properties. A missing object is reported as
    * disappeared, a lost session is opened again on the next read, and any other failure ends the
    * listening with listenFailed.
    */
   private void readObject(ManagedObjectReference obj) throws InterruptedException {
      PropertyCollector.ObjectContent[] contents;
      try {
         contents = retrieve(obj);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof ManagedObjectNotFound) {
            disappeared(obj);
         } else if (cause instanceof NotAuthenticated) {
            logger.info("Session of the property collector ended, logging in again");
            resetSession();
         } else {
            failed(obj, cause instanceof Exception ? (Exception) cause : new ExecutionException(cause));
         }
         return;
      } catch (RuntimeException e) {
         failed(obj, e);
         return;
      }
      PropertyCollector.ObjectContent content = null;
      for (PropertyCollector.ObjectContent oc : contents == null ? new PropertyCollector.ObjectContent[0] : contents) {
         if (obj.equals(oc.getObj())) {
            content = oc;
         }
      }
      if (content == null) {
         disappeared(obj);
         return;
      }
      Map<ModifyListener, Map<String, Object>> listeners = listened.get(obj);
      if (listeners == null || content.getPropSet() == null) {
         return;
      }
      // Changes are reported in the order of the property names, so that for a task
      // "info.result" and "info.error" reach the listener before the "info.state" that ends it.
      DynamicProperty[] properties = content.getPropSet().clone();
      Arrays.sort(properties, Comparator.comparing(DynamicProperty::getName));
      for (Map.Entry<ModifyListener, Map<String, Object>> entry : listeners.entrySet()) {
         Map<String, Object> lastValues = entry.getValue();
         synchronized (lastValues) {
            for (DynamicProperty property : properties) {
               Object value = property.getVal();
               Object stored = value == null ? NULL : value;
               if (!Objects.deepEquals(stored, lastValues.get(property.getName()))) {
                  lastValues.put(property.getName(), stored);
                  entry.getKey().objectModified(obj, property.getName(), value, PropertyCollector.Change.Op.assign);
               }
            }
         }
      }
   }

   private PropertyCollector.ObjectContent[] retrieve(ManagedObjectReference obj)
         throws InterruptedException, ExecutionException {
      PropertyCollector.ObjectSpec objectSpec = new PropertyCollector.ObjectSpec(obj, false, null);
      String[] paths;
      Set<String> registered = propertyPaths.get(obj.getType());
      synchronized (registered) {
         paths = registered.toArray(new String[0]);
      }
      PropertyCollector.PropertySpec propertySpec =
            new PropertyCollector.PropertySpec(typeNames.get(obj.getType()), false, paths);
      PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec(
            new PropertyCollector.PropertySpec[] { propertySpec },
            new PropertyCollector.ObjectSpec[] { objectSpec }, false);
      BlockingFuture<PropertyCollector.ObjectContent[]> future = new BlockingFuture<>();
      propertyCollector().retrieveContents(new PropertyCollector.FilterSpec[] { filterSpec }, future);
      return future.get();
   }

   private synchronized PropertyCollector propertyCollector() {
      if (vimServiceAdapter == null) {
         try {
            vimServiceAdapter = vimServiceAdapterFactory.createAuthenticated(solutionUser);
         } catch (Exception e) {
            throw new IllegalStateException("Property collector login failed", e);
         }
      }
      return vimServiceAdapter.getVimAccessor().getPropertyCollector();
   }

   private synchronized void resetSession() {
      if (vimServiceAdapter != null) {
         vimServiceAdapter.dispose();
         vimServiceAdapter = null;
      }
   }

   private void disappeared(ManagedObjectReference obj) {
      Map<ModifyListener, Map<String, Object>> listeners = listened.remove(obj);
      if (listeners != null) {
         for (ModifyListener listener : listeners.keySet()) {
            listener.objectDissappeared(obj);
         }
      }
   }

   private void failed(ManagedObjectReference obj, Exception cause) {
      logger.warn("Listening on {} failed", obj, cause);
      Map<ModifyListener, Map<String, Object>> listeners = listened.remove(obj);
      if (listeners != null) {
         for (ModifyListener listener : listeners.keySet()) {
            listener.listenFailed(obj, cause);
         }
      }
   }
}
