package scheduling;

import Z.b_2;

import k1.a_2;

public final class ClockProviderFactory implements b_2 {
  private final a_2 timeSourceProvider;

  public ClockProviderFactory(a_2 timeSourceProvider) {
    this.timeSourceProvider = timeSourceProvider;
  }

  public static e0.f_2 provideClock(h0.a_2 timeSource) {
    return Z.d_2.c(
        ClockModule.provide(timeSource),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ClockProviderFactory create(a_2 timeSourceProvider) {
    return new ClockProviderFactory(timeSourceProvider);
  }

  @Override
  public e0.f_2 get() {
    // Each call asks ClockModule.provide again with the time source from the provider. Nothing is
    // cached here.
    return provideClock((h0.a_2) timeSourceProvider.get());
  }
}
