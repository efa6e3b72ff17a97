/*
 * Builds a spreadsheet report of employee time bookings, one worksheet per project. evaluate loads
 * the filtered projects and reads the Start/End bounds; fillReportDocuments turns each project's
 * time bits into line documents (day lines, nested subtotals and a closing total); evaluateProject
 * writes those lines into a worksheet named after the project. format later renders every
 * worksheet with a project header, so it depends on begin, end, projectDocMap and the spreadsheet
 * that evaluate filled. The constructor taking an Application registers the line document template
 * that every created line uses.
 */
package de.norvovex.charts.projectCharts;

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
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;
import de.norvovex.util.DurationFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Serves both as the chart and as a template factory: createReportSamples returns the session
 * template that createSessionTemplates registers under chartDocumentType, the same type used for
 * every line this chart creates.
 */
public class ReportEmployeeTimesAssignment extends AbstractProjectileChart implements de.norvovex.projectile.templates.ProjectileTemplateFactory {

	private static final String chartDocumentType = "ReportEmployeeTimesAssignment";
	
	/**
	 * Values written to SumSelection: day lines get SELECTION_DAY and each subtotal level gets its
	 * own value; evaluateProject shades every line whose SumSelection is missing or differs from
	 * SELECTION_DAY.
	 */
	private static final String SELECTION_DAY          = "day";
	private static final String SELECTION_NOTE         = "note";
	private static final String SELECTION_JOB          = "job";
	private static final String SELECTION_EMPLOYEE     = "employee";
	private static final String SELECTION_UNIT         = "unit";
	private static final String SELECTION_TOTAL        = "total";

	/**
	 * Caption keys looked up in the "Chart" caption category and written into NoteTime of the job,
	 * employee, unit and grand total lines.
	 */
	private static final String RESULT_JOB             = "Result job";
	private static final String RESULT_EMPLOYEE        = "Result employee";
	private static final String RESULT_UNIT            = "Result unit";
	private static final String RESULT_TOTAL           = "Result total";

	private static final String SUM_COLOR              = "#e5e5e5";
	
	// initialize parameters
	DateTime begin = null;
	/**
	 * Together with begin, the inclusive date bounds from the Start and End parameters; null
	 * leaves that side open in both the time bit and presence queries, and format prints an empty
	 * string for it.
	 */
	DateTime end = null;

	/**
	 * Links a worksheet name (the project display name) to its project so format can print the
	 * project header; recreated at the start of each evaluate.
	 */
	Map<String, Document> projectDocMap;
	
	public ReportEmployeeTimesAssignment() {
		super();
	}

	/**
	 * Builds the chart for the given application and registers the line template right away, so
	 * application.create(chartDocumentType) works during evaluate.
	 */
	public ReportEmployeeTimesAssignment(Application application) {
		super(application, chartDocumentType);
		createSessionTemplates(application);
	}

	@Override
	public void createGlobalTemplates() {
	}
	
	
	@Override
	public boolean evaluate(Document parameters, ChartResult result) throws DataNotFoundException {
		// Reset per evaluation so format only sees the projects of this run.
		projectDocMap = new HashMap();
		

		ChartInputDataFilter filter = new ChartInputDataFilter(application, new OrderbookChartFilter(application), application.fullname("./config/charts/ProjectChart.xml"));
		Map<String, CollectionDocument> data = filter.getSourceData(parameters, false);

		// Without a "Project" entry an empty collection is used, so fillReportDocuments returns an
		// empty array and no worksheet is written.
		CollectionDocument projects = data.get("Project");
		if (projects == null) {
			projects = new CollectionDocument(application);
		}
		// The bounds are only overwritten when the parameter is set.
		if (!parameters.getValue("Start").isNull()) {
			begin = parameters.dateValue("Start");
		}

		if (!parameters.getValue("End").isNull()) {
			end = parameters.dateValue("End");
		}
		SpreadSheet s = spreadSheet;
		s.setWorksheetProperty("BORDER", "1");

		// The returned array is indexed like the projects collection, so reportData[p] holds the
		// lines of the p-th project.
		CollectionDocument[] reportData = fillReportDocuments(projects, begin, end);
		int max = reportData.length;
		
		for (int p = 0; p < max; p++){
			CollectionDocument projectTimeData = reportData[p];
			Document project = projects.get(p);
			evaluateProject(project, projectTimeData, s);
		}
		
		return true;
	}

	/**
	 * Returns one collection of lines per project, in project order. For each project, time bits
	 * of its jobs are grouped and sorted by unit, employee, job, note and date, then written as
	 * day lines interleaved with subtotal lines from createSubTotals and ended by a total line; a
	 * project without jobs or time bits gets an empty collection.
	 */
	protected CollectionDocument[] fillReportDocuments(CollectionDocument projects, DateTime begin, DateTime end) throws DataNotFoundException {
		
		Document line = null;
		
		int max = projects.getDocumentCount();
		if (max == 0){
			return new CollectionDocument[0];
		}
		
		// init caches for employee and employee unit
		Map<String, Value> employeeJobMap = new HashMap();
		// Caches keyed by the job's first key, filled the first time a job is met and reused for
		// all later time bits and projects; employeeJobMap also serves as the "job already
		// resolved" marker.
		Map<String, Value> employeeNumberJobMap = new HashMap();
		Map<String, Value> employeeUnitMap = new HashMap();
		Map<String, String> employeeNameJobMap = new HashMap();
		Map<String, String> unitNameJobMap = new HashMap();
		// Collects every resolved employee link; it is not cleared between projects, so each
		// project's presence query covers the employees of all projects handled so far.
		Set<DocumentLink> employeesEncountered = new HashSet<DocumentLink>();

		// init result documents for all projects
		CollectionDocument[] result = new CollectionDocument[max];

		for (int p = 0; p < projects.getDocumentCount(); p++) {

			Document project = projects.getDocument(p);
			// Set before the no-jobs check so a skipped project still leaves a non-null empty
			// collection at its index.
			result[p] = new CollectionDocument(application);

			CollectionDocument lines = new CollectionDocument(application);

			// get jobs of project
			Project projectUtil = new Project(project);
			CollectionDocument jobs = projectUtil.getJobs(true, false, false);
			if (jobs == null || jobs.getDocumentCount() <= 0) {
				// no jobs are assigned to the project
				continue;

			}
			// query timeBits for jobs
			
			// init jobVector on the basis of jobs
			Vector<DocumentLink> jobVector = new Vector<DocumentLink>();
			for (int i = 0; i < jobs.getDocumentCount(); i++) {
				jobVector.addElement(jobs.getDocumentLink(i));
			}
			// Time bits dated within the inclusive bounds, with positive Time, in ascending date
			// order, restricted by the query packages to the jobs of this project.
			Query ttQuery = Query.create(false , DocumentType.TIME_BIT);
			if (begin != null) {
				ttQuery.add("Date", ">=", new Value(begin));

			}
			if (end != null) {
				ttQuery.add("Date", "<=", new Value(end));

			}
			ttQuery.add("Time", ">", new Value(0.0D));
			ttQuery.sort("Date", true);
			CollectionDocument tts = projectile.bulkLoad(ttQuery, projectile.getQueryPackages("Job", "=", jobVector));

			// sortedTimesMap keeps the first time bit per compound key in key order;
			// accumulatedTimesMap holds the summed Time for the same key.
			SortedMap<SimpleCompoundComparable, Document> sortedTimesMap = new TreeMap<SimpleCompoundComparable, Document>();
			Map<SimpleCompoundComparable, Double> accumulatedTimesMap = new HashMap<SimpleCompoundComparable, Double>();

			for (Document timeBit: tts) {
				String key = "";
				String note = "";
				DateTime date;

				DocumentLink jobLink = timeBit.documentLinkValue("Job");
				jobLink.setAccessControl(false);
				
				// The job's first key is the cache key for all employee and unit lookups below.
				key = Links.getFirstKey(application, jobLink);

				if (!timeBit.getValue("Note").isNull()) {
					note = timeBit.stringValue("Note");
				}
				date = timeBit.dateValue("Date");

				Value employeeValue = new Value(Value.TYPE_DOCUMENT_LINK);
				Value employeeNumber = new Value("");
				Value employeeUnit = new Value(Value.TYPE_DOCUMENT_LINK);
				String employeeUnitCC = " ";
				String employeeName = "";
				// A job seen before reuses the cached unit text and name, skipping the document
				// loads.
				if (employeeJobMap.containsKey(key)){
					employeeUnitCC = unitNameJobMap.get(key);
					employeeName = employeeNameJobMap.get(key);
				} else {
					try {
						Document jobDoc = application.getDocument(jobLink);
						if (jobDoc != null) {
							employeeValue = jobDoc.getValue("Employee");
							
							DocumentLink employeeLink = employeeValue.documentLinkValue();
							// deactivate access control
							employeeLink.setAccessControl(false);
							Document employeeDoc = application.getDocument(employeeLink);
							if (employeeDoc != null) {
								employeeNumber = employeeDoc.getValue("PersonalNumber");
								employeeNumberJobMap.put(key, employeeNumber);
								// Unit
								ValueList units = employeeDoc.collectionValue("Unit");
								// Only the employee's first unit is used; with no units the unit
								// text stays " ".
								if (units.size() > 0) {
									employeeUnit = units.get(0);
									try {
										DocumentLink ul = employeeUnit.documentLinkValue();
										// deactivate access control
										ul.setAccessControl(false);
										Document unitDoc = application.getDocument(ul);
										// Each later assignment overrides the earlier one, so
										// CostCenter wins over Unit2, which wins over the display
										// name.
										employeeUnitCC = unitDoc.getDisplayName(false);

										// prefer CostCenter, then Unit2, then the display name
										if (!unitDoc.getValue("Unit2") .isNull()) {
											employeeUnitCC = unitDoc.stringValue("Unit2");
										}
										if (!unitDoc.getValue("CostCenter") .isNull()) {
											employeeUnitCC = unitDoc.stringValue("CostCenter");
										}
										
									} catch (Exception ex) {
										application.log(ex);
									}

								}
								unitNameJobMap.put(key, employeeUnitCC);
								employeeUnitMap.put(key, new Value(employeeUnitCC));
								if (!employeeDoc.getValue("Name").isNull()) {
									// The name is built as "Name FirstName"; with only FirstName
									// set it starts with a space.
									employeeName = employeeName + employeeDoc.stringValue("Name");
								}
								if (!employeeDoc.getValue("FirstName").isNull()) {
									employeeName = employeeName + " " + employeeDoc.stringValue("FirstName");
								}
								employeeNameJobMap.put(key, employeeName);

								employeesEncountered.add(employeeLink);
							}
						}
					} catch (Exception ex) {
						application.log(ex);
					}
					// Fallbacks fill the caches when the job or employee could not be loaded or an
					// exception was logged, so later lookups by this key always find an entry (" "
					// for the unit, "" for name and number).
					if (!unitNameJobMap.containsKey(key)) {
						unitNameJobMap.put(key, employeeUnitCC);
						employeeUnitMap.put(key, new Value(employeeUnitCC));
					}
					if (!employeeNameJobMap.containsKey(key)) {
						employeeNameJobMap.put(key, employeeName);
					}
					if (!employeeNumberJobMap.containsKey(key)) {
						employeeNumberJobMap.put(key, employeeNumber);
					}
					// Stored even on failure, so a job whose lookup failed is not retried for
					// later time bits.
					employeeJobMap.put(key, employeeValue);
				}

				// Grouping key in sort order unit, employee, job key, note, date; e.g. two bits of
				// the same job, note and day booked with 1.5 and 2.0 share one key and end up as a
				// single day line with Time 3.5.
				SimpleCompoundComparable scc = new SimpleCompoundComparable(employeeUnitCC, employeeName, key, note, date);
				
				
				if (!sortedTimesMap.containsKey(scc)) {
					sortedTimesMap.put(scc, timeBit);
					accumulatedTimesMap.put(scc, timeBit.doubleValue("Time"));
				} else {
					// sum the time
					double sum = accumulatedTimesMap.get(scc).doubleValue();
					sum += timeBit.doubleValue("Time");
					accumulatedTimesMap.put(scc, sum);
				}

			}

			// query InterflexPresence
			Vector<DocumentLink> employeeVector = new Vector<DocumentLink>();
			// Copies the employee set into a Vector for the query package call.
			Iterator<DocumentLink> iterEmployees = employeesEncountered.iterator();
			while (iterEmployees.hasNext()){
				DocumentLink empLink = iterEmployees.next();
				employeeVector.addElement(empLink);
			}
			
			Query interflexQuery = Query.create(false, "InterflexPresence");
			if (begin != null) {
				interflexQuery.add("Date", ">=", new Value(begin));

			}
			if (end != null) {
				interflexQuery.add("Date", "<=", new Value(end));

			}
			
			// Like the time bit query, only presence entries with positive Time within the date
			// bounds count.
			interflexQuery.add("Time", ">", new Value(0.0D));
			
			// Presence time per (date, employee); if two entries share a date and employee, the
			// later one in the result replaces the earlier.
			Map<SimpleCompoundKey, Double> employeeInterflexDateMap = new HashMap<SimpleCompoundKey, Double>();
			CollectionDocument interflexes = projectile.bulkLoad(interflexQuery, projectile.getQueryPackages("Employee", "=", employeeVector));
			for (Document interflexDoc : interflexes){
				DateTime date = interflexDoc.dateValue("Date");
				DocumentLink empLink = interflexDoc.documentLinkValue("Employee");
				SimpleCompoundKey sck = new SimpleCompoundKey(date, empLink);
				employeeInterflexDateMap.put(sck, interflexDoc.doubleValue("Time"));
			}
			

			// init sum iterations for sorting/drill down purposes
			Map<SimpleCompoundComparable, Double> sumNoteMonthMap = new HashMap<SimpleCompoundComparable, Double>();
			// Running totals per month/note group, job key, employee name and unit text; they are
			// read by createSubTotals when a group closes.
			Map<String, Double> sumJobMap = new HashMap<String, Double>();
			Map<String, Double> sumEmployeeMap = new HashMap<String, Double>();
			Map<String, Double> sumUnitMap = new HashMap<String, Double>();

			// lastSCC is the group that is still open, currentSCC the group of the entry being
			// processed.
			SimpleCompoundComparable lastSCC = null;
			SimpleCompoundComparable currentSCC = null;

			if (sortedTimesMap.size() > 0) {

				// Keys come in TreeMap order, so entries of one unit, employee, job and note
				// arrive together with their dates ascending.
				Iterator<SimpleCompoundComparable> iter = sortedTimesMap.keySet().iterator();
				while (iter.hasNext()) {

					SimpleCompoundComparable scc = iter.next();

					Document timeBit = sortedTimesMap.get(scc);

					DateTime date = timeBit.dateValue("Date");

					// Month caption plus year, used both for grouping and for the Month and
					// MonthDate fields of subtotal lines.
					String month = format(date);

					String note = "";
					if (!timeBit.getValue("Note").isNull()) {
						note = timeBit.stringValue("Note");
					}
					double time = timeBit.doubleValue("Time");
					// Prefer the accumulated time, which covers all time bits merged under this
					// key.
					if (accumulatedTimesMap.get(scc) != null) {
						time = accumulatedTimesMap.get(scc).doubleValue();
					}

					DocumentLink jobLink = timeBit.documentLinkValue("Job");
					// deactivate access control
					jobLink.setAccessControl(false);

					String key = Links.getFirstKey(application, jobLink);

					Value employeeValue = new Value(Value.TYPE_DOCUMENT_LINK);
					Value employeeNumber = new Value("");
					Value employeeUnit = new Value(Value.TYPE_DOCUMENT_LINK);
					String employeeName = "";
					String unitName = "";
					
					// Every job key met in the first pass is cached, so this branch normally
					// supplies the employee data; otherwise the empty defaults above are written.
					if (employeeJobMap.containsKey(key)){
						employeeValue = employeeJobMap.get(key);
						employeeNumber = employeeNumberJobMap.get(key);
						employeeUnit = employeeUnitMap.get(key);
						employeeName = employeeNameJobMap.get(key);
						unitName = unitNameJobMap.get(key);
					} 
					
					
					// compute the new currentSCC with new data
					currentSCC = new SimpleCompoundComparable(unitName, employeeName, month, note, key);
					// The first entry opens the first group without emitting subtotals.
					if (lastSCC == null){
						lastSCC = currentSCC;
					}
					
					// The current time is added under the current key before any subtotal is
					// written; the closing group's sums are unaffected because they are held under
					// its own keys.
					Double timeJobNoteSum = new Double(0);
					if (sumNoteMonthMap.containsKey(currentSCC)) {
						timeJobNoteSum = sumNoteMonthMap.get(currentSCC);
					}
					timeJobNoteSum = new Double(timeJobNoteSum.doubleValue() + time);
					sumNoteMonthMap.put(currentSCC, timeJobNoteSum);

					Double timeJobSum = new Double(0);
					if (sumJobMap.containsKey(key)) {
						timeJobSum = sumJobMap.get(key);
					}
					timeJobSum = new Double(timeJobSum.doubleValue() + time);
					sumJobMap.put(key, timeJobSum);
					
					Double timeEmployeeSum = new Double(0);
					if (sumEmployeeMap.containsKey(employeeName)) {
						timeEmployeeSum = sumEmployeeMap.get(employeeName);
					}
					timeEmployeeSum = new Double(timeEmployeeSum.doubleValue() + time);
					sumEmployeeMap.put(employeeName, timeEmployeeSum);
					
					
					Double timeUnitSum = new Double(0);
					if (sumUnitMap.containsKey(unitName)) {
						timeUnitSum = sumUnitMap.get(unitName);
					}
					timeUnitSum = new Double(timeUnitSum.doubleValue() + time);
					sumUnitMap.put(unitName, timeUnitSum);
					
					
					// At a group boundary the subtotals of the closed group are written before the
					// current day line. Example: moving from job A to job B of the same employee
					// yields a note line and a job line for A, but no employee or unit line.
					if (!currentSCC.equals(lastSCC)){
						List<Document> subTotals = createSubTotals(project, lastSCC, currentSCC, employeeJobMap, employeeNumberJobMap,
							employeeUnitMap,
							sumNoteMonthMap, sumJobMap, sumEmployeeMap, sumUnitMap);
						Iterator<Document> iterSubTotals = subTotals.iterator();
						while (iterSubTotals.hasNext()){
							Document subTotalLine = iterSubTotals.next();
							lines.addDocument(subTotalLine);
						}
						lastSCC = currentSCC;
					}
					
					// Day line holding the merged time of one compound key.
					line = application.create(chartDocumentType);

					line.setValue("Project", new Value(project));
					line.setValue("Date", date);
					line.setValue("Month", month);
					line.setValue("MonthDate", date.getDateString());
					line.setValue("JobTask", timeBit.getValue("Job"));

					line.setValue("Employee", employeeValue);
					line.setValue("UnitCC", employeeUnit);
					line.setValue("PersonnelNr", employeeNumber);
					
					line.setValue("Time", time);
					line.setValue("NoteTime", note);
					
					// Presence is looked up by the exact date of the day line and the employee
					// link.
					SimpleCompoundKey sck = new SimpleCompoundKey(date, employeeValue.documentLinkValue());
					if (employeeInterflexDateMap.containsKey(sck)){
						line.setValue("InterflexPresence", (employeeInterflexDateMap.get(sck)).doubleValue());
					}
					
					line.setValue("SumSelection", SELECTION_DAY);
					lines.addDocument(line);
					
				}// end iteration
				
				// last subtotal
				List<Document> subTotals = createSubTotals(project, currentSCC, null, employeeJobMap, employeeNumberJobMap, 
						employeeUnitMap, 
						sumNoteMonthMap, sumJobMap, sumEmployeeMap, sumUnitMap);
				// The call above closes the final group with no successor so every level is
				// summed; currentSCC is set because sortedTimesMap was non-empty.
				Iterator<Document> iterSubTotals = subTotals.iterator();
				while (iterSubTotals.hasNext()){
					Document line1 = iterSubTotals.next();
					lines.addDocument(line1);
				}
				
				// Totals
				Document totalLine = application.create(chartDocumentType);
				// Numbers all lines from 1 in output order; the total line receives the count plus
				// one.
				int index = 1;
				Iterator<Document> iterator = lines.iterator();
				while (iterator.hasNext()){
					Document line1 = iterator.next();
					line1.setValue("Line", index);
					for (int f=0; f < line1.size(); f++){
						DocumentField df = line1.getField(f);
						// sum up the float fields
						if (df.getType() == 2){
							String fieldName = df.getName();
							totalLine.setValue(fieldName, totalLine.doubleValue(fieldName) + line1.doubleValue(fieldName));
						}
					}
					index++;
				}
				totalLine.setValue("Line", index);
				// The total line has no SumSelection, which makes evaluateProject shade it as a
				// sum line.
				totalLine.setValue("NoteTime", application.getCaption("Chart", RESULT_TOTAL));
				lines.addDocument(totalLine);
				
			}
			// Replaces the empty collection from the loop start; stays empty when no time bit was
			// found.
			result[p] = lines;
		}
		return result;
	}

	/**
	 * Writes the lines of one project into its own worksheet.
	 */
	private void evaluateProject(Document project, CollectionDocument timesData,
			SpreadSheet s) {
		
		// project column headers
		String projectName = project.getDisplayName(false);
		// Selects the worksheet named after the project and records the name for format.
		s.selectWorksheet(projectName);
		projectDocMap.put(projectName, project);
		
		int dataSize = timesData.getDocumentCount();
		// An empty project gets a selected but empty worksheet, which format reports as "No data
		// found".
		if (dataSize > 0) {

			addColumns(projectName);
			generateColumnHeaders();
			
			// Data rows start directly below whatever the column header generation wrote.
			int row = s.getMaxY() + 1;
			for (int lineIndex = 0; lineIndex < dataSize; lineIndex++) {
				Document line = timesData.getDocument(lineIndex);
				boolean sumLine = false;
				// Any line other than a day line, including the total line whose SumSelection is
				// null, counts as a sum line.
				if (line.getValue("SumSelection").isNull()){
					sumLine = true;
				} else if (!line.stringValue("SumSelection").equals(SELECTION_DAY)) {
					sumLine = true;
				}

				for (int fieldIndex = 0; fieldIndex < line.size(); fieldIndex++) {
					DocumentField df = line.getField(fieldIndex);
					String fieldName = df.getName();
					Cell cell = new Cell(line.getValue(fieldIndex));
					// Sum lines are shaded and set in bold italic, except the Line number column.
					if (sumLine && !fieldName.equals("Line") ){
						cell.setProperty("BGCOLOR", SUM_COLOR);
						cell.setProperty("FONT.STYLE", "BOLDITALIC");
					}
					setFieldValue(fieldName, row, cell);
				}	
				row++;
			}

			generateColumnHeaders();
		}
	}

	/**
	 * Creates the subtotal lines for lastSCC: always a note/month sum, plus job, employee and
	 * unit sums when the respective part differs from currentSCC (or currentSCC is null).
	 */
	private List<Document> createSubTotals(Document project, SimpleCompoundComparable lastSCC, SimpleCompoundComparable currentSCC,
			Map<String, Value> employeeJobMap,
			Map<String, Value> employeeNumberJobMap,
			Map<String, Value> employeeUnitMap,
			Map<SimpleCompoundComparable, Double> sumNoteMonthMap,
			Map<String, Double> sumJobMap,
			Map<String, Double> sumEmployeeMap,
			Map<String, Double> sumUnitMap) {
		// Always returns the note/month sum for lastSCC first, followed by job, employee and unit
		// lines in that order, each only when that part of currentSCC differs.
		List<Document> lines = new ArrayList<Document>();
		
		// last
		String lastUnit = (String)lastSCC.get(0);
		String lastEmployee = (String)lastSCC.get(1);
		String lastMonth = (String)lastSCC.get(2);
		String lastNote = (String)lastSCC.get(3);
		String lastJobKey = (String)lastSCC.get(4);
		// The job link is rebuilt from the key instead of taken from a time bit.
		DocumentLink lastJob = new DocumentLink("Default", "Job", new Value(lastJobKey));
		Value lastEmployeeValue = employeeJobMap.get(lastJobKey);
		Value lastEmployeeNumber = employeeNumberJobMap.get(lastJobKey);
		Value lastEmployeeUnit = employeeUnitMap.get(lastJobKey);
		
		Document line = application.create(chartDocumentType);
		line.setValue("Project", new Value(project));
		line.setValue("Month", lastMonth);
		line.setValue("MonthDate", lastMonth);
		line.setValue("NoteTime", lastNote);
		line.setValue("JobTask", lastJob);
		
		line.setValue("Employee", lastEmployeeValue);
		line.setValue("UnitCC", lastEmployeeUnit);
		line.setValue("PersonnelNr", lastEmployeeNumber);
		
		// The group was opened with a sum in sumNoteMonthMap, so this lookup finds a value.
		line.setValue("TimeSumNote", sumNoteMonthMap.get(lastSCC).doubleValue());

		line.setValue("SumSelection", SELECTION_NOTE);
		lines.add(line);
		
		
		// current
		String thisUnit = ",U";
		String thisEmployee = ",E";
		String thisJobKey = ",J";
		
		if (currentSCC != null){
			thisUnit = (String)currentSCC.get(0);
			thisEmployee = (String)currentSCC.get(1);
			thisJobKey = (String)currentSCC.get(4);
		}
		
		// A job change closes the job level; the running job sum is read for the closed job only.
		if (!lastJobKey.equals(thisJobKey)){
			// create job sum line
			Document lineJobSum = application.create(chartDocumentType);
			lineJobSum.setValue("NoteTime", application.getCaption("Chart", RESULT_JOB));
			lineJobSum.setValue("Project", new Value(project));
			lineJobSum.setValue("JobTask", lastJob);
			lineJobSum.setValue("Employee", lastEmployeeValue);
			lineJobSum.setValue("UnitCC", lastEmployeeUnit);
			lineJobSum.setValue("PersonnelNr", lastEmployeeNumber);
			lineJobSum.setValue("TimeSumJob", sumJobMap.get(lastJobKey).doubleValue());
			lineJobSum.setValue("SumSelection", SELECTION_JOB);
			lines.add(lineJobSum);
		}
		
		if (!lastEmployee.equals(thisEmployee)){
			// create employee sum line
			Document lineEmployeeSum = application.create(chartDocumentType);
			lineEmployeeSum.setValue("NoteTime", application.getCaption("Chart", RESULT_EMPLOYEE));
			lineEmployeeSum.setValue("Project", new Value(project));
			lineEmployeeSum.setValue("Employee", lastEmployeeValue);
			lineEmployeeSum.setValue("UnitCC", lastEmployeeUnit);
			lineEmployeeSum.setValue("PersonnelNr", lastEmployeeNumber);
			lineEmployeeSum.setValue("TimeSumEmployee", sumEmployeeMap.get(lastEmployee).doubleValue());
			lineEmployeeSum.setValue("SumSelection", SELECTION_EMPLOYEE);
			lines.add(lineEmployeeSum);
		}
		
		// A unit change also changes the compound key, so this line comes after the employee line
		// of the same boundary.
		if (!lastUnit.equals(thisUnit)){
			// create unit sum line
			Document lineUnitSum = application.create(chartDocumentType);
			lineUnitSum.setValue("NoteTime", application.getCaption("Chart", RESULT_UNIT));
			lineUnitSum.setValue("Project", new Value(project));
			lineUnitSum.setValue("UnitCC", lastEmployeeUnit);
			lineUnitSum.setValue("TimeSumUnit", sumUnitMap.get(lastUnit).doubleValue());
			lineUnitSum.setValue("SumSelection", SELECTION_UNIT);
			lines.add(lineUnitSum);
		}
		
		
		return lines;
	}

	/**
	 * Returns a two-column table of label/value cells for the project header; begin and end must
	 * be non-null since getDateString is called on both. FormatterException is logged and the
	 * partly written stream is still returned.
	 */
	public TokenStream createHeader(Document project, DateTime begin, DateTime end) {
		TokenStream stream = new TokenStream();
		Table headerInfo = new Table(2);
		try {
			stream.write(headerInfo);

			SimpleCell cell = new SimpleCell(application.getCaption("Document", "Project") + ":");
			cell.setBold(true);
			stream.write(cell);

			String caption = project.stringValue("Number");
			cell = new SimpleCell(caption);
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Title") + ":");
			cell.setBold(true);
			stream.write(cell);
			String description = "";
			if (!project.getValue("Description").isNull()) {
				description = project.stringValue("Description");
			}
			String innerOrderId = "";
			if (!project.getValue("InnerOrderId").isNull()) {
				innerOrderId = project.stringValue("InnerOrderId");
			}
			String sponsor = "";
			if (!project.getValue("Sponsor").isNull()) {
				sponsor = project.stringValue("Sponsor");
			}
			// Title row shows description, inner order id and sponsor separated by " / ", with
			// missing values left empty.
			cell = new SimpleCell(description + " / " + innerOrderId + " / " + sponsor);
			stream.write(cell);
			cell = new SimpleCell(application.getCaption("Document", "TimeFrame") + ":");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(begin.getDateString() + " - " + end.getDateString());
			stream.write(cell);

			cell = new SimpleCell(application.getCaption("Document", "Created by") + ":");
			cell.setBold(true);
			stream.write(cell);
			cell = new SimpleCell(projectile.getUser().getDisplayName(false) + ", " + application.getLocalTime().now().getDateString());
			stream.write(cell);

			stream.close(headerInfo);
		} catch (FormatterException ex) {
			application.log(ex);
		}
		return stream;
	}

	/**
	 * Calendar.MONTH is zero-based, so the caption key looked up under "Value.Month" is "0" for
	 * January; the year is appended after a space.
	 */
	private String format(DateTime date) {
		String format = "";
		int month = date.get(Calendar.MONTH);
		format = application.getCaption("Value.Month", "" + month) + " " + date.get(Calendar.YEAR);
		return format;
	}

	

	/**
	 * Renders every worksheet except "default": title, project header, then either the sheet or a
	 * "No data found" note, followed by a page break; parameter info comes last. It relies on
	 * state set by a prior evaluate.
	 */
	public void format(DocumentWriter output) {

		String titleString = getTitle();
		Text title = new Text(titleString);
		title.setBold(true);
		int max = spreadSheet.getWorksheetCount();
		for (int m = 0; m < max; m++) {

			String sheetName = spreadSheet.getWorksheetName(m);
			if (sheetName.equals("default")) {

				continue;
			}
			output.add(title);
			output.add(new DocumentWriter.Space());

			// Sheets without a recorded project still get the title and the sheet, only without
			// the header lines.
			Document project = projectDocMap.get(sheetName);
			if (project != null) {
				
			
					String number = "";
					if (!project.getValue("Number").isNull()) {
						number = project.stringValue("Number");
					}
					String innerOrderId = "";
					if (!project.getValue("InnerOrderId").isNull()) {
						innerOrderId = project.stringValue("InnerOrderId");
					}
					// A missing sponsor prints as "-", while number and inner order id print
					// empty.
					String sponsor = "-";
					if (!project.getValue("Sponsor").isNull()) {
						sponsor = project.stringValue("Sponsor");
					}
					String pt1 = number + " / " + innerOrderId + " / " + sponsor;
				
				
					Text header = new Text(application.getCaption("Document", "Project") + " : " + pt1);
					header.setBold(true);
					output.add(header);

					String pt2 = "";
					if (!project.getValue("Description").isNull()) {
						pt2 = project.stringValue("Description");
					}
				
					Text header2 = new Text(application.getCaption("Document", "Title") + " : " + pt2);
					header2.setBold(true);
					output.add(header2);

					// An open bound prints as an empty side, e.g. " - " followed by the end date
					// when only End was given.
					String pt3 = (begin != null ? begin.getDateString() : "") + " - " + (end != null ? end.getDateString() : "");
					Text header3 = new Text(application.getCaption("Document", "TimeFrame") + " : " + pt3);
					header3.setBold(true);
					output.add(header3);
					
					String pt4 = projectile.getUser().getDisplayName(false) + ", " + application.getLocalTime().now().getDateString();
					Text header4 = new Text(application.getCaption("Document", "Created by") + " : " + pt4);
					header4.setBold(true);
					output.add(header4);
					
				
			}
			output.add(new DocumentWriter.Space());
			output.add(new DocumentWriter.Space());

			spreadSheet.selectWorksheet(sheetName);
			// A worksheet with no columns, as left by a project without lines, gets the "No data
			// found" caption.
			if (spreadSheet.getMaxX() < 1) {
				Text empty = new Text(application.getCaption("System", "No data found"));
				output.add(empty);
				output.add(new DocumentWriter.Space());
			} else {
				ChartUtils.addWorksheet(this, output, "", sheetName);
			}
			output.add(new DocumentWriter.PageBreak());
		}
		
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	@Override
	public void registerChart() {
		// Registers this class in the chart registry under "ProjectChart" with the name
		// "PerformReportEmployeeTimesAssignment".
		ChartRegistry.registerChart("ProjectChart", "PerformReportEmployeeTimesAssignment", getClass());
	}

	public byte getType() {
		return 1;
	}

	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];

		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	public boolean isDesigneableReport() {
		return false;
	}
	
	protected void addColumns(String sheetName) {
		
	
		

		// Time columns are formatted with the application's DurationFormat component; the other
		// columns use template-based formats.
		DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);

		// x gives each column its position, so the column order here is the order in the
		// worksheet; it must use the field names set on the lines.
		int x = 0;
		addColumn(sheetName, x++, "Line", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "MonthDate", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "JobTask", new TemplateBasedValueFormat(application.getTemplate("TimeBit"), "Job"));
		addColumn(sheetName, x++, "PersonnelNr", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "Employee", new TemplateBasedValueFormat(application.getTemplate("Job"), "Employee"));
		addColumn(sheetName, x++, "UnitCC", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "NoteTime", new TemplateBasedValueFormat());
		addColumn(sheetName, x++, "InterflexPresence", durationFormat);
		addColumn(sheetName, x++, "Time", durationFormat);
		addColumn(sheetName, x++, "TimeSumNote", durationFormat);
		addColumn(sheetName, x++, "TimeSumJob", durationFormat);
		addColumn(sheetName, x++, "TimeSumEmployee", durationFormat);
		addColumn(sheetName, x++, "TimeSumUnit", durationFormat);
		addColumn(sheetName, x++, "SumSelection", new TemplateBasedValueFormat(application.getTemplate(chartDocumentType), "SumSelection"));
	}

	
	public void createSessionTemplates(Application application) {
	
		// The template is created only once per application; later instances reuse the registered
		// one.
		if (application.getTemplate("ReportEmployeeTimesAssignment") == null) {
			try {
				DocumentHelper dh = new DocumentHelper();
				dh.put("DocumentType=ReportEmployeeTimesAssignment");

				dh.put("FieldName=Line IsKey=0 Type=STRING Descriptive=0 ");

				dh.put("FieldName=Date IsKey=0 Type=DATE Descriptive=0 ");
				dh.put("FieldName=Month IsKey=0 Type=STRING Descriptive=0 ");
				dh.put("FieldName=MonthDate IsKey=0 Type=STRING Descriptive=0 ");
				dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project");
				
				dh.put("FieldName=JobTask IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Job");
				
				dh.put("FieldName=PersonnelNr IsKey=0 Type=STRING Caption=Key Descriptive=0");
				dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Employee");
				dh.put("FieldName=UnitCC IsKey=0 Type=STRING Descriptive=0");

				dh.put("FieldName=NoteTime IsKey=0 Type=STRING Descriptive=0");

				// These fields hold the summed times; each subtotal level writes only its own
				// TimeSum field, which keeps the per-column totals in fillReportDocuments apart.
				dh.put("FieldName=InterflexPresence IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=TimeSumNote IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=TimeSumJob IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=TimeSumEmployee IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
				dh.put("FieldName=TimeSumUnit IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

				
				// SumSelection takes the values of the SELECTION constants, shown through captions
				// of the "Value.TypeSelection" category.
				dh.put("FieldName=SumSelection IsKey=0 Type=STRING Descriptive=0 Collection=SumSelection CaptionsCategory=Value.TypeSelection");
				Document template = dh.getDocument(application);

				// Registered as a session template under "Default"; a DuplicateValueException
				// while building it is logged and no template is added.
				Templates.addSessionTemplate(application, "Default", new DocumentBasedTemplate(template, "Default", false));

			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}	
	
}
