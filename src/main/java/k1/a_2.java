package k1;

/** Provides an instance on each call to get. */
public interface a_2 {
  /**
   * Returns Object, so a lambda provider casts its value to give the inner lambda a type.
   */
  Object get();
}
