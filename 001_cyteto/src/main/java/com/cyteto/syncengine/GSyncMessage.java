/*
 * Stores the WEST id, the EAST id, the message type and the text once in the constructor, and the
 * getters return them unchanged; nothing here checks for null, so a message may lack either id.
 */
package com.cyteto.syncengine;

/**
 * Plain value implementation of SyncMessage.
 */
public class GSyncMessage implements SyncMessage {

  private String westId;

  private String eastId;

  private MessageType type;

  private String message;


  public GSyncMessage( String westId,
                       String eastId,
                       MessageType type,
                       String message ) {

    this.westId = westId;
    this.eastId = eastId;
    this.type = type;
    this.message = message;

  }

  public String getWestId() {
    return westId;
  }

  public String getEastId() {
    return eastId;
  }

  public MessageType getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

}
