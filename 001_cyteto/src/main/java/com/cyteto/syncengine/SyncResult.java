package com.cyteto.syncengine;

/**
 * Outcome of syncing one item: the action taken, the mapping as stored afterwards and a message.
 */
public class SyncResult {

  private SyncAction action;

  private Mapping mapping;

  /**
   * Null until set, for example to the exception text of a failed create ("no room").
   */
  private String message;


  /**
   * Leaves mapping null, for results that store no mapping.
   */
  public SyncResult( SyncAction action ) {

    this.action = action;

  }


  public SyncResult( SyncAction action, Mapping mapping ) {

    this.action = action;
    this.mapping = mapping;

  }

  public SyncAction getAction() {
    return action;
  }

  public Mapping getMapping() {
    return mapping;
  }

  public void setMapping( Mapping mapping ) {
    this.mapping = mapping;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage( String message ) {
    this.message = message;
  }

}
