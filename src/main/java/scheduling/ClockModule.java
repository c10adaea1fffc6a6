package scheduling;

public final class ClockModule {
  private static final long FIRST_DELAY_MILLIS = 30_000;

  private ClockModule() {}

  // Attempt 1 is due 30 s after now by the time source, and the delay doubles with each later
  // attempt.
  public static e0.f_2 provide(h0.a_2 timeSource) {
    // Attempt 3 is due now + 30,000 << 2 = now + 120,000 ms.
    return attempt -> timeSource.a() + (FIRST_DELAY_MILLIS << (attempt - 1));
  }
}
