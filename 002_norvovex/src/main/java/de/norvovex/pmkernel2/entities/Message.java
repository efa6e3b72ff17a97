/*
 * Holds a message tied to an issue as eight properties, all starting at null through their
 * DEFAULT_ constants. Each property has four methods: a getter, a setter, a getNull_ test and a
 * setNull_ clear. The getters for the issue, contact and sender/recipient references declare
 * DataNotFoundException, so callers must handle a failed read.
 */
package de.norvovex.pmkernel2.entities;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.entity.Entity;

import java.util.Date;

/**
 * An incoming or outgoing communication regarding an {@code Issue}.
 */
public interface Message
  extends Entity {

  static final String DEFAULT_Id = null;
  static final Entity DEFAULT_Issue = null;
  static final String DEFAULT_InOut = null;
  static final String DEFAULT_CallMedia = null;
  static final Date DEFAULT_Date = null;
  static final String DEFAULT_Text = null;
  static final Contact DEFAULT_Contact = null;
  static final Employee DEFAULT_SenderRecipient = null;

  @Override
  String getId();
  void setId( String value );
  boolean getNull_Id();
  void setNull_Id();

  Entity getIssue() throws DataNotFoundException;
  /**
   * The issue property is typed as Entity, so this setter accepts any entity and not only an
   * Issue.
   */
  void setIssue( Entity value );
  boolean getNull_Issue();
  void setNull_Issue();

  String getInOut();
  void setInOut( String value );
  boolean getNull_InOut();
  void setNull_InOut();

  String getCallMedia();
  void setCallMedia( String value );
  boolean getNull_CallMedia();
  void setNull_CallMedia();

  Date getDate();
  void setDate( Date value );
  boolean getNull_Date();
  void setNull_Date();

  String getText();
  void setText( String value );
  boolean getNull_Text();
  void setNull_Text();

  Contact getContact() throws DataNotFoundException;
  void setContact( Contact value );
  boolean getNull_Contact();
  void setNull_Contact();

  Employee getSenderRecipient() throws DataNotFoundException;
  void setSenderRecipient( Employee value );
  boolean getNull_SenderRecipient();
  void setNull_SenderRecipient();
}
