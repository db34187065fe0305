// Stand-in for the VPN core's gomobile runtime class go.Seq.
package go;

public final class Seq {
  public static void setContext(android.content.Context ctx) {}
}
