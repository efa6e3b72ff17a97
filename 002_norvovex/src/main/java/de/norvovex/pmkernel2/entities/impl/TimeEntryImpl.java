/*
 * Stores a time entry as named fields in the inherited `data` object and exposes each field
 * through typed accessors, passing the time-entry realm type and "EntryId" to the base class. The
 * four constructors differ only in where that data comes from. Each field has a getter, a setter,
 * a null test and a null setter, all delegating to `data` by field name. getId and setId forward
 * to the EntryId accessors, so the generic id and EntryId always address the same stored field.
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

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.TimeEntry;

public class TimeEntryImpl
  extends AbstractEntityImpl
  implements TimeEntry
{
  public TimeEntryImpl( EntityRealm realm, NamedDataSupport data )
  {
    super( realm, PMKernelEntityRealmType.TIME_ENTRY, data, "EntryId" );
  }


  /**
   * The realm must be an AbstractEntityRealm, or the cast fails with ClassCastException before the
   * Document is wrapped.
   */
  public TimeEntryImpl( EntityRealm realm, Document document )
  {
    super( realm, PMKernelEntityRealmType.TIME_ENTRY,
      new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "EntryId" );
  }


  /**
   * Begins with an empty SimpleNamedDataSupport, so every field is unset until written.
   */
  public TimeEntryImpl( EntityRealm realm )
  {
    super( realm, PMKernelEntityRealmType.TIME_ENTRY,
      new SimpleNamedDataSupport(), "EntryId" );
  }


  /**
   * Takes its data from the other entity's getData() without checking that entity's type.
   */
  public TimeEntryImpl( EntityRealm realm, AbstractEntityImpl entity )
  {
    super( realm, PMKernelEntityRealmType.TIME_ENTRY, entity.getData(), "EntryId" );
  }


  //
  // ------------------------------------------------------------ Getter & Setter
  //


  @Override
    public String getEntryId(){
        // These literals equal the constants in TimeEntryFields but do not reference them, so
        // renaming a stored field means changing both places.
        return data.stringValue( "EntryId" );
    }
    @Override
    public void setEntryId( String value ){
        data.setValue( "EntryId", value ); 
    }


    @Override
    public boolean getNull_EntryId(){
        return data.getNull( "EntryId" );
    }
    @Override
    public void setNull_EntryId(){ 
        data.setNull( "EntryId" ); 
    }
  
  
  @Override
    public Contact getContact() throws DataNotFoundException {
        // Casts the resolved reference to Contact, so a Contact field pointing to another entity
        // type throws ClassCastException, and lookup failures surface as DataNotFoundException.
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
    public java.util.Date getDate(){
        // Date and DateEnd are read with dateTimeValue rather than the dateValue used in
        // TicketImpl. Nothing checks that DateEnd is not before Date.
        return data.dateTimeValue( "Date" );
    }
    @Override
    public void setDate( java.util.Date value ){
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
    public java.util.Date getDateEnd(){
        return data.dateTimeValue( "DateEnd" );
    }
    @Override
    public void setDateEnd( java.util.Date value ){
        data.setValue( "DateEnd", value ); 
    }


    @Override
    public boolean getNull_DateEnd(){
        return data.getNull( "DateEnd" );
    }
    @Override
    public void setNull_DateEnd(){ 
        data.setNull( "DateEnd" ); 
    }
  
  
  
  @Override
    public java.util.Collection getUsers(){
        // Returns a raw Collection, so callers cast the elements of Users themselves.
        return data.collectionValue( "Users" );
    }
    @Override
    public void setUsers( java.util.Collection value ){
        data.setValue( "Users", value ); 
    }


    @Override
    public boolean getNull_Users(){
        return data.getNull( "Users" );
    }
    @Override
    public void setNull_Users(){ 
        data.setNull( "Users" ); 
    }
  

  
  @Override
    public String getName(){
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
    public String getCategory(){
        return data.stringValue( "Category" );
    }
    @Override
    public void setCategory( String value ){
        data.setValue( "Category", value ); 
    }


    @Override
    public boolean getNull_Category(){
        return data.getNull( "Category" );
    }
    @Override
    public void setNull_Category(){ 
        data.setNull( "Category" ); 
    }
   
    
    
  @Override
    public String getText1(){
        return data.stringValue( "Text1" );
    }
    @Override
    public void setText1( String value ){
        data.setValue( "Text1", value ); 
    }


    @Override
    public boolean getNull_Text1(){
        return data.getNull( "Text1" );
    }
    @Override
    public void setNull_Text1(){ 
        data.setNull( "Text1" ); 
    }
   
    
  @Override
    public String getText2(){
        return data.stringValue( "Text2" );
    }
    @Override
    public void setText2( String value ){
        data.setValue( "Text2", value ); 
    }


    @Override
    public boolean getNull_Text2(){
        return data.getNull( "Text2" );
    }
    @Override
    public void setNull_Text2(){ 
        data.setNull( "Text2" ); 
    }
   
    
  @Override
    public String getText3(){
        return data.stringValue( "Text3" );
    }
    @Override
    public void setText3( String value ){
        data.setValue( "Text3", value ); 
    }


    @Override
    public boolean getNull_Text3(){
        return data.getNull( "Text3" );
    }
    @Override
    public void setNull_Text3(){ 
        data.setNull( "Text3" ); 
    }
   
    
  @Override
    public java.util.Collection getDocuments(){
        // Documents follows the same raw-collection rule as Users.
        return data.collectionValue( "Documents" );
    }
    @Override
    public void setDocuments( java.util.Collection value ){
        data.setValue( "Documents", value ); 
    }


    @Override
    public boolean getNull_Documents(){
        return data.getNull( "Documents" );
    }
    @Override
    public void setNull_Documents(){ 
        data.setNull( "Documents" ); 
    }

  @Override
  public String getId()
  {
    // Forwards to getEntryId, so the id seen through the generic accessor is the EntryId field
    // that was also passed to the base class.
    return getEntryId();
  }


  public void setId( String value )
  {
    // Writing the id goes through setEntryId, so setId("A") and setEntryId("A") store the same
    // field.
    setEntryId( value );
  }

}
