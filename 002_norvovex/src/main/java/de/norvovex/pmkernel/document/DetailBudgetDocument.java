/*
 * Wraps one DetailBudget document as a detail budget entity, reading and writing its fields
 * directly so the document is the only state. Beyond the plain accessors it derives two things.
 * getCategories turns the fixed fields listed in FIXED_TYPES into budget categories, resolving
 * links to the key of the linked document. getTrackedTime sums the hours of time-bit documents
 * booked on the project's jobs within the period. Both derived results are rebuilt from the
 * datastore on each call, while setters change only the document in memory until save.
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
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.link.Links;
import de.norvovex.pmkernel.consolidation.budget.BudgetCategory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Portfolio;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.model.DetailBudgetModel;

import java.awt.Color;
import java.util.Date;

/**
 * Detail budget entity of a "DetailBudget" document (key field "DetailBudget"; period in "DateBegin"
 * and "DateEnd", fixed category values in the fields named after the category types).
 */
public class DetailBudgetDocument extends DetailBudgetModel implements DocumentBasedEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the document is serialized; the transient application and datastore are taken from it
	 * in the constructor and used for lookups and queries.
	 */
	private Document document;
	private transient Application application;
	private transient Datastore datastore;


	public DetailBudgetDocument( Document document ) {
		this.document = document;
		this.application = document.getApplication();
		this.datastore = document.getDatastore();
	}


	public Document getDocument() {
		return document;
	}

	@Override
	public String getId() {
		return document.stringValue( "DetailBudget" );
	}

	@Override
	public void setId( String id ) {
		document.setValue( "DetailBudget", id );
	}

	@Override
	public String getCaption( boolean includeType ) {
		return document.getDisplayName( includeType );
	}

	public DocumentLink createLink() {
		return document.createDocumentLink();
	}

	/**
	 * The DetailBudget of that key with access control off; null if it is not found or not readable.
	 */
	public Entity find( String id ) {
		// Searched in the datastore of this budget's own document.
		DocumentLink link = new DocumentLink( datastore.getName(), "DetailBudget", Value.create( id ) );
		link.setAccessControl( false );
		try {
			return new DetailBudgetDocument( application.getDocument( link ) );
		}
		catch ( AccessException ex ) {
			return null;
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}

	public void save() throws ApplicationException, DatastoreException {
		document.save( true, false );
	}

	public void remove() throws ApplicationException, DatastoreException {
		try {
			document.delete( true, true, ArchiveManagerContainer.DEFAULT );
		}
		catch ( AccessException ex ) {
			application.log( ex );
			// Logged before it is wrapped, so the cause also reaches the application log.
			throw new ApplicationException( ex );
		}
	}

	public void reload() throws DatastoreException {
		document.reload();
	}

	@Override
	public DocumentValidity checkValid() {
		document.validate();
		return document.getValidity();
	}

	public LocalizedString getStateValue() {
		return null;
	}

	public Color getStateColor() {
		return null;
	}

	@Override
	public Date getBegin() {
		DateTime date = document.dateValue( "DateBegin" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setBegin( Date value ) {
		// A null date is stored as an empty date value; getBegin then returns null, which
		// getTrackedTime treats as an open start.
		document.setValue( "DateBegin", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Date getEnd() {
		DateTime date = document.dateValue( "DateEnd" );
		return date == null ? null : date.getTime();
	}

	@Override
	public void setEnd( Date value ) {
		document.setValue( "DateEnd", value == null ? new Value( Value.TYPE_DATE ) : new Value( new DateTime( value ) ) );
	}

	@Override
	public Project getProject() {
		return (Project) DocumentEntityFactory.load( document, "Project" );
	}

	@Override
	public void setProject( Project value ) {
		// A null project becomes an empty link value; getTrackedTime then returns 0.
		document.setValue( "Project", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public Portfolio getPortfolio() {
		return (Portfolio) DocumentEntityFactory.load( document, "Portfolio" );
	}

	@Override
	public void setPortfolio( Portfolio value ) {
		document.setValue( "Portfolio", value == null ? new Value( Value.TYPE_DOCUMENT_LINK ) : new Value( value.createLink() ) );
	}

	@Override
	public double getTargetTime() {
		// Read as a double; no check against the tracked time is made here.
		return document.doubleValue( "TargetTime" );
	}

	@Override
	public void setTargetTime( double value ) {
		document.setValue( "TargetTime", value );
	}

	/**
	 * The category types a detail budget can be fixed to, each in the field of its name.
	 */
	private static final BudgetCategoryType[] FIXED_TYPES = {
		BudgetCategoryType.COSTCENTER_EMPLOYEE, BudgetCategoryType.COSTCENTER_PROJECT,
		BudgetCategoryType.COSTUNIT, BudgetCategoryType.EMPLOYEE, BudgetCategoryType.OCCUPATION_JOB,
		BudgetCategoryType.OCCUPATION_TT, BudgetCategoryType.PORTFOLIO, BudgetCategoryType.PROJECT,
		BudgetCategoryType.UNIT_EMPLOYEE, BudgetCategoryType.UNIT_PROJECT };

	/**
	 * One category per fixed value of this budget, holding that value (the key of a linked
	 * document).
	 */
	public BudgetCategory[] getCategories() {
		List<BudgetCategory> result = new ArrayList<BudgetCategory>();
		for ( BudgetCategoryType type : FIXED_TYPES ) {
			// A field that is absent or holds a null value yields no category, so the result can
			// be empty and has at most one entry per type.
			if ( !document.hasValue( type.getName() ) || document.getValue( type.getName() ).isNull() ) {
				continue;
			}
			Value value = document.getValue( type.getName() );
			String key = value.stringValue();
			// Link fields hold a document link; the category keeps the first key of the linked
			// document instead, while plain fields keep their string value.
			if ( value.getType() == Value.TYPE_DOCUMENT_LINK ) {
				try {
					key = Links.getFirstKey( application, value.documentLinkValue() );
				}
				catch ( DataNotFoundException ex ) {
					// A link to a document that cannot be found is logged and that type is left
					// out rather than failing the whole call.
					application.log( ex );
					continue;
				}
			}
			// Example: a Project field linking project P1 and no other fixed fields give one
			// PROJECT category whose key list is just P1; the result order follows FIXED_TYPES.
			result.add( new BudgetCategory( type, Collections.singletonList( key ) ) );
		}
		return result.toArray( new BudgetCategory[ result.size() ] );
	}

	/**
	 * Hours tracked ("Time" of the time bits) on the jobs of the budget's project, its
	 * subprojects included, within the budget period (open where a date is missing).
	 */
	public double getTrackedTime() {
		Project project = getProject();
		// Without a project there are no jobs to search, so nothing is tracked.
		if ( project == null ) {
			return 0.0;
		}
		Date begin = getBegin();
		Date end = getEnd();
		double sum = 0.0;
		for ( Job job : project.findAllJobs() ) {
			// One query per job: time bits linked to that job, with inclusive date bounds added
			// only for the dates that are set.
			Query query = Query.create( false, DocumentType.TIME_BIT );
			query.add( Query.exp( "Job", "=", Value.create( job.createLink() ) ) );
			if ( begin != null ) {
				query.add( Query.exp( "Date", ">=", new Value( new DateTime( begin ) ) ) );
			}
			if ( end != null ) {
				query.add( Query.exp( "Date", "<=", new Value( new DateTime( end ) ) ) );
			}
			CollectionDocument timeBits = application.perform( query, datastore );
			for ( int i = 0; i < timeBits.getDocumentCount(); i++ ) {
				// Example: two jobs whose time bits hold 2.5, 1.5 and 3.0 hours in the period sum
				// to 7.0.
				sum += timeBits.getDocument( i ).doubleValue( "Time" );
			}
		}
		return sum;
	}

}
