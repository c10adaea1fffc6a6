package e0;

import X.o_2;

/** The synchronizer, which arranges a sync of the stored events. */
public interface x_2 {
  /**
   * Attempts count from 1, as the clock's delay doubles from attempt 1.
   */
  void b(o_2 transportContext, int attempt);
}
