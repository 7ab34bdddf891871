package com.vmware.activity.toolkit.simple;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.objenesis.Objenesis;
import org.springframework.objenesis.SpringObjenesis;

/**
 * Builds the phase namer of an activity class: an object of that class whose {@code phaseXxx(args)} methods do not
 * run but return {@code new Phase("Xxx", args)}.
 * 
 * <pre>
 * private static final MyActivity PHASES = Phases.of(MyActivity.class);
 * ...
 * return PHASES.phaseNext(value);
 * </pre>
 * 
 * The object is a subclass made without calling a constructor, so activity classes need none without arguments.
 * Phase methods must not be private or final.
 * 
 */
public final class Phases {

   private static final String PHASE_PREFIX = "phase";

   private static final Objenesis objenesis = new SpringObjenesis();

   private static final MethodInterceptor phaseNamer = (proxy, method, args, methodProxy) -> {
      if (method.getName().startsWith(PHASE_PREFIX) && Phase.class.equals(method.getReturnType())) {
         return new Phase(method.getName().substring(PHASE_PREFIX.length()), args);
      }
      return methodProxy.invokeSuper(proxy, args);
   };

   private Phases() {
   }

   public static <T> T of(final Class<T> activityClass) {
      final Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(activityClass);
      enhancer.setCallbackType(MethodInterceptor.class);
      final Factory phases = (Factory) objenesis.newInstance(enhancer.createClass());
      phases.setCallback(0, phaseNamer);
      return activityClass.cast(phases);
   }
}
