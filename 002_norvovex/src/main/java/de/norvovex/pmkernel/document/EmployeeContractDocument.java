/*
 * Wraps a stored employee contract document as an EmployeeContractModel entity. The constructor
 * copies the id, work time, contract dates and the seven weekday planned times into the model's
 * fields through fetch, and reload re-reads them after the document itself is reloaded. The cost
 * center and employee are resolved lazily through DocumentEntityFactory.load when the model calls
 * loadCostCenter or loadEmployee. Most other getters read the document on every call. find
 * resolves another contract of the same datastore by id.
 */
package de.norvovex.pmkernel.document;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.CostCenter;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.model.EmployeeContractModel;

import java.awt.Color;
import java.util.Date;

public class EmployeeContractDocument extends EmployeeContractModel implements DocumentBasedEntity {

	private Document document;
	private Application application;
	private Datastore datastore;
	
	
	public EmployeeContractDocument( Document document ) {
		
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
		
		// fetch must run here because the cached getters return the model fields directly and
		// would otherwise report defaults.
		fetch();
	}


	private void fetch() {
	
		super.id = document.stringValue("EmployeeContract");
		super.workTime = document.doubleValue( "WorkTime" );
		DateTime date = document.dateValue( "ContractBegin" );
		// An empty date field leaves begin or end as null rather than failing, so callers of
		// getBegin and getEnd must handle null.
		super.begin = date == null ? null : date.getTime();
		date = document.dateValue( "ContractEnd" );
		super.end = date == null ? null : date.getTime();
		super.plannedTimeMonday = document.doubleValue( "PlannedTimeMonday" );
		super.plannedTimeTuesday = document.doubleValue( "PlannedTimeTuesday" ); 
		super.plannedTimeWednesday = document.doubleValue( "PlannedTimeWednesday" );
		super.plannedTimeThursday = document.doubleValue( "PlannedTimeThursday" );
		super.plannedTimeFriday = document.doubleValue( "PlannedTimeFriday" );
		super.plannedTimeSaturday = document.doubleValue( "PlannedTimeSaturday" );
		super.plannedTimeSunday = document.doubleValue( "PlannedTimeSunday" );
		// Tests whether the fields are present rather than their numbers, so a single weekday
		// stored as 0 still makes this true. It is false only when all seven weekday fields are
		// empty.
		super.hasWeekdayCapacities =
				!document.getValue( "PlannedTimeMonday" ).isNull() ||
				!document.getValue( "PlannedTimeTuesday" ).isNull() ||
				!document.getValue( "PlannedTimeWednesday" ).isNull() ||
				!document.getValue( "PlannedTimeThursday" ).isNull() ||
				!document.getValue( "PlannedTimeFriday" ).isNull() ||
				!document.getValue( "PlannedTimeSaturday" ).isNull() ||
				!document.getValue( "PlannedTimeSunday" ).isNull();
	}
	
	
	@Override
	public String getId() {
		return super.id;
	}
	

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}


	@Override
	public Entity find( String id ) {
		// The link names the "EmployeeContract" document type in this contract's own datastore,
		// keyed by the given id. Access control is switched off for the lookup.
		// DocumentEntityFactory.find keeps one instance per datastore and type as a finder and
		// calls this method on it.
		DocumentLink link = new DocumentLink( datastore.getName(), "EmployeeContract", Value.create( id ) );
		link.setAccessControl( false );
		try {
			Document document = application.getDocument( link );
			return new EmployeeContractDocument( document );
		}
		catch ( AccessException ex ) {
			// An access denial and a missing document both yield null, so callers cannot tell the
			// two cases apart.
			return null;
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}


	@Override
	public Date getBegin() {
		return super.begin;
	}


	@Override
	public Date getEnd() {
		return super.end;
	}


	@Override
	public boolean getHasCostCenter() {
		return document.hasValue( "CostCenterDocument" );
	}
	
	
	@Override
	protected void loadCostCenter() {
		
		Application application = document.getApplication();
		
		try {
			// The load call returns null when the link field is empty or the target cannot be
			// read. The cast holds when the link points to a CostCenter document, because
			// DocumentEntityFactory.create maps that type to CostCenterDocument.
			super.costCenter = (CostCenter) DocumentEntityFactory.load( document, "CostCenterDocument" );
		}
		catch ( BrokenLinkException ex ) {
			// A broken link is only logged, so costCenter keeps its previous value, which is null
			// after construction or reload.
			application.log( ex );
		}
	}


	@Override
	public boolean getHasSapEffortType() {
		return document.hasValue( "SAPEffortType" );
	}


	@Override
	public String getSapEffortType() {
		return document.stringValue( "SAPEffortType" );
	}


	@Override
	public Document getDocument() {
		return document;
	}


	@Override
	public void save() throws ApplicationException, DatastoreException {
		
		document.save( true, false );
	}


	@Override
	public void remove() throws ApplicationException, DatastoreException {
		
		try {
			// If access is denied, the failure is logged and rethrown, so the caller can tell
			// that the delete did not happen.
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		}
		catch ( AccessException ex ) {
			document.getApplication().log( ex );
			throw new ApplicationException( ex );
		}
	}


	@Override
	public double getMaxCapability() {
		return document.doubleValue( "MaxCapability" );
	}


	@Override
	public double getWorkTime() {
		return super.workTime;
	}


	@Override
	public boolean getHasWeekdayCapacities() {
		return super.hasWeekdayCapacities;
	}


	@Override
	public double getPlannedTimeMonday() {
		return super.plannedTimeMonday;
	}


	@Override
	public double getPlannedTimeTuesday() {
		return super.plannedTimeTuesday;
	}


	@Override
	public double getPlannedTimeWednesday() {
		return super.plannedTimeWednesday;
	}


	@Override
	public double getPlannedTimeThursday() {
		return super.plannedTimeThursday;
	}


	@Override
	public double getPlannedTimeFriday() {
		return super.plannedTimeFriday;
	}


	@Override
	public double getPlannedTimeSaturday() {
		return super.plannedTimeSaturday;
	}


	@Override
	public double getPlannedTimeSunday() {
		return super.plannedTimeSunday;
	}


	@Override
	public void reload() throws DatastoreException {
		document.reload();
		// Clearing costCenter makes the next access resolve it again through loadCostCenter
		// against the reloaded data. fetch runs after document.reload so the copied fields reflect
		// the fresh values.
		super.costCenter = null; // Force reload
		fetch();
	}


	@Override
	public double getYearlyVacation() {
		return document.doubleValue( "YearlyVacation" );
	}


	@Override
	public double getTotalVacation() {
		return document.doubleValue( "TotalVacation" );
	}


	@Override
	public boolean getHasYearlySalary() {
		return document.hasValue( "YearlySalary" );
	}


	@Override
	public double getYearlySalary() {
		
		double yearlySalary = 0;
		
        // Guards the read so that an empty YearlySalary field gives 0 here.
        if ( getHasYearlySalary() ) {
            yearlySalary = document.doubleValue( "YearlySalary" );
        }
        
		return yearlySalary;
	}


	@Override
	protected void loadEmployee() {
		
		try {
			// As with the cost center, a broken Employee link is logged and setEmployee is
			// skipped. A null result is passed on when the link is empty or the target cannot be
			// read.
			setEmployee((Employee) DocumentEntityFactory.load(document, "Employee"));
		}
		catch ( BrokenLinkException ex ) {
			application.log( ex );
		}
	}


	@Override
	public double getSalary() {
		return document.doubleValue( "Salary" );
	}


	@Override
	public String getSection() {
		return document.stringValue( "Section" );
	}
	
	
	@Override
	public LocalizedString getStateValue() {
		return document.getStateValue();
	}
	
	
	@Override
	public Color getStateColor() {
		return document.getStateColor();
	}


	@Override
	public boolean recalculateFigures( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
		return document.recalculateFigures( age, onlyVisible, recalculateOutdated );
	}


	@Override
	public DocumentLink createLink() {
		return document.createDocumentLink();
	}
}
