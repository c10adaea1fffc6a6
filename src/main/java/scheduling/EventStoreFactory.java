/*
 * Produces x_2 values. On every call, get asks the context, event store, clock and time source
 * providers for their values in that order. It casts them and passes them through
 * provideEventStore to EventStoreModule.provide. Nothing is cached, so each get builds its result
 * anew.
 */
package scheduling;

import Z.b_2;

import android.content.Context;

import e0.x_2;

import k1.a_2;

public final class EventStoreFactory implements b_2 {
  private final a_2 contextProvider;

  private final a_2 eventStoreProvider;

  private final a_2 clockProvider;

  private final a_2 timeSourceProvider;

  public EventStoreFactory(
      a_2 contextProvider,
      a_2 eventStoreProvider,
      a_2 clockProvider,
      a_2 timeSourceProvider) {
    this.contextProvider = contextProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.clockProvider = clockProvider;
    this.timeSourceProvider = timeSourceProvider;
  }

  public static EventStoreFactory create(
      a_2 contextProvider,
      a_2 eventStoreProvider,
      a_2 clockProvider,
      a_2 timeSourceProvider) {
    return new EventStoreFactory(
        contextProvider,
        eventStoreProvider,
        clockProvider,
        timeSourceProvider);
  }

  public static x_2 provideEventStore(
      Context context,
      f0.d_2 eventStore,
      e0.f_2 clock,
      h0.a_2 timeSource) {
    // The module's result goes to Z.d_2.c together with the message text, and this method returns
    // what that call returns.
    return Z.d_2.c(
        EventStoreModule.provide(context, eventStore, clock, timeSource),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public x_2 get() {
    // A provider giving a value of the wrong type makes its cast throw ClassCastException.
    return provideEventStore(
        (Context) contextProvider.get(),
        (f0.d_2) eventStoreProvider.get(),
        (e0.f_2) clockProvider.get(),
        (h0.a_2) timeSourceProvider.get());
  }
}
