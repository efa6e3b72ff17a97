package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.consolidator.Manager;
import com.cyteto.v20.consolidator.base.SimpleRequest;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DatastoreFactory;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.BudgetCategoryType;
import de.norvovex.pmkernel.DetailBudget;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.budget.BudgetUtils;
import de.norvovex.pmkernel.budget.DetailBudgetProvider;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.consolidation.budget.BudgetCategory;
import de.norvovex.pmkernel.consolidation.budget.BudgetConsolidator;
import de.norvovex.pmkernel.consolidation.budget.ConsolidatedBudget;
import de.norvovex.pmkernel.consolidation.budget.ConsolidatedBudgets;
import de.norvovex.pmkernel.document.DetailBudgetDocument;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Employee;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Unit;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;

/**
 * Builds a two-axis matrix chart: each cell value is computed from jobs and detail budgets whose
 * category falls on that X and Y axis category. The document type chosen in the constructor
 * switches the chart into a unit-manager or cost-unit-responsible variant.
 */
public class Report_MultiMatrix  extends AbstractReportBasedChart {

	private static final String chartDocumentType = "Report_MultiMatrix";
	private boolean unitManagerChart;
	private boolean costUnitResponsibleChart;

	public Report_MultiMatrix() {}

	/**
	 * Plain variant: both restriction flags stay false, so employees and cost units come only from
	 * the input data.
	 */
	public Report_MultiMatrix (Application application) {
		super(application, chartDocumentType);
		unitManagerChart = false;
		costUnitResponsibleChart = false;
	}

	/**
	 * Only the two literal document types below set a restriction flag; any other type behaves
	 * like the plain chart. A null documentType makes the equals call throw.
	 */
	public Report_MultiMatrix (Application application,
			String documentType) {

		super(application, documentType);
		if(documentType.equals("Report_MultiMatrixUnitManager")) {
			this.unitManagerChart = true;
		}
		else if(documentType.equals("Report_MultiMatrixCostUnitResponsible")) {
			this.costUnitResponsibleChart = true;
		}
	}

	/**
	 * Evaluates the chart in fixed order: collect inputs, narrow employees and cost units, fetch
	 * budgets, build both axes, consolidate actual time, then fill every cell for every result
	 * type. It always returns true; failures surface as runtime exceptions.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		// Filter interval:
		DateTime begin = null;
		DateTime end = null;
		if(!parameters.getValue("Start").isNull())
			begin = parameters.dateValue("Start");
		if(!parameters.getValue("End").isNull())
			end = parameters.dateValue("End");

		// First step is to fetch all objects needed (Projects, Employees, Units)
		// depending on the input, that can be both objects or object lists.
		// The results will be stored in the map "inputData", indexed by the object type.
		Map inputData = getInputData(parameters);

		// Get the projects:
		CollectionDocument projects = getProjects(parameters, begin, end, inputData);

		// Get the employees:
		CollectionDocument employees = (CollectionDocument)inputData.get("Employee");

		// Get the units:
		CollectionDocument units = (CollectionDocument)inputData.get("Unit");
		
		// Get the cost units:
		CollectionDocument costUnits = (CollectionDocument)inputData.get("CostUnit");
		
		// Stays empty in the unit-manager variant when no employee qualifies, so every job-based
		// cell then evaluates to zero.
		List allJobs = new ArrayList();
		// getUnitMembers never returns null, so the count check below needs no null guard.
		if(unitManagerChart) {
			// only those employees, directly or indirectly assigned to a unit of which
			// the user is manager (including sub-units).
			employees = getUnitMembers(employees, units);
			if(employees.getDocumentCount() > 0) {
				allJobs = getJobs(projects, employees, inputData);
			}
		}
		else {
			// getJobs and findBudgets take an empty collection rather than null to mean "no
			// employee filter".
			if(employees == null)
				employees = new CollectionDocumentImpl(application, false);
			allJobs = getJobs(projects, employees, inputData);
		}
		// The responsible variant replaces the selection with only the cost units whose
		// Responsible is the current user; if none were selected, it queries them all.
		if(costUnitResponsibleChart) {
			costUnits = getCostUnits(costUnits);
		}
		else {
			if(costUnits == null)
				costUnits = new CollectionDocumentImpl(application, false);
		}
		
		
		// Get the keys of the filtered cost units; the responsible variant counts its own cost units
		Set filteredCostUnits = getCostUnits(inputData);
		if(costUnitResponsibleChart)
			for(int i = 0; i < costUnits.getDocumentCount(); i++)
				filteredCostUnits.add(costUnits.getDocument(i).stringValue("CostUnit"));
		
		// Now get all budgets for the filtered objects:
		// A restricted variant with nothing left to show loads no budgets, since an empty
		// collection would mean "no filter" to findBudgets.
		List budgetsInvolved = new ArrayList();
		if((!unitManagerChart || employees.getDocumentCount() > 0)
				&& (!costUnitResponsibleChart || costUnits.getDocumentCount() > 0))
			budgetsInvolved = DetailBudgetProvider.findBudgets(application,
								(begin != null ? begin.getTime() : null), 
								(end != null ? end.getTime() : null),
								projects, employees, units, costUnits);

		
		// Both axis types are read once and reused below. The category maps must be built before
		// getAxisCategories, because that method may add an OTHER entry to the job map.
		String axisTypeX = parameters.stringValue("Axis_X");
		Map jobCategoriesX = getJobCategories(allJobs, axisTypeX);
		Map budgetCategoriesX = getBudgetCategories(budgetsInvolved, axisTypeX);
		
		String axisTypeY = parameters.stringValue("Axis_Y");
		Map jobCategoriesY = getJobCategories(allJobs, axisTypeY);
		Map budgetCategoriesY = getBudgetCategories(budgetsInvolved, axisTypeY);
		
		// getAxisCategories may add an OTHER entry to the job category map it is given, so cell
		// lookups below must use these same map instances.
		SortedSet xAxisCategories = getAxisCategories(parameters, costUnits, true, jobCategoriesX, budgetCategoriesX);
		SortedSet yAxisCategories = getAxisCategories(parameters, costUnits, false, jobCategoriesY, budgetCategoriesY);
		
		// Map the AxisCategories to BudgetCategory values: a key for each
		// external category (like employee), or a time period key on a timeline.
		BudgetCategoryType categoryXType;
		// Translates the legacy axis type string into the consolidator's category type. Failure is
		// rethrown unchecked, which aborts the whole chart.
		try {
			categoryXType = BudgetCategoryType.fromLegacy(axisTypeX);
		} catch (ClassNotFoundException ex) {
			// should almost never happen
			throw new RuntimeException(ex);
		}
		List valueListX = new ArrayList();
		BudgetCategoryType categoryYType;
		try {
			categoryYType = BudgetCategoryType.fromLegacy(axisTypeY);
		} catch (ClassNotFoundException ex) {
			// should almost never happen
			throw new RuntimeException(ex);
		}
		List valueListY = new ArrayList();

		// On a Timeline axis, categories with no period key are skipped, so valueListX can be
		// shorter than the axis. The OTHER category of a timeline is an example.
		Iterator<AxisCategory> iteratorX = xAxisCategories.iterator();
		while(iteratorX.hasNext()) {
			AxisCategory acX = iteratorX.next();
			if(!axisTypeX.equals("Timeline")) {
				valueListX.add(acX.getKey());
			}
			else {
				String periodKey = BudgetCategory.getTimePeriodKeys(acX);
				if(periodKey != null) {
					valueListX.add(periodKey);
				}
			}
		}
		Iterator<AxisCategory> iteratorY = yAxisCategories.iterator();
		while(iteratorY.hasNext()) {
			AxisCategory acY = iteratorY.next();
			if(!axisTypeY.equals("Timeline")) {
				valueListY.add(acY.getKey());
			}
			else {
				String periodKey = BudgetCategory.getTimePeriodKeys(acY);
				if(periodKey != null) {
					valueListY.add(periodKey);
				}
			}
		}
		// Index 0 is the X dimension and index 1 the Y dimension. getMatrixCellValue builds its
		// coordinates in the same order.
		BudgetCategory[] categories = new BudgetCategory[2];
		categories[0] = new BudgetCategory(categoryXType, valueListX);
		categories[1] = new BudgetCategory(categoryYType, valueListY);

		// Consolidate and wait...
		ConsolidatedBudgets consolidatedBudgets = null;
		try {

			// XX: optimize storage for all JobIDs...
			// XX: optimize input to DS


			Datastore defaultDatastore = application.getDefaultDatastore();
			// Sets up a second datastore with the default configuration for the consolidator. Any
			// failure is rethrown unchecked, which aborts the chart.
			DatastoreFactory datastoreFactory = application.getComponentOfType(DatastoreFactory.class);
			Datastore secondaryDatastore = null;
			try
			{
				secondaryDatastore = datastoreFactory.createDatastore(defaultDatastore.getConfig(), application);
			}
			catch (Exception ex)
			{
				throw new RuntimeException("Cannot install secondary datastore", ex);
			}


			// Collects job keys into a set, so the same job listed twice is passed only once.
			Set jobIds = new HashSet();
			for (int j = 0; j < allJobs.size(); j++)
			{
				Document jobDoc = (Document)allJobs.get(j);
				jobIds.add(jobDoc.stringValue("Job"));
			}

			Manager manager = application.getComponentOfType(Manager.class);
			BudgetConsolidator consolidator =
				new BudgetConsolidator(
							secondaryDatastore, defaultDatastore,
							manager, categories,
							jobIds, 
							begin, end,
							xAxisCategories, yAxisCategories,
							filteredCostUnits);
			
			// 1000 * 60 * 60 = 3,600,000 ms, one hour.
			long timeout = 1000 * 60 * 60;	// XX: use a property (this is an hour!)
			SimpleRequest request = new SimpleRequest(consolidator, application);
			
			// On timeout the exception is only logged and consolidatedBudgets stays null. An
			// "Actual Time" cell then fails with a NullPointerException in getMatrixCellValue.
			consolidatedBudgets = (ConsolidatedBudgets)Manager.waitForResult(request, 0, timeout);
		}
		catch (TimeoutException ex) {
			application.log(ex);
		}

		Report_MultiMatrixData matrixData = new Report_MultiMatrixData();
		matrixData.setXAxisCategories(xAxisCategories);
		matrixData.setYAxisCategories(yAxisCategories);
		List resultTypes = new ArrayList();
		// The order of the result modes in the parameters sets the order of result types in the
		// output.
		ValueList types = parameters.collectionValue("ResultMode");
		for(int t = 0; t < types.size(); t++) {
			resultTypes.add(types.get(t).stringValue());
		}
		matrixData.setResultValueTypes(resultTypes);
		matrixData.setXAxisDimension(application.getCaption("Document", axisTypeX));
		matrixData.setYAxisDimension(application.getCaption("Document", axisTypeY));
		matrixData.setShowSumX(parameters.booleanValue("SumX"));
		matrixData.setShowSumXTotal(parameters.booleanValue("SumXTotal"));
		matrixData.setShowSumXPercent(parameters.booleanValue("SumXPercent"));
		matrixData.setShowSumY(parameters.booleanValue("SumY"));
		matrixData.setShowSumYTotal(parameters.booleanValue("SumYTotal"));
		matrixData.setShowSumYPercent(parameters.booleanValue("SumYPercent"));

		// Defaults apply when a parameter is absent: result types become columns, and empty
		// columns and lines stay visible.
		matrixData.setResultTypesAsColumns(true);
		if(parameters.hasValue("ResultTypesAsColumns")) {
			matrixData.setResultTypesAsColumns(parameters.booleanValue("ResultTypesAsColumns"));
		}
		matrixData.setHideEmptyColumns(false);
		matrixData.setHideEmptyLines(false);
		if(parameters.hasValue("HideEmptyColumns")) {
			matrixData.setHideEmptyColumns(parameters.booleanValue("HideEmptyColumns"));
		}
		if(parameters.hasValue("HideEmptyLines")) {
			matrixData.setHideEmptyLines(parameters.booleanValue("HideEmptyLines"));
		}


		// 1. build budget matrix (assign all budgets to the matrix cells) 
		Map budgetMatrix = new HashMap();
		// Step 1: a budget is put into every cell formed by crossing its relevant X categories
		// with its relevant Y categories. A budget matching several categories is therefore
		// counted in several cells.
		Iterator i = null;
		for(i = budgetsInvolved.iterator(); i.hasNext();) {

			DetailBudget budget = (DetailBudget)i.next();
			List relevantXCategories = 
				BudgetCategory.getCategories(application,
						budget, categoryXType, xAxisCategories);
			List relevantYCategories = 
				BudgetCategory.getCategories(application,
						budget, categoryYType, yAxisCategories);

			Iterator x = relevantXCategories.iterator();
			while(x.hasNext()) {
				AxisCategory xCategory = (AxisCategory)x.next();

				Iterator y = relevantYCategories.iterator();
				while(y.hasNext()) {
					AxisCategory yCategory = (AxisCategory)y.next();

					// Create "CompoundKey" key for this matrix cell
					SimpleCompoundKey sck = new SimpleCompoundKey(xCategory, yCategory);

					// assign the budget to the "bucket list" for the cell
					List budgetsList = new ArrayList();
					// Reuses the existing bucket for the cell. The put is redundant for an
					// existing list but harmless.
					if(budgetMatrix.containsKey(sck)) {
						budgetsList = (List)budgetMatrix.get(sck);
					}
					budgetsList.add(budget);
					budgetMatrix.put(sck, budgetsList);
				}
			}
		}

		// 2. Fill all result cells (jobs and budgets)
		Iterator iteratorX1 = xAxisCategories.iterator();
		// Step 2: fills every X/Y pair for every result type, so the work grows with |X| * |Y| *
		// resultTypes.
		while(iteratorX1.hasNext()) {
			AxisCategory acX = (AxisCategory)iteratorX1.next();
			Iterator iteratorY1 = yAxisCategories.iterator();

			while(iteratorY1.hasNext()) {
				AxisCategory acY = (AxisCategory)iteratorY1.next();

				for(int resIndex = 0; resIndex < resultTypes.size(); resIndex++) {

					String resultType = (String)resultTypes.get(resIndex);
					// Get the timeperiod to use here.
					// If the axis represent timeperiods, then take this timeperiod. Otherwise
					// take the filter timeperiod.
					DateTime cellBegin = null;
					// Copies of the filter dates are used, so later reassignment of the cell
					// bounds cannot change begin and end.
					if(begin != null)
						cellBegin = new DateTime(begin);
					DateTime cellEnd = null;
					if(end != null)
						cellEnd = new DateTime(end);

					// acX/acY have a "key" and a "timeperiod" field. For the restrictions on jobs, see
					// xJobs/yJobs and cellBegin/cellEnd


					// xJobs: Specify all jobs for x restriction:
					List xJobs = new ArrayList();
					// A null xJobs, from a category missing in jobCategoriesX, makes the cell
					// job-free. getMatrixCellValue then returns only the budget-based value.
					if(!acX.isTimePeriod()) {
						// jobs of this category (all jobs for the catch-all timeline category)
						if(axisTypeX.equals("Timeline") && acX == AxisCategory.OTHER) {
							xJobs = allJobs;
						}
						else {
							// OccupationTT cells always use all jobs, because the occupation of
							// the time tracking is not a job attribute.
							if(axisTypeX.equals("OccupationTT")) {
								xJobs = allJobs;
							}
							else {
								xJobs = (List)jobCategoriesX.get(acX);
							}
						}
					}
					else {
						// set the timeperiod for this
						if(axisTypeX.equals("OccupationTT")) {
							xJobs = allJobs;
						}
						else {
							// A time-period category uses all jobs, limited to the category's
							// period instead of the filter interval.
							xJobs = allJobs;
							cellBegin = acX.getTimePeriod().getStart();
							cellEnd = acX.getTimePeriod().getEnd();
						}
					}

					// yJobs: Restrict for all jobs defined by the y-axis:
					List yJobs = new ArrayList();
					// The Y side has no OccupationTT special case, so jobCategoriesY.get may
					// return null here.
					if(!acY.isTimePeriod()) {
						// jobs of this category (all jobs for the catch-all timeline category)
						if(axisTypeY.equals("Timeline") && acY == AxisCategory.OTHER) {
							yJobs = allJobs;
						}
						else
							yJobs  = (List)jobCategoriesY.get(acY);
					}
					else {
						// set the timeline for this
						yJobs = allJobs;
						// When both axes are time periods, the Y period overwrites the X period.
						cellBegin = acY.getTimePeriod().getStart();
						cellEnd = acY.getTimePeriod().getEnd();
					}


					// cellBegin/cellEnd: When restricted for time according to one of the axes,
					// take this time, otherwise take the parameters

					// Exception:
					// - if the axis type (x/y) is timeline, and the category represents
					//	 the catchall "other" category, then take the
					//	 parameters Axis_Start/Axis_End instead.
					boolean takeParameterInterval = true;
					// The OTHER column or row of a timeline uses Axis_Start and Axis_End, where
					// null means open-ended. takeParameterInterval is then false, so
					// getMatrixCellValue skips job values unless both bounds are set.
					if((axisTypeX.equals("Timeline") && acX == AxisCategory.OTHER) ||
							(axisTypeY.equals("Timeline") && acY == AxisCategory.OTHER)) {
						if(parameters.getValue("Axis_Start").isNull())
							cellBegin = null;
						else
							cellBegin = parameters.dateValue("Axis_Start");
						if(parameters.getValue("Axis_End").isNull()) 
							cellEnd = null;
						else
							cellEnd = parameters.dateValue("Axis_End");
						takeParameterInterval = false;
					}

					double cellValue =  getMatrixCellValue(xJobs, yJobs, resultType, cellBegin, cellEnd,
												takeParameterInterval, axisTypeX, axisTypeY, acX, acY, 
												consolidatedBudgets,
												budgetMatrix);


					// Every cell gets an entry, including zeros. Hiding empty lines and columns is
					// left to the output.
					matrixData.setResult(acX, acY, resultType, new Double(cellValue));
				}
			}
		}

		// The output object writes itself into result during construction; the instance is not
		// kept.
		new Report_MultiMatrixOutput(result, matrixData, parameters);
		return true;
	}

	/**
	 * Returns the cost unit keys that filter the consolidation. With no cost units in the input,
	 * the plain chart returns null, meaning no filter. The responsible variant returns an empty
	 * set, and a selection restricts to units whose Responsible is the current user.
	 */
	private Set getCostUnits(Map inputData)
	{
		Set result = null;
		CollectionDocument costUnitDocuments = (CollectionDocument)inputData.get("CostUnit");
		Document user = projectile.getUser();
		Value userValue = new Value(user.createDocumentLink());

		if (costUnitDocuments == null || costUnitDocuments.getDocumentCount() <= 0)
		{
			if (costUnitResponsibleChart)
				result = new HashSet();
		}
		else
		{
			result = new HashSet();
			for (int i = 0; i < costUnitDocuments.getDocumentCount(); i++)
			{
				Document costUnitDocument = costUnitDocuments.getDocument(i, true, false);
				if (! costUnitResponsibleChart)
				{
					result.add(costUnitDocument.stringValue("CostUnit"));
				}
				else if (costUnitDocument.getValue("Responsible").compareTo((byte)0, userValue))
				{
					result.add(costUnitDocument.stringValue("CostUnit"));
				}
			}
		}

		return result;
	}

	/**
	 * Groups the selected input documents by their document type
	 * (Project, Employee, Unit, CostUnit, ...).
	 */
	private Map getInputData(Document parameters) {

		// Map for all objects:
		Hashtable documents = new Hashtable();

		// The selected objects
		ValueList inputData = parameters.collectionValue("Inputdata");
		// Input links are grouped by link type, so the map keys are type names such as "Project"
		// or "Employee". A type that never appears has no key, and callers read that as null.
		for(int i = 0; i < inputData.size(); i++) {

			DocumentLink link = inputData.get(i).documentLinkValue();

			// get the sublist for this type
			CollectionDocument typeCollection = (CollectionDocument) documents.get(link.getType());
			if(typeCollection == null) {

				typeCollection = new CollectionDocumentImpl(application, "");
				documents.put(link.getType(), typeCollection);
			}
			typeCollection.addDocumentLink(link);
		}
		return documents;
	}

	/**
	 * Returns the projects matching the category, product and activity filters, expanded to their
	 * top projects plus all subprojects. Returns null only when no project was input and no filter
	 * was set, which means "no project restriction".
	 */
	private CollectionDocument getProjects(Document parameters, DateTime begin, DateTime end,
							Map inputData) {

		// Create the query itself
		Query projectQuery = new Query();

		// define the document type to search for...
		projectQuery.setDocumentType("Project");

		// Select all field according to template
		DocumentTemplate projectTemplate = application.getTemplate("Project");
		// Field type 7 is excluded from the required SQL fields. All other template fields are
		// fetched.
		for(int i = 0; i < projectTemplate.size(); i++) {
			DocumentField field = projectTemplate.getField(i);
			if(field.getType() != 7) {
				projectQuery.setSpecialProperty("SQL_FieldRequired_" + i, new Value(projectTemplate.getName(i)));
			}
		}

		// add project categories...
		if(parameters.collectionValue("CategoryProject").size() != 0) {

			if(parameters.collectionValue("CategoryProject").size() == 1) {
				projectQuery.add(Query.exp("Category", "=",
									parameters.collectionValue("CategoryProject").get(0)));
			}
			else {
				QueryExpression[] expressions =
					new QueryExpression[parameters.collectionValue("CategoryProject").size()];
				for(int i = 0; i <  parameters.collectionValue("CategoryProject").size(); i++) {
					expressions[i] = Query.exp("Category", "=", parameters.collectionValue("CategoryProject").get(i));
				}
				projectQuery.add(new QueryExpression(false /* this is an OR query */, expressions));
			}
		}

		// add product categories...
		if(parameters.collectionValue("Category3").size() != 0) {

			if(parameters.collectionValue("Category3").size() == 1) {
				projectQuery.add(Query.exp("Category3", "=",
									parameters.collectionValue("Category3").get(0)));
			}
			else {
				QueryExpression[] expressions =
					new QueryExpression[parameters.collectionValue("Category3").size()];
				for(int i = 0; i <  parameters.collectionValue("Category3").size(); i++) {
					expressions[i] = Query.exp("Category3", "=", parameters.collectionValue("Category3").get(i));
				}
				projectQuery.add(new QueryExpression(false /* this is an OR query */, expressions));
			}
		}

		// add products...
		if(parameters.collectionValue("Category4").size() != 0) {

			if(parameters.collectionValue("Category4").size() == 1) {
				projectQuery.add(Query.exp("Category4", "=",
									parameters.collectionValue("Category4").get(0)));
			}
			else {
				QueryExpression[] expressions =
					new QueryExpression[parameters.collectionValue("Category4").size()];
				for(int i = 0; i <  parameters.collectionValue("Category4").size(); i++) {
					expressions[i] = Query.exp("Category4", "=", parameters.collectionValue("Category4").get(i));
				}
				projectQuery.add(new QueryExpression(false /* this is an OR query */, expressions));
			}
		}
		
		// Add Activity filters:
		if(parameters.collectionValue("Activity").size() != 0) {

			if(parameters.collectionValue("Activity").size() == 1) {
				projectQuery.add(Query.exp("Active", "=",
									parameters.collectionValue("Activity").get(0)));
			}
			else {
				QueryExpression[] expressions =
					new QueryExpression[parameters.collectionValue("Activity").size()];
				for(int i = 0; i <  parameters.collectionValue("Activity").size(); i++) {
					expressions[i] = Query.exp("Active", "=", parameters.collectionValue("Activity").get(i));
				}
				projectQuery.add(new QueryExpression(false /* this is an OR query */, expressions));
			}
		}

		CollectionDocument projects = (CollectionDocument)inputData.get("Project");
		// Filters are applied to the input projects locally; without input projects, the same
		// filters query all projects.
		if(projectQuery.size() > 0) {
			// if input is either a project or a project collection,
			// filter for any category filter:
			if(projects != null) {
				projects = projects.filterDocuments(projectQuery);
			}
			else {
				projects = application.performQuery(projectQuery);
			}
		}

		if (projects != null)
		{
			// restrict to the top projects and add their subprojects
			Projectile projectile = application.getComponentOfType(Projectile.class);
			// Selected subprojects are first replaced by their top project and then expanded
			// again. Selecting one subproject therefore brings in its whole tree.
			projects = projectile.getTopProjects(projects);
			projects = projectile.addSubProjects(projects);
		}
		return projects;
	}


	/**
	 * Returns the job documents matching the filters. As a side effect it merges the members of
	 * the input units into inputData's "Employee" entry, which evaluate also reads. Input jobs are
	 * filtered locally; otherwise jobs of the projects are queried in batches, or, without
	 * projects, all matching jobs.
	 */
	private List getJobs(CollectionDocument projects, CollectionDocument employees,
			Map inputData) {

		Query jobQuery = new Query();
		jobQuery.setDocumentType("Job");
		jobQuery.setAccessControl(false);	// XX: Check if we still need this

		// Select all field according to template
		DocumentTemplate jobTemplate = application.getTemplate("Job");
		for(int i = 0; i < jobTemplate.size(); i++) {
			DocumentField field = jobTemplate.getField(i);
			if(field.getType() != 7) {
				jobQuery.setSpecialProperty("SQL_FieldRequired_" + i, new Value(jobTemplate.getName(i)));
			}
		}

		// Reads the filters from the chart parameters held by the base class, not from an
		// argument.
		Document parameters = this.chartParameters.getDocument();

		if(parameters.collectionValue("CostCenter").size() != 0) {

			// for cost center, take the cost center from the employee asigned to the
			// job...
			jobQuery.add(Query.exp("Job.Employee", "->", "Employee"));
			if(parameters.collectionValue("CostCenter").size() == 1) {
				jobQuery.add(Query.exp("Employee.CostCenter", "=",
										parameters.collectionValue("CostCenter").get(0)));
			}
			else {
				QueryExpression[] expressions =
					new QueryExpression[parameters.collectionValue("CostCenter").size()];
				for(int i = 0; i <  parameters.collectionValue("CostCenter").size(); i++) {
					expressions[i] = Query.exp("Employee.CostCenter", "=",
									   parameters.collectionValue("CostCenter").get(i));
				}
				jobQuery.add(new QueryExpression(false /* this is an OR query */, expressions));
			}
		}

		// Job priorities:
		if(parameters.collectionValue("Priority").size() != 0) {

			if(parameters.collectionValue("Priority").size() == 1) {
				jobQuery.add(Query.exp("Priority", "=",
										parameters.collectionValue("Priority").get(0)));
			}
			else {
				QueryExpression[] expressions =
					new QueryExpression[parameters.collectionValue("Priority").size()];
				for(int i = 0; i <  parameters.collectionValue("Priority").size(); i++) {
					expressions[i] = Query.exp("Priority", "=",
									   parameters.collectionValue("Priority").get(i));
				}
				jobQuery.add(new QueryExpression(false /* this is an OR query */, expressions));
			}
		}



		// XX: Check if this works (if input is a collection of units,
		// we don't take a unit, but all jobs of each employee asigned to this unit...)
		// actually, we just have to factor in the units and to use it like employees.
		// more ideally, create an "Employee.Unit" query (all employees assigned to an unit)
		// or have a project setting: "Employees entitled to book on this project..."
		CollectionDocument unitEmployees = new CollectionDocumentImpl(application, false);
		// Unit members are merged into inputData only, not into the employees argument, so they do
		// not restrict this job query. In the unit-manager variant they are skipped entirely,
		// because getUnitMembers has already done that.
		if(inputData.get("Unit") != null && !unitManagerChart) {
			CollectionDocument allUnits = (CollectionDocument)inputData.get("Unit");

			for(int unitIndex = 0; unitIndex < allUnits.getDocumentCount(); unitIndex++) {
				Document unitDoc = allUnits.getDocument(unitIndex, true, false);
				Unit unitUtil = new Unit(unitDoc);
				CollectionDocument unitMembers = unitUtil.getMembers(true, false );
				unitEmployees.add(unitMembers, false /* no duplicates */, (byte) 1);
			}
			if(inputData.get("Employee") == null) {
				inputData.put("Employee", unitEmployees);
			}
			else {
				CollectionDocument allEmployees = (CollectionDocument)inputData.get("Employee");
				allEmployees.add(unitEmployees, false /* no duplicates */,
										(byte) 1);
				inputData.put("Employee", allEmployees);
			}
		}

		// employee assigned itself:
		if(employees.getDocumentCount() > 0) {
			if(employees.getDocumentCount() == 1) {
				jobQuery.add(Query.exp("Employee", "=",
						new Value(employees.getDocumentLink(0))));
			}
			else {
				QueryExpression[] employeesExp =
					new QueryExpression[employees.getDocumentCount()];
				for(int i = 0; i < employees.getDocumentCount(); i++) {

					employeesExp[i] = Query.exp("Employee", "=",
							new Value(employees.getDocumentLink(i)));
				}
				jobQuery.add(new QueryExpression(false, employeesExp));
			}
		}

		// XX: Normally should be asigned to employee
		// XX: add "OR" parameter.
		CollectionDocument occupations = new CollectionDocumentImpl(application, false);
		if(inputData.get("Occupation") != null) {
			occupations = (CollectionDocument)inputData.get("Occupation");
		}
		if(occupations.getDocumentCount() > 0) {
			if(occupations.getDocumentCount() == 1) {
				jobQuery.add(Query.exp("Occupation", "=",
						new Value(occupations.getDocumentLink(0))));
			}
			else {
				QueryExpression[] occupationsExp =
					new QueryExpression[occupations.getDocumentCount()];
				for(int i = 0; i < occupations.getDocumentCount(); i++) {
					occupationsExp[i] = Query.exp("Occupation", "=",
							new Value(occupations.getDocumentLink(i)));
				}
				jobQuery.add(new QueryExpression(false, occupationsExp));
			}
		}

		// Milestones:
		// Jobs preceeding this milestone...
		CollectionDocument milestones = new CollectionDocumentImpl(application, false);
		if(inputData.get("Milestone") != null) {
			milestones = (CollectionDocument)inputData.get("Milestone");
			if(milestones.getDocumentCount() > 0) {

				// get all jobs preceeding the milestone, and "OR" the query
				// with these jobs
				Vector preceedingJobs = new Vector();
				// Collects the keys of the jobs that precede each selected milestone (JobA entries
				// of timings whose JobB is the milestone). A key that cannot be resolved is logged
				// and stored as null.
				for(int msIndex = 0; msIndex < milestones.getDocumentCount(); msIndex++) {

					Document msDoc = milestones.getDocument(msIndex);
					// get all jobs preceeding the Job
					Query timingQuery = new Query();
					timingQuery.setDocumentType("ProjectTiming");
					timingQuery.add(Query.exp("JobB", "=", new Value(new DocumentLink(msDoc))));
					CollectionDocument result = application.performQuery(timingQuery);
					for(int resIndex = 0; resIndex < result.getDocumentCount(); resIndex++) {

						Document timingDoc = result.getDocument(resIndex);
						DocumentLink jobALink = timingDoc.documentLinkValue("JobA");
						jobALink.setAccessControl(false);
						String jobKey = null;
						try {
							jobKey = Links.getFirstKey(application, jobALink);
						}
						catch(DataNotFoundException ex) {
							application.log(ex);
						}
						preceedingJobs.add(jobKey);
					}
				}
				if(preceedingJobs.size() > 0) {
					if(preceedingJobs.size() == 1) {
						jobQuery.add(Query.exp("Job", "=",
								new Value((String)preceedingJobs.get(0))));
					}
					else {
						QueryExpression[] expressions =
							new QueryExpression[preceedingJobs.size()];
						for(int i = 0; i < preceedingJobs.size(); i++) {
							expressions[i] = Query.exp("Job", "=", new Value((String)preceedingJobs.get(i)));
						}

						jobQuery.add(new QueryExpression(false, expressions));
					}
				}
			}
		}

		CollectionDocument jobs = (CollectionDocument)inputData.get("Job");
		List allJobs = new ArrayList();

		/* XX: If an input object (job, employee...) has been given as a parameter,
		 *     this object acts as a filter for all future queries (the corr. ID is
		 *     added to every query as an AND restriction... */

		if(jobs != null) {

			// Filter local queries (against input data) and adjust only jobs,
			// that belong to one of the projects.

			jobs = jobs.filterDocuments(jobQuery);

			for(int i = 0; i < jobs.getDocumentCount(); i++) {

				Document job = jobs.getDocument(i);
				// keep only jobs of the selected projects (if any)
				if(projects == null ||
						projects.getCollection().contains(new Value(job.documentLinkValue("Project")))) {
					allJobs.add(job);
				}
			}
		}
		else if (projects != null) {

			// Split the project expressions into packages of at most
			// getMaxQueryExpressions() expressions per query:

			Vector queryPackages = new Vector();
			Vector actualQueryPackage = new Vector();

			for(int projectID = 0; projectID < projects.getDocumentCount(); projectID++) {

				DocumentLink project = projects.getDocumentLink(projectID);

				actualQueryPackage.addElement(Query.exp("Job.Project", "=", new Value(project)));

				if(actualQueryPackage.size() == projectile.getMaxQueryExpressions()) {
					// create a new query part from this, add it to the addquery
					QueryExpression[] expressions = new QueryExpression[projectile.getMaxQueryExpressions()];
					for(int i = 0; i < projectile.getMaxQueryExpressions(); i++) {
						expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
					}

					queryPackages.addElement(new QueryExpression(false, expressions));

					// new package for adding items:
					actualQueryPackage = new Vector();
				}
			}

			// Add the rest: If there are still values to add...
			if(actualQueryPackage.size() != 0) {
				// A single remaining expression is added as it is, without an OR wrapper.
				if(actualQueryPackage.size() == 1) {
					queryPackages.addElement(actualQueryPackage.elementAt(0));
				}
				else {
					QueryExpression[] expressions =
						new QueryExpression[actualQueryPackage.size()];
					for(int i = 0; i < actualQueryPackage.size(); i++) {
						expressions[i] = (QueryExpression) actualQueryPackage.elementAt(i);
					}
					queryPackages.addElement(new QueryExpression(false, expressions));
				}
			}


			for(int i = 0; i < queryPackages.size(); i++) {

				// Each batch query copies the fields and filters of jobQuery and adds its own
				// package of projects. A job matching more than one package would be added twice.
				Query q = new Query();
				q.setDocumentType("Job");
				q.setAccessControl(false);

				// copy all special properties:
				Iterator specialProperties = jobQuery.getSpecialPropertyNames();
				while(specialProperties.hasNext()) {
					String name = (String)specialProperties.next();
					q.setSpecialProperty(name, jobQuery.getSpecialProperty(name));
				}

				// copy all conditions from jobquery
				for(int j = 0; j < jobQuery.size(); j++) {
					q.add(jobQuery.get(j));
				}

				q.add((QueryExpression)queryPackages.elementAt(i));

				jobs = application.performQuery(q);

				for(int j = 0; j < jobs.getDocumentCount(); j++) {
					Document job = jobs.getDocument(j);
					allJobs.add(job);
				}
			}

		}
		else {
			// Without jobs or projects, all jobs passing the filters are queried with access
			// control off.
			jobs = application.performQuery(jobQuery);

			for(int i = 0; i < jobs.getDocumentCount(); i++) {

				Document job = jobs.getDocument(i);
				allJobs.add(job);
			}
		}
		return allJobs;
	}

	@Override
	public void registerChart() {
		// Registers this class under the chart and action names used to invoke it.
		ChartRegistry.registerChart("MultiMatrixChart", "PerformMultiMatrix", this.getClass());
	}

	/**
	 * Chart type code 2; its meaning is defined by the caller.
	 */
	public byte getType() {

		return 2;

	}

	@Override
	public DocumentTemplate[] createReportSamples() {

		DocumentTemplate[] samples = new DocumentTemplate[1];
		samples[0] = application.getTemplate(chartDocumentType);
		return samples;
	}

	/**
	 * create all AxisCategories for a given axis type (either Y or X axis)
	 */
	protected SortedSet getAxisCategories(Document parameters, CollectionDocument costUnits, 
							boolean takeX, Map jobCategories, Map budgetCategories) {

		Set axisCategories = new HashSet();

		String axisType = parameters.stringValue("Axis_X");
		if(!takeX) {
			axisType = parameters.stringValue("Axis_Y");
		}

		DateTime begin = null;
		DateTime end = null;
		// The checks test for a null Value object, not an empty one, unlike evaluate, which uses
		// isNull.
		if(parameters.getValue("Start") != null) {
			begin = parameters.dateValue("Start");
		}
		if(parameters.getValue("End") != null) {
			end = parameters.dateValue("End");
		}

		// A timeline axis is built from Axis_Period intervals between Start and End, plus the
		// catch-all OTHER category.
		if(axisType.equals("Timeline")) {

			// Add timeline categories
			// (not the selection filter).

			String period = parameters.stringValue("Axis_Period");
			Vector periodIntervals = ProjectileImpl.createPeriodIntervals(
					begin, end,
					CapacityChart.periodString2Constant(period),
					CapacityChart.periodString2Factor(period));

			for(int periodIndex = 0; periodIndex < periodIntervals.size(); periodIndex++) {
				TimePeriod tp = (TimePeriod)periodIntervals.get(periodIndex);

				String periodCaption  = CapacityChart.getPeriodStatement(period, tp.getStart(), tp.getEnd());
				axisCategories.add(new AxisCategory(tp, periodCaption));
			}
			// Always add an "other" category!
			axisCategories.add(AxisCategory.OTHER);
		}
		else {

			// Every non-timeline axis has the OTHER category, even if no job falls into it.
			axisCategories.add(AxisCategory.OTHER);

			ValueList selectedAxisCategories = new ValueListImpl(application);

			if(axisType.equals("Projects") || axisType.equals("Employee") || axisType.equals("Occupation") ||
					axisType.equals("OccupationTT") ||
					axisType.equals("Milestone") || 
					axisType.equals("Unit") || axisType.equals("UnitProject") ||
					axisType.equals("CostUnit"))
			{
				// Document based categories:
				if(axisType.equals("Projects")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Projects");
				}
				else if(axisType.equals("Employee")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Employees");
				}
				else if(axisType.equals("Occupation") || axisType.equals("OccupationTT")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Occupations");
					// OccupationTT with no selection falls back to all occupations, sorted
					// descriptively.
					if(!axisType.equals("Occupation")) {
						if (selectedAxisCategories.size() <= 0) {
							Query query = new Query();
							query.setDocumentType("Occupation");
							query.setAccessControl(false);
							selectedAxisCategories =
								application.performQuery(query).getCollection();
							selectedAxisCategories.sort(application.getDescriptiveSorting());
						}
					}
				}
				else if(axisType.equals("Milestone")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Milestones");
				}
				else if(axisType.equals("Unit") || axisType.equals("UnitProject")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Units");
				}
				else if (axisType.equals("CostUnit"))
				{
					// Cost unit sources in order of priority: explicit axis selection merged with
					// the filtered cost units, then the filtered cost units alone, then a query.
					// In the responsible variant the query is limited to the user's units.
					if (costUnits == null)
						costUnits = new CollectionDocumentImpl(application, false);
					if (parameters.collectionValue("Axis_CostUnits").size() > 0)
					{
						selectedAxisCategories = parameters.collectionValue("Axis_CostUnits");
						for (int costUnitIndex = 0; costUnitIndex < costUnits.getDocumentCount(); costUnitIndex++)
						{
							Document costUnitDoc = costUnits.getDocument(costUnitIndex, true, false);
							Value link = new Value(costUnitDoc.createDocumentLink());
							if (! selectedAxisCategories.contains(link))
								selectedAxisCategories.add(link);
						}
					}
					else if (costUnits.getDocumentCount() > 0)
					{
						selectedAxisCategories = costUnits.getCollection();
					}
					else
					{
						Query query = new Query();
						query.setDocumentType("CostUnit");
						if (costUnitResponsibleChart)
						{
							Document user = projectile.getUser();
							Value userValue = new Value(user.createDocumentLink());
							query.add(Query.exp("Responsible", "=", userValue));
						}
						query.setAccessControl(false);
						selectedAxisCategories =
							application.performQuery(query).getCollection();
						selectedAxisCategories.sort(application.getDescriptiveSorting());
					}
				}
				// With an explicit selection, only the selected documents form categories. Jobs in
				// all other categories are merged into OTHER, without duplicates.
				if(selectedAxisCategories.size() > 0) {
					for(int i = 0; i < selectedAxisCategories.size(); i++) {
						DocumentLink link = selectedAxisCategories.get(i).documentLinkValue();
						// XX: Remove. Problems with AccessControl
						link.setAccessControl(false);
						String key = null;

						try {
							// An unresolved link is logged and gives a category with a null key.
							key = Links.getFirstKey(application, link);
						} catch (DataNotFoundException ex) {

							application.log(ex);
						}
						// get caption for the link
						String caption = application.getCaption(link, false);
						AxisCategory axisCategory = new AxisCategory(key, caption);
						axisCategories.add(axisCategory);
					}

					// get all other categories added, that are not covered by above selected categories...
					List otherJobs = new ArrayList();
					if(jobCategories.containsKey(AxisCategory.OTHER)) {
						otherJobs  = (List)jobCategories.get(AxisCategory.OTHER);
					}

					// check against all keys in the iteration:
					for(Iterator iterator = jobCategories.keySet().iterator(); iterator.hasNext();) {

						AxisCategory ac = (AxisCategory)iterator.next();
						if(ac == AxisCategory.OTHER || axisCategories.contains(ac))
							continue;

						List jobs = (List)jobCategories.get(ac);

						for(int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {

							Document jobDoc = (Document)jobs.get(jobIndex);
							if(!otherJobs.contains(jobDoc))
								otherJobs.add(jobDoc);
						}
					}
					if(otherJobs.size() > 0)
						jobCategories.put(AxisCategory.OTHER, otherJobs);
				}
				else {
					// Without a selection, every category found among the jobs becomes an axis
					// category.
					for(Iterator iterator = jobCategories.keySet().iterator(); iterator.hasNext();) {
						AxisCategory ac = (AxisCategory)iterator.next();
						if(ac != AxisCategory.OTHER) {
							axisCategories.add(ac);
						}
					}
				}
			}
			else if (axisType.equals("Projecttype") || axisType.equals("Productcategory")
					|| axisType.equals("Products") 
					|| axisType.equals("CostCenter") || axisType.equals("CostCenterProject")) {

				if(axisType.equals("Projecttype")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Projecttypes");
				}
				else if(axisType.equals("Productcategory")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Productcategories");
				}
				else if(axisType.equals("Products")) {
					selectedAxisCategories = parameters.collectionValue("Axis_Products");
				}
				else if(axisType.equals("CostCenter")) {
					selectedAxisCategories = parameters.collectionValue("Axis_CostCenters");
				}
				if(selectedAxisCategories.size() > 0) {

					// take all selected types.The "objects" (categories)
					// are directly inserted in the projects...
					for(int i = 0; i < selectedAxisCategories.size(); i++) {

						// categories:
						String category = selectedAxisCategories.get(i).stringValue();
						// Value-based categories use the value itself as both key and caption.
						AxisCategory axisCategory = new AxisCategory(category, category);
						axisCategories.add(axisCategory);
					}
					// add all other categories already known...
					List otherJobs = new ArrayList();
					if(jobCategories.containsKey(AxisCategory.OTHER)) {
						otherJobs  = (List)jobCategories.get(AxisCategory.OTHER);
					}
					// check against all keys in the iteration:
					for(Iterator iterator = jobCategories.keySet().iterator(); iterator.hasNext();) {

						AxisCategory ac = (AxisCategory)iterator.next();
						if(ac == AxisCategory.OTHER || axisCategories.contains(ac))
							continue;
						List jobs = (List)jobCategories.get(ac);

						for(int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {

							Document jobDoc = (Document)jobs.get(jobIndex);
							if(!otherJobs.contains(jobDoc))
								otherJobs.add(jobDoc);
						}
					}
					if(otherJobs.size() > 0)
						jobCategories.put(AxisCategory.OTHER, otherJobs);
				}
				else {
					for(Iterator iterator = jobCategories.keySet().iterator(); iterator.hasNext();) {
						AxisCategory ac = (AxisCategory)iterator.next();
						if(ac != AxisCategory.OTHER) {
							axisCategories.add(ac);
						}
						else
							axisCategories.add(ac);
					}
				}
			}
		}

		if(costUnits == null)
			costUnits = new CollectionDocumentImpl(application, false);

		// Also, set all budgets and add all categories, if not already
		// present...
		for (Iterator iterator = budgetCategories.keySet().iterator(); 
					iterator.hasNext();)
		{
			AxisCategory ac = (AxisCategory)iterator.next();
			if(ac != AxisCategory.OTHER)
			{
				// Get all selected categories (see jobs...)
				ValueList selectedAxisCategories = new ValueListImpl(application);
				
				if (axisType.equals("CostUnit"))
				{
					if (parameters.collectionValue("Axis_CostUnits").size() > 0)
					{
						selectedAxisCategories = parameters.collectionValue("Axis_CostUnits");
					}
					if (costUnits.getDocumentCount() > 0)
					{
						for (int costUnitIndex = 0; costUnitIndex < costUnits.getDocumentCount(); costUnitIndex++)
						{
							Document costUnitDoc = costUnits.getDocument(costUnitIndex, true, false);
							Value link = new Value(costUnitDoc.createDocumentLink());
							if (! selectedAxisCategories.contains(link))
								selectedAxisCategories.add(link);
						}
					}
					if (selectedAxisCategories.size() > 0)
					{
						String key = ac.getKey();
						// Rebuilds a link in the "Default" datastore from the category key and
						// tests it against the selection. This works only if the selected values
						// are links of that same form.
						DocumentLink link = new DocumentLink("Default", 
								"CostUnit", new Value(key));
						if(selectedAxisCategories.contains(new Value(link))) {
							axisCategories.add(ac);
						}
					}
				}
				
				if(axisType.equals("Employee")) {
					if(parameters.collectionValue("Axis_Employees").size() > 0) {
						selectedAxisCategories = parameters.collectionValue("Axis_Employees");
					}
					if(selectedAxisCategories.size() > 0) {
						String key = ac.getKey();
						DocumentLink link = new DocumentLink("Default", "Employee", new Value(key));
						if(selectedAxisCategories.contains(new Value(link))) {
							axisCategories.add(ac);
						}
					}
				}
				if(axisType.equals("Projects")) {
					if(parameters.collectionValue("Axis_Projects").size() > 0) {
						selectedAxisCategories = parameters.collectionValue("Axis_Projects");
					}
					if(selectedAxisCategories.size() > 0) {
						String key = ac.getKey();
						DocumentLink link = new DocumentLink("Default", "Project", new Value(key));
						if(selectedAxisCategories.contains(new Value(link))) {
							axisCategories.add(ac);
						}
					}
				}
				if(axisType.equals("Unit") || axisType.equals("UnitProject")) {
					if(parameters.collectionValue("Axis_Units").size() > 0) {
						selectedAxisCategories = parameters.collectionValue("Axis_Units");
					}
					if(selectedAxisCategories.size() > 0) {
						String key = ac.getKey();
						DocumentLink link = new DocumentLink("Default", "Unit", new Value(key));
						if(selectedAxisCategories.contains(new Value(link))) {
							axisCategories.add(ac);
						}
					}
				}
				if(axisType.equals("Occupation") || axisType.equals("OccupationTT")) {
					if(parameters.collectionValue("Axis_Occupations").size() > 0) {
						selectedAxisCategories = parameters.collectionValue("Axis_Occupations");
					}
					if(selectedAxisCategories.size() > 0) {
						String key = ac.getKey();
						DocumentLink link = new DocumentLink("Default", "Occupation", new Value(key));
						if(selectedAxisCategories.contains(new Value(link))) {
							axisCategories.add(ac);
						}
					}
				}
			}
		}

		// Now return the categories as a sorted set.
		SortedSet sortedSet = new TreeSet();
		Iterator iteratorX = axisCategories.iterator();
		while(iteratorX.hasNext()) {
			AxisCategory ac = (AxisCategory)iteratorX.next();
			sortedSet.add(ac);
		}
		return sortedSet;
	}

	/**
	 * returns a map with the axis category as the key and a list of all jobs
	 * which belong to this category as the value
	 * @param allJobs complete list with all the jobs of interest
	 * @param axisType which dimension should be used (projects, employee, ...)
	 * @return map from axis category to the list of its jobs
	 */
	protected Map getJobCategories(List allJobs, String axisType) {

		Map jobCategories = new HashMap();
		// Cache for storing top projects of projects:
		Map topProjectCache = new HashMap();

		// Get direct access to the parameters for system dimensions
		// (instead of splitting), e.g. for type of project.
		Document parameters = this.chartParameters.getDocument();

		for(int jobIndex = 0; jobIndex < allJobs.size(); jobIndex++) {

			Document jobDoc = (Document)allJobs.get(jobIndex);

			if(axisType.equals("Projects")) {

				if(!jobDoc.getValue("Project").isNull()) {
					DocumentLink projectLink = jobDoc.documentLinkValue("Project");
					// Jobs whose project cannot be loaded, on access or datastore errors, are
					// silently left out of every category.
					List jobs  = new ArrayList();

					Document projectDoc = null;
					try {
						projectDoc = application.getDocument(projectLink);
					} catch (AccessException ex) {
						// ignored
					} catch (DatastoreException ex) {
						application.log(ex);
					}
					if(projectDoc != null) {
						
						/*
						 *  Return only top projects as entries in the hierarchy,
						 *  controlled by the chart parameter "TopProjectsOnly"
						 *  (default: true).
						 */ 

						boolean topProjectsOnly = true;
						if(parameters.hasValue("TopProjectsOnly")) {
							topProjectsOnly = parameters.booleanValue("TopProjectsOnly");
						}
						Document topProjectDoc = projectDoc;
						if(topProjectsOnly) {
							// The cache is local to this call, so each project's top project is
							// looked up at most once per call.
							topProjectDoc = getTopProject(projectDoc, topProjectCache);
							// Falls back to the project itself when it has no top project, for
							// example when it is a top project already.
							if(topProjectDoc == null) {
								topProjectDoc = projectDoc;
							}
						}

						String key = topProjectDoc.stringValue("Project");
						String caption = topProjectDoc.getDisplayName(false);

						AxisCategory ac = new AxisCategory(key, caption);
						// Add to current entry for this project key:
						if(jobCategories.containsKey(ac)) {
							jobs  = (List)jobCategories.get(ac);
						}
						jobs.add(jobDoc);
						jobCategories.put(ac, jobs);
					}
				}
				else {
					AxisCategory ac = AxisCategory.OTHER;
					List jobs  = new ArrayList();

					if(jobCategories.containsKey(ac)) {
						jobs  = (List)jobCategories.get(ac);
					}
					jobs.add(jobDoc);
					jobCategories.put(ac, jobs);
				}
			}
			else if(axisType.equals("Projecttype") || axisType.equals("Productcategory")
					|| axisType.equals("CostCenterProject") || axisType.equals("UnitProject")
					|| axisType.equals("Products"))
			{

				// Flags if the jobs have been categorised...
				boolean jobWasCategorised = false;
				if(!jobDoc.getValue("Project").isNull()) {

					DocumentLink projectLink = jobDoc.documentLinkValue("Project");
					projectLink.setAccessControl(false);

					Document projectDoc = null;
					try {
						projectDoc = application.getDocument(projectLink);
					} catch (AccessException ex) {
						// ignored
					} catch (DatastoreException ex) {
						application.log(ex);
					}

					if(projectDoc != null) {

						if(axisType.equals("Projecttype")) {

							if(!projectDoc.getValue("Category").isNull()) {
								String category = projectDoc.stringValue("Category");
								AxisCategory ac = new AxisCategory(category, category);

								List jobs  = new ArrayList();
								if(jobCategories.containsKey(ac)) {
									jobs  = (List)jobCategories.get(ac);
								}
								jobs.add(jobDoc);
								jobCategories.put(ac, jobs);
								jobWasCategorised = true;
							}
						}
						else if(axisType.equals("Productcategory")) {

							if(!projectDoc.getValue("Category3").isNull()) {
								String category = projectDoc.stringValue("Category3");
								AxisCategory ac = new AxisCategory(category, category);

								List jobs  = new ArrayList();
								if(jobCategories.containsKey(ac)) {
									jobs  = (List)jobCategories.get(ac);
								}
								jobs.add(jobDoc);
								jobCategories.put(ac, jobs);
								jobWasCategorised = true;
							}
						}
						else if(axisType.equals("Products")) {
							if(!projectDoc.getValue("Category4").isNull()) {
								String category = projectDoc.stringValue("Category4");
								AxisCategory ac = new AxisCategory(category, category);

								List jobs  = new ArrayList();
								if(jobCategories.containsKey(ac)) {
									jobs  = (List)jobCategories.get(ac);
								}
								jobs.add(jobDoc);
								jobCategories.put(ac, jobs);
								jobWasCategorised = true;
							}
						}
						else if(axisType.equals("CostCenterProject")) {

							if(!projectDoc.getValue("CostCenter").isNull()) {
								String category = projectDoc.stringValue("CostCenter");
								AxisCategory ac = new AxisCategory(category, category);

								List jobs  = new ArrayList();
								if(jobCategories.containsKey(ac)) {
									jobs  = (List)jobCategories.get(ac);
								}
								jobs.add(jobDoc);
								jobCategories.put(ac, jobs);
								jobWasCategorised = true;
							}
						}
						else if(axisType.equals("UnitProject")) {

							if(!projectDoc.getValue("Unit").isNull()) {
								DocumentLink unitLink = projectDoc.documentLinkValue("Unit");
								String category = null;
								try {
									// An unresolved unit key gives a category with key and caption
									// both null.
									category = Links.getFirstKey(application, unitLink);
								} catch (DataNotFoundException ex) {
									application.log(ex);
								}
								AxisCategory ac = new AxisCategory(category, category);

								List jobs  = new ArrayList();
								if(jobCategories.containsKey(ac)) {
									jobs  = (List)jobCategories.get(ac);
								}
								jobs.add(jobDoc);
								jobCategories.put(ac, jobs);
								jobWasCategorised = true;
							}
						}
					}
				}

				if(!jobWasCategorised) {
					AxisCategory ac = AxisCategory.OTHER;
					List jobs  = new ArrayList();

					if(jobCategories.containsKey(ac)) {
						jobs  = (List)jobCategories.get(ac);
					}
					jobs.add(jobDoc);
					jobCategories.put(ac, jobs);
				}
			}
			else if(axisType.equals("Employee")) {

				if(!jobDoc.getValue("Employee").isNull()) {

					DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");

					String key = null;
					try {

						key = Links.getFirstKey(application, employeeLink);

					} catch (DataNotFoundException ex) {
						application.log(ex);
					}
					// get caption for the link:
					String caption = application.getCaption(employeeLink, false);

					AxisCategory ac = new AxisCategory(key, caption);

					List jobs  = new ArrayList();

					// Add to current entry for this employee key:
					if(jobCategories.containsKey(ac)) {
						jobs  = (List)jobCategories.get(ac);
					}
					jobs.add(jobDoc);
					jobCategories.put(ac, jobs);
				}
			}
			else if(axisType.equals("CostCenter")) {
				// Flags that the job has been categorised...
				boolean jobWasCategorised = false;

				if(!jobDoc.getValue("Employee").isNull()) {
					DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");
					employeeLink.setAccessControl(false);

					Document employeeDoc = null;
					try {
						employeeDoc = application.getDocument(employeeLink);
					} catch (AccessException ex) {
						// ignored
					} catch (DatastoreException ex) {
						application.log(ex);
					}

					if(employeeDoc != null) {

						// cost center of the employee:
						if(!employeeDoc.getValue("CostCenter").isNull()) {
							String costCenter = employeeDoc.stringValue("CostCenter");
							AxisCategory ac = new AxisCategory(costCenter, costCenter);

							List jobs  = new ArrayList();
							if(jobCategories.containsKey(ac)) {
								jobs  = (List)jobCategories.get(ac);
							}
							jobs.add(jobDoc);
							jobCategories.put(ac, jobs);
							jobWasCategorised = true;
						}
					}
				}
				if(!jobWasCategorised) {
					AxisCategory ac = AxisCategory.OTHER;
					List jobs  = new ArrayList();

					if(jobCategories.containsKey(ac)) {
						jobs  = (List)jobCategories.get(ac);
					}
					jobs.add(jobDoc);
					jobCategories.put(ac, jobs);
				}
			}
			else if(axisType.equals("Occupation")) {  // Occupation

				if(!jobDoc.getValue("Occupation").isNull()) {
					DocumentLink occupationLink = jobDoc.documentLinkValue("Occupation");

					String key = null;
					try {
						key = Links.getFirstKey(application, occupationLink);
					}
					catch(DataNotFoundException ex) {
						application.log(ex);
					}
					// get caption for the occupation
					String caption = application.getCaption(occupationLink, false);

					AxisCategory ac = new AxisCategory(key, caption);

					List jobs  = new ArrayList();

					// Add to current entry for this occupation key:
					if(jobCategories.containsKey(ac)) {
						jobs  = (List)jobCategories.get(ac);
					}
					jobs.add(jobDoc);
					jobCategories.put(ac, jobs);
				}
			}
			else if(axisType.equals("Milestone")) {

				// Select for all jobs, if they preceede a Milestone...
				Query timingQuery = new Query();
				timingQuery.setDocumentType("ProjectTiming");
				timingQuery.add(Query.exp("JobA", "=", new Value(new DocumentLink(jobDoc))));
				// execute query
				CollectionDocument result = application.performQuery(timingQuery);

				// Jobs which do not preceede anything go to the "other" category
				if(result.getDocumentCount() < 1) {
					AxisCategory ac = AxisCategory.OTHER;
					List jobs  = new ArrayList();

					if(jobCategories.containsKey(ac)) {
						jobs  = (List)jobCategories.get(ac);
					}
					jobs.add(jobDoc);
					jobCategories.put(ac, jobs);
				}

				for(int resIndex = 0; resIndex < result.getDocumentCount(); resIndex++) {
					Document timingDoc = result.getDocument(resIndex);
					DocumentLink linkB = timingDoc.documentLinkValue("JobB");

					// Make sure the selection "Milestones" is restricted to milestones
					// (jobtype may be something different)
					if(linkB.getType().equals("Milestone")) {

						String key = null;
						try {
							key = Links.getFirstKey(application, linkB);
						} catch (DataNotFoundException ex) {
							application.log(ex);
						}
						// Get caption for the link:
						String caption = application.getCaption(linkB, false);
						AxisCategory ac = new AxisCategory(key, caption);
						List jobs  = new ArrayList();

						// Add to current entry for this milestone key:
						if(jobCategories.containsKey(ac)) {
							jobs  = (List)jobCategories.get(ac);
						}
						jobs.add(jobDoc);
						jobCategories.put(ac, jobs);
					}
				}
			}
			else if(axisType.equals("Unit")) {

				// Flags that the job has been categorised...
				boolean jobWasCategorised = false;

				if(!jobDoc.getValue("Employee").isNull()) {

					DocumentLink employeeLink = jobDoc.documentLinkValue("Employee");
					employeeLink.setAccessControl(false);
					Document employeeDoc = null;
					try {
						employeeDoc = application.getDocument(employeeLink);
					} catch (AccessException ex) {
						// ignored
					} catch (DatastoreException ex) {
						application.log(ex);
					}
					if(employeeDoc != null) {

						// first unit of the employee:
						ValueList employeeUnits = employeeDoc.collectionValue("Unit");
						
						if(employeeUnits.size() > 0) {

							// Only the employee's first unit counts; further units are ignored.
							DocumentLink firstUnitLink = employeeUnits.get(0).documentLinkValue();

							String unit = null;
							try {
								unit = Links.getFirstKey(application, firstUnitLink);
							} catch (DataNotFoundException ex) {
								application.log(ex);
							}
							String caption = application.getCaption(firstUnitLink, false);
							AxisCategory ac = new AxisCategory(unit, caption);

							List jobs  = new ArrayList();
							if(jobCategories.containsKey(ac)) {
								jobs  = (List)jobCategories.get(ac);
							}
							jobs.add(jobDoc);
							jobCategories.put(ac, jobs);
							jobWasCategorised = true;
						}
					}
				}
				if(!jobWasCategorised) {
					AxisCategory ac = AxisCategory.OTHER;
					List jobs  = new ArrayList();

					if(jobCategories.containsKey(ac)) {
						jobs  = (List)jobCategories.get(ac);
					}
					jobs.add(jobDoc);
					jobCategories.put(ac, jobs);
				}
			}
		}
		return jobCategories;
	}


	/** same as above, but identifies the categories of all budgets... */
	protected Map getBudgetCategories(List allBudgets, String axisType) {

		Map budgetCategories = new HashMap();
		// Cache for storing top projects of projects:
		Map topProjectCache = new HashMap();

		// Get direct access to the parameters for system dimensions
		// (instead of splitting), e.g. for type of project.
		Document parameters = this.chartParameters.getDocument();


		for(int budgetIndex = 0; budgetIndex < allBudgets.size(); budgetIndex++) {

			Document budgetDoc = ((DetailBudgetDocument)allBudgets.get(budgetIndex)).getDocument();

			// check which key corresponds to the filtered dimension...



			/* XX: better use a switch (see above) */
			if(axisType.equals("Projects")) {

				if(!budgetDoc.getValue("Project").isNull()) {

					DocumentLink projectLink = budgetDoc.documentLinkValue("Project");

					Document projectDoc = null;
					try {
						projectDoc = application.getDocument(projectLink);
					} catch (AccessException ex) {
						// ignored
					} catch (DatastoreException ex) {
						application.log(ex);
					}

					if(projectDoc != null) {
						
						/*
						 *  Return only top projects as entries in the hierarchy,
						 *  controlled by the chart parameter "TopProjectsOnly"
						 *  (default: true).
						 */ 

						boolean topProjectsOnly = true;
						if(parameters.hasValue("TopProjectsOnly")) {
							topProjectsOnly = parameters.booleanValue("TopProjectsOnly");
						}
						Document topProjectDoc = projectDoc;
						if(topProjectsOnly) {
							topProjectDoc = getTopProject(projectDoc, topProjectCache);
							if(topProjectDoc == null) {
								topProjectDoc = projectDoc;
							}
						}

						String key = topProjectDoc.stringValue("Project");
						String caption = topProjectDoc.getDisplayName(false);

						AxisCategory ac = new AxisCategory(key, caption);
						budgetCategories.put(ac, null);

					}
				}
			}
			else if(axisType.equals("Projecttype") || axisType.equals("Productcategory")
					|| axisType.equals("Products")) {

				if(!budgetDoc.getValue("Project").isNull()) {

					DocumentLink projectLink = budgetDoc.documentLinkValue("Project");
					projectLink.setAccessControl(false);

					Document projectDoc = null;
					try {
						projectDoc = application.getDocument(projectLink);
					} catch (AccessException ex) {
						// ignored
					} catch (DatastoreException ex) {
						application.log(ex);
					}

					if(projectDoc != null) {

						if(axisType.equals("Projecttype")) {

							if(!projectDoc.getValue("Category").isNull()) {
								String category = projectDoc.stringValue("Category");
								AxisCategory ac = new AxisCategory(category, category);
								budgetCategories.put(ac, null);
							}
						}
						else if(axisType.equals("Productcategory")) {

							if(!projectDoc.getValue("Category3").isNull()) {
								String category = projectDoc.stringValue("Category3");
								AxisCategory ac = new AxisCategory(category, category);
								budgetCategories.put(ac, null);
							}
						}
						else if(axisType.equals("Products")) {

							if(!projectDoc.getValue("Category4").isNull()) {
								String category = projectDoc.stringValue("Category4");

								AxisCategory ac = new AxisCategory(category, category);
								budgetCategories.put(ac, null);
							}
						}
					}
				}
			}
			else if(axisType.equals("Employee")) {

				if(!budgetDoc.getValue("Employee").isNull()) {

					DocumentLink employeeLink = budgetDoc.documentLinkValue("Employee");

					String key = null;
					try {

						key = Links.getFirstKey(application, employeeLink);

					} catch (DataNotFoundException ex) {
						application.log(ex);
					}
					// get caption for the link:
					String caption = application.getCaption(employeeLink, false);

					AxisCategory ac = new AxisCategory(key, caption);
					budgetCategories.put(ac, null);
				}
			}
			else if(axisType.equals("CostCenter")) {
				// The null test and the value read use different field names.
				if(!budgetDoc.getValue("CostCenterEmployee").isNull()) {

					String employeeCostCenter = budgetDoc.stringValue("EmployeeCostCenter");
					AxisCategory ac = new AxisCategory(employeeCostCenter, employeeCostCenter);
					budgetCategories.put(ac, null);
				}
			}
			else if(axisType.equals("CostCenterProject")) {
				if(!budgetDoc.getValue("CostCenterProject").isNull()) {

					String projectCostCenter = budgetDoc.stringValue("CostCenterProject");
					AxisCategory ac = new AxisCategory(projectCostCenter, projectCostCenter);
					budgetCategories.put(ac, null);
				}
			}
			else if(axisType.equals("Occupation")) {

				if(!budgetDoc.getValue("OccupationJob").isNull()) {
					DocumentLink occupationLink = budgetDoc.documentLinkValue("OccupationJob");
					String key = null;
					try {
						key = Links.getFirstKey(application, occupationLink);
					}
					catch(DataNotFoundException ex) {
						application.log(ex);
					}
					// get caption for the occupation
					String caption = application.getCaption(occupationLink, false);

					AxisCategory ac = new AxisCategory(key, caption);
					budgetCategories.put(ac, null);
				}
			}
			else if(axisType.equals("OccupationTT")) {

				if(!budgetDoc.getValue("OccupationTT").isNull()) {
					DocumentLink occupationLink = budgetDoc.documentLinkValue("OccupationTT");
					String key = null;
					try {
						key = Links.getFirstKey(application, occupationLink);
					}
					catch(DataNotFoundException ex) {
						application.log(ex);
					}
					// get caption for the occupation
					String caption = application.getCaption(occupationLink, false);

					AxisCategory ac = new AxisCategory(key, caption);
					budgetCategories.put(ac, null);
				}
			}
			else if(axisType.equals("Milestone")) {
				// no budget categories for milestones
			}
			else if(axisType.equals("Unit")) {
				if(!budgetDoc.getValue("UnitEmployee").isNull()) {
					DocumentLink unitLink = budgetDoc.documentLinkValue("UnitEmployee");
					String key = null;
					try {
						key = Links.getFirstKey(application, unitLink);
					}
					catch(DataNotFoundException ex) {
						application.log(ex);
					}
					String caption = application.getCaption(unitLink, false);
					AxisCategory ac = new AxisCategory(key, caption);
					budgetCategories.put(ac, null);
				}
			}
			else if(axisType.equals("UnitProject")) {
				if(!budgetDoc.getValue("UnitProject").isNull()) {
					DocumentLink unitLink = budgetDoc.documentLinkValue("UnitProject");
					String key = null;
					try {
						key = Links.getFirstKey(application, unitLink);
					}
					catch(DataNotFoundException ex) {
						application.log(ex);
					}
					String caption = application.getCaption(unitLink, false);
					AxisCategory ac = new AxisCategory(key, caption);
					budgetCategories.put(ac, null);
				}
			}
			else if(axisType.equals("CostUnit"))
			{
				if (! budgetDoc.getValue("CostUnit").isNull())
				{
					DocumentLink costUnitLink = budgetDoc.documentLinkValue("CostUnit");
					String key = null;
					try
					{
						key = Links.getFirstKey(application, costUnitLink);
					} catch (DataNotFoundException e)
					{
						// Unlike the other branches, this failure is printed instead of logged,
						// and the category gets a null key.
						e.printStackTrace();
					}
					String caption = application.getCaption(costUnitLink, false);
					AxisCategory ac = new AxisCategory(key, caption);
					budgetCategories.put(ac, null);
				}
			}
		}
		return budgetCategories;
	}

	/**
	 * Computes one cell for one result type. "Actual Time" comes only from the consolidation and
	 * returns early. "Target Time" sums the cell's budgets and then continues with the job part,
	 * which adds nothing for that type. Other types are summed over the jobs that are in both
	 * xJobs and yJobs.
	 */
	protected double getMatrixCellValue(List xJobs, List yJobs, String resultType, 
							DateTime cellStart, DateTime cellEnd, boolean takeParamenterInterval,
							String axisTypeX, String axisTypeY, AxisCategory acX, AxisCategory acY, 
							ConsolidatedBudgets consolidatedBudgets, 
							Map budgetMatrix)
	{
		double cellValue = 0;

		if (resultType.equals("Actual Time"))
		{
			// Coordinates must match the order of the categories passed to the consolidator: X
			// first, then Y.
			String[] coordinates = new String[2];
			if(!axisTypeX.equals("Timeline")) {
				coordinates[0] = acX.getKey();
			}
			else {
				coordinates[0] = BudgetCategory.getTimePeriodKeys(acX);
			}

			if(!axisTypeY.equals("Timeline")) {
				coordinates[1] = acY.getKey();
			}
			else {
				coordinates[1] = BudgetCategory.getTimePeriodKeys(acY);
			}
			// Needs a non-null consolidation. A timeout in evaluate leaves it null, and this line
			// then throws.
			ConsolidatedBudget cb = consolidatedBudgets.getResult(coordinates);
			if (cb != null)
			{
				cellValue = cb.getTime();
			}

			return cellValue;
		}
		else if (resultType.equals("Target Time"))
		{
			// Fetch all budgets for the matrix cell:
			List budgets = (List)budgetMatrix.get(new SimpleCompoundKey(acX, acY));
			if(budgets != null) {

				Iterator i = budgets.iterator();
				while(i.hasNext()) {

					DetailBudget budget = (DetailBudget)i.next();


					// For a time-period X category, only the budget's share of that period counts.
					// For example, a share of 0.25 of a 40 h target adds 10 h. Time periods on the
					// Y axis are not prorated.
					if(acX.isTimePeriod()) {
						// take the proportional value of the budget...
						TimePeriod timePeriod = acX.getTimePeriod();
						cellValue +=
							BudgetUtils.getShare(budget, timePeriod.getStart().getTime(), timePeriod.getEnd().getTime()) *
							budget.getTargetTime();
					}
					else {
						// take the full value of the budget...
						cellValue += budget.getTargetTime();
					}
				}
			}
		}
		// Fetch jobs for type and check if one of the shared jobs
		// is non-empty...
		if(xJobs == null || yJobs == null)
			return cellValue;


		// Time period aggregated over the two types concerned by this matrix cell
		if(!(cellStart != null && cellEnd != null) && !takeParamenterInterval)
			return cellValue;

		// Cache for the price computations
		ComputationCache recalculateCache = projectile.getComputationCache();

		// Intersection of both job collections
		Collection intersection = CollectionUtils.intersection(xJobs, yJobs);

		// For "Completion" cell results, calculate overall planned time for
		// all jobs at first. This is used to weight the contribution of each
		// job to the overall progress.
		double overallEstimatedTime = 0;
		// Total estimated time of the cell's jobs, the denominator for the completion weighting.
		if(resultType.equals("Completion")) {
			for(Iterator iterator = intersection.iterator();iterator.hasNext();) {

				Document jobDoc = (Document)iterator.next();
				overallEstimatedTime = overallEstimatedTime + jobDoc.doubleValue("EstimatedTime");
			}
		}

		// Now calculate weighted matrix value for each intersecting job
		for(Iterator iterator = intersection.iterator();
				iterator.hasNext();)
		{

			Document jobDoc = (Document)iterator.next();
			Job jobUtil = new Job(jobDoc);


			if(resultType.equals("Planned Time") || resultType.equals("Planned Cost")) {

				// planned time of each job in the cell interval
				double hours = 0;
				try {
					hours = jobUtil.getEstimatedWorkingTime(cellStart, cellEnd);
				} catch (DatastoreException ex) {
					application.handleException(ex);
				}

				if(resultType.equals("Planned Cost")) {
					double hourlyPriceInternal = 0;
					try {
						// Planned cost uses today's hourly rate, not the rate for the cell period.
						// Errors are handled and leave the rate at 0.
						hourlyPriceInternal = JobPricing.getHourlySalary(application, jobDoc,
								new DateTime(), recalculateCache, true).doubleValue();
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}
					cellValue = cellValue + hours * hourlyPriceInternal;
				}
				else {
					cellValue = cellValue + hours;
				}
			}
			else if(resultType.equals("Actual Time") || resultType.equals("Actual Cost")) {

				double hours = 0;
				// worked time of each job in the cell interval
				hours = jobUtil.getWorkingTime(cellStart, true, cellEnd, true, null, false);

				if(resultType.equals("Actual Cost")) {
					double hourlyPriceInternal = 0;
					try {
						hourlyPriceInternal = JobPricing.getHourlySalary(application, jobDoc,
								new DateTime(), recalculateCache, false).doubleValue();
					} catch (DatastoreException ex) {
						application.handleException(ex);
					}
					cellValue = cellValue + hours * hourlyPriceInternal;
				}
				else {
					cellValue = cellValue + hours;
				}
			}
			else if(resultType.equals("Completion")) {

				// Completion state of each job, weighted by its share of the
				// overall estimated time (jobs estimated time / sum of estimated times).

				double state = 0;

				// get all time trackings for this job (in timeframe)
				Query ttQuery = new Query();
				// Time trackings are limited to the cell interval.
				ttQuery.setAccessControl(false);
				ttQuery.setDocumentType(DocumentType.TIME_TRACKING);
				ttQuery.add("Job", "=", new Value(jobDoc));
				ttQuery.add("Date", ">=", new Value(cellStart));
				ttQuery.add("Date", "<=", new Value(cellEnd));
				CollectionDocument tts = application.performQuery(ttQuery);

				state = jobUtil.getActualTime(tts).getState().doubleValue();

				double jobEstimatedTime = jobDoc.doubleValue("EstimatedTime");

				double weighting = 0;
				// Jobs without an estimate get weight 0. For example, estimates of 30 h and 10 h
				// with states 0.5 and 1.0 give 0.75*0.5 + 0.25*1.0 = 0.625.
				if(jobEstimatedTime > 0) {
					weighting = jobEstimatedTime / overallEstimatedTime;
				}
				state = state * weighting;
				cellValue = cellValue + state;
			}
		}
		return cellValue;
	}

	/**
	 * Return the top most project of a subproject tree. The method is heuristically
	 * optimized such that recurring requests for the same projects are 
	 * transformed to cache lookups
	 *
	 * @param projectDoc document item of the given project
	 * @param cache heuristic cache where top project documents are stored with
	 * 		  project doc item as the key
	 * @return topProjectDoc document item of the top most project
	 */
	protected Document getTopProject(Document projectDoc, Map cache) {

		Document topProjectDoc = null;
		DocumentLink link = new DocumentLink(projectDoc);
		if(cache.containsKey(link))
			topProjectDoc = (Document)cache.get(link);
		else {

			Project projectUtil = new Project(projectDoc);
			topProjectDoc = projectUtil.getTopProject();

			cache.put(link, topProjectDoc);
		}
		return topProjectDoc;
	}

	/**
	 * Narrows employees for the unit-manager chart and never returns null. With no selection at
	 * all, it takes the user's unit subordinates plus every visible employee with access above 1.
	 * Otherwise selected employees are kept if their access is above 1 or they are subordinates.
	 * Selected units contribute all their members only where the user is one of the unit's
	 * managers.
	 */
	protected CollectionDocument getUnitMembers(CollectionDocument selectedEmployees, CollectionDocument selectedUnits) {

		CollectionDocument myUnitMembers = new CollectionDocumentImpl(application, false);
		Document user = projectile.getUser();
		ValueList subordinates = Employee.getUnitSubordinates(user, application);

		// If both are null, take all unit subordinates of the user.
		if(selectedEmployees == null && selectedUnits == null) {

			for(int e = 0; e < subordinates.size(); e++) {
				DocumentLink link = subordinates.get(e).documentLinkValue();
				// remove access control checks for the following
				link.setAccessControl(false);
				try {
					Document employeeDoc = application.getDocument(link);
					myUnitMembers.addDocument(employeeDoc, (byte) 1);
				} catch (AccessException ex) {
					// ignored
				}
				catch (DatastoreException ex) {
					application.log(ex);
				}
			}
			// Also all employees the user has more than read access to
			Query query = new Query();
			query.setDocumentType("Employee");

			CollectionDocument allVisibleEmployees = application.performQuery(query);
			for(int employeeIndex = 0; employeeIndex < allVisibleEmployees.getDocumentCount(); employeeIndex++) {

				Document employeeDoc = allVisibleEmployees.getDocument(employeeIndex);
				// An access level above 1 is taken to mean more than read access.
				if(employeeDoc.getAccess() > 1) {
					myUnitMembers.addDocument(employeeDoc, (byte) 1);
				}
			}
		}
		else {

			// Check all employees, if they can be assigned as valid employees
			// to be assigned to myUnitMembers

			if(selectedEmployees != null) {

				for(int employeeIndex = 0; employeeIndex < selectedEmployees.getDocumentCount(); employeeIndex++) {
					Document employeeDoc = selectedEmployees.getDocument(employeeIndex);
					if(employeeDoc.getAccess() > 1) {
						myUnitMembers.addDocument(employeeDoc, (byte) 1);
					}
					else {
						Value employeeValue = new Value(employeeDoc.createDocumentLink());

						// otherwise only unit subordinates of the user
						if(subordinates.contains(employeeValue)) {
							myUnitMembers.addDocument(employeeDoc, (byte) 1);
						}
					}
				}
			}

			// Get all members...
			if(selectedUnits != null) {

				// Now also collect all members for units where the current user
				// is manager:
				Value userValue = new Value(user.createDocumentLink());

				// Check if users is in unit manager list:
				for(int unitIndex = 0; unitIndex < selectedUnits.getDocumentCount(); unitIndex++) {
					Document unitDoc = selectedUnits.getDocument(unitIndex);
					if(unitDoc.collectionValue("UnitManagers").contains(userValue)) {
						Unit unitUtil = new Unit(unitDoc);
						CollectionDocument members = unitUtil.getMembers(true);
						myUnitMembers.add(members, false /* no duplicates */);
					}
				}
			}
		}
		return myUnitMembers;
	}


	/* Check which cost units should be taken for the filter */
	/* see getUnitMembers *
	 * Responsible == user */
	protected CollectionDocument getCostUnits(CollectionDocument selectedCostUnits) {

		CollectionDocument myCostUnits = new CollectionDocumentImpl(application, false);
		Document user = projectile.getUser();

		Value userValue = new Value(user.createDocumentLink());

		if(selectedCostUnits != null) {
			for(int costUnitIndex = 0; costUnitIndex < selectedCostUnits.getDocumentCount(); costUnitIndex++) {
				Document costUnitDoc = selectedCostUnits.getDocument(costUnitIndex);
				if(costUnitDoc.getValue("Responsible").compareTo((byte) 0, userValue)) {
					myCostUnits.addDocument(costUnitDoc, (byte) 1);
				}
			}
		}
		else {
				Query query = new Query();
				query.setDocumentType("CostUnit");
				query.setAccessControl(false);
				query.add(Query.exp("Responsible", "=", userValue));
				CollectionDocument result = application.performQuery(query);

				for(int costUnitIndex = 0; costUnitIndex < result.getDocumentCount(); costUnitIndex++) {
					Document costUnitDoc = result.getDocument(costUnitIndex);
					myCostUnits.addDocument(costUnitDoc, (byte) 1);
				}
		}
		return myCostUnits;
	}

	@Override
	public boolean isDesigneableReport() {
		return false;
	}

	@Override
	public void createSessionTemplates (Application ap) {}

	@Override
	public void createGlobalTemplates () {}
}
