/*
 * Holds an in-memory copy of a project's properties, each in its own SnapshotValue field, and
 * answers the Project interface from those fields alone. Every property follows one pattern. The
 * setter wraps the argument in a new SnapshotValue, and setNull_ drops the field back to null.
 * getNull_ reports true for a null field or for a wrapper whose isNull() is true. The getter
 * returns the stored value or a fallback: an inherited DEFAULT_ constant, 0.0d or false. The copy
 * constructor fills the fields from another Project through its getters, and has() reports per
 * field name whether a wrapper is present. The entity lifecycle methods touch no datastore and
 * build no views: they do nothing, return null, or return fixed booleans.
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

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;
import java.util.Date;

/**
 * The source project is read only inside the copy constructor, and no reference to it is kept.
 * Later calls on a snapshot never reach the source, and later changes to its string, number and
 * boolean properties do not show up here.
 */
public class ProjectSnapshot
extends AbstractSnapshotEntity
implements Project
{
    /**
     * A null field means the property was never set or was cleared by setNull_, which is exactly
     * what has() tests. A non-null wrapper can still report isNull(), which the getNull_ methods
     * check as well. This field also backs getId and setId.
     */
    private SnapshotValue project;
    private SnapshotValue number;
    private SnapshotValue description;
    private SnapshotValue parentProject;
    private SnapshotValue subprojects;
    private SnapshotValue external;
    private SnapshotValue customer;
    private SnapshotValue contact;
    private SnapshotValue projectManagers;
    private SnapshotValue projectTeam;
    private SnapshotValue responsible;
    private SnapshotValue projectBeginDatePlanning;
    private SnapshotValue projectEndDatePlanning;
    private SnapshotValue projectTimePlanning;
    private SnapshotValue actualTime;
    private SnapshotValue active;
    private SnapshotValue lastActivityChange;
    private SnapshotValue unit;
    private SnapshotValue priority;
    private SnapshotValue processes;
    private SnapshotValue jobs;
    private SnapshotValue resources;
    private SnapshotValue milestones;
    private SnapshotValue states;
    private SnapshotValue currency;
    private SnapshotValue rate;
    private SnapshotValue hourlyPrice;
    private SnapshotValue tradeDiscount;
    private SnapshotValue budgets;
    private SnapshotValue typeCommision;
    private SnapshotValue budget;
    private SnapshotValue fixPriceShare;
    private SnapshotValue projectBudget;
    private SnapshotValue projectWorkCost;
    private SnapshotValue projectMiscCost;
    private SnapshotValue projectCostPlanning;
    private SnapshotValue currentOfferAmountNetto;
    private SnapshotValue currentOfferAmountBrutto;
    private SnapshotValue currentInvoiceAmountNetto;
    private SnapshotValue currentInvoiceAmountBrutto;
    private SnapshotValue actualCost;
    private SnapshotValue diffPlanActual;
    private SnapshotValue costCenter;
    private SnapshotValue costUnit;
    private SnapshotValue orderNumber;
    private SnapshotValue invoiceRecipients;
    private SnapshotValue probability;
    private SnapshotValue category;
    private SnapshotValue category2;
    private SnapshotValue category3;
    private SnapshotValue category4;
    private SnapshotValue category5;
    private SnapshotValue topProject;
    private SnapshotValue billedTime;
    private SnapshotValue timeToCompletion;
    private SnapshotValue link;
    private SnapshotValue note;
    private SnapshotValue fixed;
    /**
     * has() matches this field under the key "mSProjectId", with a lowercase leading m, and the
     * comparison is case-sensitive.
     */
    private SnapshotValue mSProjectId;
    private SnapshotValue mSProjectDuration;
    private SnapshotValue sortIndex;
    private SnapshotValue preventProjectPlanning;
    private SnapshotValue flatProjectAccess;
    
    /**
     * Leaves every field null, so each getNull_ method returns true, has() returns false for every
     * name, and each getter returns its fallback until a setter is called.
     */
    public ProjectSnapshot()
    {
    }
    
    /**
     * Copies each property by calling original's getter and passing the result to this class's
     * setter, so original must not be null. A property that is null on original arrives as the
     * getter's fallback value wrapped in a SnapshotValue; original's getNull_ methods are never
     * consulted. Because the setters are public and the class is not final, a subclass override of
     * a setter runs from here before the subclass's own field initializers.
     */
    public ProjectSnapshot( Project original )
    {
        setProject( original.getProject() );
        setNumber( original.getNumber() );
        setDescription( original.getDescription() );
        // The seven entity references are each read in their own try block. When original cannot
        // resolve one, DataNotFoundException skips that setter, the field stays null, and copying
        // goes on with the next property.
        try
        {
            // If the parent cannot be found, parentProject stays null. getParentProject on the
            // snapshot then returns DEFAULT_ParentProject without throwing, and
            // has("parentProject") is false.
            setParentProject( original.getParentProject() );
        }
        catch ( DataNotFoundException ex )
        {
            // ignore
        }
        // The collection, string, date, number and boolean getters declare no
        // DataNotFoundException, so they are called outside any try block. A runtime exception
        // from any of them ends the whole constructor, and no half-built snapshot is returned.
        setSubprojects( original.getSubprojects() );
        setExternal( original.getExternal() );
        try
        {
            // A missing customer does not stop the contact below from being copied, so a snapshot
            // can hold a contact while its customer field is empty.
            setCustomer( original.getCustomer() );
        }
        catch ( DataNotFoundException ex )
        {
            // ignore
        }
        try
        {
            setContact( original.getContact() );
        }
        catch ( DataNotFoundException ex )
        {
            // ignore
        }
        setProjectManagers( original.getProjectManagers() );
        setProjectTeam( original.getProjectTeam() );
        try
        {
            // A responsible entity that cannot be found leaves responsible null, exactly as if the
            // setter had never been called.
            setResponsible( original.getResponsible() );
        }
        catch ( DataNotFoundException ex )
        {
            // ignore
        }
        // Both planning dates are copied as given, and the end date is not checked against the
        // begin date, so the snapshot keeps whatever order the source had.
        setProjectBeginDatePlanning( original.getProjectBeginDatePlanning() );
        setProjectEndDatePlanning( original.getProjectEndDatePlanning() );
        // For an unset planning time on original, getProjectTimePlanning yields 0.0d, and that
        // 0.0d is what gets wrapped here rather than an empty field.
        setProjectTimePlanning( original.getProjectTimePlanning() );
        setActualTime( original.getActualTime() );
        setActive( original.getActive() );
        setLastActivityChange( original.getLastActivityChange() );
        try
        {
            // The unit is one of the resolved entity references; if original cannot find it, unit
            // remains null and getUnit later returns DEFAULT_Unit.
            setUnit( original.getUnit() );
        }
        catch ( DataNotFoundException ex )
        {
            // ignore
        }
        setPriority( original.getPriority() );
        setProcesses( original.getProcesses() );
        setJobs( original.getJobs() );
        setResources( original.getResources() );
        setMilestones( original.getMilestones() );
        setStates( original.getStates() );
        try
        {
            setCurrency( original.getCurrency() );
        }
        catch ( DataNotFoundException ex )
        {
            // ignore
        }
        // Money and rate figures are copied one by one with no recomputation; derived figures such
        // as diffPlanActual are taken as original reports them.
        setRate( original.getRate() );
        setHourlyPrice( original.getHourlyPrice() );
        setTradeDiscount( original.getTradeDiscount() );
        setBudgets( original.getBudgets() );
        setTypeCommision( original.getTypeCommision() );
        setBudget( original.getBudget() );
        setFixPriceShare( original.getFixPriceShare() );
        setProjectBudget( original.getProjectBudget() );
        setProjectWorkCost( original.getProjectWorkCost() );
        setProjectMiscCost( original.getProjectMiscCost() );
        setProjectCostPlanning( original.getProjectCostPlanning() );
        setCurrentOfferAmountNetto( original.getCurrentOfferAmountNetto() );
        setCurrentOfferAmountBrutto( original.getCurrentOfferAmountBrutto() );
        setCurrentInvoiceAmountNetto( original.getCurrentInvoiceAmountNetto() );
        setCurrentInvoiceAmountBrutto( original.getCurrentInvoiceAmountBrutto() );
        setActualCost( original.getActualCost() );
        setDiffPlanActual( original.getDiffPlanActual() );
        setCostCenter( original.getCostCenter() );
        setCostUnit( original.getCostUnit() );
        setOrderNumber( original.getOrderNumber() );
        setInvoiceRecipients( original.getInvoiceRecipients() );
        setProbability( original.getProbability() );
        setCategory( original.getCategory() );
        setCategory2( original.getCategory2() );
        setCategory3( original.getCategory3() );
        setCategory4( original.getCategory4() );
        setCategory5( original.getCategory5() );
        try
        {
            // topProject is copied on its own and is not derived from parentProject, so one can be
            // present while the other is missing.
            setTopProject( original.getTopProject() );
        }
        catch ( DataNotFoundException ex )
        {
            // ignore
        }
        setBilledTime( original.getBilledTime() );
        setTimeToCompletion( original.getTimeToCompletion() );
        setLink( original.getLink() );
        setNote( original.getNote() );
        // A boolean that is unset on original arrives as false, since getFixed falls back to
        // false, and is stored as a real false value.
        setFixed( original.getFixed() );
        setMSProjectId( original.getMSProjectId() );
        setMSProjectDuration( original.getMSProjectDuration() );
        setSortIndex( original.getSortIndex() );
        setPreventProjectPlanning( original.getPreventProjectPlanning() );
        // This is the last property in the copy sequence; a property added to the class needs its
        // own setter call here as well as a line in has().
        setFlatProjectAccess( original.getFlatProjectAccess() );
    }
    
    
    
    /**
     * Returns DEFAULT_Project while project is null or holds a null value, and otherwise the
     * stored string. For example, after setProject("P-7") it returns "P-7", and after
     * setNull_Project() it returns the default again.
     */
    @Override
    public String getProject()
    {
        if ( getNull_Project() )
        {
           return DEFAULT_Project;
        }
        return this.project.stringValue();
    }

    @Override
    public void setProject( String value )
    {
        // A null argument is still wrapped, so has("project") turns true while getNull_Project
        // still reports true.
        this.project = new SnapshotValue( value );
    }

    /**
     * The field null check comes first, and || short-circuits, so isNull() is only called on a
     * wrapper that exists.
     */
    @Override
    public boolean getNull_Project()
    {
        return ( this.project == null ) || this.project.isNull();
    }

    /**
     * Clearing sets the field itself to null rather than storing a null value, so has("project")
     * turns false and getId() falls back to DEFAULT_Project.
     */
    @Override
    public void setNull_Project()
    {
        this.project = null;
    }

    @Override
    public String getNumber()
    {
        if ( getNull_Number() )
        {
           return DEFAULT_Number;
        }
        return this.number.stringValue();
    }

    /**
     * Each call builds a new wrapper that replaces the previous one; this class does no comparison
     * with the old value and tracks no changes.
     */
    @Override
    public void setNumber( String value )
    {
        this.number = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Number()
    {
        return ( this.number == null ) || this.number.isNull();
    }

    @Override
    public void setNull_Number()
    {
        this.number = null;
    }

    @Override
    public String getDescription()
    {
        if ( getNull_Description() )
        {
           return DEFAULT_Description;
        }
        return this.description.stringValue();
    }

    @Override
    public void setDescription( String value )
    {
        this.description = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Description()
    {
        return ( this.description == null ) || this.description.isNull();
    }

    @Override
    public void setNull_Description()
    {
        this.description = null;
    }

    /**
     * Entity getters declare DataNotFoundException because the stored wrapper is resolved through
     * entityValue(). The null branch returns DEFAULT_ParentProject first, so an unset reference
     * never reaches entityValue() and cannot throw here.
     */
    @Override
    public Entity getParentProject()
    throws DataNotFoundException
    {
        if ( getNull_ParentProject() )
        {
           return DEFAULT_ParentProject;
        }
        return this.parentProject.entityValue();
    }

    /**
     * Accepts any Entity; no check of its type or of parent cycles is made here.
     */
    @Override
    public void setParentProject( Entity value )
    {
        this.parentProject = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ParentProject()
    {
        return ( this.parentProject == null ) || this.parentProject.isNull();
    }

    @Override
    public void setNull_ParentProject()
    {
        this.parentProject = null;
    }

    /**
     * Returns DEFAULT_Subprojects when unset, and otherwise the wrapper's collectionValue() as a
     * raw Collection, so callers cast the elements themselves.
     */
    @Override
    public Collection getSubprojects()
    {
        if ( getNull_Subprojects() )
        {
           return DEFAULT_Subprojects;
        }
        return this.subprojects.collectionValue();
    }

    @Override
    public void setSubprojects( Collection value )
    {
        this.subprojects = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Subprojects()
    {
        return ( this.subprojects == null ) || this.subprojects.isNull();
    }

    @Override
    public void setNull_Subprojects()
    {
        this.subprojects = null;
    }

    /**
     * The getter returns false both when external is unset and when it was set to false. After
     * setNull_External() it returns false and has("external") is false; after setExternal(false)
     * it also returns false, but has("external") is true. getNull_External tells the two apart.
     */
    @Override
    public boolean getExternal()
    {
        if ( getNull_External() )
        {
           return false;
        }
        return this.external.booleanValue();
    }

    @Override
    public void setExternal( boolean value )
    {
        this.external = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_External()
    {
        return ( this.external == null ) || this.external.isNull();
    }

    @Override
    public void setNull_External()
    {
        this.external = null;
    }

    /**
     * The cast to Customer relies on the wrapper holding what setCustomer stored, and setCustomer
     * accepts only a Customer.
     */
    @Override
    public Customer getCustomer()
    throws DataNotFoundException
    {
        if ( getNull_Customer() )
        {
           return DEFAULT_Customer;
        }
        return (Customer) this.customer.entityValue();
    }

    @Override
    public void setCustomer( Customer value )
    {
        this.customer = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Customer()
    {
        return ( this.customer == null ) || this.customer.isNull();
    }

    @Override
    public void setNull_Customer()
    {
        this.customer = null;
    }

    /**
     * Contact and customer are stored and cleared independently, so an unset contact returns
     * DEFAULT_Contact even when a customer is set.
     */
    @Override
    public Contact getContact()
    throws DataNotFoundException
    {
        if ( getNull_Contact() )
        {
           return DEFAULT_Contact;
        }
        return (Contact) this.contact.entityValue();
    }

    @Override
    public void setContact( Contact value )
    {
        this.contact = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Contact()
    {
        return ( this.contact == null ) || this.contact.isNull();
    }

    @Override
    public void setNull_Contact()
    {
        this.contact = null;
    }

    /**
     * Managers and team are separate collections. This class neither keeps a manager in the team
     * nor removes entries that appear in both.
     */
    @Override
    public Collection getProjectManagers()
    {
        if ( getNull_ProjectManagers() )
        {
           return DEFAULT_ProjectManagers;
        }
        return this.projectManagers.collectionValue();
    }

    @Override
    public void setProjectManagers( Collection value )
    {
        this.projectManagers = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectManagers()
    {
        return ( this.projectManagers == null ) || this.projectManagers.isNull();
    }

    @Override
    public void setNull_ProjectManagers()
    {
        this.projectManagers = null;
    }

    @Override
    public Collection getProjectTeam()
    {
        if ( getNull_ProjectTeam() )
        {
           return DEFAULT_ProjectTeam;
        }
        return this.projectTeam.collectionValue();
    }

    @Override
    public void setProjectTeam( Collection value )
    {
        this.projectTeam = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectTeam()
    {
        return ( this.projectTeam == null ) || this.projectTeam.isNull();
    }

    @Override
    public void setNull_ProjectTeam()
    {
        this.projectTeam = null;
    }

    /**
     * Typed as Entity rather than a concrete class, so no cast is made and whatever entityValue()
     * returns is handed back.
     */
    @Override
    public Entity getResponsible()
    throws DataNotFoundException
    {
        if ( getNull_Responsible() )
        {
           return DEFAULT_Responsible;
        }
        return this.responsible.entityValue();
    }

    @Override
    public void setResponsible( Entity value )
    {
        this.responsible = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Responsible()
    {
        return ( this.responsible == null ) || this.responsible.isNull();
    }

    @Override
    public void setNull_Responsible()
    {
        this.responsible = null;
    }

    /**
     * Read back with dateValue(), the same accessor the end date uses.
     */
    @Override
    public Date getProjectBeginDatePlanning()
    {
        if ( getNull_ProjectBeginDatePlanning() )
        {
           return DEFAULT_ProjectBeginDatePlanning;
        }
        return this.projectBeginDatePlanning.dateValue();
    }

    @Override
    public void setProjectBeginDatePlanning( Date value )
    {
        this.projectBeginDatePlanning = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectBeginDatePlanning()
    {
        return ( this.projectBeginDatePlanning == null ) || this.projectBeginDatePlanning.isNull();
    }

    @Override
    public void setNull_ProjectBeginDatePlanning()
    {
        this.projectBeginDatePlanning = null;
    }

    @Override
    public Date getProjectEndDatePlanning()
    {
        if ( getNull_ProjectEndDatePlanning() )
        {
           return DEFAULT_ProjectEndDatePlanning;
        }
        return this.projectEndDatePlanning.dateValue();
    }

    @Override
    public void setProjectEndDatePlanning( Date value )
    {
        this.projectEndDatePlanning = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectEndDatePlanning()
    {
        return ( this.projectEndDatePlanning == null ) || this.projectEndDatePlanning.isNull();
    }

    @Override
    public void setNull_ProjectEndDatePlanning()
    {
        this.projectEndDatePlanning = null;
    }

    /**
     * Numeric properties fall back to the literal 0.0d rather than a DEFAULT_ constant. After
     * setProjectTimePlanning(40.0) this returns 40.0; after setNull_ProjectTimePlanning() it
     * returns 0.0 and getNull_ProjectTimePlanning() is true.
     */
    @Override
    public double getProjectTimePlanning()
    {
        if ( getNull_ProjectTimePlanning() )
        {
           return 0.0d;
        }
        return this.projectTimePlanning.doubleValue();
    }

    @Override
    public void setProjectTimePlanning( double value )
    {
        this.projectTimePlanning = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectTimePlanning()
    {
        return ( this.projectTimePlanning == null ) || this.projectTimePlanning.isNull();
    }

    @Override
    public void setNull_ProjectTimePlanning()
    {
        this.projectTimePlanning = null;
    }

    /**
     * Actual time is stored on its own and is not summed from jobs, processes or any other
     * collection held here.
     */
    @Override
    public double getActualTime()
    {
        if ( getNull_ActualTime() )
        {
           return 0.0d;
        }
        return this.actualTime.doubleValue();
    }

    @Override
    public void setActualTime( double value )
    {
        this.actualTime = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ActualTime()
    {
        return ( this.actualTime == null ) || this.actualTime.isNull();
    }

    @Override
    public void setNull_ActualTime()
    {
        this.actualTime = null;
    }

    /**
     * Activity is held as a String, not a boolean, so it falls back to DEFAULT_Active rather than
     * false.
     */
    @Override
    public String getActive()
    {
        if ( getNull_Active() )
        {
           return DEFAULT_Active;
        }
        return this.active.stringValue();
    }

    @Override
    public void setActive( String value )
    {
        this.active = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Active()
    {
        return ( this.active == null ) || this.active.isNull();
    }

    @Override
    public void setNull_Active()
    {
        this.active = null;
    }

    @Override
    public Date getLastActivityChange()
    {
        if ( getNull_LastActivityChange() )
        {
           return DEFAULT_LastActivityChange;
        }
        // The planning dates use dateValue(), while this timestamp is read back with
        // dateTimeValue(), although both setters take a Date.
        return this.lastActivityChange.dateTimeValue();
    }

    @Override
    public void setLastActivityChange( Date value )
    {
        this.lastActivityChange = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_LastActivityChange()
    {
        return ( this.lastActivityChange == null ) || this.lastActivityChange.isNull();
    }

    @Override
    public void setNull_LastActivityChange()
    {
        this.lastActivityChange = null;
    }

    /**
     * Cast to Unit, which matches setUnit's parameter type. An unset unit returns DEFAULT_Unit
     * without resolving anything.
     */
    @Override
    public Unit getUnit()
    throws DataNotFoundException
    {
        if ( getNull_Unit() )
        {
           return DEFAULT_Unit;
        }
        return (Unit) this.unit.entityValue();
    }

    @Override
    public void setUnit( Unit value )
    {
        this.unit = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Unit()
    {
        return ( this.unit == null ) || this.unit.isNull();
    }

    @Override
    public void setNull_Unit()
    {
        this.unit = null;
    }

    /**
     * Priority is a String with its own DEFAULT_Priority fallback, and no ordering or allowed
     * range is enforced on it here.
     */
    @Override
    public String getPriority()
    {
        if ( getNull_Priority() )
        {
           return DEFAULT_Priority;
        }
        return this.priority.stringValue();
    }

    @Override
    public void setPriority( String value )
    {
        this.priority = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Priority()
    {
        return ( this.priority == null ) || this.priority.isNull();
    }

    @Override
    public void setNull_Priority()
    {
        this.priority = null;
    }

    @Override
    public Collection getProcesses()
    {
        if ( getNull_Processes() )
        {
           return DEFAULT_Processes;
        }
        return this.processes.collectionValue();
    }

    @Override
    public void setProcesses( Collection value )
    {
        this.processes = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Processes()
    {
        return ( this.processes == null ) || this.processes.isNull();
    }

    @Override
    public void setNull_Processes()
    {
        this.processes = null;
    }

    @Override
    public Collection getJobs()
    {
        if ( getNull_Jobs() )
        {
           return DEFAULT_Jobs;
        }
        return this.jobs.collectionValue();
    }

    @Override
    public void setJobs( Collection value )
    {
        this.jobs = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Jobs()
    {
        return ( this.jobs == null ) || this.jobs.isNull();
    }

    @Override
    public void setNull_Jobs()
    {
        this.jobs = null;
    }

    @Override
    public Collection getResources()
    {
        if ( getNull_Resources() )
        {
           return DEFAULT_Resources;
        }
        return this.resources.collectionValue();
    }

    @Override
    public void setResources( Collection value )
    {
        this.resources = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Resources()
    {
        return ( this.resources == null ) || this.resources.isNull();
    }

    @Override
    public void setNull_Resources()
    {
        this.resources = null;
    }

    @Override
    public Collection getMilestones()
    {
        if ( getNull_Milestones() )
        {
           return DEFAULT_Milestones;
        }
        return this.milestones.collectionValue();
    }

    @Override
    public void setMilestones( Collection value )
    {
        this.milestones = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Milestones()
    {
        return ( this.milestones == null ) || this.milestones.isNull();
    }

    @Override
    public void setNull_Milestones()
    {
        this.milestones = null;
    }

    /**
     * Like the other collection properties, states is replaced as a whole by its setter. The class
     * has no methods to add or remove single elements.
     */
    @Override
    public Collection getStates()
    {
        if ( getNull_States() )
        {
           return DEFAULT_States;
        }
        return this.states.collectionValue();
    }

    @Override
    public void setStates( Collection value )
    {
        this.states = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_States()
    {
        return ( this.states == null ) || this.states.isNull();
    }

    @Override
    public void setNull_States()
    {
        this.states = null;
    }

    /**
     * A snapshot copied from a source whose currency could not be found keeps currency null, so
     * this returns DEFAULT_Currency.
     */
    @Override
    public Currency getCurrency()
    throws DataNotFoundException
    {
        if ( getNull_Currency() )
        {
           return DEFAULT_Currency;
        }
        return (Currency) this.currency.entityValue();
    }

    @Override
    public void setCurrency( Currency value )
    {
        this.currency = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Currency()
    {
        return ( this.currency == null ) || this.currency.isNull();
    }

    @Override
    public void setNull_Currency()
    {
        this.currency = null;
    }

    /**
     * Rate, hourlyPrice and tradeDiscount are stored independently. No price is derived from rate
     * and discount in this class, so callers that combine them must do so themselves.
     */
    @Override
    public double getRate()
    {
        if ( getNull_Rate() )
        {
           return 0.0d;
        }
        return this.rate.doubleValue();
    }

    @Override
    public void setRate( double value )
    {
        this.rate = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Rate()
    {
        return ( this.rate == null ) || this.rate.isNull();
    }

    @Override
    public void setNull_Rate()
    {
        this.rate = null;
    }

    @Override
    public double getHourlyPrice()
    {
        if ( getNull_HourlyPrice() )
        {
           return 0.0d;
        }
        return this.hourlyPrice.doubleValue();
    }

    @Override
    public void setHourlyPrice( double value )
    {
        this.hourlyPrice = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_HourlyPrice()
    {
        return ( this.hourlyPrice == null ) || this.hourlyPrice.isNull();
    }

    @Override
    public void setNull_HourlyPrice()
    {
        this.hourlyPrice = null;
    }

    @Override
    public double getTradeDiscount()
    {
        if ( getNull_TradeDiscount() )
        {
           return 0.0d;
        }
        return this.tradeDiscount.doubleValue();
    }

    @Override
    public void setTradeDiscount( double value )
    {
        this.tradeDiscount = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_TradeDiscount()
    {
        return ( this.tradeDiscount == null ) || this.tradeDiscount.isNull();
    }

    @Override
    public void setNull_TradeDiscount()
    {
        this.tradeDiscount = null;
    }

    /**
     * budgets is a collection, while budget below is a single double. The two are stored
     * separately, and neither is summed into the other.
     */
    @Override
    public Collection getBudgets()
    {
        if ( getNull_Budgets() )
        {
           return DEFAULT_Budgets;
        }
        return this.budgets.collectionValue();
    }

    @Override
    public void setBudgets( Collection value )
    {
        this.budgets = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Budgets()
    {
        return ( this.budgets == null ) || this.budgets.isNull();
    }

    @Override
    public void setNull_Budgets()
    {
        this.budgets = null;
    }

    /**
     * The has() key is "typeCommision", spelled exactly as the field.
     */
    @Override
    public String getTypeCommision()
    {
        if ( getNull_TypeCommision() )
        {
           return DEFAULT_TypeCommision;
        }
        return this.typeCommision.stringValue();
    }

    @Override
    public void setTypeCommision( String value )
    {
        this.typeCommision = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_TypeCommision()
    {
        return ( this.typeCommision == null ) || this.typeCommision.isNull();
    }

    @Override
    public void setNull_TypeCommision()
    {
        this.typeCommision = null;
    }

    @Override
    public double getBudget()
    {
        if ( getNull_Budget() )
        {
           return 0.0d;
        }
        return this.budget.doubleValue();
    }

    @Override
    public void setBudget( double value )
    {
        this.budget = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Budget()
    {
        return ( this.budget == null ) || this.budget.isNull();
    }

    @Override
    public void setNull_Budget()
    {
        this.budget = null;
    }

    /**
     * The fix price share is stored with no range check, so any double passed to the setter,
     * including a negative one, is returned as given.
     */
    @Override
    public double getFixPriceShare()
    {
        if ( getNull_FixPriceShare() )
        {
           return 0.0d;
        }
        return this.fixPriceShare.doubleValue();
    }

    @Override
    public void setFixPriceShare( double value )
    {
        this.fixPriceShare = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_FixPriceShare()
    {
        return ( this.fixPriceShare == null ) || this.fixPriceShare.isNull();
    }

    @Override
    public void setNull_FixPriceShare()
    {
        this.fixPriceShare = null;
    }

    /**
     * projectBudget, projectWorkCost, projectMiscCost and projectCostPlanning are four independent
     * stored doubles; the cost planning is not computed from work and misc cost here.
     */
    @Override
    public double getProjectBudget()
    {
        if ( getNull_ProjectBudget() )
        {
           return 0.0d;
        }
        return this.projectBudget.doubleValue();
    }

    @Override
    public void setProjectBudget( double value )
    {
        this.projectBudget = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectBudget()
    {
        return ( this.projectBudget == null ) || this.projectBudget.isNull();
    }

    @Override
    public void setNull_ProjectBudget()
    {
        this.projectBudget = null;
    }

    @Override
    public double getProjectWorkCost()
    {
        if ( getNull_ProjectWorkCost() )
        {
           return 0.0d;
        }
        return this.projectWorkCost.doubleValue();
    }

    @Override
    public void setProjectWorkCost( double value )
    {
        this.projectWorkCost = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectWorkCost()
    {
        return ( this.projectWorkCost == null ) || this.projectWorkCost.isNull();
    }

    @Override
    public void setNull_ProjectWorkCost()
    {
        this.projectWorkCost = null;
    }

    @Override
    public double getProjectMiscCost()
    {
        if ( getNull_ProjectMiscCost() )
        {
           return 0.0d;
        }
        return this.projectMiscCost.doubleValue();
    }

    @Override
    public void setProjectMiscCost( double value )
    {
        this.projectMiscCost = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectMiscCost()
    {
        return ( this.projectMiscCost == null ) || this.projectMiscCost.isNull();
    }

    @Override
    public void setNull_ProjectMiscCost()
    {
        this.projectMiscCost = null;
    }

    @Override
    public double getProjectCostPlanning()
    {
        if ( getNull_ProjectCostPlanning() )
        {
           return 0.0d;
        }
        return this.projectCostPlanning.doubleValue();
    }

    @Override
    public void setProjectCostPlanning( double value )
    {
        this.projectCostPlanning = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ProjectCostPlanning()
    {
        return ( this.projectCostPlanning == null ) || this.projectCostPlanning.isNull();
    }

    @Override
    public void setNull_ProjectCostPlanning()
    {
        this.projectCostPlanning = null;
    }

    /**
     * Net and gross amounts for offers and invoices are separate fields, and no tax factor links
     * them in this class.
     */
    @Override
    public double getCurrentOfferAmountNetto()
    {
        if ( getNull_CurrentOfferAmountNetto() )
        {
           return 0.0d;
        }
        return this.currentOfferAmountNetto.doubleValue();
    }

    @Override
    public void setCurrentOfferAmountNetto( double value )
    {
        this.currentOfferAmountNetto = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_CurrentOfferAmountNetto()
    {
        return ( this.currentOfferAmountNetto == null ) || this.currentOfferAmountNetto.isNull();
    }

    @Override
    public void setNull_CurrentOfferAmountNetto()
    {
        this.currentOfferAmountNetto = null;
    }

    @Override
    public double getCurrentOfferAmountBrutto()
    {
        if ( getNull_CurrentOfferAmountBrutto() )
        {
           return 0.0d;
        }
        return this.currentOfferAmountBrutto.doubleValue();
    }

    @Override
    public void setCurrentOfferAmountBrutto( double value )
    {
        this.currentOfferAmountBrutto = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_CurrentOfferAmountBrutto()
    {
        return ( this.currentOfferAmountBrutto == null ) || this.currentOfferAmountBrutto.isNull();
    }

    @Override
    public void setNull_CurrentOfferAmountBrutto()
    {
        this.currentOfferAmountBrutto = null;
    }

    @Override
    public double getCurrentInvoiceAmountNetto()
    {
        if ( getNull_CurrentInvoiceAmountNetto() )
        {
           return 0.0d;
        }
        return this.currentInvoiceAmountNetto.doubleValue();
    }

    @Override
    public void setCurrentInvoiceAmountNetto( double value )
    {
        this.currentInvoiceAmountNetto = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_CurrentInvoiceAmountNetto()
    {
        return ( this.currentInvoiceAmountNetto == null ) || this.currentInvoiceAmountNetto.isNull();
    }

    @Override
    public void setNull_CurrentInvoiceAmountNetto()
    {
        this.currentInvoiceAmountNetto = null;
    }

    @Override
    public double getCurrentInvoiceAmountBrutto()
    {
        if ( getNull_CurrentInvoiceAmountBrutto() )
        {
           return 0.0d;
        }
        return this.currentInvoiceAmountBrutto.doubleValue();
    }

    @Override
    public void setCurrentInvoiceAmountBrutto( double value )
    {
        this.currentInvoiceAmountBrutto = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_CurrentInvoiceAmountBrutto()
    {
        return ( this.currentInvoiceAmountBrutto == null ) || this.currentInvoiceAmountBrutto.isNull();
    }

    @Override
    public void setNull_CurrentInvoiceAmountBrutto()
    {
        this.currentInvoiceAmountBrutto = null;
    }

    /**
     * Actual cost is only stored. Setting it does not change diffPlanActual or any other figure.
     */
    @Override
    public double getActualCost()
    {
        if ( getNull_ActualCost() )
        {
           return 0.0d;
        }
        return this.actualCost.doubleValue();
    }

    @Override
    public void setActualCost( double value )
    {
        this.actualCost = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_ActualCost()
    {
        return ( this.actualCost == null ) || this.actualCost.isNull();
    }

    @Override
    public void setNull_ActualCost()
    {
        this.actualCost = null;
    }

    /**
     * Returns the stored difference as copied or set. With projectCostPlanning 1000.0 and
     * actualCost 1200.0, it still returns whatever went into setDiffPlanActual, not -200.0 or
     * 200.0, because nothing recomputes it.
     */
    @Override
    public double getDiffPlanActual()
    {
        if ( getNull_DiffPlanActual() )
        {
           return 0.0d;
        }
        return this.diffPlanActual.doubleValue();
    }

    @Override
    public void setDiffPlanActual( double value )
    {
        this.diffPlanActual = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_DiffPlanActual()
    {
        return ( this.diffPlanActual == null ) || this.diffPlanActual.isNull();
    }

    @Override
    public void setNull_DiffPlanActual()
    {
        this.diffPlanActual = null;
    }

    /**
     * Cost center, cost unit and order number are plain strings with their own DEFAULT_ fallbacks,
     * and no matching record is looked up.
     */
    @Override
    public String getCostCenter()
    {
        if ( getNull_CostCenter() )
        {
           return DEFAULT_CostCenter;
        }
        return this.costCenter.stringValue();
    }

    @Override
    public void setCostCenter( String value )
    {
        this.costCenter = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_CostCenter()
    {
        return ( this.costCenter == null ) || this.costCenter.isNull();
    }

    @Override
    public void setNull_CostCenter()
    {
        this.costCenter = null;
    }

    @Override
    public String getCostUnit()
    {
        if ( getNull_CostUnit() )
        {
           return DEFAULT_CostUnit;
        }
        return this.costUnit.stringValue();
    }

    @Override
    public void setCostUnit( String value )
    {
        this.costUnit = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_CostUnit()
    {
        return ( this.costUnit == null ) || this.costUnit.isNull();
    }

    @Override
    public void setNull_CostUnit()
    {
        this.costUnit = null;
    }

    @Override
    public String getOrderNumber()
    {
        if ( getNull_OrderNumber() )
        {
           return DEFAULT_OrderNumber;
        }
        return this.orderNumber.stringValue();
    }

    @Override
    public void setOrderNumber( String value )
    {
        this.orderNumber = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_OrderNumber()
    {
        return ( this.orderNumber == null ) || this.orderNumber.isNull();
    }

    @Override
    public void setNull_OrderNumber()
    {
        this.orderNumber = null;
    }

    /**
     * Invoice recipients form a collection property, so an unset value yields
     * DEFAULT_InvoiceRecipients rather than null.
     */
    @Override
    public Collection getInvoiceRecipients()
    {
        if ( getNull_InvoiceRecipients() )
        {
           return DEFAULT_InvoiceRecipients;
        }
        return this.invoiceRecipients.collectionValue();
    }

    @Override
    public void setInvoiceRecipients( Collection value )
    {
        this.invoiceRecipients = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_InvoiceRecipients()
    {
        return ( this.invoiceRecipients == null ) || this.invoiceRecipients.isNull();
    }

    @Override
    public void setNull_InvoiceRecipients()
    {
        this.invoiceRecipients = null;
    }

    /**
     * Stored as a double with no range check, so a value such as 150.0 is kept as given; an unset
     * value reads as 0.0d.
     */
    @Override
    public double getProbability()
    {
        if ( getNull_Probability() )
        {
           return 0.0d;
        }
        return this.probability.doubleValue();
    }

    @Override
    public void setProbability( double value )
    {
        this.probability = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Probability()
    {
        return ( this.probability == null ) || this.probability.isNull();
    }

    @Override
    public void setNull_Probability()
    {
        this.probability = null;
    }

    /**
     * The five category fields share one pattern but have separate fields and has() keys:
     * "category" for the first and "category2" to "category5" for the rest.
     */
    @Override
    public String getCategory()
    {
        if ( getNull_Category() )
        {
           return DEFAULT_Category;
        }
        return this.category.stringValue();
    }

    @Override
    public void setCategory( String value )
    {
        this.category = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Category()
    {
        return ( this.category == null ) || this.category.isNull();
    }

    @Override
    public void setNull_Category()
    {
        this.category = null;
    }

    @Override
    public String getCategory2()
    {
        if ( getNull_Category2() )
        {
           return DEFAULT_Category2;
        }
        return this.category2.stringValue();
    }

    @Override
    public void setCategory2( String value )
    {
        this.category2 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Category2()
    {
        return ( this.category2 == null ) || this.category2.isNull();
    }

    @Override
    public void setNull_Category2()
    {
        this.category2 = null;
    }

    @Override
    public String getCategory3()
    {
        if ( getNull_Category3() )
        {
           return DEFAULT_Category3;
        }
        return this.category3.stringValue();
    }

    @Override
    public void setCategory3( String value )
    {
        this.category3 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Category3()
    {
        return ( this.category3 == null ) || this.category3.isNull();
    }

    @Override
    public void setNull_Category3()
    {
        this.category3 = null;
    }

    @Override
    public String getCategory4()
    {
        if ( getNull_Category4() )
        {
           return DEFAULT_Category4;
        }
        return this.category4.stringValue();
    }

    @Override
    public void setCategory4( String value )
    {
        this.category4 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Category4()
    {
        return ( this.category4 == null ) || this.category4.isNull();
    }

    @Override
    public void setNull_Category4()
    {
        this.category4 = null;
    }

    @Override
    public String getCategory5()
    {
        if ( getNull_Category5() )
        {
           return DEFAULT_Category5;
        }
        return this.category5.stringValue();
    }

    @Override
    public void setCategory5( String value )
    {
        this.category5 = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Category5()
    {
        return ( this.category5 == null ) || this.category5.isNull();
    }

    @Override
    public void setNull_Category5()
    {
        this.category5 = null;
    }

    /**
     * Stored independently of parentProject; setting one does not update the other, so a snapshot
     * can report a top project that no chain of parent links reaches.
     */
    @Override
    public Entity getTopProject()
    throws DataNotFoundException
    {
        if ( getNull_TopProject() )
        {
           return DEFAULT_TopProject;
        }
        return this.topProject.entityValue();
    }

    @Override
    public void setTopProject( Entity value )
    {
        this.topProject = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_TopProject()
    {
        return ( this.topProject == null ) || this.topProject.isNull();
    }

    @Override
    public void setNull_TopProject()
    {
        this.topProject = null;
    }

    @Override
    public double getBilledTime()
    {
        if ( getNull_BilledTime() )
        {
           return 0.0d;
        }
        return this.billedTime.doubleValue();
    }

    @Override
    public void setBilledTime( double value )
    {
        this.billedTime = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_BilledTime()
    {
        return ( this.billedTime == null ) || this.billedTime.isNull();
    }

    @Override
    public void setNull_BilledTime()
    {
        this.billedTime = null;
    }

    /**
     * Stored rather than derived from projectTimePlanning and actualTime. With planning 40.0 and
     * actual 30.0, it returns only what setTimeToCompletion received, or 0.0d when unset.
     */
    @Override
    public double getTimeToCompletion()
    {
        if ( getNull_TimeToCompletion() )
        {
           return 0.0d;
        }
        return this.timeToCompletion.doubleValue();
    }

    @Override
    public void setTimeToCompletion( double value )
    {
        this.timeToCompletion = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_TimeToCompletion()
    {
        return ( this.timeToCompletion == null ) || this.timeToCompletion.isNull();
    }

    @Override
    public void setNull_TimeToCompletion()
    {
        this.timeToCompletion = null;
    }

    /**
     * Link is a collection property, so it falls back to DEFAULT_Link rather than a string
     * default.
     */
    @Override
    public Collection getLink()
    {
        if ( getNull_Link() )
        {
           return DEFAULT_Link;
        }
        return this.link.collectionValue();
    }

    @Override
    public void setLink( Collection value )
    {
        this.link = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Link()
    {
        return ( this.link == null ) || this.link.isNull();
    }

    @Override
    public void setNull_Link()
    {
        this.link = null;
    }

    @Override
    public String getNote()
    {
        if ( getNull_Note() )
        {
           return DEFAULT_Note;
        }
        return this.note.stringValue();
    }

    @Override
    public void setNote( String value )
    {
        this.note = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Note()
    {
        return ( this.note == null ) || this.note.isNull();
    }

    @Override
    public void setNull_Note()
    {
        this.note = null;
    }

    /**
     * As with external, an unset value and false read the same here; only getNull_Fixed separates
     * them.
     */
    @Override
    public boolean getFixed()
    {
        if ( getNull_Fixed() )
        {
           return false;
        }
        return this.fixed.booleanValue();
    }

    @Override
    public void setFixed( boolean value )
    {
        this.fixed = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_Fixed()
    {
        return ( this.fixed == null ) || this.fixed.isNull();
    }

    @Override
    public void setNull_Fixed()
    {
        this.fixed = null;
    }

    @Override
    public String getMSProjectId()
    {
        if ( getNull_MSProjectId() )
        {
           return DEFAULT_MSProjectId;
        }
        return this.mSProjectId.stringValue();
    }

    @Override
    public void setMSProjectId( String value )
    {
        this.mSProjectId = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_MSProjectId()
    {
        return ( this.mSProjectId == null ) || this.mSProjectId.isNull();
    }

    @Override
    public void setNull_MSProjectId()
    {
        this.mSProjectId = null;
    }

    /**
     * The duration is a stored double that is independent of the planning dates; nothing here
     * computes it from begin and end.
     */
    @Override
    public double getMSProjectDuration()
    {
        if ( getNull_MSProjectDuration() )
        {
           return 0.0d;
        }
        return this.mSProjectDuration.doubleValue();
    }

    @Override
    public void setMSProjectDuration( double value )
    {
        this.mSProjectDuration = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_MSProjectDuration()
    {
        return ( this.mSProjectDuration == null ) || this.mSProjectDuration.isNull();
    }

    @Override
    public void setNull_MSProjectDuration()
    {
        this.mSProjectDuration = null;
    }

    /**
     * Kept as a String, so ordering by plain String comparison is textual: "10" sorts before "9".
     */
    @Override
    public String getSortIndex()
    {
        if ( getNull_SortIndex() )
        {
           return DEFAULT_SortIndex;
        }
        return this.sortIndex.stringValue();
    }

    @Override
    public void setSortIndex( String value )
    {
        this.sortIndex = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_SortIndex()
    {
        return ( this.sortIndex == null ) || this.sortIndex.isNull();
    }

    @Override
    public void setNull_SortIndex()
    {
        this.sortIndex = null;
    }

    /**
     * This class only stores the flag and never consults it, so setting it does not block the
     * planning setters above.
     */
    @Override
    public boolean getPreventProjectPlanning()
    {
        if ( getNull_PreventProjectPlanning() )
        {
           return false;
        }
        return this.preventProjectPlanning.booleanValue();
    }

    @Override
    public void setPreventProjectPlanning( boolean value )
    {
        this.preventProjectPlanning = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_PreventProjectPlanning()
    {
        return ( this.preventProjectPlanning == null ) || this.preventProjectPlanning.isNull();
    }

    @Override
    public void setNull_PreventProjectPlanning()
    {
        this.preventProjectPlanning = null;
    }

    /**
     * Also only stored; getReadAllowed and getUpdateAllowed below return fixed values whatever
     * this flag holds.
     */
    @Override
    public boolean getFlatProjectAccess()
    {
        if ( getNull_FlatProjectAccess() )
        {
           return false;
        }
        return this.flatProjectAccess.booleanValue();
    }

    @Override
    public void setFlatProjectAccess( boolean value )
    {
        this.flatProjectAccess = new SnapshotValue( value );
    }

    @Override
    public boolean getNull_FlatProjectAccess()
    {
        return ( this.flatProjectAccess == null ) || this.flatProjectAccess.isNull();
    }

    @Override
    public void setNull_FlatProjectAccess()
    {
        this.flatProjectAccess = null;
    }

    /**
     * The id is the project string, so getId() returns DEFAULT_Project while project is unset. For
     * example, setId("A1") followed by getId() gives "A1".
     */
    @Override
    public String getId()
    {
        return getProject();
    }

    /**
     * Writes the same field as setProject, so a later setProject replaces the id and
     * setNull_Project clears it.
     */
    public void setId( String value )
    {
        setProject( value );
    }

    /**
     * Compares field against each known name in turn with the case-sensitive String.equals, at
     * most 63 times. field must not be null, since field.equals would throw NullPointerException.
     * "Project" or "MSProjectId" both return false.
     */
    @Override
    public boolean	has( String field )
    {
        // Returns false when the field has never been set or was cleared with setNull_; a field
        // set to a null value holds a SnapshotValue and yields true here.
        if ( field.equals( "project" ) ) return this.project != null;
        if ( field.equals( "number" ) ) return this.number != null;
        if ( field.equals( "description" ) ) return this.description != null;
        if ( field.equals( "parentProject" ) ) return this.parentProject != null;
        if ( field.equals( "subprojects" ) ) return this.subprojects != null;
        if ( field.equals( "external" ) ) return this.external != null;
        if ( field.equals( "customer" ) ) return this.customer != null;
        if ( field.equals( "contact" ) ) return this.contact != null;
        if ( field.equals( "projectManagers" ) ) return this.projectManagers != null;
        if ( field.equals( "projectTeam" ) ) return this.projectTeam != null;
        if ( field.equals( "responsible" ) ) return this.responsible != null;
        if ( field.equals( "projectBeginDatePlanning" ) ) return this.projectBeginDatePlanning != null;
        if ( field.equals( "projectEndDatePlanning" ) ) return this.projectEndDatePlanning != null;
        if ( field.equals( "projectTimePlanning" ) ) return this.projectTimePlanning != null;
        if ( field.equals( "actualTime" ) ) return this.actualTime != null;
        if ( field.equals( "active" ) ) return this.active != null;
        if ( field.equals( "lastActivityChange" ) ) return this.lastActivityChange != null;
        if ( field.equals( "unit" ) ) return this.unit != null;
        if ( field.equals( "priority" ) ) return this.priority != null;
        if ( field.equals( "processes" ) ) return this.processes != null;
        if ( field.equals( "jobs" ) ) return this.jobs != null;
        if ( field.equals( "resources" ) ) return this.resources != null;
        if ( field.equals( "milestones" ) ) return this.milestones != null;
        if ( field.equals( "states" ) ) return this.states != null;
        if ( field.equals( "currency" ) ) return this.currency != null;
        if ( field.equals( "rate" ) ) return this.rate != null;
        if ( field.equals( "hourlyPrice" ) ) return this.hourlyPrice != null;
        if ( field.equals( "tradeDiscount" ) ) return this.tradeDiscount != null;
        if ( field.equals( "budgets" ) ) return this.budgets != null;
        if ( field.equals( "typeCommision" ) ) return this.typeCommision != null;
        if ( field.equals( "budget" ) ) return this.budget != null;
        if ( field.equals( "fixPriceShare" ) ) return this.fixPriceShare != null;
        if ( field.equals( "projectBudget" ) ) return this.projectBudget != null;
        if ( field.equals( "projectWorkCost" ) ) return this.projectWorkCost != null;
        if ( field.equals( "projectMiscCost" ) ) return this.projectMiscCost != null;
        if ( field.equals( "projectCostPlanning" ) ) return this.projectCostPlanning != null;
        if ( field.equals( "currentOfferAmountNetto" ) ) return this.currentOfferAmountNetto != null;
        if ( field.equals( "currentOfferAmountBrutto" ) ) return this.currentOfferAmountBrutto != null;
        if ( field.equals( "currentInvoiceAmountNetto" ) ) return this.currentInvoiceAmountNetto != null;
        if ( field.equals( "currentInvoiceAmountBrutto" ) ) return this.currentInvoiceAmountBrutto != null;
        if ( field.equals( "actualCost" ) ) return this.actualCost != null;
        if ( field.equals( "diffPlanActual" ) ) return this.diffPlanActual != null;
        if ( field.equals( "costCenter" ) ) return this.costCenter != null;
        if ( field.equals( "costUnit" ) ) return this.costUnit != null;
        if ( field.equals( "orderNumber" ) ) return this.orderNumber != null;
        if ( field.equals( "invoiceRecipients" ) ) return this.invoiceRecipients != null;
        if ( field.equals( "probability" ) ) return this.probability != null;
        if ( field.equals( "category" ) ) return this.category != null;
        if ( field.equals( "category2" ) ) return this.category2 != null;
        if ( field.equals( "category3" ) ) return this.category3 != null;
        if ( field.equals( "category4" ) ) return this.category4 != null;
        if ( field.equals( "category5" ) ) return this.category5 != null;
        if ( field.equals( "topProject" ) ) return this.topProject != null;
        if ( field.equals( "billedTime" ) ) return this.billedTime != null;
        if ( field.equals( "timeToCompletion" ) ) return this.timeToCompletion != null;
        if ( field.equals( "link" ) ) return this.link != null;
        if ( field.equals( "note" ) ) return this.note != null;
        if ( field.equals( "fixed" ) ) return this.fixed != null;
        if ( field.equals( "mSProjectId" ) ) return this.mSProjectId != null;
        if ( field.equals( "mSProjectDuration" ) ) return this.mSProjectDuration != null;
        if ( field.equals( "sortIndex" ) ) return this.sortIndex != null;
        if ( field.equals( "preventProjectPlanning" ) ) return this.preventProjectPlanning != null;
        if ( field.equals( "flatProjectAccess" ) ) return this.flatProjectAccess != null;
        // Any field name not listed above, including a misspelled one, yields false, the same
        // answer as for an unset field, so a new field must be added both here and to
        // the copy constructor.
        return false;
    }

    /**
     * Returns null, so callers that dispatch on entity type need a separate path for a snapshot.
     */
    @Override
    public EntityType getEntityType()
    {
        return null;
    }

    /**
     * No realm is attached to a snapshot; this always returns null.
     */
    @Override
    public EntityRealm getRealm()
    {
        return null;
    }

    /**
     * Returns null rather than a DocumentValidity, so no validation runs for a snapshot and
     * callers must check the result for null.
     */
    @Override
    public DocumentValidity checkValid()
    {
        return null;
    }

    /**
     * Does nothing: values set on a snapshot are never written to a datastore by this call, and
     * neither declared exception is thrown from here.
     */
    @Override
    public void save()
    throws ApplicationException, DatastoreException
    {
    }

    /**
     * The hints are ignored; this behaves like save().
     */
    @Override
    public void save( UpdateHints updateHints )
    throws ApplicationException, DatastoreException
    {
    }

    /**
     * Does nothing, in line with getRemoveAllowed() returning false.
     */
    @Override
    public void remove()
    throws ApplicationException, DatastoreException
    {
    }

    @Override
    public boolean getRemoveAllowed()
    {
        return false;
    }

    /**
     * Reports true, so editing code may call the setters; the changes stay in this object because
     * save() is empty.
     */
    @Override
    public boolean getUpdateAllowed()
    {
        return true;
    }

    /**
     * Returns null for both values of includeType, so callers that display captions must supply
     * their own text.
     */
    @Override
    public String getCaption( boolean includeType )
    {
        return null;
    }

    /**
     * Does nothing, so values are never refreshed from the source; a fresh copy needs new
     * ProjectSnapshot(original).
     */
    @Override
    public void reload()
    throws DatastoreException
    {
    }

    /**
     * The parameter type is Entity, so this overloads rather than overrides equals(Object). A call
     * whose argument is statically an Entity returns false, even for this same object, while a
     * call through Object resolves to the inherited equals.
     */
    public boolean equals( Entity entity )
    {
        return false;
    }

    /**
     * Always false, whichever fields have been set.
     */
    public boolean isPersistent()
    {
        return false;
    }

    /**
     * Reading is always reported as allowed, whatever flatProjectAccess or the access rights hold.
     */
    @Override
    public boolean getReadAllowed()
    {
        return true;
    }

    /**
     * No view is built for a snapshot; callers receive null for every application.
     */
    @Override
    public View createView( Application application )
    {
        return null;
    }

    @Override
    public IndividualAccessRights getIndividualAccessRights()
    {
        return null;
    }

    /**
     * The argument is discarded, so getIndividualAccessRights above still returns null afterwards.
     */
    @Override
    public void setIndividualAccessRights( IndividualAccessRights individualAccessRights )
    {
    }

    /**
     * Always false, which matches setIndividualAccessRights storing nothing.
     */
    @Override
    public boolean rightsHaveChanged()
    {
        return false;
    }

}
