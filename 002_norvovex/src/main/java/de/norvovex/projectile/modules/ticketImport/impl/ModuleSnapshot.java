/*
 * Keeps an in-memory copy of a Module's settings, one SnapshotValue per setting, and never reads
 * or writes the datastore. Each setting has three states: unset (field is Java null), set to a
 * null value, or set to a real value. Getters treat the first two alike and return a built-in
 * default, while has() tells only unset from set. The copy constructor fills every field from the
 * source's getters. The entity-lifecycle methods do nothing or return fixed values, so the object
 * behaves as a detached, non-persistent Module.
 */
package de.norvovex.projectile.modules.ticketImport.impl;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.condition.ConditionConfig;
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

import de.norvovex.projectile.modules.ticketImport.Module;

import java.util.Collection;

/**
 * A in-momory snapshot for Module entities.
 */
public class ModuleSnapshot extends AbstractSnapshotEntity implements Module {

  /**
   * Each field stays Java null until its setter runs; has() treats only that state as absent,
   * while getNull_* also treats a stored null value as absent.
   */
  private SnapshotValue   name;

  private SnapshotValue   inServer;

  private SnapshotValue   inClient;

  private SnapshotValue   classname;

  private SnapshotValue   cronExpression;

  private SnapshotValue   startCondition;

  private SnapshotValue   deleteAction;

  private SnapshotValue   employeeReference;

  private SnapshotValue   moduleReference;

  private SnapshotValue   customerReference;

  private SnapshotValue   mappingType;

  private SnapshotValue   mappingSeverity;

  private SnapshotValue   mappingStatus;

  private SnapshotValue   defaultTicketValues;

  private SnapshotValue   fixedTicketValues;

  private SnapshotValue   ticketFieldDuplicates;

  private SnapshotValue   ticketFieldRenames;

  private SnapshotValue   assignJobs;

  private SnapshotValue   projectReference;

  private SnapshotValue   defaultJobValues;

  private SnapshotValue   fixedJobValues;

  private SnapshotValue   jobFieldDuplicates;

  private SnapshotValue   jobFieldRenames;

  /**
   * Leaves every field unset, so each getter returns its default and has() returns false for every
   * field name.
   */
  public ModuleSnapshot() {
  }

  /**
   * Creates a snapshot from the current state of the original entity. The
   * original entity is not cloned! It is not changed either.
   */
  public ModuleSnapshot( final Module original ) {
    // Whatever each getter of the original returns is wrapped and stored, so after this
    // constructor has() is true for every field except possibly startCondition. A value the
    // original reports only as a default becomes an explicit stored value here.
    setName( original.getName() );
    setInServer( original.getInServer() );
    setInClient( original.getInClient() );
    setClassname( original.getClassname() );
    setCronExpression( original.getCronExpression() );
    // getStartCondition declares DataNotFoundException; when it is thrown the field stays unset,
    // so getStartCondition later returns DEFAULT_StartCondition and has("startCondition") is
    // false.
    try {
      setStartCondition( original.getStartCondition() );
    } catch ( DataNotFoundException ex ) {
      // ignore, leave it null in that case
    }
    setDeleteAction( original.getDeleteAction() );
    setEmployeeReference( original.getEmployeeReference() );
    setModuleReference( original.getModuleReference() );
    setCustomerReference( original.getCustomerReference() );
    setMappingType( original.getMappingType() );
    setMappingSeverity( original.getMappingSeverity() );
    setMappingStatus( original.getMappingStatus() );
    setDefaultTicketValues( original.getDefaultTicketValues() );
    setFixedTicketValues( original.getFixedTicketValues() );
    setTicketFieldDuplicates( original.getTicketFieldDuplicates() );
    setTicketFieldRenames( original.getTicketFieldRenames() );
    setAssignJobs( original.getAssignJobs() );
    setProjectReference( original.getProjectReference() );
    setDefaultJobValues( original.getDefaultJobValues() );
    setFixedJobValues( original.getFixedJobValues() );
    setJobFieldDuplicates( original.getJobFieldDuplicates() );
    setJobFieldRenames( original.getJobFieldRenames() );

  }

  public String getName() {

    // Returns "TicketImport" both when name was never set and when it was set to null.
    if ( getNull_Name() ) return "TicketImport";

    return name.stringValue();

  }


  /**
   * A null argument is still wrapped, so setName(null) makes has("name") true while getNull_Name()
   * is also true; use setNull_Name to return to the unset state.
   */
  public void setName( String v ) {

    name = new SnapshotValue( v );

  }


  public boolean getNull_Name() {

    // The order of the checks matters: the null test must come first, or isNull() would be called
    // on a missing field.
    return name==null || name.isNull();

  }


  public void setNull_Name() {

    // Resets to the unset state, after which has("name") is false again.
    name = null;

  }


  public boolean getInServer() {

    // An unset or null inServer counts as true; only an explicitly stored false makes this return
    // false.
    if ( getNull_InServer() ) return true;

    return inServer.booleanValue();

  }


  /**
   * The primitive parameter means a null value can never be stored through this setter, so
   * getNull_InServer becomes false after any call.
   */
  public void setInServer( boolean v ) {

    inServer = new SnapshotValue( v );

  }


  public boolean getNull_InServer() {

    return inServer==null || inServer.isNull();

  }


  public void setNull_InServer() {

    inServer = null;

  }


  public boolean getInClient() {

    // As with inServer, the default is true, so only setInClient(false) makes this return false.
    if ( getNull_InClient() ) return true;

    return inClient.booleanValue();

  }


  public void setInClient( boolean v ) {

    inClient = new SnapshotValue( v );

  }


  public boolean getNull_InClient() {

    return inClient==null || inClient.isNull();

  }


  public void setNull_InClient() {

    inClient = null;

  }


  public String getClassname() {

    // Falls back to the fixed class name literal when nothing usable is stored.
    if ( getNull_Classname() ) return "de.norvovex.modules.ticketImport.TicketImportModule";

    return classname.stringValue();

  }


  public void setClassname( String v ) {

    classname = new SnapshotValue( v );

  }


  public boolean getNull_Classname() {

    return classname==null || classname.isNull();

  }


  public void setNull_Classname() {

    classname = null;

  }


  public String getCronExpression() {

    // Falls back to the fixed expression literal when no cron expression is stored.
    if ( getNull_CronExpression() ) return "0 2/10 * * * ?";

    return cronExpression.stringValue();

  }


  public void setCronExpression( String v ) {

    cronExpression = new SnapshotValue( v );

  }


  public boolean getNull_CronExpression() {

    return cronExpression==null || cronExpression.isNull();

  }


  public void setNull_CronExpression() {

    cronExpression = null;

  }


  public ConditionConfig getStartCondition()
      throws DataNotFoundException {

    // When the field is unset or holds null, the shared DEFAULT_StartCondition object is returned.
    if ( getNull_StartCondition() ) return DEFAULT_StartCondition;

    // The cast cannot fail for values stored through setStartCondition, since that setter only
    // accepts ConditionConfig or null.
    return (ConditionConfig)startCondition.entityValue();

  }


  public void setStartCondition( ConditionConfig v ) {

    startCondition = new SnapshotValue( v );

  }


  public boolean getNull_StartCondition() {

    return startCondition==null || startCondition.isNull();

  }


  public void setNull_StartCondition() {

    startCondition = null;

  }


  public String getDeleteAction() {

    // An unset or null delete action reads as "Mark".
    if ( getNull_DeleteAction() ) return "Mark";

    return deleteAction.stringValue();

  }


  public void setDeleteAction( String v ) {

    deleteAction = new SnapshotValue( v );

  }


  public boolean getNull_DeleteAction() {

    return deleteAction==null || deleteAction.isNull();

  }


  public void setNull_DeleteAction() {

    deleteAction = null;

  }


  public String getEmployeeReference() {

    // An unset or null employee reference reads as "PersonalNumber".
    if ( getNull_EmployeeReference() ) return "PersonalNumber";

    return employeeReference.stringValue();

  }


  public void setEmployeeReference( String v ) {

    employeeReference = new SnapshotValue( v );

  }


  public boolean getNull_EmployeeReference() {

    return employeeReference==null || employeeReference.isNull();

  }


  public void setNull_EmployeeReference() {

    employeeReference = null;

  }


  public String getModuleReference() {

    // An unset or null module reference reads as "Name".
    if ( getNull_ModuleReference() ) return "Name";

    return moduleReference.stringValue();

  }


  public void setModuleReference( String v ) {

    moduleReference = new SnapshotValue( v );

  }


  public boolean getNull_ModuleReference() {

    return moduleReference==null || moduleReference.isNull();

  }


  public void setNull_ModuleReference() {

    moduleReference = null;

  }


  public String getCustomerReference() {

    // An unset or null customer reference reads as "Customer1".
    if ( getNull_CustomerReference() ) return "Customer1";

    return customerReference.stringValue();

  }


  public void setCustomerReference( String v ) {

    customerReference = new SnapshotValue( v );

  }


  public boolean getNull_CustomerReference() {

    return customerReference==null || customerReference.isNull();

  }


  public void setNull_CustomerReference() {

    customerReference = null;

  }


  public Collection getMappingType() {

    // When nothing is stored, each call returns the same DEFAULT_MappingType object, so callers
    // share that one instance.
    if ( getNull_MappingType() ) return DEFAULT_MappingType;

    return mappingType.collectionValue();

  }


  /**
   * The raw Collection type means the element type is not checked here; any Collection, including
   * an empty one, counts as a stored value.
   */
  public void setMappingType( Collection v ) {

    mappingType = new SnapshotValue( v );

  }


  public boolean getNull_MappingType() {

    return mappingType==null || mappingType.isNull();

  }


  public void setNull_MappingType() {

    mappingType = null;

  }


  public Collection getMappingSeverity() {

    if ( getNull_MappingSeverity() ) return DEFAULT_MappingSeverity;

    return mappingSeverity.collectionValue();

  }


  public void setMappingSeverity( Collection v ) {

    mappingSeverity = new SnapshotValue( v );

  }


  public boolean getNull_MappingSeverity() {

    return mappingSeverity==null || mappingSeverity.isNull();

  }


  public void setNull_MappingSeverity() {

    mappingSeverity = null;

  }


  public Collection getMappingStatus() {

    if ( getNull_MappingStatus() ) return DEFAULT_MappingStatus;

    return mappingStatus.collectionValue();

  }


  public void setMappingStatus( Collection v ) {

    mappingStatus = new SnapshotValue( v );

  }


  public boolean getNull_MappingStatus() {

    return mappingStatus==null || mappingStatus.isNull();

  }


  public void setNull_MappingStatus() {

    mappingStatus = null;

  }


  public Collection getDefaultTicketValues() {

    // An empty collection stored here is returned as is; only an unset or null value falls back to
    // DEFAULT_DefaultTicketValues.
    if ( getNull_DefaultTicketValues() ) return DEFAULT_DefaultTicketValues;

    return defaultTicketValues.collectionValue();

  }


  public void setDefaultTicketValues( Collection v ) {

    defaultTicketValues = new SnapshotValue( v );

  }


  public boolean getNull_DefaultTicketValues() {

    return defaultTicketValues==null || defaultTicketValues.isNull();

  }


  public void setNull_DefaultTicketValues() {

    defaultTicketValues = null;

  }


  public Collection getFixedTicketValues() {

    if ( getNull_FixedTicketValues() ) return DEFAULT_FixedTicketValues;

    return fixedTicketValues.collectionValue();

  }


  public void setFixedTicketValues( Collection v ) {

    fixedTicketValues = new SnapshotValue( v );

  }


  public boolean getNull_FixedTicketValues() {

    return fixedTicketValues==null || fixedTicketValues.isNull();

  }


  public void setNull_FixedTicketValues() {

    fixedTicketValues = null;

  }


  public Collection getTicketFieldDuplicates() {

    if ( getNull_TicketFieldDuplicates() ) return DEFAULT_TicketFieldDuplicates;

    return ticketFieldDuplicates.collectionValue();

  }


  public void setTicketFieldDuplicates( Collection v ) {

    ticketFieldDuplicates = new SnapshotValue( v );

  }


  public boolean getNull_TicketFieldDuplicates() {

    return ticketFieldDuplicates==null || ticketFieldDuplicates.isNull();

  }


  public void setNull_TicketFieldDuplicates() {

    ticketFieldDuplicates = null;

  }


  public Collection getTicketFieldRenames() {

    if ( getNull_TicketFieldRenames() ) return DEFAULT_TicketFieldRenames;

    return ticketFieldRenames.collectionValue();

  }


  public void setTicketFieldRenames( Collection v ) {

    ticketFieldRenames = new SnapshotValue( v );

  }


  public boolean getNull_TicketFieldRenames() {

    return ticketFieldRenames==null || ticketFieldRenames.isNull();

  }


  public void setNull_TicketFieldRenames() {

    ticketFieldRenames = null;

  }


  /**
   * Like inServer and inClient, assignJobs defaults to true, so an unset field means jobs are
   * assigned.
   */
  public boolean getAssignJobs() {

    if ( getNull_AssignJobs() ) return true;

    return assignJobs.booleanValue();

  }


  public void setAssignJobs( boolean v ) {

    assignJobs = new SnapshotValue( v );

  }


  public boolean getNull_AssignJobs() {

    return assignJobs==null || assignJobs.isNull();

  }


  public void setNull_AssignJobs() {

    assignJobs = null;

  }


  public String getProjectReference() {

    // An unset or null project reference reads as "Number".
    if ( getNull_ProjectReference() ) return "Number";

    return projectReference.stringValue();

  }


  public void setProjectReference( String v ) {

    projectReference = new SnapshotValue( v );

  }


  public boolean getNull_ProjectReference() {

    return projectReference==null || projectReference.isNull();

  }


  public void setNull_ProjectReference() {

    projectReference = null;

  }


  public Collection getDefaultJobValues() {

    if ( getNull_DefaultJobValues() ) return DEFAULT_DefaultJobValues;

    return defaultJobValues.collectionValue();

  }


  public void setDefaultJobValues( Collection v ) {

    defaultJobValues = new SnapshotValue( v );

  }


  public boolean getNull_DefaultJobValues() {

    return defaultJobValues==null || defaultJobValues.isNull();

  }


  public void setNull_DefaultJobValues() {

    defaultJobValues = null;

  }


  public Collection getFixedJobValues() {

    if ( getNull_FixedJobValues() ) return DEFAULT_FixedJobValues;

    return fixedJobValues.collectionValue();

  }


  public void setFixedJobValues( Collection v ) {

    fixedJobValues = new SnapshotValue( v );

  }


  public boolean getNull_FixedJobValues() {

    return fixedJobValues==null || fixedJobValues.isNull();

  }


  public void setNull_FixedJobValues() {

    fixedJobValues = null;

  }


  public Collection getJobFieldDuplicates() {

    if ( getNull_JobFieldDuplicates() ) return DEFAULT_JobFieldDuplicates;

    return jobFieldDuplicates.collectionValue();

  }


  public void setJobFieldDuplicates( Collection v ) {

    jobFieldDuplicates = new SnapshotValue( v );

  }


  public boolean getNull_JobFieldDuplicates() {

    return jobFieldDuplicates==null || jobFieldDuplicates.isNull();

  }


  public void setNull_JobFieldDuplicates() {

    jobFieldDuplicates = null;

  }


  public Collection getJobFieldRenames() {

    if ( getNull_JobFieldRenames() ) return DEFAULT_JobFieldRenames;

    return jobFieldRenames.collectionValue();

  }


  public void setJobFieldRenames( Collection v ) {

    jobFieldRenames = new SnapshotValue( v );

  }


  public boolean getNull_JobFieldRenames() {

    return jobFieldRenames==null || jobFieldRenames.isNull();

  }


  public void setNull_JobFieldRenames() {

    jobFieldRenames = null;

  }


  /**
   * The id is the name, so an unset name gives the id "TicketImport".
   */
  public String getId() {

    return getName();

  }


  /**
   * Writes the name field, so setId(null) has the same effect as setName(null) described above.
   */
  public void setId( String id ) {

    setName( id );

  }


  /**
  * Returns true if a snapshot value is stored for the given field.
  * Unknown field names return false.
  */
  public boolean has( String field ) {

    // Field names must match exactly, case included; a null argument throws NullPointerException
    // at the first equals call.
    if ( field.equals( "name" ) ) {
      // Checks only for Java null, so a field set to a null value still counts as present; for
      // example, after setName(null), has("name") is true while getName() returns "TicketImport".
      return name != null;
    }
    if ( field.equals( "inServer" ) ) {
      return inServer != null;
    }
    if ( field.equals( "inClient" ) ) {
      return inClient != null;
    }
    if ( field.equals( "classname" ) ) {
      return classname != null;
    }
    if ( field.equals( "cronExpression" ) ) {
      return cronExpression != null;
    }
    if ( field.equals( "startCondition" ) ) {
      return startCondition != null;
    }
    if ( field.equals( "deleteAction" ) ) {
      return deleteAction != null;
    }
    if ( field.equals( "employeeReference" ) ) {
      return employeeReference != null;
    }
    if ( field.equals( "moduleReference" ) ) {
      return moduleReference != null;
    }
    if ( field.equals( "customerReference" ) ) {
      return customerReference != null;
    }
    if ( field.equals( "mappingType" ) ) {
      return mappingType != null;
    }
    if ( field.equals( "mappingSeverity" ) ) {
      return mappingSeverity != null;
    }
    if ( field.equals( "mappingStatus" ) ) {
      return mappingStatus != null;
    }
    if ( field.equals( "defaultTicketValues" ) ) {
      return defaultTicketValues != null;
    }
    if ( field.equals( "fixedTicketValues" ) ) {
      return fixedTicketValues != null;
    }
    if ( field.equals( "ticketFieldDuplicates" ) ) {
      return ticketFieldDuplicates != null;
    }
    if ( field.equals( "ticketFieldRenames" ) ) {
      return ticketFieldRenames != null;
    }
    if ( field.equals( "assignJobs" ) ) {
      return assignJobs != null;
    }
    if ( field.equals( "projectReference" ) ) {
      return projectReference != null;
    }
    if ( field.equals( "defaultJobValues" ) ) {
      return defaultJobValues != null;
    }
    if ( field.equals( "fixedJobValues" ) ) {
      return fixedJobValues != null;
    }
    if ( field.equals( "jobFieldDuplicates" ) ) {
      return jobFieldDuplicates != null;
    }
    if ( field.equals( "jobFieldRenames" ) ) {
      return jobFieldRenames != null;
    }

    // Any other name returns false, including "id", even though getId() works through the name
    // field.
    return false;

  }


  public EntityType getEntityType() {

    // Carries no entity type; callers get null here and from getRealm.
    return null;

  }


  public EntityRealm getRealm() {

    return null;

  }


  public DocumentValidity checkValid() {

    // Returns null instead of a validity result, so callers must handle a null DocumentValidity.
    return null;

  }


  /**
   * Does nothing, so changes made to a snapshot are never written to the datastore; the same holds
   * for save(UpdateHints), remove and reload.
   */
  public void save()
      throws ApplicationException, DatastoreException {
  }


  public void save( UpdateHints hint )
      throws ApplicationException, DatastoreException {
  }


  public void remove()
      throws ApplicationException, DatastoreException {
  }


  public boolean getRemoveAllowed() {

    // Removal is reported as not allowed, while updates and reads report as allowed.
    return false;

  }


  public boolean getUpdateAllowed() {

    return true;

  }


  public String getCaption( boolean includeType ) {

    // Returns null whatever includeType is, so a caption must come from somewhere other than the
    // snapshot.
    return null;

  }


  public void reload()
      throws DatastoreException {
  }


  /**
   * Overloads equals with an Entity parameter rather than overriding Object.equals, and returns
   * false for every argument, including this snapshot itself.
   */
  public boolean equals( Entity e ) {

    return false;

  }


  public boolean isPersistent() {

    // Always false, matching the no-op save: a snapshot never becomes persistent.
    return false;

  }


  public boolean getReadAllowed() {

    return true;

  }


  public View createView( Application app ) {

    // No view is built for a snapshot; callers get null.
    return null;

  }


  public IndividualAccessRights getIndividualAccessRights() {

    // Always null; setIndividualAccessRights discards its argument, so a value set there is never
    // returned here.
    return null;

  }


  public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) {
  }


  public boolean rightsHaveChanged() {

    // Always false, since a snapshot holds no access rights that could change.
    return false;

  }


}
