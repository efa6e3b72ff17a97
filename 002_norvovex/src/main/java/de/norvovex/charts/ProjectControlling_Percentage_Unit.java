/*
 * Builds a spreadsheet that splits booked hours per unit into productive and unproductive
 * occupations, absences and other working times, each with its percentage of the unit's hours.
 * evaluate gathers projects, jobs, units and employees from the input filter or from full queries.
 * groupEmployees then maps each employee display name to a unit key. Time trackings of type
 * TIME_TRACKING_DONE are loaded in packages of job conditions, and working times are loaded after
 * them. classifyTimeTracking and classifyWorkingTimes fill the shared unitsMap, unitHours and
 * totalTime, and calculate then walks unitsMap to write the rows. The get helpers cache jobs,
 * occupations and employees per job key across all packages.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Unit;
import de.norvovex.projectile.Projectile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart whose lookup tables and sums live in instance fields; they are created only in the
 * Application constructor and are filled during evaluate.
 */
public class ProjectControlling_Percentage_Unit extends AbstractProjectileChart {

	/**
	 * Taken from the server's maximum number of query expressions; evaluate uses it to decide how
	 * many job conditions go into one time tracking query.
	 */
	protected int maxPackageSize; //maximale Anzahl von Ausdrücken pro Querypackage
	/**
	 * Stays null when the customization or its entry is missing; every occupation is then treated
	 * as productive.
	 */
	protected ValueList unproductiveOccupations; //unproduktive Tätigkeiten
	//für Lookup
	protected Hashtable jobForTimeTracking;
	/**
	 * Cache from job key to occupation document; only found occupations are stored, so a missing
	 * occupation is looked up again on the next booking.
	 */
	protected Hashtable occupationForTimeTracking;
	/**
	 * Cache from job key to employee document, filled by getEmployee with found employees only.
	 */
	protected Hashtable employeeForTimeTracking;
	/**
	 * Maps a job's "Job" string value to its project document; evaluate replaces it with the
	 * result of getProjectsForJobs.
	 */
	protected Hashtable projectLookUp;
	/**
	 * Filled by groupEmployees; the first unit key stored for a name is kept. The classifiers read
	 * it to place each booking under a unit.
	 */
	protected TreeMap unitMembersMap; //key: employeename  value: unitname
	protected Hashtable unitMembership; //key: unitname  value: Vector of employeenames
	/**
	 * Sum per unit of all qualifying time trackings plus absence working times; the other working
	 * times are not added. calculate divides by this value for every percentage.
	 */
	protected Hashtable unitHours; //key: unitname   value: (Value)
	/**
	 * Each of the four inner maps is keyed again by the same unit name, so each holds at most one
	 * entry. Below that key come employee name, then project, then occupation (slots 0 and 1) or
	 * employee name, then presence caption (slots 2 and 3).
	 */
	protected TreeMap unitsMap; //key: Unitname  value: TreeMap[4] (produktiv, unproduktiv, Abwesenheiten, sonstige Arbeitszeiten)

	/**
	 * Set to zero only here, so it grows with every classify call on this instance. It collects
	 * the same time trackings and absences as unitHours, but across all units.
	 */
	protected double totalTime = 0.0; //used for total calculations
	/**
	 * Read from the parameters in evaluate; a null bound leaves that side of the date range open
	 * in the time tracking queries.
	 */
	protected DateTime start = null;
	protected DateTime end = null;



	/**
	 * Leaves the application, the lookup tables and the package size unset; evaluate depends on
	 * the tables that the Application constructor creates.
	 */
	public ProjectControlling_Percentage_Unit() {
	}

	/**
	 * Reads the list of unproductive occupations from the "ProjectControlling" customization and
	 * creates empty lookup tables. It also fixes the query package size for this instance.
	 */
	public ProjectControlling_Percentage_Unit(Application application) {
		super(application, "ProjectControlling_Percentage_Unit");

		Projectile projectile = application.getComponentOfType(Projectile.class);
		Document config = projectile.getCustomization("ProjectControlling");
		if (config != null) {
			if (config.hasValue("UnproductiveOccupations")) {
				unproductiveOccupations = config.collectionValue("UnproductiveOccupations");
			}
		}

		jobForTimeTracking = new Hashtable();
		occupationForTimeTracking = new Hashtable();
		employeeForTimeTracking = new Hashtable();
		projectLookUp = new Hashtable();
		unitMembersMap = new TreeMap();
		unitMembership = new Hashtable();
		unitHours = new Hashtable();
		unitsMap = new TreeMap();
		maxPackageSize = projectile.getMaxQueryExpressions();
	}

	/**
	 * Writes a bold title, a spacer, the "default" worksheet and the parameter summary, in that
	 * order.
	 */
	public void format(DocumentWriter output) {
		Text title = new Text(getTitle());
		title.setBold(true);
		output.add(title);
		output.add(new DocumentWriter.Space());
		ChartUtils.addWorksheet(this, output, null, "default");
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	/**
	 * Loads all source data, fills the lookup tables and sums through the classify methods, then
	 * defines the columns and writes the rows in calculate. It always returns true.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		
		// The filter returns source collections keyed by document type. Any of "Project", "Job",
		// "Unit", "Employee" and "WorkingTime" that is missing from the map is replaced below by a
		// query for all documents of that type.
		ChartInputDataFilter filter = new ChartInputDataFilter(application, new ProjectControlling_Percentage_Project_Filter(application),
                application.fullname("./" + "config/charts/ProjectControlling_Percentage_Unit.xml"));
		spreadSheet.setWorksheetProperty("BORDER","1");
		Map data = filter.getSourceData(parameters);

		//Inputdata holen
		ValueList inputData = parameters.collectionValue("Inputdata");
		// Stored in fields, and the time tracking loop below reads them; either may be null.
		start = parameters.dateTimeValue("Start");
		end = parameters.dateTimeValue("End");
		Hashtable documents = new Hashtable();
		// Collection Dokumente nach Dokumententyp sortieren
		for(int i=0; i<inputData.size(); i++) {
			DocumentLink link = inputData.get(i).documentLinkValue();
			CollectionDocument typeCollection = (CollectionDocument) documents.get(link.getType());
			// Wenn es die Collection nicht gibt, erstellen
			if(typeCollection==null) {
				typeCollection = new CollectionDocument(application,"",false);
				documents.put(link.getType(), typeCollection);
			}
			typeCollection.addDocumentLink(link);
		}
		// Projects come from the filter map, or else from a query that loads every project.
		CollectionDocument projects = (CollectionDocument)data.get("Project");
		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			projects = application.performQuery(q);
		}

		CollectionDocument jobs = (CollectionDocument)data.get("Job");
		// Nur wenn keine Documente für Job übergeben werden, folgende Query ausführen.
		if (jobs == null) {
			Query q = new Query();
			q.setDocumentType("Job");
			jobs = application.performQuery(q);
			// The queried jobs go through filterJobs only when the filter supplied projects. Jobs
			// supplied directly by the filter are used as given.
			if (data.get("Project") != null)
				jobs = ProjectControlling_Percentage_Employee.filterJobs(application, jobs, "Project", projects);
		}
		// Must run before classifyTimeTracking, which drops any booking whose job has no entry
		// here.
		projectLookUp = getProjectsForJobs(jobs);

		//Gruppen (Stellen) ermitteln, in denen die Leute arbeiten
		CollectionDocument units = (CollectionDocument)data.get("Unit");
		if (units == null) {
			Query q = new Query();
			q.setDocumentType("Unit");
			units = application.performQuery(q);
		}
		//Mitarbeiter ermitteln
		CollectionDocument employees = (CollectionDocument)data.get("Employee");
		if (employees == null) {
			Query q = new Query();
			q.setDocumentType("Employee");
			employees = application.performQuery(q);
		}
		// Must run before both classify methods, because they look up each employee's unit in
		// unitMembersMap.
		groupEmployees(units,employees);


		//Erstellung der Querys
		//QueryPackages -> besteht aus jeweils "Job Is = x" liste bis anzahl von mAxqueryexpressions des Servers
		// ------------------------------------------------------------
		Vector queryPackages = new Vector();
		Vector actualQueryPackage = new Vector();

		// Each job adds one "Job = link" condition, and a full package is combined into one
		// expression. For example, with maxPackageSize 3 and 7 jobs this yields two combined
		// packages of 3 and a single leftover condition. If maxPackageSize is 0 or negative, the
		// size check never matches and all jobs end up in the leftover package.
		for (int jobID = 0; jobID < jobs.getDocumentCount(); jobID++) {
			Document job = jobs.getDocument(jobID);
			actualQueryPackage.addElement(Query.exp("Job", "=", new Value(job.createDocumentLink())));
			if (actualQueryPackage.size() == maxPackageSize) {
				// The array is sized to maxPackageSize because the package holds exactly that many
				// conditions at this point.
				QueryExpression[] expressionArray = new QueryExpression[maxPackageSize];
				for (int i = 0; i < maxPackageSize; i++) {
					expressionArray[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}
				queryPackages.addElement(new QueryExpression(false, expressionArray));
				actualQueryPackage = new Vector();
			}
		}
		// Handles the remainder after the last full package; with zero jobs nothing is left, no
		// package exists and no time trackings are loaded.
		if (actualQueryPackage.size() != 0) {

			// A single leftover condition is added as it is, without wrapping it in a combined
			// expression.
			if (actualQueryPackage.size() == 1) {
				queryPackages.addElement(actualQueryPackage.elementAt(0));
			} else {
				QueryExpression[] expressionArray = new QueryExpression[actualQueryPackage.size()];
				for (int i = 0; i < actualQueryPackage.size(); i++) {
					expressionArray[i] = (QueryExpression) actualQueryPackage.elementAt(i);
				}
				queryPackages.addElement(new QueryExpression(false, expressionArray));
			}
		}

		//Für jedes vorhandene Package wird nun eine Query erstellt
		//-----------------------------------------------------------------
		for (int i = 0; i < queryPackages.size(); i++) {
			// One query per package, so the number of round trips is the job count divided by
			// maxPackageSize, rounded up. All packages share the same date bounds.
			Query q = new Query();
			q.setDocumentType(DocumentType.TIME_TRACKING_DONE);
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			// The date bounds are inclusive on both ends and are added only when set.
			if (start != null) {
				q.add(Query.exp("Date", ">=", new Value(start)));
			}
			if (end != null) {
				q.add(Query.exp("Date", "<=", new Value(end)));
			}
			q.add((QueryExpression) queryPackages.elementAt(i));

			// Every package's results go into the same shared maps, so bookings from different
			// packages add up under the same unit, employee, project and occupation.
			classifyTimeTracking(application.performQuery(q));
		}
		
		
		//Arbeitszeiten (WorkingTime) holen
		CollectionDocument workingTimes = (CollectionDocument)data.get("WorkingTime");
		// Only the query built here leaves out present, planned present and all preliminary types.
		// Working times supplied by the filter are used as given, and classifyWorkingTimes skips
		// preliminary and scheduled entries either way.
		if (workingTimes == null) {
			Query q = new Query();
			q.setDocumentType("WorkingTime");
			q.add(Query.exp("Presence", "!=",new Value(WorkingTimeType.PRESENT.toString())));
			q.add(Query.exp("Presence", "!=",new Value(WorkingTimeType.PRESENT_PLANNED.toString())));
			//Antragswerte werden nicht bei den Abwesenheiten berücksichtigt
			List preliminaryAbsences = WorkingTimeType.getAllPreliminary();
			Iterator iterator = preliminaryAbsences.iterator();
			while(iterator.hasNext()){
				WorkingTimeType type = (WorkingTimeType)iterator.next();
				q.add(Query.exp("Presence", "!=",new Value(type.toString())));
			}
			workingTimes = application.performQuery(q);
		}
		classifyWorkingTimes(workingTimes);
		
		//Als nächsten Schritt die ersten SpreadSheet-Spalten anlegen
		//--------------------------------------------------------------------
		
		int column = 0;
		// The same sheet name that format passes to addWorksheet.
		String worksheetName = "default";

		// The Job template only supplies the value formats; the first argument of each addColumn
		// is the field name that calculate later writes through setFieldValue. Columns get their
		// positions 0 to 6 in the order of these calls.
		DocumentTemplate jobTemplate = application.getTemplate("Job");
		addColumn(worksheetName, column++, "Unit", new TemplateBasedValueFormat());
		addColumn(worksheetName, column++,"TypeTime", new TemplateBasedValueFormat());
		addColumn(worksheetName, column++, "Employee", new TemplateBasedValueFormat(jobTemplate, "Employee"));
		addColumn(worksheetName, column++, "Project", new TemplateBasedValueFormat(jobTemplate , "Project"));
		addColumn(worksheetName, column++, "Occupation", new TemplateBasedValueFormat(jobTemplate , "Occupation"));
		addColumn(worksheetName, column++, "Duration", new TemplateBasedValueFormat(jobTemplate , "EstimatedTime"));
		addColumn(worksheetName, column++, "%", new TemplateBasedValueFormat(jobTemplate , "State"));

		// Headers are generated before calculate, which starts writing below the current last row.
		generateColumnHeaders();
		calculate();

		return true;
	}



	/**
	 * Writes the rows from unitsMap, one block per unit in sorted name order. Each block has a
	 * unit row, then up to four sections marked "1" to "4" in the TypeTime column for productive,
	 * unproductive, absence and other times. Totals are written back into rows reserved before
	 * their detail rows.
	 */
	protected void calculate(){
		Cell c;
		// Starts one row below the last used row, so the header rows are not overwritten.
		int row = spreadSheet.getMaxY() + 1;
		// A grand total row appears only when more than one unit key exists, and it shows
		// totalTime without a percentage.
		if(unitsMap.size() > 1){
			setFieldValue("Unit", row, application.getCaption("Document", "Total"));
			c = new Cell(totalTime);
			c.setProperty("FONT.STYLE", "BOLD");
			c.setProperty("PRECISION", "2");
			c.setProperty("ALIGN", "RIGHT");
			setFieldValue("Duration", row, c);
			row++;			
		}

		Iterator iteratorTop = unitsMap.keySet().iterator();
		while(iteratorTop.hasNext()){
			String unitNameTop = (String)iteratorTop.next();
			// Slots follow the order set by the classify methods: 0 productive, 1 unproductive, 2
			// absences, 3 other working times.
			TreeMap[] map = (TreeMap[])unitsMap.get(unitNameTop);
			TreeMap units4EmployeesWithProductiveOccupations = map[0];
			TreeMap units4EmployeesWithUnproductiveOccupations = map[1];
			TreeMap unitAbsencesMap = map[2];
			TreeMap unitWorkingTimesMiscMap = map[3];

			c = new Cell(unitNameTop);
			c.setProperty("PAGEBREAK","1");
			setFieldValue("Unit", row, c);
			// Remembers the unit's row so that its duration and percentage can be filled in after
			// all four sections are written.
			int unitRow = row;
			// Stays 0 when the unit has no summed hours; every percentage in this block then falls
			// back to 100.
			double unitSum = 0.0;
			if(unitHours.containsKey(unitNameTop)){
				unitSum = ((Value)unitHours.get(unitNameTop)).doubleValue();
			}
			row++;
			// The inner map holds only this unit's own name as its key, so this loop runs at most
			// once.
			Iterator iterator = units4EmployeesWithProductiveOccupations.keySet().iterator();
			while(iterator.hasNext()){

				String unitName = (String)iterator.next();
				if(unitHours.containsKey(unitName)){
					Value value = (Value)unitHours.get(unitName);
					unitSum = value.doubleValue();
				}				
				setFieldValue("TypeTime", row, "1");
				row++;

				TreeMap membersMap = (TreeMap)units4EmployeesWithProductiveOccupations.get(unitName);

				Iterator iteratorMember = membersMap.keySet().iterator();
				while(iteratorMember.hasNext()){

					String memberName = (String)iteratorMember.next();
					setFieldValue("Employee", row, memberName);
					// Reserves the employee row; the employee's total is written into it after all
					// of that employee's projects.
					int employeeRow = row;
					double employeeSum = 0;
					row ++;

					TreeMap projectsMap = (TreeMap)membersMap.get(memberName);
					
					Iterator iteratorProject = projectsMap.keySet().iterator();
					while(iteratorProject.hasNext()){
						
						String projectName = (String)iteratorProject.next();
						setFieldValue("Project", row , projectName);
						int projectRow = row;
						double projectSum = 0.0;						
						row ++;

						TreeMap occupations = (TreeMap)projectsMap.get(projectName);

						Iterator iteratorOccupation = occupations.keySet().iterator();
						while(iteratorOccupation.hasNext()){

							String occupationName = (String)iteratorOccupation.next();
							Value val = (Value)occupations.get(occupationName);

							double time = val.doubleValue();
							employeeSum = employeeSum + time;
							projectSum = projectSum + time;

							setFieldValue("Occupation", row, occupationName);
							setFieldValue("Duration", row, Value.create(time));
							// Percent of the unit's hours, for example 10 booked hours out of a
							// unitSum of 40 give 25. Without a positive unitSum it defaults to
							// 100.
							double percent = 100;
							if(unitSum > 0){
								percent = time*100.0/unitSum;
							}
							setFieldValue("%", row, Value.create(percent));
							row++;
						}
						// Written back into the reserved project row after all of its occupations
						// have been summed.
						c = new Cell(projectSum);
						c.setProperty("FONT.STYLE", "BOLD");
						setFieldValue("Duration", projectRow, c);
						double percentproject = 100;
						if(unitSum > 0){
							percentproject = projectSum*100.0/unitSum;
						}
						c = new Cell(percentproject);
						c.setProperty("FONT.STYLE", "BOLD");
						setFieldValue("%", projectRow, c);
						// Leaves one empty row after each project block.
						row ++;
					}

					c = new Cell(employeeSum);
					c.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Duration", employeeRow, c);
					double percentEmployee = 100;
					if(unitSum > 0){
						percentEmployee = employeeSum*100.0/unitSum;
					}
					c = new Cell(percentEmployee);
					c.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("%", employeeRow, c);
					row++;
				}
			}


			// Same layout as the productive section, marked "2".
			Iterator unproductiveIterator = units4EmployeesWithUnproductiveOccupations.keySet().iterator();
			while(unproductiveIterator.hasNext()){
				String unitName = (String)unproductiveIterator.next();
				setFieldValue("TypeTime", row, "2");
				row++;

				TreeMap membersMap = (TreeMap)units4EmployeesWithUnproductiveOccupations.get(unitName);
				Iterator iteratorMember = membersMap.keySet().iterator();
				while(iteratorMember.hasNext()){

					String memberName = (String)iteratorMember.next();
					setFieldValue("Employee", row, memberName);
					int employeeRow = row;
					double employeeSum = 0;
					row ++;

					TreeMap projectsMap = (TreeMap)membersMap.get(memberName);
					Iterator iteratorProject = projectsMap.keySet().iterator();
					while(iteratorProject.hasNext()){
						
						String projectName = (String)iteratorProject.next();
						setFieldValue("Project", row, projectName);
						int projectRow = row;
						double projectSum = 0.0;
						row ++;

						TreeMap occupations = (TreeMap)projectsMap.get(projectName);
						
						Iterator iteratorOccupation = occupations.keySet().iterator();
						while(iteratorOccupation.hasNext()){

							String occupationName = (String)iteratorOccupation.next();
							Value val = (Value)occupations.get(occupationName);

							double time = val.doubleValue();
							employeeSum += time;
							projectSum += time;

							setFieldValue("Occupation", row, occupationName);
							setFieldValue("Duration", row, Value.create(time));
							double percent = 100.0;
							if(unitSum > 0){
								percent = time*100.0/unitSum;
							}
							setFieldValue("%", row, Value.create(percent));
							row++;
						}
						c = new Cell(projectSum);
						c.setProperty("FONT.STYLE", "BOLD");
						setFieldValue("Duration", projectRow, c);
						double percentproject = 100;
						if(unitSum > 0){
							percentproject = projectSum*100.0/unitSum;
						}
						c = new Cell(percentproject);
						c.setProperty("FONT.STYLE", "BOLD");
						setFieldValue("%", projectRow, c);
						// The employee total is rewritten after each project with the running sum,
						// so the last write holds the sum over all of that employee's projects.
						c = new Cell(employeeSum);
						c.setProperty("FONT.STYLE", "BOLD");
						setFieldValue("Duration", employeeRow, c);
						double percentEmployee = 100.0;
						if(unitSum > 0.0){
							percentEmployee = employeeSum*100.0/unitSum;
						}
						c = new Cell(percentEmployee);
						c.setProperty("FONT.STYLE", "BOLD");
						setFieldValue("%", employeeRow, c);
					}				
				}
			}


			// Absence section, marked "3". Entries are grouped by presence caption only, and the
			// caption fills both the Project and the Occupation column.
			Iterator iteratorWork = unitAbsencesMap.keySet().iterator();
			while(iteratorWork.hasNext()){
				String unitName = (String)iteratorWork.next();
				setFieldValue("TypeTime", row, "3");
				row++;

				TreeMap membersMap = (TreeMap)unitAbsencesMap.get(unitName);
				Iterator iteratorMember = membersMap.keySet().iterator();
				while(iteratorMember.hasNext()){

					String memberName = (String)iteratorMember.next();
					setFieldValue("Employee", row, memberName);
					int employeeRow = row;
					double employeeSum = 0.0;
					row ++;

					TreeMap presenceMap = (TreeMap)membersMap.get(memberName);

					Iterator iteratorPresence = presenceMap.keySet().iterator();
					while(iteratorPresence.hasNext()){
						String presenceName = (String)iteratorPresence.next();
						Value val = (Value)presenceMap.get(presenceName);
						// These durations are part of unitSum, so the percentages are shares of
						// the same base that the bookings use.
						double time = val.doubleValue();

						employeeSum = employeeSum + time;
						setFieldValue("Project", row, presenceName);
						setFieldValue("Occupation", row, presenceName);
						setFieldValue("Duration", row, Value.create(time));
						double percent = 100;
						if(unitSum > 0){
							percent = time*100.0/unitSum;
						}
						setFieldValue("%", row, Value.create(percent));
						row++;
					}
					c = new Cell(employeeSum);
					c.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Duration", employeeRow, c);
					double percentEmployee = 100;
					if(unitSum > 0){
						percentEmployee = employeeSum*100.0/unitSum;
					}
					c = new Cell(percentEmployee);
					c.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("%", employeeRow, c);
				}
			}

			// Section "4" holds working times that are neither absences nor bookings. Their hours
			// are not in unitSum, so each row and each employee total shows 0 percent.
			Iterator miscIterator = unitWorkingTimesMiscMap.keySet().iterator();
			while(miscIterator.hasNext()){			
				String unitName = (String)miscIterator.next();
				setFieldValue("TypeTime", row, "4");
				row++;

				TreeMap membersMap = (TreeMap)unitWorkingTimesMiscMap.get(unitName);				
				Iterator iteratorMember = membersMap.keySet().iterator();
				while(iteratorMember.hasNext()){

					String memberName = (String)iteratorMember.next();
					setFieldValue("Employee", row, memberName);
					int employeeRow = row;
					double employeeSum = 0;
					row ++;

					TreeMap presenceMap = (TreeMap)membersMap.get(memberName);

					Iterator iteratorPresence = presenceMap.keySet().iterator();
					while(iteratorPresence.hasNext()){
						String presenceName = (String)iteratorPresence.next();
						Value val = (Value)presenceMap.get(presenceName);
						double time = val.doubleValue();

						employeeSum = employeeSum + time;
						setFieldValue("Project", row, presenceName);
						setFieldValue("Duration", row, Value.create(time));
						setFieldValue("%", row, Value.create(0.0));
						row++;
					}
					c = new Cell(employeeSum);
					c.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("Duration", employeeRow, c);
					c = new Cell(0.0);
					c.setProperty("FONT.STYLE", "BOLD");
					setFieldValue("%", employeeRow, c);
				}
			}


			// The unit row shows the unit's summed hours with a fixed 100 percent, however the
			// sections below add up.
			c = new Cell(unitSum);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("Duration", unitRow, c);
			double percentunit = 100;
			c = new Cell(percentunit);
			c.setProperty("FONT.STYLE", "BOLD");
			setFieldValue("%", unitRow, c);
			row++;
		}
	}

	/**
	 * Reads the booking's "Time" value as a double; classifyTimeTracking ignores bookings where
	 * this is 0 or less.
	 */
	protected double getTime(Document timeTracking) {
		return timeTracking.getValue("Time").doubleValue();
	}


	/**
	 * Returns the occupation of the booking's job, taken from the cache keyed by the first key of
	 * the job link. On a cache miss it resolves the job through getJob and loads its Occupation
	 * link. Lookup errors are handled by the application and give null.
	 */
	protected Document getOccupation(Document timeTracking) {
		Document occupation = null;
		String jobKey = null;
		try {
			// A failed key lookup is only logged and leaves jobKey null.
			jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}
		if (occupationForTimeTracking.containsKey(jobKey)) {
			occupation = (Document)occupationForTimeTracking.get(jobKey);
		} else {
			Value temp = null;
			Document job = null;
			// Job
			job = getJob(timeTracking);
			// Occupation
			if (job != null) {
				temp = job.getValue("Occupation");
			}

			if (temp != null && !temp.isNull()) {
				try {
					occupation = application.getDocument(temp.documentLinkValue());
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				// Only a found occupation is cached, so a job without an occupation is looked up
				// again for each of its bookings.
				if (occupation != null) {
					occupationForTimeTracking.put(jobKey, occupation);
				}
			}
		}
		return occupation;
	}

	/**
	 * Returns the job the booking links to, cached per job key; a failed followLink is logged and
	 * leaves the result null.
	 */
	protected Document getJob(Document timeTracking) {
		Document job = null;
		String jobKey = null;
		try {
			jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}
		if (jobForTimeTracking.containsKey(jobKey)) {
			job = (Document)jobForTimeTracking.get(jobKey);
		} else {
			// Job
			try {
				job = timeTracking.followLink("Job", false);
			} catch (Exception ex) {
				application.log(ex);
			}
			jobForTimeTracking.put(jobKey, job);
		}
		return job;
	}

	/**
	 * Returns the employee of the booking's job, cached per job key. It follows the job link
	 * itself instead of going through getJob, so this lookup does not use the job cache.
	 */
	protected Document getEmployee(Document timeTracking) {
		Document employee = null;
		String jobKey = null;
		try {
			jobKey = Links.getFirstKey(application, timeTracking.documentLinkValue("Job"));
		} catch (DataNotFoundException ex) {
			application.log(ex);
		}
		if (employeeForTimeTracking.containsKey(jobKey)) {
			employee = (Document)employeeForTimeTracking.get(jobKey);
		} else {
			Value temp = null;
			Document job = null;
			// Job
			try {
				job = timeTracking.followLink("Job", false);
			} catch (Exception ex) {
				application.log(ex);
			}
			if (job != null) {
				temp = job.getValue("Employee");
			}

			if (temp != null && !temp.isNull()) {
				try {
					employee = application.getDocument(temp.documentLinkValue());
				} catch (AccessException ex) {
					application.handleException(ex);
				} catch (DataNotFoundException ex) {
					application.handleException(ex);
				}
				if (employee != null) {
					employeeForTimeTracking.put(jobKey, employee);
				}
			}
		}

		return employee;
	}


	/**
	 * Produces no image; the chart output is the worksheet that format writes.
	 */
	public void createImage(SpreadSheet sheet, String filename, int width, int rowHeight, int textHeight) {
	}


	/**
	 * Maps each job's "Job" string to its project document. Jobs without a Project link are
	 * skipped, and load failures are logged and skipped.
	 */
	private Hashtable getProjectsForJobs(CollectionDocument jobs) {
		Hashtable projects = new Hashtable();

		for (int i = 0; i < jobs.getDocumentCount(); i++) {
			Document job = jobs.getDocument(i);

			// Job in Projekt enthalten? Dann übernehmen!
			DocumentLink projectLink = job.documentLinkValue("Project");
			if (projectLink != null) {
				// Access control is switched off on the link before loading, so the project is
				// loaded through a link without access checks.
				projectLink.setAccessControl(false);
				try {
					Document project = application.getDocument(projectLink);
					projects.put(job.stringValue("Job"),project);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		return projects;
	}


	/**
	 * Adds each booking's time to the shared sums. A booking counts only when occupation,
	 * employee, job and project all resolve and its time is positive. Counted time goes into
	 * totalTime and unitHours and into either the productive or the unproductive tree of the
	 * employee's unit.
	 */
	protected void classifyTimeTracking(CollectionDocument timeTrackings) {

		for (int ttIndex = 0; ttIndex < timeTrackings.getDocumentCount(); ttIndex ++) {
			Value ttValue = timeTrackings.getCollection().get(ttIndex);
			Document timeTracking = null;
			try {
				timeTracking= application.getDocument(ttValue.documentLinkValue());
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if(timeTracking != null){
				Document occupation = null;
				Document employee = null;
				Document job = null;
				Document project = null;

				occupation = getOccupation(timeTracking);

				employee = getEmployee(timeTracking);

				job = getJob(timeTracking);

				if (job != null) {
					project = (Document)projectLookUp.get(job.stringValue("Job"));
				}

				// The project label combines the project's "Project" and "Description" values with
				// a space; it is the project key in the nested maps and the text shown in the
				// sheet.
				String projectName = "";
				if (project != null) {
					projectName = project.stringValue("Project")+ " " +project.stringValue("Description");
				}

				String employeeName = "";
				if(employee != null){
					employeeName = employee.getDisplayName(false);
				}
				double time = getTime(timeTracking);

				if (occupation!= null && employee != null && job != null && project != null && time > 0) {
					totalTime = totalTime + time;
					// The unit is looked up by display name. Employees absent from unitMembersMap
					// fall under the "no unit membership" caption, the same text groupEmployees
					// uses.
					String unitName = (String) unitMembersMap.get(employeeName);
					if (unitName == null) {
						unitName= application.getCaption("Application", "no unit membership");
					}

					//Arbeitszeiten pro Unit aufsummieren
					if (!unitHours.containsKey(unitName)) {
						unitHours.put(unitName, new Value(time));
					} else {
						double unitTimeSum = ((Value) unitHours.get(unitName)).doubleValue();
						unitTimeSum = unitTimeSum + time;
						unitHours.put(unitName, new Value(unitTimeSum));
					}

					TreeMap units4EmployeesWithProductiveOccupations;
					TreeMap units4EmployeesWithUnproductiveOccupations;

					// The first booking or working time of a unit creates all four slot maps at
					// once, so calculate can always read every slot of an existing entry.
					if(!unitsMap.containsKey(unitName)){
						units4EmployeesWithProductiveOccupations = new TreeMap();
						units4EmployeesWithUnproductiveOccupations = new TreeMap();
						TreeMap map[] = new TreeMap[4];
						map[0] = units4EmployeesWithProductiveOccupations;
						map[1] = units4EmployeesWithUnproductiveOccupations;
						map[2] = new TreeMap();
						map[3] = new TreeMap();
						unitsMap.put(unitName, map);
					}else{
						TreeMap[] map = (TreeMap[])unitsMap.get(unitName);
						units4EmployeesWithProductiveOccupations = map[0];
						units4EmployeesWithUnproductiveOccupations = map[1];
					}

					String employeeKey = employee.getDisplayName(false);

					//Check ob productive or unproductive occupation

					int index = unproductiveOccupations != null ? unproductiveOccupations.find(new Value(new DocumentLink(occupation))) : -1;
					if(index != -1){
						//unproduktive Occupation	
						if(!units4EmployeesWithUnproductiveOccupations.containsKey(unitName)){
							//Unit nicht drin
							TreeMap occupations = new TreeMap();
							// Creates the missing levels down to the occupation. Repeated bookings
							// on the same unit, employee, project and occupation are summed, for
							// example 2.5 and 1.5 hours give one entry of 4.0.
							occupations.put(occupation.stringValue("Occupation"),new Value(time));
							TreeMap projects = new TreeMap();
							projects.put(projectName, occupations);
							TreeMap members = new TreeMap();
							members.put(employeeKey, projects);
							units4EmployeesWithUnproductiveOccupations.put(unitName, members);
						}else {
							TreeMap members = (TreeMap)units4EmployeesWithUnproductiveOccupations.get(unitName);

							if(!members.containsKey(employeeKey)){
								//Mitarbeiter nicht drin
								TreeMap occupations = new TreeMap();
								occupations.put(occupation.stringValue("Occupation"),new Value(time));
								TreeMap projects = new TreeMap();
								projects.put(projectName, occupations);
								members.put(employeeKey, projects);
							} else {
								TreeMap projects = (TreeMap)members.get(employeeKey);

								if(!projects.containsKey(projectName)){
									//Projekt ist nicht drin
									TreeMap occupations = new TreeMap();
									occupations.put(occupation.stringValue("Occupation"),new Value(time));
									projects.put(projectName, occupations);
									members.put(employeeKey, projects);
								}else {
									//Vergleich occupations in occupationsList
									TreeMap occupations = (TreeMap) projects.get(projectName);
									if(!occupations.containsKey(occupation.stringValue("Occupation"))){
										//occupation nicht bekannt
										occupations.put(occupation.stringValue("Occupation"), new Value(time));
									}else{
										//occupation getroffen,arbeitszeit muss hinzugefügt werden
										Value v = (Value)occupations.get(occupation.stringValue("Occupation"));
										double sum = v.doubleValue();
										sum = sum + time;
										//remove function um objecte zu aktualisieren
										occupations.remove(occupation.stringValue("Occupation"));
										occupations.put(occupation.stringValue("Occupation"), new Value(sum));
									}
								}
							}
						}
					}else {
						//produktive occupation
						if(!units4EmployeesWithProductiveOccupations.containsKey(unitName)){
							//Unit nicht drin
							TreeMap occupations = new TreeMap();
							occupations.put(occupation.stringValue("Occupation"), new Value(time));
							TreeMap projects = new TreeMap();
							projects.put(projectName, occupations);
							TreeMap members = new TreeMap();
							members.put(employeeKey, projects);
							units4EmployeesWithProductiveOccupations.put(unitName, members);
						}else{							
							TreeMap members = (TreeMap)units4EmployeesWithProductiveOccupations.get(unitName);

							if(!members.containsKey(employeeKey)){
								//Mitarbeiter nicht drin
								TreeMap occupations = new TreeMap();
								occupations.put(occupation.stringValue("Occupation"),new Value(time));
								TreeMap projects = new TreeMap();
								projects.put(projectName, occupations);
								members.put(employeeKey, projects);
							}else{
								TreeMap projects = (TreeMap)members.get(employeeKey);

								if(!projects.containsKey(projectName)){
									//Projekt nicht drin
									TreeMap occupations = new TreeMap();
									occupations.put(occupation.stringValue("Occupation"), new Value(time));
									projects.put(projectName, occupations);
									members.put(employeeKey, projects);
								}else{
									//Vergleich occupation in der occupationsList
									TreeMap occupations = (TreeMap) projects.get(projectName);									

									if(!occupations.containsKey(occupation.stringValue("Occupation"))){
										//occupation nicht bekannt
										occupations.put(occupation.stringValue("Occupation"), new Value(time));
									}else{
										//occupation getroffen,arbeitszeit muss hinzugefügt werden
										Value v = (Value)occupations.get(occupation.stringValue("Occupation"));
										double sum = v.doubleValue();
										sum = sum + time;
										//remove function um objecte zu aktualisieren
										occupations.remove(occupation.stringValue("Occupation"));
										occupations.put(occupation.stringValue("Occupation"), new Value(sum));
									}
								}
							}
						}
					}					
				}
			}
		}
	}

	/**
	 * Sorts approved working times of known employees into absences or other times by their
	 * presence caption. Entries that are preliminary or scheduled are skipped. If forName throws
	 * ClassNotFoundException, the entry is only logged and still processed.
	 */
	protected void classifyWorkingTimes(CollectionDocument workingTimes) {

		for (int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex ++) {
			Value ttValue = workingTimes.getCollection().get(wtIndex);
			Document workingTime = null;
			try {
				workingTime= application.getDocument(ttValue.documentLinkValue());
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
			if(workingTime != null){
				Document employee = null;
				String presence = null;
				String absenceName = null;
				if(!workingTime.getValue("Presence").isNull()){
					presence = workingTime.stringValue("Presence");
					// The caption of the presence value is the key in the nested maps and the text
					// shown in the sheet; it stays null when Presence is empty.
					absenceName = application.getCaption("Value.Presence",presence);
				}
				try{
					//actual working times should be filtered by the query
					WorkingTimeType workingTimeType = WorkingTimeType.forName(presence);
					if(workingTimeType.isPreliminary()||workingTimeType.isScheduled()){
						//ignore entries which are still waiting for approval or only scheduled
						continue;
					}
				}catch(ClassNotFoundException ex){
					application.log(ex);
				}
				employee = employeeFromWorkingTime(workingTime);
				String employeeName = null;
				if(employee != null){
					employeeName = employee.getDisplayName(false);
				}
				boolean isAbsent = true;
				// Only "Holyday" and "Sickness" count as absences; a null presence also leaves
				// isAbsent true.
				if(presence != null && !presence.equals("Holyday") && !presence.equals("Sickness")){
					isAbsent = false;
				}

				double time = workingTime.doubleValue("Duration");
				//keine Klassifizierung der Abwesenheiten nach Typ, somit erstmal Gesamtfehlzeit. Sprich Krankheit, und Urlaub unter einem Titel ist egal
				if(isAbsent){
					// Added before the employee, caption and positive duration are checked, so
					// totalTime also counts absence entries that are dropped below.
					totalTime = totalTime + time;
				}
				if (absenceName != null && employeeName != null && time > 0) {
					String unitName = (String) unitMembersMap.get(employeeName);
					if (unitName == null) {
						unitName= application.getCaption("Application", "no unit membership");
					}

					//Nur Abwesenheitszeiten werden zu den Stunden der Unit hinzugerechnet
					if(isAbsent){
						if (!unitHours.containsKey(unitName)) {
							unitHours.put(unitName, new Value(time));
						} else {
							double unitTimeSum = ((Value) unitHours.get(unitName)).doubleValue();
							unitTimeSum = unitTimeSum + time;
							unitHours.put(unitName, new Value(unitTimeSum));
						}
					}

					TreeMap absences;
					TreeMap workingTimesMisc;

					// Builds the same four-slot array as classifyTimeTracking, so whichever
					// classifier meets a unit first creates its entry.
					if(!unitsMap.containsKey(unitName)){
						absences = new TreeMap();
						workingTimesMisc = new TreeMap();
						TreeMap map[] = new TreeMap[4];
						map[0] = new TreeMap();
						map[1] = new TreeMap();
						map[2] = absences;
						map[3] = workingTimesMisc;
						unitsMap.put(unitName, map);
					}else{
						TreeMap[] map = (TreeMap[])unitsMap.get(unitName);
						absences = map[2];
						workingTimesMisc = map[3];
					}

					//Check ob absence or unknown
					if(isAbsent){
						if(!absences.containsKey(unitName)){
							TreeMap members = new TreeMap();
							absences.put(unitName, members);
						}
						TreeMap members= (TreeMap)absences.get(unitName);
						if(!members.containsKey(employeeName)){
							//Mitarbeiter nicht drin
							TreeMap presences = new TreeMap();
							members.put(employeeName, presences);
						}
						TreeMap presences= (TreeMap)members.get(employeeName);

						// Durations with the same caption for the same employee are summed, for
						// example 8.0 and 4.0 hours of one absence caption give 12.0.
						if(!presences.containsKey(absenceName)){
							presences.put(absenceName, new Value(time));
						}else{
							Value v = (Value)presences.get(absenceName);
							double sum = v.doubleValue();
							sum = sum + time;
							presences.put(absenceName, new Value(sum));
						}
																				
					}else{
						if(!workingTimesMisc.containsKey(unitName)){
							TreeMap members = new TreeMap();
							workingTimesMisc.put(unitName, members);
						}
						TreeMap members= (TreeMap)workingTimesMisc.get(unitName);
						if(!members.containsKey(employeeName)){
							//Mitarbeiter nicht drin
							TreeMap presences = new TreeMap();
							members.put(employeeName, presences);
						}
						TreeMap presences= (TreeMap)members.get(employeeName);

						if(!presences.containsKey(absenceName)){
							presences.put(absenceName, new Value(time));
						}else{
							Value v = (Value)presences.get(absenceName);
							double sum = v.doubleValue();
							sum = sum + time;
							presences.put(absenceName, new Value(sum));
						}											
					}
				}
			}
		}
	}


	/**
	 * Decides one unit key per employee display name. It fills unitMembersMap (name to unit key)
	 * and unitMembership (unit key to a Vector of names). Units' members are collected first, then
	 * employees that no unit lists are added with no unit.
	 */
	protected void groupEmployees(CollectionDocument units,CollectionDocument employees){
		Hashtable employeeMap = new Hashtable();		
		String noUnit = application.getCaption("Application", "no unit membership");
		String severalUnits = application.getCaption("Application", "multiple unit memberships");

		//Ermittelt welche Mitarbeiter in welchen Abteilungen arbeiten und baut Hashtable auf
		//de Hashtable hat als key employeename und value Vector of unit Documents
		for (int unitIndex = 0 ; unitIndex < units.getDocumentCount(); unitIndex ++) {
			Document unit = null;
			unit = units.getDocument(unitIndex);
			if(unit != null){
				Unit unitUtil = new Unit(unit);
				// The member list comes from the Unit helper for each unit document; an employee
				// listed by two units collects both unit documents in their Vector.
				CollectionDocument members = unitUtil.getMembers(true);
				for(int memberIndex = 0; memberIndex < members.getDocumentCount(); memberIndex ++){
					Document member = null;
					member = members.getDocument(memberIndex);
					String memberLink = member.getDisplayName(false);
					if(member != null){
						if(!employeeMap.containsKey(memberLink)){
							Vector employeeUnits = new Vector();
							employeeUnits.addElement(unit);
							employeeMap.put(memberLink, employeeUnits);
						}else{
							Vector employeeUnits = (Vector)employeeMap.get(memberLink);
							employeeUnits.addElement(unit);
							employeeMap.remove(memberLink);
							employeeMap.put(memberLink, employeeUnits);
						}
					}
				}
			}
		}

		//sonstige Mitarbeiter, die nicht als Member geführt werden, ohne Unit aufnehmen
		for (int employeeIndex= 0 ; employeeIndex < employees.getDocumentCount(); employeeIndex ++) {
			Document employee = employees.getDocument(employeeIndex);			
			String employeeName = employee.getDisplayName(false);
			// Employees that no unit lists get an empty Vector, which later maps them to the
			// noUnit caption.
			if(!employeeMap.containsKey(employeeName)){
				Vector employeeUnits = new Vector();
				employeeMap.put(employeeName, employeeUnits);
			}
		}

		//Hashtables anhand Evaluation aufbauen
		//diese hashtables übernehmen die zugehörigkeit der mitarbeiter unter dem namen der unit
		Enumeration employeeKeys = employeeMap.keys();
		while(employeeKeys.hasMoreElements()){
			String membersKey = (String) employeeKeys.nextElement();
			Vector employeeUnits = (Vector)employeeMap.get(membersKey);

			String unitKey = null;

			// For example, a member of two units gets the "multiple unit memberships" caption, a
			// member of one unit gets that unit's "Occupation" string, and an employee with no
			// units gets the "no unit membership" caption.
			if (employeeUnits.size() > 1) {
				//Mitglied hat mehrere units
				unitKey = severalUnits;
			} else if(employeeUnits.size() > 0) {
				//Mitglied hat nur eine Unit
				Document unit = (Document)employeeUnits.elementAt(0);
				unitKey = unit.stringValue("Occupation");
			} else if (employeeUnits.size() < 1) {
				//Mitglied, dessen Unit nicht ermittelt werden konnte
				unitKey = noUnit;
			}

			// Mitarbeiter + Abteilung bzw. Menge
			if (unitKey != null) {
				// Keeps the first key stored for a name; display names are the keys, so employees
				// sharing a name share one entry.
				if (!unitMembersMap.containsKey(membersKey)){
					//Mitarbeiter kommt noch nicht vor
					unitMembersMap.put(membersKey, unitKey);
				}

				if (!unitMembership.containsKey(unitKey)) {
					//unit mit dem keys nicht enthalten
					Vector vector = new Vector();
					vector.addElement(membersKey);
					unitMembership.put(unitKey, vector);
				} else {
					//unit enthalten
					//unit wir mit darunter hängenden mitrarbeiter ausgelesen, mitarbeiter wird hinzugefügt
					//und alte verknüfunge wird gelöscht.
					Vector vector = (Vector) unitMembership.get(unitKey);
					vector.addElement(membersKey);
					unitMembership.remove(unitKey);
					unitMembership.put(unitKey, vector);
				}
			}
		}
	}


	/**
	 * Loads the employee linked in the working time's "Employee" field; it returns null when the
	 * field is empty or the load fails.
	 */
	protected Document employeeFromWorkingTime(Document workingTime){
		Document employee = null;
		Value temp = workingTime.getValue("Employee");
		if (!temp.isNull()) {
			try {
				employee= application.getDocument(temp.documentLinkValue());
			} catch (AccessException ex) {
				application.handleException(ex);
			} catch (DataNotFoundException ex) {
				application.handleException(ex);
			}
		}
		return employee;
	}

	/**
	 * Registers this class under "ProjectChart" with the key
	 * "PerformPersonnelPercentageChart_Unit".
	 */
	@Override
	public void registerChart(){
		ChartRegistry.registerChart("ProjectChart","PerformPersonnelPercentageChart_Unit", this.getClass());
	}


}
