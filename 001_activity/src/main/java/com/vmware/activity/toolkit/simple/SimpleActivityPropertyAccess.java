package com.vmware.activity.toolkit.simple;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;

import sun.reflect.ReflectionFactory;

/**
 * Reflective access to activity classes, cached per class: phase methods, their declared exceptions, the state of an
 * activity (its fields that are neither static, transient, {@code @Transient} nor {@code @Autowired}, holding
 * serializable values) and the creation of an activity from such a state.
 * 
 */
public class SimpleActivityPropertyAccess {

   private static final String PHASE_PREFIX = "phase";

   private final Map<Class<?>, Map<String, Method>> methods = new ConcurrentHashMap<Class<?>, Map<String, Method>>();
   private final Map<Class<?>, List<Field>> stateFields = new ConcurrentHashMap<Class<?>, List<Field>>();

   /**
    * Returns the method {@code "phase" + label} of the activity class or of a superclass, made accessible.
    * 
    * @throws IllegalArgumentException if there is none
    */
   public Method getMethod(final Class<?> activityClass, final String label) {
      final Map<String, Method> classMethods =
            this.methods.computeIfAbsent(activityClass, c -> new ConcurrentHashMap<String, Method>());
      return classMethods.computeIfAbsent(label, l -> findPhaseMethod(activityClass, PHASE_PREFIX + l));
   }

   private static Method findPhaseMethod(final Class<?> activityClass, final String name) {
      for (Class<?> c = activityClass; c != null; c = c.getSuperclass()) {
         for (final Method method : c.getDeclaredMethods()) {
            if (method.getName().equals(name) && !method.isBridge()) {
               method.setAccessible(true);
               return method;
            }
         }
      }
      throw new IllegalArgumentException("No phase method " + name + " in " + activityClass.getName());
   }

   @SuppressWarnings("unchecked")
   public Class<? extends Throwable>[] getDeclaredExceptions(final Method method) {
      return (Class<? extends Throwable>[]) method.getExceptionTypes();
   }

   /**
    * Copies the state of the activity into a new map (the values themselves are shared).
    */
   public Map<String, Serializable> cloneState(final SimpleActivity<?> activity) {
      final Map<String, Serializable> state = new HashMap<String, Serializable>();
      for (final Field field : getStateFields(activity.getClass())) {
         final Object value = getField(field, activity);
         if (value == null || value instanceof Serializable) {
            state.put(field.getName(), (Serializable) value);
         }
      }
      return state;
   }

   /**
    * Creates an activity of the class without running its own constructors (only the one of
    * {@code SimpleActivity}), sets handle, entity id and the given state, and marks it restored if asked.
    * 
    * @return the activity, or {@code null} if the class is not an activity class
    */
   @SuppressWarnings("unchecked")
   public <T> SimpleActivity<T> createActivity(final Class<?> activityClass, final String handle,
         final String entityId, final Map<String, Serializable> state, final boolean restored) {
      if (!SimpleActivity.class.isAssignableFrom(activityClass)) {
         return null;
      }
      final SimpleActivity<T> activity;
      try {
         final Constructor<?> constructor = ReflectionFactory.getReflectionFactory()
               .newConstructorForSerialization(activityClass, SimpleActivity.class.getConstructor());
         activity = (SimpleActivity<T>) constructor.newInstance();
      } catch (final ReflectiveOperationException e) {
         throw new IllegalStateException("Cannot create activity " + activityClass.getName(), e);
      }
      final Map<String, Object> values = new HashMap<String, Object>();
      if (state != null) {
         values.putAll(state);
      }
      values.put("handle", handle);
      values.put("entityId", entityId);
      for (final Field field : getStateFields(activityClass)) {
         if (values.containsKey(field.getName())) {
            setField(field, activity, values.get(field.getName()));
         }
      }
      if (restored) {
         activity.setAsRestored();
         activity.afterDatabaseLoad();
      }
      return activity;
   }

   /**
    * The state fields of the class and its superclasses up to SimpleActivity; a field hidden by a subclass field of
    * the same name is left out.
    */
   private List<Field> getStateFields(final Class<?> activityClass) {
      return this.stateFields.computeIfAbsent(activityClass, c -> {
         final Map<String, Field> fields = new HashMap<String, Field>();
         for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (final Field field : k.getDeclaredFields()) {
               final int modifiers = field.getModifiers();
               if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                     || field.isAnnotationPresent(Transient.class) || field.isAnnotationPresent(Autowired.class)) {
                  continue;
               }
               field.setAccessible(true);
               fields.putIfAbsent(field.getName(), field);
            }
         }
         return new ArrayList<Field>(fields.values());
      });
   }

   private static Object getField(final Field field, final Object target) {
      try {
         return field.get(target);
      } catch (final IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }

   private static void setField(final Field field, final Object target, final Object value) {
      try {
         field.set(target, value);
      } catch (final IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }
}
