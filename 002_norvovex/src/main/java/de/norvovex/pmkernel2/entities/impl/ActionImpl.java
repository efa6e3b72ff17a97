/*
 * Exposes an Action record as typed getters and setters over a named-data store held in the
 * inherited data field. Every property is read and written under a string field name, and each
 * comes as four methods: a typed getter, a setter, getNull_ to test the field's null state and
 * setNull_ to mark it null. Reference fields are fetched through entityValue and cast to the
 * entity type, so their getters declare DataNotFoundException. The identifier is not a separate
 * field: getId and setId route through the Action field.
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

import de.norvovex.pmkernel2.entities.Action;
import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;


/**
 * Entity Action, its fields kept in named data under the field names; "Action" is the key field.
 */
public 
class ActionImpl
extends AbstractEntityImpl
implements Action
{


  /**
   * Wraps a data object the caller already holds. The last argument, "Action", names the key field
   * and must stay equal to the string getAction reads, since getId returns getAction().
   */
  public ActionImpl( EntityRealm realm, NamedDataSupport data ) {

    super( realm, PMKernelEntityRealmType.ACTION, data, "Action" );

  }

  /**
   * Wraps a stored Document in a DocumentNamedDataSupport. The cast requires the realm to be an
   * AbstractEntityRealm, otherwise a ClassCastException is thrown before the entity exists.
   */
  public ActionImpl( EntityRealm realm, Document doc ) {

    super( realm, PMKernelEntityRealmType.ACTION,
        new DocumentNamedDataSupport( ((AbstractEntityRealm) realm), doc ),
        "Action" );

  }

  /**
   * Starts from a new, empty SimpleNamedDataSupport, for an Action built up through the setters.
   */
  public ActionImpl( EntityRealm realm ) {

    super( realm, PMKernelEntityRealmType.ACTION,
        new SimpleNamedDataSupport(), "Action" );

  }

  /**
   * Builds this Action over whatever entity.getData() returns. No check is made that the other
   * entity is an Action, so its data is read under Action field names.
   */
  public ActionImpl( EntityRealm realm, AbstractEntityImpl entity ) {

    super( realm, PMKernelEntityRealmType.ACTION,
        entity.getData(), "Action" );

  }

  @Override
  public String getAction() {
    return data.stringValue( "Action" );
  }

  @Override
  public void setAction( String value ){
    data.setValue( "Action", value );
  }

  /**
   * getNull_ and setNull_ methods use the same field name as the matching getter and setter, so
   * renaming a field means changing all four strings together.
   */
  @Override
  public boolean getNull_Action(){
    return data.getNull( "Action" );
  }

  @Override
  public void setNull_Action(){
    data.setNull( "Action" );
  }

  /**
   * The stored reference is cast to Customer, so a value of another entity type in this field
   * fails with ClassCastException, and callers must also handle the declared
   * DataNotFoundException.
   */
  @Override
  public Customer getCustomer()
  throws DataNotFoundException {
    return (Customer) data.entityValue( "Customer" );
  }

  @Override
  public void setCustomer( Customer value ){
    data.setValue( "Customer", value );
  }

  @Override
  public boolean getNull_Customer(){
    return data.getNull( "Customer" );
  }

  @Override
  public void setNull_Customer(){
    data.setNull( "Customer" );
  }

  @Override
  public Contact getContact()
  throws DataNotFoundException {
    return (Contact) data.entityValue( "Contact" );
  }

  @Override
  public void setContact( Contact value ){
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
  public Project getProject()
  throws DataNotFoundException {
    return (Project) data.entityValue( "Project" );
  }

  @Override
  public void setProject( Project value ){
    data.setValue( "Project", value );
  }

  @Override
  public boolean getNull_Project(){
    return data.getNull( "Project" );
  }

  @Override
  public void setNull_Project(){
    data.setNull( "Project" );
  }

  @Override
  public Date getDate() {
    return data.dateValue( "Date" );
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
  public String getToDo() {
    return data.stringValue( "ToDo" );
  }

  @Override
  public void setToDo( String value ){
    data.setValue( "ToDo", value );
  }

  @Override
  public boolean getNull_ToDo(){
    return data.getNull( "ToDo" );
  }

  @Override
  public void setNull_ToDo(){
    data.setNull( "ToDo" );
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

  @Override
  public Date getWhenDone() {
    return data.dateValue( "WhenDone" );
  }

  @Override
  public void setWhenDone( Date value ){
    data.setValue( "WhenDone", value );
  }

  @Override
  public boolean getNull_WhenDone(){
    return data.getNull( "WhenDone" );
  }

  @Override
  public void setNull_WhenDone(){
    data.setNull( "WhenDone" );
  }

  @Override
  public Employee getEmployee()
  throws DataNotFoundException {
    return (Employee) data.entityValue( "Employee" );
  }

  @Override
  public void setEmployee( Employee value ){
    data.setValue( "Employee", value );
  }

  @Override
  public boolean getNull_Employee(){
    return data.getNull( "Employee" );
  }

  @Override
  public void setNull_Employee(){
    data.setNull( "Employee" );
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

  /**
   * A primitive boolean cannot express null, so use getNull_Checked when the difference between a
   * null field and false matters.
   */
  @Override
  public boolean getChecked() {
    return data.booleanValue( "Checked" );
  }

  @Override
  public void setChecked( boolean value ){
    data.setValue( "Checked", value );
  }

  @Override
  public boolean getNull_Checked(){
    return data.getNull( "Checked" );
  }

  @Override
  public void setNull_Checked(){
    data.setNull( "Checked" );
  }

  @Override
  public Date getDefinitionDate() {
    return data.dateValue( "DefinitionDate" );
  }

  @Override
  public void setDefinitionDate( Date value ){
    data.setValue( "DefinitionDate", value );
  }

  @Override
  public boolean getNull_DefinitionDate(){
    return data.getNull( "DefinitionDate" );
  }

  @Override
  public void setNull_DefinitionDate(){
    data.setNull( "DefinitionDate" );
  }

  /**
   * Returns the collection from data.collectionValue as a raw Collection, so element types are not
   * checked here and callers cast each element themselves.
   */
  @Override
  public Collection getLink() {
    return data.collectionValue( "Link" );
  }

  @Override
  public void setLink( Collection value ){
    data.setValue( "Link", value );
  }

  @Override
  public boolean getNull_Link(){
    return data.getNull( "Link" );
  }

  @Override
  public void setNull_Link(){
    data.setNull( "Link" );
  }

  /**
   * Gets Action.
   */
  @Override
  public String getId() {

    // The id is the Action field itself, so getId and getAction() always read the same stored
    // value.
    return getAction();

  }

  /**
   * Sets Action.
   */
  public void setId( String id ) {

    // Example: setId("A-17") calls setAction("A-17"), which writes "A-17" under the "Action"
    // field, so changing the id rewrites the key field.
    setAction( id );

  }

}
