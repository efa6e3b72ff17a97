/*
 * Wraps an Issue record in typed accessors over the named-data store in the inherited data field.
 * It covers strings, a deadline, a message collection and references to Call, Ticket and a
 * responsible Employee. Each property has a getter, a setter and a getNull_/setNull_ pair under
 * its field name. Its key is the field "Id" itself, so getId and setId read and write that field
 * directly and getNull_Id reports its null state.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Call;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Issue;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Ticket;

import java.util.Collection;
import java.util.Date;


/**
 * Entity Issue, its fields kept in named data under the field names; "Id" is the key field.
 */
public 
class IssueImpl
extends AbstractEntityImpl
implements Issue
{


  /**
   * Passes "Id" as the key field name, the same string getId reads and setId writes.
   */
  public IssueImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.ISSUE, data, "Id" );

  }

  /**
   * The realm is cast to AbstractEntityRealm to wrap the Document. Any other realm type throws
   * ClassCastException.
   */
  public IssueImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.ISSUE,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Id" );

  }

  /**
   * Starts from an empty SimpleNamedDataSupport, and the Id comes only from a later setId call.
   */
  public IssueImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.ISSUE,
        new SimpleNamedDataSupport(), "Id" );

  }

  /**
   * Uses entity.getData() as this Issue's data without checking the other entity's type.
   */
  public IssueImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.ISSUE,
        entity.getData(), "Id" );

  }

  @Override
  public String getId() {
    return data.stringValue( "Id" );
  }

  /**
   * Example: setId("I-42") writes "I-42" under "Id", the key field named in every constructor.
   */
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

  /**
   * The stored reference is cast to Call. Another entity type there throws ClassCastException, and
   * DataNotFoundException is declared for callers.
   */
  @Override
  public Call getCall()
  throws DataNotFoundException {
    return (Call) data.entityValue( "Call" );
  }

  @Override
  public void setCall( Call value ){
    data.setValue( "Call", value );
  }

  @Override
  public boolean getNull_Call(){
    return data.getNull( "Call" );
  }

  @Override
  public void setNull_Call(){
    data.setNull( "Call" );
  }

  @Override
  public String getName() {
    return data.stringValue( "Name" );
  }

  @Override
  public void setName( String value ){
    data.setValue( "Name", value );
  }

  @Override
  public boolean getNull_Name(){
    return data.getNull( "Name" );
  }

  @Override
  public void setNull_Name(){
    data.setNull( "Name" );
  }

  @Override
  public String getPriority() {
    return data.stringValue( "Priority" );
  }

  @Override
  public void setPriority( String value ){
    data.setValue( "Priority", value );
  }

  @Override
  public boolean getNull_Priority(){
    return data.getNull( "Priority" );
  }

  @Override
  public void setNull_Priority(){
    data.setNull( "Priority" );
  }

  /**
   * State and Priority are free Strings, and this class checks no set of allowed values.
   */
  @Override
  public String getState() {
    return data.stringValue( "State" );
  }

  @Override
  public void setState( String value ){
    data.setValue( "State", value );
  }

  @Override
  public boolean getNull_State(){
    return data.getNull( "State" );
  }

  @Override
  public void setNull_State(){
    data.setNull( "State" );
  }

  @Override
  public Date getDeadline() {
    return data.dateValue( "Deadline" );
  }

  @Override
  public void setDeadline( Date value ){
    data.setValue( "Deadline", value );
  }

  @Override
  public boolean getNull_Deadline(){
    return data.getNull( "Deadline" );
  }

  @Override
  public void setNull_Deadline(){
    data.setNull( "Deadline" );
  }

  @Override
  public String getNote() {
    return data.stringValue( "Note" );
  }

  @Override
  public void setNote( String value ){
    data.setValue( "Note", value );
  }

  @Override
  public boolean getNull_Note(){
    return data.getNull( "Note" );
  }

  @Override
  public void setNull_Note(){
    data.setNull( "Note" );
  }

  @Override
  public Ticket getTicket()
  throws DataNotFoundException {
    return (Ticket) data.entityValue( "Ticket" );
  }

  @Override
  public void setTicket( Ticket value ){
    data.setValue( "Ticket", value );
  }

  @Override
  public boolean getNull_Ticket(){
    return data.getNull( "Ticket" );
  }

  @Override
  public void setNull_Ticket(){
    data.setNull( "Ticket" );
  }

  /**
   * Responsible is stored under the field name "Responsible" but cast to Employee, so the field
   * name and the type differ.
   */
  @Override
  public Employee getResponsible()
  throws DataNotFoundException {
    return (Employee) data.entityValue( "Responsible" );
  }

  @Override
  public void setResponsible( Employee value ){
    data.setValue( "Responsible", value );
  }

  @Override
  public boolean getNull_Responsible(){
    return data.getNull( "Responsible" );
  }

  @Override
  public void setNull_Responsible(){
    data.setNull( "Responsible" );
  }

  /**
   * Messages comes back as a raw Collection from collectionValue, and element types are not
   * checked here.
   */
  @Override
  public Collection getMessages() {
    return data.collectionValue( "Messages" );
  }

  @Override
  public void setMessages( Collection value ){
    data.setValue( "Messages", value );
  }

  @Override
  public boolean getNull_Messages(){
    return data.getNull( "Messages" );
  }

  @Override
  public void setNull_Messages(){
    data.setNull( "Messages" );
  }

}
