package scheduling;

import V.j_2;

import X.i_2;
import X.o_2;

/**
 * EventScheduler, the shown implementation, reports failures through the callback instead of
 * throwing from schedule.
 */
public interface Scheduler {
  /**
   * Hands an event to the backend registered for its transport context.
   *
   * @param transportContext the transport context of the event.
   * @param event the event to schedule.
   * @param callback receives null on success, otherwise the failure.
   */
  void schedule(o_2 transportContext, i_2 event, j_2 callback);
}
