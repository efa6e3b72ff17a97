package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;
import de.norvovex.util.DurationFormat;

import java.util.Map;
import java.util.Vector;

/**	Erzeugt eine tabellarische Auswertung mit Planstunden, Ist-Stunden, Erfüllungsgrad
 *	und Zielerreichung zu jedem Projekt, für das bisher keine positive Fertigmeldung abgeben worden ist.
 * 	<P>Beispiel für Eingabeparameter:</p>
 * 	<pre>
 * 		&lt;Data&gt;
 * 		&lt;Documents ID = "1" PROTOTYPE = "Parameter" USE = "C"&gt;
 * 			&lt;Document&gt;
 * 				&lt;Parameter NAME = "ChartDestination" TYPE = "STRING" VALUE = "DownloadablePDF" /&gt;
 * 				&lt;Parameter NAME = "Start" TYPE = "DATETIME" VALUE = "01.01.2007" /&gt;
 * 				&lt;Parameter NAME = "End" TYPE = "DATETIME" VALUE = "31.01.2007" /&gt;
 * 				&lt;Parameter NAME = "TopProjectsOnly" TYPE = "BOOLEAN" VALUE = "TRUE" /&gt;
 * 				&lt;Parameter NAME = "ProjectType" TYPE = "STRING" VALUE = "CONTRACT" /&gt;
 * 				&lt;Parameter NAME = Precision" TYPE = "INTEGER" VALUE = "2" /&gt;
 * 			&lt;/Document&gt;
 * 		&lt;/Documents&gt;
 * 		&lt;/Data&gt;
 * 	</pre>
 */
public class ProjectUnfinishedChart extends AbstractProjectileChart {
	
	/**	Konstruktor.
	 */
	public ProjectUnfinishedChart() {
	}
	
	/**	Konstruktor.
	 * 	@param application		Application-Objekt
	 */
	public ProjectUnfinishedChart(Application application) {
		super(application, "ProjectUnfinishedChart");
	}

	/**	Fügt dem Chart die Spalten hinzu
	 */
	protected void addColumns() {
		DurationFormat durationFormat = application.getComponentOfType(DurationFormat.class);
		
		Projectile projectile = application.getComponentOfType(Projectile.class);
		String symbol = projectile.getDefaultCurrency().getPrintConstant();
		overallCaption = application.getCaption("Chart", "Overall") + " [" + symbol + "]";
		int column = 0;
		addColumn("default", column++, "Project", new TemplateBasedValueFormat());
		addColumn("default", column++, "Customer", new TemplateBasedValueFormat());
		addColumn("default", column++, "Project Timespan", new TemplateBasedValueFormat());
		addColumn("default", column++, "Planned Hours", durationFormat);
		addColumn("default", column++, "Actual Hours", durationFormat);
		addColumn("default", column++, "State of Completion QL [%]", new DoubleFormat());
		addColumn("default", column++, "State of Completion QN [%]", new DoubleFormat());
		addColumn("default", column++, overallCaption, new DoubleFormat());
		addColumn("default", column++, "Excess [%]", new DoubleFormat());
	}
	
	/** Formatiert die Auswertungstabelle.
	 * 	@param output		Ausgabedokument
	 */
	public void format(DocumentWriter output) {
		Text title;
			
		title = new Text(getTitle());
		format(title, (byte) 3);
		output.add(title);
		output.add(new DocumentWriter.Space());
		
		spreadSheet.selectWorksheet("default");
		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);
		output.add(spreadSheet);
		ChartUtils.addDefaultParameterInfo(this, output);
	}

	
	/**	Berechnet die Auswertungstabelle.
	 *	@param parameters	Eingabeparameter (mindestens ein Projekt oder Kunde ist erforderlich)
	 *  <ul>
	 *	<li><code>Start		DATETIME</code>
	 *		Anfangsdatum für die Brutto-Bewertung</li>
	 * 	<li><code>End</code>		DATETIME
	 *		Enddatum für die Brutto-Bewertung</li>
	 * 	<li><code>TopProjectsOnly</code>		BOOLEAN
	 *		Nur Top-Projekte oder auch alle Unterprojekte selektieren</li>
	 *	<li><code>Customer	DOCUMENTLINK
	 *		Link auf Kunde, optional</li>
	 *	<li><code>Project	DOCUMENTLINK
	 *		Link auf Projekt, optional</li>
	 * 	<li><code>ContactPerson		DOCUMENTLINK
	 *		Link auf Vertriebspartner</li>
	 * 	<li><code>ProjectType		STRING
	 * 		auf Gemeinkosten zu prüfende Projekt-Typen, Vorgabe: <code>CONTRACT</code>, sonst ein weiterer Typ: <code>CONSUMPABLES</code></li>
	 * 	<li><code>Precision		INTEGER
	 *		Genauigkeit für Übergang von Festkommazahl zu Dezimalzahl; Vorgabe: 2</li>
	 * 	</ul>
	 *	@param result		Ausgabebereich
	 * 	@return true
	 */

	public boolean evaluate(Document parameters, ChartResult result) {
	
		// 1. define and pre-fetch the input data
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
			new ProjectChartFilter(application),
			application.fullname("./config/charts/" + "ChartCost.xml"));
		
		// 2. initialize result table object
		addColumns();
		// Column headers are generated right after the columns are defined, and before any rows
		// are written, so that row 0 of the "default" worksheet holds the headers. format() then
		// styles row 0 as the header row.
		generateColumnHeaders();
		// The sums and the row counter are fields, so they must be reset on every evaluate call.
		// Without the reset, a second run on the same instance would keep adding to the totals of
		// the previous run.
		plannedHoursSum = 0;
		actualHoursSum = 0;
		overallSum = 0;
		row = 0;
		
		Projectile projectile = application.getComponentOfType(Projectile.class);
		precision1 = projectile.getDefaultCurrency().getPrecision();
		
		// 3. iterate over the input document list
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);
		
		CollectionDocument projects = data.get("Project");
		// When the filter yields no "Project" collection, every project whose "Active" value
		// passes the query expression with operator 1 against PASSIVE is queried. The
		// TopProjectsOnly expansion below is then not applied, because the per-project evaluate
		// already handles sub projects through getProjectFigures and getSubprojects.
		if (projects == null) {
			Query q = new Query();
			q.setDocumentType("Project");
			q.addQueryExpression(
				new QueryExpression("Active", (byte) 1, new Value(ProjectActivity.PASSIVE.toString())));
			projects = application.performQuery(q);
		} else {		// if specific projects have been selected add all their sub projects if the TopProjectsOnly option is not checked
			// This adds the sub projects to the same collection that is being iterated.
			// getDocumentCount() is re-read on every pass, so the added sub projects are visited
			// as well, and their own sub projects are added in turn.
			if (!parameters.booleanValue("TopProjectsOnly")) {
				for (int projectIndex = 0; (projectIndex < projects.getDocumentCount()); ++projectIndex) {
					Document project = null;
					try {
						project = application.getDocument(projects.getDocumentLink(projectIndex));
					} catch (AccessException ex) {
						application.handleException(ex);
					} catch (DataNotFoundException ex) {
						application.handleException(ex);
					}
					
					// If getDocument threw, the exception has only been reported and that project
					// is skipped here.
					if (project == null)
						continue;
					Project projectUtil = new Project(project);
					CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
					for (int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); ++subprojectIndex) {
						Document subproject = subprojects.getDocument(subprojectIndex);
						projects.addDocument(subproject, (byte) 1);
					}
				}
			}
		}
		
		// Each document is evaluated on its own. An access error or a missing document is
		// reported, and that project is skipped without aborting the whole table.
		for (int i = 0; i < projects.getDocumentCount(); i++) {
			// 3.3 load one document from the document list
			try {
				// 3.3 call method evaluate
				evaluate(application.getDocument(projects.getDocumentLink(i)),
					 		parameters.booleanValue("TopProjectsOnly"),
					 		data, 
					 		parameters.dateTimeValue("Start"), 
					 		parameters.dateTimeValue("End"));
			} catch (com.cyteto.v20.access.AccessException ex) {
				application.handleException(ex);
			} catch (com.cyteto.v20.datastore.DataNotFoundException ex) {
				application.handleException(ex);
			}
		}
		
		// row now points to the line after the last written project row, so the totals land in a
		// closing line. Only hours and cost are totalled, because summing percentages would give
		// no meaningful figure.
		setFieldValue("Project", row, application.getCaption("Chart", "Total"));
		setFieldValue("Planned Hours", row, plannedHoursSum);
		setFieldValue("Actual Hours", row, actualHoursSum);
		setFieldValue(overallCaption, row, overallSum);

		return true;
	}
	
	/**	Wertet ein einzelnes Projekt aus. 
	 *	@param project		Auftrag
	 *	@param topProjects		nur Top Projekte selektieren
	 * 	@param data		enthält Datendokumente für: Order, Project, JobTime, Knowledge
	 * 	@param start		Begin-Datum
	 *	@param end		End-Datum
	 */
	protected void evaluate(Document project, boolean topProjects, Map<String, CollectionDocument> data, DateTime start, DateTime end) {
		// The target row comes from the worksheet's current extent rather than the row field. A
		// project that returns early therefore leaves no gap and no stale row.
		row = spreadSheet.getMaxY() + 1;
			
		// 1. do not consider in-house projects -> project is not selected if value of External is false 
		if (project.getValue("External") != null) {
			if (!project.booleanValue("External"))
				return;
		}
		
		// 1b. do not consider passive projects
		if (project.getValue("Active") != null) {
			if(project.stringValue("Active").equals(ProjectActivity.PASSIVE.toString()))
				return;
		}
		
		// 2. select project/sub project
		double[] projectFigures = new double[3];		// containing 3 values (with array indexes): 0 planned hours, 1 actual hours
														// 2 production cost
		double completionQL = 0;
		double completionQN = 0;
		double plannedHours = 0;
		double actualHours = 0;
		double overallCost = 0;
		
		// 2.1 undertaking on top project level
		if (topProjects) {
			// With topProjects set, a project that has no "ParentProject" field at all falls
			// through with zero figures and QL 0, yet still gets a row. Only a field that is
			// present and null marks a top project that gets evaluated.
			if (project.getValue("ParentProject") != null) {
				if(!project.getValue("ParentProject").isNull())		// continue if entry is not a top project
					return;
				else {
					if (!hasUnfinishedParts(project))
						return;
					completionQL = getCompletionQL(project);
					projectFigures = getProjectFigures(project, start, end, topProjects);
				}
			}
		} else {													// 2.2 undertaking for all projects and sub projects
			if (!hasUnfinishedParts(project))
				return;
			completionQL = getCompletionQL(project);
			projectFigures = getProjectFigures(project, start, end, topProjects);
		}
		
		plannedHours = projectFigures[0];
		actualHours = projectFigures[1];
		overallCost = projectFigures[2];
		
		// 3. calculate completion QN
		if(plannedHours > 0)
			completionQN = (actualHours/plannedHours) * 100;
		else
			completionQN = 0;
		
		// 4. set columns 
		setFieldValue("Project", row, project.stringValue("Project") + " - " 
				+ project.stringValue("Description"));
		
		// 4.1 ... Customer
		Document customer = null;
		Project projectUtil = new Project(project);
		customer = projectUtil.getCustomer();
		String customerDescription = "";
		if (customer != null) {
			customerDescription = customer.stringValue("Customer1");
			if (customer.getValue("Customer2") != null && !customer.getValue("Customer2").isNull()) {
				customerDescription += " " + customer.stringValue("Customer2");
			}
			if (customer.getValue("Customer3") != null && !customer.getValue("Customer3").isNull()) {
				customerDescription += " " + customer.stringValue("Customer3");
			}
		}
		setFieldValue("Customer", row, customerDescription);
		
		// 4.1 ... Project Timespan
		String span = "";
		
		if (project.getValue("ProjectBeginDatePlanning") != null && !project.getValue("ProjectBeginDatePlanning").isNull()) {
			span = project.dateValue("ProjectBeginDatePlanning").getDateString();
		}
		if (project.getValue("ProjectEndDatePlanning") != null && !project.getValue("ProjectEndDatePlanning").isNull()) {
			span += " -  " + project.dateValue("ProjectEndDatePlanning").getDateString();
		}
		setFieldValue("Project Timespan", row, span);
		
		// 4.3 ... Planned Hours
		
		setFieldValue("Planned Hours", row, plannedHours);
		
		// 4.4 ... Actual Hours
		setFieldValue("Actual Hours", row, actualHours);
		
		// 4.5 ... State of Completion QL
		setFieldValue("State of Completion QL [%]", row, completionQL);
		
		// 4.6 ... State of Completion QN
		setFieldValue("State of Completion QN [%]", row, completionQN);
		
		// 4.5 ... Overall Cost
		setFieldValue(overallCaption, row, overallCost);
		
		// 4.4 ... Excess
		setFieldValue("Excess [%]", row, completionQN - completionQL);
		
		// 5. set sum figures
		plannedHoursSum += plannedHours;
		actualHoursSum += actualHours;
		overallSum += overallCost;

		// This row increment is overwritten at the next call by getMaxY() + 1. It matters only for
		// the totals line written after the loop.
		row += 1;
	}
	
	/**	Errechnet Soll- und Ist-Stunden sowie die Kosten des Auftrags
	 * 	@param project		Projekt
	 * 	@param start		Begin-Datum, null wenn kein Name angegeben werden soll
	 * 	@param end		End-Datum, null wenn kein Name angegeben werden soll
	 * 	@param topProjects		nur TopProjekte bei Selektion, andernfalls: für alle Projekte
	 * 	@return double-Array mit 3 Werten: 0 Soll-Stunden, 1 Ist-Stunden, 2 Produktionskosten
	 */
	public double[] getProjectFigures(Document project, DateTime start, DateTime end, boolean topProjects) {
		// 1. set up return value
		double[] projectFigures = new double[3];
		Project projectUtil = new Project(project);
		
		// 2. select job time
		CollectionDocument jobs = projectUtil.getJobs(topProjects, false);
		
		// 3. loop over jobs, sum up planned and actual hours, set up cost figure
		double plannedHours = 0;
		double actualHours = 0;
		double perHour = 0;
		
		// plannedHours is 0 for a job that has no "EstimatedTime". perHour keeps the previous
		// value when the price lookup fails, and that value is then added again for that job.
		for (int jobIndex = 0; jobIndex < jobs.getDocumentCount(); ++jobIndex) {
			Document job = jobs.getDocument(jobIndex);
			Job jobUtil = new Job(job);
			
			// 3.1 select planned hours
			if (job.getValue("EstimatedTime") != null && !job.getValue("EstimatedTime").isNull())
				plannedHours = job.doubleValue("EstimatedTime");
			else
				plannedHours = 0;
			
			// 3.2 select actual hours
			if (start == null && end == null)
				actualHours = jobUtil.getAssessableTime();
			else
				actualHours = jobUtil.getAssessableTime(start, end);
			
			// 3.3 select hourly production
			try {
				perHour = jobUtil.getHourlyPriceProduction();
			} catch (DatastoreException ex) {
				application.handleException(ex);
			}
			
			// 3.4 summing up
			projectFigures[0] += plannedHours;
			projectFigures[1] += actualHours;
			// Cost is the hourly production price times the actual hours. For example, 80 per hour
			// times 12.5 hours gives 1000.
			projectFigures[2] += perHour * actualHours;
		}
		
		return projectFigures;
	}
	
	/**	Liest den Fertigstellungsgrad QL des Projekts aus
	 * 	@param project		Dokument, welches alle Parameter des Projekts beinhaltet
	 */
	public double getCompletionQL(Document project) {
		// 1. set up return value
		double completion = 0;
		
		// 2. set up project utility object
		Project projectUtil = new Project(project);
		
		// 3. initialize query expression vectors
		Vector queryExpressions = new Vector();
		Vector queryProjectExpressions = new Vector();
		
		// 4. pre-select STATE-documents for consideration of relative completion QL for specified project
		CollectionDocument stateCollection = projectUtil.getActualOfType(true, true, "State", queryProjectExpressions, queryExpressions);
		
		// 5. define state-document variable
		Document state = null;
		
		// 6. Get the document collection of STATE-documents for all projects; sort it in descending order according to report date
		ValueList states = stateCollection.getCollection();
		Sorting sorting = new Sorting(application);
		// The sort is descending by "ReportDate", so index 0 is the most recent status report. A
		// project without any report yields a QL of 0.
		sorting.sort("ReportDate", false);
		states.sort(sorting.getComparator(application));
		
		// 8. if the collection exists -> select the first document ("ReportDate" is latest report date) of it
		if (states.size() > 0) {
			Value stateKey = new Value(states.get(0).documentLinkValue());
			
			DocumentLink stateLink = stateKey.documentLinkValue();
			
			try {
				state = application.getDocument(stateLink);
			} catch (com.cyteto.v20.datastore.DatastoreException ex) {
				application.handleException(ex);
			} catch (com.cyteto.v20.access.AccessException ex) {
				application.handleException(ex);
			}
			
			// 8. select relativem Fertigstellungsgrad QL from state document
			if (state != null)
				completion = state.doubleValue("State");
		}
		
		return completion;
	}
	
	/**	prüft ob Projekt unfertige Auftragsteile hat
	 * 	@param project		Projekt
	 * 	return true, wenn unfertige Auftragsteile, sonst false
	 */
	protected boolean hasUnfinishedParts(Document project) {
		boolean isUnfinished = false;
		
		// 1. check for top level project
		if (project.hasValue("TypeCommision") && !project.getValue("TypeCommision").isNull()) {
			if (project.stringValue("TypeCommision").equals("Festpreis"))
				isUnfinished = true;
		}
		
		// 2. check sub projects if no unfinished part is found for top level
		if (!isUnfinished) {
			Project projectUtil = new Project(project);
			CollectionDocument projects = projectUtil.getSubprojects(true, false);
			for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); ++projectIndex) {
				Document currentProject = projects.getDocument(projectIndex);
				if (currentProject.hasValue("TypeCommision") && !currentProject.getValue("TypeCommision").isNull()) {
					if (currentProject.stringValue("TypeCommision").equals("Festpreis"))
						isUnfinished = true;
				}
			}
		}
		
		return isUnfinished;
	}
	
	@Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", 
				"PerformProjectUnfinishedChart", this.getClass()); 
	}
	
	/**
	 * These fields carry per-run state between evaluate(Document, ChartResult) and the per-project
	 * evaluate. One instance must therefore not be evaluated concurrently.
	 */
	protected String overallCaption;
	protected double plannedHoursSum;
	protected double actualHoursSum;
	protected double overallSum;
	protected int row;
	/**
	 * Set from the default currency in evaluate but not read within this class.
	 */
	protected int precision1;
}
