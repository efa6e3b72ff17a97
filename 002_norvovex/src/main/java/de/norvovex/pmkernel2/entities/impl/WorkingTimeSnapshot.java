/*
 * Holds a detached in-memory copy of a working-time record, with each property kept in its own
 * SnapshotValue field instead of a backing data store. The copy constructor pulls every property
 * from another WorkingTime through its getters. The getters here return a DEFAULT_ constant, or
 * 0.0 or 0 for the numeric ones, whenever a field is null or wraps a null. A field cleared with
 * setNull_ becomes null, which has() reports as absent. The Entity lifecycle methods are inert:
 * they return null or fixed flags, or do nothing, so the snapshot is never persisted or reloaded.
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
import com.cyteto.v20.entity.util.EntityUtils;
import com.cyteto.v20.gui.View;

import de.norvovex.pmkernel2.entities.WorkingTime;

public class WorkingTimeSnapshot extends AbstractSnapshotEntity implements WorkingTime {

  /**
   * Each field below stays null until its setter runs, and is null again after its setNull_
   * method; has() only distinguishes that null from non-null, whatever the SnapshotValue wraps.
   */
  private SnapshotValue employee;

  private SnapshotValue date;

  private SnapshotValue presence;

  private SnapshotValue subType;

  private SnapshotValue duration;

  private SnapshotValue times;

  private SnapshotValue mode;

  private SnapshotValue note;

  private SnapshotValue internalNote;

  private SnapshotValue furtherNote;

  private SnapshotValue furtherInternalNote;

  
  
  /**
   * Leaves every field null, so each getter returns its default and has() is false for every name
   * until setters are called.
   */
  public WorkingTimeSnapshot() {}
  
  
  public WorkingTimeSnapshot( WorkingTime original ) {

      
    // Resolving an entity reference may fail; the empty catch leaves employee null, so
    // has("employee") stays false instead of the whole copy failing. FurtherNote and
    // FurtherInternalNote below are handled the same way.
    try {
      
      setEmployee(original.getEmployee());
      
    } catch (DataNotFoundException ex) {
      
    }
    
    
    // The non-entity fields are set unconditionally from the original's getter results. After this
    // constructor they are all non-null and has() returns true for them, even when the original's
    // item was unset.
    setDate(original.getDate());
    
    setPresence(original.getPresence());
    
    setSubType(original.getSubType());
    
    // Duration and mode come back from the original as primitives, so an unset source item is
    // copied as whatever number its getter reports, not as a null.
    setDuration(original.getDuration());
    
    setTimes(original.getTimes());
    
    setMode(original.getMode());
    
    setNote(original.getNote());
    
    setInternalNote(original.getInternalNote());
    
    try {
      
      setFurtherNote(original.getFurtherNote());
      
    } catch (DataNotFoundException ex) {
      
    }
    
    try {
      
      setFurtherInternalNote(original.getFurtherInternalNote());
      
    } catch (DataNotFoundException ex) {
      
    }
    
    
  }


  @Override
  public Entity getEmployee() throws DataNotFoundException {

    // The null check comes first so that entityValue is never called on a null field;
    // employee.isNull() covers a snapshot set with a null Entity.
    if (getNull_Employee()) {
      return DEFAULT_Employee;
    }

    return employee.entityValue();
  }

  @Override
  public void setEmployee( Entity value ) {

    // Even a null argument gets wrapped, so after setEmployee(null) the field is non-null:
    // has("employee") returns true while getNull_Employee also returns true.
    employee = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_Employee() {

    return employee == null || employee.isNull();
  }

  @Override
  public void setNull_Employee() {

    // Assigning null to the field, rather than wrapping a null, is what makes has("employee")
    // false afterwards.
    employee = null;
  }

  @Override
  public java.util.Date getDate() {

    if (getNull_Date()) {
      return DEFAULT_Date;
    }

    return date.dateValue();
  }

  @Override
  public void setDate( java.util.Date value ) {

    date = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_Date() {

    return date == null || date.isNull();
  }

  @Override
  public void setNull_Date() {

    date = null;
  }

  @Override
  public String getPresence() {

    if (getNull_Presence()) {
      return DEFAULT_Presence;
    }

    return presence.stringValue();
  }

  @Override
  public void setPresence( String value ) {

    presence = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_Presence() {

    return presence == null || presence.isNull();
  }

  @Override
  public void setNull_Presence() {

    presence = null;
  }

  @Override
  public String getSubType() {

    if (getNull_SubType()) {
      return DEFAULT_SubType;
    }

    return subType.stringValue();
  }

  @Override
  public void setSubType( String value ) {

    subType = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_SubType() {

    return subType == null || subType.isNull();
  }

  @Override
  public void setNull_SubType() {

    subType = null;
  }

  @Override
  public double getDuration() {

    if (getNull_Duration()) {
      // Unlike the reference and string getters, a missing duration returns the literal 0.0
      // instead of a DEFAULT_ constant; getMode does the same with 0.
      return 0.0;
    }

    return duration.doubleValue();
  }

  @Override
  public void setDuration( double value ) {

    duration = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_Duration() {

    return duration == null || duration.isNull();
  }

  @Override
  public void setNull_Duration() {

    duration = null;
  }

  @Override
  public String getTimes() {

    if (getNull_Times()) {
      return DEFAULT_Times;
    }

    return times.stringValue();
  }

  @Override
  public void setTimes( String value ) {

    times = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_Times() {

    return times == null || times.isNull();
  }

  @Override
  public void setNull_Times() {

    times = null;
  }

  @Override
  public int getMode() {

    if (getNull_Mode()) {
      return 0;
    }

    return mode.intValue();
  }

  @Override
  public void setMode( int value ) {

    mode = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_Mode() {

    return mode == null || mode.isNull();
  }

  @Override
  public void setNull_Mode() {

    mode = null;
  }

  @Override
  public String getNote() {

    if (getNull_Note()) {
      return DEFAULT_Note;
    }

    return note.stringValue();
  }

  @Override
  public void setNote( String value ) {

    note = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_Note() {

    return note == null || note.isNull();
  }

  @Override
  public void setNull_Note() {

    note = null;
  }

  @Override
  public String getInternalNote() {

    if (getNull_InternalNote()) {
      return DEFAULT_InternalNote;
    }

    return internalNote.stringValue();
  }

  @Override
  public void setInternalNote( String value ) {

    internalNote = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_InternalNote() {

    return internalNote == null || internalNote.isNull();
  }

  @Override
  public void setNull_InternalNote() {

    internalNote = null;
  }

  @Override
  public Entity getFurtherNote() throws DataNotFoundException {

    if (getNull_FurtherNote()) {
      return DEFAULT_FurtherNote;
    }

    return furtherNote.entityValue();
  }

  @Override
  public void setFurtherNote( Entity value ) {

    furtherNote = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_FurtherNote() {

    return furtherNote == null || furtherNote.isNull();
  }

  @Override
  public void setNull_FurtherNote() {

    furtherNote = null;
  }

  @Override
  public Entity getFurtherInternalNote() throws DataNotFoundException {

    if (getNull_FurtherInternalNote()) {
      return DEFAULT_FurtherInternalNote;
    }

    return furtherInternalNote.entityValue();
  }

  @Override
  public void setFurtherInternalNote( Entity value ) {

    furtherInternalNote = new SnapshotValue(value);
  }


  @Override
  public boolean getNull_FurtherInternalNote() {

    return furtherInternalNote == null || furtherInternalNote.isNull();
  }

  @Override
  public void setNull_FurtherInternalNote() {

    furtherInternalNote = null;
  }

  /** {@inheritDoc}
   *
   * This is a virtual property, which does not directly map to a data item. It will render
   * an id using:
   *
   * - the referenced employee
   * - the date
   * - the presence value
   * - the sub type
   * */
  @Override
  public String getId() {

    try {
      // Uses the same id rule as the data-store entity: any exception from the four getters or
      // from EntityUtils.getId yields a null id. With all four fields cleared, the DEFAULT_
      // constants are passed in instead.
      return EntityUtils.getId(getEmployee(), getDate(), getPresence(), getSubType());
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Not supported.
   */
  public void setId(String value) {

  }

  
  @Override
  public boolean has( String field ) {

    // Names are matched case-sensitively against lowercase-initial property names, so "subType"
    // matches but "SubType" falls through to false; a null name throws NullPointerException from
    // field.equals.
    if (field.equals("employee")) {
      // Returns true exactly when the field is set, meaning assigned and not cleared with
      // setNull_.
      return employee != null;
    }

    if (field.equals("date")) {
      return date != null;
    }

    if (field.equals("presence")) {
      return presence != null;
    }

    if (field.equals("subType")) {
      return subType != null;
    }

    if (field.equals("duration")) {
      return duration != null;
    }

    if (field.equals("times")) {
      return times != null;
    }

    if (field.equals("mode")) {
      return mode != null;
    }

    if (field.equals("note")) {
      return note != null;
    }

    if (field.equals("internalNote")) {
      return internalNote != null;
    }

    if (field.equals("furtherNote")) {
      return furtherNote != null;
    }

    if (field.equals("furtherInternalNote")) {
      return furtherInternalNote != null;
    }


    // Any name not listed above, including "id", is reported as absent.
    return false;
  }


	@Override
	public EntityType getEntityType() {
		// The snapshot is bound to no entity type or realm, so code that asks an entity for either
		// one gets null here.
		return null;
	}


	@Override
	public EntityRealm getRealm() {
		return null;
	}


	@Override
	public DocumentValidity checkValid() {
		// No validation is performed; callers receive null rather than a DocumentValidity.
		return null;
	}


	/**
	 * Saving, saving with hints, removing and reloading all return without touching any datastore
	 * and without throwing.
	 */
	@Override
	public void save() throws ApplicationException, DatastoreException {

	}


	@Override
	public void save( UpdateHints updateHints )
			throws ApplicationException, DatastoreException {

	}


	@Override
	public void remove() throws ApplicationException, DatastoreException {

	}


	/**
	 * Removal is reported as not allowed, while reading and updating are allowed, consistent with
	 * the setters still changing the in-memory fields.
	 */
	@Override
	public boolean getRemoveAllowed() {
		return false;
	}


	@Override
	public boolean getUpdateAllowed() {
		return true;
	}


	@Override
	public String getCaption( boolean includeType ) {
		return null;
	}


	@Override
	public void reload() throws DatastoreException {

	}


	/**
	 * The parameter is an Entity, so this overloads rather than overrides Object.equals. Calls
	 * through an Object reference, including those made by collections, use the inherited equals,
	 * and this overload returns false for every argument.
	 */
	public boolean equals( Entity entity ) {
		return false;
	}


	/**
	 * Fixed at false, since nothing in this class writes to a datastore.
	 */
	public boolean isPersistent() {
		return false;
	}


	@Override
	public boolean getReadAllowed() {
		return true;
	}


	/**
	 * No view or caption is produced for a snapshot; both methods return null.
	 */
	@Override
	public View createView( Application application ) {
		return null;
	}


	@Override
	public IndividualAccessRights getIndividualAccessRights() {
		// No individual access rights are kept: this getter returns null and the setter below
		// discards its argument.
		return null;
	}


	@Override
	public void setIndividualAccessRights(
			IndividualAccessRights individualAccessRights ) {
		
	}


	@Override
	public boolean rightsHaveChanged() {
		// Fixed at false, because the rights setter above never records anything that could
		// change.
		return false;
	}
  
}
