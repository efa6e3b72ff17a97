/*
 * Outcome codes a sync returns, naming the side created, updated or deleted, how a conflict ended,
 * or why nothing changed.
 */
package com.cyteto.syncengine;

public enum SyncAction {
  
  // created something
  CREATED_EAST,
  CREATED_WEST,
  
  // deleted
  DELETED_WEST,
  DELETED_EAST,

  NONE,
  IGNORED,
  
  // conflicts
  CONFLICT_LOGGED,
  CONFLICT_RESOLVED_EAST_WINS,
  CONFLICT_RESOLVED_WEST_WINS,
  CONFLICT_IGNORED,
  
  // update
  UPDATED_EAST,
  UPDATED_WEST,
  
  ERROR_CREATING_WEST,
  
  ERROR_UNSUPPORTED_ITEM_TYPE,
  
  ERROR_ITEM_NOT_FOUND,
  
  NO_ACCOUNT_FOUND_FOR_ITEM;

}
