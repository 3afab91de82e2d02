/*
 * Holds an immutable identifier string; invalidate does nothing, so disconnecting releases no
 * resources.
 */
package mule.extension.Demo.internal;

public final class ListFilePathsConnection {

  private final String id;

  public ListFilePathsConnection(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  public void invalidate() {
  }
}
