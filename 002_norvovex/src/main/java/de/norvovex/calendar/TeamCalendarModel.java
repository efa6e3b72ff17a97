package de.norvovex.calendar;

import static com.cyteto.v20.datastore.Query.and;
import static com.cyteto.v20.datastore.Query.exp;
import static com.cyteto.v20.datastore.Query.or;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.calendar.impl.AbstractCalendarModel;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import de.norvovex.modules.appointments.TodoState;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.Milestone;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.modules.appointments.CalendarViewMode;
import de.norvovex.util.QueryUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class TeamCalendarModel extends AbstractCalendarModel {

	/** Farben */
	protected SortedMap<String, Color> colors = new TreeMap<String, Color>();

	/**
	 * Color for time entries without a special category and for meetings; anonymized private
	 * entries of other inviters also use it.
	 */
	public static final Color TIME_ENTRY_COLOR = new Color( 0xAAD1FF );

	public static final Color TIME_ENTRY_EXTERNAL_COLOR = new Color( 0xC4AAFF );

	public static final Color TIME_ENTRY_GUESTS_COLOR = new Color( 0xCD853F );

	/**
	 * Handed to addEntry for working times, but the WorkingTime branch replaces it with a
	 * format-based color from getColor before it adds an entry; it has the same RGB value as
	 * JOB_COLOR.
	 */
	public static final Color WORKING_TIME_COLOR = new Color( 0xFFA595 );

	public static final Color ACTION_COLOR = new Color( 0xFFDD6A );

	public static final Color HOLIDAY_COLOR = new Color( 0xCEFF80 );

	public static final Color MILESTONE_COLOR = new Color( 0xFF95D6 );

	public static final Color TODO_COLOR = new Color( 0xB7B1D5 );

	public static final Color JOB_COLOR = new Color( 0xFFA595 );

	public static final Color DELEGATION_COLOR = new Color( 0xFFC0CB );

	private Document loggedInUser;

	/**
	 * When this list is non-null, absence names of other employees are masked unless the logged-in
	 * user's DefaultRole is contained in it; when it is null, no masking happens.
	 */
	private ValueList groupWithUnfetteredViewOnAbsences;

	private Application application;

	/**
	 * Maps an employee link to the caption of that employee's column; reload clears and refills
	 * it, and addEntry reads it to pick the column, so an employee without a column yields a null
	 * column name.
	 */
	private Map<DocumentLink, String> modelNameMapping = new Hashtable<DocumentLink, String>();

	private Projectile projectile;

	private TeamCalendarConfig config;

	/**
	 * Cached result of getTimes, rebuilt whenever the config returns an hour mode String that is
	 * not the identical object stored in hourMode.
	 */
	private List<Time> times;

	private String hourMode;


	/**
	 * Order matters: every field that reload reads (application, config, loggedInUser, projectile,
	 * the absence group) is assigned before reload runs at the end.
	 */
	public TeamCalendarModel( Projectile projectile, TeamCalendarConfig config ) {

		super( config );

		this.application = projectile.getApplication();

		this.projectile = projectile;
		this.config = config;
		this.loggedInUser = projectile.getUser();
		// May be null, which turns off absence-name masking in addEntry.
		this.groupWithUnfetteredViewOnAbsences = projectile
				.getSettings()
				.getGroupUnfetteredViewOnAbsences(application);

		reload();

	}


	/**
	 * Rebuilds the whole model: clear() drops the inherited columns and entries, then the model is
	 * queried and filled again for the current config range and entry types.
	 */
	public void reload() {

		clear();

		// Application values are passed on as variables when value-based formats are evaluated for
		// colors.
		Map<String, Value> variables = application.getApplicationValues();

		// Cleared so entries for employees dropped since the last reload cannot be routed to a
		// stale column name.
		modelNameMapping.clear();

		// The start is normalized with setMidnight and the end is pushed to Time.MAX_TIME, so
		// every query below covers whole days from the first to the last visible day.
		DateTime start = new DateTime( getStartDay() );
		start.setMidnight(false);
		DateTime end = new DateTime( getEndDay() );
		end.setTime(com.cyteto.v20.util.time.Time.MAX_TIME);

		// The employee set is built from the configured employees, the single main employee, a
		// fallback and the members of the configured units, in that order.
		ValueList employees = new ValueListImpl( config.getEmployees() );

		if ( config.getEmployee() != null ) {
			employees.add( new Value( config.getEmployee() ), (byte) 1 );
		}

		// The fallback is checked before units are expanded, so with no employees but one unit of
		// 3 members the list ends up as the logged-in user plus those 3 members; after this step
		// the list always holds at least one value.
		if ( employees.size() == 0 ) {
			employees.add( new Value( loggedInUser.createDocumentLink() ) );
		}

		// Units of employees to consider
		ValueList units = config.getUnits();

		// A unit that fails to load or to list its members for any reason is skipped silently, and
		// the remaining units are still expanded.
		for ( Value unit : units )
			try {
				Document unitDocument = application.getDocument(unit.documentLinkValue());
				CollectionDocument members = new Unit(unitDocument).getMembers(true, true);
				for ( Document member : members )
					employees.add(new Value(new DocumentLink(member)), (byte) 1);
			} catch ( Exception ex ) {
				// units that cannot be resolved are skipped
			}

		// timeEntries receives entries shown normally and linked; privateTimeEntriesOther receives
		// private entries invited by others, which are later shown only with a generic label and
		// no link.
		CollectionDocument timeEntries = new CollectionDocument( application, "", false );

		CollectionDocument privateTimeEntriesOther = new CollectionDocument(application);

		ValueList calendarEntryTypes = config.getEntryTypes();

		if ( calendarEntryTypes.contains( new Value( "TimeEntry" ) ) ) {
			DocumentTemplate template = application.getTemplate("Default", "TimeEntry");
			// publicOnly is true here, so createQueryFor adds Private = false when the template
			// has a Private field.
			Query query = createQueryFor( "Users", employees, start, end, true, template );
			timeEntries.add( application.performQuery( query ) , false, (byte) 1);

			// Both private queries pass an empty employee list, so createQueryFor adds no user
			// condition and only date, Private and Inviter restrict them.
			if(template.hasValue("Private") && template.hasValue("Inviter")) {

				// load all private entries where i am the inviter
				query = createQueryFor( "Users", new ValueListImpl(), start, end, false, template );
				query.add( exp("Private", "=", new Value(true)) );
				query.add( exp("Inviter", "=", new Value(loggedInUser.createDocumentLink())) );
				timeEntries.add( application.performQuery( query ) , false, (byte) 1);

				// load all private entries where someone else has invited me
				query = createQueryFor( "Users", new ValueListImpl(), start, end, false, template );
				query.add( exp("Private", "=", new Value(true)) );
				query.add( exp("Inviter", "!=", new Value(loggedInUser.createDocumentLink())) );
				privateTimeEntriesOther.add( application.performQuery( query ) , false, (byte) 1);

			}

		}

		CollectionDocument workingTimes = new CollectionDocument( application, "", false );

		// Loads WorkingTime documents in the range, with three Presence conditions against
		// PRESENT, OverTime and SpecialTime and one OR-group over all employees.
		if ( calendarEntryTypes.contains( new Value( "Absence" ) ) ) {
			Query query = new Query();
			query.setDocumentType( "WorkingTime" );
			query.addQueryExpression( new QueryExpression( "Date", (byte) 5, new Value(start) ) );
			query.addQueryExpression( new QueryExpression( "Date", (byte) 3, new Value(end) ) );
			query.addQueryExpression(new QueryExpression("Presence", (byte) 1,
					new Value(WorkingTimeType.PRESENT.toString())));
			query.addQueryExpression(new QueryExpression("Presence", (byte) 1, new Value("OverTime")));
			query.addQueryExpression(new QueryExpression("Presence", (byte) 1, new Value("SpecialTime")));
			QueryExpression[] expressions = new QueryExpression[employees.size()];

			// With exactly one employee the group is built from two identical Employee
			// expressions; with more, one expression per employee; the employee list always holds
			// at least one value here because of the fallback above.
			if ( employees.size() >= 1 ) {

				if ( employees.size() < 2 ) {
					Value user = employees.get( 0 );
					expressions = new QueryExpression[2];
					expressions[0] = new QueryExpression( "Employee", (byte) 0, user );
					expressions[1] = new QueryExpression( "Employee", (byte) 0, user );
					query.addQueryExpression( new QueryExpression( false, expressions ) );
				} else {

					for ( int i = 0; i < employees.size(); i++ ) {
						Value user = employees.get( i );
						expressions[i] = new QueryExpression( "Employee", (byte) 0, user );
					}
					query.addQueryExpression( new QueryExpression( false, expressions ) );
				}
			}
			// The query result replaces the empty collection, then is sorted by Date so working
			// times are added in date order.
			workingTimes = application.performQuery( query );
			Sorting sorting = new Sorting();
			sorting.sort( "Date", false );
			workingTimes.sort( sorting.getComparator( application ) );
		}

		// Keyed by display name, so columns come out in caption order; two employees sharing a
		// display name occupy one key and only the later one survives.
		TreeMap<String, DocumentLink> sortMap = new TreeMap<String, DocumentLink>();

		for ( int i = 0; i < employees.size(); i++ ) {

			Document employeeDoc = null;

			try {
				// An employee who cannot be accessed or found is logged and gets no column.
				employeeDoc = application.getDocument( employees.get( i ).documentLinkValue() );
			} catch ( AccessException ex ) {
				application.log( ex );
			} catch ( DataNotFoundException ex ) {
				application.log( ex );
			}

			if(employeeDoc != null) {

				// With the only-active-employees setting on, an employee whose Active flag is
				// false is left out; with it off, everyone is kept.
				if(!projectile.getDefault().getOnlyActiveEmployees() || employeeDoc.booleanValue("Active")) {

					DocumentLink empLink = new DocumentLink( employeeDoc );
					String caption = employeeDoc.getDisplayName( false );
					empLink.setTempCaption(caption);
					sortMap.put(caption, empLink );


				}

			}

		}

		// Invited users are taken from timeEntries only (public entries and private ones the
		// logged-in user invited), not from privateTimeEntriesOther, and the active filter above
		// is not applied to them.
		if (  config.getAddInvited() ) {

			// Jetzt auch alle eingeladenen aus den Terminen sammeln (Outstanding nicht vergessen)
			for ( Document document : timeEntries ) {
				ValueList users = document.collectionValue("Users");
				if(document.has("Outstanding")) {
					users.add(document.collectionValue("Outstanding"), false, (byte) 1);
				}
				for(Value user : users) {
					try {
						Document employeeDoc = application.load(user.documentLinkValue());
						DocumentLink empLink = new DocumentLink(employeeDoc);
						String caption = employeeDoc.getDisplayName(false);
						// An existing caption is never overwritten, so a configured employee keeps
						// its entry in sortMap.
						if (!sortMap.containsKey(caption)) {
							empLink.setTempCaption(caption);
							sortMap.put(caption, empLink);
						}
					} catch ( DataNotFoundException ex ) {
					}
				}
			}

		}

		// The main employee comes first so its column is leftmost; it is added even if it was
		// filtered out or could not be loaded above, and the sorted loop skips it to avoid a
		// second column.
		ValueList relevantUsers = new ValueListImpl();

		DocumentLink mainUser = config.getEmployee();
		if (mainUser != null ) {
			relevantUsers.add(new Value(mainUser));
		}

		for ( String caption : sortMap.keySet() ) {
			DocumentLink empLink = sortMap.get(caption);
			if (mainUser != null && mainUser.equals(empLink)) {
				continue;
			}
			relevantUsers.add(new Value(empLink), (byte) 1);
		}

		for ( int i = 0; i < relevantUsers.size(); i++ ) {

			Value v = relevantUsers.get( i );

			if ( v != null && !v.isNull() ) {

				String employeeKey = null;
				try {
					// When the first key cannot be found, the error is logged and the column is
					// still added with a null key.
					employeeKey = Links.getFirstKey( application, v.documentLinkValue() );
				} catch ( DataNotFoundException ex ) {
					application.log(ex);
				}

				addColumn( application.getCaption( v.documentLinkValue(), false ), employeeKey );
				modelNameMapping.put( v.documentLinkValue(), application.getCaption( v.documentLinkValue(), false ) );

			}

		}

		// The Category decides icon and color: Extern gives travel with the external color, Intern
		// gives home with the default color, Guests gives coffee with the guests color, anything
		// else keeps the template icon and default color.
		for ( int timeEntriesIndex = 0; timeEntriesIndex < timeEntries.getDocumentCount(); timeEntriesIndex++ ) {
			Document timeEntry = timeEntries.getDocument( timeEntriesIndex );
			String icon = timeEntry.getTemplate().getIcon();
			Color color = TIME_ENTRY_COLOR;

			if ( StringUtils.equal( timeEntry.stringValue( "Category" ), "Extern", true, true, true ) ) {
				icon = "travel";
				color = TIME_ENTRY_EXTERNAL_COLOR;
			} else if ( StringUtils.equal( timeEntry.stringValue( "Category" ), "Intern", true, true, true ) ) {
				icon = "home";
			} else if ( StringUtils.equal( timeEntry.stringValue( "Category" ), "Guests", true, true, true ) ) {
				icon = "coffee";
				color = TIME_ENTRY_GUESTS_COLOR;
			}

			addEntry( timeEntry, null, icon, color, variables );

		}

		// private entries of other users:
		for ( int timeEntriesIndex = 0; timeEntriesIndex < privateTimeEntriesOther.getDocumentCount(); timeEntriesIndex++ ) {
			Document timeEntry = privateTimeEntriesOther.getDocument( timeEntriesIndex );
			DateTime date = timeEntry.dateTimeValue("Date");
			String icon = timeEntry.getTemplate().getIcon();
			Color color = TIME_ENTRY_COLOR;

			// linkTo is false and the name is replaced by the translated "Private appointment"
			// plus the start time, so those users see that a slot is busy but not its content or a
			// link.
			addEntry( timeEntry, null, icon, color, false, application.getCaption("Application", "Private appointment") + " ("+date.getTimeString()+")", variables );

		}

		for ( int workingTimeIndex = 0; workingTimeIndex < workingTimes.getDocumentCount(); workingTimeIndex++ ) {
			Document workingTime = workingTimes.getDocument( workingTimeIndex );
			Value icon = workingTime.getProperty("Icon");
			// Icon comes from the document's Icon property and may be null.
			addEntry( workingTime, null, icon == null ? null : icon.stringValue(), WORKING_TIME_COLOR, variables );
		}

		// Per-column loop; employeeDoc stays null when loading fails, which skips delegations,
		// holidays and jobs for that column, while actions and meetings still run because they
		// filter on the column's link value.
		for ( int employeeIndex = 0; employeeIndex < relevantUsers.size(); employeeIndex++ ) {
			Document employeeDoc = null;
			String filiale = null;

			try {
				employeeDoc = application.getDocument( relevantUsers.get( employeeIndex ).documentLinkValue() );
			} catch ( DataNotFoundException ex ) {
				application.log(ex);
			} catch ( AccessException ex ) {
				application.log(ex);
			}

			if ( calendarEntryTypes.contains( new Value( "Action" ) ) ) {
				// Actions of this employee in the range, filtered by Checked against false and
				// sorted by ascending Date.
				Query actionQuery = new Query();
				actionQuery.setDocumentType( "Action" );
				actionQuery.addQueryExpression( new QueryExpression( "Date", (byte) 5,
						new Value( start ) ) );
				actionQuery.addQueryExpression( new QueryExpression( "Date", (byte) 3,
						new Value( end ) ) );
				actionQuery.addQueryExpression( new QueryExpression( "Employee", (byte) 0,
						relevantUsers.get( employeeIndex ) ) );
				actionQuery.addQueryExpression(new QueryExpression("Checked", (byte) 0, new Value(false)));
				actionQuery.ascend("Date");
				CollectionDocument actions = application.performQuery( actionQuery );

				for ( int actionIndex = 0; actionIndex < actions.getDocumentCount(); actionIndex++ ) {
					Document actionDoc = actions.getDocument( actionIndex );
					Value icon = actionDoc.getProperty("Icon");
					addEntry( actionDoc, null, icon == null ? null : icon.stringValue(), ACTION_COLOR, variables );
				}
			}

			// For every day of the range, asks the delegation manager who delegated to this
			// employee on that day and adds one single-day entry per delegator, labelled with the
			// Delegation phrase and the delegator's caption.
			if(employeeDoc != null && calendarEntryTypes.contains(new Value("Delegation"))) {

				DelegationManager delegationManager = application.getComponentOfType(DelegationManager.class);
				DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
				for ( Date day : DateUtils.dates(start.getTime(), end.getTime())) {
					User userEmployee = directoryService.getUser(application.getClientId(), new Value(employeeDoc));
					for ( User delegator : (Collection<User>) (Collection) delegationManager.getDelegators(userEmployee,
							new com.cyteto.v20.util.time.PureDate(day))) {

						String userName = modelNameMapping.get(new DocumentLink(employeeDoc));
						Value icon = null;
						DocumentTemplate template = application.getTemplate("Default", "Delegation");
						if(template != null) {
							icon = template.getProperty("Icon");
						}

						String userCaption = directoryService.remapUser(delegator).getCaption(false);
						String description = Phrase.forStatement(Loc.name("Delegation"), Loc.untranslated(userCaption)).toString(application);
						addEntry(userName, new DateTime(day), new DateTime(day), description, DELEGATION_COLOR,
								null, icon == null ? null : icon.stringValue());

					}
				}
			}


			if ( calendarEntryTypes.contains( new Value( "Holiday" ) ) ) {
				// The template name "Holyday" must match the document type checked in addEntry.
				DocumentTemplate template = application.getTemplate("Default", "Holyday");
				String icon = template.getIcon();

				if ( employeeDoc != null ) {
					// filiale stays null when the employee has no Filiale value, and null is
					// passed on to getHoliday for that case.
					if ( employeeDoc.getValue( "Filiale" ) != null && !employeeDoc.getValue( "Filiale" ).isNull() ) {
						filiale = employeeDoc.stringValue( "Filiale" );
					}

					// Each day of the range is checked separately; a holiday found is handed to
					// addHolidayEntry, which adds all of that holiday's dates.
					Iterator<Date> i = DateUtils.iterator( start.getTime(), end.getTime() );

					while ( i.hasNext() ) {
						Holiday holiday = projectile.getHoliday( filiale, new PureDate( i.next() ) );

						if ( holiday != null ) {
							addHolidayEntry( holiday, employeeDoc, icon == null ? null : icon, HOLIDAY_COLOR );
						}
					}
				}
			}

			if ( employeeDoc != null && calendarEntryTypes.contains( new Value( "Job" ) ) ) {

				CollectionDocument jobs = new CollectionDocument( application, "", false );

				Query query = new Query();
				query.setDocumentType( "Job" );
				QueryExpression[] intervals = new QueryExpression[2];

				// Jobs abrufen, die während des Zeitraums bearbeitet werden
				QueryExpression intervalPlanEnd = QueryUtils.getIntervalQuery( start, end, "EndDatePlanning",
						"EndDatePlanning" );
				QueryExpression intervalTrackedEnd = QueryUtils.getIntervalQuery( start, end, "Closed", "Closed" );
				if ( intervalPlanEnd != null && intervalTrackedEnd != null ) {
					intervals[0] = intervalPlanEnd;
					intervals[1] = intervalTrackedEnd;
					query.add( new QueryExpression( false, intervals ) );
				}
				query.addQueryExpression( new QueryExpression( "Employee", (byte) 0,
						new Value( employeeDoc.createDocumentLink() ) ) );

				jobs = application.performQuery( query );

				for ( int jobIndex = 0; jobIndex < jobs.getDocumentCount(); jobIndex++ ) {
					Document job = jobs.getDocument( jobIndex );

					JobDocument jobDocument = new JobDocument(job);
					Value projectState = JobUtils.getProjectState(application, jobDocument);
					// A job is shown when its project state is null, when no relevant states are
					// configured, or when its state is among the configured ones.
					if(projectState == null || projectState != null && (config.getRelevantProjectStates().size() == 0 || config.getRelevantProjectStates().contains(projectState))) {
						Value icon = job.getProperty("Icon");
						addEntry( job, employeeDoc, icon == null ? null : icon.stringValue(), JOB_COLOR, variables);
					}

				}
			}

			// Meetings filtered by Start and End bounds and by AttendeesClient against this
			// column's link value, sorted by Start.
			if ( calendarEntryTypes.contains( new Value( "Meeting" ) ) ) {
				Query meetingQuery = new Query();
				meetingQuery.setDocumentType( "Meeting" );
				meetingQuery.addQueryExpression( new QueryExpression( "Start", (byte) 5,
						new Value( start ) ) );
				meetingQuery.addQueryExpression( new QueryExpression( "End", (byte) 3,
						new Value( end ) ) );
				meetingQuery.addQueryExpression( new QueryExpression( "AttendeesClient", (byte) 9,
						relevantUsers.get( employeeIndex ) ) );

				meetingQuery.ascend("Start");

				CollectionDocument meetings = application.performQuery( meetingQuery );

				for ( int meetingIndex = 0; meetingIndex < meetings.getDocumentCount(); meetingIndex++ ) {
					Document meetingDoc = meetings.getDocument( meetingIndex );
					Value icon = meetingDoc.getProperty("Icon");
					addEntry( meetingDoc, employeeDoc, icon == null ? null : icon.stringValue(), TIME_ENTRY_COLOR, variables );
				}
			}

		}

		// Milestones are loaded once for all columns and then given to every relevant project
		// manager and team member of the milestone's project.
		if ( calendarEntryTypes.contains( new Value( "Milestone" ) ) ) {
			CollectionDocument milestones = new CollectionDocument( application, "", false );

			Query query = new Query();
			query.setDocumentType( "Milestone" );
			query.addQueryExpression( new QueryExpression( "Date", (byte) 5,
					new Value( start ) ) );
			query.addQueryExpression( new QueryExpression( "Date", (byte) 3,
					new Value( end ) ) );

			milestones = application.performQuery( query );
			DocumentTemplate milestoneTemplate = application.getTemplate("Milestone");
			// When OnlyPrivateMilestones is true, a milestone appears only in the column of its
			// own Employee; when it is missing or false, every matching manager or team member
			// gets it.
			Value privateMilestone = milestoneTemplate.getProperty("OnlyPrivateMilestones");

			for ( int msIndex = 0; msIndex < milestones.getDocumentCount(); msIndex++ ) {
				Document milestone = milestones.getDocument( msIndex );

				Milestone msUtil = new Milestone( milestone );
				Document project = null;

				project = msUtil.getProjectDocument();

				ValueList projectManagers = new ValueListImpl(application);

				if ( project != null ) {
					projectManagers = project.collectionValue("ProjectManagers");
					// Example: manager A and team member B both have columns, private off, so two
					// entries are added; if A is also in the team list, the team loop skips A, so
					// A still gets one entry.
					for ( int managerIndex = 0; managerIndex < projectManagers.size(); managerIndex++ ) {
						Value manager = projectManagers.get( managerIndex );
						if ( manager != null && !manager.isNull() && relevantUsers.contains( manager ) ) {
							Document employeeDoc = null;
							Document msEmployee = null;

							try {
								msEmployee = milestone.followLink("Employee");
								employeeDoc = application.getDocument( manager.documentLinkValue() );
							} catch ( DataNotFoundException ex ) {
								application.log(ex);
							} catch ( AccessException ex ) {
								application.log(ex);
							}

							if ( employeeDoc != null && ( privateMilestone == null || !privateMilestone.booleanValue() || ( msEmployee != null && employeeDoc.getId().equalId( msEmployee.getId() ) ) ) ) {
								Value icon = milestone.getProperty("Icon");
								addEntry( milestone, employeeDoc, icon == null ? null : icon.stringValue(), MILESTONE_COLOR, variables );
							}
						}
					}

					ValueList projectTeam = project.collectionValue("ProjectTeam");
					for ( int teamMemberIndex = 0; teamMemberIndex < projectTeam.size(); teamMemberIndex++ ) {
						Value teamMember = projectTeam.get( teamMemberIndex );
						if ( teamMember != null && !teamMember.isNull() && relevantUsers.contains( teamMember ) && !projectManagers.contains( teamMember ) ) {
							Document employeeDoc = null;
							Document msEmployee = null;

							try {
								msEmployee = milestone.followLink("Employee");
								employeeDoc = application.getDocument( teamMember.documentLinkValue() );
							} catch ( DataNotFoundException ex ) {
								application.log(ex);
							} catch ( AccessException ex ) {
								application.log(ex);
							}

							if ( employeeDoc != null && ( privateMilestone == null || !privateMilestone.booleanValue() || ( msEmployee != null && employeeDoc.getId().equalId( msEmployee.getId() ) ) ) ) {
								Value icon = milestone.getProperty("Icon");
								addEntry( milestone, employeeDoc, icon == null ? null : icon.stringValue(), MILESTONE_COLOR, variables );
							}
						}
					}
				} else {
					// A milestone whose project cannot be found is logged and not shown.
					application.log( new ApplicationException( new LocalizedString( "Error", "Milestone $0 does not have a project", milestone.getDisplayName() ) ) );
				}
			}
		}

		if ( calendarEntryTypes.contains( new Value( "ToDo" ) ) ) {

			DocumentTemplate template = application.getTemplate("Default", "Todo");

			Query query = new Query();
			query.setDocumentType( "Todo" );
			query.add( exp( "Date", ">=", new Value( start ) ));
			query.add( exp( "Date", "<=", new Value( end ) ) );
			if(template.hasValue("State")) {
				query.add(exp("State", "!=", new Value(TodoState.CANCELLED.getName())));
				query.add(exp("State", "!=", new Value(TodoState.FINISHED.getName())));
			}

			if ( employees.size() == 1 ) {
				query.add( exp( "Employee", "=", employees.get(0)) );
			} else {

				QueryExpression[] exps = new QueryExpression[ employees.size() ];
				for ( int i = 0; i < employees.size(); i++ ) {
					Value user = employees.get( i );
					exps[i] = new QueryExpression( "Employee", (byte) 0, user );
				}
				query.addQueryExpression( new QueryExpression( false, exps ) );

			}

			CollectionDocument todos = application.performQuery( query );

			for ( int t = 0; t < todos.getDocumentCount(); t++ ) {
				Document todo = todos.getDocument( t );

				if(todo.hasValue("Private") && todo.booleanValue("Private")) {
					Value icon = todo.getProperty("Icon");
					if ( todo.getValue( "Employee" ).compareTo( (byte) 0, new Value( loggedInUser.createDocumentLink() ) ) ) {
						addEntry( todo, null, icon == null ? null : icon.stringValue(), TODO_COLOR, variables );
					} else {
						// other users can not open this todo
						addEntry( todo, null, icon == null ? null : icon.stringValue(), TODO_COLOR, false, application.getCaption("Application", "Private todo")+" ("+todo.dateValue("Date").getTimeString()+")", variables );
					}
				} else {
					Value icon = todo.getProperty("Icon");
					addEntry( todo, null, icon == null ? null : icon.stringValue(), TODO_COLOR, variables );
				}


			}
		}
	}

	/**
	 * Builds a distinct TimeEntry query sorted by Date that matches any entry overlapping start to
	 * end and containing one of the employees in userField. Example with range Mon to Sun: an
	 * entry Sat to next Tue matches endInInterval, an entry Tue to Wed matches overlap, an entry
	 * spanning the whole week matches beginInInterval. An empty employee list adds no user
	 * condition; the template is only read when publicOnly is true.
	 */
	public static Query createQueryFor(String userField, ValueList employees, com.cyteto.v20.util.DateTime start, com.cyteto.v20.util.DateTime end, boolean publicOnly, DocumentTemplate template) {
		Query query = Query.create(false, "TimeEntry");
		query.setDistinct(true);
		query.ascend("Date");

		Value startValue = new Value(start);
		Value endValue = new Value(end);
		QueryExpression beginInInterval = and(exp("DateEnd", ">=", startValue), exp("Date", "<=", startValue));
		QueryExpression endInInterval = and(exp("DateEnd", ">=", endValue), exp("Date", "<=", endValue));
		QueryExpression overlap = and( exp("DateEnd", "<=", endValue), exp("Date", ">=", startValue)); //overlap both dates
		query.add(or(beginInInterval, endInInterval, overlap));

		if ( employees.size() == 1 ) {
			Value user = employees.get( 0 );
			query.add(exp(userField, Comparator.Type.ContainsElement, user));
		} else if ( employees.size() > 1 ) {

			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			for ( int i = 0; i < employees.size(); i++ ) {
				Value user = employees.get( i );
				expressions.add(exp(userField, Comparator.Type.ContainsElement, user));
			}

			query.add(or(expressions.toArray(new QueryExpression[expressions.size()])));
		}

		if(publicOnly) {
			if(template.hasValue("Private")) {
				query.add(exp("Private", "=", new Value(false)));
			}
		}

		return query;
	}


	/**
	 * Adds one single-day entry per date of the holiday into the employee's column, linked to the
	 * holiday; an employee without a column yields a null column name.
	 */
	private void addHolidayEntry( Holiday holiday, Document employeeDoc, String icon, Color color ) {

		String userName = modelNameMapping.get( new DocumentLink( employeeDoc ) );
		String entryName = holiday.getDescription();

		Iterator<Date> i = holiday.getAllDates();

		while ( i.hasNext() ) {

			DateTime date = new DateTime( i.next() );

			addEntry( userName, date, date, entryName, color, holiday.createLink(), icon );
		}

	}


	/**
	 * Returns a color per caption, cached in colors: on a miss it evaluates the Presence formats
	 * with absenceType when there is no subType, otherwise the SubType formats with subType.
	 * Without a matching format it takes NiceColors.getColor(colors.size()), so the first
	 * unformatted caption gets palette index 0, the next 1. For a subType the result is stored
	 * under the subtype caption, not under the caption argument.
	 */
	protected Color getColor(String absenceType, String caption, String subType, ValueBasedFormats valueBasedFormatsWT, ValueBasedFormats valueBasedFormatsShift, Map<String, Value> variables) {
		if ( colors.containsKey( caption ) ) {
			return colors.get( caption );
		} else {

			String mapKey = caption;
			Color color = null;

			if (subType == null) {
				ValueBasedFormat format = valueBasedFormatsWT.evaluate(new Value(absenceType), variables);
				if (format != null) {
					color = format.getBackgroundColor();
				}
			} else {
				ValueBasedFormat format = valueBasedFormatsShift.evaluate(new Value(subType), variables);
				if (format != null) {
					color = format.getBackgroundColor();
				}
				mapKey = application.getCaption("Value.SubType", subType);
			}

			if (color == null) {
				color = NiceColors.getColor(colors.size());
			}
			colors.put(mapKey, color);

			return color;

		}
	}


	/**
	 * Linked entry whose name is taken from the document itself.
	 */
	private void addEntry( Document document, Document employee, String icon, Color color, Map<String, Value> variables ) {
		addEntry(document, employee, icon, color, true, null, variables);
	}


	private void addEntry( Document document, Document employee, String icon, Color color, boolean linkTo, String defaultName, Map<String, Value> variables ) {

		if ( document.getType().equals( "TimeEntry" ) ) {

			ValueList currentUsers = document.collectionValue("Users");
			if(document.has("Outstanding")) {
				currentUsers.add(document.collectionValue("Outstanding"), false, (byte) 1);
			}

			// One entry per user in Users and Outstanding, so an entry with three invitees appears
			// in up to three columns; users without a column get a null column name.
			for(Value currentUser : currentUsers) {

				String userName = modelNameMapping.get( currentUser.documentLinkValue() );
				String entryName = "";

				if(defaultName == null) {
					entryName = document.stringValue("Name");
					// Category is used as the name when the entry has no Name.
					if ( entryName == null ) {
						entryName = document.stringValue( "Category" );
					}
				} else {
					entryName = defaultName;
				}

				DocumentLink entryLink = null;
				if(linkTo) {
					entryLink = new DocumentLink( document );
				}

				addEntry( userName, document.dateTimeValue( "Date" ), document.dateTimeValue( "DateEnd" ), entryName, color, entryLink, icon );
			}


		} else if ( document.getType().equals( "WorkingTime" ) ) {

			String userName = "";

			Value v = document.getValue( "Employee" );
			if ( v != null && !v.isNull() ) {
				userName = modelNameMapping.get( v.documentLinkValue() );
			}

			String presence = document.stringValue( "Presence" );
			WorkingTimeType workingTimeType = null;
			// An unknown Presence leaves workingTimeType null, and the visibility check below then
			// shows the entry.
			try {
				workingTimeType = WorkingTimeType.forName( presence );
			} catch ( ClassNotFoundException ex ) {
			}

			// Working times are single-day: begin and end both start from Date, and only a known
			// shift subtype gives them real clock times.
			DateTime beginDate = document.dateTimeValue("Date");
			DateTime endDate = document.dateTimeValue("Date");


			DateTime shiftBegin = null;
			DateTime shiftEnd = null;

			String subType = null;
			// The SubType format's background color, when present, replaces the color passed in;
			// subtypes other than the four shifts keep Date's time for begin and end.
			if(!document.getValue("SubType").isNull()) {
				subType = document.stringValue("SubType");

				ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
				DocumentTemplate wtTemplate = application.getTemplate("Default", "WorkingTime");
				ValueBasedFormats shiftFormats = valueFormatContainer.getVisualFormat(application, wtTemplate, "SubType");
				ValueBasedFormat format = shiftFormats.evaluate(new Value(subType), variables);
				if (format != null) {
					color = format.getBackgroundColor();
				}

				if(StringUtils.compare(subType, "EarlyShift", true, true, true) == 0) {
					shiftBegin = projectile.getSettings().getBeginEarlyShift();
					shiftEnd = projectile.getSettings().getEndEarlyShift();
				} else if(StringUtils.compare(subType, "DayShift", true, true, true) == 0) {
					shiftBegin = projectile.getSettings().getBeginDayShift();
					shiftEnd = projectile.getSettings().getEndDayShift();
				} else if (StringUtils.compare(subType, "LateShift", true, true, true) == 0) {
					shiftBegin = projectile.getSettings().getBeginLateShift();
					shiftEnd = projectile.getSettings().getEndLateShift();
				} else if(StringUtils.compare(subType, "NightShift", true, true, true) == 0) {
					shiftBegin = projectile.getSettings().getBeginNightShift();
					shiftEnd = projectile.getSettings().getEndNightShift();
				}
			}

			if(shiftBegin != null && shiftEnd != null) {
				// Hour, minute and second come from the configured shift limits while the day
				// stays that of Date, e.g. an early shift 06:00 to 14:00 on the 3rd yields 06:00
				// and 14:00 on the 3rd.
				beginDate.set(java.util.Calendar.HOUR_OF_DAY, shiftBegin.get(java.util.Calendar.HOUR_OF_DAY));
				beginDate.set(java.util.Calendar.MINUTE, shiftBegin.get(java.util.Calendar.MINUTE));
				beginDate.set(java.util.Calendar.SECOND, shiftBegin.get(java.util.Calendar.SECOND));

				endDate.set(java.util.Calendar.HOUR_OF_DAY, shiftEnd.get(java.util.Calendar.HOUR_OF_DAY));
				endDate.set(java.util.Calendar.MINUTE, shiftEnd.get(java.util.Calendar.MINUTE));
				endDate.set(java.util.Calendar.SECOND, shiftEnd.get(java.util.Calendar.SECOND));
			}

			// The null check comes first so the later isPreliminary and isScheduled calls never
			// run on null; an entry is shown when its type is unknown, is one of the applied-for
			// kinds, is neither preliminary nor scheduled, or is scheduled vacation while showing
			// scheduled holidays is configured.
			if ( workingTimeType == null
					|| ( workingTimeType != null
					&& ( workingTimeType == WorkingTimeType.APPLIED_FOR_HOLIDAY
					|| workingTimeType.toString().equals(WorkingTimeType.APPLIED_FOR_SPECIAL_VACATION.toString())
					|| workingTimeType.toString().startsWith("AppliedFor_SpecialVacation")
					|| workingTimeType == WorkingTimeType.APPLIED_FOR_SPARE_TIME_COMPENSATION )
			)
					|| ( !workingTimeType.isPreliminary()
					&& !workingTimeType.isScheduled()
			)
					|| ( config.getShowScheduledHoliday()
					&& workingTimeType != null
					&& ( workingTimeType == WorkingTimeType.SCHEDULED_VACATION
					|| workingTimeType == WorkingTimeType.HALF_SCHEDULED_VACATION )
			) ) {

				if(!document.getValue("Mode").isNull()) {
					int mode = document.intValue("Mode");
					// mode 1: half day
					if(mode == 1) {
						// Half-day mode changes only holiday, sickness and spare-time compensation
						// to their half variants; other presences keep their name.
						if(presence.equals(WorkingTimeType.HOLIDAY.toString())) {
							presence = WorkingTimeType.HALF_VACATION.toString();
						} else if(presence.equals(WorkingTimeType.SICKNESS.toString())) {
							presence = WorkingTimeType.HALF_SICKNESS.toString();
						} else if(presence.equals(WorkingTimeType.SPARE_TIME_COMPENSATION.toString())) {
							presence = WorkingTimeType.HALF_SPARE_TIME_COMPENSATION.toString();
						}
					}
				}

				String entryName = application.getCaption("Value.Presence", presence);
				boolean hideAbsenceName = false;

				// Masking is on for everyone by default and lifted only when the absence belongs
				// to the logged-in user's employee or the user's DefaultRole is in the group; if
				// the employee key cannot be found, masking stays on.
				if ( groupWithUnfetteredViewOnAbsences != null ) {
					hideAbsenceName = true;

					if ( loggedInUser != null && !document.getValue("Employee").isNull() ) {
						String employeeId = null;
						try {
							employeeId = Links.getFirstKey( application, document.documentLinkValue("Employee") );
						} catch ( DataNotFoundException ex ) {
							application.log(ex);
						}

						if ( employeeId != null && employeeId.equals( loggedInUser.stringValue( "Employee" ) ) ) {
							hideAbsenceName = false;
						} else {
							Value defaultRole = loggedInUser.getValue("DefaultRole");

							if ( groupWithUnfetteredViewOnAbsences.contains( defaultRole ) ) {
								hideAbsenceName = false;
							}
						}
					}
				}

				// Masked entries show only "AppliedForAbsence" or "Absent", so the kind of absence
				// stays hidden.
				if ( hideAbsenceName ) {
					if ( presence.startsWith("AppliedFor") ) {
						entryName = application.getCaption("Value.Presence", "AppliedForAbsence");
					} else {
						entryName = application.getCaption("Value.Presence", "Absent");
					}

				}

				// A subtype caption replaces even a masked name.
				if(subType != null) {
					entryName = application.getCaption("Value.SubType", subType);
				}

				ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
				DocumentTemplate wtTemplate = application.getTemplate("Default", "WorkingTime");
				ValueBasedFormats workingTimeFormats = valueFormatContainer.getVisualFormat(application, wtTemplate, "Presence");
				ValueBasedFormats shiftFormats = valueFormatContainer.getVisualFormat(application, wtTemplate, "SubType");

				// Masked entries share the "Absent" color so colors do not reveal the kind of
				// absence.
				if ( hideAbsenceName ) {
					color = getColor( "Absent", "Absent", subType, workingTimeFormats, shiftFormats, variables);
				} else {
					color = getColor( presence, entryName, subType, workingTimeFormats, shiftFormats, variables);
				}



				// Only full-day, final, non-present absences get their delegates appended, e.g.
				// "Holiday (Delegates: A, B)" when the Delegation documents covering that Date
				// list A and B; duplicates are merged through the same add mode used elsewhere.
				if ( config.getEntryTypes().contains( new Value( "Delegation" ) ) &&
						workingTimeType != null &&
								!WorkingTimeType.getAllPreliminary().contains( workingTimeType ) &&
								!workingTimeType.isHalf() && workingTimeType != WorkingTimeType.PRESENT
						) {

					Query query = Query.create(false, "Delegation");
					query.add(exp("Delegator", "=", document.getValue("Employee")));
					query.add(exp("Start", "<=", document.getValue("Date")));
					query.add(exp("End", ">=", document.getValue("Date")));
					CollectionDocument queryResult = application.perform(query);
					ValueList delegatesList = new ValueList();
					for(Document delegation : queryResult) {
						for(Value value : delegation.collectionValue("Delegates")) {
							delegatesList.add(value, (byte) 1);
						}
					}
					if(delegatesList.size() > 0) {
						Collection<LocalizeableObject> collection = new ArrayList<LocalizeableObject>();
						entryName = entryName + " (" + Loc.name("Delegates").toString(application)+": ";
						for(Value value : delegatesList) {
							collection.add(Loc.untranslated(application.getCaption(value.documentLinkValue(), false)));
						}
						entryName = entryName + Phrase.chain(", ", ", ", collection) + ")";
					}

				}

				// No link is attached to working times.
				addEntry( userName, beginDate, endDate, entryName, color, null, icon );
			}
		} else if ( document.getType().equals( "Action" ) ) {

			String userName = "";
			Value v = document.getValue( "Employee" );
			if ( v != null && !v.isNull() ) {
				userName = modelNameMapping.get( v.documentLinkValue() );
			}

			String entryName = application.getCaption("Value.Action", document.stringValue("ToDo"));
			if ( entryName.equals( application.getCaption("Value.Action", "Replay") ) ) {
				entryName = application.getCaption("Chart", "R");
			}

			String contact = "";

			if ( document.hasValue( "Contacts" ) ) {
				contact = document.getLocalizedValue("Contacts");
			} else if ( !document.getValue("Contact").isNull() ) {
				contact = application.getCaption( document.documentLinkValue( "Contact" ), false );
			}

			// Contacts longer than 50 characters are cut in the middle with "..." so entries stay
			// short.
			if ( contact.length() > 50 ) {
				contact = StringUtils.cutToFit(contact, 50, StringUtils.CUT_MIDDLE, "...");
			}

			entryName += ": " + contact;

			addEntry( userName, document.dateTimeValue("Date"), document.dateTimeValue("Date"), entryName, color, new DocumentLink( document ), icon );

			// also show the action in the creator's column if the creator has enabled this
			if(document.hasValue("Creator") && document.getProperty("Creator","ShowHisActionsInTeamcalendar", new Value("0")).booleanValue()) {

				Value v1 = document.getValue("Creator");
				if(v1 != null && !v1.isNull()) {
					String creatorName = modelNameMapping.get(v1.documentLinkValue());
					// The creator's column is skipped when it equals the employee's column, so the
					// same action never appears twice in one column.
					if(!StringUtils.equal(creatorName, userName, true, true, false)) {
						addEntry(creatorName, document.dateTimeValue("Date"), document.dateTimeValue("Date"), entryName, color, new DocumentLink(document), icon);
					}

				}

			}

		} else if ( document.getType().equals( "Delegation" ) ) {

			// Takes the column from the employee argument and the range from Start and End; with
			// linkTo false no link is attached.
			String userName = modelNameMapping.get( new DocumentLink( employee ) );

			DocumentLink entryLink = null;
			if(linkTo) {
				entryLink = new DocumentLink( document );
			}

			addEntry( userName, document.dateTimeValue("Start"), document.dateTimeValue("End"), defaultName, color, entryLink, icon );

		} else if ( document.getType().equals( "Holyday" ) ) {

			String userName = "";
			userName = modelNameMapping.get( new DocumentLink( employee ) );
			String entryName = document.stringValue("Description");

			addEntry( userName, document.dateTimeValue("DateBegin"), document.dateTimeValue("DateBegin"), entryName, color, new DocumentLink( document ), icon );

		} else if ( document.getType().equals( "Milestone" ) ) {

			String userName = modelNameMapping.get( new DocumentLink( employee ) );
			String entryName = document.stringValue("Description");

			addEntry( userName, document.dateTimeValue("Date"), document.dateTimeValue("Date"), entryName, color, new DocumentLink( document ), icon );

		} else if ( document.getType().equals( "Todo" ) ) {

			String userName = "";

			Value v = document.getValue( "Employee" );
			if ( v != null && !v.isNull() ) {
				userName = modelNameMapping.get( v.documentLinkValue() );
			}

			String entryName = document.stringValue("Name");

			DocumentLink link = null;
			if(linkTo) {
				link = new DocumentLink( document );
			}

			if(defaultName != null) {
				entryName = defaultName;
			}

			addEntry( userName, document.dateTimeValue("Date"), document.dateTimeValue("Date"), entryName, color, link, icon );

		} else if ( document.getType().equals( "Job" ) ) {

			// The job is clipped to the visible range: start is the later of view start and
			// BeginDatePlanning, end the earlier of view end, EndDatePlanning and Closed. Example:
			// view Mon 1 to Sun 7, planned 28th to Wed 3, not closed, gives Mon 1 and the end of
			// Wed 3.
			DateTime start = new DateTime( DateUtils.getMax( getStartDay().getTime(), document.dateTimeValue("BeginDatePlanning").getTime() ) );
			start.setMidnight(false);
			DateTime end = new DateTime( DateUtils.getMin( getEndDay().getTime(), document.dateTimeValue("EndDatePlanning").getTime() ) );

			if ( document.getValue("Closed") != null && !document.getValue("Closed").isNull() ) {
				end = new DateTime( DateUtils.getMin( end.getTime(), document.dateValue("Closed").getTime() ) );
			}

			end.setTime(com.cyteto.v20.util.time.Time.MAX_TIME);

			String userName = modelNameMapping.get( new DocumentLink( employee ) );

			String caption = "";
			// The project and top project captions are prefixed only when the project has a
			// TopProject value; load errors are logged and the job's own caption is still used.
			if(document.getValue("Project") != null) {
				try {
					Document project = document.followLink("Project", false);
					Document topProject = null;
					if ( project != null && project.getValue("TopProject") != null ) {
						topProject = project.followLink("TopProject", false);
						if ( topProject != null ) {
							caption += topProject.getCaption(false) + " ";
						}
						caption += project.getCaption(false) + " ";
					}
				} catch (DataNotFoundException e) {
					BsmLogger.log(e);
				} catch (AccessException e) {
					BsmLogger.log(e);
				}

			}

			caption += document.getCaption(false);

			// Start und Ende speichern
			addEntry( userName, start, start, caption, color, document.createDocumentLink(), icon );
			addEntry( userName, end, end, caption, color, document.createDocumentLink(), icon );

		} else if ( document.getType().equals( "Meeting" ) ) {

			// Meeting entries go to the column of the employee passed in and span Start to End,
			// named by Title.
			String userName = modelNameMapping.get( new DocumentLink( employee ) );
			String title = document.stringValue("Title");
			DocumentLink entryLink = null;
			if(linkTo) {
				entryLink = new DocumentLink( document );
			}

			addEntry( userName, document.dateTimeValue("Start"), document.dateTimeValue("End"), title, color, entryLink, icon );

		}
	}


	public TeamCalendarConfig getConfig() {
		return config;
	}


	/**
	 * Builds the row times in half-hour steps from the configured minimum up to the maximum hour,
	 * with two rows for 00:00 and 00:30 when the minimum is after midnight. Example "9-19": 00:00,
	 * 00:30, then 09:00 to 18:30 (20 rows), then 19:00 because it is below MAX_TIME, 23 rows in
	 * all.
	 */
	public List<Time> getTimes() {
		if ( times == null || hourMode != config.getHourMode() ) {

			times = new ArrayList<Time>();

			// Change to 15 minutes or so if you need quarters as well
			Time halfHour = new Time(0, 30);

			Time time = new Time( getMinHour() );

			if ( time.getMilliSinceMidnight() > 0 ) {
				Time beginTime = new Time(com.cyteto.v20.util.time.Time.MIN_TIME);
				times.add(new Time(beginTime));
				beginTime.add(halfHour);
				times.add(new Time(beginTime));
			}

			while ( time.compareTo( getMaxHour() ) < 0 ) {
				times.add( new Time( time ) );
				time.add( halfHour );
			}

			if ( time.compareTo( com.cyteto.v20.util.time.Time.MAX_TIME ) < 0 ) {
				times.add( new Time( time ) );
			}

			hourMode = config.getHourMode();
		}
		return times;
	}

	private Time getMinHour() {
		return getHourRange(config.getHourMode()).getLowValue();

	}


	private Time getMaxHour() {
		return getHourRange(config
				                    .getHourMode()).getHighValue();

	}



	/**
	 * Parses the hour mode: null means "9-19", "FullDay" means the whole day, a "Day_" prefix is
	 * removed and the rest is split at "-" or "_". Missing parts default to 0 and 24, unparseable
	 * parts are logged and keep their default, and an end of 24 or more becomes MAX_TIME. Example
	 * "Day_8_18" gives 08:00 to 18:00, "7-24" gives 07:00 to MAX_TIME.
	 */
	public static Range<Time> getHourRange( String hourMode ) {

		if(hourMode == null) {
			hourMode = "9-19";
		}

		if ( hourMode.equals( "FullDay" ) ) {
			return new SimpleRange( com.cyteto.v20.util.time.Time.MIN_TIME, true, com.cyteto.v20.util.time.Time.MAX_TIME, true );
		}

		if(hourMode.startsWith("Day_")) {
			hourMode = StringUtils.after(hourMode, "Day_");
		}

		StringTokenizer tokens = new StringTokenizer( hourMode, "-_" );


		int startHour = 0;
		int endHour = 24;

		if ( tokens.hasMoreTokens() ) {
			try {
				startHour = Integer.parseInt( tokens.nextToken() );
			} catch ( NumberFormatException ex ) {
				BsmLogger.logger.fatal( "Invalid time spec for calendar: '" + hourMode + "'" );
			}
		}

		if ( tokens.hasMoreTokens() ) {
			try {
				endHour = Integer.parseInt( tokens.nextToken() );
			} catch ( NumberFormatException ex ) {
				BsmLogger.logger.fatal( "Invalid time spec for calendar: '" + hourMode + "'" );
			}
		}

		Time lowTime = new Time( startHour, 0 );
		Time highTime = endHour >= 24 ? com.cyteto.v20.util.time.Time.MAX_TIME : new Time( endHour, 0 );

		return new SimpleRange( lowTime, true, highTime, true );
	}


	/**
	 * Month view moves to the 1st of the month and then to the Monday of that week; week view
	 * moves straight to the Monday, so both views start on a full week.
	 */
	public DateTime getStartDay() {
		DateTime result = new DateTime( config.getStart() );

		if ( config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
			result.set( Calendar.DAY_OF_MONTH, 1 );
		}

		if ( config.getViewMode() == CalendarViewMode.WEEK_VIEW || config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
			result.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
		}

		return result;
	}


	/**
	 * Month view moves to the last day of the month by going to the 1st of the next month and back
	 * one day, then both month and week views move to that week's Sunday.
	 */
	public DateTime getEndDay() {
		DateTime result = new DateTime( config.getEnd() );

		if ( config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
			result.add( Calendar.MONTH, 1 );
			result.set( Calendar.DAY_OF_MONTH, 1 );
			result.add( Calendar.DAY_OF_MONTH, -1 );
		}

		if ( config.getViewMode() == CalendarViewMode.WEEK_VIEW || config.getViewMode() == CalendarViewMode.MONTH_VIEW ) {
			result.set( Calendar.DAY_OF_WEEK, Calendar.SUNDAY );
		}

		return result;
	}

}
