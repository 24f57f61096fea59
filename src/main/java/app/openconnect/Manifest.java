/*
 * Holds the name string of the app's remote API permission.
 */
package app.openconnect;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String REMOTE_API = "youplusplus.openconnect.REMOTE_API";
  }
}
