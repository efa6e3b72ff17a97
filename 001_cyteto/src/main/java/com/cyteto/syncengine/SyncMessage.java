package com.cyteto.syncengine;

/**
 * A message about the sync of an item pair; either id may be null.
 */
public interface SyncMessage {

  /**
   * Null when no WEST item exists, as after a failed create.
   */
  String getWestId();

  String getEastId();

  MessageType getType();

  String getMessage();

}
