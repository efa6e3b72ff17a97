/*
 * Holds a detached copy of one OpenDecision's field values, each field wrapped in a SnapshotValue.
 * The copy constructor reads every getter of the given decision and stores each result through the
 * matching setter. Reference fields whose lookup throws DataNotFoundException are left unset
 * instead of aborting the copy. Each getter returns the interface default when its field is unset
 * or holds a null value; otherwise it unwraps the SnapshotValue with the accessor for that type.
 * The datastore, view and access-rights methods are no-ops or return fixed null/true/false values,
 * so calling save, remove or reload on a snapshot has no effect.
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

import de.norvovex.pmkernel2.entities.Employee;
import de.norvovex.pmkernel2.entities.Issue;
import de.norvovex.pmkernel2.entities.OpenDecision;
import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;
import java.util.Date;

/**
 * Snapshot implementation for OpenDecision
 *
 */
public class OpenDecisionSnapshot extends AbstractSnapshotEntity
    implements OpenDecision {


  /**
   * A field stays null until its setter runs, and setNull_ puts it back to null; has() treats only
   * this Java null as absent, while getNull_ also treats a wrapper whose isNull() is true as null.
   */
  private SnapshotValue id;
  private SnapshotValue description;
  private SnapshotValue projectIssue;
  private SnapshotValue checked;
  private SnapshotValue name;
  private SnapshotValue createdBy;
  private SnapshotValue createdUnit;
  private SnapshotValue nextStepBy;
  private SnapshotValue nextStepUnit;
  private SnapshotValue createdAt;
  private SnapshotValue followUpDate;
  private SnapshotValue toDos;
  private SnapshotValue decider;
  private SnapshotValue state;
  private SnapshotValue decisionDate;
  private SnapshotValue selectedDecision;
  private SnapshotValue reported;
  private SnapshotValue note;
  private SnapshotValue text1;
  private SnapshotValue text2;


  /**
   * Leaves every field null, so each getter returns its default or false, and has() returns false
   * for every name.
   */
  public OpenDecisionSnapshot() {

  }


  /**
   * Creates a snapshot of the given real object
   */
  public OpenDecisionSnapshot( OpenDecision original ) {

    // Fields are copied in declaration order; plain values are copied directly, while each entity
    // reference below is guarded on its own.
    setId( original.getId() );
    setDescription( original.getDescription() );
    // If the original's getter throws DataNotFoundException, the field stays null;
    // has("projectIssue") then returns false and getProjectIssue returns DEFAULT_ProjectIssue,
    // while the rest of the copy still runs.
    try {
      setProjectIssue( original.getProjectIssue() );
    } catch ( DataNotFoundException ex ) {
      // ignore
    }
    // getChecked returns a primitive, so this always stores a concrete true or false; after this
    // constructor has("checked") is true, and the same holds for selectedDecision and reported.
    setChecked( original.getChecked() );
    setName( original.getName() );
    try {
      // Same guard as projectIssue; createdBy, createdUnit, nextStepBy, nextStepUnit and decider
      // can each be missing independently of the others.
      setCreatedBy( original.getCreatedBy() );
    } catch ( DataNotFoundException ex ) {
      // ignore
    }
    try {
      setCreatedUnit( original.getCreatedUnit() );
    } catch ( DataNotFoundException ex ) {
      // ignore
    }
    try {
      setNextStepBy( original.getNextStepBy() );
    } catch ( DataNotFoundException ex ) {
      // ignore
    }
    try {
      setNextStepUnit( original.getNextStepUnit() );
    } catch ( DataNotFoundException ex ) {
      // ignore
    }
    // The date, collection and string getters used from here on declare no DataNotFoundException,
    // so they are copied without a guard.
    setCreatedAt( original.getCreatedAt() );
    setFollowUpDate( original.getFollowUpDate() );
    setToDos( original.getToDos() );
    try {
      setDecider( original.getDecider() );
    } catch ( DataNotFoundException ex ) {
      // ignore
    }
    setState( original.getState() );
    setDecisionDate( original.getDecisionDate() );
    setSelectedDecision( original.getSelectedDecision() );
    setReported( original.getReported() );
    setNote( original.getNote() );
    setText1( original.getText1() );
    setText2( original.getText2() );

  }


  /**
   * ID
   */
  @Override
  public String getId() {
    // Falls back to the DEFAULT_Id constant of the implemented type when the field is unset or
    // wraps null; otherwise it unwraps the stored string.
    if( getNull_Id() ) {
      return DEFAULT_Id;
    }
    return id.stringValue();
  }

  @Override
  public void setId( String value ) {
    // Each call replaces the wrapper. Passing null still creates one, so has("id") becomes true,
    // while getNull_Id then depends on the wrapper's isNull().
    this.id = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Id() {
    // Either case counts as null: the field was never set or was cleared, or its wrapper holds a
    // null value.
    return id == null || id.isNull();
  }

  @Override
  public void setNull_Id() {
    // Drops the wrapper entirely, so afterwards has("id") returns false, unlike after setId(null).
    this.id = null;
  }

  /**
   * Description
   */
  @Override
  public String getDescription() {
    if( getNull_Description() ) {
      return DEFAULT_Description;
    }
    return description.stringValue();
  }

  @Override
  public void setDescription( String value ) {
    this.description = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Description() {
    return description == null || description.isNull();
  }

  @Override
  public void setNull_Description() {
    this.description = null;
  }

  /**
   * ProjectIssue
   */
  @Override
  public Issue getProjectIssue() throws DataNotFoundException {
    if( getNull_ProjectIssue() ) {
      return DEFAULT_ProjectIssue;
    }
    // The cast relies on the wrapper having been filled through setProjectIssue; entityValue is
    // the call that can raise the declared DataNotFoundException.
    return (Issue) projectIssue.entityValue();
  }

  @Override
  public void setProjectIssue( Issue value ) {
    this.projectIssue = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_ProjectIssue() {
    return projectIssue == null || projectIssue.isNull();
  }

  @Override
  public void setNull_ProjectIssue() {
    this.projectIssue = null;
  }

  /**
   * Checked
   */
  @Override
  public boolean getChecked() {
    if( getNull_Checked() ) {
      // Booleans use no DEFAULT_ constant here: an unset field reads as false, the same as a
      // stored false, so only getNull_Checked tells the two apart.
      return false;
    }
    return checked.booleanValue();
  }

  @Override
  public void setChecked( boolean value ) {
    this.checked = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Checked() {
    return checked == null || checked.isNull();
  }

  @Override
  public void setNull_Checked() {
    this.checked = null;
  }

  /**
   * Name
   */
  @Override
  public String getName() {
    if( getNull_Name() ) {
      return DEFAULT_Name;
    }
    return name.stringValue();
  }

  @Override
  public void setName( String value ) {
    this.name = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Name() {
    return name == null || name.isNull();
  }

  @Override
  public void setNull_Name() {
    this.name = null;
  }

  /**
   * CreatedBy
   */
  @Override
  public Employee getCreatedBy() throws DataNotFoundException {
    if( getNull_CreatedBy() ) {
      return DEFAULT_CreatedBy;
    }
    // Same pattern as getProjectIssue: the default when unset, otherwise the wrapped entity cast
    // to Employee.
    return (Employee) createdBy.entityValue();
  }

  @Override
  public void setCreatedBy( Employee value ) {
    this.createdBy = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_CreatedBy() {
    return createdBy == null || createdBy.isNull();
  }

  @Override
  public void setNull_CreatedBy() {
    this.createdBy = null;
  }

  /**
   * CreatedUnit
   */
  @Override
  public Unit getCreatedUnit() throws DataNotFoundException {
    if( getNull_CreatedUnit() ) {
      return DEFAULT_CreatedUnit;
    }
    return (Unit) createdUnit.entityValue();
  }

  @Override
  public void setCreatedUnit( Unit value ) {
    this.createdUnit = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_CreatedUnit() {
    return createdUnit == null || createdUnit.isNull();
  }

  @Override
  public void setNull_CreatedUnit() {
    this.createdUnit = null;
  }

  /**
   * NextStepBy
   */
  @Override
  public Employee getNextStepBy() throws DataNotFoundException {
    if( getNull_NextStepBy() ) {
      return DEFAULT_NextStepBy;
    }
    return (Employee) nextStepBy.entityValue();
  }

  @Override
  public void setNextStepBy( Employee value ) {
    this.nextStepBy = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_NextStepBy() {
    return nextStepBy == null || nextStepBy.isNull();
  }

  @Override
  public void setNull_NextStepBy() {
    this.nextStepBy = null;
  }

  /**
   * NextStepUnit
   */
  @Override
  public Unit getNextStepUnit() throws DataNotFoundException {
    if( getNull_NextStepUnit() ) {
      return DEFAULT_NextStepUnit;
    }
    return (Unit) nextStepUnit.entityValue();
  }

  @Override
  public void setNextStepUnit( Unit value ) {
    this.nextStepUnit = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_NextStepUnit() {
    return nextStepUnit == null || nextStepUnit.isNull();
  }

  @Override
  public void setNull_NextStepUnit() {
    this.nextStepUnit = null;
  }

  /**
   * CreatedAt
   */
  @Override
  public Date getCreatedAt() {
    if( getNull_CreatedAt() ) {
      return DEFAULT_CreatedAt;
    }
    // Returns DEFAULT_CreatedAt when unset; otherwise it returns whatever Date dateValue() yields
    // from the wrapper.
    return createdAt.dateValue();
  }

  @Override
  public void setCreatedAt( Date value ) {
    this.createdAt = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_CreatedAt() {
    return createdAt == null || createdAt.isNull();
  }

  @Override
  public void setNull_CreatedAt() {
    this.createdAt = null;
  }

  /**
   * FollowUpDate
   */
  @Override
  public Date getFollowUpDate() {
    if( getNull_FollowUpDate() ) {
      return DEFAULT_FollowUpDate;
    }
    return followUpDate.dateValue();
  }

  @Override
  public void setFollowUpDate( Date value ) {
    this.followUpDate = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_FollowUpDate() {
    return followUpDate == null || followUpDate.isNull();
  }

  @Override
  public void setNull_FollowUpDate() {
    this.followUpDate = null;
  }

  /**
   * ToDos
   */
  @Override
  public Collection getToDos() {
    if( getNull_ToDos() ) {
      return DEFAULT_ToDos;
    }
    // Collection fields follow the same rule: DEFAULT_ToDos when unset, otherwise the wrapper's
    // collectionValue().
    return toDos.collectionValue();
  }

  @Override
  public void setToDos( Collection value ) {
    this.toDos = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_ToDos() {
    return toDos == null || toDos.isNull();
  }

  @Override
  public void setNull_ToDos() {
    this.toDos = null;
  }

  /**
   * Decider
   */
  @Override
  public Employee getDecider() throws DataNotFoundException {
    if( getNull_Decider() ) {
      return DEFAULT_Decider;
    }
    return (Employee) decider.entityValue();
  }

  @Override
  public void setDecider( Employee value ) {
    this.decider = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Decider() {
    return decider == null || decider.isNull();
  }

  @Override
  public void setNull_Decider() {
    this.decider = null;
  }

  /**
   * State
   */
  @Override
  public Collection getState() {
    if( getNull_State() ) {
      return DEFAULT_State;
    }
    return state.collectionValue();
  }

  @Override
  public void setState( Collection value ) {
    this.state = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_State() {
    return state == null || state.isNull();
  }

  @Override
  public void setNull_State() {
    this.state = null;
  }

  /**
   * DecisionDate
   */
  @Override
  public Date getDecisionDate() {
    if( getNull_DecisionDate() ) {
      return DEFAULT_DecisionDate;
    }
    return decisionDate.dateValue();
  }

  @Override
  public void setDecisionDate( Date value ) {
    this.decisionDate = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_DecisionDate() {
    return decisionDate == null || decisionDate.isNull();
  }

  @Override
  public void setNull_DecisionDate() {
    this.decisionDate = null;
  }

  /**
   * SelectedDecision
   */
  @Override
  public boolean getSelectedDecision() {
    if( getNull_SelectedDecision() ) {
      // As with checked, unset reads as false.
      return false;
    }
    return selectedDecision.booleanValue();
  }

  @Override
  public void setSelectedDecision( boolean value ) {
    this.selectedDecision = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_SelectedDecision() {
    return selectedDecision == null || selectedDecision.isNull();
  }

  @Override
  public void setNull_SelectedDecision() {
    this.selectedDecision = null;
  }

  /**
   * Reported
   */
  @Override
  public boolean getReported() {
    if( getNull_Reported() ) {
      return false;
    }
    return reported.booleanValue();
  }

  @Override
  public void setReported( boolean value ) {
    this.reported = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Reported() {
    return reported == null || reported.isNull();
  }

  @Override
  public void setNull_Reported() {
    this.reported = null;
  }

  /**
   * Note
   */
  @Override
  public String getNote() {
    if( getNull_Note() ) {
      return DEFAULT_Note;
    }
    return note.stringValue();
  }

  @Override
  public void setNote( String value ) {
    this.note = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Note() {
    return note == null || note.isNull();
  }

  @Override
  public void setNull_Note() {
    this.note = null;
  }

  /**
   * Text1
   */
  @Override
  public String getText1() {
    if( getNull_Text1() ) {
      return DEFAULT_Text1;
    }
    return text1.stringValue();
  }

  @Override
  public void setText1( String value ) {
    this.text1 = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Text1() {
    return text1 == null || text1.isNull();
  }

  @Override
  public void setNull_Text1() {
    this.text1 = null;
  }

  /**
   * Text2
   */
  @Override
  public String getText2() {
    if( getNull_Text2() ) {
      return DEFAULT_Text2;
    }
    return text2.stringValue();
  }

  @Override
  public void setText2( String value ) {
    this.text2 = new SnapshotValue( value );
  }

  @Override
  public boolean getNull_Text2() {
    return text2 == null || text2.isNull();
  }

  @Override
  public void setNull_Text2() {
    this.text2 = null;
  }



  @Override
  public boolean has( String field ) {

    // Names are matched exactly and case-sensitively against the lower-camel field names. A null
    // argument throws NullPointerException on this first equals call.
    if( field.equals( "id" ) ) {
      return id != null;
    }
    if( field.equals( "description" ) ) {
      return description != null;
    }
    if( field.equals( "projectIssue" ) ) {
      return projectIssue != null;
    }
    if( field.equals( "checked" ) ) {
      return checked != null;
    }
    if( field.equals( "name" ) ) {
      return name != null;
    }
    if( field.equals( "createdBy" ) ) {
      return createdBy != null;
    }
    if( field.equals( "createdUnit" ) ) {
      return createdUnit != null;
    }
    if( field.equals( "nextStepBy" ) ) {
      return nextStepBy != null;
    }
    if( field.equals( "nextStepUnit" ) ) {
      return nextStepUnit != null;
    }
    if( field.equals( "createdAt" ) ) {
      return createdAt != null;
    }
    if( field.equals( "followUpDate" ) ) {
      return followUpDate != null;
    }
    if( field.equals( "toDos" ) ) {
      return toDos != null;
    }
    if( field.equals( "decider" ) ) {
      return decider != null;
    }
    if( field.equals( "state" ) ) {
      return state != null;
    }
    if( field.equals( "decisionDate" ) ) {
      return decisionDate != null;
    }
    if( field.equals( "selectedDecision" ) ) {
      return selectedDecision != null;
    }
    if( field.equals( "reported" ) ) {
      return reported != null;
    }
    if( field.equals( "note" ) ) {
      return note != null;
    }
    if( field.equals( "text1" ) ) {
      return text1 != null;
    }
    if( field.equals( "text2" ) ) {
      return text2 != null;
    }



    // Any name not listed above, including a differently cased one such as "Id", returns false.
    return false;
  }


  @Override
  public EntityType getEntityType() {
    // The snapshot belongs to no entity type or realm; callers receive null for both.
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
   * Both save overloads and remove declare datastore exceptions, but they never throw and never
   * write anything.
   */
  @Override
  public void save() throws ApplicationException,
                            DatastoreException {
    // do nothing

  }


  @Override
  public void save( UpdateHints updateHints ) throws ApplicationException,
                                                     DatastoreException {
    // do nothing

  }


  @Override
  public void remove() throws ApplicationException,
                              DatastoreException {
    // do nothing

  }


  @Override
  public boolean getRemoveAllowed() {
    // Removal is reported as not allowed while update and read are reported as allowed; these are
    // fixed answers, independent of the field values.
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
    // do nothing

  }


  /**
   * This overload takes an Entity, so it does not replace Object.equals(Object); it returns false
   * for every argument, including this snapshot itself.
   */
  public boolean equals( Entity entity ) {
    return false;
  }


  /**
   * Always reports the snapshot as not persistent.
   */
  public boolean isPersistent() {
    return false;
  }


  @Override
  public boolean getReadAllowed() {
    return true;
  }


  @Override
  public View createView( Application application ) {
    // No view is created; the result is null.
    return null;
  }


  @Override
  public IndividualAccessRights getIndividualAccessRights() {
    // Access rights are never stored: the getter returns null, the setter discards its argument,
    // and rightsHaveChanged always returns false.
    return null;
  }


  @Override
  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
    // do nothing

  }


  @Override
  public boolean rightsHaveChanged() {
    return false;
  }

}
