/*
 * Runs a real executor inside a small Spring context and checks the paths an activity can take: a
 * two phase run that waits on a future, an error thrown from a phase that declares it or not, a
 * second submission with the same handle and class, and a throttle of one. The context is built
 * once for the class, so all tests share the executor, its two workers and the static begun list.
 */
package com.vmware.activity.toolkit.simple.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.persistence.dao.InMemorySimpleActivityDao;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.activity.toolkit.simple.SimpleActivityPropertyAccess;
import com.vmware.activity.toolkit.simple.Throttle;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SimpleActivityExecutorTest {

   private static AnnotationConfigApplicationContext context;
   private static SimpleActivityExecutor executor;

   /**
    * Waits in its second phase for the future given to its first one, and returns that future's result.
    */
   @TransientActivity
   static class WaitActivity extends SimpleActivity<String> {
      /**
       * Worker threads add to it while the test thread reads it, so it must be safe for concurrent
       * use. It is static and never cleared, so each test looks only for its own random handles.
       */
      static final List<String> begun = new CopyOnWriteArrayList<>();
      private static final WaitActivity PHASES = Phases.of(WaitActivity.class);
      private final Future<String> input;

      WaitActivity(String handle, Future<String> input) {
         super(handle, "entity");
         this.input = input;
      }

      @Override
      public Phase phaseBegin() {
         begun.add(getHandle());
         // The key must match the one phaseReturn reads back with getUncheckedFutureResult.
         registerFuture("input", input);
         return PHASES.phaseReturn("result: ");
      }

      Phase phaseReturn(String prefix) {
         return finish(prefix + getUncheckedFutureResult("input"));
      }
   }

   /**
    * With max 1 under key test, a second activity of this class does not begin its first phase
    * while another is still open, which throttlingHoldsBackPastMax relies on.
    */
   @TransientActivity
   @Throttle(key = "test", max = 1)
   static class ThrottledActivity extends WaitActivity {
      ThrottledActivity(String handle, Future<String> input) {
         super(handle, input);
      }
   }

   @TransientActivity
   static class FailingActivity extends SimpleActivity<String> {
      private static final FailingActivity PHASES = Phases.of(FailingActivity.class);
      private final RuntimeException error;

      FailingActivity(RuntimeException error) {
         super(UUID.randomUUID().toString(), "entity");
         this.error = error;
      }

      @Override
      public Phase phaseBegin() {
         return PHASES.phaseFail();
      }

      /**
       * Declares IllegalArgumentException but throws whatever it was given. An
       * IllegalArgumentException reaches phaseException, while an undeclared IllegalStateException
       * fails the submitter's future with that same object, as the tests below expect.
       */
      public Phase phaseFail() throws IllegalArgumentException {
         throw error;
      }

      /** Declared exceptions come here: this activity recovers from them. */
      @Override
      public Phase phaseException(Throwable throwable, Phase phase) {
         // For example, an IllegalArgumentException with message disk thrown from phaseFail gives
         // recovered in Fail from disk, the label coming from the phase passed in.
         return finish("recovered in " + phase.getLabel() + " from " + throwable.getMessage());
      }
   }

   @BeforeAll
   static void startExecutor() {
      context = new AnnotationConfigApplicationContext();
      // The property values are set on the bean definitions before refresh, so the executor starts
      // with two workers and the scheduler with a limit of ten.
      context.registerBean(SimpleActivityExecutor.class, bd -> bd.getPropertyValues().add("workerCount", 2));
      context.registerBean(SimpleActivityScheduler.class, bd -> bd.getPropertyValues().add("activityLimit", 10));
      context.registerBean(ListenableFutureFactory.class);
      context.registerBean(ActivityThrottleController.class);
      context.registerBean(SimpleActivityHookHandler.class);
      context.registerBean(ActivityDiagnostics.class);
      context.registerBean(SimpleActivityPropertyAccess.class);
      context.registerBean(InMemorySimpleActivityDao.class);
      context.refresh();
      executor = context.getBean(SimpleActivityExecutor.class);
   }

   @AfterAll
   static void stop() {
      context.close();
   }

   /**
    * Bridges to a CompletableFuture through a callback, so get reports a failure as an
    * ExecutionException whose cause is the exact throwable the listenable future failed with.
    */
   private static <T> CompletableFuture<T> callback(ListenableFuture<T> future) {
      CompletableFuture<T> outcome = new CompletableFuture<>();
      Futures.addCallback(future, new FutureCallback<T>() {
         @Override
         public void onSuccess(T result) {
            outcome.complete(result);
         }

         @Override
         public void onFailure(Throwable t) {
            outcome.completeExceptionally(t);
         }
      });
      return outcome;
   }

   @Test
   void twoPhaseActivityReturnsItsResult() throws Exception {
      CompletableFuture<String> input = CompletableFuture.supplyAsync(() -> "done");

      ListenableFuture<String> future = executor.submit(new WaitActivity(UUID.randomUUID().toString(), input));

      assertEquals("result: done", callback(future).get(5, TimeUnit.SECONDS));
   }

   @Test
   void undeclaredPhaseErrorEndsTheFuture() {
      IllegalStateException error = new IllegalStateException("boom");

      ListenableFuture<String> future = executor.submit(new FailingActivity(error));

      ExecutionException e = assertThrows(ExecutionException.class, () -> callback(future).get(5, TimeUnit.SECONDS));
      // assertSame, not just a type check, shows that the thrown object is passed on as it is.
      assertSame(error, e.getCause());
   }

   @Test
   void declaredPhaseErrorGoesToPhaseException() throws Exception {
      ListenableFuture<String> future = executor.submit(new FailingActivity(new IllegalArgumentException("disk")));

      assertEquals("recovered in Fail from disk", future.get(5, TimeUnit.SECONDS));
   }

   @Test
   void sameHandleAndClassGetsTheFirstFuture() throws Exception {
      String handle = UUID.randomUUID().toString();
      SettableFuture<String> input = SettableFuture.create();

      ListenableFuture<String> first = executor.submit(new WaitActivity(handle, input));
      // Its own input is never set, so the result can only come from the first activity, and both
      // calls return the same future object.
      ListenableFuture<String> second = executor.submit(new WaitActivity(handle, SettableFuture.create()));
      input.set("once");

      assertSame(first, second);
      assertEquals("result: once", second.get(5, TimeUnit.SECONDS));
   }

   @Test
   void throttlingHoldsBackPastMax() throws Exception {
      SettableFuture<String> firstInput = SettableFuture.create();
      String firstHandle = UUID.randomUUID().toString();
      String secondHandle = UUID.randomUUID().toString();

      ListenableFuture<String> first = executor.submit(new ThrottledActivity(firstHandle, firstInput));
      ListenableFuture<String> second = executor.submit(new ThrottledActivity(secondHandle, Futures.immediateFuture("b")));
      // Gives the two workers time to start whatever they can. The second activity's input is
      // already done, so only the throttle can keep it from beginning.
      Thread.sleep(300);

      assertTrue(WaitActivity.begun.contains(firstHandle));
      assertFalse(WaitActivity.begun.contains(secondHandle));
      assertFalse(second.isDone());

      firstInput.set("a");
      assertEquals("result: a", first.get(5, TimeUnit.SECONDS));
      // Once the first activity finishes, the throttle slot is free and the second one runs to its
      // result.
      assertEquals("result: b", second.get(5, TimeUnit.SECONDS));
   }
}
