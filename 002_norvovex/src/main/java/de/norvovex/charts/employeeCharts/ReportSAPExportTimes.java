/*
 * Builds a report of booking lines from employees' time entries over a period and writes the
 * report files into the chart result. evaluate works out the employee set from the Inputdata links
 * and the period from Start and End. It then calls fillReportDocuments, which queries each
 * employee's time entries and sums their hours into one line per inner order and occupation key.
 * Unless forceExport is set, an employee whose restriction date does not reach the end date is
 * left out and mailUnitManagers notifies that unit's managers. forceExport is set by the
 * two-argument constructor or by setForceImport and is read on every evaluation.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.mail.mail2.recipient.EntityBasedInternalRecipient;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.workflow.Voter;
import com.cyteto.v20.workflow.WorkflowConfigRealm;
import com.cyteto.v20.workflow.WorkflowConfigRealmType;
import com.cyteto.v20.workflow.WorkflowGroup;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.WorkflowUserGroup;
import com.cyteto.v20.workflow.base.SimpleExecutionContext;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.workflow.constants.MetaGroup;
import de.norvovex.workflow.util.Voters;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This chart allows exporting time meter entries to sap.
 */
public class ReportSAPExportTimes extends AbstractReportBasedChart {

	/**
	 * Document type of the generated lines, of the session template and of the report sample, and
	 * the chart name used by the one-argument constructor.
	 */
	private final static String chartDocumentType = "ReportSAPExportTimes";

	/**
	 * Only the first occurrence splits an occupation key into its source cost centre part and its
	 * occupation part.
	 */
	private static final String SEP = "-";

	/**
	 * Employee date field that must be on or after the end date before times are exported, unless
	 * the export is forced.
	 */
	private static final String RESTRICTION_FIELD = "LastConfirmedPeriodEnd";

	/**
	 * When true, the restriction check is skipped, no mails are sent and ExportedPeriodEnd is left
	 * untouched.
	 */
	private boolean forceExport = false;

	/**
	 * Creates no session templates and leaves forceExport off.
	 */
	public ReportSAPExportTimes() {
	}

	public ReportSAPExportTimes( Application application ) {
		super( application, chartDocumentType );
		createSessionTemplates( application );
	}

	/**
	 * Any chart built through this constructor is forced; the forced subclass uses it.
	 */
	public ReportSAPExportTimes( Application application, String name ) {
		super( application, name );
		forceExport = true;
		createSessionTemplates( application );
	}

	public void setForceImport( boolean force ) {
		this.forceExport = force;
	}

	/**
	 * Returns true whenever at least one line was produced, even if report generation later fails;
	 * in that case the result is marked invalid and carries the message. With no lines it returns
	 * false with "No data found".
	 */
	public boolean evaluate( Document parameters, ChartResult result ) {
		// Each Inputdata entry is read as a document link: Employee links are loaded one by one,
		// Unit links are collected, and links of any other type are ignored.
		ValueList inputData = parameters.collectionValue( "Inputdata" );
		CollectionDocument employees = null;
		DateTime start = parameters.dateTimeValue( "Start" );
		DateTime end = parameters.dateTimeValue( "End" );
		// A missing bound is taken from the default period; a given bound is kept.
		if (start == null || end == null) {
			TimePeriod period = DateUtils.createPeriod( (byte) 12 );
			if (start == null)
				start = period.getStart();
			if (end == null)
				end = period.getEnd();
		}

		ValueList units = new ValueListImpl( application );
		for (int i = 0; i < inputData.size(); i++) {
			DocumentLink employeeLink = inputData.get( i ).documentLinkValue();
			if (employeeLink.getType().equals( "Employee" )) {
				// Created lazily, so employees stays null only while no Employee link has been
				// seen.
				if (employees == null)
					employees = new CollectionDocument( application );
				Document employeeDoc = null;
				try {
					employeeDoc = application.getDocument( employeeLink );
				} catch (DatastoreException ex) {
					application.log( ex );
				} catch (AccessException ex) {
				}
				if (employeeDoc != null)
					employees.addDocument( employeeDoc );
			} else if (employeeLink.getType().equals( "Unit" )) {
				units.add( inputData.get( i ) );
			}
		}

		if (units.size() > 0) {
			Query employeeQuery = new Query();
			employeeQuery.setDocumentType( "Employee" );
			employeeQuery.add( Query.exp( "Status", "!=", new Value( "Abstract" ) ) );
			employeeQuery.setSorting( new DescriptiveSorting( application ) );
			// One unit needs a single expression; several units are combined into one compound
			// expression built from one expression per unit.
			if (units.size() == 1) {
				employeeQuery.add( new QueryExpression( "Unit", (byte) 8, units.get( 0 ) ) );
			} else {
				QueryExpression[] expressions = new QueryExpression[units.size()];
				for (int i = 0; i < units.size(); i++) {
					expressions[i] = new QueryExpression( "Unit", (byte) 8, units.get( i ) );
				}
				employeeQuery.add( new QueryExpression( false, expressions ) );
			}
			CollectionDocument unitEmployees = application.performQuery( employeeQuery );

			// Unit members are merged into any explicitly linked employees.
			if (employees == null)
				employees = unitEmployees;
			else
				employees.add( unitEmployees, false );
		}

		// employees is null only when Inputdata held no Employee and no Unit link, and then every
		// non-abstract employee is taken. Otherwise the set is filtered again because individually
		// loaded employees were never status-checked.
		if (employees == null) {
			Query q = new Query();
			q.setDocumentType( "Employee" );
			q.add( Query.exp( "Status", "!=", new Value( "Abstract" ) ) );
			employees = application.performQuery( q );
		} else {
			Query q = new Query();
			q.setDocumentType( "Employee" );
			q.add( Query.exp( "Status", "!=", new Value( "Abstract" ) ) );

			employees = employees.filterDocuments( q );
		}

		CollectionDocument reportData = fillReportDocuments( employees, start,
				end );

		ReportDefinition reportDefinition = getReportDefinition(
				"ReportSAPExportTimes", parameters );

		if (reportData.getDocumentCount() > 0) {
			// The report template comes from the first line; if that line has none, one is built
			// from it.
			Document line = reportData.getDocument( 0 );
			DocumentTemplate template = line.getTemplate();
			if (template == null) {
				template = createChartTemplate( line );
			}
			reportDefinition.setTemplate( template );

			OutputFormat format = OutputFormat.DEFAULT;
			try {
				// An unknown Display name is logged and falls back to DEFAULT, and CHART is also
				// mapped to DEFAULT.
				if (!parameters.getValue( "Display" ).isNull( )) {
					format = OutputFormat.forName( parameters.stringValue( "Display" ) );
					if (format == OutputFormat.CHART)
						format = OutputFormat.DEFAULT;
				}
			} catch (ClassNotFoundException ex) {
				application.log( ex );
				format = OutputFormat.DEFAULT;
			}

			String[] fileNames = application.getDownloadableDirectories(
					"./charts", "$charts", true );
			// Only the first downloadable directory is used for the output files.
			String outputDirectory = fileNames[0];
			String urlBase = null;
			if (application instanceof ServletApplication) {
				urlBase = ((ServletApplication) application).getServletURL();
			} else {
				urlBase = "" + application.getSystemProperty( "ApplicationURL" );
			}

			try {
				Report report = Report.createReport( reportDefinition,
						reportData, format, urlBase, parameters );
				// The new footer starts with the default parameter info, then takes the evaluated
				// content of any existing footer, and replaces the old footer.
				TokenStream parameterInfo = new TokenStream();

				ChartUtils.createDefaultParameterInfo( this ).format(
						application, parameterInfo );
				Block reportFooter = report.getReportFooter();
				if (reportFooter != null)
					reportFooter.evaluate( null ).flush( parameterInfo );
				report.setReportFooter( parameterInfo );

				result.addFiles( report.generate( outputDirectory ) );
			} catch (ParseException ex) {
				application.log( ex );

				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage( ) ) );
			} catch (ApplicationException ex) {
				application.log( ex );

				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage( ) ) );
			} catch (IOException ex) {
				application.log( ex );

				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage( ) ) );
			} catch (BaseException ex) {
				application.log( ex );

				result.setValid( false );
				result.setErrorMessage( new LocalizedString( null, ex.getMessage( ) ) );
			}

			return true;
		} else {
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( "System",
					"No data found" ) );
			return false;
		}
	}

	/**
	 * Returns one line per distinct pair of inner order and occupation key across all given
	 * employees, with their hours summed. Every line gets the same booking and receipt date, which
	 * is the end date formatted by formatDate.
	 */
	protected CollectionDocument fillReportDocuments(
			CollectionDocument employees, DateTime start, DateTime end ) {
		CollectionDocument result = new CollectionDocument( application );

		String bookingDate = formatDate( end );
		// Shared across all employees, so entries from different employees with the same key end
		// up on one line.
		Map<SimpleCompoundKey, Document> projectOccupationMap =
				new HashMap<>( );
		for (int e = 0; e < employees.getDocumentCount(); e++) {
			Document employee = employees.getDocument( e );

			DateTime restrictionDate = null;
			// restrictionDate stays null when the field is absent or empty, and that blocks the
			// export unless it is forced.
			if (employee.hasValue( RESTRICTION_FIELD )
					&& !employee.getValue( RESTRICTION_FIELD ).isNull( ))
				restrictionDate = employee.dateValue( RESTRICTION_FIELD );

			Query timetrackingQuery = new Query();
			// Access control is off, so every time entry of the employee in the period is found,
			// whatever the current user may see.
			timetrackingQuery.setAccessControl( false );
			timetrackingQuery.setDocumentType( DocumentType.TIME_BIT );
			// The entries are joined to their Job to match the job's employee, and the date range
			// includes both ends.
			timetrackingQuery.add( Query.exp( "Job.Employee", "=",
					new Value( new DocumentLink( employee ) ) ) );
			timetrackingQuery.add( Query.exp( DocumentType.TIME_BIT + ".Job",
					"->", "Job" ) );
			timetrackingQuery.add( Query.exp( DocumentType.TIME_BIT + ".Date",
					">=", new Value( start ) ) );
			timetrackingQuery.add( Query.exp( DocumentType.TIME_BIT + ".Date",
					"<=", new Value( end ) ) );

			CollectionDocument tts = application.performQuery(
					timetrackingQuery );
			// An employee with no time entries in the period gets no mail and triggers no
			// ExportedPeriodEnd update.
			if (tts.getDocumentCount( ) > 0) {
				// Unless the export is forced, the employee's restriction date
				// must cover the end date; otherwise the times are not exported
				// and the unit managers are notified by mail
				boolean export = true;
				if (( !forceExport ) && ( restrictionDate == null
						|| restrictionDate.compareTo( end ) < 0 )) {
					export = false;
					mailUnitManagers( employee, start, end );
				}

				if (export) {
					for (int t = 0; t < tts.getDocumentCount(); t++) {
						Document ttDoc = tts.getDocument( t );
						try {
							// Entries without a job, project or occupation are dropped silently.
							// An exception is logged and skips only that entry.
							Document jobDoc = ttDoc.followLink( "Job", false );
							if (jobDoc != null) {
								Document project = jobDoc.followLink(
										"Project", false );
								Document occupation = jobDoc.followLink(
										"Occupation", false );

								if (project != null && occupation != null) {
									// The inner order is an empty string when no project up the
									// chain has one.
									String innerOrder =
											fetchProjectInnerOrder( jobDoc );

									String occupationKey = occupation.stringValue(
											"Occupation" );
									// For example, the key "AB-12-X" gives SourceCC "AB" and
									// Occupation "12-X"; a key without the separator fills both
									// fields with the whole key.
									String occPart1 = occupationKey;
									String occPart2 = occupationKey;
									int sepIndex =
											occupationKey.indexOf( SEP );
									if (sepIndex > -1) {
										occPart1 = occupationKey.substring( 0,
												sepIndex );
										occPart2 = occupationKey.substring(
												sepIndex + 1 );
									}

									// The key uses the full occupation key, so two keys that share
									// a first part still make separate lines.
									SimpleCompoundKey sck =
											new SimpleCompoundKey(
													innerOrder,
													occupationKey );
									Document line = application.create(
											chartDocumentType );
									// Only a new line gets its fields set, so an existing line
									// keeps the values taken from the first entry with that key.
									if (projectOccupationMap.containsKey(
											sck )) {
										line = projectOccupationMap
												.get( sck );
									} else {
										line.setValue( "BookingDate",
												bookingDate );
										line.setValue( "ReceiptDate",
												bookingDate );

										String classification = "";
										if (project.hasValue(
												"ProjectClassification" )
												&& !project
														.getValue(
																"ProjectClassification" )
														.isNull( ))
											classification =
													project
															.stringValue(
																	"ProjectClassification" );

										// TargetCC comes from InnerOrderId2 only when the trimmed
										// classification is exactly "Intern ORG".
										if (classification.trim( ).equals(
												"Intern ORG" )
												&& !project
														.getValue(
																"InnerOrderId2" )
														.isNull( )) {
											String innOrd = project
													.stringValue(
															"InnerOrderId2" );
											line.setValue( "TargetCC",
													innOrd );
										}
										// InnerOrderId is set only when TargetCC stayed blank and
										// the inner order is not blank, so a line carries at most
										// one of the two.
										if ((( line
												.getValue( "TargetCC" )
												.isNull( ) )
												|| ( line.stringValue(
														"TargetCC" ).trim( )
												.equals( "" ) ))
												&& !innerOrder
														.trim( ).equals( "" )) {
											line.setValue( "InnerOrderId",
													innerOrder );
										}
										line.setValue( "SourceCC",
												occPart1 );
										line.setValue( "Occupation",
												occPart2 );
									}

									// Hours accumulate per key; for example, entries of 2.5 and
									// 1.5 hours under the same key give 4.0 on one line.
									double ttTime =
											ttDoc.doubleValue( "Time" );

									line.setValue( "ActualTimeHours",
											line.doubleValue(
													"ActualTimeHours" )
													+ ttTime );

									// Needed for new lines; for an existing line it stores the
									// same document again.
									projectOccupationMap.put( sck,
											line );
								}
							}
						} catch (Exception ex) {
							application.log( ex );
						}
					}
					// Without forcing, every employee whose restriction date covers the end date,
					// not only the one exported, gets ExportedPeriodEnd raised to the end date; an
					// employee skipped above for its restriction date keeps its own. This runs
					// again for each employee that had times exported, and never lowers a later
					// date.
					if (!forceExport) {
						Query allEmployeeQuery = Query.create( false,
								"Employee" );
						CollectionDocument allEmployees = application.performQuery(
								allEmployeeQuery );
						for (Document employeeDoc : allEmployees) {
							if (( employeeDoc.getValue( "ExportedPeriodEnd" ).isNull( )
									|| employeeDoc.dateValue(
											"ExportedPeriodEnd" )
											.compareTo( end ) < 0)
									&& !employeeDoc.getValue( RESTRICTION_FIELD ).isNull( )
									&& employeeDoc.dateValue( RESTRICTION_FIELD )
											.compareTo( end ) >= 0) {
								employeeDoc.setValue( "ExportedPeriodEnd",
										end );
								try {
									// A failed save is logged and the loop goes on with the next
									// employee.
									employeeDoc.saveQuietly( );
								} catch (Exception ex) {
									application.log( ex );
								}
							}
						}
					}
				}
			}
		}

		// Lines are added in hash-map iteration order, not in employee or entry order.
		for (SimpleCompoundKey sck : projectOccupationMap.keySet())
			result.addDocument( projectOccupationMap.get( sck ) );

		return result;
	}

	/**
	 * Sends one internal mail about a skipped employee. The recipients are the members of the
	 * unit-managers workflow group, resolved relative to the employee's user, with the employee
	 * itself excluded.
	 */
	private void mailUnitManagers( Document employeeDoc, DateTime start,
			DateTime end ) {
		String sendToGroup =
				MetaGroup.Type.UnitManagers.name();

		AccessManager accessManager = application.getAccessManager();
		if (sendToGroup != null) {
			WorkflowGroup group = null;

			try {
				// The group name keys a BallotConfig link, and that link's first key finds the
				// group in the workflow realm. If the data is missing, this is logged and group
				// stays null for the voter lookup.
				DocumentLink gl = new DocumentLink( "WorkflowConfig",
						"BallotConfig", new Value( sendToGroup ) );
				String key = Links.getFirstKey( application, gl );
				WorkflowConfigRealm workflowConfigRealm =
						application.getComponentOfType(
								WorkflowConfigRealm.class );
				group = (WorkflowGroup) workflowConfigRealm.find(
						application.getClientId(),
						WorkflowConfigRealmType.WORKFLOW_GROUP, key );
			} catch (DataNotFoundException ex) {
				application.log( ex );
			}

			PersistentMail mail = PersistentMail.createNew( application,
					(byte) 1, "DRAFTS" );
			mail.setScheduled( application.getLocalTime( ).now( ) );

			String subject = new LocalizedString( "Application",
					"Export to SAP failed for $0",
					employeeDoc.getDisplayName( false ) ).toString(
							application );
			// $0 is filled with the employee's display name, and $1 and $2 with the start and end
			// date strings.
			String text = new LocalizedString( "Application",
					"Restriction date not correctly set in employee $0, must be covering all dates between $1 and $2. "
							+ "Times could not be exported to SAP. Please export times manually",
					employeeDoc.getDisplayName( false ), start.getDateString(),
					end.getDateString() ).toString( application );

			SimpleExecutionContext executionContext =
					new SimpleExecutionContext();
			// The employee is the context item, so the voters can be resolved relative to it.
			executionContext.setContextItem( employeeDoc );

			DirectoryService directoryService =
					application.getComponentOfType(
							DirectoryService.class );
			// The user is looked up by the employee's "Employee" field taken as a user name.
			User projectileUser = accessManager.getUserByName(
					application.getClientId(), employeeDoc.stringValue(
							"Employee" ) );

			Voters v = application.getComponentOfType(
					Voters.class );

			Set<Voter> voters = new HashSet<>( );
			// A failed voter lookup is logged and leaves the set empty, so the mail is still sent
			// but without recipients.
			try {
				voters.addAll( v.getVoters( group, application,
						projectileUser, executionContext ) );
			} catch (Exception ex) {
				application.log( ex );
			}

			if (voters != null) {
				// A set, so a user reached both directly and through a group is added only once.
				Set<User> singletonUsers = new HashSet<>( );
				for (Voter recipient : voters) {
					if (recipient instanceof BsmWorkflowUser) {
						BsmWorkflowUser workflowUser =
								(BsmWorkflowUser) recipient;
						User user = (User) workflowUser.getRealUser( );
						singletonUsers.add( user );
					} else if (recipient instanceof WorkflowUserGroup) {
						for (WorkflowUser workflowUser : ((WorkflowUserGroup) recipient)
								.getUsers( )) {
							User user = (User) workflowUser
									.getRealUser( );
							singletonUsers.add( user );
						}
					}
				}
				for (User user : singletonUsers) {
					Document emp = directoryService.remapUser( user );
					// remapUser maps each user back to an employee document; users without one are
					// skipped, and so is the employee the mail is about.
					if (emp != null && !emp.equalKeys( employeeDoc ))
						mail.addRecipient( new EntityBasedInternalRecipient(
								application.getClientId( ),
								directoryService,
								application.getAccessManager( ),
								emp.createDocumentLink( ) ) );
				}
			}
			mail.setText( text );
			mail.setSubject( subject );
			mail.addReference( employeeDoc.createDocumentLink( ) );
			// Send errors collect in the memory log and are written to the application log as one
			// message.
			SimpleMemoryLog log = new SimpleMemoryLog( application );

			BsmMailer internalMailServer = application.getComponentOfType(
					BsmMailer.class );
			internalMailServer.send( mail, log );
			if (log.hasErrors( ))
				application.log( log.toString( application ) );
		}
	}

	/**
	 * Builds year, then two-digit month, then two-digit day. Calendar months start at zero, hence
	 * the +1: month index 2 with day 7 gives "03" and "07", and the year is not padded.
	 */
	public static String formatDate( DateTime date ) {
		String day = "";
		String month = "";
		String year = "";
		int dayInt = date.get( Calendar.DAY_OF_MONTH );
		int monthInt = date.get( Calendar.MONTH ) + 1;
		int yearInt = date.get( Calendar.YEAR );
		if (dayInt < 10) {
			day = "0" + new Value( dayInt ).stringValue( );
		} else
			day = new Value( dayInt ).stringValue( );

		if (monthInt < 10) {
			month = "0" + new Value( monthInt ).stringValue( );
		} else
			month = new Value( monthInt ).stringValue( );

		year = new Value( yearInt ).stringValue( );

		return year + month + day;
	}

	/**
	 * Returns the InnerOrderId of the job's project or of its nearest ancestor that has one. It
	 * returns an empty string when none has one or when following a link throws, which is logged.
	 */
	private String fetchProjectInnerOrder( Document job ) {
		String innerOrder = "";
		try {
			// Walk up the project hierarchy until a project with an inner order is found
			Document project = job.followLink( "Project", false );
			// Stops at the first project with a non-null InnerOrderId, or when the ParentProject
			// link yields null.
			while (project != null) {
				if (!project.getValue( "InnerOrderId" ).isNull( )) {
					break;
				}
				project = project.followLink( "ParentProject", false );
			}

			if (project != null) {
				innerOrder = project.stringValue( "InnerOrderId" );
			}
		} catch (Exception ex) {
			application.log( ex );
		}
		return innerOrder;
	}

	@Override
	public void registerChart() {
		ChartRegistry.registerChart( "EmployeeChart",
				"PerformReportSAPExportTimes", this.getClass( ) );
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate( chartDocumentType );

		return samples;
	}

	@Override
	public boolean isDesigneableReport() {
		return true;
	}

	@Override
	public void createSessionTemplates( Application application ) {
		try {
			DocumentHelper dh = new DocumentHelper();
			dh.put( "DocumentType=" + chartDocumentType );
			dh.put( "FieldName=BookingDate IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=ReceiptDate IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=ActualTimeHours IsKey=0 Type=FLOAT Descriptive=0 " );
			dh.put( "FieldName=TargetCC IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=InnerOrderId IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=SourceCC IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=Occupation IsKey=0 Type=STRING Descriptive=0 " );
			dh.put( "FieldName=Cost IsKey=0 Type=STRING Descriptive=0 " );

			Document template = dh.getDocument( application );
			Templates.addSessionTemplate( application, "Default",
					createChartTemplate( template ) );
		} catch (DuplicateValueException ex) {
			application.log( ex );
		}
	}

	@Override
	public void createGlobalTemplates() {
	}
}
