/*
 * Holds a detached, in-memory copy of a resource item, with each of the sixteen properties in its
 * own SnapshotValue field. A null field reference marks a property that was never set or was
 * cleared by setNull_. Getters check getNull_ first and fall back to the interface's DEFAULT_
 * constants, to 0 for the three double properties and to false for Overlap, so a read never
 * touches a null field. The copying constructor fills every field from another ResourceItem
 * through its getters. The other entity methods give no realm, type, caption or view, and save,
 * remove and reload have empty bodies, so changes stay in this object.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.UpdateHints;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.base.AbstractSnapshotEntity;
import com.cyteto.v20.entity.base.SnapshotValue;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.ResourceItem;

import java.util.Collection;
import java.util.Date;

public class ResourceItemSnapshot extends AbstractSnapshotEntity implements ResourceItem {

  /**
   * Each field stays null until its setter runs; setNull_ sets it back to null instead of storing
   * a wrapper, and has() relies on exactly that difference.
   */
  private SnapshotValue resource;

  private SnapshotValue description;

  private SnapshotValue amount;

  private SnapshotValue entity;

  private SnapshotValue type;

  private SnapshotValue occupation;

  private SnapshotValue priceInternal;

  private SnapshotValue priceExternal;

  private SnapshotValue start;

  private SnapshotValue end;

  private SnapshotValue responsible;

  private SnapshotValue filiale;

  private SnapshotValue unit;

  private SnapshotValue employees;

  private SnapshotValue overlap;

  private SnapshotValue note;

  /**
   * Leaves every field null, so each getNull_ returns true and each getter returns its default
   * until a setter runs.
   */
  public ResourceItemSnapshot() {

  }

  /**
   * Copies through the getters, so the snapshot holds the values the original reports, not its
   * null states. For example, an original with a null Amount yields whatever its getAmount returns
   * (0 for another snapshot), and that value is stored as set. Afterwards has() is true for every
   * field, except Occupation or Responsible when resolving it threw.
   */
  public ResourceItemSnapshot( ResourceItem original ) {

    setResource( original.getResource() );
    setDescription( original.getDescription() );
    setAmount( original.getAmount() );
    setEntity( original.getEntity() );
    setType( original.getType() );
    // A reference that cannot be resolved leaves occupation unset instead of failing the whole
    // copy; the exception is dropped.
    try { setOccupation( original.getOccupation() );
    } catch ( DataNotFoundException ex ) { }
    setPriceInternal( original.getPriceInternal() );
    setPriceExternal( original.getPriceExternal() );
    setStart( original.getStart() );
    setEnd( original.getEnd() );
    try { setResponsible( original.getResponsible() );
    } catch ( DataNotFoundException ex ) { }
    setFiliale( original.getFiliale() );
    // Unit and Employees receive the collection objects that the original's getters return.
    setUnit( original.getUnit() );
    setEmployees( original.getEmployees() );
    setOverlap( original.getOverlap() );
    setNote( original.getNote() );
  }

  @Override
  public String getResource() {
    // A never-set or cleared Resource reads as DEFAULT_Resource, otherwise the wrapped string is
    // returned; the other object getters follow this pattern with their own DEFAULT_ constant.
    if ( getNull_Resource() ) return DEFAULT_Resource;
    return resource.stringValue();
  }

  @Override
  public void setResource( String resource ) {
    // Always wraps the argument, even null, so the field reference becomes non-null.
    this.resource = new SnapshotValue( resource );
  }

  @Override
  public boolean getNull_Resource() {
    // A property counts as null in two cases: there is no wrapper at all, or the wrapper's isNull
    // reports a null value.
    return resource == null || resource.isNull();
  }

  @Override
  public void setNull_Resource() {
    this.resource = null;
  }

  @Override
  public String getDescription() {
    if ( getNull_Description() ) return DEFAULT_Description;
    return description.stringValue();
  }

  @Override
  public void setDescription( String description ) {
    this.description = new SnapshotValue( description );
  }

  @Override
  public boolean getNull_Description() {
    return description == null || description.isNull();
  }

  @Override
  public void setNull_Description() {
    this.description = null;
  }

  @Override
  public double getAmount() {
    // Numeric getters return 0 when the property is null, so a cleared amount and an explicit 0.0
    // read alike; only getNull_Amount tells them apart.
    if ( getNull_Amount() ) return 0;
    return amount.doubleValue();
  }

  @Override
  public void setAmount( double amount ) {
    this.amount = new SnapshotValue( amount );
  }

  @Override
  public boolean getNull_Amount() {
    return amount == null || amount.isNull();
  }

  @Override
  public void setNull_Amount() {
    this.amount = null;
  }

  @Override
  public String getEntity() {
    if ( getNull_Entity() ) return DEFAULT_Entity;
    return entity.stringValue();
  }

  @Override
  public void setEntity( String entity ) {
    this.entity = new SnapshotValue( entity );
  }

  @Override
  public boolean getNull_Entity() {
    return entity == null || entity.isNull();
  }

  @Override
  public void setNull_Entity() {
    this.entity = null;
  }

  @Override
  public String getType() {
    if ( getNull_Type() ) return DEFAULT_Type;
    return type.stringValue();
  }

  @Override
  public void setType( String type ) {
    this.type = new SnapshotValue( type );
  }

  @Override
  public boolean getNull_Type() {
    return type == null || type.isNull();
  }

  @Override
  public void setNull_Type() {
    this.type = null;
  }

  @Override
  public Entity getOccupation() throws DataNotFoundException {
    if ( getNull_Occupation() ) return DEFAULT_Occupation;
    // entityValue may throw DataNotFoundException when the held reference cannot be resolved; the
    // null check above returns DEFAULT_Occupation without attempting that lookup.
    return occupation.entityValue();
  }

  @Override
  public void setOccupation( Entity occupation ) {
    this.occupation = new SnapshotValue( occupation );
  }

  @Override
  public boolean getNull_Occupation() {
    return occupation == null || occupation.isNull();
  }

  @Override
  public void setNull_Occupation() {
    this.occupation = null;
  }

  @Override
  public double getPriceInternal() {
    if ( getNull_PriceInternal() ) return 0;
    return priceInternal.doubleValue();
  }

  @Override
  public void setPriceInternal( double priceInternal ) {
    this.priceInternal = new SnapshotValue( priceInternal );
  }

  @Override
  public boolean getNull_PriceInternal() {
    return priceInternal == null || priceInternal.isNull();
  }

  @Override
  public void setNull_PriceInternal() {
    this.priceInternal = null;
  }

  @Override
  public double getPriceExternal() {
    if ( getNull_PriceExternal() ) return 0;
    return priceExternal.doubleValue();
  }

  @Override
  public void setPriceExternal( double priceExternal ) {
    this.priceExternal = new SnapshotValue( priceExternal );
  }

  @Override
  public boolean getNull_PriceExternal() {
    return priceExternal == null || priceExternal.isNull();
  }

  @Override
  public void setNull_PriceExternal() {
    this.priceExternal = null;
  }

  @Override
  public Date getStart() {
    if ( getNull_Start() ) return DEFAULT_Start;
    return start.dateValue();
  }

  @Override
  public void setStart( Date start ) {
    this.start = new SnapshotValue( start );
  }

  @Override
  public boolean getNull_Start() {
    return start == null || start.isNull();
  }

  @Override
  public void setNull_Start() {
    this.start = null;
  }

  @Override
  public Date getEnd() {
    if ( getNull_End() ) return DEFAULT_End;
    return end.dateValue();
  }

  @Override
  public void setEnd( Date end ) {
    this.end = new SnapshotValue( end );
  }

  @Override
  public boolean getNull_End() {
    return end == null || end.isNull();
  }

  @Override
  public void setNull_End() {
    this.end = null;
  }

  @Override
  public Entity getResponsible() throws DataNotFoundException {
    if ( getNull_Responsible() ) return DEFAULT_Responsible;
    return responsible.entityValue();
  }

  @Override
  public void setResponsible( Entity responsible ) {
    this.responsible = new SnapshotValue( responsible );
  }

  @Override
  public boolean getNull_Responsible() {
    return responsible == null || responsible.isNull();
  }

  @Override
  public void setNull_Responsible() {
    this.responsible = null;
  }

  @Override
  public String getFiliale() {
    if ( getNull_Filiale() ) return DEFAULT_Filiale;
    return filiale.stringValue();
  }

  @Override
  public void setFiliale( String filiale ) {
    this.filiale = new SnapshotValue( filiale );
  }

  @Override
  public boolean getNull_Filiale() {
    return filiale == null || filiale.isNull();
  }

  @Override
  public void setNull_Filiale() {
    this.filiale = null;
  }

  @Override
  public Collection getUnit() {
    if ( getNull_Unit() ) return DEFAULT_Unit;
    return unit.collectionValue();
  }

  @Override
  public void setUnit( Collection units ) {
    this.unit = new SnapshotValue( units );
  }

  @Override
  public boolean getNull_Unit() {
    return unit == null || unit.isNull();
  }

  @Override
  public void setNull_Unit() {
    this.unit = null;
  }

  @Override
  public Collection getEmployees() {
    if ( getNull_Employees() ) return DEFAULT_Employees;
    return employees.collectionValue();
  }

  @Override
  public void setEmployees( Collection employees ) {
    this.employees = new SnapshotValue( employees );
  }

  @Override
  public boolean getNull_Employees() {
    return employees == null || employees.isNull();
  }

  @Override
  public void setNull_Employees() {
    this.employees = null;
  }

  @Override
  public boolean getOverlap() {
    // A null flag reads as false, the same as an explicit false.
    if ( getNull_Overlap() ) return false;
    return overlap.booleanValue();
  }

  @Override
  public void setOverlap( boolean overlap ) {
    this.overlap = new SnapshotValue( overlap );
  }

  @Override
  public boolean getNull_Overlap() {
    return overlap == null || overlap.isNull();
  }

  @Override
  public void setNull_Overlap() {
    this.overlap = null;
  }

  @Override
  public String getNote() {
    if ( getNull_Note() ) return DEFAULT_Note;
    return note.stringValue();
  }

  @Override
  public void setNote( String note ) {
    this.note = new SnapshotValue( note );
  }

  @Override
  public boolean getNull_Note() {
    return note == null || note.isNull();
  }

  @Override
  public void setNull_Note() {
    this.note = null;
  }

  @Override
  public String getId() {
    // The id is the Resource value, so a snapshot without a Resource returns DEFAULT_Resource as
    // its id.
    return getResource();
  }

  public void setId( String id ) {
    setResource( id );
  }

  /**
   * Matches lower-case field names, not the FIELD_ constants, and returns true when the field is
   * set; any other name gives false. A null field argument throws NullPointerException.
   */
  @Override
  public boolean has( String field ) {
    // Tests only the field reference, not getNull_, so a property set through its setter counts as
    // present even with a null value; after setNote(null), has("note") is true. The names are the
    // Java field names, so priceInternal and priceExternal are matched in that camel-case form.
    if ( field.equals( "resource" ) )
      return resource != null;
    if ( field.equals( "description" ) )
      return description != null;
    if ( field.equals( "amount" ) )
      return amount != null;
    if ( field.equals( "entity" ) )
      return entity != null;
    if ( field.equals( "type" ) )
      return type != null;
    if ( field.equals( "occupation" ) )
      return occupation != null;
    if ( field.equals( "priceInternal" ) )
      return priceInternal != null;
    if ( field.equals( "priceExternal" ) )
      return priceExternal != null;
    if ( field.equals( "start" ) )
      return start != null;
    if ( field.equals( "end" ) )
      return end != null;
    if ( field.equals( "responsible" ) )
      return responsible != null;
    if ( field.equals( "filiale" ) )
      return filiale != null;
    if ( field.equals( "unit" ) )
      return unit != null;
    if ( field.equals( "employees" ) )
      return employees != null;
    if ( field.equals( "overlap" ) )
      return overlap != null;
    if ( field.equals( "note" ) )
      return note != null;
    return false;
  }

  @Override
  public EntityType getEntityType() {
    // A snapshot reports no entity type, and getRealm below reports no realm.
    return null;
  }

  @Override
  public EntityRealm getRealm() {
    return null;
  }

  @Override
  public DocumentValidity checkValid() {
    // Returns null rather than a DocumentValidity result, so no validation takes place on a
    // snapshot.
    return null;
  }

  /**
   * save, save(UpdateHints) and remove do nothing and throw nothing, so a snapshot is never
   * written to or deleted from a datastore.
   */
  @Override
  public void save() throws ApplicationException, DatastoreException {

  }

  @Override
  public void save( UpdateHints updateHints ) throws ApplicationException, DatastoreException {

  }

  @Override
  public void remove() throws ApplicationException, DatastoreException {

  }

  /**
   * Removal is reported as disallowed, while updates and reads are allowed; updates only change
   * this in-memory object.
   */
  @Override
  public boolean getRemoveAllowed() {
    return false;
  }

  @Override
  public boolean getUpdateAllowed() {
    return true;
  }

  /**
   * No caption text is produced, whether or not includeType is set.
   */
  @Override
  public String getCaption( boolean includeType ) {
    return null;
  }

  /**
   * There is nothing to reload from, so the fields stay as they are.
   */
  @Override
  public void reload() throws DatastoreException {

  }

  /**
   * Returns false for any argument, this same object included. Its parameter is Entity, not
   * Object, so it does not override Object.equals.
   */
  public boolean equals( Entity entity ) {
    return false;
  }

  /**
   * Always false, in line with the empty save methods.
   */
  public boolean isPersistent() {
    return false;
  }

  @Override
  public boolean getReadAllowed() {
    return true;
  }

  /**
   * No view is created for any application.
   */
  @Override
  public View createView( Application application ) {
    return null;
  }

  /**
   * No individual access rights are held; the setter below discards its argument, and
   * rightsHaveChanged always reports false.
   */
  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    return null;
  }

  @Override
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {

  }

  @Override
  public boolean rightsHaveChanged() {
    return false;
  }
}
