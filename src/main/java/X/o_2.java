package X;

/** The transport context of an event: the name of the backend that sends it. */
public final class o_2 {
  private final String backendName;

  public o_2(String backendName) {
    this.backendName = backendName;
  }

  /**
   * The backend name, which the synchronizer puts into each alarm's data.
   */
  public String b() {
    return backendName;
  }
}
