/*
 * Schedules each event on the given executor, so schedule returns before any work is done. The
 * task passes transportContext.b() to backends.a, reports a null result as
 * IllegalArgumentException, and otherwise passes the event through backend.a. Inside guard.b it
 * hands the result to eventStore.k and then calls synchronizer.b with 1. The callback gets null
 * after that, or the exception thrown at any step.
 */
package scheduling;

import V.j_2;

import X.i_2;
import X.o_2;
import X.t_2;

import Y.m_2;

import e0.x_2;

import g0.b_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventScheduler implements Scheduler {
  /**
   * The logger is named after t_2, not this class, so warnings appear under that name.
   */
  private static final Logger logger = Logger.getLogger(t_2.class.getName());

  private final Executor executor;

  private final Y.e_2 backends;
  private final x_2 synchronizer;
  private final f0.d_2 eventStore;
  private final b_2 guard;

  public EventScheduler(
      Executor executor,
      Y.e_2 backends,
      x_2 synchronizer,
      f0.d_2 eventStore,
      b_2 guard) {
    this.executor = executor;
    this.backends = backends;
    this.synchronizer = synchronizer;
    this.eventStore = eventStore;
    this.guard = guard;
  }

  @Override
  public void schedule(
      final o_2 transportContext, final i_2 event, final j_2 callback) {
    executor.execute(
        () -> {
          try {
            m_2 backend = backends.a(transportContext.b());
            if (backend == null) {
              String message =
                  String.format(
                      "Transport backend '%s' is not registered", transportContext.b());
              logger.warning(message);
              // The callback is told of the failure, and nothing is stored.
              callback.a(new IllegalArgumentException(message));
              return;
            }

            i_2 transformedEvent = backend.a(event);
            guard.b(
                () -> {
                  eventStore.k(transportContext, transformedEvent);
                  synchronizer.b(transportContext, 1);
                  return null;
                });

            // Reached only when guard.b returned without throwing.
            callback.a(null);
          } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            callback.a(e);
          }
        });
  }
}
