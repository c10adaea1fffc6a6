package scheduling;

import Z.b_2;

import k1.a_2;

public final class ClockProviderFactory implements b_2 {
  private final a_2 moduleProvider;

  public ClockProviderFactory(a_2 moduleProvider) {
    this.moduleProvider = moduleProvider;
  }

  public static e0.f_2 provideClock(h0.a_2 module) {
    return (e0.f_2) Z.d_2.c(
        ClockModule.provide(module),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static ClockProviderFactory create(a_2 moduleProvider) {
    return new ClockProviderFactory(moduleProvider);
  }

  @Override
  public e0.f_2 get() {
    // Each call asks ClockModule.provide again with the module from the provider. Nothing is
    // cached here.
    return provideClock((h0.a_2) moduleProvider.get());
  }
}
