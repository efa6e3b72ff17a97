/*
 * Listener callbacks: startup given a return channel, shutdown, and insert, update, delete of
 * trackings.
 */
package de.norvovex.api.timetracking;

public interface TrackingListener {

  // method signatures
  public void startUp( ReturnChannel channel);

  public void shutDown();

  public void insert( TimeTracking tracking);

  public void update( TimeTracking tracking);

  public void delete( TimeTracking tracking);


}
