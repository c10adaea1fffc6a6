package scheduling;

import Z.b_2;

import android.content.Context;

import e0.x_2;

import k1.a_2;

public final class EventStoreFactory implements b_2 {
  private final a_2 contextProvider;

  private final a_2 eventStoreProvider;

  private final a_2 clockProvider;

  private final a_2 configProvider;

  public EventStoreFactory(
      a_2 contextProvider,
      a_2 eventStoreProvider,
      a_2 clockProvider,
      a_2 configProvider) {
    this.contextProvider = contextProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.clockProvider = clockProvider;
    this.configProvider = configProvider;
  }

  public static EventStoreFactory create(
      a_2 contextProvider,
      a_2 eventStoreProvider,
      a_2 clockProvider,
      a_2 configProvider) {
    return new EventStoreFactory(
        contextProvider,
        eventStoreProvider,
        clockProvider,
        configProvider);
  }

  public static x_2 provideEventStore(
      Context context,
      f0.d_2 eventStore,
      e0.f_2 clock,
      h0.a_2 config) {
    // The result has the same x_2 type that EventScheduler receives as its synchronizer.
    return (x_2) Z.d_2.c(
        EventStoreModule.provide(context, eventStore, clock, config),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public x_2 get() {
    // A new store is requested on every call. Provider order must match the cast types, or a
    // ClassCastException is thrown.
    return provideEventStore(
        (Context) contextProvider.get(),
        (f0.d_2) eventStoreProvider.get(),
        (e0.f_2) clockProvider.get(),
        (h0.a_2) configProvider.get());
  }
}
