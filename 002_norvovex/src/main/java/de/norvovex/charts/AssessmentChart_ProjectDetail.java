/*
 * Builds a three-sheet assessment report from completed time trackings. evaluate loads or filters
 * the trackings and sorts them by date. sortTimeTrackings then files each tracking period as a
 * TimeEntry in per-customer and per-project vectors and in a nested date, customer, project, job
 * tree. createSpreadSheet walks that tree day by day to write "Detail" rows and writes one summary
 * row per key to "Customer" and "Project". createSums appends totals, and format renders the
 * sheets. The hashtable fields are shared state that evaluate resets before any of these steps
 * run.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.TimeTracking;
import de.norvovex.util.DurationFormat;

import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class AssessmentChart_ProjectDetail extends AbstractProjectileChart {


	/**
	 * String key used in the nested date tables in place of a missing customer, project or job
	 * link. The per-level loops skip it because it is not a DocumentLink, and then handle it last.
	 */
	protected final static String system = "System";
	
	/**
	 * Customer link mapped to a Vector of every TimeEntry for that customer, filled by
	 * sortTimeTrackings and summed by addTable into the "Customer" sheet.
	 */
	protected Hashtable customerTable;
	/**
	 * Project link mapped to a Vector of TimeEntry, summed into the "Project" sheet.
	 */
	protected Hashtable projectTable;
	/**
	 * Date string mapped to a Hashtable of customer (or system) to project (or system) to job (or
	 * system) to a Vector of TimeEntry.
	 */
	protected Hashtable timeTable;
	/**
	 * Job key from Links.getFirstKey mapped to the loaded job document, so each job is queried at
	 * most once per evaluation.
	 */
	protected Hashtable jobCache;
	/**
	 * Job links already counted by getAssessed. It is reset for each summary row, so a job's
	 * billed time is added once per row.
	 */
	protected Hashtable assessedTimes;
	
	
	public AssessmentChart_ProjectDetail() {
	}
	
	
	public AssessmentChart_ProjectDetail( Application ng ) {
		super( ng, "AssessmentChart_ProjectDetail" );
	}
	
	
	/**
	 * Defines the columns of the "Detail", "Project" and "Customer" worksheets. The index x
	 * restarts at 0 for each sheet, so every sheet's first column is the one that later receives
	 * the "Total" caption.
	 */
	public void addColumns() {
		int x;
		DurationFormat format;
		
		format = application.getComponentOfType( 
				DurationFormat.class );
		x = 0;
		addColumn( "Detail", x++, "Date", new TemplateBasedValueFormat() );
		addColumn( "Detail", x++, "Duration", format );
		addColumn( "Detail", x++, "Assessable Time", format );
		addColumn( "Detail", x++, "Customer", new TemplateBasedValueFormat() );
		addColumn( "Detail", x++, "Project", new TemplateBasedValueFormat() );
		addColumn( "Detail", x++, "Job", new TemplateBasedValueFormat() );
		addColumn( "Detail", x++, "Employee", new TemplateBasedValueFormat() );
		addColumn( "Detail", x++, "Note", new TemplateBasedValueFormat() );
		
		x = 0;
		addColumn( "Project", x++, "Project", new TemplateBasedValueFormat() );
		addColumn( "Project", x++, "Duration", new TemplateBasedValueFormat() );
		addColumn( "Project", x++, "Assessable Time", format );
		
		x = 0;
		addColumn( "Customer", x++, "Customer", new TemplateBasedValueFormat() );
		addColumn( "Customer", x++, "Duration", new TemplateBasedValueFormat() );
		addColumn( "Customer", x++, "Assessable Time", format );
	}
	
	
	/**
	 *	Evaluates the chart.
	 *	@return true if the chart had been evaluated successfully and its
	 *	        view should be updated
	 *	@param result a <code>ChartResult</code> value
	 *	@param document a <code>Document</code> value
	 */
	public boolean evaluate( Document document, ChartResult result ) {
		// Columns must exist before any field is set or any sum is created, since later steps
		// address cells by these column names.
		addColumns();
		
		ChartInputDataFilter wrapper;
		// The wrapper applies the project detail filter and the XML configuration to the input
		// document. Its map is keyed by document type and may lack either entry.
		wrapper = new ChartInputDataFilter( application, 
												new AssessmentChart_ProjectDetail_Filter( application ),
												application.fullname( "./config/charts/AssessmentChart_ProjectDetail.xml" ) );
		Map data = wrapper.getSourceData( document );
		
		CollectionDocument timeTrackings, customers;
		timeTrackings = (CollectionDocument)data.get( DocumentType.TIME_TRACKING_DONE );
		customers = (CollectionDocument)data.get( "Customer" );
		
		// With no filtered trackings, all completed trackings are queried; otherwise the given
		// collection is used. Both branches sort ascending by Date, which the begin and end lookup
		// below depends on.
		if ( timeTrackings == null ) {

			Query q;
			q = new Query();
			q.setDocumentType( DocumentType.TIME_TRACKING_DONE );
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			
			Sorting sorting;
			sorting = new Sorting( application );
			sorting.sort( "Date", true );
			q.setSorting( sorting );
			
			timeTrackings = application.performQuery( q );

		} else {
			
			Sorting sorting;
			sorting = new Sorting( application );
			sorting.sort( "Date", true );
			timeTrackings.sort( sorting.getComparator( application ) );
			
		}

		// Fresh tables for every evaluation stop a second call from adding its rows to the first
		// call's data.
		customerTable =  new Hashtable();
		projectTable =  new Hashtable();
		timeTable = new Hashtable();
		jobCache = new Hashtable();
		
		// A null customers collection means no customer restriction in sortTimeTrackings.
		sortTimeTrackings( timeTrackings, customers );
		
		DateTime begin, end;
		begin = end = null;
		// With no trackings, begin stays null and createSpreadSheet writes only headers on
		// "Detail". The two summary sheets are still filled from the empty tables.
		if ( timeTrackings.getDocumentCount() != 0 ) {
			begin = timeTrackings.getDocument( 0 ).dateTimeValue( "Date" );
			end = timeTrackings.getDocument( 
							timeTrackings.getDocumentCount() - 1 ).dateTimeValue( "Date" );
		}
		
		createSpreadSheet( begin, end );
		createSums();
		
		return true;
	}
	
	
	protected void createSums() {
		
		// Each sheet gets a sum for "Duration" and "Assessable Time". The flag returned by
		// ChartUtils.createSum tells whether any sum was produced, and only then is the "Total"
		// caption written into the sheet's first column on its last row.
		spreadSheet.selectWorksheet( "Detail" );
		
		boolean hasSumFields = false;
		hasSumFields = ChartUtils.createSum( this, "Duration", 
																				 hasSumFields );
		hasSumFields = ChartUtils.createSum( this, "Assessable Time", 
																				 hasSumFields );
		if ( hasSumFields ) {
			setFieldValue( "Date", spreadSheet.getMaxY(), 
									application.getCaption( "Chart", "Total" ) );
		}
		
		// The flag is reset before each sheet, so one sheet's sums do not cause a caption on
		// another.
		hasSumFields = false;
		spreadSheet.selectWorksheet( "Customer" );
		hasSumFields = ChartUtils.createSum( this, "Duration", 
																				 hasSumFields );
		hasSumFields = ChartUtils.createSum( this, "Assessable Time", 
																				 hasSumFields );
		if ( hasSumFields ) {
			setFieldValue( "Customer", spreadSheet.getMaxY(), 
									application.getCaption( "Chart", "Total" ) );
		}
		
		hasSumFields = false;
		spreadSheet.selectWorksheet( "Project" );
		hasSumFields = ChartUtils.createSum( this, "Duration", 
																				 hasSumFields );
		hasSumFields = ChartUtils.createSum( this, "Assessable Time", 
																				 hasSumFields );
		if ( hasSumFields ) {
			setFieldValue( "Project", spreadSheet.getMaxY(), 
									application.getCaption( "Chart", "Total" ) );
		}
		
		hasSumFields = false;
		
	}
	
	
	/**
	 * Steps one calendar day at a time from begin through end inclusive, stopping once compare
	 * returns 1. For example, trackings dated the 3rd and the 5th give three iterations, the 4th
	 * finding no table. Rows appear only for days whose getDateString equals a Date string stored
	 * by sortTimeTrackings.
	 */
	protected void createSpreadSheet( DateTime begin, DateTime end ) {
		spreadSheet.selectWorksheet( "Detail" );
		generateColumnHeaders();
		
		if ( begin != null ) {
			DateTime actual = new DateTime( begin );
			
			while ( actual.compare( end ) != 1 ) {
				String date;
				date = actual.getDateString();
				
				// This local shadows the customerTable field. It holds one day's
				// customer-to-project map from timeTable, not the per-customer vectors.
				Hashtable customerTable;
				customerTable = (Hashtable)timeTable.get( date );
				
				if ( customerTable != null ) {
					Enumeration customers;
					customers = customerTable.keys();
					
					// DocumentLink keys are gathered into a value list that has a Sorting
					// comparator applied. The String system key fails the instanceof check and is
					// written separately afterwards.
					ValueList collection;
					collection = new ValueListImpl( application );
					Sorting s;
					s = new Sorting( application );
					collection.sort( s.getComparator( application ) );
					
					while ( customers.hasMoreElements() ) {
						Object object;
						object = customers.nextElement();
						if ( object instanceof DocumentLink ) {
							try {
								collection.add( new Value( (DocumentLink)object ) );
							} catch ( Exception e ) {
							}
						}
					}
					
					int i;
					for ( i = 0; i < collection.size(); i++ ) {
						addDateCustomer( actual, (Hashtable)customerTable.get( collection.get( i ).documentLinkValue() ) );
					}
					
					// Entries without a customer are written after all linked customers of the
					// same day.
					addDateCustomer( actual, (Hashtable)customerTable.get( system ) );
				}
				
				// advance to the next day
				actual.add( Calendar.DAY_OF_YEAR, 1 );
			}
		}
		
		
		spreadSheet.selectWorksheet( "Customer" );
		generateColumnHeaders();
		
		// Summary sheets are written after "Detail", each below its own header row. Customers are
		// keyed by "ContactNumber" and projects by "Project".
		addTable( customerTable, "ContactNumber" );
		
		spreadSheet.selectWorksheet( "Project" );
		generateColumnHeaders();
		
		addTable( projectTable, "Project" );
	}
	
	
	/**
	 * Writes one row per DocumentLink key of the given table, summing time and assessable time
	 * over that key's entries. Non-link keys are ignored.
	 */
	void addTable( Hashtable hashtable, String sortField ) {
		
		Enumeration customers;
		customers = hashtable.keys();
		
		ValueList collection;
		collection = new ValueListImpl( application );
		Sorting s;
		s = new Sorting( application );
		s.sort( sortField, true );
		collection.sort( s.getComparator( application ) );
		
		while ( customers.hasMoreElements() ) {
			Object object;
			object = customers.nextElement();
			if ( object instanceof DocumentLink ) {
				try {
					collection.add( new Value( (DocumentLink)object ) );
				} catch ( Exception e ) {
				}
			}
		}
		
		
		int y;
		// Rows start just below whatever the selected sheet already holds, which after
		// generateColumnHeaders is the header row.
		y = spreadSheet.getMaxY() + 1;
		
		int i;
		for ( i = 0; i < collection.size(); i++ ) {
			
			DocumentLink customerLink;
			customerLink = collection.get( i ).documentLinkValue();

			Vector v;
			v = (Vector)hashtable.get( customerLink );
			
			// Each key starts with an empty set of counted jobs, so getAssessed sums a job's
			// BilledTime once per summary row.
			clearAssessedTimes();
			
			double assessed;
			double assessable;
			double time;
			assessed = assessable = time = 0;
			
			int j;
			for ( j = 0; j < v.size(); j++ ) {

				TimeEntry e;
				e = (TimeEntry)v.elementAt( j );
				
				time += e.time;
				assessable += e.assessableTime;
				assessed += getAssessed( e.job );
			}
			
			// Customer links fill the "Customer" column. Any other link is loaded as a document
			// and fills the "Project" column only if its "External" flag is set. On a load failure
			// or a non-external project, continue skips the row without advancing y, so the next
			// key reuses that row.
			if ( customerLink.getDocumentType().equals( "Customer" ) ) {
				setFieldValue( "Customer", y, application.getCaption( customerLink, false ) );
			} else {
				Document v20;
				v20 = null;
				
				customerLink.setAccessControl( false );
				
				try {
					v20 = application.getDocument( customerLink );
				} catch (Exception ex) {
					application.handleException( ex );
					continue;
				}
			
				if ( !v20.booleanValue( "External" ) ) {
					continue;
				}
			
				setFieldValue( "Project", y, application.getCaption( customerLink, false ) );
			}
			
			setFieldValue( "Duration", y, time );
			setFieldValue( "Assessable Time", y, assessable );
			
			y++;
		}
	}
	
	
	protected void clearAssessedTimes() {
		assessedTimes = new Hashtable();
	}
	
	
	/**
	 * Returns 0 for a null job or for a job already counted since the last clearAssessedTimes, and
	 * the job's BilledTime otherwise. For two entries of one job with BilledTime 4, the sum is 4,
	 * not 8.
	 */
	protected double getAssessed( Document job ) {
		if( job == null ) {
			return 0;
		}
		
		DocumentLink link;
		link = new DocumentLink( job );
		if ( assessedTimes.get( link ) != null ) {
			return 0;
		}
		assessedTimes.put( link, new Boolean( true ) );
		
		return job.doubleValue( "BilledTime" );
	}
	
	
	/**
	 * The table given here is one customer's project map for one day. Project links are written
	 * first, then the system bucket for entries without a project.
	 */
	protected void addDateCustomer( DateTime actual, Hashtable hashtable ) {
		if ( hashtable == null ) {
			return;
		}
		
		Enumeration customers;
		customers = hashtable.keys();
		
		ValueList collection;
		collection = new ValueListImpl( application );
		Sorting s;
		s = new Sorting( application );
		collection.sort( s.getComparator( application ) );
		
		while ( customers.hasMoreElements() ) {
			Object object;
			object = customers.nextElement();
			if ( object instanceof DocumentLink ) {
				try {
					collection.add( new Value( (DocumentLink)object ) );
				} catch ( Exception e ) {
				}
			}
		}
		
		int i;
		for ( i = 0; i < collection.size(); i++ ) {
			addDateCustomerProject( actual, (Hashtable)hashtable.get( collection.get( i ).documentLinkValue() ) );
		}
		
		addDateCustomerProject( actual, (Hashtable)hashtable.get( system ) );
	}
	
	
	/**
	 * The table given here is one project's job map. Each job's entry vector is written, then the
	 * system bucket.
	 */
	protected void addDateCustomerProject( DateTime actual, Hashtable hashtable ) {
		if ( hashtable == null ) {
			return;
		}
		
		Enumeration customers;
		customers = hashtable.keys();
		
		ValueList collection;
		collection = new ValueListImpl( application );
		Sorting s;
		s = new Sorting( application );
		collection.sort( s.getComparator( application ) );
		
		while ( customers.hasMoreElements() ) {
			Object object;
			object = customers.nextElement();
			if ( object instanceof DocumentLink ) {
				try {
					collection.add( new Value( (DocumentLink)object ) );
				} catch ( Exception e ) {
				}
			}
		}
		
		int i;
		for ( i = 0; i < collection.size(); i++ ) {
			addDateCustomerProjectJob( actual, (Vector)hashtable.get( collection.get( i ).documentLinkValue() ) );
		}
		
		addDateCustomerProjectJob( actual, (Vector)hashtable.get( system ) );
	}
	
	
	/**
	 * Appends one "Detail" row per entry below the current last row. Customer, project, job or
	 * employee cells stay empty when that document is null.
	 */
	protected void addDateCustomerProjectJob( DateTime actualDay, 
																						Vector v ) {
		
		if ( v == null ) {
			return;
		}
		
		int y;
		y = spreadSheet.getMaxY() + 1;
		
		int i;
		for ( i = 0; i < v.size(); i++ ) {

			TimeEntry e;
			e = (TimeEntry)v.elementAt( i );

			setFieldValue( "Date", y, actualDay.getDateString() );
			
			if ( e.customer != null ) {
				setFieldValue( "Customer", y, e.customer.getDisplayName( false ) );
			}
			
			if ( e.project != null ) {
				setFieldValue( "Project", y, e.project.getDisplayName( false ) );
			}
			
			if ( e.job != null ) {
				setFieldValue( "Job", y, e.job.getDisplayName( false ) );
			}
			
			if ( e.employee != null ) {
				setFieldValue( "Employee", y, e.employee.getDisplayName( false ) );
			}
			
			setFieldValue( "Duration", y, e.time );
			setFieldValue( "Assessable Time", y, e.assessableTime );
			setFieldValue( "Note", y, e.note );
			
			y++;
		}
	}
	
	
	/**
	 * Each TimeTracking groups documents returned by TimeTracking.getTimeTrackings. Its first time
	 * bit supplies the date, job, project and employee, while customer, hours, assessable time and
	 * note are read per period, so one tracking can yield several entries.
	 */
	protected void sortTimeTrackings( CollectionDocument documents, 
							CollectionDocument allowedCustomers ) {
		
		Collection<TimeTracking> timeTrackings;
		timeTrackings = TimeTracking.getTimeTrackings( documents );
		for ( TimeTracking ttUtil : timeTrackings ) {
			
			Document timeTracking = ttUtil.getTimeBit( 0 );
			
			for ( int period = 0; period < ttUtil.getPeriodCount(); period++ ) {
				
				double time = ttUtil.getPeriod( period ).getHours();
				
				double assessableTime = ttUtil.getAssessableTime( period );
				
				
				String note = ttUtil.getNote( period );
				
				
				// The period's own customer link wins. Without one, the customer is taken from the
				// job's project, and the link is built from that document.
				DocumentLink customerLink = ttUtil.getCustomer( period );
				Document customer = null;
				if ( customerLink == null ) {
					customer = getCustomer( timeTracking );
					customerLink = new DocumentLink( customer );
				} else {
					try {
						customer = application.getDocument( customerLink );
					} catch ( Exception ex ) {
						application.handleException( ex );
					}
				}
				
				
				// When a customer collection was supplied, periods whose customer link is not in
				// it produce no entry anywhere.
				if ( allowedCustomers != null ) {
					if ( !allowedCustomers.getCollection().contains( new Value( customerLink ) ) ) {
						continue;
					}
				}
				
				
				Document project, documentationJob, employee;
				
				project = getProject( timeTracking );
				documentationJob = getJob( timeTracking );
				employee = getEmployee( timeTracking );
				
				
				TimeEntry entry;
				entry = new TimeEntry( customer, project, documentationJob, 
																				employee, time, assessableTime, 0.0, note );
				
				Vector v;
				
				
				// The same entry object goes into up to three places: the customer vector, the
				// project vector and the date tree. Each table therefore sees the same time
				// values.
				if ( customer != null ) {
					v = (Vector)customerTable.get( customerLink );
					if ( v == null ) {
						v = new Vector();
						customerTable.put( customerLink, v );
					}
					
					v.add( entry );
				}
				
				
				if ( project != null ) {
					
					DocumentLink projectLink;
					projectLink = new DocumentLink( project );
					v = (Vector)projectTable.get( projectLink );
					if ( v == null ) {
						v = new Vector();
						projectTable.put( projectLink, v );
					}
					
					v.add( entry );
				}
				
				
				String date;
				date = timeTracking.stringValue( "Date" );
				// Locals named customerTable and projectTable shadow the fields. Here they are
				// levels of the date tree, and the fields are not touched below this point.
				Hashtable customerTable;
				customerTable = (Hashtable)timeTable.get( date );
				if ( customerTable == null ) {
					customerTable = new Hashtable();
					timeTable.put( date, customerTable );
				}
				
				
				Hashtable projectTable;
				projectTable = null;
				// A missing customer or project is filed under the system key, so such entries
				// still reach the "Detail" sheet.
				if ( customer != null ) {
					projectTable = (Hashtable)customerTable.get( customerLink );
					
					if ( projectTable == null ) {
						projectTable = new Hashtable();
						customerTable.put( customerLink, projectTable );
					}
				} else {
					projectTable = (Hashtable)customerTable.get( system );
					if ( projectTable == null ) {
						projectTable = new Hashtable();
						customerTable.put( system, projectTable );
					}
				}
				
				Hashtable jobTable;
				jobTable = null;
				if ( project != null ) {
					
					DocumentLink projectLink;
					projectLink = new DocumentLink( project );
					
					jobTable = (Hashtable)projectTable.get( projectLink );
					
					if ( jobTable == null ) {
						jobTable = new Hashtable();
						projectTable.put( projectLink, jobTable );
					}
				} else {
					jobTable = (Hashtable)projectTable.get( system );
					if ( jobTable == null ) {
						jobTable = new Hashtable();
						projectTable.put( system, jobTable );
					}
				}
				
				Vector entryTable;
				entryTable = null;
				// The job level is keyed by the job link only when a project exists; otherwise all
				// the day's entries for that customer share the system bucket.
				if ( project != null ) {
					
					DocumentLink jobLink;
					jobLink = new DocumentLink( documentationJob );
					entryTable = (Vector)jobTable.get( jobLink );
					
					if ( entryTable == null ) {
						entryTable = new Vector();
						jobTable.put( jobLink, entryTable );
					}
				} else {
					entryTable = (Vector)jobTable.get( system );
					if ( entryTable == null ) {
						entryTable = new Vector();
						jobTable.put( system, entryTable );
					}
				}
				
				entryTable.add( entry );
			}
		}
	}
	
	
	/**
	 * Follows tracking to job, job to project and project's "Customer" link. Returns null when
	 * there is no project, or after reporting a load failure to the application.
	 */
	protected Document getCustomer( Document timeTracking ) {
		Document project;
		project = getProject( timeTracking );
		
		if ( project == null ) {
			return null;
		}
		
		DocumentLink customerLink;
		customerLink = project.documentLinkValue( "Customer" );
		
		Document customer;
		customer = null;
		try {
			customer = application.getDocument( customerLink );
		} catch ( Exception e ) {
			application.handleException( e );
		}
		
		return customer;
	}
	
	
	/**
	 * A tracking without a job is reported through handleException, not thrown, and null is
	 * returned. A job with no "Project" link also yields null.
	 */
	protected Document getProject( Document timeTracking ) {
		Document job = getJob( timeTracking );
		
		if ( job == null ) {
			application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job" ) );
			return null;
		}
		
		DocumentLink projectLink;
		projectLink = job.documentLinkValue( "Project" );
		
		if ( projectLink == null ) {
			return null;
		}
		
		Document project;
		project = null;
		try {
			project = application.getDocument( projectLink );
		} catch ( Exception e ) {
			application.handleException( e );
		}
		
		return project;
	}
	
	
	/**
	 * Reads the "Employee" link from the job.
	 */
	protected Document getEmployee( Document timeTracking ) {
		// Shares getProject's handling of a missing job. A missing "Employee" link or a failed
		// load gives null.
		Document job = getJob( timeTracking );
		
		if ( job == null ) {
			application.handleException( new NullPointerException( "TimeTracking " + timeTracking + " has no job" ) );
			return null;
		}
		
		DocumentLink employeeLink;
		employeeLink = job.documentLinkValue( "Employee" );
		
		if ( employeeLink == null ) {
			return null;
		}
		
		Document employee;
		employee = null;
		try {
			employee = application.getDocument( employeeLink );
		} catch ( Exception e ) {
			application.handleException( e );
		}
		
		return employee;
	}
	
	
	/**
	 * If the key lookup fails, the error is logged and jobName stays null. A null name is then
	 * queried each time and never cached. An empty query result returns null without caching.
	 */
	protected Document getJob( Document timeTracking ) {
		String jobName = null;
		try {
			jobName = Links.getFirstKey( application, timeTracking.documentLinkValue( "Job" ) );
		} catch ( DataNotFoundException ex ) {
			application.log( ex );
		}
		
		Document job = jobName == null ? null : (Document)jobCache.get( jobName );
		if ( job == null ) {
			Query q;
			q = new Query();
			q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
			q.setDocumentType( "Job" );
			
			QueryExpression e;
			e = new QueryExpression( "Job", (byte)0, new Value( jobName ) );
			q.addQueryExpression( e );
			
			CollectionDocument c;
			c = application.performQuery( q );
			if ( c.getDocumentCount() == 0 ) {
				return null;
			} else {
				job = c.getDocument(0);
				if ( jobName != null ) {
					jobCache.put( jobName, job );
				}
			}
		}
		
		return job;
	}
	
	
	/**
	 * Values for one tracking period. The archiveTime argument is accepted by the constructor but
	 * kept in no field.
	 */
	protected class TimeEntry {
		
		public Document customer;
		public Document project;
		public Document job;
		public Document employee;
		
		public double time;
		public double assessableTime;
		
		public String note;
		
		
		public TimeEntry( Document customer,
					Document project,
					Document documentationJob,
					Document employee,
					double time,
					double assessableTime, 
					double archiveTime,
					String note ) {
			
			this.customer = customer;
			this.project = project;
			this.job = documentationJob;
			this.employee = employee;
			this.time = time;
			this.assessableTime = assessableTime;
			this.note = note;
		}
	}
	
	
	/**
	 *	Formats the chart data for display in a spreadsheet table.
	 */
	public void format( DocumentWriter document ) {
		Text title;
		
		// Renders "Customer", "Project" and "Detail" in that order. Each worksheet is selected
		// before its border, first column and header row are formatted and the spreadsheet is
		// added, so the selection decides which sheet each block shows.
		spreadSheet.selectWorksheet( "Customer" );
		title = new Text( application.getCaption( "Chart", "Customer Sums" ) );
		format( title, (byte)3 );
		document.add( title );
		document.add( new DocumentWriter.Space() );
		spreadSheet.setWorksheetProperty( "BORDER", "1" );
		format( spreadSheet.selectColumn( 0 ), (byte)2 );
		format( spreadSheet.selectRow( 0 ), (byte)1 );
		document.add( spreadSheet );
		document.add( new DocumentWriter.Space() );
		
		spreadSheet.selectWorksheet( "Project" );
		title = new Text( application.getCaption( "Chart", "Project Sums" ) );
		format( title, (byte)3 );
		document.add( title );
		document.add( new DocumentWriter.Space() );
		spreadSheet.setWorksheetProperty( "BORDER", "1" );
		format( spreadSheet.selectColumn( 0 ), (byte)2 );
		format( spreadSheet.selectRow( 0 ), (byte)1 );
		document.add( spreadSheet );
		document.add( new DocumentWriter.Space() );
		
		spreadSheet.selectWorksheet( "Detail" );
		title = new Text( application.getCaption( "Chart", "Details" ) );
		format( title, (byte)3 );
		document.add( title );
		document.add( new DocumentWriter.Space() );
		spreadSheet.setWorksheetProperty( "BORDER", "1" );
		format( spreadSheet.selectColumn( 0 ), (byte)2 );
		format( spreadSheet.selectRow( 0 ), (byte)1 );
		document.add( spreadSheet );
		document.add( new DocumentWriter.Space() );
	}
	
	
	@Override
	public void registerChart() {
		// Registers this class under the "AssessmentChart" group with the name
		// "PerformProjectDetailChart".
		ChartRegistry.registerChart( "AssessmentChart", "PerformProjectDetailChart", getClass() );  
	}
}
