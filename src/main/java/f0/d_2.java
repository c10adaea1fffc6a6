package f0;

import X.i_2;
import X.o_2;

/** The event store. */
public interface d_2 {
  // Stores the event for the transport context.
  void k(o_2 transportContext, i_2 event);
}
