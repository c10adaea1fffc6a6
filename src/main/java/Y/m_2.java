package Y;

import X.i_2;

/** A transport backend. */
public interface m_2 {
  // Returns the event as this backend will send it.
  i_2 a(i_2 event);
}
