/*
 * Builds a capacity chart image that shows, for each employee and day, a utilization band coloured
 * by percentage limits. It also marks absence days, bank holidays and weekdays with no planned
 * time, and adds one row per project with the days that carry planned load. evaluate must run
 * first: it reads the parameters, collects active employees and their jobs, feeds them through
 * ProjectUtilizationChartModel and stores per-day results in the inner Container. format then
 * calls createImage, which reads that Container to lay out and draw the picture. Colours come from
 * value-based formats loaded in evaluate, with fixed defaults when none are configured.
 */
package de.norvovex.charts.capacityCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.pmkernel.util.EntityIdComparator;
import de.norvovex.project.LegacyTimeAccountingSystem;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.ComparatorUtils;

public class ProjectUtilizationValueBasedChart
				extends AbstractProjectileChart
				implements ImageOnlyChart {


	/**
	 * Limits are percentages and are compared against day loads that addToSheet scales by 100.
	 * With the defaults, 95 or less is normal, above 95 up to 115 is full, and above 115 is
	 * overloaded.
	 */
	private double								lowerLimit						= 95;
	private double								upperLimit						= 115;

	/**
	 * Created anew by each evaluate call and read later by createImage, so createImage depends on
	 * a prior evaluate.
	 */
	private Container							container;
	/**
	 * Per-evaluate cache of project bar colours filled by getJobColor, so the format is evaluated
	 * only once per project.
	 */
	private Map<Project, Color>					projectColorCache;
	private ValueBasedFormats					projectStateFormats;
	private ValueBasedFormats					absenceFormats;
	private DocumentTemplate					projectTemplate;
	private VisualConfig						visual;
	/**
	 * Default colours; createImage overwrites them from the absence formats when matching entries
	 * exist, and the new values stay on the instance.
	 */
	private Color								holidayColor					= Color.green;
	private Color								absenceColor					= new Color(0xFF, 0x89, 0x55);
	static final Color							bankHolidayColor				= Color.yellow;
	static final Color							timeEntryColor					= Color.darkGray;

	/**
	 * Distinct presence types seen in the range, in first-seen order; drawLegend adds one entry
	 * per type, so this list also sets the legend height.
	 */
	protected List<String>						allAbsences;


	public ProjectUtilizationValueBasedChart() {

	}


	public ProjectUtilizationValueBasedChart( final Application application ) {

		super(application, ProjectUtilizationValueBasedChart.class.getSimpleName());

	}


	/**
	 * Always returns true; failures while loading projects, employees or team members are logged
	 * or ignored rather than aborting the chart.
	 */
	public boolean evaluate( final Document parameters, final ChartResult result ) {

		// Filter der die Mitarbeiter beschafft, um daraus die Projekte zu
		// generieren
		final ChartInputDataFilter filter = new ChartInputDataFilter(application,
																	new ProducingChartFilter(application),
																	Fullname.fullname("./config/charts/EmployeeChart.xml"));

		// Reset per call so results from an earlier evaluation do not leak into this chart.
		this.container = new Container();
		this.projectColorCache = new HashMap<Project, Color>();
		this.projectTemplate = application.getTemplate("Default", "Project");

		// The format settings are looked up only when a default Project template exists; otherwise
		// both format fields stay null and fixed colours are used throughout.
		if (this.projectTemplate != null) {
			try {
				DocumentLink link = new DocumentLink("Settings", "ValueBasedFormat", new Value("ProjectActivity"));
				// Access control is switched off so the shared chart settings load regardless of
				// the current user's rights.
				link.setAccessControl(false);
				final Document formatDocument = application.getDocument(link);
				if (formatDocument != null) {
					this.projectStateFormats = new PersistentValueBasedFormats(formatDocument);
				}

				link = new DocumentLink("Settings", "ValueBasedFormat", new Value("AbsenceColor"));
				link.setAccessControl(false);
				final Document formatDocument2 = application.getDocument(link);
				if (formatDocument2 != null) {
					this.absenceFormats = new PersistentValueBasedFormats(formatDocument2);
				}
			} catch (final AccessException ex) {

			} catch (final DataNotFoundException ex) {

			} catch (final ParseException ex) {
				application.log(ex);
			}
		}

		// Hole Gui-Komponente
		this.visual = application.getComponentOfType(VisualConfig.class);

		// Holt die Quelldaten (Mitarbeiter- und Projektdokumente)
		final Map data = filter.getSourceData(parameters);

		final Date start = parameters.dateValue("Start").getTime();
		final DateTime temp = parameters.dateValue("End");
		temp.setMidnight(true);
		final Date end = temp.getTime();
		// The range is copied into the Container because createImage has no other access to the
		// evaluation parameters.
		this.container.setStart(new DateTime(start));
		this.container.setEnd(new DateTime(end));

		// Passed to the chart model, which decides which projects are displayed per employee.
		boolean TopProjectsOnly = false;
		if (parameters.hasValue("TopProjectsOnly")) {
			TopProjectsOnly = parameters.booleanValue("TopProjectsOnly");
		}

		boolean SkipZeroPlanJobs = false;
		if (parameters.hasValue("SkipZeroPlanJobs")) {
			SkipZeroPlanJobs = parameters.booleanValue("SkipZeroPlanJobs");
		}

		this.allAbsences = new ArrayList<String>();

		CollectionDocument employeeDocuments = (CollectionDocument) data.get("Employee");
		final CollectionDocument projects = (CollectionDocument) data.get("Project");

		// Ordered by caption, then by id, so employees with equal captions stay separate and are
		// processed alphabetically.
		final SortedMap<Employee, SortedSet<Job>> employees = new TreeMap<Employee, SortedSet<Job>>(ComparatorUtils.chainedComparator(new EntityCaptionComparator(false),
																																		new EntityIdComparator()));

		final Value lowerLimitValue = parameters.getValue("LowerLimit");
		if (lowerLimitValue != null && lowerLimitValue.isNull() == false) {
			this.lowerLimit = lowerLimitValue.doubleValue();
		}
		final Value upperLimitValue = parameters.getValue("UpperLimit");
		if (upperLimitValue != null && upperLimitValue.isNull() == false) {
			this.upperLimit = upperLimitValue.doubleValue();
		}
		// Keeps the bands ordered. For example, lower 120 and upper 100 make upper 120, which
		// leaves the full-capacity band empty.
		if (this.upperLimit < this.lowerLimit) {
			this.upperLimit = this.lowerLimit;
		}

		// Set für zu berücksichtigende Jobdokumente erstellen
		final Set<Project> projectsSet = new HashSet<Project>();

		for (int i = 0; projects != null && i < projects.getDocumentCount(); i++) {
			try {
				final Project project = (Project) DocumentEntityFactory.load(projects, "Entries", i);
				projectsSet.add(project);

				final EntityList<Project> subs = project.getSubprojects();

				for (final Project sub : subs) {
					projectsSet.add(sub);
				}

			} catch (final BrokenLinkException ex) {
				application.log(ex);
			}

			// Creates an empty employee collection when only projects were selected, so project
			// team members have somewhere to be added.
			if (employeeDocuments == null && projects.getDocumentCount() > 0) {
				employeeDocuments = new CollectionDocument(application);
			}

			final CollectionDocument allProjects = new CollectionDocument(projects);

			for (int p = 0; p < projects.getDocumentCount(); p++) {
				final Document projectDoc = projects.getDocument(p);
				final de.norvovex.project.Project projectUtil = new de.norvovex.project.Project(projectDoc);
				final CollectionDocument subProjects = projectUtil.getSubprojects(true, false);
				allProjects.add(subProjects, false);
			}

			// Only the presence of an AddProjectTeam value is tested, not its boolean content.
			if (parameters.hasValue("AddProjectTeam") == true) {
				for (int p = 0; p < allProjects.getDocumentCount(); p++) {
					final Document projectDoc = allProjects.getDocument(p);
					if (projectDoc != null) {
						final ValueList team = projectDoc.collectionValue("ProjectTeam");
						for (int t = 0; t < team.size(); t++) {
							final Value teamMember = team.get(t);
							try {
								if (teamMember.isNull() == false) {
									final DocumentLink eml = teamMember.documentLinkValue();
									if (eml != null) {
										// Team member documents are read without access control;
										// an AccessException is swallowed and a DatastoreException
										// is logged, so one unreadable member does not stop the
										// loop.
										eml.setAccessControl(false);
										final Document teamEmployee = application.getDocument(eml);
										if (teamEmployee != null) {
											employeeDocuments.addDocument(teamEmployee, (byte) 1);
										}
									}
								}
							} catch (final DatastoreException ex) {
								application.log(ex);
							} catch (final AccessException ex) {
							}
						}

					}
				}
			}
		}

		final ValueList relevantActivities = this.projectile.getSettings()
														.getActivitiesRelevantForProjectUtilization();
		final ComputationCache cache = ComputationCache.getInstance(application);
		for (int i = 0; employeeDocuments != null && i < employeeDocuments.getDocumentCount(); i++) { // alle
																										// Employee
			try {
				final Employee employee = (Employee) DocumentEntityFactory.load(employeeDocuments,
																				"Entries",
																				i);

				// Inactive employees get no entry at all and therefore never appear in the chart.
				if (employee.getActive()) {
					final SortedSet<Job> jobs = new TreeSet<Job>(ComparatorUtils.chainedComparator(new EntityCaptionComparator(false),
																									new EntityIdComparator()));

					final Set<Job> empJobs = employee.getJobs();
					if (projects != null) {
						for (final Job job : empJobs) {
							// nur Jobs zum aktuellen Mitarbeiter hinzufügen
							// wenn sie noch offen sind und das Projekt dazu
							// berücksichtigt wird
							if (job.getClosed() == null && (job.getProject() == null || projectsSet.contains(job.getProject()))) {

								boolean addJob = true;
								// When enabled, jobs with less than 0.0001 planned time between
								// start and end are dropped, so effectively zero plans produce no
								// row.
								if (SkipZeroPlanJobs) {
									final double plannedTime = job.getPlannedTime(this.projectile,
																					new PersonDayTime(start, 0.0),
																					new PersonDayTime(end, 0.0),
																					cache,
																					true);
									if (plannedTime < 0.0001) {
										addJob = false;
									}
								}

								if (addJob) {
									jobs.add(job);
								}
							}
						}
					} else {
						// Without a project selection, all open jobs of the employee are
						// candidates.
						for (final Job job : empJobs) {
							// nur Jobs zum aktuellen Mitarbeiter hinzufügen,
							// wenn sie noch offen sind
							if (job.getClosed() == null) {
								boolean addJob = true;
								if (SkipZeroPlanJobs) {
									final double plannedTime = job.getPlannedTime(this.projectile,
																					new PersonDayTime(start, 0.0),
																					new PersonDayTime(end, 0.0),
																					cache,
																					true);
									if (plannedTime < 0.0001) {
										addJob = false;
									}
								}

								if (addJob) {
									jobs.add(job);
								}
							} else if (relevantActivities.contains(new Value(ProjectActivity.CLOSED_LIVE.toString())) == true) {
								boolean addJob = true;
								if (SkipZeroPlanJobs) {
									final double plannedTime = job.getPlannedTime(this.projectile,
																					new PersonDayTime(start, 0.0),
																					new PersonDayTime(end, 0.0),
																					cache,
																					true);
									if (plannedTime < 0.0001) {
										addJob = false;
									}
								}

								if (addJob) {
									jobs.add(job);
								}
							}
						}
					}

					employees.put(employee, jobs);
				}
			} catch (final BrokenLinkException ex) {
				application.log(ex);
			}
		}

		// One model collects all employees; addToSheet queries it per employee right after adding
		// that employee.
		final ProjectUtilizationChartModel model = new ProjectUtilizationChartModel(start,
																					end,
																					TopProjectsOnly);

		final TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();
		// Iterates in caption order because of the TreeMap comparator above.
		for (final Iterator it = employees.keySet().iterator(); it.hasNext();) {
			final Employee employee = (Employee) it.next();
			final SortedSet<Job> jobs = employees.get(employee);
			addToSheet(model, timeAccountingSystem, cache, employee, jobs, this.container, start, end);
		}

		return true;
	}


	/**
	 * Adds one employee to the model, then copies the model's displayed projects, per-project day
	 * flags and total day load into the Container. An employee for whom the model displays no
	 * project never reaches Container.addJob and is therefore not drawn.
	 */
	private void addToSheet( final ProjectUtilizationChartModel model,
								final TimeAccountingSystem timeAccountingSystem,
								final ComputationCache cache,
								final Employee employee,
								final Set<Job> jobs,
								final Container container,
								final Date start,
								final Date end ) {

		model.addEmployee(this.projectile,
							employee,
							jobs,
							timeAccountingSystem,
							cache,
							false);

		for (final Project project : model.getDisplayedProjects(employee)) {
			container.addJob(employee, project);
		}

		int column = 1;
		for (final Date date : DateUtils.dates(start, end)) {
			int row = 1;
			for (final Project job : model.getDisplayedProjects(employee)) {

				final Double load = model.getLoad(employee, job, date);
				// A day is flagged for a project row only when its load exceeds 0.00001, so
				// rounding noise does not paint bars.
				if (load != null && load > 0.00001) {
					container.setShowDay(employee, job, date);
				}

				row++;
			}
			// The model's load is a fraction converted to a percentage, for example 0.8 becomes
			// 80.0, which lies in the normal band with default limits.
			container.setDayLoad(employee, date, 100.0 * model.getLoad(employee, date));
			column++;
		}

		return;
	}


	/**
	 * Writes a bold title, then an image generated into the default chart file name, then the
	 * standard parameter summary.
	 */
	public void format( final DocumentWriter output ) {

		final Text title = new Text(getTitle());
		title.setBold(true);

		output.add(title);

		output.add(new DocumentWriter.Space());

		final String filename = ChartUtils.getDefaultImageFileName(application, chartParameters);

		setImage(createImage(filename));

		output.add(new Image(filename));

		ChartUtils.addDefaultParameterInfo(this, output);

		return;
	}


	/**
	 * Sizes and draws the whole chart. The height is four text lines for the time scale, plus the
	 * legend, plus one line per employee and per displayed project. The file object is returned
	 * even when saving fails.
	 */
	public File createImage( final String filename ) {

		final Document parameters = this.chartParameters.getDocument();
		final Map<String, Value> variables = this.application.getApplicationValues();

		// Width in pixels and LineHeight as the height of one row; both are required chart
		// parameters.
		final int width = parameters.intValue("Width");

		final int textHeight = parameters.intValue("LineHeight");

		final ImageMaker imageMaker = new ImageMaker();

		int lineCount = 0;

		final DateTime begin = this.container.getStart();
		final DateTime end = this.container.getEnd();

		boolean hideJobDetails = false;
		if (this.parameters().hasValue("HideJobDetail")) {
			hideJobDetails = this.parameters().booleanValue("HideJobDetail");
		}

		boolean hideCustomerDetails = false;
		if (this.parameters().hasValue("HideCustomerDetail")) {
			hideCustomerDetails = this.parameters().booleanValue("HideCustomerDetail");
		}

		for (final Iterator i = this.container.getEmployees().iterator(); i.hasNext();) {
			final Employee employee = (Employee) i.next();
			final List<Project> projects = this.container.getProjects(employee);
			int projectCount = 0;
			if (hideJobDetails == false) {
				projectCount = projects.size();
			}
			// Each employee takes one line for the utilization band plus one per project, unless
			// job details are hidden.
			lineCount += 1 + projectCount;
		}

		final int timeScaleHeight = 4 * textHeight;
		// Absence types are gathered before the legend is counted, so the image height includes
		// their legend entries.
		if (this.absenceFormats != null) {
			for (final Iterator i = this.container.getEmployees().iterator(); i.hasNext();) {
				final Employee employee = (Employee) i.next();
				final DateList absences = employee.findAbsences(begin.getTime(), end.getTime());
				for (final Iterator dateIterator = DateUtils.iterator(begin.getTime(), end.getTime()); dateIterator.hasNext();) {
					final WorkingTime workingTime = (WorkingTime) absences.get((Date) dateIterator.next());
					if (workingTime != null && this.allAbsences.contains(workingTime.getPresence()) == false) {
						this.allAbsences.add(workingTime.getPresence());
					}
				}
			}
		}
		// drawLegend with a null ImageMaker only counts entries. Each entry takes two text lines,
		// plus one spare. For example, textHeight 12 with 9 entries gives (1+9)*24 = 240 pixels.
		int legendHeight = 1 + drawLegend(null, 0, 0, 0);
		legendHeight *= 2 * textHeight;
		// Example: textHeight 12, two employees with 3 and 1 projects gives lineCount 6, and a
		// height of 48 + 240 + 72 = 360 with the legend above.
		imageMaker.createImage(width,
								timeScaleHeight + legendHeight + lineCount * textHeight,
								filename);

		// Left-hand labels start below the time scale and span exactly the data rows.
		final TimeLegend employeeList = new TimeLegend(imageMaker,
														0,
														timeScaleHeight,
														lineCount * textHeight);

		int lineCount2 = 0;
		for (final Iterator i = this.container.getEmployees().iterator(); i.hasNext();) {
			lineCount2++;
			final Employee employee = (Employee) i.next();
			// Rows are numbered from 1 in the same order as the data lines drawn later, so labels
			// and bars line up.
			employeeList.add(lineCount2, employee.getCaption(false), -1, 1);

			if (hideJobDetails == false) {

				for (final Iterator j = this.container.getProjects(employee).iterator(); j.hasNext();) {
					final Project project = (Project) j.next();

					lineCount2++;

					final String projectNumber = project.getNumber();
					final String projectDesc = project.getDescription();
					String customerName = " - ";
					final String projectState = application.getCaption("Value.Activity",
																			project.getActive());

					final Customer customer = project.getCustomer();
					if (customer != null) {
						customerName = customer.getCustomer1();
					}
					// Caption form is "   number / description / customer / state / short names",
					// for example "   P-1 / Website / Customer1 / Active / AB,CD". The customer
					// part is left out when HideCustomerDetail is set.
					String projectCaption = "   " + projectNumber + " / " + projectDesc;
					if (!hideCustomerDetails) {
						projectCaption += " / " + customerName;
					}
					projectCaption += " / " + projectState + " / ";

					final EntityList<Employee> team = project.getProjectTeam();
					// The sorted set removes duplicate short names and orders them; team members
					// without a ShortName are skipped.
					final SortedSet<String> sortSet = new TreeSet<String>();
					final int max = team.size();
					for (int t = 0; t < max; t++) {
						final Employee teamMember = team.get(t);
						final Document empDoc = ((EmployeeDocument) teamMember).getDocument();
						if (empDoc != null && empDoc.getValue("ShortName").isNull() == false) {
							sortSet.add(empDoc.stringValue("ShortName"));
						}
					}

					// The comma goes between names only, never after the last one.
					int index = 0;
					for (final String shortName : sortSet) {
						projectCaption += shortName;
						if (index < sortSet.size() - 1) {
							projectCaption += ",";
						}
						index++;
					}

					boolean isManager = false;
					final EntityList<Employee> managers = project.getProjectManagers();
					if (managers.contains(employee) == true) {
						isManager = true;
					}

					// The last argument selects emphasis: 1 for projects this employee manages and
					// for employee rows, 0 otherwise.
					if (isManager == true) {
						// Projekte, die der User managt werden mit Fettschrift
						// angezeigt
						employeeList.add(lineCount2, projectCaption, -1, 1);
					} else {
						employeeList.add(lineCount2, projectCaption, -1, 0);
					}
				}
			}
		}

		// Measured after all labels are added, so the time scale and the bars start right of the
		// widest caption.
		final int employeeListWidth = employeeList.calculateWidth();
		final Time morning = new Time(9, 0);
		final Time evening = new Time(17, 0);

		new TimeScale(this.application,
						imageMaker,
						begin,
						end,
						employeeListWidth,
						-1,
						width - employeeListWidth,
						timeScaleHeight,
						morning,
						evening);

		final TimeLines dataLines = new TimeLines(imageMaker,
													begin,
													end,
													employeeListWidth,
													timeScaleHeight,
													width - employeeListWidth,
													lineCount * textHeight,
													false,
													new Time(9, 0),
													new Time(17, 0));

		// A red marker shows the current time across the data area.
		dataLines.addMarkerLine(this.application.getLocalTime().now(), Color.RED);

		int line = 0;

		if (this.absenceFormats != null) {
			// A HOLIDAY format and an "Abwesenheit" format, if present, replace the default
			// holiday and absence colours for this drawing and for the legend.
			ValueBasedFormat format = this.absenceFormats.evaluate(new Value(WorkingTimeType.HOLIDAY.toString()),
																	variables);
			if (format != null) {
				this.holidayColor = format.getBackgroundColor();
			}
			format = this.absenceFormats.evaluate(new Value("Abwesenheit"), variables);
			if (format != null) {
				this.absenceColor = format.getBackgroundColor();
			}
		}

		final ComputationCache cache = ComputationCache.getInstance(this.application);
		for (final Iterator i = this.container.getEmployees().iterator(); i.hasNext();) {
			// line counts rows the same way as lineCount2 above: one for the employee, then one
			// per project.
			line++;
			final Employee employee = (Employee) i.next();
			final DateList holidays = employee.findAbsences(begin.getTime(), end.getTime());

			for (final Iterator dateIterator = DateUtils.iterator(begin.getTime(), end.getTime()); dateIterator.hasNext();) {
				final Date date = (Date) dateIterator.next();
				final DateTime date2 = new DateTime(date);
				// Each bar covers one whole day, from the date up to the same time on the next
				// day.
				date2.add(Calendar.DAY_OF_MONTH, 1);

				double dayLoad = this.container.getDayLoad(employee, date);
				// Rounded to two decimals before banding, so 95.004 becomes 95.0 and stays normal
				// with a lower limit of 95.
				dayLoad = Value.round(dayLoad, 2);
				final Color objectColor = getUtilizationColor(this.visual, dayLoad);
				// No bar is drawn for days with zero load, because getUtilizationColor returns
				// null for values of 0 or less.
				if (objectColor != null) {
					dataLines.add(new TimeLines.Line(null,
											line,
											new DateTime(date),
											date2,
											objectColor,
											0,
											objectColor));
				}

				final WorkingTime workingTime = (WorkingTime) holidays.get(date);
				// An absence day adds a bar in the absence colour, or in the colour of its
				// presence type when a format for that type exists.
				if (workingTime != null) {
					Color wtcolor = this.absenceColor;
					if (this.absenceFormats != null) {
						final String absence = workingTime.getPresence();
						final ValueBasedFormat format = this.absenceFormats.evaluate(new Value(absence),
																						variables);
						if (format != null) {
							wtcolor = format.getBackgroundColor();
						}
						// Absence types are collected so the legend lists each one once; this
						// list stays empty when no absence formats are configured.
						if (this.allAbsences.contains(absence) == false) {
							this.allAbsences.add(absence);
						}
					}
					dataLines.add(new TimeLines.Line(null,
											line,
											new DateTime(date),
											date2,
											wtcolor,
											0,
											wtcolor));
				}

			}

			// Bankfeiertage
			final CollectionDocument bankHolidays = getBankHolidays(employee,
																	begin,
																	end);
			for (int bhi = 0; bhi < bankHolidays.getDocumentCount(); bhi++) {
				final Document bhDoc = bankHolidays.getDocument(bhi);
				final DateTime date = bhDoc.dateValue("DateBegin");
				final DateTime date2 = new DateTime(date);
				date2.add(Calendar.DAY_OF_MONTH, 1);
				dataLines.add(new TimeLines.Line(null,
										line,
										new DateTime(date),
										date2,
										bankHolidayColor,
										0,
										bankHolidayColor));
			}

			// Werktage ohne geplante Arbeitszeit
			final DateList<Double> plannedWorkingTimes = employee.findPlannedWorkingTimes(this.projectile,
																							begin.getTime(),
																							end.getTime(),
																							cache,
																							Employee.FindContract.ONLY_SUITABLE);

			// Weekdays with zero planned working time share the bank holiday colour; weekends are
			// skipped so they are not marked every week.
			for (final Map.Entry<Date, Double> entry : plannedWorkingTimes.entrySet()) {
				final Double time = entry.getValue();
				if (time == 0) {
					final Date date = entry.getKey();
					final DateTime day = new DateTime(date);
					final int weekDay = day.get(Calendar.DAY_OF_WEEK);
					if (weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY) {
						final DateTime date2 = new DateTime(date);
						date2.add(Calendar.DAY_OF_MONTH, 1);
						dataLines.add(new TimeLines.Line(null,
												line,
												new DateTime(date),
												date2,
												bankHolidayColor,
												0,
												bankHolidayColor));
					}
				}
			}

			if (hideJobDetails == false) {
				for (final Iterator j = this.container.getProjects(employee).iterator(); j.hasNext();) {
					final Project project = (Project) j.next();

					line++;
					// Each project row gets a symbol at the range start, followed by one bar per
					// flagged day.
					dataLines.add(new TimeLines.Symbol(null, line, begin, 0, 0));

					for (final Iterator dateIterator = DateUtils.iterator(begin.getTime(), end.getTime()); dateIterator.hasNext();) {
						final Date date = (Date) dateIterator.next();
						if (this.container.getShowDay(employee, project, date)) {
							final DateTime date2 = new DateTime(date);
							date2.add(Calendar.DAY_OF_MONTH, 1);

							// Looked up per flagged day, but getJobColor caches the colour per
							// project.
							final Color color = getJobColor(project, variables);
							dataLines.add(new TimeLines.Line(null, line, new DateTime(date), date2, color, 0, color));

						}
					}
				}
			}
		}
		// Data bars are drawn first, then the labels, then the legend below the data area.
		dataLines.draw();
		employeeList.draw();

		drawLegend(imageMaker,
					employeeListWidth,
					timeScaleHeight + lineCount * textHeight,
					textHeight);

		// A failed save is only logged; callers still receive the file name.
		try {
			imageMaker.save();
		} catch (final IOException ex) {
			this.application.log(ex);
		}

		return new File(filename);
	}


	/**
	 * Starts from GanttColors.PLANNED_JOB and replaces it with the background of the project-state
	 * format for the project's Active value. Results are cached only when project-state formats
	 * exist, including the default colour when no format matches.
	 */
	private Color getJobColor( final Project project, final Map<String, Value> variables ) {

		final boolean ACTIVATED = true;

		Color result = GanttColors.PLANNED_JOB;

		if (ACTIVATED) {
			if (this.projectColorCache.containsKey(project)) {
				result = this.projectColorCache.get(project);
			} else {

				// Assumes every Project here is a ProjectDocument, as the cast requires.
				final Document projectDocument = ((ProjectDocument) project).getDocument();
				if (this.projectStateFormats != null) {
					final ValueBasedFormat format = this.projectStateFormats.evaluate(projectDocument.getValue("Active"),
																						variables);
					if (format != null) {
						result = format.getBackgroundColor();
					}
					this.projectColorCache.put(project, result);
				}
			}
		}

		return result;
	}


	/**
	 * Draws legend entries in two-line steps starting two text lines below y, and returns how many
	 * entries there are. With a null ImageMaker nothing is drawn, which createImage uses to size
	 * the image, so both calls must produce the same entries.
	 */
	protected int drawLegend( final ImageMaker imageMaker, final int x, int y, final int textHeight ) {

		final Map<String, Value> variables = this.application.getApplicationValues();

		y += 2 * textHeight;

		int index = 0;

		// The limits are doubles, so the label reads, for example, "( >115.0 % )".
		drawLegendEntry(imageMaker,
						index++,
						textHeight,
						this.application.getCaption("Chart", "OverLoaded") + " ( >"
									+ this.upperLimit + " % )",
						x,
						y,
						this.visual.getErrorColor());
		drawLegendEntry(imageMaker,
						index++,
						textHeight,
						this.application.getCaption("Chart", "FullCapacity") + " ( >"
									+ this.lowerLimit + " % )",
						x,
						y,
						this.visual.getWarningColor());
		drawLegendEntry(imageMaker,
						index++,
						textHeight,
						this.application.getCaption("Chart", "Normal"),
						x,
						y,
						this.visual.getInfoColor());
		drawLegendEntry(imageMaker,
						index++,
						textHeight,
						this.application.getCaption("Document", "Holyday") + " "
									+ this.application.getCaption("Application", "or") + " "
									+ this.application.getCaption("Application",
																	"no planned time") + " ",
																	x,
																	y,
																	bankHolidayColor);
		drawLegendEntry(imageMaker,
						index++,
						textHeight,
						this.application.getCaption("Chart", "Vacation taken"),
						x,
						y,
						this.holidayColor);
		// One entry per collected presence type. HOLIDAY is skipped because the vacation entry
		// already shows it; a type without a format is drawn in holidayColor.
		for (int absenceIndex = 0; absenceIndex < this.allAbsences.size(); absenceIndex++) {
			final String absence = this.allAbsences.get(absenceIndex);
			Color wtcolor = this.holidayColor;
			if (this.absenceFormats != null) {

				final ValueBasedFormat format = this.absenceFormats.evaluate(new Value(absence), variables);
				if (format != null) {
					wtcolor = format.getBackgroundColor();
				}
			}
			if (absence.equals(WorkingTimeType.HOLIDAY.toString()) == false) {
				drawLegendEntry(imageMaker,
								index++,
								textHeight,
								this.application.getCaption("Value.Presence", absence),
								x,
								y,
								wtcolor);
			}
		}
		drawLegendEntry(imageMaker,
						index++,
						textHeight,
						this.application.getCaption("Chart", "Absence"),
						x,
						y,
						this.absenceColor);

		// Workflow state groups are used below to map custom project states onto a base state that
		// may have a format.
		final ProjectWorkflowConfig projectWorkflowConfig = this.application.getComponentOfType(ProjectWorkflowConfig.class);
		final Collection passiveStates = projectWorkflowConfig.getPassiveStates();
		final Collection planningStates = projectWorkflowConfig.getDesignStates();
		final Collection activeStates = projectWorkflowConfig.getActiveStates();
		final Collection closedStates = projectWorkflowConfig.getClosedStates();

		// Project-state entries appear only when project-state formats were loaded in evaluate.
		if (this.projectStateFormats != null) {
			final ValueList availableValues = new ValueListImpl(this.application);
			availableValues.add(new Value(ProjectActivity.PASSIVE.toString()));
			availableValues.add(new Value(ProjectActivity.ACTIVE.toString()));
			availableValues.add(new Value(ProjectActivity.BEING_PLANNED.toString()));
			final ValueList relevantActivities = this.projectile.getSettings()
																.getActivitiesRelevantForProjectUtilization();

			// The relevant activities from the settings are appended to the three base states, so
			// each of them also gets an entry.
			for (int i = 0; i < relevantActivities.size(); i++) {
				availableValues.add(relevantActivities.get(i).stringValue());
			}
			if (availableValues != null && availableValues.size() > 0) {
				for (int i = 0; i < availableValues.size(); i++) {
					final Value value = availableValues.get(i);
					ValueBasedFormat format = this.projectStateFormats.evaluate(value, variables);
					// A state with its own format yields an entry only when that format defines a
					// background colour.
					if (format != null) {
						final Color color = format.getBackgroundColor();
						if (color != null) {

							final String text = this.application.getCaption("Document", "Project")
										+ " "
										+ this.application.getCaption("Value.Active",
																		value.stringValue());
							drawLegendEntry(imageMaker, index++, textHeight, text, x, y, color);
						}
					} else {

						// Without a direct format, the state is mapped to PASSIVE, BEING_PLANNED,
						// ACTIVE or CLOSED_LIVE through the workflow groups. That state's colour
						// is used, or gray when it has no format either.
						Value temp = new Value(value);
						if (passiveStates.contains(value)) {
							temp = new Value(ProjectActivity.PASSIVE.toString());
						} else if (planningStates.contains(value)) {
							temp = new Value(ProjectActivity.BEING_PLANNED.toString());
						} else if (activeStates.contains(value)) {
							temp = new Value(ProjectActivity.ACTIVE.toString());
						} else if (closedStates.contains(value)) {
							temp = new Value(ProjectActivity.CLOSED_LIVE.toString());
						}

						Color color = Color.GRAY;
						format = this.projectStateFormats.evaluate(temp, variables);
						if (format != null) {
							color = format.getBackgroundColor();
						}

						final String text = this.application.getCaption("Document", "Project")
									+ " "
									+ this.application.getCaption("Value.Active",
																	value.stringValue());
						drawLegendEntry(imageMaker, index++, textHeight, text, x, y, color);
					}
				}
			}
		}
		// index now equals the number of entries, whether or not anything was drawn.
		return index;
	}


	/**
	 * Draws the label two text heights right of legendX and a square swatch of side textHeight at
	 * legendX, one text height above the label's baseline. For example, textHeight 12 and index 3
	 * put the text at legendY+72 and the swatch top at legendY+60. Does nothing when imageMaker is
	 * null.
	 */
	private void drawLegendEntry( final ImageMaker imageMaker,
									final int index,
									final int textHeight,
									final String text,
									final int legendX,
									final int legendY,
									final Color color ) {

		if (imageMaker != null) {

			imageMaker.setColor(Color.black);

			imageMaker.drawString(text,
									legendX + 2 * textHeight,
									legendY + 2 * index * textHeight);

			imageMaker.setColor(color);

			final int filledRectWidth = textHeight;

			imageMaker.fillRect(legendX,
								legendY + 2 * index * textHeight - textHeight,
								filledRectWidth,
								textHeight);
		}
	}


	@Override
	public void registerChart() {

		// Registers this class in the CapacityChart group under the
		// PerformProjectUtilizationValueBasedChart key.
		ChartRegistry.registerChart("CapacityChart",
									"PerformProjectUtilizationValueBasedChart",
									this.getClass());
	}


	/**
	 * Uses this chart's current limits and never brightens.
	 */
	private Color getUtilizationColor( final VisualConfig visual,
										final double utilization ) {

		return getUtilizationColor(visual,
									utilization,
									false,
									this.lowerLimit,
									this.upperLimit);
	}


	/**
	 * Maps a percentage to a band colour. Values in (0, lower] are info, (lower, upper] warning
	 * and above upper error; 0 or less gives null. With 95/115, 80 is info, 100 warning and 120
	 * error; brightenUp lightens the result twice.
	 */
	public static Color getUtilizationColor( final VisualConfig visual,
												final double utilization,
												final boolean brightenUp,
												final double lowerLimit,
												final double upperLimit ) {

		Color color = null;

		if (utilization > 0 && utilization <= lowerLimit) {
			color = visual.getInfoColor();
		} else if (utilization > lowerLimit && utilization <= upperLimit) {
			color = visual.getWarningColor();
		} else if (utilization > upperLimit) {
			color = visual.getErrorColor();
		}

		if (color != null && brightenUp) {
			color = color.brighter().brighter();
		}

		return color;
	}


	/**
	 * Queries Holyday documents whose DateBegin lies between begin and end inclusive and whose
	 * Filiale matches the employee's, sorted ascending. Access control is off; the empty
	 * collection created first is replaced by the query result.
	 */
	private CollectionDocument getBankHolidays( final Employee employee,
													final DateTime begin,
													final DateTime end ) {

		CollectionDocument bh = new CollectionDocument(this.application);
		final Query query = new Query();
		query.setDocumentType("Holyday");
		query.setAccessControl(false);
		query.add(Query.exp("DateBegin", ">=", new Value(begin)));
		query.add(Query.exp("DateBegin", "<=", new Value(end)));
		query.add(Query.exp("Filiale", "=", new Value(employee.getFiliale())));
		query.sort("DateBegin", true);
		bh = this.application.performQuery(query);
		return bh;
	}

	/**
	 * Holds the evaluation results passed from evaluate to createImage: the date range, the
	 * displayed projects per employee, per-project day flags and per-day load percentages.
	 */
	private class Container {

		private DateTime								start;
		private DateTime								end;
		private Map<Employee, List<Project>>			projectsByEmployee;
		/**
		 * Keyed by caption, so employees sharing a caption keep a single entry, the one added
		 * last; values iterate alphabetically.
		 */
		private SortedMap<String, Employee>				employeesByCaption;
		/**
		 * Holds an (employee, project, date) key for every day on which a project row gets a bar.
		 */
		private Set<SimpleCompoundKey>					jobDays;
		/**
		 * Day load percentages keyed by (employee, date).
		 */
		private Map<SimpleCompoundKey, Double>			workloads;


		public Container() {

			this.projectsByEmployee = new HashMap<Employee, List<Project>>();
			this.employeesByCaption = new TreeMap<String, Employee>();
			this.jobDays = new HashSet<SimpleCompoundKey>();
			this.workloads = new HashMap<SimpleCompoundKey, Double>();
		}


		public void setStart( final DateTime start ) {

			this.start = start;
		}


		public void setShowDay( final Employee employee,
								final Project project,
								final Date date ) {

			this.jobDays.add(new SimpleCompoundKey(employee, project, date));
		}


		public boolean getShowDay( final Employee employee,
									final Project project,
									final Date date ) {

			return this.jobDays.contains(new SimpleCompoundKey(employee, project, date));
		}


		/**
		 * Days without a stored load count as 0.0, which getUtilizationColor turns into no bar.
		 */
		public double getDayLoad( final Employee employee, final Date date ) {

			final Double load = this.workloads.get(new SimpleCompoundKey(employee, date));
			if (load == null) {
				return 0.0;
			}
			return load;
		}


		public void setDayLoad( final Employee employee,
								final Date date,
								final double load ) {

			this.workloads.put(new SimpleCompoundKey(employee, date), load);
		}


		/**
		 * Unknown employees get an empty immutable list rather than null.
		 */
		public List<Project> getProjects( final Employee employee ) {

			final List<Project> projects = this.projectsByEmployee.get(employee);
			if (projects == null) {
				return Collections.EMPTY_LIST;
			}
			return projects;
		}


		public Collection getEmployees() {

			return this.employeesByCaption.values();
		}


		/**
		 * Registers the employee for display and appends the project. The list is then rebuilt in
		 * display-name order, so projects with equal display names, or a project added twice,
		 * collapse to the last one.
		 */
		public void addJob( final Employee employee, final Project project ) {

			this.employeesByCaption.put(employee.getCaption(false), employee);
			List<Project> jobs = this.projectsByEmployee.get(employee);
			if (jobs == null) {
				jobs = new ArrayList<Project>();
				this.projectsByEmployee.put(employee, jobs);
			}
			jobs.add(project);

			final SortedMap<String, Project> sortMap = new TreeMap<String, Project>();
			for (final Project jobS : jobs) {
				final Document jobDoc = ((ProjectDocument) jobS).getDocument();
				sortMap.put(jobDoc.getDisplayName(), jobS);
			}

			jobs = new ArrayList<Project>();

			for (final Project jobL : sortMap.values()) {
				jobs.add(jobL);
			}

			this.projectsByEmployee.put(employee, jobs);
		}


		/**
		 * @return the end
		 */
		public DateTime getEnd() {

			return this.end;
		}


		/**
		 * @return the start
		 */
		public DateTime getStart() {

			return this.start;
		}


		/**
		 * @param end
		 *            the end to set
		 */
		public void setEnd( final DateTime end ) {

			this.end = end;
		}

	}

}
