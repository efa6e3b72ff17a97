/*
 * Gathers time-tracking records, absence working times or billed invoice lines for a period. It
 * groups them under compound keys of project link, employee link, unit and a category of external,
 * internal or misc, so reports can fetch records per project, per employee or per key. The
 * constructor does all querying and grouping at once, choosing its source by the hours type. It
 * fills the key map plus lists of the employees and projects that carry any record, and the
 * instance getters then only read that state. Static helpers compute percentage columns, add month
 * columns into a sum line and build an employee filter from selected units, which the constructor
 * accepts as its employee collection.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Built once per report run: every query runs in the constructor, and afterwards the instance only
 * serves reads of the grouped records and the relevant employee and project lists.
 */
public class ProjectEffortUtils {

	public static final String CATEGORY_EXCLUDE = "not chargeable";

	public static final String CAPTION = "caption";
		
	/**
	 * EXTERNAL, INTERNAL and MISC are the fourth component of each grouping key; see the
	 * classification in the constructor.
	 */
	public static final String EXTERNAL = "external";
	
	public static final String INTERNAL = "internal";
	
	public static final String MISC = "misc";

	public static final String TYPE_PERCENT = "Percent";

	public static final String TYPE_PRICE = "Price";

	public static final String TYPE_HOURS = "Hours";

	/**
	 * TYPE_HOURS_ACTUAL, TYPE_HOURS_ASSESSABLE and TYPE_HOURS_BILLED are the hoursType values the
	 * constructor branches on; any other value, such as TYPE_HOURS, leaves the key map and both
	 * lists empty.
	 */
	public static final String TYPE_HOURS_ACTUAL = "ActualHours";

	public static final String TYPE_HOURS_BILLED = "BilledHours";

	public static final String TYPE_HOURS_ASSESSABLE = "AssessableHours";
	
	/**
	 * Key value of the fallback unit link used when an employee has neither a MainUnit nor any
	 * Unit entry.
	 */
	public static final String NO_UNIT = "no unit";
	
	/**
	 * Prefix of the per-month time fields that addTimes sums; fields with the MONTH_COLUMN_PERCENT
	 * prefix do not start with it and are skipped there.
	 */
	public static final String MONTH_COLUMN_TIME = "MonthColumnTime";

	public static final String MONTH_COLUMN_PERCENT = "MonthColumnPerc";
	
	/**
	 * Records grouped by a four-part key of project link value, employee link value, unit value
	 * and category; one record can sit under several keys, for example under its project and under
	 * each ancestor project.
	 */
	private Map<SimpleCompoundKey,CollectionDocument> timesMap = new HashMap<SimpleCompoundKey,CollectionDocument>();

	/**
	 * Employees that carry at least one grouped record, without duplicates; getRelevantEmployees
	 * hands out this list itself.
	 */
	private List<Document> relevantEmployees = new ArrayList<Document>();
	
	/**
	 * Projects that carry grouped records, including ancestors added while booking on parents,
	 * without duplicates.
	 */
	private List<Document> relevantProjects = new ArrayList<Document>();
	
	/**
	 * projects may be null for no project filter, otherwise it is widened by its sub projects;
	 * employees null means no employee filter. A non-null but empty collection of either makes the
	 * time-tracking branches return before querying, leaving all state empty. hoursType must not
	 * be null, since equals is called on it.
	 */
	public ProjectEffortUtils( DateTime begin, DateTime end, CollectionDocument projects,
			CollectionDocument employees, Application application, boolean accessControl, boolean loadWorkinGtimes,
			boolean topProjectsOnly, String hoursType )
	{
		Projectile projile = application.getComponentOfType( Projectile.class );

		if ( projects != null )
		{
			// Sub projects are merged in before any filter is built, so time booked on a child of
			// a selected project is found too.
			projects = projile.addSubProjects( projects );
		}
		
		CollectionDocument times = null;
		
		// Actual and assessable hours read the same time trackings here; they differ only in
		// whether working times may be added further down.
		if ( hoursType.equals( TYPE_HOURS_ACTUAL ) || hoursType.equals( TYPE_HOURS_ASSESSABLE ) )
		{
			Query query = new Query();
			query.setAccessControl( accessControl );
			query.setDocumentType( DocumentType.TIME_TRACKING );
			query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
			query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Date" ) );
			query.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Job" ) );
			// Only positive Time entries are read; begin and end are inclusive and either may be
			// null for an open range.
			query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
			if ( begin != null )
			{
				query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
			}
			if ( end != null )
			{
				query.add( Query.exp( "Date", "<=", new Value( end ) ) );
			}
			// Joins each tracking to its Job so the dotted Job.Employee and Job.Project paths used
			// below can be filtered on.
			query.add( Query.exp( "Job" , "->", "Job" ) );
	
			// An empty but non-null employee selection means nobody matches, so the constructor
			// stops with no records at all.
			if ( employees != null )
			{
				if ( employees.getDocumentCount() == 0 )
				{
					return;
				}
			}
			if ( employees != null )
			{
				int max = employees.getDocumentCount();
				if ( max > 0 )
				{
					// One equality term per selected employee, combined into a single compound
					// expression so a tracking of any of them passes.
					QueryExpression[] exp = new QueryExpression[max];
					for ( int i = 0; i < max; i++ )
					{
						Document employee = employees.getDocument( i );
						exp[i] = Query.exp( "Job.Employee", "=", new Value( employee.createDocumentLink() ) );
					}
					query.add( new QueryExpression( false, exp ) );
				}
			}
			
			if ( projects != null )
			{
				if ( projects.getDocumentCount() == 0 )
				{
					return;
				}
			}
			if ( projects != null )
			{
				int max = projects.getDocumentCount();
				if ( max > 0 )
				{
					// Same scheme for projects, using the collection already widened by sub
					// projects.
					QueryExpression[] exp = new QueryExpression[max];
					for ( int i = 0; i < max; i++ )
					{
						Document project = projects.getDocument( i );
						exp[i] = Query.exp( "Job.Project", "=", new Value( project.createDocumentLink() ) );
					}
					query.add( new QueryExpression( false, exp ) );
				}
			}
			times = application.performQuery( query );

			DocumentLink noUnitLink = new DocumentLink( "Default", "Unit", new Value( NO_UNIT ) );
	
			// Both maps go to every TimeTracking.getProject and getEmployee call of this loop, so
			// they persist across trackings.
			Map employeeTTMap = new HashMap();
	
			Map projectTTMap = new HashMap();

			// Collected in sets first and copied into the relevant lists after the loops.
			Set<Document> sete = new HashSet<Document>();

			Set<Document> setp = new HashSet<Document>();
			
			// keys already collected per job, reused for further time trackings of the same job
			Map<String,List> sccMap = new HashMap<String,List>();
			
			// Each tracking is either added to the keys already stored for its job or, for the
			// first usable tracking of a job, classified from its project and employee.
			for ( int i = 0; i < times.getDocumentCount(); i++ )
			{
				Document ttDoc = times.getDocument( i );
	
				String jobKey = null;
				try
				{
					// If the job cannot be found the error is logged and jobKey stays null.
					jobKey = Links.getFirstKey( application, ttDoc.documentLinkValue( "Job" ) );
				}
				catch ( DataNotFoundException ex )
				{
					application.log( ex );
				}
				
				// A job seen before reuses every key stored for it, including parent-project keys,
				// without resolving project or employee again. Example: job J first booked on
				// project C under parent A stored keys for C and A; the next tracking of J is
				// added to both.
				if ( sccMap.containsKey( jobKey ) )
				{
					
					List sccList = sccMap.get( jobKey );
					
					Iterator iterator = sccList.iterator();					
					while( iterator.hasNext() )
					{
						SimpleCompoundKey scc = (SimpleCompoundKey)iterator.next();
						CollectionDocument temp = new CollectionDocument( application );
						if (timesMap.containsKey( scc) )
						{
							temp = timesMap.get( scc );					
						}
						temp.addDocument( ttDoc, (byte)1 );
						timesMap.put( scc, temp );
					}
					
				} else {

					Document projectDoc = TimeTracking.getProject( ttDoc, projectTTMap );
	
					boolean external = false;
	
					boolean effort = false;
	
					if ( projectDoc != null )
					{
						external = projectDoc.booleanValue( "External" );
	
						// A missing TypeCommision counts as "Aufwand"; only that value marks the
						// project as effort-based.
						String typeCommision = "Aufwand";
	
						if ( !projectDoc.getValue( "TypeCommision" ).isNull() )
						{
							typeCommision = projectDoc.stringValue( "TypeCommision" );
						}
	
						if ( typeCommision.equals( "Aufwand" ) )
						{
							effort = true;
						}
	
						// Category inputs are read from the booked project before it is replaced
						// by its TopProject; if following the link fails, projectDoc keeps the
						// booked project.
						if ( topProjectsOnly )
						{
							try
							{
								projectDoc = projectDoc.followLink( "TopProject", false );
							}
							catch ( DatastoreException ex )
							{
								application.log( ex );
							}
							catch ( AccessException ex )
							{
								// ignore error
							}
						}
					}
	
					Document employeeDoc = TimeTracking.getEmployee( ttDoc, employeeTTMap );
	
					// Trackings whose project or employee cannot be resolved are dropped and store
					// no keys for their job, so a later tracking of the same job is resolved anew.
					if ( projectDoc != null && employeeDoc != null )
					{
						sete.add( employeeDoc );
						
						setp.add( projectDoc );
						
						ValueList units = employeeDoc.collectionValue( "Unit" );
	
						Value projectValue = new Value( projectDoc.createDocumentLink() );
	
						Value employeeValue = new Value( employeeDoc.createDocumentLink() );
	
						// Unit precedence is MainUnit, else the first Unit entry, else the no-unit
						// link; for example, no MainUnit and units [U1, U2] gives U1.
						Value unitValue = new Value( noUnitLink );
						if ( !employeeDoc.getValue( "MainUnit" ).isNull() )
						{
							unitValue = employeeDoc.getValue( "MainUnit" );
						}
						else
						{
							if ( units.size() > 0 )
							{
								unitValue = units.get( 0 );
							}
						}
						// External with effort gives EXTERNAL, external otherwise INTERNAL, not
						// external MISC; for example, External true with TypeCommision unset
						// yields EXTERNAL.
						String type = MISC;
						if ( external )
						{
							if ( effort )
							{
								type = EXTERNAL;
							}
							else
							{
								type = INTERNAL;
							}
						}
						else
						{
							type = MISC;
						}
						
						// Equal keys share one collection: the existing one is fetched and the
						// tracking appended, else a new collection is stored.
						SimpleCompoundKey scc = new SimpleCompoundKey( projectValue, employeeValue, unitValue, type );
						CollectionDocument temp = new CollectionDocument( application );
						if ( timesMap.containsKey( scc ) )
						{
							temp = timesMap.get( scc );
						}
						temp.addDocument( ttDoc, (byte)1 );
						timesMap.put( scc, temp );
						
						// Remembering the key lets later trackings of this job skip the lookups
						// above.
						if ( !sccMap.containsKey( jobKey ) )
						{
							List<SimpleCompoundKey> list = new ArrayList<SimpleCompoundKey>();
							list.add(scc);
							sccMap.put(jobKey, list);
						} else {
							List<SimpleCompoundKey> list = (List<SimpleCompoundKey>)sccMap.get( jobKey);
							list.add(scc);
							sccMap.put(jobKey, list);
						}
						
						// Walks up via getParent until null, adding the tracking under a key with
						// each ancestor but the same employee, unit and category, and records
						// those keys for the job. Example: a tracking on C with parent B and
						// grandparent A is stored under keys for C, B and A.
						if ( !topProjectsOnly )
						{
							// book the time on every parent project as well
							Project projectUtil = new Project( projectDoc );
							Document parentProjectDoc = projectUtil.getParent( false );
							while ( parentProjectDoc != null )
							{
								setp.add( parentProjectDoc );
								Value parentProjectValue = new Value( parentProjectDoc.createDocumentLink() );
								SimpleCompoundKey scc2 = new SimpleCompoundKey( parentProjectValue, employeeValue, unitValue, type );
								CollectionDocument temp2 = new CollectionDocument( application );
								if ( timesMap.containsKey( scc2 ) )
								{
									temp2 = timesMap.get( scc2 );
								}
								temp2.addDocument( ttDoc, (byte)1 );
								timesMap.put( scc2, temp2 );
								projectUtil = new Project( parentProjectDoc );
								parentProjectDoc = projectUtil.getParent( false );
						
								if ( !sccMap.containsKey( jobKey ) )
								{
									List<SimpleCompoundKey> list = new ArrayList<SimpleCompoundKey>();
									list.add(scc2);
									sccMap.put(jobKey, list);
								} else {
									List<SimpleCompoundKey> list = (List<SimpleCompoundKey>)sccMap.get( jobKey);
									list.add(scc2);
									sccMap.put(jobKey, list);
								}
							}
						}				
					}
				}

			}
			
			// Only for actual hours: sickness, holiday and seminar working times are added as MISC
			// records of their employee, filtered by employees and dates but not by projects.
			if ( loadWorkinGtimes && hoursType.equals( TYPE_HOURS_ACTUAL ) )
			{
				query = new Query();
				query.setAccessControl( accessControl );
				query.setDocumentType( "WorkingTime" );
				query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Duration" ) );
				query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Date" ) );
				query.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Employee" ) );
				query.add( Query.exp( "Duration", ">", new Value( 0.0 ) ) );
				// Presence must be one of the three listed values.
				QueryExpression[] expP = new QueryExpression[3];
				expP[0] = Query.exp( "Presence", "=", new Value( WorkingTimeType.SICKNESS.toString() ) );
				expP[1] = Query.exp( "Presence", "=", new Value( WorkingTimeType.HOLIDAY.toString() ) );
				expP[2] = Query.exp( "Presence", "=", new Value( "Seminar" ) );
				query.add( new QueryExpression( false, expP ) );					
				if ( begin != null )
				{
					query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
				}
				if ( end != null )
				{
					query.add( Query.exp( "Date", "<=", new Value( end ) ) );
				}
				
				if ( employees != null )
				{
					int max = employees.getDocumentCount();
					if ( max > 0 )
					{
						QueryExpression[] exp = new QueryExpression[max];
						for ( int i = 0; i < max; i++ )
						{
							Document employee = employees.getDocument( i );
							exp[i] = Query.exp( "Employee", "=", new Value( employee.createDocumentLink() ) );
						}
						query.add( new QueryExpression( false, exp ) );
					}
				}
				CollectionDocument wts = application.performQuery( query );
				
				// For each working time, a failed employee link is ignored on access errors and
				// logged on datastore errors, and the loop continues with the next record.
				for ( int i = 0; i < wts.getDocumentCount(); i++ )
				{
					try
					{
						Document wtDoc = wts.getDocument( i );
						Document employeeDoc = wtDoc.followLink( "Employee", false );
						
						if ( employeeDoc != null )
						{
							sete.add( employeeDoc );
							
							ValueList units = employeeDoc.collectionValue( "Unit" );
		
							// working times are not linked to a project
							Value projectValue = new Value( Value.TYPE_DOCUMENT_LINK );
		
							Value employeeValue = new Value( employeeDoc.createDocumentLink() );
		
							Value unitValue = new Value( noUnitLink );
							if ( !employeeDoc.getValue( "MainUnit" ).isNull() )
							{
								unitValue = employeeDoc.getValue( "MainUnit" );
							}
							else
							{
								if ( units.size() > 0 )
								{
									unitValue = units.get( 0 );
								}
							}
							String type = MISC;
							
							// The key's project part is an empty document-link value and its
							// category is always MISC, so these records are tied to employee and
							// unit only.
							SimpleCompoundKey scc = new SimpleCompoundKey( projectValue, employeeValue, unitValue, type );
							CollectionDocument temp = new CollectionDocument( application );
							if ( timesMap.containsKey( scc ) )
							{
								temp = timesMap.get( scc );
							}
							temp.addDocument( wtDoc, (byte)1 );
							timesMap.put( scc, temp );							
						}
					}
					catch ( AccessException ex )
					{
						// ignore error
					}
					catch ( DatastoreException ex )
					{
						application.log( ex );
					}
	 			}
			}
			
			// Copies the collected sets into the instance lists, skipping documents already
			// present; order follows set iteration.
			Iterator iterator = sete.iterator();
			while( iterator.hasNext() )
			{
				Document employeeDoc = (Document)iterator.next();
				if ( !relevantEmployees.contains( employeeDoc) )
				{
					relevantEmployees.add( employeeDoc );	
				}
			}
			
			iterator = setp.iterator();
			while( iterator.hasNext() )
			{
				Document projectDoc = (Document)iterator.next();
				if ( !relevantProjects.contains( projectDoc) )
				{
					relevantProjects.add( projectDoc );	
				}
			}
			
			
		}
		else
		{
			// Billed hours come from invoice lines when the settings allow overbilling, otherwise
			// from time trackings flagged as billed.
			if ( hoursType.equals( TYPE_HOURS_BILLED ) )
			{
				boolean allowOverbilling = projile.getSettings().getAllowOverBilling();
				if ( allowOverbilling )
				{
					Query query = new Query();
					query.setAccessControl( accessControl );
					query.setDocumentType( "InvoiceLine" );
					// Only lines of invoices with status BILLED and an invoice date inside the
					// inclusive range are read.
					query.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
					query.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString() ) ) );
					if ( begin != null )
					{
						query.add( Query.exp( "InvoiceHeader.InvoiceDate", ">=", new Value( begin ) ) );
					}
					if ( end != null )
					{
						query.add( Query.exp( "InvoiceHeader.InvoiceDate", "<=", new Value( end ) ) );
					}
					
					// Project filtering is done in memory here by comparing the Project field of
					// each selected, sub-widened project; an empty non-null projects collection
					// therefore admits no line instead of returning early.
					Set<String> projectKeys = new HashSet<String>();
					if ( projects != null )
					{
						for ( int i = 0; i < projects.getDocumentCount(); i++ )
						{
							Document pd = projects.getDocument( i );
							projectKeys.add( pd.stringValue( "Project" ) );
						}							
					}
									
					times = application.performQuery( query );

					DocumentLink noUnitLink = new DocumentLink( "Default", "Unit", new Value( NO_UNIT ) );
					
					for ( int i = 0; i < times.getDocumentCount(); i++ )
					{
						Document invoicveLineDoc = times.getDocument( i );
						
						// Only lines whose Source links to a Job are used; the project comes from
						// the invoice header and the employee from that job.
						if ( !invoicveLineDoc.getValue( "Source" ).isNull() && invoicveLineDoc.documentLinkValue( "Source" ).getType().equals( "Job" ) )
						{
							Document invoiceHeader = null;
							Document jobDoc = null;
							
							try
							{
								invoiceHeader = invoicveLineDoc.followLink( "Invoice", false );
								jobDoc = invoicveLineDoc.followLink( "Source", false );
							}
							catch ( AccessException ex )
							{
								// ignore
							}
							catch ( DatastoreException ex )
							{
								application.log( ex );
							}
							
							Document projectDoc = null;
							Document employeeDoc = null;
							
							try
							{
								if ( invoiceHeader != null )
								{
									projectDoc = invoiceHeader.followLink( "Project", false );
								}
								if ( jobDoc != null )
								{
									employeeDoc = jobDoc.followLink( "Employee", false );
								}
							}
							catch ( AccessException ex )
							{
								// ignore
							}
							catch ( DatastoreException ex )
							{
								application.log( ex );
							}
							
							// Lines whose header or job could not be followed leave projectDoc or
							// employeeDoc null and are skipped.
							if ( projectDoc != null && employeeDoc != null )
							{
								// A line passes only if its employee is in employees by link value
								// and its project key is in projectKeys, each check applying only
								// when that filter is non-null.
								boolean useLine = true;
								
								if ( employees != null )
								{									
									if ( !employees.getCollection().contains( new Value( employeeDoc.createDocumentLink() ) ) )
									{
										useLine = false;
									}
								}
								
								if ( projects != null )
								{			
									if ( !projectKeys.contains( projectDoc.stringValue( "Project" ) ) )
									{
										useLine = false;
									}
								}
								
								if ( useLine )
								{
									if ( !relevantEmployees.contains( employeeDoc) )
									{
										relevantEmployees.add( employeeDoc );	
									}
									
									if ( !relevantProjects.contains( projectDoc) )
									{
										relevantProjects.add( projectDoc );	
									}
									
									ValueList units = employeeDoc.collectionValue( "Unit" );
				
									// The key takes the project's TopProject value rather than a
									// link to the project itself, so invoice lines are grouped on
									// top projects whatever topProjectsOnly says; no parent walk
									// happens here.
									Value projectValue = projectDoc.getValue( "TopProject" );
				
									Value employeeValue = new Value( employeeDoc.createDocumentLink() );
				
									Value unitValue = new Value( noUnitLink );
									if ( !employeeDoc.getValue( "MainUnit" ).isNull() )
									{
										unitValue = employeeDoc.getValue( "MainUnit" );
									}
									else
									{
										if ( units.size() > 0 )
										{
											unitValue = units.get( 0 );
										}
									}
									String type = MISC;
									String typeCommision = "Aufwand";
				
									if ( !projectDoc.getValue( "TypeCommision" ).isNull() )
									{
										typeCommision = projectDoc.stringValue( "TypeCommision" );
									}
				
									if ( projectDoc.booleanValue( "External" ) )
									{
										if ( typeCommision.equals( "Aufwand" ) )
										{
											type = EXTERNAL;
										}
										else
										{
											type = INTERNAL;
										}
									}
									else
									{
										type = MISC;
									}
									
									SimpleCompoundKey scc = new SimpleCompoundKey( projectValue, employeeValue, unitValue, type );
									CollectionDocument temp = new CollectionDocument( application );
									if ( timesMap.containsKey( scc ) )
									{
										temp = timesMap.get( scc );
									}
									temp.addDocument( invoicveLineDoc, (byte)1 );
									timesMap.put( scc, temp );
								
								}
							}
						}
					}
				}
				else
				{
			
					// Without overbilling, billed hours use the actual-hours processing, with a
					// query that also requires Billed and an InvoiceHeader condition; working
					// times are not added in this branch.
					Query query = new Query();
					query.setAccessControl( accessControl );
					query.setDocumentType( DocumentType.TIME_TRACKING );
					query.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Time" ) );
					query.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Date" ) );
					query.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Job" ) );
					query.setSpecialProperty( "SQL_FieldRequired_4", new Value( "Billed" ) );
					query.setSpecialProperty( "SQL_FieldRequired_5", new Value( "InvoiceHeader" ) );
					query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
					query.add( Query.exp( "InvoiceHeader", "!=", new Value( "" ) ) );		
					query.add( Query.exp( "Billed", "=", new Value(true) ) );		
					if ( begin != null )
					{
						query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
					}
					if ( end != null )
					{
						query.add( Query.exp( "Date", "<=", new Value( end ) ) );
					}
					query.add( Query.exp( "Job" , "->", "Job" ) );
			
					if ( employees != null )
					{
						if ( employees.getDocumentCount() == 0 )
						{
							return;
						}
					}
					if ( employees != null )
					{
						int max = employees.getDocumentCount();
						if ( max > 0 )
						{
							QueryExpression[] exp = new QueryExpression[max];
							for ( int i = 0; i < max; i++ )
							{
								Document employee = employees.getDocument( i );
								exp[i] = Query.exp( "Job.Employee", "=", new Value( employee.createDocumentLink() ) );
							}
							query.add( new QueryExpression( false, exp ) );
						}
					}
					
					if ( projects != null )
					{
						if ( projects.getDocumentCount() == 0 )
						{
							return;
						}
					}
					if ( projects != null )
					{
						int max = projects.getDocumentCount();
						if ( max > 0 )
						{
							QueryExpression[] exp = new QueryExpression[max];
							for ( int i = 0; i < max; i++ )
							{
								Document project = projects.getDocument( i );
								exp[i] = Query.exp( "Job.Project", "=", new Value( project.createDocumentLink() ) );
							}
							query.add( new QueryExpression( false, exp ) );
						}
					}
					times = application.performQuery( query );

					DocumentLink noUnitLink = new DocumentLink( "Default", "Unit", new Value( NO_UNIT ) );
			
					Map employeeTTMap = new HashMap();
			
					Map projectTTMap = new HashMap();
					
					Set<Document> sete = new HashSet<Document>();
	
					Set<Document> setp = new HashSet<Document>();
	
					// keys already collected per job, reused for further time trackings of the same job
					Map<String,List> sccMap = new HashMap<String,List>();
	
					// Same per-job key reuse, classification and parent walk as in the
					// actual-hours loop above; a change to one loop needs the same change in the
					// other.
					for ( int i = 0; i < times.getDocumentCount(); i++ )
					{
						Document ttDoc = times.getDocument( i );
			
						String jobKey = null;
						try
						{
							jobKey = Links.getFirstKey( application, ttDoc.documentLinkValue( "Job" ) );
						}
						catch ( DataNotFoundException ex )
						{
							application.log( ex );
						}
						
						if ( sccMap.containsKey( jobKey ) )
						{
							
							List sccList = sccMap.get( jobKey );
							
							Iterator iterator = sccList.iterator();					
							while( iterator.hasNext() )
							{
								SimpleCompoundKey scc = (SimpleCompoundKey)iterator.next();
								CollectionDocument temp = new CollectionDocument( application );
								if (timesMap.containsKey( scc) )
								{
									temp = timesMap.get( scc );					
								}
								temp.addDocument( ttDoc, (byte)1 );
								timesMap.put( scc, temp );
							}
							
						} else {
			
							Document projectDoc = TimeTracking.getProject( ttDoc, projectTTMap );
			
							boolean external = false;
			
							boolean effort = false;
			
							if ( projectDoc != null )
							{
								external = projectDoc.booleanValue( "External" );
			
								String typeCommision = "Aufwand";
			
								if ( !projectDoc.getValue( "TypeCommision" ).isNull() )
								{
									typeCommision = projectDoc.stringValue( "TypeCommision" );
								}
			
								if ( typeCommision.equals( "Aufwand" ) )
								{
									effort = true;
								}
			
								if ( topProjectsOnly )
								{
									try
									{
										projectDoc = projectDoc.followLink( "TopProject", false );
									}
									catch ( DatastoreException ex )
									{
										application.log( ex );
									}
									catch ( AccessException ex )
									{
										// ignore error
									}
								}
							}
			
							Document employeeDoc = TimeTracking.getEmployee( ttDoc, employeeTTMap );
			
							if ( projectDoc != null && employeeDoc != null )
							{
								sete.add( employeeDoc );
								
								setp.add( projectDoc );
								
								ValueList units = employeeDoc.collectionValue( "Unit" );
			
								Value projectValue = new Value( projectDoc.createDocumentLink() );
			
								Value employeeValue = new Value( employeeDoc.createDocumentLink() );
			
								Value unitValue = new Value( noUnitLink );
								if ( !employeeDoc.getValue( "MainUnit" ).isNull() )
								{
									unitValue = employeeDoc.getValue( "MainUnit" );
								}
								else
								{
									if ( units.size() > 0 )
									{
										unitValue = units.get( 0 );
									}
								}
								String type = MISC;
								if ( external )
								{
									if ( effort )
									{
										type = EXTERNAL;
									}
									else
									{
										type = INTERNAL;
									}
								}
								else
								{
									type = MISC;
								}
								
								SimpleCompoundKey scc = new SimpleCompoundKey( projectValue, employeeValue, unitValue, type );
								CollectionDocument temp = new CollectionDocument( application );
								if ( timesMap.containsKey( scc ) )
								{
									temp = timesMap.get( scc );
								}
								temp.addDocument( ttDoc, (byte)1 );
								timesMap.put( scc, temp );
								
								if ( !sccMap.containsKey( jobKey ) )
								{
									List<SimpleCompoundKey> list = new ArrayList<SimpleCompoundKey>();
									list.add(scc);
									sccMap.put(jobKey, list);
								} else {
									List<SimpleCompoundKey> list = (List<SimpleCompoundKey>)sccMap.get( jobKey);
									list.add(scc);
									sccMap.put(jobKey, list);
								}
								
								if ( !topProjectsOnly )
								{
									// book the time on every parent project as well
									Project projectUtil = new Project( projectDoc );
									Document parentProjectDoc = projectUtil.getParent( false );
									while ( parentProjectDoc != null )
									{
										setp.add( parentProjectDoc );
										Value parentProjectValue = new Value( parentProjectDoc.createDocumentLink() );
										SimpleCompoundKey scc2 = new SimpleCompoundKey( parentProjectValue, employeeValue, unitValue, type );
										CollectionDocument temp2 = new CollectionDocument( application );
										if ( timesMap.containsKey( scc2 ) )
										{
											temp2 = timesMap.get( scc2 );
										}
										temp2.addDocument( ttDoc, (byte)1 );
										timesMap.put( scc2, temp2 );
										projectUtil = new Project( parentProjectDoc );
										parentProjectDoc = projectUtil.getParent( false );
								
										if ( !sccMap.containsKey( jobKey ) )
										{
											List<SimpleCompoundKey> list = new ArrayList<SimpleCompoundKey>();
											list.add(scc2);
											sccMap.put(jobKey, list);
										} else {
											List<SimpleCompoundKey> list = (List<SimpleCompoundKey>)sccMap.get( jobKey);
											list.add(scc2);
											sccMap.put(jobKey, list);
										}
									}
								}				
							}
						}
		
					}
					
					Iterator iterator = sete.iterator();
					while( iterator.hasNext() )
					{
						Document employeeDoc = (Document)iterator.next();
						if ( !relevantEmployees.contains( employeeDoc) )
						{
							relevantEmployees.add( employeeDoc );	
						}
					}
					
					iterator = setp.iterator();
					while( iterator.hasNext() )
					{
						Document projectDoc = (Document)iterator.next();
						if ( !relevantProjects.contains( projectDoc) )
						{
							relevantProjects.add( projectDoc );	
						}
					}
				}
				
			}
		}
	}

	/**
	 * Merges every stored collection whose key matches value: a Project link is compared with the
	 * key's project part, an Employee link with its employee part, and links of other types match
	 * nothing. value must hold a document link. Because trackings are also stored under ancestor
	 * projects, a parent's result includes its sub projects' records.
	 */
	public CollectionDocument getTimes( Value value, Application application )
	{
		CollectionDocument times = new CollectionDocument( application );
		
		Iterator iterator = timesMap.keySet().iterator();
		while ( iterator.hasNext() )
		{			
		   	SimpleCompoundKey scc = (SimpleCompoundKey)iterator.next();
		   	if ( value.documentLinkValue().getType().equals( "Project" ) )
		   	{
		   		Value projectValue = (Value)scc.getKey( 0 );
		   		if ( value.compareTo( (byte)0, projectValue ) )
		   		{
		   			CollectionDocument temp = timesMap.get( scc );
		   			times.add( temp, false, (byte)1 );
		   		}
		   	}
		   	if ( value.documentLinkValue().getType().equals( "Employee" ) )
		   	{
		   		Value projectValue = (Value)scc.getKey( 1 );
		   		if ( value.compareTo( (byte)0, projectValue ) )
		   		{
		   			CollectionDocument temp = timesMap.get( scc );
		   			times.add( temp, false, (byte)1 );
		   		}
		   	}
		}
		return times;		
	}	
	
	/**
	 * Returns the map's live key view, so removing from it removes groups from this instance.
	 */
	public Set<SimpleCompoundKey> getKeySet()
	{
		return timesMap.keySet();
	}	
	
	/**
	 * Returns the stored collection itself, so changes to it alter the grouped data; an unknown
	 * key yields a new empty collection, not null.
	 */
	public CollectionDocument getTimes( SimpleCompoundKey scc, Application application )
	{		
		if ( timesMap.containsKey( scc ) )
		{
			return timesMap.get( scc );
		}
		else
		{
			return new CollectionDocument( application );
		}
	}
	
	/**
	 * Returns the internal list, not a copy.
	 */
	public List<Document> getRelevantEmployees()
	{
		return relevantEmployees;
	}
	
	public List<Document> getRelevantProjects()
	{
		return relevantProjects;
	}
	
	/**
	 * Writes each line's share of the three field values as a percentage into field2. Example: 30,
	 * 10, 60 gives 30, 10, 60; 2, 1, 1 gives 50, 25, 25. A zero sum writes 0 to all three instead
	 * of dividing by zero.
	 */
	public static void setPercentage( Document line1, Document line2, Document line3, String field, String field2 )
	{
		double time1 = line1.doubleValue( field );
		double time2 = line2.doubleValue( field );
		double time3 = line3.doubleValue( field );

		double sum = time1 + time2 + time3;
		double perc1 = 0;
		double perc2 = 0;
		double perc3 = 0;
		if ( sum != 0 )
		{
			perc1 = time1 / sum;
			perc2 = time2 / sum;
			perc3 = time3 / sum;
		}
		line1.setValue( field2, ( perc1 * 100 ) );
		line2.setValue( field2, ( perc2 * 100 ) );
		line3.setValue( field2, ( perc3 * 100 ) );
	}
	
	/**
	 * Same calculation over the fixed ExternalEffort, InternalEffort and MiscEffort fields,
	 * writing the matching Percent fields.
	 */
	public static void setPercentage( Document line )
	{
		double time1 = line.doubleValue( "ExternalEffort" );
		double time2 = line.doubleValue( "InternalEffort" );
		double time3 = line.doubleValue( "MiscEffort" );

		double sum = time1 + time2 + time3;
		double perc1 = 0;
		double perc2 = 0;
		double perc3 = 0;
		if ( sum != 0 )
		{
			perc1 = time1 / sum;
			perc2 = time2 / sum;
			perc3 = time3 / sum;
		}
		line.setValue( "ExternalEffortPercent", ( perc1 * 100 ) );
		line.setValue( "InternalEffortPercent", ( perc2 * 100 ) );
		line.setValue( "MiscEffortPercent", ( perc3 * 100 ) );
		// All shares are zero exactly when the sum is zero, and then TotalSum is forced to 0.0.
		if ( perc1 == 0 && perc2 == 0 && perc3 == 0 )
		{
			line.setValue( "TotalSum", 0.0 );
		}
	}
	
	/**
	 * Adds every MonthColumnTime-prefixed field of line onto the same field of sumLine; other
	 * fields, including percentage columns, are not summed.
	 */
	public static void addTimes( Document sumLine, Document line )
	{
		for ( int i = 0; i < line.size(); i++)
		{
			String name = line.getName( i );
			if ( name.startsWith( MONTH_COLUMN_TIME ) )
			{
				sumLine.setValue( name , ( sumLine.doubleValue( name ) + line.doubleValue( name ) ) );
			}
		}		
	}
	
	/**
	 * Builds the employee filter from the Unit links in the parameters' Inputdata collection,
	 * ignoring other link types there. Returns null when no unit is selected, which the
	 * constructor reads as no employee filter; otherwise returns a collection that, if empty,
	 * makes the constructor load nothing.
	 */
	public static CollectionDocument getEmployees( Document parameters )
	{
		Application application = parameters.getApplication();
		
		CollectionDocument employees = new CollectionDocument( application );
		
		ValueList inputData = parameters.collectionValue( "Inputdata" );

		ValueList units = new ValueListImpl();
		
		for ( int i = 0; i < inputData.size(); i++ )
		{
			Value value = inputData.get( i );

			// Every Inputdata entry must hold a document link, since its type is read
			// unconditionally.
			if ( value.documentLinkValue().getType().equals( "Unit" ) )
			{
				units.add( value );
			}
		}

		// All Employee documents are loaded and matched in memory; no access control flag is set
		// on this query.
		Query query = new Query();
		query.setDocumentType( "Employee" );
		
		CollectionDocument temp = application.performQuery( query );

		if ( units.size() > 0 )
		{
			for ( int e = 0; e < temp.getDocumentCount(); e++ )
			{
				Document employeeDoc = temp.getDocument( e );

				Value mainUnit = null;

				if ( !employeeDoc.getValue( "MainUnit" ).isNull() )
				{
					mainUnit = employeeDoc.getValue( "MainUnit" );
				}

				ValueList empUnits = employeeDoc.collectionValue( "Unit" );

				// An employee with a MainUnit is selected only by that unit, even if other Unit
				// entries match; without one, addDocument is called for each selected unit found
				// in the Unit list.
				if ( mainUnit != null )
				{
					if ( units.contains( mainUnit ) )
					{
						employees.addDocument( employeeDoc, (byte)1 );
					}
				}
				else
				{
					for ( int u = 0; u < units.size(); u++ )
					{
						Value unit = units.get( u );
						
						if ( empUnits.contains( unit ) )
						{
							employees.addDocument( employeeDoc, (byte)1 );
						}
					}
				}
			}
		}
		else
		{
			employees = null;
		}

		return employees;
	}
	
	
}
