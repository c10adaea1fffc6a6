package Y;

/** The backend registry. */
public interface e_2 {
  // Returns the backend registered under the name, or null.
  m_2 a(String name);
}
