package Z;

public final class d_2 {
  private d_2() {}

  // Returns the value, or throws NullPointerException with the message when it is null.
  public static <T> T c(T value, String message) {
    // Only null is refused; every other value, empty ones included, passes through unchanged.
    if (value == null) {
      throw new NullPointerException(message);
    }
    return value;
  }
}
