package X;

/** The transport runtime. Its name is the logger name of EventScheduler. */
public final class t_2 {
  /**
   * The private constructor keeps it from being instantiated; it has no members.
   */
  private t_2() {}
}
