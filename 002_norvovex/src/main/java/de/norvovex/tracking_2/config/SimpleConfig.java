package de.norvovex.tracking_2.config;

/**
 * Simple config for time tracker.
 *
 */
public class SimpleConfig {


  
  
}
