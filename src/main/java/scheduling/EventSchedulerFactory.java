/*
 * Builds EventScheduler objects from five a_2 providers. The constructor and create only store the
 * providers, and newInstance passes values already at hand straight to the EventScheduler
 * constructor. get asks each provider for its value on every call, in the order executor,
 * backends, synchronizer, event store, guard, and hands the cast values to newInstance.
 */
package scheduling;

import Z.b_2;

import e0.x_2;

import java.util.concurrent.Executor;

import k1.a_2;

public final class EventSchedulerFactory implements b_2 {
  /**
   * These five provider fields are read only in get.
   */
  private final a_2 executorProvider;

  private final a_2 backendsProvider;

  private final a_2 synchronizerProvider;

  private final a_2 eventStoreProvider;

  private final a_2 guardProvider;

  public EventSchedulerFactory(
      a_2 executorProvider,
      a_2 backendsProvider,
      a_2 synchronizerProvider,
      a_2 eventStoreProvider,
      a_2 guardProvider) {
    this.executorProvider = executorProvider;
    this.backendsProvider = backendsProvider;
    this.synchronizerProvider = synchronizerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.guardProvider = guardProvider;
  }

  /**
   * Does the same as the constructor; nothing is resolved until get is called.
   */
  public static EventSchedulerFactory create(
      a_2 executorProvider,
      a_2 backendsProvider,
      a_2 synchronizerProvider,
      a_2 eventStoreProvider,
      a_2 guardProvider) {
    return new EventSchedulerFactory(
        executorProvider,
        backendsProvider,
        synchronizerProvider,
        eventStoreProvider,
        guardProvider);
  }

  /**
   * Calls no provider, so the caller must supply the five values in the order the EventScheduler
   * constructor expects.
   */
  public static EventScheduler newInstance(
      Executor executor,
      Y.e_2 backends,
      x_2 synchronizer,
      f0.d_2 eventStore,
      g0.b_2 guard) {
    return new EventScheduler(executor, backends, synchronizer, eventStore, guard);
  }

  @Override
  public EventScheduler get() {
    // A new EventScheduler is built on every call, with nothing cached. The providers must yield
    // the cast types in this order, and a wrong type throws ClassCastException.
    return newInstance(
        (Executor) executorProvider.get(),
        (Y.e_2) backendsProvider.get(),
        (x_2) synchronizerProvider.get(),
        (f0.d_2) eventStoreProvider.get(),
        (g0.b_2) guardProvider.get());
  }
}
