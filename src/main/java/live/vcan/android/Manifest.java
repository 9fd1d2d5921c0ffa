/*
 * Holds the app's custom permission name as a string constant.
 */
package live.vcan.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "live.vcan.android.permission.C2D_MESSAGE";
  }
}
