package g0;

import java.util.function.Supplier;

/** The synchronization guard. */
public interface b_2 {
  // Runs the section under the guard and returns what it returned.
  Object b(Supplier<?> section);
}
