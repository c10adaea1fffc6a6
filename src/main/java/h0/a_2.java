package h0;

/** A time source. */
public interface a_2 {
  // Now, in milliseconds.
  long a();
}
