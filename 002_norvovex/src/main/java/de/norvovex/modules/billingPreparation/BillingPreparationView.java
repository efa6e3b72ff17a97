package de.norvovex.modules.billingPreparation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.list.CurrentlyOpenedEntry;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.gui.tabs.Tabs;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.modules.moveTimeTrackings.MoveTimeTrackingView;
import de.norvovex.modules.moveTimeTrackings.MoveTimeTrackingViewStarter;
import de.norvovex.money.Currency;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Job;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.TrackAssessableTimeUtils;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class BillingPreparationView extends BorderView implements ExtendedActionListener {
	// input params
	private Projectile projectile;
	private Document preparationDocument;
	private Document project;
	private Document callingInvoice;
	private ValueList employees;
	private DateTime start;
	private DateTime end;
	private String checkState;
	private String billState;
	private String displayOption;
	private int currentTab = 0;
	private int addManualPositions = 3; // positions to add
	private String openGridForProcess;
	
	// amounts
	private double invoiceablesWORebate = 0;
	private double jobTimeAmounts = 0;
	private double invoiceablesAndRebate = 0;
	private double manualPositionAmount = 0;
	private double rebateAmount = 0;
	private double billAmount = 0;
	
	// data
	SortedMap<String, CollectionDocument> processTimesCopyMap;
	SortedMap<String, CollectionDocument> processTimesMap;
	SortedMap<String, CollectionDocument> jobTimesCopyMap;
	SortedMap<String, CollectionDocument> jobTimesMap;
	SortedMap<String, Double> jobSumTimeMap; // saves time sums per job as entered on screen
	SortedMap<String, Double> processSumTimeMap; // saves time sums per process as entered on screen
	CollectionDocument allTimes;
	CollectionDocument travels;
	CollectionDocument foreignInvoiceLines;
	CollectionDocument paymentPlans;
	CollectionDocument manualPositions;
	CollectionDocument rebates;
	
	// last saved information
	DateTime lastSave = null;
	DocumentLink lastUser = null;
	
	
	/**
	 * Constructor for new invoices
	 * @param application
	 * @param project
	 * @param employees
	 * @param start
	 * @param end
	 */
	public BillingPreparationView(Application application, 
			Document project, ValueList employees, DateTime start, DateTime end, String checkState,
			String billState, String displayOption, int currentTab, String openGridForProcess,
			int addManualPositions) {
		super(application);
		this.project = project;
		this.employees = employees;
		this.start = start;
		this.end = end;
		this.checkState = checkState;
		this.billState = billState;
		this.displayOption = displayOption;
		this.currentTab = currentTab;
		this.openGridForProcess = openGridForProcess;
		this.addManualPositions = addManualPositions;
		commonConstrustor();
	}
	
	
	/**
	 * Costructor for editing invoices
	 * @param application
	 * @param project
	 * @param invoice
	 * @param employees
	 * @param start
	 * @param end
	 */
	public BillingPreparationView(Application application, 
			Document project, Document invoice,
			ValueList employees, DateTime start, DateTime end, String checkState, String billState,
			String displayOption, int currentTab, String openGridForProcess,
			int addManualPositions) {
		super(application);
		this.project = project;
		this.callingInvoice = invoice;
		this.employees = employees;
		this.start = start;
		this.end = end;
		this.checkState = checkState;
		this.billState = billState;
		this.displayOption = displayOption;
		this.currentTab = currentTab;
		this.openGridForProcess = openGridForProcess;
		this.addManualPositions = addManualPositions;
		commonConstrustor();
	}
	
	
	/**
	 * Common constructor actions
	 */
	protected void commonConstrustor() {
		setSupportNewTabs(true);
		// init data
		invoiceablesWORebate = 0;
		jobTimeAmounts = 0;
		projectile = application.getComponentOfType(Projectile.class);
		processTimesCopyMap = new TreeMap<String, CollectionDocument>();
		processTimesMap = new TreeMap<String, CollectionDocument>();
		jobTimesCopyMap = new TreeMap<String, CollectionDocument>();
		jobTimesMap = new TreeMap<String, CollectionDocument>();
		jobSumTimeMap = new TreeMap<String, Double>();
		processSumTimeMap = new TreeMap<String, Double>();
		allTimes = new CollectionDocument(application);
		travels = new CollectionDocument(application);
		foreignInvoiceLines = new CollectionDocument(application);
		paymentPlans = new CollectionDocument(application);
		manualPositions = new CollectionDocument(application);
		rebates = new CollectionDocument(application);
		// load data
		loadPrepdata();
		loadTimes(project, false);
		loadCostsAndPaymentPlans(project);
		// create and install
		getDocument(true);
		install();
		setActionListener(this);
	}
	
	
	/**
	 * Builds the view from the loaded data
	 */
	public void install() {
		// clean tabs
		document.clear();
		// clear() is called twice in a row here; keep the order, since document.clear() runs first
		// and the tabs are rebuilt afterwards.
		clear();
		clear();
		// set caption
		setIcon("bill");
		setCaption(application.getCaption("Menu", "Prepare billing") + ": " + project.getDisplayName());
		try {
			// general information
			document.addValue("Project", new Value(project.createDocumentLink()));
			document.setProperty("Project", "Enabled", new Value("0"));
			document.addValue("Employees", new Value(employees));
			document.setProperty("Employees", "Enabled", new Value("0"));
			document.addValue("Start", new Value(start));
			document.setProperty("Start", "Enabled", new Value("0"));
			document.addValue("End", new Value(end));
			document.setProperty("End", "Enabled", new Value("0"));
			// order value (does not update...)
			double orderValueSum = 0;
			Query query = Query.create(false, "OrderValue");
			query.add(Query.exp("Project", "=", new Value(project.createDocumentLink())));
			CollectionDocument queryResult = application.perform(query);
			if (queryResult.getDocumentCount() > 0) {
				for (int i=0; i<queryResult.getDocumentCount(); ++i) {
					Document orderValueDoc = queryResult.getDocument(i);
					orderValueSum += orderValueDoc.doubleValue("AmountIntEmp");
					orderValueSum += orderValueDoc.doubleValue("AmountExtEmp");
					orderValueSum += orderValueDoc.doubleValue("AmountTravel");
				}
			}
			document.addValue("OrderValue", new Value(orderValueSum));
			document.setProperty("OrderValue", "Enabled", new Value("0"));
			document.setProperty("OrderValue", "TextColumns", new Value("13"));
			document.setProperty("OrderValue", "SubType", new Value("MONEY"));
			// sum of values to be billed in this preparation
			if (!document.hasValue("BillAmount")) {
				document.addValue("BillAmount", new Value(billAmount));
				document.setProperty("BillAmount", "Enabled", new Value("0"));
				document.setProperty("BillAmount", "TextColumns", new Value("13"));
				document.setProperty("BillAmount", "SubType", new Value("MONEY"));
			}
			// sum of values for invoice
			if (!document.hasValue("InvoiceAmount")) {
				// Set only once per document; installManuals may then overwrite it with the
				// recomputed rebate.
				double sum = invoiceablesAndRebate + manualPositionAmount + rebateAmount;
				document.addValue("InvoiceAmount", new Value(sum));
				document.setProperty("InvoiceAmount", "Enabled", new Value("0"));
				document.setProperty("InvoiceAmount", "TextColumns", new Value("13"));
				document.setProperty("InvoiceAmount", "SubType", new Value("MONEY"));
			}
			if (!document.hasValue("InvoiceAmountWORebate")) {
				document.addValue("InvoiceAmountWORebate", new Value(invoiceablesWORebate));
			}
			// date of last save
			document.addValue("LastSave", (byte)0);
			String lastSaveDate = null;
			if (lastSave != null) lastSaveDate = lastSave.getDateTimeString();
			document.setValue("LastSave", lastSaveDate);
			document.setProperty("LastSave", "Enabled", new Value("0"));
			document.setProperty("LastSave", "TextColumns", new Value("16"));
			// user of last save
			document.addValue("LastUser", new Value(lastUser));
			document.setProperty("LastUser", "Enabled", new Value("0"));
			// create fields for global switches
			String costAllReport = "Cost_AllReport";
			document.addValue(costAllReport, new Value(false));
			String costAllCheck = "Cost_AllCheck";
			document.addValue(costAllCheck, new Value(false));
			String costAllBill = "Cost_AllBill";
			document.addValue(costAllBill, new Value(false));
			String payAllReport = "PayPlan_AllCheck";
			document.addValue(payAllReport, new Value(false));
			String payAllBill = "PayPlan_AllBill";
			document.addValue(payAllBill, new Value(false));
		}
		catch (Exception ex) {
			// this should never happen
			application.log(ex);
		}
		// build fields parts
		if (displayOption.equals("DisplayTime")) {
			installJobTimes();
		}
		else if (displayOption.equals("DisplayJob")) {
			installJobSum();
		}
		installCosts();
		installPaymentPlans();
		installManuals();
		if (tabs != null) tabs.select(currentTab);
	}
	
	
	/**
	 * Install job time views
	 */
	@SuppressWarnings("unchecked") // caused by datastore... 
	protected void installJobTimes() {
		// create tab
		String tab = "JobTimes";
		addTab(tab);
		// add info view
		BillingPreparationUtils.addInfoView(this, document, tab, project, callingInvoice);
		// process and job fields
		addJobTables(tab, true);
	}
	
	
	/**
	 * Displays sums for each job - currently without calculatable properties!
	 */
	@SuppressWarnings("unchecked") // caused by datastore... 
	protected void installJobSum() {
		// create tab
		String tab = "JobTimes";
		addTab(tab);
		// add info view
		BillingPreparationUtils.addInfoView(this, document, tab, project, callingInvoice);
		// process and job fields
		addJobTables(tab, false);
	}
	
	
	/**
	 * Installs Costs
	 */
	protected void installCosts() {
		// make tab
		String tab = "Costs";
		addTab(tab);
		// set flags for global report / check / bill 
		boolean allReport = true;
		boolean allCheck = true;
		boolean allBill = true;
		// With no travels and no foreign lines the global cost switches start as false, so an
		// empty tab does not trigger the mass update on save.
		if (travels.getDocumentCount() <= 0 && foreignInvoiceLines.getDocumentCount() <= 0) {
			allReport = false;
			allCheck = false;
			allBill = false;
		}
		else {
			for (int t=0; t<travels.getDocumentCount(); ++t) {
				Document travelCopy = travels.getDocument(t);
				if (!travelCopy.booleanValue("Report")) allReport = false;
				if (!travelCopy.booleanValue("Checked")) allCheck = false;
				if (!travelCopy.booleanValue("ToBeBilled")) allBill = false;
			}
			for (int t=0; t<foreignInvoiceLines.getDocumentCount(); ++t) {
				Document filCopy = foreignInvoiceLines.getDocument(t);
				if (!filCopy.booleanValue("Report")) allReport = false;
				if (!filCopy.booleanValue("Checked")) allCheck = false;
				if (!filCopy.booleanValue("ToBeBilled")) allBill = false;
			}
		}
		// find currency print value
		String projectCurrency = "";
		try {
			Document projectCurrencyDoc = project.followLink("ProjectCurrency", false);
			if (projectCurrencyDoc != null) {
				Currency currency = new Currency(projectCurrencyDoc);
				projectCurrency = currency.getPrintConstant();
			}
		} catch (Exception ex) {
			application.log(ex);
		}
		// set global values
		document.setValue("Cost_AllReport", allReport);
		document.setValue("Cost_AllCheck", allCheck);
		document.setValue("Cost_AllBill", allBill);
		// fill fields
		BillingPreparationUtils.addInfoView(this, document, tab, project, callingInvoice);
		BillingPreparationUtils.addTravelGrid(document, this, tab, travels, projectCurrency);
		BillingPreparationUtils.addForeignInvGrid(document, this, tab, foreignInvoiceLines, projectCurrency);
	}
	
	
	/**
	 * Installs Payment plans
	 */
	protected void installPaymentPlans() {
		// set global check and bill values
		boolean allCheck = true;
		boolean allBill = true;
		// An empty plan list leaves both payment switches false for the same reason.
		if (paymentPlans.getDocumentCount() > 0) {
			for (int t=0; t<paymentPlans.getDocumentCount(); ++t) {
				Document plan = paymentPlans.getDocument(t);
				if (!plan.booleanValue("Checked")) allCheck = false;
				if (!plan.booleanValue("ToBeBilled")) allBill = false;
			}
		}
		else {
			allCheck = false;
			allBill = false;
		}
		document.setValue("PayPlan_AllCheck", allCheck);
		document.setValue("PayPlan_AllBill", allBill);
		// make tab and fill data
		String tab = "PaymentPlans";
		addTab(tab);
		// fill fields
		BillingPreparationUtils.addInfoView(this, document, tab, project, callingInvoice);
		BillingPreparationUtils.addPaymentPlanGrid(document, this, tab, paymentPlans);
	}
	
	
	/**
	 * Installs the tab for manual configured positions
	 */
	protected void installManuals() {
		// Calculate rebate
		Document rebPosDoc = null;
		if (rebates.getDocumentCount() > 0) {
			rebPosDoc = rebates.getDocument(0);
			double amount = 0;
			if (!rebPosDoc.getValue("Percent").isNull()) {
				// Warning: when called from dialogue scripting, this is not completely correct
				// it's ok for normal calls, though
				amount = (jobTimeAmounts + manualPositionAmount) *  rebPosDoc.doubleValue("Percent") / 100;
				if (callingInvoice != null) {
					// When editing an invoice, the rebate is taken from the utility's rebateable
					// part of the base, not the raw sum.
					amount = BillingPreparationUtils.getRebateableAmount(callingInvoice, jobTimeAmounts + manualPositionAmount)
						* rebPosDoc.doubleValue("Percent") / 100;
				}
				// A rebate is always stored as a negative amount. Example: 10 percent of 2000
				// gives -200.
				if (amount > 0) amount *= -1;
				rebPosDoc.setValue("Amount", amount);
				try {
					rebPosDoc.save(true, false);
					rebates.addDocument(rebPosDoc, (byte) 2);
				} catch (Exception ex) {
					// no prob
				}
				// Change other values according to rebate
				double sum = invoiceablesAndRebate + manualPositionAmount + amount;
				document.setValue("InvoiceAmount", new Value(sum));
			}
		}
		// add fields
		String tab = "ManualPositions / rebate";
		addTab(tab);
		BillingPreparationUtils.addInfoView(this, document, tab, project, callingInvoice);
		BillingPreparationUtils.addManualPositionFields(document, this, tab, manualPositions);
		BillingPreparationUtils.addRebatePositionFields(document, this, tab, rebates);
	}
	
	
	/**
	 * Support method to add tabs
	 * @param tab
	 */
	protected void addTab(String tab) {
		if (tabs == null) {
			VisualConfig visualConfig = application.getComponentOfType(VisualConfig.class);
			tabs = new Tabs(new Document(application), AllTab.NONE, this, visualConfig);
		}
		String tabCaption = application.getCaption("Billing", tab);
		tabs.addTab(tab, tabCaption);
	}
	
	
	/**
	 * Support method to add process/job tables
	 * @param tab
	 * @param showTimes: show or hide the grid for a job
	 */
	protected void addJobTables(String tab, boolean showTimes) {
		// add fields for each process
		int row = 12;
		row = BillingPreparationUtils.addProcessFields(document, this, row, "all", tab, showTimes,
				processTimesCopyMap, jobTimesCopyMap, processSumTimeMap, jobSumTimeMap, false);
		Iterator<String> processKeysIt = processTimesCopyMap.keySet().iterator();
		while (processKeysIt.hasNext()) {
			String key = processKeysIt.next();
			boolean showGrid = false;
			// Only the process whose key matches openGridForProcess shows its time grid expanded.
			if (openGridForProcess != null && openGridForProcess.equals(key)) {
				showGrid = true;
			}
			row = BillingPreparationUtils.addProcessFields(document, this, row, key, tab, showTimes,
					processTimesCopyMap, jobTimesCopyMap, processSumTimeMap, jobSumTimeMap, showGrid);
		}
		BillingPreparationUtils.fillJobData(document, project); 
	}
	
	
	/**
	 * Loads all tracked times on the project and its sub projects and fills the copy
	 * collection / hash maps
	 * @param project
	 * @param clear reset all loaded data and amounts before loading
	 */
	@SuppressWarnings("unchecked") // unfortunately, datastore has only non generics...
	public void loadTimes(Document project, boolean clear) {
		// perform data query and load data
		if (clear) {
			processTimesCopyMap = new TreeMap<String, CollectionDocument>();
			processTimesMap = new TreeMap<String, CollectionDocument>();
			jobTimesCopyMap = new TreeMap<String, CollectionDocument>();
			jobTimesMap = new TreeMap<String, CollectionDocument>();
			jobSumTimeMap = new TreeMap<String, Double>();
			processSumTimeMap = new TreeMap<String, Double>();
			allTimes = new CollectionDocument(application);
			travels = new CollectionDocument(application);
			foreignInvoiceLines = new CollectionDocument(application);
			paymentPlans = new CollectionDocument(application);
			invoiceablesAndRebate = 0;
			invoiceablesWORebate = 0;
			jobTimeAmounts = 0;
			billAmount = 0;
		}
		CollectionDocument projects = new CollectionDocument(application);
		projects.addDocument(project);
		// Times are gathered for the project and all its subprojects, one query per project.
		projects = projectile.addSubProjects(projects);
		// define project workflow active expression
		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
		Collection activeStates = projectWorkflowConfig.getActiveStates();
		CollectionDocument timeTrackings = new CollectionDocument(application, "", false);
		for (int i=0; i<projects.getDocumentCount(); ++i) {
			Query ttQuery = new Query();
			// The query runs without access control because it serves admin-style billing.
			ttQuery.setAccessControl(false); // since performed by admin methods
			ttQuery.setDocumentType(DocumentType.TIME_BIT);
			// add query expressions
			ttQuery.add(Query.exp(DocumentType.TIME_BIT + ".Time", ">", new Value(0d)));
			ttQuery.add(Query.exp(DocumentType.TIME_BIT + ".Job", "->", "Job"));
			ttQuery.add(Query.exp("Job.Project", "=", new Value(projects.getDocumentLink(i))));
			ttQuery.add(Query.exp(DocumentType.TIME_BIT + ".Date", ">", new Value(0)));
			ttQuery.add(Query.exp("Job.Project", "->", "Project"));
			// The project-active states are joined as alternatives: the project must be in any one
			// of the active states.
			QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
			int expIndex = 0;
			for (Iterator iterator = activeStates.iterator(); iterator.hasNext();) {
				activeExp[expIndex] = new QueryExpression(Query.exp("Project.Active", "=", (Value)iterator.next()));
				expIndex++;
			}
			ttQuery.add(new QueryExpression(false, activeExp));
			// if given, add query for start
			if (start != null) {
				ttQuery.add(Query.exp(DocumentType.TIME_BIT + ".Date", ">=", new Value(start)));
			}
			// if given, add query for end
			if (end != null) {
				ttQuery.add(Query.exp(DocumentType.TIME_BIT + ".Date", "<=", new Value(end)));
			}
			// restrict to only unlinked assessable times
			ttQuery.add(Query.exp(DocumentType.TIME_BIT+".InvoiceHeader", "=", new Value("")));
			// restrict employees (if given)
			int max = employees.size();
			if (max > 0) {
				if (max == 1) {
					ttQuery.add(Query.exp("Job.Employee", "=", new Value(employees.get(0))));
				}
				else {
					// Several employees are combined as alternatives; an empty list means no
					// employee filter.
					QueryExpression[] qes1 = new QueryExpression[max];
					for (int empIndex=0; empIndex<max; ++empIndex) {
						qes1[empIndex] = Query.exp("Job.Employee", "=", employees.get(empIndex));
					}
					ttQuery.addQueryExpression(new QueryExpression(false, qes1));
				}
			}
			// restrict check state
			if (checkState.equals("checked")) {
				ttQuery.add(Query.exp(DocumentType.TIME_BIT+".Checked", "=", new Value(true)));
			}
			else if (checkState.equals("unchecked")) {
				ttQuery.add(Query.exp(DocumentType.TIME_BIT+".Checked", "=", new Value(false)));
			}
			// restrict bill state
			if (billState.equals("to be billed")) {
				ttQuery.add(Query.exp(DocumentType.TIME_BIT+".ToBeBilled", "=", new Value(true)));
			}
			else if (billState.equals("not to be billed")) {
				ttQuery.add(Query.exp(DocumentType.TIME_BIT+".ToBeBilled", "=", new Value(false)));
			}
			// execute query
			timeTrackings.getCollection().add(application.performQuery(ttQuery).getCollection(), false);
		}
		// sort documents by date and job
		Sorting s = new Sorting();
		s.sort("Date", true);
		s.sort("Job", true);
		timeTrackings.sort(s.getComparator(application));
		// create maps of processes and jobs
		ComputationCache recalculateCache = ComputationCache.getInstance(application);
		boolean roundTimesToBeBilled = projectile.getSettings().getRoundTimesToBeBilled();
		boolean roundCostsToBeBilled = projectile.getSettings().getRoundCostsToBeBilled();
		double allAmountSum = 0, onlyBillAmountSum = 0;
		for (int i=0; i<timeTrackings.getDocumentCount(); ++i) {
			Document timeBit = timeTrackings.getDocument(i);
			// add unchanged time to all good time docs
			allTimes.addDocument(timeBit);
			// create work copy
			Document editCopy = application.create("EditTimeBit");
			for (int f=0; f<timeBit.size(); ++f) {
				DocumentField df = timeBit.getField(f);
				String name = df.getName();
				if (editCopy.hasValue(name)) editCopy.setValue(name, timeBit.getValue(name));
			}
			try {
				// try to load task
				Document jobDoc = timeBit.followLink("Job", false);
				if (jobDoc != null) {
					// calculate rate
					double extPrice = ExternalJobPricing.getExternalPrice(jobDoc, projectile.getSettings(), timeBit.dateValue("Date"), recalculateCache, false);
					// calculate times and costs
					double assTime = timeBit.doubleValue("AssessableTime");
					// round, if rounding should happen
					if (roundTimesToBeBilled) assTime = Value.round(assTime, 2); 
					// ActualAmount prices the raw Time; BillAmount prices the assessable time.
					double actualCost = timeBit.doubleValue("Time") * extPrice;
					double billCost = assTime * extPrice;
					// round, if rounding should happen
					if (roundCostsToBeBilled) billCost = Value.round(billCost, 2); 
					editCopy.setValue("ActualAmount", actualCost);
					editCopy.setValue("BillAmount", billCost);
					editCopy.setValue("HourlyPrice", extPrice);
					editCopy.setValue("Employee", jobDoc.getValue("Employee"));
					// set other values
					editCopy.setValue("TimeBit", timeBit.createDocumentLink());
					allAmountSum += billCost;
					if (timeBit.hasValue("ToBeBilled") && timeBit.booleanValue("ToBeBilled")) {
						onlyBillAmountSum += billCost;
					}
					// get corresponding documents from map
					CollectionDocument ttsCopyProcess = new CollectionDocument(application);
					CollectionDocument ttsProcess = new CollectionDocument(application);
					CollectionDocument ttsCopyJob = new CollectionDocument(application);
					CollectionDocument ttsJob = new CollectionDocument(application);
					DocumentLink processLink = jobDoc.documentLinkValue("Process");
					String processKey = null;
					try {
						// If the process cannot be found the key stays null, and the time is
						// grouped under the null key.
						processKey = Links.getFirstKey(application, processLink);
					} catch (DataNotFoundException e) {
						application.log(e);
					}
					String jobKey = jobDoc.stringValue("Job");
					// Copies and originals are put under the same process and job keys, so the two
					// maps hold matching lists.
					if (processTimesCopyMap.containsKey(processKey)) {
						ttsCopyProcess = processTimesCopyMap.get(processKey);
					}
					ttsCopyProcess.addDocument(editCopy);
					processTimesCopyMap.put(processKey, ttsCopyProcess);
					if (processTimesMap.containsKey(processKey)) {
						ttsProcess = processTimesMap.get(processKey);
					}
					ttsProcess.addDocument(timeBit);
					processTimesMap.put(processKey, ttsProcess);
					if (jobTimesCopyMap.containsKey(jobKey)) {
						ttsCopyJob = jobTimesCopyMap.get(jobKey);
					}
					ttsCopyJob.addDocument(editCopy);
					jobTimesCopyMap.put(jobKey, ttsCopyJob);
					if (jobTimesMap.containsKey(jobKey)) {
						ttsJob = jobTimesMap.get(jobKey);
					}
					ttsJob.addDocument(timeBit);
					jobTimesMap.put(jobKey, ttsJob);
				}
			}
			catch (Exception ex) {
				// mostly if job was in trash
				application.log(ex);
			}
		}
		// All loaded amounts go to billAmount and the ToBeBilled part goes to the invoice sums,
		// both marked as job time.
		addAmounts(allAmountSum, false, true, false, true);
		addAmounts(onlyBillAmountSum, true, true, false, true);
	}
	
	
	/**
	 * Loads all costs and payment plans on the project and their corresponding subprojects.
	 * @param project
	 */
	public void loadCostsAndPaymentPlans(Document project) {
		Projectile projectile = application.getComponentOfType(Projectile.class);
		// prepare amounts
		double allAmountSum = 0, onlyBillAmountSum = 0;
		// add data
		Document dummyInvoice = application.create("InvoiceHeader");
		dummyInvoice.setValue("Project", project.createDocumentLink());
		dummyInvoice.setValue("DateBegin", start);
		dummyInvoice.setValue("DateEnd", end);
		// test if passenger costs in travels should not be billed
		Document projectileConfig = projectile.getCustomization("Projectile");
		boolean ignorePassengerCosts = false;
		if (projectileConfig != null && projectileConfig.hasValue("IgnorePassengerCostsBilling")
				&& projectileConfig.booleanValue("IgnorePassengerCostsBilling")) {
			ignorePassengerCosts = true;
		}
		// find out if local receips are to be billed separately
		boolean billReceiptsIndependently = projectile.getProjectileDefault().getBillReceiptsIndependently();
		// check if employees were selected
		boolean filterEmployees = false;
		int empSize = employees.size();
		if (empSize > 0) filterEmployees = true;
		// list of travels
		CollectionDocument localTravels = InvoiceHeader.showInvoiceableTravels(dummyInvoice, true, true, true, true);
		for (Document travel : localTravels) {
			try {
				// if exists, delete old copies
				Query query = Query.create(false, "EditTravel");
				query.add("Travel", "=", new Value(travel.createDocumentLink()));
				CollectionDocument oldCopies = application.performQuery(query);
				// Old edit copies of the same travel are removed backwards before a fresh copy is
				// made, so each travel has one edit copy.
				for (int t=oldCopies.getDocumentCount()-1; t>=0; --t) {
					try {
						oldCopies.getDocument(t).delete(true, true, "Shredder"); 
					} catch (Exception ex) {
						// no problem here, shredding mainly in dev cycle
					}
				}
				// check employee
				boolean considerTravel = false;
				if (filterEmployees) {
					if (employees.contains(travel.getValue("Employee"))) considerTravel = true;
				}
				else {
					considerTravel = true;
				}
				if (considerTravel) {
					// check out if travel is checked and to be billed
					boolean checked = false;
					// A travel counts as checked only in status checked-and-confirmed; a null
					// status means unchecked.
					if (!travel.getValue("TravelChecked").isNull()
							&& travel.stringValue("TravelChecked").equals(TravelStatus.CHECKED_AND_CONFIRMED.toString())) {
						checked = true;
					}
					boolean toBeBilled = false;
					if (travel.hasValue("ToBeBilled") && travel.booleanValue("ToBeBilled")) {
						toBeBilled = true;
					}
					// filter by check and bill state
					boolean include = true;
					if (checkState.equals("checked")) {
						if (!checked) include = false;
					}
					else if (checkState.equals("unchecked")) {
						if (checked) include = false;
					}
					if (billState.equals("to be billed")) {
						if (!toBeBilled) include = false;
					}
					else if (billState.equals("not to be billed")) {
						if (toBeBilled) include = false;
					}
					if (include) {
						Document editCopy = application.create("EditTravel");
						for (int f=0; f<travel.size(); ++f) {
							DocumentField df = travel.getField(f);
							String name = df.getName();
							if (editCopy.hasValue(name)) {
								editCopy.setValue(name, travel.getValue(name));
							}
						}
						double travelCost = 0.0;
						// Element 0 of the result is used as the travel cost.
						travelCost = Travel.getAmountToBeBilled(application, travel, null, ignorePassengerCosts, true, billReceiptsIndependently, false)[0];
						double travelAmountBill = 0;
						// A travel with billing type none bills 0 unless an explicit BillAmount is
						// present, which always wins.
						if (!travel.stringValue("BillingType").equals(TravelUtils.BILLING_NONE)) travelAmountBill = travelCost;
						if (travel.hasValue("BillAmount") && !travel.getValue("BillAmount").isNull()) {
							travelAmountBill = travel.doubleValue("BillAmount");
						}
						allAmountSum += travelAmountBill;
						// Only checked travels that are to be billed count toward the invoice sum;
						// foreign lines below need ToBeBilled alone.
						if (checked) {
							// it is checked, so add to checked cost sum
							editCopy.setValue("Checked", true);
							if (toBeBilled) {
								onlyBillAmountSum += travelAmountBill;
							}
						}
						editCopy.setValue("TravelId", travel.getValue("Travel"));
						editCopy.setValue("Amount", travelCost);
						editCopy.setValue("Travel", travel.createDocumentLink());
						// BillAmount stays editable only for individual billing or an empty
						// billing type.
						if (!travel.getValue("BillingType").isNull()
								&& !travel.stringValue("BillingType").equals(TravelUtils.BILLING_INDIVIDUAL)) {
							editCopy.setProperty("BillAmount", "Enabled", new Value("0"));
						}
						editCopy.setProperty("BillingType", "Collection", new Value("BillingType"));
						editCopy.setProperty("BillingType", "CaptionsCategory", new Value("Value.BillingType"));
						editCopy.save(true, false);
						this.travels.addDocument(editCopy);
					}
				}
			} catch (Exception ex) {
				application.log(ex);
			}
		}
		// list of foreign invoice lines
		CollectionDocument localForLines = InvoiceHeader.showInvoiceableForeignInvoiceLines(dummyInvoice, true, false, true, true);
		for (Document fil : localForLines) {
			try {
				// if exists, delete old copies
				Query query = Query.create(false, "EditForeignInvoiceLine");
				query.add("ForeignInvoiceLine", "=", new Value(fil.createDocumentLink()));
				CollectionDocument oldCopies = application.performQuery(query);
				for (int t=oldCopies.getDocumentCount()-1; t>=0; --t) {
					try {
						oldCopies.getDocument(t).delete(true, true, "Shredder"); 
					} catch (Exception ex) {
						// no problem here, shredding mainly in dev cycle
					}
				}
				// check employee
				boolean considerFIL = false;
				if (filterEmployees) {
					if (!fil.getValue("Employee").isNull() && employees.contains(fil.getValue("Employee"))) considerFIL = true;
				}
				else {
					considerFIL = true;
				}
				if (considerFIL) {
					// check out if FIL is checked and to be billed
					boolean checked = false;
					if (fil.hasValue("Checked") && fil.booleanValue("Checked")) {
						checked = true;
					}
					boolean toBeBilled = false;
					if (fil.hasValue("ToBeBilled") && fil.booleanValue("ToBeBilled")) {
						toBeBilled = true;
					}
					// filter by check and bill state
					boolean include = true;
					if (checkState.equals("checked")) {
						if (!checked) include = false;
					}
					else if (checkState.equals("unchecked")) {
						if (checked) include = false;
					}
					if (billState.equals("to be billed")) {
						if (!toBeBilled) include = false;
					}
					else if (billState.equals("not to be billed")) {
						if (toBeBilled) include = false;
					}
					if (include) {
						// get linked invoice to load def.
						Document forInvoice = fil.followLink("Invoice", false);
						// create work copy
						Document editCopy = application.create("EditForeignInvoiceLine");
						for (int f=0; f<fil.size(); ++f) {
							DocumentField df = fil.getField(f);
							String name = df.getName();
							if (editCopy.hasValue(name)) {
								editCopy.setValue(name, fil.getValue(name));
							}
						}
						if (forInvoice != null) {
							editCopy.setValue("InvoiceId", forInvoice.getValue("Invoice"));
							editCopy.setValue("InvoiceDescription", forInvoice.getValue("Description"));
							editCopy.setValue("InvoiceDate", forInvoice.getValue("InvoiceDate"));
						}
						editCopy.setValue("ForeignInvoiceLine", fil.createDocumentLink());
						double filAmountBill = fil.doubleValue("AmountInternal");
						if (fil.hasValue("BillAmount") && !fil.getValue("BillAmount").isNull()) {
							filAmountBill = fil.doubleValue("BillAmount");
						}
						allAmountSum += filAmountBill;
						if (fil.hasValue("ToBeBilled") && fil.booleanValue("ToBeBilled")) {
							onlyBillAmountSum += filAmountBill;
						}
						editCopy.save(true, false);
						this.foreignInvoiceLines.addDocument(editCopy);
					}
				}
			} catch (Exception ex) {
				application.log(ex);
			}
		}
		addAmounts(allAmountSum, false, true, false, false);
		addAmounts(onlyBillAmountSum, true, true, false, false);
		// only display payment plans if no employees were selected
		if (!filterEmployees) {
			double ppAmount = 0;
			CollectionDocument localPaymentPlans = InvoiceHeader.showInvoiceablePaymentPlans(dummyInvoice, true);
			for (int p=0; p<localPaymentPlans.getDocumentCount(); ++p) {
				Document pp = localPaymentPlans.getDocument(p);
				boolean checked = false;
				if (pp.hasValue("Checked") && pp.booleanValue("Checked")) {
					checked = true;
				}
				boolean toBeBilled = false;
				if (pp.hasValue("ToBeBilled") && pp.booleanValue("ToBeBilled")) {
					toBeBilled = true;
				}
				// filter by check and bill state
				boolean include = true;
				if (checkState.equals("checked")) {
					if (!checked) include = false;
				}
				else if (checkState.equals("unchecked")) {
					if (checked) include = false;
				}
				if (billState.equals("to be billed")) {
					if (!toBeBilled) include = false;
				}
				else if (billState.equals("not to be billed")) {
					if (toBeBilled) include = false;
				}
				if (include) {
					// A plan counts toward the invoice only when to be billed; an explicit
					// BillAmount takes precedence over InvoiceAmount.
					if (pp.hasValue("ToBeBilled") && pp.booleanValue("ToBeBilled")) {
						if (pp.hasValue("BillAmount") && !pp.getValue("BillAmount").isNull()) {
							ppAmount += pp.doubleValue("BillAmount");
						}
						else {
							ppAmount += pp.doubleValue("InvoiceAmount");
						}
					}
					this.paymentPlans.addDocument(pp);
				}
			}
			addAmounts(ppAmount, true, true, false, false);
		}
	}
	
	
	//
	// Action handling
	//
	
	
	/**
	 * Saves document
	 */
	private void saveData() {
		// save preparation data
		try {
			preparationDocument.save(true, false);
		} catch (Exception ex) {
			application.log(ex);
		}
		// retrieve global flags
		// first for jobs...
		boolean allReportJob1 = document.booleanValue("Process_allAllReport");
		boolean allCheckedJob1 = document.booleanValue("Process_allAllCheck");
		boolean allBillJob1 = document.booleanValue("Process_allAllBill");
		boolean allReportJob2 = document.booleanValue("Process_allProAllReport");
		boolean allCheckedJob2 = document.booleanValue("Process_allProAllCheck");
		boolean allBillJob2 = document.booleanValue("Process_allProAllBill");
		boolean allReportJob = allReportJob1 || allReportJob2;
		boolean allCheckedJob = allCheckedJob1 || allCheckedJob2;
		boolean allBillJob = allBillJob1 || allBillJob2;
		// then for costs...
		boolean allReportCost = document.booleanValue("Cost_AllReport");
		boolean allCheckedCost = document.booleanValue("Cost_AllCheck");
		boolean allBillCost = document.booleanValue("Cost_AllBill");
		// then for payment plans
		boolean allCheckPayment = document.booleanValue("PayPlan_AllCheck");
		boolean allBillPayment = document.booleanValue("PayPlan_AllBill");
		// process values
		Map<String, String> processKeyMap = new HashMap<String, String>(); // saves job<>process key relation
		ValueList changedJobs = new ValueList(application); // jobs for which update of invoice-ability should be made
		for (int f=0; f<document.size(); ++f) {
			DocumentField df = document.getField(f);
			String name = df.getName();
			if (name.startsWith("TimeGrid")) {
				// process times for a process
				ValueList times = document.collectionValue(name);
				for (int t=0; t<times.size(); ++t) {
					Document timeCopy = times.get(t).documentLinkValue().checkDocument();
					try {
						Document timeBit = timeCopy.followLink("TimeBit", false);
						if (timeBit != null) {
							// get key of job
							String jobKey = null;
							try {
								jobKey = Links.getFirstKey(application, timeBit.documentLinkValue("Job"));
							} catch (DataNotFoundException e) {
								application.log(e);
							}
							String processKey = "-";
							// get key of process (really, process id)
							if (processKeyMap.containsKey(jobKey)) {
								processKey = processKeyMap.get(jobKey);
							}
							else {
								Value processKeyValue = timeBit.getLinkedValue(null, "Job.Process.ProcessId", false, false);
								if (processKeyValue != null && !processKeyValue.isNull()) {
									processKey = processKeyValue.stringValue();
									processKeyMap.put(jobKey, processKey);
								}
							}
							double assTimeCopy = timeCopy.doubleValue("AssessableTime");
							double assTimeOri = timeBit.doubleValue("AssessableTime");
							// update note - important: before changing assTime (add reason)!!!
							timeBit.setValue("Note", timeCopy.getValue("Note"));
							// work on assessable time, if changed
							// assTime: either stays same, or was changed
							// Hint: copy and ori have the same key...
							double billAmountCopy = timeCopy.doubleValue("BillAmount");
							double hourlyPrice = timeCopy.doubleValue("HourlyPrice");
							// When the assessable time is unchanged but the bill amount was
							// edited, the time is derived back from the amount. Example:
							// BillAmount 300 at HourlyPrice 120 gives an assessable time of 2.5
							// hours. With a price of 0 the time stays as it was.
							if (MathUtils.equal(assTimeCopy, assTimeOri, 0.001)) {
								double billAmountOri = hourlyPrice * assTimeOri;
								// has bill amount been changed? 
								if (!MathUtils.equal(billAmountCopy, billAmountOri, 0.001)) {
									// bill amount has been changed but assTime not.
									// recalculate assTime from BillAmount
									if (hourlyPrice != 0) assTimeCopy = (billAmountCopy / hourlyPrice);
								}
							}
							// Only jobs whose assessable time really moved (more than 0.001 apart)
							// are queued; their workflow information is refreshed at the end of
							// saveData.
							if (!MathUtils.equal(assTimeCopy, assTimeOri, 0.001)) {
								// assessable time changed, add job for job update
								changedJobs.add(timeBit.getValue("Job"), (byte)1);
							}
							timeBit.setValue("AssessableTime", assTimeCopy);
							// check ToBeBilled and assessable time - if time is zero, no to be billed required
							if (assTimeCopy <= 0) timeCopy.setValue("ToBeBilled", false);
							// save to be billed etc.
							if (timeBit.booleanValue("Report") && !timeCopy.booleanValue("Report")) {
								// there was something to report before, but no longer - 
								//   -> global flag can no longer be set
								allReportJob = false;
								// change job grid to false
								String fieldJob = "Job_" + jobKey + "AllReport";
								if (document.hasValue(fieldJob)) {
									document.setValue(fieldJob, false);
								}
								// change process grid to false
								String fieldProcess = "Process_" + processKey + "AllReport";
								if (document.hasValue(fieldProcess)) {
									document.setValue(fieldProcess, false);
								}
							}
							if (timeBit.booleanValue("Checked") && !timeCopy.booleanValue("Checked")) {
								// it was checked before, but no longer - 
								//   -> global flag can no longer be set
								allCheckedJob = false;
								// change job grid to false
								String fieldJob = "Job_" + jobKey + "AllCheck";
								if (document.hasValue(fieldJob)) {
									document.setValue(fieldJob, false);
								}
								// change process grid to false
								String fieldProcess = "Process_" + processKey + "AllCheck";
								if (document.hasValue(fieldProcess)) {
									document.setValue(fieldProcess, false);
								}
							}
							if (timeBit.booleanValue("ToBeBilled") && !timeCopy.booleanValue("ToBeBilled")) {
								// there was something to bill before, but no longer - 
								//   -> global flag can no longer be set
								allBillJob = false;
								// change job grid to false
								String fieldJob = "Job_" + jobKey + "AllBill";
								if (document.hasValue(fieldJob)) {
									document.setValue(fieldJob, false);
								}
								// change process grid to false
								String fieldProcess = "Process_" + processKey + "AllBill";
								if (document.hasValue(fieldProcess)) {
									document.setValue(fieldProcess, false);
								}
							}
							// finally, set assessable time and toBeBilled on correct values
							// also, set ToBeBilled to false if time should be zero
							if (assTimeCopy <= 0) timeBit.setValue("ToBeBilled", false);
							timeBit.setValue("ToBeBilled", timeCopy.getValue("ToBeBilled"));
							timeBit.setValue("Report", timeCopy.getValue("Report"));
							timeBit.setValue("Checked", timeCopy.getValue("Checked"));
							// save only modified time bits
							if (timeBit.getState() == 2) {
								timeBit.save(true, false);
							}
						}
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
			else if (name.startsWith("Job_") && name.endsWith("CanBill2")) {
				// update sum of assessable times on job
				String jobKey = name.substring("Job_".length(), name.indexOf("CanBill2"));
				String processKey = "";
				if (jobKey != null && jobTimesCopyMap.containsKey(jobKey)) {
					double sumTimeBillNew = document.doubleValue(name);
					CollectionDocument copyTimes = jobTimesCopyMap.get(jobKey);
					CollectionDocument times = jobTimesMap.get(jobKey);
					double sumTimeBillOld = 0;
					for (int t=0; t<copyTimes.getDocumentCount(); ++t) {
						Document timeCopy = copyTimes.getDocument(t);
						sumTimeBillOld += timeCopy.doubleValue("AssessableTime");
					}
					// The job sum is pushed only when the on-screen sum differs by more than 0.001
					// from the sum of the copies' assessable times.
					if (!MathUtils.equal(sumTimeBillOld, sumTimeBillNew, 0.001)) {
						DocumentLink jobLink = new DocumentLink("Default", "Job", new Value(jobKey));
						jobLink.setAccessControl(false);
						// update job sums
						try {
							TrackAssessableTimeUtils.updateSum(application, jobLink, sumTimeBillNew, sumTimeBillOld, start, end, times.getCollection());
							Document jobDoc = application.getDocument(jobLink);
							if (jobDoc != null) {
								processKey = null;
								try {
									processKey = Links.getFirstKey(application, jobDoc.documentLinkValue("Process"));
								} catch (DataNotFoundException e) {
									application.log(e);
								}
							}
						} catch (Exception ex) {
							application.log(ex);
						}
						// if sum was set to zero, reset all tracked times and set report and to be billed to false
						if (MathUtils.equal(0, sumTimeBillNew, 0.001)) {
							for (int t=0; t<copyTimes.getDocumentCount(); ++t) {
								Document timeCopy = copyTimes.getDocument(t);
								try {
									Document timeBit = timeCopy.followLink("TimeBit", false);
									if (timeBit != null) {
										timeBit.setValue("ToBeBilled", false);
										// undo global report / to be billed flags
										try {
											timeBit.save(true, false);
										} catch (Exception ex) {
											// no prob here...
										}
										// change job grid to false
										String fieldJob = "Job_" + jobKey + "AllReport";
										if (document.hasValue(fieldJob)) {
											document.setValue(fieldJob, false);
										}
										// change process grid to false
										String fieldProcess = "Process_" + processKey + "AllReport";
										if (document.hasValue(fieldProcess)) {
											document.setValue(fieldProcess, false);
										}
										// change job grid to false
										fieldJob = "Job_" + jobKey + "AllBill";
										if (document.hasValue(fieldJob)) {
											document.setValue(fieldJob, false);
										}
										// change process grid to false
										fieldProcess = "Process_" + processKey + "AllBill";
										if (document.hasValue(fieldProcess)) {
											document.setValue(fieldProcess, false);
										}
										// change global values
										allReportJob = false;
										allBillJob = false;
									}
								} catch (Exception ex) {
									// no prob here...
								}
							}
						}
					}
				}
			}
			else if (name.startsWith("FILGrid")) {
				// update foreign invoice lines
				ValueList fils = document.collectionValue(name);
				for (int t=0; t<fils.size(); ++t) {
					Document filCopy = fils.get(t).documentLinkValue().checkDocument();
					try {
						Document foreignInvLine = filCopy.followLink("ForeignInvoiceLine", false);
						if (foreignInvLine != null) {
							foreignInvLine.setValue("Description", filCopy.getValue("Description"));
							foreignInvLine.setValue("BillAmount", filCopy.getValue("BillAmount"));
							// reflect changed bill states
							boolean reportFlagThen = foreignInvLine.booleanValue("Report");
							boolean reportFlagNow = filCopy.booleanValue("Report");
							foreignInvLine.setValue("Report", filCopy.getValue("Report"));
							boolean checkFlagThen = foreignInvLine.booleanValue("Checked");
							boolean checkFlagNow = filCopy.booleanValue("Checked");
							foreignInvLine.setValue("Checked", filCopy.getValue("Checked"));
							boolean billFlagThen = foreignInvLine.booleanValue("ToBeBilled");
							boolean billFlagNow = filCopy.booleanValue("ToBeBilled");
							foreignInvLine.setValue("ToBeBilled", filCopy.getValue("ToBeBilled"));
							// change global flags if a box was deselected
							if (reportFlagThen && !reportFlagNow) allReportCost = false;
							if (checkFlagThen && !checkFlagNow) allCheckedCost = false;
							// A line deselected for billing gets BillAmount 0, and a newly
							// selected line takes AmountInternal, so the bill amount always
							// follows the flag change.
							if (billFlagThen && !billFlagNow) {
								// just to be safe: if a line is not to be billed, its BillAmount should be 0
								foreignInvLine.setValue("BillAmount", 0d);
								allBillCost = false;
							}
							else if (!billFlagThen && billFlagNow) {
								foreignInvLine.setValue("BillAmount", foreignInvLine.getValue("AmountInternal"));
							}
							foreignInvLine.save(true, false);
						}
						// The edit copy is shredded after its values are written back, whether or
						// not the original line could be found.
						filCopy.delete(true, true, "Shredder");
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
			else if (name.startsWith("TravelGrid")) {
				// update travels
				ValueList travels = document.collectionValue(name);
				for (int t=0; t<travels.size(); ++t) {
					Document travelCopy = travels.get(t).documentLinkValue().checkDocument();
					try {
						Document travel = travelCopy.followLink("Travel", false);
						if (travel != null) {
							// reflect changed bill states (if they were changed)
							boolean reportFlagThen = travel.booleanValue("Report");
							boolean reportFlagNow = travelCopy.booleanValue("Report");
							boolean checkFlagThen = travel.stringValue("TravelChecked").equals(TravelStatus.CHECKED_AND_CONFIRMED.toString());
							boolean checkFlagNow = travelCopy.booleanValue("Checked");
							boolean billFlagThen = travel.booleanValue("ToBeBilled");
							boolean billFlagNow = travelCopy.booleanValue("ToBeBilled");
							// no difference between report and travel report
							travel.setValue("Purpose", travelCopy.getValue("Purpose"));
							travel.setValue("BillingType", travelCopy.getValue("BillingType"));
							travel.setValue("BillAmount", travelCopy.getValue("BillAmount"));
							travel.setValue("Report", travelCopy.getValue("Report"));
							// The travel only has a check status, not a boolean: checking or
							// billing a travel sets it to checked-and-confirmed, and clearing both
							// resets a confirmed travel to unchecked.
							if (travelCopy.booleanValue("Checked") || travelCopy.booleanValue("ToBeBilled")) {
								travel.setValue("TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.toString());
							} else {
								// neither checked nor to be billed: reset a confirmed travel to unchecked
								if (travel.stringValue("TravelChecked").equals(TravelStatus.CHECKED_AND_CONFIRMED.toString())) {
									travel.setValue("TravelChecked", TravelStatus.UNCHECKED.toString());
								}
							}
							// see if global bill flag must be changed to false
							if (reportFlagThen && !reportFlagNow) allReportCost = false;
							if (checkFlagThen && !checkFlagNow) allCheckedCost = false;
							if (billFlagThen && !billFlagNow) allBillCost = false;
							travel.setValue("ToBeBilled", travelCopy.getValue("ToBeBilled"));
							travel.save(true, false);
						}
						travelCopy.delete(true, true, "Shredder");
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
			else if (name.startsWith("PaymGrid")) {
				// update payment plans
				ValueList paymentPlans = document.collectionValue(name);
				for (int t=0; t<paymentPlans.size(); ++t) {
					Document paymentPlan = paymentPlans.get(t).documentLinkValue().checkDocument();
					try {
						// load document state
						Document planBefore = new DocumentImpl(paymentPlan, true, false);
						planBefore.setNotifyOn(false);
						try {
							// document has either been just created on database
							// or has been saved a little moment ago
							planBefore.reload(); 
						} catch (DatastoreException ex) {
							// NOP
						}
						// flag for global check / bill flags
						boolean checkFlagThen = planBefore.booleanValue("Checked");
						boolean checkFlagNow = paymentPlan.booleanValue("Checked");
						boolean billFlagThen = planBefore.booleanValue("ToBeBilled");
						boolean billFlagNow = paymentPlan.booleanValue("ToBeBilled");
						// set global flags
						if (checkFlagThen && !checkFlagNow) allCheckPayment = false;
						if (billFlagThen && !billFlagNow) allBillPayment = false;
						paymentPlan.save(true, false);
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
			else if (name.startsWith("ManualGrid")) {
				// update manual positions
				ValueList list = document.collectionValue(name);
				for (int t=0; t<list.size(); ++t) {
					Document manPosDoc = list.get(t).documentLinkValue().checkDocument();
					try {
						// In case amount, description or cost is missing, don't save document
						if (manPosDoc.getValue("Amount").isNull()
								|| manPosDoc.getValue("Description").isNull()
								|| manPosDoc.getValue("Cost").isNull()) {
							// don't save document, simply skip
						}
						else {
							// cannot allow negative values!
							if (manPosDoc.doubleValue("Amount") < 0) manPosDoc.setValue("Amount", 0d);
							// if document is new and no invoice line exists,
							//   -> add it to documents and set autonumbering
							if (manPosDoc.getState() == 0
									&& manPosDoc.hasValue("InvoiceLine") && manPosDoc.getValue("InvoiceLine").isNull()) {
								manPosDoc.autoNumber("Position");
								manPosDoc.save(true, false);
								manualPositions.addDocument(manPosDoc, (byte)1);
							}
							else {
								// position has been changed and invoice line has been checked before
								//   -> update invoice line and save position
								if (manPosDoc.hasValue("InvoiceLine") && !manPosDoc.getValue("InvoiceLine").isNull()) {
									try {
										Document lineDoc = manPosDoc.followLink("InvoiceLine", false);
										if (lineDoc != null) {
											lineDoc.setValue("Description", manPosDoc.getValue("Description"));
											lineDoc.setValue("AmountExternal", manPosDoc.getValue("Amount"));
											lineDoc.save(true, false);
										}
									} catch (Exception ex) {
										application.log(ex);
									}
								}
								manPosDoc.save(true, false);
							}
						}
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
			else if (name.startsWith("RebateGrid")) {
				// update rebates
				double sum = jobTimeAmounts + manualPositionAmount;
				if (callingInvoice != null) {
					sum = BillingPreparationUtils.getRebateableAmount(callingInvoice, jobTimeAmounts + manualPositionAmount);
				}
				BillingPreparationUtils.createRebate(document, name, preparationDocument, rebates, sum);
			}
		}
		// now work through process and job check / bill flags
		for (int f=0; f<document.size(); ++f) {
			DocumentField df = document.getField(f);
			String name = df.getName();
			if ((name.startsWith("Process_") || name.startsWith("Job_")) // starts either with Process or Job...
					&& // and 
						(name.endsWith("AllReport") // allReport or allCheck or allBill
								|| name.endsWith("AllCheck")
								|| name.endsWith("AllBill"))
					) {
				// check / report / bill flag
				boolean report = name.endsWith("AllReport");
				boolean check = name.endsWith("AllCheck");
				boolean bill = name.endsWith("AllBill");
				boolean flagSet = document.booleanValue(name);
				// remove ending from name to get iteration for processId / jobId
				String suffix = "";
				if (report) {
					suffix = "AllReport"; 
				}
				else if (check) {
					suffix = "AllCheck"; 
				}
				else if (bill) {
					suffix = "AllBill"; 
				}
				if (document.booleanValue(name)) {
					// if this was checked, update all entries in collection
					String jobKey = null;
					if (name.startsWith("Process_")) {
						jobKey = name.substring("Process_".length(), name.indexOf(suffix));
					}
					else if (name.startsWith("Job_")) {
						jobKey = name.substring("Job_".length(), name.indexOf(suffix));
					}
					// The "all" key stands for the global process field, which is handled through
					// allTimes below and not through the maps.
					if (jobKey != null && !jobKey.equals("all")) {
						CollectionDocument tts = new CollectionDocument(application);
						if (name.startsWith("Process_")) {
							tts = processTimesMap.get(jobKey);
						}
						else if (name.startsWith("Job_")) {
							tts = jobTimesMap.get(jobKey);
						}
						if (tts != null) {
							for (int t=0; t<tts.getDocumentCount(); ++t) {
								try {
									Document timeBit = tts.getDocument(t);
									boolean changed = false;
									double assTime = timeBit.doubleValue("AssessableTime");
									if (flagSet && report) {
										timeBit.setValue("Report", true);
										changed = true;
									}
									if (flagSet && check) {
										timeBit.setValue("Checked", true);
										changed = true;
									}
									if (flagSet && bill && assTime > 0) {
										timeBit.setValue("ToBeBilled", true);
										changed = true;
									}
									if (changed) {
										try {
											timeBit.save(true, false);
										} catch (Exception ex) {
											application.log(ex);
										}
									}
								} catch (Exception ex) {
									application.log(ex);
								}
							}
						}
					}
				}
			}
		}
		// if global report or to be billed were changed
		//   -> update ori times
		if (allReportJob || allCheckedJob || allBillJob) {
			for (int t=0; t<allTimes.getDocumentCount(); ++t) {
				Document timeBit = allTimes.getDocument(t);
				if (allReportJob) timeBit.setValue("Report", true);
				if (allCheckedJob) timeBit.setValue("Checked", true);
				if (allBillJob && timeBit.doubleValue("AssessableTime") > 0) timeBit.setValue("ToBeBilled", true);
				try {
					timeBit.save(true, false);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		if (allReportCost || allCheckedCost || allBillCost) {
			for (int t=0; t<travels.getDocumentCount(); ++t) {
				Document travel;
				try {
					travel = travels.getDocument(t).followLink("Travel");
					if (allReportCost) travel.setValue("Report", true);
					if (allCheckedCost) travel.setValue("TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.toString());
					if (allBillCost) {
						travel.setValue("ToBeBilled", true);
						travel.setValue("TravelChecked", TravelStatus.CHECKED_AND_CONFIRMED.toString());
					}
					travel.save(true, false);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
			for (int t=0; t<foreignInvoiceLines.getDocumentCount(); ++t) {
				Document forLine;
				try {
					forLine = foreignInvoiceLines.getDocument(t).followLink("ForeignInvoiceLine");
					if (allReportCost) forLine.setValue("Report", true);
					if (allCheckedCost) forLine.setValue("Checked", true);
					if (allBillCost) {
						forLine.setValue("ToBeBilled", true);
						// When billing all costs, a foreign line with no bill amount or a bill
						// amount of 0 or less takes AmountInternal as its bill amount.
						if (forLine.getValue("BillAmount").isNull() || forLine.doubleValue("BillAmount") <= 0) {
							forLine.setValue("BillAmount", forLine.getValue("AmountInternal"));
						}
					}
					forLine.save(true, false);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		if (allCheckPayment || allBillPayment) {
			for (int t=0; t<paymentPlans.getDocumentCount(); ++t) {
				Document paymPlan = paymentPlans.getDocument(t);
				if (allCheckPayment) paymPlan.setValue("Checked", true);
				if (allBillPayment) paymPlan.setValue("ToBeBilled", true);
				try {
					paymPlan.save(true, false);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		// now do for each changed job an update
		for (int j=0; j<changedJobs.size(); ++j) {
			try {
				DocumentLink jobLink = changedJobs.get(j).documentLinkValue();
				// make sure that everything has permissions - findout is always possible !
				jobLink.setAccessControl(false);
				Document jobDoc = application.getDocument(jobLink);
				if (jobDoc != null) {
					try {
						Job.updateWorkflowInformation(jobDoc);
					} catch (ApplicationException e) {
						// should never happen here...
						application.log(e);
					} catch (DatastoreException e) {
						// should never happen here...
						application.log(e);
					}
				}
			} catch (Exception ex) {
				// should not happen either
				application.log(ex);
			}
		}
	}
	
	
	/**
	 * Method to read sums per job in order to perform operations on them like events etc.
	 * Result fills Hashmaps jobSumTimeMap and processSumTimeMap
	 */
	private void readJobTimeSums() {
		jobSumTimeMap.clear();
		processSumTimeMap.clear();
		for (int f=0; f<document.size(); ++f) {
			DocumentField df = document.getField(f);
			String name = df.getName();
			if (name.startsWith("Job_") && name.endsWith("CanBill2")) {
				// update sum of assessable times on job
				String jobKey = name.substring("Job_".length(), name.indexOf("CanBill2"));
				if (jobKey != null && jobTimesCopyMap.containsKey(jobKey)) {
					double sumTimeBillNew = document.doubleValue(name);
					jobSumTimeMap.put(jobKey, sumTimeBillNew);
					// get process key
					try {
						DocumentLink jobLink = new DocumentLink("Default", "Job", new Value(jobKey));
						jobLink.setAccessControl(false);
						Document jobDoc = application.getDocument(jobLink);
						DocumentLink processLink = jobDoc.documentLinkValue("Process");
						String processKey = null;
						try {
							processKey = Links.getFirstKey(application, processLink);
						} catch (DataNotFoundException e) {
							application.log(e);
						}
						// fill hashmap of process key / sums
						Double processSum = new Double(0);
						if (processSumTimeMap.containsKey(processKey)) {
							processSum = processSumTimeMap.get(processKey);
						}
						processSum += sumTimeBillNew;
						processSumTimeMap.put(processKey, processSum);
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * Handles the view's commands
	 */
	@Override
	public void actionPerformed(ActionEvent e)  throws Exception {
		String command = e.getActionCommand();
		if (command.equals("Close")) {
			application.close(this);
		}
		else if (command.startsWith("OpenGrid")) {
			// update GridSwitch
			String og = "OpenGrid_";
			String key = command.substring(og.length()).trim();
			if (key != null && !key.trim().equals("")) {
				// Opening the same process again closes its grid; another key switches the open
				// grid to that process.
				if (openGridForProcess != null && openGridForProcess.trim().equals(key)) openGridForProcess = null;
				else openGridForProcess = key;
			}
			// if view is in display jobs mode, write sums to global fields
			if (displayOption.equals("DisplayJob")) {
				readJobTimeSums();
			}
			currentTab = 0;
			install();
			redisplay();
		}
		else if (command.startsWith("MoveTimes")) {
			// get process Key
			String og = "MoveTimes_";
			String key = command.substring(og.length());
			if (key != null && !key.trim().equals("")) {
				DocumentLink processLink = new DocumentLink("Default", "Process", new Value(key));
				processLink.setAccessControl(false);
				ValueList jobs = new ValueList(application);
				if (!key.equals("all")) {
					try {
						Query jq = Query.create(false, "Job");
						jq.add("ProcessId", "=", new Value(key));
						// restrict to employees
						int max = employees.size();
						if (max > 0) {
							if (max == 1) {
								jq.add(Query.exp("Employee", "=", new Value(employees.get(0))));
							}
							else {
								QueryExpression[] qes1 = new QueryExpression[max];
								for (int empIndex=0; empIndex<max; ++empIndex) {
									qes1[empIndex] = Query.exp("Employee", "=", employees.get(empIndex));
								}
								jq.addQueryExpression(new QueryExpression(false, qes1));
							}
						}
						jobs = application.performQuery(jq).getCollection();
					} catch (Exception ex) {
						application.log(ex);
					}
				}
				// check if all employees have valid start times in tracking interval
				ValueList[] temp = BillingPreparationUtils.checkTimes(application, jobs, start, end);
				ValueList uncheckedEmployees = temp[0]; 
				ValueList foundTimes = temp[1];
				if (uncheckedEmployees.size() > 0) {
					// Employees holding tracking periods have been found.
					// Display and quit.
					MemoryLog log = new MemoryLog(application.getLocalTime());
					LocalizedString message = new LocalizedString("MoveTimes",
							"Following employees did not yet have closed time tracking period:");
					log.log(LogLevel.ERROR, message);
					for (int i=0; i<uncheckedEmployees.size(); ++i) {
						DocumentLink dl = uncheckedEmployees.get(i).documentLinkValue();
						dl.setAccessControl(false);
						String dateRestriction = "";
						try {
							Document empDoc = application.getDocument(dl);
							if (empDoc != null && !empDoc.getValue("TrackingRestriction").isNull()) {
								dateRestriction = empDoc.dateValue("TrackingRestriction").getDateString();
							}
						} catch (Exception ex) {
							application.log(ex);
						}
						String empName = application.getCaption(dl, false);
						LocalizedString messageI = new LocalizedString("MoveTimes",
								"Tracking restriction date set in employee $0 : $1", empName, dateRestriction);
						log.log(LogLevel.INFO, messageI);
					}
					LocalizedString message2 = new LocalizedString("MoveTimes", 
						"Dialogue may only be opened in case all employees have proper time tracking restriction dates");
					log.log(LogLevel.ERROR, message2);
					View view = application.createMessageView("");
					view.showLog(log, false, false);
					application.show(view);
				}
				else if (foundTimes.size() < 1) {
					// no times found, show message
					MemoryLog log = new MemoryLog(application.getLocalTime());
					LocalizedString message2 = new LocalizedString("System", "No data found");
					log.log(LogLevel.ERROR, message2);
					View view = application.createMessageView("");
					view.showLog(log, false, false);
					application.show(view);
				}
				else {
					// create view of move times
					Document param = new Document(application);
					param.addValue("Start", new Value(start, Value.TYPE_DATE), false);
					param.setProperty("Start", "Caption", new Value("Start"));
					param.addValue("End", new Value(end, Value.TYPE_DATE), false);
					param.setProperty("End", "Caption", new Value("End"));
					param.addValue("Projects", new Value((byte)7), false);
					param.setProperty("Projects", "Query", new Value("MoveAssessableTimeProjects"));
					param.setProperty("Projects", "DefaultType", new Value("DOCUMENT_LINK"));
					param.setProperty("Projects", "IsSelectBox", new Value("1"));
					param.collectionValue("Projects").add(project.createDocumentLink());
					param.addValue("Employees", new Value((byte)7), false);
					param.addValue("Jobs", new Value(jobs), false);
					param.setProperty("Jobs", "Query", new Value("idql: Job: "));
					param.setProperty("Jobs", "DefaultType", new Value("DOCUMENT_LINK"));
					param.setProperty("Jobs", "IsSelectBox", new Value("1"));
					param.setProperty("Jobs", "Visible", new Value("0"));
					// value: if true, sums of moved time will be displayed as person days
					param.addValue("ShowManDays", new Value(false), false);
					param.setProperty("ShowManDays", "Caption", new Value("Show as Persondays"));
					
					MoveTimeTrackingViewStarter.createTemplate(application);
					application.showView(new MoveTimeTrackingView(application, param, this));
				}
			}
		}
		else if (command.equals("OpenTravel")) {
			// get travel
			Value displayDocument= CurrentlyOpenedEntry.getValue(application);
			Document temp = displayDocument.documentLinkValue().checkDocument();
			if (temp.hasValue("Travel")) {
				application.show(temp.followLink("Travel", false));
			}
		}
		else if (command.equals("OpenForLine")) {
			// get foreign invoice line
			Value displayDocument= CurrentlyOpenedEntry.getValue(application);
			Document temp = displayDocument.documentLinkValue().checkDocument();
			if (temp.hasValue("ForeignInvoiceLine")) {
				application.show(temp.followLink("ForeignInvoiceLine", false));
			}
		}
		else if (command.equals("OpenPaymentPlan")) {
			// get payment plan
			Value displayDocument= CurrentlyOpenedEntry.getValue(application);
			Document paymentPlan = displayDocument.documentLinkValue().checkDocument();
			application.show(paymentPlan);
		}
		else if (command.startsWith("Save_")) {
			// save data
			saveData();
			// evaluate current tab
			String suffix = command.substring(5);
			// This local shadows the field currentTab; the tab index is 0 for job times, 1 for
			// Costs, 2 for PaymentPlans and 3 for manual positions / rebate, matching the order in
			// which install() adds tabs.
			int currentTab = 0;
			if (suffix.trim().equals("Costs")) {
				currentTab = 1;
			}
			else if (suffix.trim().equals("PaymentPlans")) {
				currentTab = 2;
			}
			else if (suffix.trim().equals("ManualPositions / rebate")) {
				currentTab = 3;
			}
			// close view and reopen
			application.close(this);
			// reload data
			loadPrepdata();
			// LastSave and LastUser are written after loadPrepdata() so they land on the freshly
			// reloaded preparation document; failures of both saves are swallowed.
			if (preparationDocument != null) {
				preparationDocument.setValue("LastSave", application.getLocalTime().now());
				preparationDocument.setValue("LastUser", projectile.getUser().createDocumentLink());
				if (project.hasValue("LastUserBilling")) project.getValue("LastUserBilling").setValue(preparationDocument.getValue("LastUser"));
				if (project.hasValue("LastSaveBilling")) project.getValue("LastSaveBilling").setValue(preparationDocument.getValue("LastSave"));
				try {
					preparationDocument.save(true, false);
					project.save(true, false);
				} catch (Exception ex) {
					// can happen
				}
			}
			// Save_ rebuilds the view from scratch: the view is closed, the preparation data
			// reloaded and a fresh view opened on the computed tab, so nothing held in this
			// instance's maps survives a save.
			application.show(new BillingPreparationView(application, project, callingInvoice, employees, start, end,
					checkState, billState, displayOption, currentTab, openGridForProcess, addManualPositions));
		}
		else if (command.equals("CreateInvoice")) {
			// save data
			saveData();
			// create the invoice and open it
			Document invoice = BillingPreparationUtils.createInvoice(document, callingInvoice, preparationDocument,
					manualPositions, rebates, jobTimeAmounts + manualPositionAmount);
			// close current view
			application.close(this);
			application.show(invoice);
			// check if times were not included
			this.checkMarkedTimes(invoice);
			if (project.hasValue("LastUserBilling")) project.getValue("LastUserBilling").setValue(projectile.getUser().createDocumentLink());
			if (project.hasValue("LastSaveBilling")) project.getValue("LastSaveBilling").setValue(application.getLocalTime().now());
			try {
				project.save(true, false);
			} catch (Exception ex) {
				
			}
		}
		else if (command.equals("RemoveMan") || command.equals("RemoveReb")) {
			// get document
			ValueList list = document.collectionValue("ManualGrid");
			// The same removal serves manual positions and rebates; a linked invoice line is
			// shredded together with its position.
			if (command.equals("RemoveReb")) {
				list = document.collectionValue("RebateGrid");
			}
			CollectionDocument del = new CollectionDocument(application);
			for (int t=0; t<list.size(); ++t) {
				Document posDoc = list.get(t).documentLinkValue().checkDocument();
				if (list.isSelected(t)) {
					del.addDocument(posDoc);
				}
			}
			for (int d=0; d<del.getDocumentCount(); ++d) {
				try {
					Document posDoc = del.getDocument(d);
					// check for invoice line and delete if existing
					if (posDoc.hasValue("InvoiceLine") && !posDoc.getValue("InvoiceLine").isNull()) {
						try {
							Document lineDoc = posDoc.followLink("InvoiceLine", false);
							if (lineDoc != null) lineDoc.delete(true, true, "Shredder");
						} catch (Exception ex) {
							// should never happen
							application.log(ex);
						}
					}
					// now delete
					posDoc.delete(true, true, "Shredder");
				} catch (Exception ex) {
					application.log(ex);
				}
			}
			// close current view
			int currentTab = 3;
			application.close(this);
			application.show(new BillingPreparationView(application, project, callingInvoice, employees, start, end,
					checkState, billState, displayOption, currentTab, null, addManualPositions));
		}
		else if (command.equals("AddMan")) {
			// Each AddMan adds three empty manual positions to the next rebuilt view.
			addManualPositions += 3;
			int currentTab = 3;
			application.close(this);
			application.show(new BillingPreparationView(application, project, callingInvoice, employees, start, end,
					checkState, billState, displayOption, currentTab, null, addManualPositions));
		}
	}
	
	
	
	/**
	 * Initial method to load data stored on document
	 */
	private void loadPrepdata() {
		// preparation document
		// current contained manpos
		rebateAmount = 0;
		manualPositionAmount = 0;
		Application application = document.getApplication();
		Query query = Query.create(false, "BillingPreparation");
		// A preparation is identified by project, start and end, and by invoice when editing one
		// and the template has that field.
		query.add("Project", "=", new Value(project.createDocumentLink()));
		if (callingInvoice != null) {
			DocumentTemplate temp = application.getTemplate("BillingPreparation");
			if (temp.hasValue("InvoiceHeader")) {
				query.add("InvoiceHeader", "=", new Value(callingInvoice.createDocumentLink()));
			}
		}
		query.add("Start", "=", new Value(start));
		query.add("End", "=", new Value(end));
		CollectionDocument prepData = application.perform(query);
		// With no match a new preparation is created and saved at once, so the positions below can
		// link to it.
		if (prepData.getDocumentCount() < 1) {
			preparationDocument = application.create("BillingPreparation");
			preparationDocument.setValue("Project", project.createDocumentLink());
			if (preparationDocument.hasValue("InvoiceHeader") && callingInvoice != null)  {
				preparationDocument.setValue("InvoiceHeader", callingInvoice.createDocumentLink());
			}
			preparationDocument.setValue("Start", start);
			preparationDocument.setValue("End", end);
			preparationDocument.setValue("LastUser", projectile.getUser().createDocumentLink());
			preparationDocument.setValue("LastSave", application.getLocalTime().now());
			try {
				preparationDocument.save(true, false);
			}
			catch (Exception ex) {
				// impossible
			}
		}
		else {
			// delete manual positions and rebate positions whose invoice lines are gone
			preparationDocument = prepData.getDocument(0);
			// When editing, positions whose invoice line can no longer be followed are shredded.
			if (callingInvoice != null) {
				ValueList manPos = preparationDocument.collectionValue("ManualPositions");
				for (int m=0; m<manPos.size(); ++m) {
					DocumentLink ml = manPos.get(m).documentLinkValue();
					ml.setAccessControl(false);
					try {
						Document manPosDoc = application.getDocument(ml);
						// check if linked document exists, if not, delete position
						if (manPosDoc.hasValue("InvoiceLine") && !manPosDoc.getValue("InvoiceLine").isNull()) {
							try {
								manPosDoc.followLink("InvoiceLine", false);
							} catch (Exception ex) {
								// if the link cannot be followed, delete the manual position
								manPosDoc.delete(true, true, "Shredder");
							}
						}
					} catch (Exception ex) {
						application.log(ex);
					}
				}
				ValueList rebPos = preparationDocument.collectionValue("RebatePositions");
				for (int r=0; r<rebPos.size(); ++r) {
					DocumentLink rl = rebPos.get(r).documentLinkValue();
					rl.setAccessControl(false);
					try {
						Document rebPosDoc = application.getDocument(rl);
						// check if linked document exists, if not, delete position
						if (rebPosDoc.hasValue("InvoiceLine") && !rebPosDoc.getValue("InvoiceLine").isNull()) {
							try {
								rebPosDoc.followLink("InvoiceLine", false);
							} catch (Exception ex) {
								// if the link cannot be followed, delete the rebate position
								rebPosDoc.delete(true, true, "Shredder");
							}
						}
					} catch (Exception ex) {
						application.log(ex);
					}
				}
			}
		}
		// build manual positions which are already billed
		double billedAmounts = 0;
		if (callingInvoice != null) {
			ValueList lines = callingInvoice.collectionValue("InvoiceLines");
			for (int l=0; l<lines.size(); ++l) {
				try {
					// load line document
					Value vl = lines.get(l);
					if (vl != null && !vl.isNull()) {
						DocumentLink ll = vl.documentLinkValue();
						ll.setAccessControl(false);
						Document lineDoc = application.getDocument(ll);
						if (lineDoc != null) {
							// lines without source become manual positions
							if (lineDoc.getValue("Source").isNull()) {
								boolean useLine = true;
								// rounding position does not get into list
								if (lineDoc.hasValue("RoundingPosition") && lineDoc.booleanValue("RoundingPosition")) {
									useLine = false;
								}
								// check if line was handled yet
								ValueList manPos = preparationDocument.collectionValue("ManualPositions");
								for (int m=0; m<manPos.size(); ++m) {
									DocumentLink ml = manPos.get(m).documentLinkValue();
									ml.setAccessControl(false);
									try {
										Document manPosDoc = application.getDocument(ml);
										// A line already carried by a stored manual position is
										// not copied again.
										if (manPosDoc.hasValue("InvoiceLine") && !manPosDoc.getValue("InvoiceLine").isNull()
												&& manPosDoc.getValue("InvoiceLine").compareTo((byte)0, new Value(lineDoc.createDocumentLink()))) {
											// line was factored in
											useLine = false;
										}
									} catch (Exception ex) {
										// should not happen...
										application.log(ex);
									}
								}
								if (useLine) {
									// create new document and copy values
									Document manPosDocNew = application.create("ManualPosition");
									manPosDocNew.setValue("BillingPreparation", preparationDocument.createDocumentLink());
									manPosDocNew.setValue("Description", lineDoc.getValue("Description"));
									manPosDocNew.setValue("Number", lineDoc.getValue("Hours"));
									manPosDocNew.setValue("Amount", lineDoc.getValue("AmountExternal"));
									manPosDocNew.setValue("Cost", lineDoc.getValue("Cost"));
									if (manPosDocNew.hasValue("InvoiceLine")) {
										manPosDocNew.setValue("InvoiceLine", lineDoc.createDocumentLink());
									}
									manPosDocNew.save(true, false);
									manualPositions.addDocument(manPosDocNew, (byte)1);
								}
							}
							else if (lineDoc.documentLinkValue("Source").getType().equals("Customer")) {
								// Create new rebate position
								// first, delete old ones
								ValueList rebPos = preparationDocument.collectionValue("RebatePositions");
								// Only one rebate is kept: stored rebate positions having an
								// InvoiceLine field are shredded before the new one is made.
								for (int r=0; r<rebPos.size(); ++r) {
									DocumentLink rl = rebPos.get(r).documentLinkValue();
									rl.setAccessControl(false);
									try {
										Document rebPosDoc = application.getDocument(rl);
										if (rebPosDoc.hasValue("InvoiceLine")) rebPosDoc.delete(true, true, "Shredder");
									} catch (Exception ex) {
										application.log(ex);
									}
								}
								// create new document and copy values
								Document rebPosDocNew = application.create("RebatePosition");
								rebPosDocNew.setValue("BillingPreparation", preparationDocument.createDocumentLink());
								rebPosDocNew.setValue("Description", lineDoc.getValue("Description"));
								rebPosDocNew.setValue("Number", lineDoc.getValue("Hours"));
								rebPosDocNew.setValue("Amount", lineDoc.getValue("AmountExternal"));
								rebPosDocNew.setValue("Cost", lineDoc.getValue("Cost"));
								rebPosDocNew.setValue("Percent", callingInvoice.getValue("TradeDiscount"));
								if (rebPosDocNew.hasValue("InvoiceLine")) {
									rebPosDocNew.setValue("InvoiceLine", lineDoc.createDocumentLink());
								}
								rebPosDocNew.save(true, false);
								rebates.addDocument(rebPosDocNew, (byte)1);
							}
							else billedAmounts += lineDoc.doubleValue("AmountExternal");
						}
					}
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}
		addAmounts(billedAmounts, true, true, false, false);
		if (preparationDocument != null) {
			lastSave = preparationDocument.dateTimeValue("LastSave");
			lastUser = preparationDocument.documentLinkValue("LastUser");
			// load manual positions
			ValueList manPos = preparationDocument.collectionValue("ManualPositions");
			for (int m=0; m<manPos.size(); ++m) {
				DocumentLink ml = manPos.get(m).documentLinkValue();
				ml.setAccessControl(false);
				try {
					Document manPosDoc = application.getDocument(ml);
					manualPositions.addDocument(manPosDoc, (byte)1);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
			ValueList rebPos = preparationDocument.collectionValue("RebatePositions");
			for (int r=0; r<rebPos.size(); ++r) {
				DocumentLink rl = rebPos.get(r).documentLinkValue();
				rl.setAccessControl(false);
				try {
					Document rebPosDoc = application.getDocument(rl);
					rebates.addDocument(rebPosDoc, (byte)1);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
			// add up values
			double man = 0;
			for (int m=0; m<manualPositions.getDocumentCount(); ++m) {
				man += manualPositions.getDocument(m).doubleValue("Amount");
			}
			// Manual and rebate sums use cost=false, so they feed manualPositionAmount and
			// rebateAmount, not the invoice sums.
			addAmounts(man, true, false, false, false);
			double reb = 0;
			for (int r=0; r<rebates.getDocumentCount(); ++r) {
				reb += rebates.getDocument(r).doubleValue("Amount");
			}
			addAmounts(reb, true, false, true, false);
		}
		CostManager costManager = CostManager.getInstance();
		DocumentLink projectCost = costManager.getProjectCost(application);
		// The empty input rows are not saved; saveData only keeps those filled with amount,
		// description and cost.
		for (int m=0; m<addManualPositions; ++m) {
			// create new empty position
			Document manPosDocNew = application.create("ManualPosition");
			manPosDocNew.setValue("BillingPreparation", preparationDocument.createDocumentLink());
			manPosDocNew.setValue("Cost", projectCost);
			manualPositions.addDocument(manPosDocNew);
		}
		// The rebate cost falls back to the project cost when no trade discount cost is
		// configured.
		DocumentLink rebateCost = projectile.getDefault().getCostForTradeDiscountPosition();
		if (rebateCost == null) rebateCost = projectCost;
		// A blank rebate row exists only when no rebate was loaded.
		if (rebates.getDocumentCount() < 1) {
			Document rebPosDocNew = application.create("RebatePosition");
			rebPosDocNew.setValue("BillingPreparation", preparationDocument.createDocumentLink());
			rebPosDocNew.setValue("Cost", rebateCost);
			rebates.addDocument(rebPosDocNew);
		}
	}
	
	/**
	 * Adds relevant amounts
	 * @param amount
	 * @param result
	 * @param cost to be billed? 
	 * @param rebate
	 * @param job amount of job times
	 */
	private void addAmounts(double amount, boolean result, boolean cost, boolean rebate, boolean job) {
		// round amount to ensure addition values are really 
		amount = Value.round(amount, 2);
		if (amount != 0) {
			if (cost) {
				// is to be billed
				// double values for invoice
				if (result) {
					invoiceablesAndRebate += amount;
					if (!rebate) {
						invoiceablesWORebate += amount;
						// add job time
						if (job) jobTimeAmounts += amount;
					}
				}
				else {
					billAmount += amount;
				}
			}
			else {
				// add positions
				if (rebate) rebateAmount += amount;
				else manualPositionAmount += amount;
			}
		}
	}
	
	
	/**
	 * Returns the project of this preparation
	 * @return
	 */
	public Document getProject() {
		return project;
	}


	/**
	 * Returns the currently displayed tab
	 * @return
	 */
	public Integer getInitialTab() {
		return new Integer(currentTab);
	}
	
	
	private void checkMarkedTimes(Document invoice) {
		boolean allowOverbilling = projectile.getSettings().getAllowOverBilling();
		// Runs only with overbilling off and times loaded: any to-be-billed time whose job made it
		// onto the invoice but that still has no invoice header gets logged and reported.
		if (allTimes.getDocumentCount() > 0 && !allowOverbilling) {
			try {
				boolean valid = true;
				DocumentLink invoiceLink = invoice.createDocumentLink();
				// collect all time bits of the jobs
				// which are linked to this invoice's lines
				ValueList invoiceTimeBits = new ValueList();
				for (Value line : invoice.collectionValue("InvoiceLines")) {
					Document invoiceLine = application.load(line.documentLinkValue());
					DocumentLink source = invoiceLine.documentLinkValue("Source");
					boolean contains = 
							source != null && source.getType().equals("Job")
							&& jobTimesMap.containsKey(source.getKey(0));
					if (contains) {
						invoiceTimeBits.addAll(jobTimesMap.get(source.getKey(0)).getCollection());
					}
				}
				// load all, check if one is not successfully linked as attention error...
				for (Document timeBit : allTimes) {
					// The time is reloaded so the link written while creating the invoice is seen.
					timeBit.reload();
					if (timeBit.hasValue("ToBeBilled")
							&& timeBit.booleanValue("ToBeBilled")
							
							&& timeBit.getValue("InvoiceHeader").isNull()
							&& invoiceTimeBits.contains(new Value(timeBit))
							) {
						application.log(timeBit.createDocumentLink() + " was not linked to " + invoiceLink);
						valid = false;
					}
				}
				if (!valid) application.showMessage(Loc.error("TimeBits were included but not linked to invoice", new Object[0]));
			}
			catch (Exception ex) {
				// this should never happen
				application.log(ex);
			}
		}
	}
}
