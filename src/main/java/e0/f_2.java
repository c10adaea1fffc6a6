package e0;

/** The sync clock. */
public interface f_2 {
  // The time in milliseconds when the given attempt of a sync is due.
  long a(int attempt);
}
