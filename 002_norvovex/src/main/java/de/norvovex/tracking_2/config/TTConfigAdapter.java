package de.norvovex.tracking_2.config;

import de.norvovex.projectile.TimeTracker;

/**
 * Config adapter for time tracker
 * 
 */
public interface TTConfigAdapter {
  
  /**Gets config to be used for current request.
   * @return
   */
  public TimeTracker getConfig();
  
} // TTConfigAdapter() ..
