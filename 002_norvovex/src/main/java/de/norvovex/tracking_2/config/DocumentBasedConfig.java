package de.norvovex.tracking_2.config;

/**
 * Document based implementation of config for time tracker.
 *
 */
public class DocumentBasedConfig extends SimpleConfig {


  
  
}
