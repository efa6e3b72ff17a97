/*
 * Holds a milestone's field values in SnapshotValue wrappers, one per field, filled either by the
 * setters or by the copy constructor from any Milestone, such as a MilestoneImpl. Each getter
 * returns the interface's DEFAULT_ constant when getNull_ reports the field unset or wrapped-null,
 * except getFixed, which falls back to false. getId and setId reuse the milestone field, and has
 * reports which fields were assigned. Persistence, access rights and metadata are not kept: those
 * methods do nothing or return fixed values.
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

import de.norvovex.pmkernel2.entities.Milestone;
import de.norvovex.pmkernel2.entities.Project;

import java.util.Collection;
import java.util.Date;

public class MilestoneSnapshot extends AbstractSnapshotEntity implements Milestone {
    
    
    /**
     * Each wrapper field is null until its setter runs, and setNull_ resets it to null. These
     * lower camel case names are the ones has accepts, not the capitalized MilestoneFields keys.
     */
    private SnapshotValue milestone;
    
    private SnapshotValue number;
    
    private SnapshotValue description;
    
    private SnapshotValue project;
    
    private SnapshotValue date;
    
    private SnapshotValue employee;
    
    private SnapshotValue definitionDate;
    
    private SnapshotValue note;
    
    private SnapshotValue deadlines;
    
    private SnapshotValue mSProjectId;
    
    private SnapshotValue sortIndex;
    
    private SnapshotValue fixed;
    
    
    /**
     * All fields start null, so has is false for every name and each getter returns its default.
     */
    public MilestoneSnapshot() {
    }
    
    
    /**
     * Copies through the original's getters. Only getProject and getEmployee declare
     * DataNotFoundException; when one throws, that field stays null and the copy goes on. Every
     * other setter runs on each copy, so those fields are assigned even when the original returned
     * null. fixed is always assigned because setFixed takes a primitive boolean. Example: an
     * original whose project cannot be found gives has("project") false and getProject() returning
     * DEFAULT_Project, while has("fixed") is true.
     */
    public MilestoneSnapshot( Milestone original ) {
        setMilestone( original.getMilestone() );
        setNumber( original.getNumber() );
        setDescription( original.getDescription() );
        try { setProject( original.getProject() ); } catch (DataNotFoundException ex) {}
        setDate( original.getDate() );
        try { setEmployee( original.getEmployee() ); } catch (DataNotFoundException ex) {}
        setDefinitionDate( original.getDefinitionDate() );
        setNote( original.getNote() );
        setDeadlines( original.getDeadlines() );
        setMSProjectId( original.getMSProjectId() );
        setSortIndex( original.getSortIndex() );
        setFixed( original.getFixed() );
    }
    
    
    @Override
    public String getMilestone() {
        
        // getNull_Milestone is true both for an unassigned field and for a wrapper whose isNull is
        // true; either way the default is returned before stringValue is called.
        if ( getNull_Milestone() ) 
            return DEFAULT_Milestone;
        
        return milestone.stringValue();
    }

    @Override
    public void setMilestone( String value ) {
        
        // Wraps even a null value; the wrapper keeps has("milestone") true, which
        // setNull_Milestone would not.
        milestone = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Milestone() {

        return ( milestone == null || milestone.isNull() );
    }
    
    @Override
    public void setNull_Milestone() {
        
        milestone = null;
    }
    
    
    @Override
    public String getNumber() {
        
        if ( getNull_Number() ) 
            return DEFAULT_Number;
        
        return number.stringValue();
    }

    @Override
    public void setNumber( String value ) {
        
        number = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Number() {

        return ( number == null || number.isNull() );
    }
    
    @Override
    public void setNull_Number() {
        
        number = null;
    }
    
    
    @Override
    public String getDescription() {
        
        if ( getNull_Description() ) 
            return DEFAULT_Description;
        
        return description.stringValue();
    }

    @Override
    public void setDescription( String value ) {
        
        description = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Description() {

        return ( description == null || description.isNull() );
    }
    
    @Override
    public void setNull_Description() {
        
        description = null;
    }
    
    
    @Override
    public Project getProject() throws DataNotFoundException {
        
        if ( getNull_Project() ) 
            return DEFAULT_Project;
        
        // The cast holds for values stored via setProject, whose parameter type is Project;
        // DataNotFoundException can only come from entityValue.
        return (Project) project.entityValue();
    }

    @Override
    public void setProject( Project value ) {
        
        project = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Project() {

        return ( project == null || project.isNull() );
    }
    
    @Override
    public void setNull_Project() {
        
        project = null;
    }
    
    
    @Override
    public Date getDate() {
        
        if ( getNull_Date() ) 
            return DEFAULT_Date;
        
        // Both date fields are read with dateValue, while MessageSnapshot reads its date with
        // dateTimeValue.
        return date.dateValue();
    }

    @Override
    public void setDate( Date value ) {
        
        date = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Date() {

        return ( date == null || date.isNull() );
    }
    
    @Override
    public void setNull_Date() {
        
        date = null;
    }
    
    
    @Override
    public Entity getEmployee() throws DataNotFoundException {
        
        if ( getNull_Employee() ) 
            return DEFAULT_Employee;
        
        // Returned as a plain Entity with no cast, matching setEmployee, which accepts any Entity.
        return employee.entityValue();
    }

    @Override
    public void setEmployee( Entity value ) {
        
        employee = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Employee() {

        return ( employee == null || employee.isNull() );
    }
    
    @Override
    public void setNull_Employee() {
        
        employee = null;
    }
    
    
    @Override
    public Date getDefinitionDate() {
        
        if ( getNull_DefinitionDate() ) 
            return DEFAULT_DefinitionDate;
        
        return definitionDate.dateValue();
    }

    @Override
    public void setDefinitionDate( Date value ) {
        
        definitionDate = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DefinitionDate() {

        return ( definitionDate == null || definitionDate.isNull() );
    }
    
    @Override
    public void setNull_DefinitionDate() {
        
        definitionDate = null;
    }
    
    
    @Override
    public String getNote() {
        
        if ( getNull_Note() ) 
            return DEFAULT_Note;
        
        return note.stringValue();
    }

    @Override
    public void setNote( String value ) {
        
        note = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Note() {

        return ( note == null || note.isNull() );
    }
    
    @Override
    public void setNull_Note() {
        
        note = null;
    }
    
    
    @Override
    public Collection getDeadlines() {
        
        if ( getNull_Deadlines() ) 
            return DEFAULT_Deadlines;
        
        return deadlines.collectionValue();
    }

    @Override
    public void setDeadlines( Collection value ) {
        
        deadlines = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Deadlines() {

        return ( deadlines == null || deadlines.isNull() );
    }
    
    @Override
    public void setNull_Deadlines() {
        
        deadlines = null;
    }
    
    
    @Override
    public String getMSProjectId() {
        
        if ( getNull_MSProjectId() ) 
            return DEFAULT_MSProjectId;
        
        return mSProjectId.stringValue();
    }

    @Override
    public void setMSProjectId( String value ) {
        
        mSProjectId = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_MSProjectId() {

        return ( mSProjectId == null || mSProjectId.isNull() );
    }
    
    @Override
    public void setNull_MSProjectId() {
        
        mSProjectId = null;
    }
    
    
    @Override
    public String getSortIndex() {
        
        if ( getNull_SortIndex() ) 
            return DEFAULT_SortIndex;
        
        return sortIndex.stringValue();
    }

    @Override
    public void setSortIndex( String value ) {
        
        sortIndex = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_SortIndex() {

        return ( sortIndex == null || sortIndex.isNull() );
    }
    
    @Override
    public void setNull_SortIndex() {
        
        sortIndex = null;
    }
    
    
    @Override
    public boolean getFixed() {
        
        // Falls back to the literal false rather than a DEFAULT_ constant, so an unassigned or
        // cleared fixed reads the same as a stored false; only getNull_Fixed tells them apart.
        if ( getNull_Fixed() ) 
            return false;
        
        return fixed.booleanValue();
    }

    @Override
    public void setFixed( boolean value ) {
        
        // The parameter is primitive, so this setter cannot be handed null; only setNull_Fixed
        // makes the field unset.
        fixed = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Fixed() {

        return ( fixed == null || fixed.isNull() );
    }
    
    @Override
    public void setNull_Fixed() {
        
        fixed = null;
    }
    
    
    // PKey Specifics
    @Override
    public String getId() {
        
        // The id lives in the milestone field, so has("id") is false even after setId;
        // has("milestone") reports it instead.
        return getMilestone();
    }

    public void setId( String value ) {
        
        setMilestone( value );
    }
    
    
    // PSpecifics
    @Override
    public boolean has( String field ) {

        // Returns false when the field was never assigned or was cleared with setNull_; a field set
        // to a null value returns true. Names must match the field spelling exactly, such as
        // "mSProjectId"; unknown names return false.
        if ( field.equals( "milestone" ) )
            return ( milestone != null );

        if ( field.equals( "number" ) )
            return ( number != null );

        if ( field.equals( "description" ) )
            return ( description != null );

        if ( field.equals( "project" ) )
            return ( project != null );

        if ( field.equals( "date" ) )
            return ( date != null );

        if ( field.equals( "employee" ) )
            return ( employee != null );

        if ( field.equals( "definitionDate" ) )
            return ( definitionDate != null );

        if ( field.equals( "note" ) )
            return ( note != null );

        if ( field.equals( "deadlines" ) )
            return ( deadlines != null );

        if ( field.equals( "mSProjectId" ) )
            return ( mSProjectId != null );

        if ( field.equals( "sortIndex" ) )
            return ( sortIndex != null );

        if ( field.equals( "fixed" ) )
            return ( fixed != null );

        return false;
    }



    /**
     * No entity type, realm, validity result or caption is kept; these getters return null.
     */
    @Override
    public EntityType getEntityType() {

        return null;
    }

    @Override
    public EntityRealm getRealm() {

        return null;
    }

    @Override
    public DocumentValidity checkValid() {

        return null;
    }

    /**
     * save, its UpdateHints overload, remove and reload do nothing, so changes made to a snapshot
     * stay in this object.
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
     * Permissions are fixed: removal is refused, while update and read are allowed.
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
     * An overload taking Entity, not an override of Object.equals; it returns false for every
     * argument, even this same snapshot, while calls typed as Object still reach Object.equals.
     */
    public boolean equals( Entity entity ) {

        return false;
    }

    /**
     * Reports false for every instance.
     */
    public boolean isPersistent() {

        return false;
    }

    @Override
    public boolean getReadAllowed() {

        return true;
    }

    /**
     * No view is built; the result is null.
     */
    @Override
    public View createView( Application application ) {

        return null;
    }
    

    /**
     * Access rights are not stored: this getter returns null, the setter ignores its argument and
     * rightsHaveChanged returns false.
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
