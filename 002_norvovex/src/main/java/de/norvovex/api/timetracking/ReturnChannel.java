/*
 * Contract to register or unregister tracking listeners and to accept notifications.
 */
package de.norvovex.api.timetracking;

public interface ReturnChannel {

  // method signatures
  public void register( TrackingListener listener);

  public void unregister( TrackingListener listener);

  public void notify( Notification notification);

}
