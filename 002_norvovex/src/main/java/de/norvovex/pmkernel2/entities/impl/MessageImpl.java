/*
 * Maps the Message entity's fields onto the inherited named-data store, with a getter, setter,
 * null test and null setter per field, all on the same key. The constructors differ only in where
 * the store comes from: one given, a wrapped Document, an empty one, or another entity's getData.
 * The realm type is always MESSAGE and the key field always Id. Issue comes back as a plain
 * Entity, while Contact and SenderRecipient are cast to their interface types on reading. Date is
 * read with dateTimeValue.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Message;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;

import java.util.Date;


/**
 * Entity Message, its fields kept in named data under the field names; "Id" is the key field.
 */
public 
class MessageImpl
extends AbstractEntityImpl
implements Message
{


  public MessageImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.MESSAGE, data, "Id" );

  }

  public MessageImpl( EntityRealm realm, Document doc ) {

    // The cast requires an AbstractEntityRealm; any other realm throws ClassCastException here.
    super( realm, PMKernelEntityRealmType.MESSAGE,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Id" );

  }

  public MessageImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.MESSAGE,
        new SimpleNamedDataSupport(), "Id" );

  }

  public MessageImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    // Reuses the store returned by entity.getData(); a null entity throws NullPointerException.
    super( realm, PMKernelEntityRealmType.MESSAGE,
        entity.getData(), "Id" );

  }

  @Override
  public String getId() {
    // Id is an ordinary string in the same store as the other fields, so setId can change the key
    // after construction.
    return data.stringValue( "Id" );
  }

  @Override
  public void setId( String value ){
    data.setValue( "Id", value );
  }

  @Override
  public boolean getNull_Id(){
    return data.getNull( "Id" );
  }

  @Override
  public void setNull_Id(){
    data.setNull( "Id" );
  }

  @Override
  public Entity getIssue()
  throws DataNotFoundException {
    return data.entityValue( "Issue" );
  }

  @Override
  public void setIssue( Entity value ){
    data.setValue( "Issue", value );
  }

  @Override
  public boolean getNull_Issue(){
    return data.getNull( "Issue" );
  }

  @Override
  public void setNull_Issue(){
    data.setNull( "Issue" );
  }

  @Override
  public String getInOut() {
    return data.stringValue( "InOut" );
  }

  @Override
  public void setInOut( String value ){
    data.setValue( "InOut", value );
  }

  @Override
  public boolean getNull_InOut(){
    return data.getNull( "InOut" );
  }

  @Override
  public void setNull_InOut(){
    data.setNull( "InOut" );
  }

  @Override
  public String getCallMedia() {
    return data.stringValue( "CallMedia" );
  }

  @Override
  public void setCallMedia( String value ){
    data.setValue( "CallMedia", value );
  }

  @Override
  public boolean getNull_CallMedia(){
    return data.getNull( "CallMedia" );
  }

  @Override
  public void setNull_CallMedia(){
    data.setNull( "CallMedia" );
  }

  @Override
  public Date getDate() {
    return data.dateTimeValue( "Date" );
  }

  @Override
  public void setDate( Date value ){
    data.setValue( "Date", value );
  }

  @Override
  public boolean getNull_Date(){
    return data.getNull( "Date" );
  }

  @Override
  public void setNull_Date(){
    data.setNull( "Date" );
  }

  @Override
  public String getText() {
    return data.stringValue( "Text" );
  }

  @Override
  public void setText( String value ){
    data.setValue( "Text", value );
  }

  @Override
  public boolean getNull_Text(){
    return data.getNull( "Text" );
  }

  @Override
  public void setNull_Text(){
    data.setNull( "Text" );
  }

  @Override
  public Contact getContact()
  throws DataNotFoundException {
    // Throws ClassCastException if the linked entity is not a Contact; DataNotFoundException comes
    // from entityValue.
    return (Contact) data.entityValue( "Contact" );
  }

  @Override
  public void setContact( Contact value ){
    // The Contact parameter type keeps this field to Contact entities, which the cast in
    // getContact relies on.
    data.setValue( "Contact", value );
  }

  @Override
  public boolean getNull_Contact(){
    return data.getNull( "Contact" );
  }

  @Override
  public void setNull_Contact(){
    data.setNull( "Contact" );
  }

  @Override
  public Employee getSenderRecipient()
  throws DataNotFoundException {
    // Same rule as getContact: the cast throws ClassCastException unless the link holds an
    // Employee.
    return (Employee) data.entityValue( "SenderRecipient" );
  }

  @Override
  public void setSenderRecipient( Employee value ){
    // Accepting only Employee keeps the value readable by the cast in getSenderRecipient.
    data.setValue( "SenderRecipient", value );
  }

  @Override
  public boolean getNull_SenderRecipient(){
    return data.getNull( "SenderRecipient" );
  }

  @Override
  public void setNull_SenderRecipient(){
    data.setNull( "SenderRecipient" );
  }

}
