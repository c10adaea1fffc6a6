package V;

/** Told the outcome of a schedule call. */
public interface j_2 {
  // Receives null on success, otherwise the failure.
  void a(Exception error);
}
