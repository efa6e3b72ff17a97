/*
 * Holds an in-memory copy of a module head. Each property lives in its own SnapshotValue field,
 * filled either one at a time through the setters or all at once by the copy constructor, which
 * reads another ModuleHead. Each getter first asks the matching getNull_ method. When the field
 * was never captured, was cleared, or wraps a value that reports isNull, the getter returns the
 * DEFAULT_ constant (or 0 for the version number); otherwise it unwraps the stored value.
 * has(String) separately reports whether a field was captured at all. The Entity lifecycle methods
 * do nothing or return fixed answers, so a snapshot never loads, saves or removes anything.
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

import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.ModuleHead;

import java.util.Collection;

/**
 * Implements ModuleHead, so it can be passed wherever a ModuleHead is expected while answering
 * every property read from its own fields.
 */
public class ModuleHeadSnapshot extends AbstractSnapshotEntity implements ModuleHead {

    /**
     * A null field here means the property was never captured or was cleared by its setNull_
     * method. A non-null field can still wrap a null value, and getNull_ counts that as null too,
     * while has() counts it as captured.
     */
    private SnapshotValue id;
    private SnapshotValue name;
    private SnapshotValue description;
    private SnapshotValue type;
    private SnapshotValue keywords;
    private SnapshotValue parent;
    private SnapshotValue subModules;
    private SnapshotValue informed;
    private SnapshotValue developers;
    private SnapshotValue testers;
    private SnapshotValue designers;
    private SnapshotValue approvers;
    private SnapshotValue projects;
    private SnapshotValue dependentModuleHeads;
    private SnapshotValue dependsOnModuleHeads;
    private SnapshotValue jobs;
    private SnapshotValue tickets;
    private SnapshotValue obtainingMode;
    private SnapshotValue supplier;
    private SnapshotValue currentVersionNumber;
    private SnapshotValue versions;


    /**
     * Leaves every field null, so each getter returns its default and has() is false for every
     * name until a setter runs.
     */
    public ModuleHeadSnapshot() {
    }


    /**
     * Copies by passing the result of each getter on original to the matching setter, so every
     * property except parent and supplier ends up captured, even when original only returned a
     * default. For example, if original returns 0 for a missing version number, as this class
     * does, the snapshot stores 0 as a captured value rather than leaving the field absent.
     */
    public ModuleHeadSnapshot( ModuleHead original ) {
        setId( original.getId() );
        setName( original.getName() );
        setDescription( original.getDescription() );
        setType( original.getType() );
        setKeywords( original.getKeywords() );
        // A DataNotFoundException from getParent is swallowed so the copy can go on. The parent
        // field stays null, so has("parent") is false and getParent returns DEFAULT_Parent.
        try { setParent( original.getParent() ); } catch ( DataNotFoundException ex ) { }
        setSubModules( original.getSubModules() );
        setInformed( original.getInformed() );
        setDevelopers( original.getDevelopers() );
        setTesters( original.getTesters() );
        setDesigners( original.getDesigners() );
        setApprovers( original.getApprovers() );
        setProjects( original.getProjects() );
        setDependentModuleHeads( original.getDependentModuleHeads() );
        setDependsOnModuleHeads( original.getDependsOnModuleHeads() );
        setJobs( original.getJobs() );
        setTickets( original.getTickets() );
        setObtainingMode( original.getObtainingMode() );
        // Same handling as for the parent: a supplier that cannot be found leaves the field null,
        // and the remaining two properties are still copied.
        try { setSupplier( original.getSupplier() ); } catch ( DataNotFoundException ex ) { }
        setCurrentVersionNumber( original.getCurrentVersionNumber() );
        setVersions( original.getVersions() );
    }


    @Override
    public String getId() {
        // getNull_Id checks the field for null before calling isNull, so the stringValue call
        // below only ever runs on a non-null SnapshotValue.
        if ( getNull_Id() ) return DEFAULT_Id;
        return id.stringValue();
    }


    @Override
    public void setId( String value ) {
        // Wraps even a null argument, so the field becomes non-null and has() then reports true
        // for it.
        this.id = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Id() {
        // The || short-circuits, so isNull is never called on a missing field; the same pattern
        // guards every getNull_ method below.
        return id == null || this.id.isNull();
    }


    @Override
    public void setNull_Id() {
        // Drops the SnapshotValue entirely instead of storing a wrapped null, so has("id") returns
        // false afterwards.
        this.id = null;
    }

    @Override
    public String getName() {
        if ( getNull_Name() ) return DEFAULT_Name;
        return name.stringValue();
    }


    @Override
    public void setName( String value ) {
        this.name = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Name() {
        return name == null || this.name.isNull();
    }


    @Override
    public void setNull_Name() {
        this.name = null;
    }

    @Override
    public String getDescription() {
        if ( getNull_Description() ) return DEFAULT_Description;
        return description.stringValue();
    }


    @Override
    public void setDescription( String value ) {
        this.description = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Description() {
        return description == null || this.description.isNull();
    }


    @Override
    public void setNull_Description() {
        this.description = null;
    }

    @Override
    public String getType() {
        if ( getNull_Type() ) return DEFAULT_Type;
        return type.stringValue();
    }


    @Override
    public void setType( String value ) {
        this.type = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Type() {
        return type == null || this.type.isNull();
    }


    @Override
    public void setNull_Type() {
        this.type = null;
    }

    @Override
    public Collection getKeywords() {
        if ( getNull_Keywords() ) return DEFAULT_Keywords;
        return keywords.collectionValue();
    }


    @Override
    public void setKeywords( Collection value ) {
        this.keywords = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Keywords() {
        return keywords == null || this.keywords.isNull();
    }


    @Override
    public void setNull_Keywords() {
        this.keywords = null;
    }

    @Override
    public ModuleHead getParent() throws DataNotFoundException {
        if ( getNull_Parent() ) return DEFAULT_Parent;
        // entityValue's result is cast to ModuleHead. setParent accepts only a ModuleHead, so any
        // value stored through this class fits the cast.
        return (ModuleHead) parent.entityValue();
    }


    @Override
    public void setParent( ModuleHead value ) {
        this.parent = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Parent() {
        return parent == null || this.parent.isNull();
    }


    @Override
    public void setNull_Parent() {
        this.parent = null;
    }

    @Override
    public Collection getSubModules() {
        if ( getNull_SubModules() ) return DEFAULT_SubModules;
        return subModules.collectionValue();
    }


    @Override
    public void setSubModules( Collection value ) {
        this.subModules = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_SubModules() {
        return subModules == null || this.subModules.isNull();
    }


    @Override
    public void setNull_SubModules() {
        this.subModules = null;
    }

    @Override
    public Collection getInformed() {
        if ( getNull_Informed() ) return DEFAULT_Informed;
        return informed.collectionValue();
    }


    @Override
    public void setInformed( Collection value ) {
        this.informed = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Informed() {
        return informed == null || this.informed.isNull();
    }


    @Override
    public void setNull_Informed() {
        this.informed = null;
    }

    @Override
    public Collection getDevelopers() {
        if ( getNull_Developers() ) return DEFAULT_Developers;
        return developers.collectionValue();
    }


    @Override
    public void setDevelopers( Collection value ) {
        this.developers = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Developers() {
        return developers == null || this.developers.isNull();
    }


    @Override
    public void setNull_Developers() {
        this.developers = null;
    }

    @Override
    public Collection getTesters() {
        if ( getNull_Testers() ) return DEFAULT_Testers;
        return testers.collectionValue();
    }


    @Override
    public void setTesters( Collection value ) {
        this.testers = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Testers() {
        return testers == null || this.testers.isNull();
    }


    @Override
    public void setNull_Testers() {
        this.testers = null;
    }

    @Override
    public Collection getDesigners() {
        if ( getNull_Designers() ) return DEFAULT_Designers;
        return designers.collectionValue();
    }


    @Override
    public void setDesigners( Collection value ) {
        this.designers = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Designers() {
        return designers == null || this.designers.isNull();
    }


    @Override
    public void setNull_Designers() {
        this.designers = null;
    }

    @Override
    public Collection getApprovers() {
        if ( getNull_Approvers() ) return DEFAULT_Approvers;
        return approvers.collectionValue();
    }


    @Override
    public void setApprovers( Collection value ) {
        this.approvers = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Approvers() {
        return approvers == null || this.approvers.isNull();
    }


    @Override
    public void setNull_Approvers() {
        this.approvers = null;
    }

    @Override
    public Collection getProjects() {
        if ( getNull_Projects() ) return DEFAULT_Projects;
        return projects.collectionValue();
    }


    @Override
    public void setProjects( Collection value ) {
        this.projects = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Projects() {
        return projects == null || this.projects.isNull();
    }


    @Override
    public void setNull_Projects() {
        this.projects = null;
    }

    @Override
    public Collection getDependentModuleHeads() {
        if ( getNull_DependentModuleHeads() ) return DEFAULT_DependentModuleHeads;
        return dependentModuleHeads.collectionValue();
    }


    @Override
    public void setDependentModuleHeads( Collection value ) {
        this.dependentModuleHeads = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_DependentModuleHeads() {
        return dependentModuleHeads == null || this.dependentModuleHeads.isNull();
    }


    @Override
    public void setNull_DependentModuleHeads() {
        this.dependentModuleHeads = null;
    }

    @Override
    public Collection getDependsOnModuleHeads() {
        if ( getNull_DependsOnModuleHeads() ) return DEFAULT_DependsOnModuleHeads;
        return dependsOnModuleHeads.collectionValue();
    }


    @Override
    public void setDependsOnModuleHeads( Collection value ) {
        this.dependsOnModuleHeads = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_DependsOnModuleHeads() {
        return dependsOnModuleHeads == null || this.dependsOnModuleHeads.isNull();
    }


    @Override
    public void setNull_DependsOnModuleHeads() {
        this.dependsOnModuleHeads = null;
    }

    @Override
    public Collection getJobs() {
        if ( getNull_Jobs() ) return DEFAULT_Jobs;
        return jobs.collectionValue();
    }


    @Override
    public void setJobs( Collection value ) {
        this.jobs = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Jobs() {
        return jobs == null || this.jobs.isNull();
    }


    @Override
    public void setNull_Jobs() {
        this.jobs = null;
    }

    @Override
    public Collection getTickets() {
        if ( getNull_Tickets() ) return DEFAULT_Tickets;
        return tickets.collectionValue();
    }


    @Override
    public void setTickets( Collection value ) {
        this.tickets = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Tickets() {
        return tickets == null || this.tickets.isNull();
    }


    @Override
    public void setNull_Tickets() {
        this.tickets = null;
    }

    @Override
    public String getObtainingMode() {
        if ( getNull_ObtainingMode() ) return DEFAULT_ObtainingMode;
        return obtainingMode.stringValue();
    }


    @Override
    public void setObtainingMode( String value ) {
        this.obtainingMode = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_ObtainingMode() {
        return obtainingMode == null || this.obtainingMode.isNull();
    }


    @Override
    public void setNull_ObtainingMode() {
        this.obtainingMode = null;
    }

    @Override
    public Customer getSupplier() throws DataNotFoundException {
        if ( getNull_Supplier() ) return DEFAULT_Supplier;
        // Casts to Customer. setSupplier accepts only a Customer, so values stored through this
        // class fit the cast.
        return (Customer) supplier.entityValue();
    }


    @Override
    public void setSupplier( Customer value ) {
        this.supplier = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Supplier() {
        return supplier == null || this.supplier.isNull();
    }


    @Override
    public void setNull_Supplier() {
        this.supplier = null;
    }

    @Override
    public int getCurrentVersionNumber() {
        // Unlike the other getters, this returns the literal 0 instead of a DEFAULT_ constant. A
        // missing number and a stored 0 therefore look the same here; getNull_CurrentVersionNumber
        // tells them apart.
        if ( getNull_CurrentVersionNumber() ) return 0;
        return currentVersionNumber.intValue();
    }


    @Override
    public void setCurrentVersionNumber( int value ) {
        // Takes a primitive int, so this setter cannot be given null. Only
        // setNull_CurrentVersionNumber makes the number absent again.
        this.currentVersionNumber = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_CurrentVersionNumber() {
        return currentVersionNumber == null || this.currentVersionNumber.isNull();
    }


    @Override
    public void setNull_CurrentVersionNumber() {
        this.currentVersionNumber = null;
    }

    @Override
    public Collection getVersions() {
        if ( getNull_Versions() ) return DEFAULT_Versions;
        return versions.collectionValue();
    }


    @Override
    public void setVersions( Collection value ) {
        this.versions = new SnapshotValue( value );
    }


    @Override
    public boolean getNull_Versions() {
        return versions == null || this.versions.isNull();
    }


    @Override
    public void setNull_Versions() {
        this.versions = null;
    }

    /**
     * Field names are matched case-sensitively in camelCase ("subModules", not "SubModules"). The
     * result is true only when the field was captured by a setter, even with a null value. A field
     * never captured or cleared by setNull_ gives false, and so does any unknown name. A null field
     * argument throws NullPointerException.
     */
    @Override
    public boolean has( String field ) {
        if ( field.equals( "id" ) ) return this.id != null;
        if ( field.equals( "name" ) ) return this.name != null;
        if ( field.equals( "description" ) ) return this.description != null;
        if ( field.equals( "type" ) ) return this.type != null;
        if ( field.equals( "keywords" ) ) return this.keywords != null;
        if ( field.equals( "parent" ) ) return this.parent != null;
        if ( field.equals( "subModules" ) ) return this.subModules != null;
        if ( field.equals( "informed" ) ) return this.informed != null;
        if ( field.equals( "developers" ) ) return this.developers != null;
        if ( field.equals( "testers" ) ) return this.testers != null;
        if ( field.equals( "designers" ) ) return this.designers != null;
        if ( field.equals( "approvers" ) ) return this.approvers != null;
        if ( field.equals( "projects" ) ) return this.projects != null;
        if ( field.equals( "dependentModuleHeads" ) ) return this.dependentModuleHeads != null;
        if ( field.equals( "dependsOnModuleHeads" ) ) return this.dependsOnModuleHeads != null;
        if ( field.equals( "jobs" ) ) return this.jobs != null;
        if ( field.equals( "tickets" ) ) return this.tickets != null;
        if ( field.equals( "obtainingMode" ) ) return this.obtainingMode != null;
        if ( field.equals( "supplier" ) ) return this.supplier != null;
        if ( field.equals( "currentVersionNumber" ) ) return this.currentVersionNumber != null;
        if ( field.equals( "versions" ) ) return this.versions != null;
        // Any name not matched above ends here. A new property needs its own line in this chain,
        // or has() will report false for it even after its setter has run.
        return false;
    }


    @Override
    public EntityType getEntityType() {
        // Returns null instead of a type, just as getRealm returns null instead of a realm, so
        // callers that look up metadata through the entity get nothing from a snapshot.
        return null;
    }


    @Override
    public EntityRealm getRealm() {
        return null;
    }


    @Override
    public DocumentValidity checkValid() {
        // Returns null instead of a validity result, so a caller that inspects the outcome of
        // checkValid must handle null.
        return null;
    }


    /**
     * save, save(UpdateHints), remove and reload all have empty bodies. Changes made through the
     * setters stay in this object and never reach a datastore.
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
     * Removal is reported as not allowed, while update and read are reported as allowed. The
     * setters only change local fields, so an allowed update has no effect on persistence.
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
        // Returns null whatever includeType is, so callers that display the caption must handle
        // null.
        return null;
    }


    @Override
    public void reload() throws DatastoreException {
    }


    /**
     * The parameter type is Entity, so this overloads rather than overrides Object.equals. It is
     * chosen only when the argument's static type is Entity; calls through an Object reference
     * still use the inherited equals.
     */
    public boolean equals( Entity entity ) {
        return false;
    }


    public boolean isPersistent() {
        // Always false, matching the empty save and remove: a snapshot is never a stored record.
        return false;
    }


    @Override
    public boolean getReadAllowed() {
        return true;
    }


    @Override
    public View createView( Application application ) {
        // Returns null instead of a View for any application passed in.
        return null;
    }


    @Override
    public IndividualAccessRights getIndividualAccessRights() {
        // Returns null and the setter below discards its argument, so access rights set on a
        // snapshot are not kept, and rightsHaveChanged stays false.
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
