/*
 * Implements the Project entity as a typed view over a keyed data store. Every property is read
 * and written through the inherited data object under a fixed string key, with no computation or
 * validation in between. The four constructors differ only in where that data object comes from,
 * and all of them tag the entity with PMKernelEntityRealmType.PROJECT and the label "Project".
 * Each property has four methods: a typed getter, a setter, a null test and a null marker, and all
 * four must use the same key string. References to other entities are read through entityValue and
 * some are cast to a specific interface, while list-like properties pass through as raw Collection
 * values. The identifier is not stored separately: getId and setId delegate to the Project
 * property.
 */
package de.norvovex.pmkernel2.entities.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.pmkernel2.entities.Contact;
import de.norvovex.pmkernel2.entities.Currency;
import de.norvovex.pmkernel2.entities.Customer;
import de.norvovex.pmkernel2.entities.PMKernelEntityRealmType;
import de.norvovex.pmkernel2.entities.Project;
import de.norvovex.pmkernel2.entities.Unit;

import java.util.Collection;
import java.util.Date;

/**
 * Declares no fields of its own. Every value read or written here goes through the inherited data
 * object that the constructors hand to AbstractEntityImpl, so a key string typed differently in
 * one accessor would silently address a separate entry.
 */
public class ProjectImpl extends AbstractEntityImpl implements Project {

	/**
	 * Passes the given NamedDataSupport straight to the superclass. No null check happens here, so
	 * a null data argument reaches AbstractEntityImpl unchanged.
	 */
	public ProjectImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, PMKernelEntityRealmType.PROJECT, data, "Project" );
	}

	/**
	 * Adapts a stored Document by wrapping it in DocumentNamedDataSupport. The realm is cast to
	 * AbstractEntityRealm while the arguments are evaluated, so any other EntityRealm
	 * implementation fails with ClassCastException before the superclass constructor runs.
	 */
	public ProjectImpl( EntityRealm realm, Document doc ) {
		super( realm, PMKernelEntityRealmType.PROJECT, new DocumentNamedDataSupport( ( AbstractEntityRealm ) realm, doc ), "Project" );
	}

	/**
	 * Starts a project over a fresh, empty SimpleNamedDataSupport. Until setters are called, each
	 * getter returns whatever that store yields for an absent key.
	 */
	public ProjectImpl( EntityRealm realm ) {
		super( realm, PMKernelEntityRealmType.PROJECT, new SimpleNamedDataSupport(), "Project" );
	}

	/**
	 * Takes the data object from another entity through e.getData(), whatever that entity's type,
	 * so an existing entity can be viewed as a Project. A null e throws NullPointerException on
	 * the getData() call.
	 */
	public ProjectImpl( EntityRealm realm, AbstractEntityImpl e ) {
		super( realm, PMKernelEntityRealmType.PROJECT, e.getData(), "Project" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getProject() {
		// This key doubles as the identifier: getId and setId at the end of the class read and
		// write this same entry, so renaming the key here also changes where the id lives.
		return data.stringValue( "Project" );
	}

	public void setProject( String v ) {
		// For example, after setProject("P-7") a call to getId() reads the same "Project" entry
		// through stringValue, so the two methods never disagree.
		data.setValue( "Project", v );
	}

	public boolean getNull_Project() {
		// The null state is kept by the store, not derived here by comparing getProject() with
		// null; the matching marker is set by setNull_Project below.
		return data.getNull( "Project" );
	}

	public void setNull_Project() {
		// Marks the entry null through the store's own setNull, which is the state that
		// getNull_Project later reports.
		data.setNull( "Project" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getNumber() {
		// Number is a plain string entry like Project, but it is not the identifier; nothing here
		// checks its format or uniqueness.
		return data.stringValue( "Number" );
	}

	public void setNumber( String v ) {
		data.setValue( "Number", v );
	}

	public boolean getNull_Number() {
		return data.getNull( "Number" );
	}

	public void setNull_Number() {
		data.setNull( "Number" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		return data.stringValue( "Description" );
	}

	public void setDescription( String v ) {
		data.setValue( "Description", v );
	}

	public boolean getNull_Description() {
		return data.getNull( "Description" );
	}

	public void setNull_Description() {
		data.setNull( "Description" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Entity getParentProject() throws DataNotFoundException {
		// Returned as a plain Entity with no cast, so callers must check the concrete type
		// themselves. The DataNotFoundException declared by entityValue is passed on unchanged.
		return data.entityValue( "ParentProject" );
	}

	public void setParentProject( Entity v ) {
		// Accepts any Entity; no type check is made here, so the stored reference is whatever the
		// caller passed.
		data.setValue( "ParentProject", v );
	}

	public boolean getNull_ParentProject() {
		return data.getNull( "ParentProject" );
	}

	public void setNull_ParentProject() {
		data.setNull( "ParentProject" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getSubprojects() {
		// Returned as a raw Collection straight from collectionValue. Its element type, and
		// whether edits to the returned collection reach the store, are decided by the data
		// support and not by this class.
		return data.collectionValue( "Subprojects" );
	}

	public void setSubprojects( Collection v ) {
		// Replaces the whole Subprojects entry with v. The ParentProject entries of the listed
		// projects are not touched, so both sides of the relation have to be kept in step by the
		// caller.
		data.setValue( "Subprojects", v );
	}

	public boolean getNull_Subprojects() {
		return data.getNull( "Subprojects" );
	}

	public void setNull_Subprojects() {
		data.setNull( "Subprojects" );
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean getExternal() {
		// A boolean primitive cannot be null, so getNull_External is the only way to tell an unset
		// flag from false. The same holds for Fixed, PreventProjectPlanning and FlatProjectAccess.
		return data.booleanValue( "External" );
	}

	public void setExternal( boolean v ) {
		data.setValue( "External", v );
	}

	public boolean getNull_External() {
		return data.getNull( "External" );
	}

	public void setNull_External() {
		data.setNull( "External" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Customer getCustomer() throws DataNotFoundException {
		// The stored entity is cast to Customer. If the entry holds another kind of entity, the
		// cast throws ClassCastException here rather than in the store.
		return ( Customer ) data.entityValue( "Customer" );
	}

	public void setCustomer( Customer v ) {
		// Typed as Customer, so storing through this setter keeps the cast in getCustomer valid;
		// Contact, Unit and Currency follow the same pattern.
		data.setValue( "Customer", v );
	}

	public boolean getNull_Customer() {
		return data.getNull( "Customer" );
	}

	public void setNull_Customer() {
		data.setNull( "Customer" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Contact getContact() throws DataNotFoundException {
		// Cast to Contact with the same ClassCastException risk as getCustomer if the entry was
		// filled through a path other than setContact.
		return ( Contact ) data.entityValue( "Contact" );
	}

	public void setContact( Contact v ) {
		data.setValue( "Contact", v );
	}

	public boolean getNull_Contact() {
		return data.getNull( "Contact" );
	}

	public void setNull_Contact() {
		data.setNull( "Contact" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getProjectManagers() {
		// ProjectManagers and ProjectTeam are independent entries; adding an entity to one
		// collection does not add it to the other.
		return data.collectionValue( "ProjectManagers" );
	}

	public void setProjectManagers( Collection v ) {
		data.setValue( "ProjectManagers", v );
	}

	public boolean getNull_ProjectManagers() {
		return data.getNull( "ProjectManagers" );
	}

	public void setNull_ProjectManagers() {
		data.setNull( "ProjectManagers" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getProjectTeam() {
		return data.collectionValue( "ProjectTeam" );
	}

	public void setProjectTeam( Collection v ) {
		data.setValue( "ProjectTeam", v );
	}

	public boolean getNull_ProjectTeam() {
		return data.getNull( "ProjectTeam" );
	}

	public void setNull_ProjectTeam() {
		data.setNull( "ProjectTeam" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Entity getResponsible() throws DataNotFoundException {
		// Like ParentProject and TopProject, Responsible is returned uncast as Entity, so it can
		// hold any entity type the caller stored.
		return data.entityValue( "Responsible" );
	}

	public void setResponsible( Entity v ) {
		data.setValue( "Responsible", v );
	}

	public boolean getNull_Responsible() {
		return data.getNull( "Responsible" );
	}

	public void setNull_Responsible() {
		data.setNull( "Responsible" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Date getProjectBeginDatePlanning() {
		// Planning dates are read with dateValue, while LastActivityChange below uses
		// dateTimeValue; each key stays tied to the accessor it uses now.
		return data.dateValue( "ProjectBeginDatePlanning" );
	}

	public void setProjectBeginDatePlanning( Date v ) {
		// No ordering check ties this date to ProjectEndDatePlanning. Each date is stored on its
		// own, so an end date earlier than the begin date is accepted.
		data.setValue( "ProjectBeginDatePlanning", v );
	}

	public boolean getNull_ProjectBeginDatePlanning() {
		return data.getNull( "ProjectBeginDatePlanning" );
	}

	public void setNull_ProjectBeginDatePlanning() {
		data.setNull( "ProjectBeginDatePlanning" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Date getProjectEndDatePlanning() {
		return data.dateValue( "ProjectEndDatePlanning" );
	}

	public void setProjectEndDatePlanning( Date v ) {
		data.setValue( "ProjectEndDatePlanning", v );
	}

	public boolean getNull_ProjectEndDatePlanning() {
		return data.getNull( "ProjectEndDatePlanning" );
	}

	public void setNull_ProjectEndDatePlanning() {
		data.setNull( "ProjectEndDatePlanning" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getProjectTimePlanning() {
		// Time figures are stored as given and none is derived here from another. For example,
		// ProjectTimePlanning 40.0 and ActualTime 12.5 leave TimeToCompletion at its last set
		// value rather than 27.5.
		return data.doubleValue( "ProjectTimePlanning" );
	}

	public void setProjectTimePlanning( double v ) {
		data.setValue( "ProjectTimePlanning", v );
	}

	public boolean getNull_ProjectTimePlanning() {
		return data.getNull( "ProjectTimePlanning" );
	}

	public void setNull_ProjectTimePlanning() {
		data.setNull( "ProjectTimePlanning" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getActualTime() {
		return data.doubleValue( "ActualTime" );
	}

	public void setActualTime( double v ) {
		data.setValue( "ActualTime", v );
	}

	public boolean getNull_ActualTime() {
		return data.getNull( "ActualTime" );
	}

	public void setNull_ActualTime() {
		data.setNull( "ActualTime" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getActive() {
		// Active is held as a String, not a boolean. Setting it does not touch LastActivityChange,
		// so callers that track activity changes must set both.
		return data.stringValue( "Active" );
	}

	public void setActive( String v ) {
		data.setValue( "Active", v );
	}

	public boolean getNull_Active() {
		return data.getNull( "Active" );
	}

	public void setNull_Active() {
		data.setNull( "Active" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Date getLastActivityChange() {
		// Read with dateTimeValue, unlike the two planning dates, so this key goes through a
		// different accessor of the data store.
		return data.dateTimeValue( "LastActivityChange" );
	}

	public void setLastActivityChange( Date v ) {
		data.setValue( "LastActivityChange", v );
	}

	public boolean getNull_LastActivityChange() {
		return data.getNull( "LastActivityChange" );
	}

	public void setNull_LastActivityChange() {
		data.setNull( "LastActivityChange" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Unit getUnit() throws DataNotFoundException {
		// Cast to Unit; an entity of another type stored under this key makes the cast throw
		// ClassCastException.
		return ( Unit ) data.entityValue( "Unit" );
	}

	public void setUnit( Unit v ) {
		data.setValue( "Unit", v );
	}

	public boolean getNull_Unit() {
		return data.getNull( "Unit" );
	}

	public void setNull_Unit() {
		data.setNull( "Unit" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getPriority() {
		return data.stringValue( "Priority" );
	}

	public void setPriority( String v ) {
		data.setValue( "Priority", v );
	}

	public boolean getNull_Priority() {
		return data.getNull( "Priority" );
	}

	public void setNull_Priority() {
		data.setNull( "Priority" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getProcesses() {
		// Processes, Jobs, Resources, Milestones, States and Budgets follow the same
		// raw-collection pattern as Subprojects, each under its own key.
		return data.collectionValue( "Processes" );
	}

	public void setProcesses( Collection v ) {
		data.setValue( "Processes", v );
	}

	public boolean getNull_Processes() {
		return data.getNull( "Processes" );
	}

	public void setNull_Processes() {
		data.setNull( "Processes" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getJobs() {
		return data.collectionValue( "Jobs" );
	}

	public void setJobs( Collection v ) {
		data.setValue( "Jobs", v );
	}

	public boolean getNull_Jobs() {
		return data.getNull( "Jobs" );
	}

	public void setNull_Jobs() {
		data.setNull( "Jobs" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getResources() {
		return data.collectionValue( "Resources" );
	}

	public void setResources( Collection v ) {
		data.setValue( "Resources", v );
	}

	public boolean getNull_Resources() {
		return data.getNull( "Resources" );
	}

	public void setNull_Resources() {
		data.setNull( "Resources" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getMilestones() {
		return data.collectionValue( "Milestones" );
	}

	public void setMilestones( Collection v ) {
		data.setValue( "Milestones", v );
	}

	public boolean getNull_Milestones() {
		return data.getNull( "Milestones" );
	}

	public void setNull_Milestones() {
		data.setNull( "Milestones" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getStates() {
		return data.collectionValue( "States" );
	}

	public void setStates( Collection v ) {
		data.setValue( "States", v );
	}

	public boolean getNull_States() {
		return data.getNull( "States" );
	}

	public void setNull_States() {
		data.setNull( "States" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Currency getCurrency() throws DataNotFoundException {
		// Currency is a separate entry from the amounts. Rate, HourlyPrice and the offer and
		// invoice figures are plain doubles, and no conversion is applied when any of them is
		// read.
		return ( Currency ) data.entityValue( "Currency" );
	}

	public void setCurrency( Currency v ) {
		data.setValue( "Currency", v );
	}

	public boolean getNull_Currency() {
		return data.getNull( "Currency" );
	}

	public void setNull_Currency() {
		data.setNull( "Currency" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getRate() {
		return data.doubleValue( "Rate" );
	}

	public void setRate( double v ) {
		data.setValue( "Rate", v );
	}

	public boolean getNull_Rate() {
		return data.getNull( "Rate" );
	}

	public void setNull_Rate() {
		data.setNull( "Rate" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getHourlyPrice() {
		return data.doubleValue( "HourlyPrice" );
	}

	public void setHourlyPrice( double v ) {
		data.setValue( "HourlyPrice", v );
	}

	public boolean getNull_HourlyPrice() {
		return data.getNull( "HourlyPrice" );
	}

	public void setNull_HourlyPrice() {
		data.setNull( "HourlyPrice" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getTradeDiscount() {
		// Stored as a bare double. This class neither fixes whether it is a fraction or a
		// percentage nor applies it to HourlyPrice.
		return data.doubleValue( "TradeDiscount" );
	}

	public void setTradeDiscount( double v ) {
		data.setValue( "TradeDiscount", v );
	}

	public boolean getNull_TradeDiscount() {
		return data.getNull( "TradeDiscount" );
	}

	public void setNull_TradeDiscount() {
		data.setNull( "TradeDiscount" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getBudgets() {
		return data.collectionValue( "Budgets" );
	}

	public void setBudgets( Collection v ) {
		data.setValue( "Budgets", v );
	}

	public boolean getNull_Budgets() {
		return data.getNull( "Budgets" );
	}

	public void setNull_Budgets() {
		data.setNull( "Budgets" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getTypeCommision() {
		return data.stringValue( "TypeCommision" );
	}

	public void setTypeCommision( String v ) {
		data.setValue( "TypeCommision", v );
	}

	public boolean getNull_TypeCommision() {
		return data.getNull( "TypeCommision" );
	}

	public void setNull_TypeCommision() {
		data.setNull( "TypeCommision" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getBudget() {
		// Budget, the Budgets collection and ProjectBudget are three separate keys; setting one
		// leaves the other two untouched.
		return data.doubleValue( "Budget" );
	}

	public void setBudget( double v ) {
		data.setValue( "Budget", v );
	}

	public boolean getNull_Budget() {
		return data.getNull( "Budget" );
	}

	public void setNull_Budget() {
		data.setNull( "Budget" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getFixPriceShare() {
		return data.doubleValue( "FixPriceShare" );
	}

	public void setFixPriceShare( double v ) {
		data.setValue( "FixPriceShare", v );
	}

	public boolean getNull_FixPriceShare() {
		return data.getNull( "FixPriceShare" );
	}

	public void setNull_FixPriceShare() {
		data.setNull( "FixPriceShare" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getProjectBudget() {
		return data.doubleValue( "ProjectBudget" );
	}

	public void setProjectBudget( double v ) {
		data.setValue( "ProjectBudget", v );
	}

	public boolean getNull_ProjectBudget() {
		return data.getNull( "ProjectBudget" );
	}

	public void setNull_ProjectBudget() {
		data.setNull( "ProjectBudget" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getProjectWorkCost() {
		return data.doubleValue( "ProjectWorkCost" );
	}

	public void setProjectWorkCost( double v ) {
		data.setValue( "ProjectWorkCost", v );
	}

	public boolean getNull_ProjectWorkCost() {
		return data.getNull( "ProjectWorkCost" );
	}

	public void setNull_ProjectWorkCost() {
		data.setNull( "ProjectWorkCost" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getProjectMiscCost() {
		return data.doubleValue( "ProjectMiscCost" );
	}

	public void setProjectMiscCost( double v ) {
		data.setValue( "ProjectMiscCost", v );
	}

	public boolean getNull_ProjectMiscCost() {
		return data.getNull( "ProjectMiscCost" );
	}

	public void setNull_ProjectMiscCost() {
		data.setNull( "ProjectMiscCost" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getProjectCostPlanning() {
		return data.doubleValue( "ProjectCostPlanning" );
	}

	public void setProjectCostPlanning( double v ) {
		data.setValue( "ProjectCostPlanning", v );
	}

	public boolean getNull_ProjectCostPlanning() {
		return data.getNull( "ProjectCostPlanning" );
	}

	public void setNull_ProjectCostPlanning() {
		data.setNull( "ProjectCostPlanning" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getCurrentOfferAmountNetto() {
		// Net and gross amounts are separate entries. Nothing here derives
		// CurrentOfferAmountBrutto from CurrentOfferAmountNetto, so a net of 100.0 and a gross of
		// 0.0 can coexist.
		return data.doubleValue( "CurrentOfferAmountNetto" );
	}

	public void setCurrentOfferAmountNetto( double v ) {
		data.setValue( "CurrentOfferAmountNetto", v );
	}

	public boolean getNull_CurrentOfferAmountNetto() {
		return data.getNull( "CurrentOfferAmountNetto" );
	}

	public void setNull_CurrentOfferAmountNetto() {
		data.setNull( "CurrentOfferAmountNetto" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getCurrentOfferAmountBrutto() {
		return data.doubleValue( "CurrentOfferAmountBrutto" );
	}

	public void setCurrentOfferAmountBrutto( double v ) {
		data.setValue( "CurrentOfferAmountBrutto", v );
	}

	public boolean getNull_CurrentOfferAmountBrutto() {
		return data.getNull( "CurrentOfferAmountBrutto" );
	}

	public void setNull_CurrentOfferAmountBrutto() {
		data.setNull( "CurrentOfferAmountBrutto" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getCurrentInvoiceAmountNetto() {
		// The invoice amounts behave like the offer amounts: two independent doubles with no link
		// to each other or to the offer figures.
		return data.doubleValue( "CurrentInvoiceAmountNetto" );
	}

	public void setCurrentInvoiceAmountNetto( double v ) {
		data.setValue( "CurrentInvoiceAmountNetto", v );
	}

	public boolean getNull_CurrentInvoiceAmountNetto() {
		return data.getNull( "CurrentInvoiceAmountNetto" );
	}

	public void setNull_CurrentInvoiceAmountNetto() {
		data.setNull( "CurrentInvoiceAmountNetto" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getCurrentInvoiceAmountBrutto() {
		return data.doubleValue( "CurrentInvoiceAmountBrutto" );
	}

	public void setCurrentInvoiceAmountBrutto( double v ) {
		data.setValue( "CurrentInvoiceAmountBrutto", v );
	}

	public boolean getNull_CurrentInvoiceAmountBrutto() {
		return data.getNull( "CurrentInvoiceAmountBrutto" );
	}

	public void setNull_CurrentInvoiceAmountBrutto() {
		data.setNull( "CurrentInvoiceAmountBrutto" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getActualCost() {
		// ActualCost is stored, not summed from ProjectWorkCost and ProjectMiscCost. With 300.0
		// and 50.0 in those two entries, this getter still returns whatever was last set.
		return data.doubleValue( "ActualCost" );
	}

	public void setActualCost( double v ) {
		data.setValue( "ActualCost", v );
	}

	public boolean getNull_ActualCost() {
		return data.getNull( "ActualCost" );
	}

	public void setNull_ActualCost() {
		data.setNull( "ActualCost" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getDiffPlanActual() {
		// DiffPlanActual is stored, not computed. With ProjectCostPlanning 500.0 and ActualCost
		// 450.0, it keeps its last set value and does not become 50.0.
		return data.doubleValue( "DiffPlanActual" );
	}

	public void setDiffPlanActual( double v ) {
		data.setValue( "DiffPlanActual", v );
	}

	public boolean getNull_DiffPlanActual() {
		return data.getNull( "DiffPlanActual" );
	}

	public void setNull_DiffPlanActual() {
		data.setNull( "DiffPlanActual" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getCostCenter() {
		return data.stringValue( "CostCenter" );
	}

	public void setCostCenter( String v ) {
		data.setValue( "CostCenter", v );
	}

	public boolean getNull_CostCenter() {
		return data.getNull( "CostCenter" );
	}

	public void setNull_CostCenter() {
		data.setNull( "CostCenter" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getCostUnit() {
		return data.stringValue( "CostUnit" );
	}

	public void setCostUnit( String v ) {
		data.setValue( "CostUnit", v );
	}

	public boolean getNull_CostUnit() {
		return data.getNull( "CostUnit" );
	}

	public void setNull_CostUnit() {
		data.setNull( "CostUnit" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getOrderNumber() {
		return data.stringValue( "OrderNumber" );
	}

	public void setOrderNumber( String v ) {
		data.setValue( "OrderNumber", v );
	}

	public boolean getNull_OrderNumber() {
		return data.getNull( "OrderNumber" );
	}

	public void setNull_OrderNumber() {
		data.setNull( "OrderNumber" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getInvoiceRecipients() {
		return data.collectionValue( "InvoiceRecipients" );
	}

	public void setInvoiceRecipients( Collection v ) {
		data.setValue( "InvoiceRecipients", v );
	}

	public boolean getNull_InvoiceRecipients() {
		return data.getNull( "InvoiceRecipients" );
	}

	public void setNull_InvoiceRecipients() {
		data.setNull( "InvoiceRecipients" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getProbability() {
		// Any double is accepted here; no range check limits the value.
		return data.doubleValue( "Probability" );
	}

	public void setProbability( double v ) {
		data.setValue( "Probability", v );
	}

	public boolean getNull_Probability() {
		return data.getNull( "Probability" );
	}

	public void setNull_Probability() {
		data.setNull( "Probability" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getCategory() {
		// Category through Category5 are five independent string keys with identical handling.
		return data.stringValue( "Category" );
	}

	public void setCategory( String v ) {
		data.setValue( "Category", v );
	}

	public boolean getNull_Category() {
		return data.getNull( "Category" );
	}

	public void setNull_Category() {
		data.setNull( "Category" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getCategory2() {
		return data.stringValue( "Category2" );
	}

	public void setCategory2( String v ) {
		data.setValue( "Category2", v );
	}

	public boolean getNull_Category2() {
		return data.getNull( "Category2" );
	}

	public void setNull_Category2() {
		data.setNull( "Category2" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getCategory3() {
		return data.stringValue( "Category3" );
	}

	public void setCategory3( String v ) {
		data.setValue( "Category3", v );
	}

	public boolean getNull_Category3() {
		return data.getNull( "Category3" );
	}

	public void setNull_Category3() {
		data.setNull( "Category3" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getCategory4() {
		return data.stringValue( "Category4" );
	}

	public void setCategory4( String v ) {
		data.setValue( "Category4", v );
	}

	public boolean getNull_Category4() {
		return data.getNull( "Category4" );
	}

	public void setNull_Category4() {
		data.setNull( "Category4" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getCategory5() {
		return data.stringValue( "Category5" );
	}

	public void setCategory5( String v ) {
		data.setValue( "Category5", v );
	}

	public boolean getNull_Category5() {
		return data.getNull( "Category5" );
	}

	public void setNull_Category5() {
		data.setNull( "Category5" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Entity getTopProject() throws DataNotFoundException {
		// TopProject is its own entry and is not found by walking ParentProject. Moving a project
		// under a new parent therefore leaves this value as it was until it is set again.
		return data.entityValue( "TopProject" );
	}

	public void setTopProject( Entity v ) {
		data.setValue( "TopProject", v );
	}

	public boolean getNull_TopProject() {
		return data.getNull( "TopProject" );
	}

	public void setNull_TopProject() {
		data.setNull( "TopProject" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getBilledTime() {
		return data.doubleValue( "BilledTime" );
	}

	public void setBilledTime( double v ) {
		data.setValue( "BilledTime", v );
	}

	public boolean getNull_BilledTime() {
		return data.getNull( "BilledTime" );
	}

	public void setNull_BilledTime() {
		data.setNull( "BilledTime" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getTimeToCompletion() {
		return data.doubleValue( "TimeToCompletion" );
	}

	public void setTimeToCompletion( double v ) {
		data.setValue( "TimeToCompletion", v );
	}

	public boolean getNull_TimeToCompletion() {
		return data.getNull( "TimeToCompletion" );
	}

	public void setNull_TimeToCompletion() {
		data.setNull( "TimeToCompletion" );
	}


	/**
	 * {@inheritDoc}
	 */
	public Collection getLink() {
		// Despite the singular name, this key holds a Collection and follows the same
		// raw-collection pattern as the other list entries.
		return data.collectionValue( "Link" );
	}

	public void setLink( Collection v ) {
		data.setValue( "Link", v );
	}

	public boolean getNull_Link() {
		return data.getNull( "Link" );
	}

	public void setNull_Link() {
		data.setNull( "Link" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getNote() {
		return data.stringValue( "Note" );
	}

	public void setNote( String v ) {
		data.setValue( "Note", v );
	}

	public boolean getNull_Note() {
		return data.getNull( "Note" );
	}

	public void setNull_Note() {
		data.setNull( "Note" );
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean getFixed() {
		return data.booleanValue( "Fixed" );
	}

	public void setFixed( boolean v ) {
		data.setValue( "Fixed", v );
	}

	public boolean getNull_Fixed() {
		return data.getNull( "Fixed" );
	}

	public void setNull_Fixed() {
		data.setNull( "Fixed" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getMSProjectId() {
		// A separate string entry. It is unrelated to getId, which reads the Project key.
		return data.stringValue( "MSProjectId" );
	}

	public void setMSProjectId( String v ) {
		data.setValue( "MSProjectId", v );
	}

	public boolean getNull_MSProjectId() {
		return data.getNull( "MSProjectId" );
	}

	public void setNull_MSProjectId() {
		data.setNull( "MSProjectId" );
	}


	/**
	 * {@inheritDoc}
	 */
	public double getMSProjectDuration() {
		return data.doubleValue( "MSProjectDuration" );
	}

	public void setMSProjectDuration( double v ) {
		data.setValue( "MSProjectDuration", v );
	}

	public boolean getNull_MSProjectDuration() {
		return data.getNull( "MSProjectDuration" );
	}

	public void setNull_MSProjectDuration() {
		data.setNull( "MSProjectDuration" );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getSortIndex() {
		// Being a String, it orders as text under String.compareTo, where "10" sorts before "9".
		return data.stringValue( "SortIndex" );
	}

	public void setSortIndex( String v ) {
		data.setValue( "SortIndex", v );
	}

	public boolean getNull_SortIndex() {
		return data.getNull( "SortIndex" );
	}

	public void setNull_SortIndex() {
		data.setNull( "SortIndex" );
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean getPreventProjectPlanning() {
		return data.booleanValue( "PreventProjectPlanning" );
	}

	public void setPreventProjectPlanning( boolean v ) {
		data.setValue( "PreventProjectPlanning", v );
	}

	public boolean getNull_PreventProjectPlanning() {
		return data.getNull( "PreventProjectPlanning" );
	}

	public void setNull_PreventProjectPlanning() {
		data.setNull( "PreventProjectPlanning" );
	}


	/**
	 * {@inheritDoc}
	 */
	public boolean getFlatProjectAccess() {
		return data.booleanValue( "FlatProjectAccess" );
	}

	public void setFlatProjectAccess( boolean v ) {
		data.setValue( "FlatProjectAccess", v );
	}

	public boolean getNull_FlatProjectAccess() {
		return data.getNull( "FlatProjectAccess" );
	}

	public void setNull_FlatProjectAccess() {
		data.setNull( "FlatProjectAccess" );
	}


	/**
	 * @return {@link #getProject()}
	 */
	@Override
	public String getId() {
		// The id has no storage of its own; it is the Project value, so getNull_Project also
		// reports whether the id is null.
		return getProject();
	}

	public void setId( String v ) {
		// Writing the id overwrites the Project value. For example, setId("A") followed by
		// getProject() reads the same "Project" entry, so the two setters are interchangeable.
		setProject( v );
	}


}
