package com.cyteto.syncengine;

/**
 * How a conflict between two changed items is settled.
 */
public enum ConflictResolution {
  
  /** Could not resolve, not even by admin interaction */
  NONE,
  
  /** Ignore the conflict, do not log */
  IGNORE,
  
  /** Could not resolve, but log conflict for administrator */
  LOG,
  
  /** West wins */
  WEST,
  
  /** East wins */
  EAST;

}
