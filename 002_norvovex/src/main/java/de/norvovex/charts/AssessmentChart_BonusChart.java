/*
 * Builds a bonus chart of money and hours for each top-level project. evaluate turns the filtered
 * projects into their top-level ancestors, or queries every project without a parent, and calls
 * evaluateProject once for each. evaluateProject adds up billed invoices, paid services and
 * time-tracking costs for each team member, storing the results in the shared projects and
 * employees tables. createSpreadSheet then reads both tables and writes two worksheets, which
 * format renders in turn. evaluate resets both tables, and they must be filled before
 * createSpreadSheet runs.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Between evaluate and createSpreadSheet, the results live in instance fields. One instance
 * therefore holds only its most recent evaluation.
 */
public class AssessmentChart_BonusChart extends AbstractProjectileChart {

	protected Projectile projectile;
	/**
	 * Maps each top project link to its computed figures. If evaluateProject sees the same top
	 * project again, put replaces the earlier entry.
	 */
	private Hashtable<DocumentLink, ProjectData> projects;
	/**
	 * Maps an employee link to a Hashtable<DocumentLink, double[]>. That inner table maps a top
	 * project link to {hours, cost, base factor}.
	 */
	private Hashtable employees;

	/**
	 * This constructor leaves projectile null. createSpreadSheet and the pricing lookups both need
	 * projectile, so only the Application constructor yields a usable chart.
	 */
	public AssessmentChart_BonusChart() {
	};

	public AssessmentChart_BonusChart(Application application) {
		super(application, "AssessmentChart_BonusChart");
		projectile = application
				.getComponentOfType(Projectile.class);
	}

	/**
	 * Renders two title-plus-sheet blocks, the default worksheet first and then Assessable Amount.
	 * The worksheet is selected again before each block, because the border and row/column
	 * formatting act on whichever worksheet was selected last.
	 */
	public void format(DocumentWriter output) {
		spreadSheet.selectWorksheet("default");

		Text title = new Text(getTitle());
		format(title, (byte) 3);
		output.add(title);
		output.add(new DocumentWriter.Space());

		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);

		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());

		spreadSheet.selectWorksheet("Assessable Amount");
		title = new Text(application.getCaption("Chart", "Assessable Amount"));
		format(title, (byte) 3);
		output.add(title);
		output.add(new DocumentWriter.Space());

		spreadSheet.setWorksheetProperty("BORDER", "1");
		format(spreadSheet.selectColumn(0), (byte) 2);
		format(spreadSheet.selectRow(0), (byte) 1);

		output.add(spreadSheet);
		output.add(new DocumentWriter.Space());

	}

	/**
	 * Always returns true. Errors while resolving or evaluating single projects are logged or
	 * handled, and the rest of the chart is still built.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {

		ComputationCache computationCache = de.norvovex.pmkernel.cache.ComputationCache
				.getInstance(parameters.getApplication());

		// The filter combines the request parameters with the chart's XML config and returns the
		// source documents keyed by document type.
		ChartInputDataFilter filter = new ChartInputDataFilter(application,
				new AssessmentChart_BonusChartFilter(application),
				application
						.fullname("./config/charts/AssessmentChart.xml"));

		Map<String, CollectionDocument> data = filter.getSourceData(parameters);
		CollectionDocument projects = data.get("Project");
		CollectionDocument topProjects = new CollectionDocument(application,
				false);

		// With no Project entry in the filtered data, the chart covers every project whose
		// ParentProject equals an empty document-link value.
		if (projects == null) {

			// get all projects at top level
			Query q = new Query();
			q.setDocumentType("Project");
			q.addQueryExpression(new QueryExpression("ParentProject",
					(byte) 0, new Value(Value.TYPE_DOCUMENT_LINK)));
			topProjects = application.performQuery(q);

		} else {
			// get top level for all projects given
			for (int i = 0; i < projects.getDocumentCount(); i++) {
				// A project whose parent chain cannot be loaded is logged and left out, so the
				// chart is still built from the other projects. Sibling projects under the same
				// root each add that root again.
				try {
					topProjects.addDocument(
							getTopProject(projects.getDocumentLink(i)),
							(byte) 1);
				} catch (Exception ex) {
					application.log(ex);
				}
			}
		}

		// Both tables are rebuilt here, so a second evaluate call does not carry over rows from
		// the first.
		this.projects = new Hashtable<DocumentLink, ProjectData>();
		this.employees = new Hashtable();

                // Start and End are optional. When either is null, every query below leaves out
                // its bound on that side.
                DateTime begin = parameters.dateTimeValue("Start");
                DateTime end   = parameters.dateTimeValue("End");
                
                
		for (int i = 0; i < topProjects.getDocumentCount(); i++) {
                        evaluateProject(topProjects.getDocument(i),begin,end, computationCache);
		}

		// Runs last because it reads only the projects and employees fields filled by the loop
		// above.
		createSpreadSheet(spreadSheet);

		return true;
	}

	/**
	 * Computes one ProjectData and one employee-table entry for each team member who has jobs.
	 * profit = turnover − paidServices, and target = Cover × turnover / 100. actual =
	 * round(profit) − round(employee cost), and success = actual − target. For example, turnover
	 * 10000, paid 3000, Cover 25 and employee cost 4000 give profit 7000, target 2500, actual 3000
	 * and success 500.
	 */
	private void evaluateProject(Document topProject, DateTime begin, DateTime end,  ComputationCache recalculateCache) {

		Project projectUtil = new Project(topProject);
      
                    //
                    //Proceeds
                    //
                    
                    Vector<QueryExpression> invoices=new Vector<QueryExpression>();
      
                    //Status
                    invoices.addElement(new QueryExpression("InvoiceStatus", (byte) 0, new Value(InvoiceStatus.BILLED.toString())));
                    //Date
                    if (begin!=null)
                        invoices.addElement(new QueryExpression("InvoiceDate", (byte) 5, new Value(begin)));
                    if (end!=null)
                        invoices.addElement(new QueryExpression("InvoiceDate", (byte) 3, new Value(end)));
                    
                    // Only billed invoices whose InvoiceDate falls within the optional bounds are
                    // summed into inv_total.
                    CollectionDocument allInvoices = projectUtil.getActualOfType(true,false,"InvoiceHeader",new Vector(), invoices);
                    double inv_total=0;
                    for (int i=0; i<allInvoices.getDocumentCount(); i++) {
                        inv_total+=allInvoices.getDocument(i).doubleValue("InvoiceAmount");
                    }
                    
                    //
                    //Paid Services
                    //
                    
                    Vector<QueryExpression> drives=new Vector<QueryExpression>();
                    //not assigned to a travel
                    drives.addElement(new QueryExpression("Travel",(byte) 0, new Value(Value.TYPE_DOCUMENT_LINK)));
                    //dates
                    if (begin!=null)
                        drives.addElement(new QueryExpression("DriveEnd",(byte) 5,new Value(begin)));
                    if (end!=null)  {
                        // The new DateTime object carries the shifted bound, so end itself keeps
                        // its value for the later queries. DriveEnd is compared against the day
                        // after end; for example, end 31 March gives 1 April. Receipts compare
                        // Date with end directly.
                        DateTime nend=new DateTime(end);
                        nend.add(Calendar.DATE,1);
                        drives.addElement(new QueryExpression("DriveEnd",(byte) 2,new Value(nend)));
                    }
                    CollectionDocument allDrives = projectUtil.getActualOfType(true,false, "Drive", new Vector(), drives);
                    
                    Vector<QueryExpression> receipts=new Vector<QueryExpression>();
                    //not assigned to a travel
                    receipts.addElement(new QueryExpression("Travel",(byte) 0, new Value(Value.TYPE_DOCUMENT_LINK)));
                    //dates
                    if (begin!=null)
                        receipts.addElement(new QueryExpression("Date",(byte) 5,new Value(begin)));
                    if (end!=null)
                        receipts.addElement(new QueryExpression("Date",(byte) 3,new Value(end)));
                    
                    CollectionDocument allReceipts = projectUtil.getActualOfType(true,false, "Receipt", new Vector(), receipts);
                    
                    Vector<QueryExpression> travels=new Vector<QueryExpression>();
                    //dates
                    if (begin!=null)
                        travels.addElement(new QueryExpression("TimeEnd",(byte) 5,new Value(begin)));
                    // As with drives, TimeEnd is compared against the day after end, using a copy
                    // so that end stays unchanged.
                    if (end!=null) {
                        DateTime nend=new DateTime(end);
                        nend.add(Calendar.DATE,1);
                        travels.addElement(new QueryExpression("TimeEnd",(byte) 2,new Value(nend)));
                    }
                    CollectionDocument allTravels = projectUtil.getActualOfType(true,false, "Travel", new Vector(), travels);
                    
                    Vector<QueryExpression> itemSheets=new Vector<QueryExpression>();
                    //dates
                    if (begin!=null)
                        itemSheets.addElement(new QueryExpression("Date",(byte) 5,new Value(begin)));
                    if (end!=null)
                        itemSheets.addElement(new QueryExpression("Date",(byte) 3,new Value(end)));
                    CollectionDocument allItemSheets = projectUtil.getActualOfType(true,false,"ItemSheet", new Vector(), itemSheets);
                    
                    Vector<QueryExpression> foreignInvoiceLines=new Vector<QueryExpression>();
                    // The join to ForeignInvoice is added only when a bound needs
                    // ForeignInvoice.InvoiceDate. Without bounds, every line is returned and no
                    // join is made.
                    if (begin!=null || end!=null)
                        foreignInvoiceLines.addElement(Query.exp("Invoice", "->", "ForeignInvoice"));
                    
                    //dates
                    if (begin!=null)
                        foreignInvoiceLines.addElement(new QueryExpression("ForeignInvoice.InvoiceDate",(byte) 5,new Value(begin)));
                    if (end!=null)
                        foreignInvoiceLines.addElement(new QueryExpression("ForeignInvoice.InvoiceDate",(byte) 3,new Value(end)));
                    
                    CollectionDocument allForeignInvoiceLines = projectUtil.getActualOfType(true,false,"ForeignInvoiceLine", new Vector(), foreignInvoiceLines);
                    
                    // Every paid-service amount goes into both totals. assessable_total later also
                    // receives priced assessable hours, so it equals paid_total plus those hours.
                    double paid_total=0;
                    double assessable_total=0;
                    
                    for (int i=0; i<allDrives.getDocumentCount(); i++) {
                        Document doc=allDrives.getDocument(i);
                        paid_total+=doc.doubleValue("Amount");
                        assessable_total+=doc.doubleValue("Amount");
                    }
                    
                    for (int i=0; i<allReceipts.getDocumentCount(); i++) {
                        Document doc=allReceipts.getDocument(i);
                        paid_total+=doc.doubleValue("Amount");
                        assessable_total+=doc.doubleValue("Amount");
                    }
                    
                    for (int i=0; i<allTravels.getDocumentCount(); i++) {
                        Document doc=allTravels.getDocument(i);
                        paid_total+=doc.doubleValue("Sum");
                        assessable_total+=doc.doubleValue("Sum");
                    }
                    
                    // Each item sheet costs Number × the item's PurchasePrice; for example, 4 ×
                    // 12.50 gives 50. The item is loaded with access control off. If it still
                    // throws AccessException or DataNotFoundException, its amount is left out.
                    for (int i=0; i<allItemSheets.getDocumentCount(); i++) {
                        Document doc=allItemSheets.getDocument(i);
                        DocumentLink itemLink=doc.documentLinkValue("Item");
                        itemLink.setAccessControl(false);
                        try {
                            Document item = application.getDocument(itemLink);
                            double amount=doc.doubleValue("Number")*item.doubleValue("PurchasePrice");
                            paid_total+=amount;
                            assessable_total+=amount;
                        } catch (AccessException ex) {
                            // items without access are skipped
                        } catch (DataNotFoundException ex) {
                            application.handleException(ex);
                        }
                    }
                    
                    for (int i=0; i<allForeignInvoiceLines.getDocumentCount(); i++) {
                        Document doc=allForeignInvoiceLines.getDocument(i);
                        paid_total+=doc.doubleValue("AmountInternal");
                        assessable_total+=doc.doubleValue("AmountInternal");
                    }

		ProjectData data = new ProjectData();

		data.turnover = inv_total;
		data.paidServices = paid_total;
		data.profit = data.turnover - data.paidServices;

		// Without a Cover value, estimatedGrossMargin stays 0.0, so targetGrossMargin is 0 as
		// well.
		if (topProject.hasValue("Cover"))
			data.estimatedGrossMargin = topProject.doubleValue("Cover");

		data.targetGrossMargin = (data.estimatedGrossMargin * data.turnover)
				/ 100.0;

		// The entry is stored now, and the remaining fields of data are set on the same object at
		// the end of this method.
		projects.put(new DocumentLink(topProject), data);

		CollectionDocument allJobs = projectUtil.getJobs(true, false);

		// Each ProjectTeam entry holds a link to an employee document, which is loaded with access
		// control off.
		ValueList employees = topProject.collectionValue("ProjectTeam");
		double allEmployeesTotalAmount = 0.0;
		double allEmployeesTotalTime = 0.0;

		for (int i = 0; i < employees.size(); i++) {

			DocumentLink employeeLink = employees.get(i)
					.documentLinkValue();
			employeeLink.setAccessControl(false);
			try {
				Document employee = application.getDocument(employeeLink);

				// Keeps only the top project's jobs whose Employee field equals this team entry.
				Query employeeQuery = new Query();
				employeeQuery.addQueryExpression(new QueryExpression(
						"Employee", (byte) 0, employees.get(i)));
				CollectionDocument jobsForEmployee = allJobs
						.filterDocuments(employeeQuery);

				// Loads time-tracking records within the inclusive date bounds, with access
				// control off. They are sorted by Date because the contract cache below fetches a
				// new contract only once a record's date passes the cached ContractEnd.
				Query ttQuery = new Query();
				ttQuery.setDocumentType(DocumentType.TIME_TRACKING_DONE);
				ttQuery.setAccessControl(false);
				ttQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
				if (begin!= null)
					ttQuery.add("Date", ">=", new Value(begin));
				if (end!= null)
					ttQuery.add("Date", "<=", new Value(end));
				
				Sorting s = new Sorting(application);
				s.sort("Date", true);
				ttQuery.setSorting(s);

				// Holds the external hourly price for every job of this employee. The
				// time-tracking query is limited to exactly these jobs, so each record's Job link
				// is found here.
				Hashtable<DocumentLink, Double> jobHourlyPriceExternal = new Hashtable<DocumentLink, Double>();

				// An employee with no jobs on this project gets no query and no employee-table
				// entry. Their cost adds nothing to the project's totals.
				if (jobsForEmployee.getDocumentCount() != 0) {

					// With one job, a single Job-equality expression is added. With several, one
					// expression per job is built and they are grouped into a single expression at
					// the end.
					if (jobsForEmployee.getDocumentCount() == 1) {
						ttQuery.addQueryExpression(new QueryExpression("Job",
								(byte) 0, new Value(jobsForEmployee
										.getDocument(0).createDocumentLink())));
						Document job = jobsForEmployee.getDocument(0);
						DocumentLink resourceLink = null;
						if (job.hasValue("ResourceItem")
								&& job.getValue("ResourceItem") != null
								&& !job.getValue("ResourceItem").isNull()) {
							resourceLink = job.documentLinkValue("ResourceItem");
						}

						ValueList resources = null;
						if (job.hasValue("ResourceItems"))
							resources = job.collectionValue("ResourceItems");

						// Pricing uses begin when it is set and the current local time otherwise,
						// passing that same date as both range ends. Only the first returned
						// pricing's total price is kept for the job.
						DateTime date = application.getLocalTime().now();
						if (begin!=null)
							date=new DateTime(begin);
						
						List<PricingInformation> pricings = ExternalJobPricing.getHourlyPricesExternal(
								application, projectile.getSettings(),
								job,
								job.documentLinkValue("Project"),
								job.documentLinkValue("Occupation"),
								job.documentLinkValue("Employee"),
								resourceLink, resources, date, date, null, recalculateCache);

						double extPrice = pricings.get(0).getTotalPrice();
						jobHourlyPriceExternal.put(job.createDocumentLink(),
								new Double(extPrice));
					} else {

						QueryExpression[] jobs = new QueryExpression[jobsForEmployee
								.getDocumentCount()];

						for (int j = 0; j < jobsForEmployee.getDocumentCount(); j++) {

							jobs[j] = new QueryExpression(
									"Job",
									(byte) 0,
									new Value(jobsForEmployee.getDocument(j)
											.createDocumentLink()));
							Document job = jobsForEmployee.getDocument(j);
							DocumentLink resourceLink = null;

							if (job.hasValue("ResourceItem")
									&& job.getValue("ResourceItem") != null
									&& !job.getValue("ResourceItem").isNull()) {
								resourceLink = job
										.documentLinkValue("ResourceItem");
							}

							ValueList resources = null;
							if (job.hasValue("ResourceItems"))
								resources = job.collectionValue("ResourceItems");
							
							// Same pricing date rule as the single-job branch: a copy of begin, or
							// the current local time when begin is null.
							DateTime date = application.getLocalTime().now();
							if (begin!=null)
								date=new DateTime(begin);

							List<PricingInformation> pricings = ExternalJobPricing.getHourlyPricesExternal(
									application,
									projectile.getSettings(),
									job,
									job.documentLinkValue("Project"),
									job.documentLinkValue("Occupation"),
									job.documentLinkValue("Employee"),
									resourceLink, resources, date, date, null, recalculateCache);

							double extPrice = pricings.get(0).getTotalPrice();
							jobHourlyPriceExternal.put(
									job.createDocumentLink(), new Double(
											extPrice));

						}
						ttQuery.addQueryExpression(new QueryExpression(false, jobs));
					}
					CollectionDocument allTT = application.performQuery(ttQuery);

					// The base factor is InternalPrice, or Salary when InternalPrice is null. For
					// example, Salary 40 with 7.5 hours gives a cost of 300 when no contract
					// applies.
					double employeeFactor = employee
							.doubleValue("InternalPrice");
					if (employee.getValue("InternalPrice").isNull()) {
						employeeFactor = employee.doubleValue("Salary");
					}

					double employeeTotalAmount = 0.0;
					double employeeTotal = 0.0;

					Document currentContract = null;
					double currentFactor = 0;

					Employee employeeUtil = new Employee(employee);
					boolean useContracts = employeeUtil.useContracts();

					for (int j = 0; j < allTT.getDocumentCount(); j++) {
						Document ttDoc = allTT.getDocument(j);

						//
						// total time
						//
						employeeTotal += ttDoc.doubleValue("Time");

						//
						// this converts time to money
						//
						double assessable = ttDoc.doubleValue("AssessableTime");
						// Converts assessable hours to money at the job's external price; for
						// example, 6 h × 95 adds 570 to assessable_total.
						double price = jobHourlyPriceExternal.get(
								ttDoc.documentLinkValue("Job")).doubleValue();

						assessable_total+=price*assessable;

						DateTime date = ttDoc.dateTimeValue("Date");

						// A contract is fetched again only when none is cached or the cached
						// ContractEnd lies before this date. getContract(date) is tried first and
						// getContractAfter(date) second. If neither finds one, contracts are
						// switched off for the employee's remaining records.
						if (useContracts) {
							if (currentContract == null
									|| (currentContract
											.dateTimeValue("ContractEnd") != null && currentContract
											.dateTimeValue("ContractEnd")
											.compare(date) < 0)) {
								currentContract = employeeUtil
										.getContract(date);

								if (currentContract == null) {
									currentContract = employeeUtil
											.getContractAfter(date);
								}

								if (currentContract != null) {
									currentFactor = currentContract
											.doubleValue("InternalPrice");

									if (currentContract.getValue(
											"InternalPrice").isNull()) {
										currentFactor = currentContract
												.doubleValue("Salary");
									}
								} else {
									useContracts = false;
								}

							}

							// The contract factor applies only once ContractBegin is on or before
							// the date. A contract found by getContractAfter starts later, so
							// records before its begin still use the base factor.
							if (currentContract != null
									&& currentContract.dateTimeValue(
											"ContractBegin").compare(date) <= 0) {
								employeeTotalAmount += ttDoc
										.doubleValue("Time") * currentFactor;
							} else {
								employeeTotalAmount += ttDoc
										.doubleValue("Time") * employeeFactor;
							}

						} else {
							employeeTotalAmount += ttDoc.doubleValue("Time")
									* employeeFactor;
						}
					}

					allEmployeesTotalTime += employeeTotal;
					allEmployeesTotalAmount += employeeTotalAmount;

					// The inner table is created on the employee's first project. Later projects
					// add their own entries, keyed by the top project link.
					Hashtable<DocumentLink, double[]> employeeTable = (Hashtable) this.employees
							.get(employeeLink);

					if (employeeTable == null) {
						employeeTable = new Hashtable<DocumentLink, double[]>();
						this.employees.put(employeeLink, employeeTable);
					}

					// Slot 2 always holds the employee-level factor, even when contract factors
					// priced the hours in slot 1.
					double[] employeeTotalAmounts = new double[3];
					employeeTotalAmounts[0] = employeeTotal;
					employeeTotalAmounts[1] = employeeTotalAmount;
					employeeTotalAmounts[2] = employeeFactor;
					employeeTable.put(new DocumentLink(topProject),employeeTotalAmounts);

				}

			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AccessException ex) {
				application.log(ex);
			}
		}

		data.employeeTotal = allEmployeesTotalAmount;

		// Both amounts are rounded to two decimals before subtracting. With profit 7000.004 and
		// cost 4000.006, the actual margin is 7000.00 − 4000.01 = 2999.99.
		data.actualGrossMargin = Value.round(data.profit, 2)
				- Value.round(data.employeeTotal, 2);
		data.managementSuccess = data.actualGrossMargin - data.targetGrossMargin;
		data.assessableTotal = assessable_total;
		data.employeeTotalTime = allEmployeesTotalTime;

	}

	/**
	 * In the default worksheet the first set argument is the column. Rows hold a header, turnover,
	 * paid services, profit, one row per displayed employee, then the five summary rows. Each
	 * project fills two columns, hours in column i and money in column i+1. The total takes two
	 * more columns, and the Bonus column comes last.
	 */
	protected void createSpreadSheet(SpreadSheet sheet) {

		MoneyExchange moneyExchange = projectile.getMoneyExchange();
		String currencyName = moneyExchange.getDefaultCurrency();

                Hashtable<DocumentLink, DocumentLink> ignoreEmployees = new Hashtable<DocumentLink, DocumentLink>();

		// Employees with zero hours on every project are hidden; the rest get rows from 4 upward
		// in Hashtable key order. The later passes enumerate the same unchanged table, so their
		// order matches these rows.
		Enumeration employeeList = employees.keys();
		int e = 0;
		while (employeeList.hasMoreElements()) {
			DocumentLink employee = (DocumentLink) employeeList
					.nextElement();

                    Hashtable employeeProjectTable = (Hashtable) employees
                            .get(employee);
                    boolean isEmpty = true;
                    Enumeration allProjects = employeeProjectTable.keys();
                    while (allProjects.hasMoreElements()) {
                        DocumentLink project = (DocumentLink) allProjects.nextElement();
                        double amounts[]=(double[]) employeeProjectTable.get(project);
                        if (amounts[0]!=0) {
                            isEmpty=false;
                            break;
                        }
                    }

                    if (isEmpty) {
                        ignoreEmployees.put(employee, employee);
                    } else {
                        sheet.set(0, e + 4, new Cell(application.getCaption(
                                                employee, false)));
                        e++;
                    }
		}
                
                int displayableEmployees=employees.size()-ignoreEmployees.size();

		sheet.set(0, 0, new Cell(currencyName));
		sheet.set(0, 1, new Cell(application.getCaption("Chart", "TurnOver")));
		sheet.set(0, 2, new Cell(application.getCaption("Chart",
				"Paid Services")));
		sheet.set(0, 3, new Cell(application.getCaption("Chart", "Profit")));
		sheet.set(0, displayableEmployees + 4, new Cell(application.getCaption("Chart",
				"Employees Total")));
		sheet.set(0, displayableEmployees + 5, new Cell(application.getCaption("Chart",
				"Actual Gross Margin")));
		sheet.set(0, displayableEmployees + 6, new Cell(application.getCaption(
				"Chart", "Estimated Gross Margin")));
		sheet.set(0, displayableEmployees + 7, new Cell(application.getCaption("Chart",
				"Target Gross Margin")));
		sheet.set(0, displayableEmployees + 8, new Cell(application.getCaption("Chart",
				"Management Success")));

		// Slots 0 to 7 follow the ProjectData money fields. Displayed employee k then has hours at
		// 8+2k and cost at 9+2k. For example, three displayed employees need 14 slots.
		double sums[] = new double[displayableEmployees * 2 + 8];
		for (int i = 0; i < displayableEmployees * 2 + 8; i++) {
			sums[i] = 0;
		}

		double total_time = 0.0;

		int i = 1;

		// The keys are copied into a ValueList so that the worksheet loop can walk the projects by
		// index.
		ValueList projectCollection = new ValueListImpl(application);
		projectCollection.sort(application.getDescriptiveSorting());
		Enumeration projectList = projects.keys();

		while (projectList.hasMoreElements()) {
			DocumentLink project = (DocumentLink) projectList.nextElement();
			projectCollection.add(new Value(project));
		}

		for (int projectID = 0; projectID < projectCollection.size(); projectID++) {

			DocumentLink project = projectCollection.get(projectID)
					.documentLinkValue();
			ProjectData data = projects.get(project);

			// Column i gets the literal "h" in its header cell, and column i+1 gets the project
			// caption.
			sheet.set(i, 0, new Cell("h"));
			sheet.set(i + 1, 0, new Cell(application.getCaption(project, false)));

			Cell c = new Cell(StringUtils.printPrecision(data.turnover, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, 1, c);

			c = new Cell(StringUtils.printPrecision(data.paidServices, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, 2, c);

			c = new Cell(StringUtils.printPrecision(data.profit, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, 3, c);

			c = new Cell(StringUtils.printPrecision(data.employeeTotal, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, displayableEmployees + 4, c);

			// The project's total hours go into the hours column on the Employees Total row, next
			// to the money value in column i+1.
			c = new Cell(StringUtils.printPrecision(data.employeeTotalTime, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i, displayableEmployees + 4, c);
			total_time += data.employeeTotalTime;

			c = new Cell(StringUtils.printPrecision(data.actualGrossMargin, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, displayableEmployees + 5, c);

			c = new Cell(StringUtils.printPrecision(data.estimatedGrossMargin, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, displayableEmployees + 6, c);

			c = new Cell(StringUtils.printPrecision(data.targetGrossMargin, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, displayableEmployees + 7, c);

			c = new Cell(StringUtils.printPrecision(data.managementSuccess, 2));
			c.setProperty("ALIGN", "RIGHT");
			sheet.set(i + 1, displayableEmployees + 8, c);

			sums[0] += data.turnover;
			sums[1] += data.paidServices;
			sums[2] += data.profit;
			sums[3] += data.employeeTotal;
			sums[4] += data.actualGrossMargin;
			sums[5] += data.estimatedGrossMargin;
			sums[6] += data.targetGrossMargin;
			sums[7] += data.managementSuccess;

			// e counts only displayed employees, because continue skips the increment. An employee
			// without an entry for this project still takes up a row, which is left blank.
			e = 0;
			employeeList = employees.keys();

			while (employeeList.hasMoreElements()) {
				DocumentLink employee = (DocumentLink) employeeList
						.nextElement();

                            if (ignoreEmployees.get(employee)!=null) {
				continue;
                            }
                            
				Hashtable employeeTable = (Hashtable) employees
						.get(employee);
				double employeeValues[] = (double[]) employeeTable
						.get(project);

				if (employeeValues != null) {

					c = new Cell(StringUtils.printPrecision(employeeValues[0],
							2));
					c.setProperty("ALIGN", "RIGHT");
					sheet.set(i, e + 4, c);

					c = new Cell(moneyExchange.format(employeeValues[1],
							currencyName));
					c.setProperty("ALIGN", "RIGHT");
					sheet.set(i + 1, e + 4, c);

					// These per-employee hour and cost sums feed both the Total columns and the
					// Bonus column below.
					sums[8 + 2 * e] += employeeValues[0];
					sums[9 + 2 * e] += employeeValues[1];

				}
				e++;
			}

			i += 2;
		}

		Cell c = new Cell(StringUtils.printPrecision(sums[0], 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i + 1, 1, c);

		c = new Cell(StringUtils.printPrecision(sums[1], 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i + 1, 2, c);

		c = new Cell(StringUtils.printPrecision(sums[2], 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i + 1, 3, c);

		c = new Cell(StringUtils.printPrecision(sums[3], 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i + 1, displayableEmployees + 4, c);

		c = new Cell(StringUtils.printPrecision(total_time, 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i, displayableEmployees + 4, c);

		c = new Cell(StringUtils.printPrecision(sums[4], 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i + 1, displayableEmployees + 5, c);

		c = new Cell(StringUtils.printPrecision(sums[6], 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i + 1, displayableEmployees + 7, c);

		c = new Cell(StringUtils.printPrecision(sums[7], 2));
		c.setProperty("ALIGN", "RIGHT");
		sheet.set(i + 1, displayableEmployees + 8, c);

		sheet.set(i, 0, new Cell("h"));
		sheet.set(i + 1, 0, new Cell(application.getCaption("Chart", "Total")));
		// Each displayed employee's bonus is total management success × the employee's total hours
		// / total_time. For example, success 500 with 40 of 200 hours gives 100.
		sheet.set(i + 2, 0, new Cell(application.getCaption("Chart", "Bonus")));

		int employeeIndex = 0;
		employeeList = employees.keys();
		while (employeeList.hasMoreElements()) {
			DocumentLink employee = (DocumentLink) employeeList
					.nextElement();

                        if (ignoreEmployees.get(employee)!=null)
                            continue;
                        
			sheet.set(
					i + 2,
					employeeIndex + 4,
					new Cell(moneyExchange.format((sums[7] * sums[8 + employeeIndex
							* 2])
							/ total_time, currencyName)));
			employeeIndex++;
		}

		employeeList = employees.keys();
                
                // collect employees in key order for index access
                Vector employeeVector=new Vector();
                while (employeeList.hasMoreElements()) {
                    employeeVector.addElement(employeeList.nextElement());
                }
                
                int ignored=0;
		// Each employee takes two values of j, so employeeID = j/2 − 4. A hidden employee raises
		// ignored by 2, which shifts both the row and the sums index back. For example, with
		// employee 0 hidden, j=10 gives row (10−2)/2 = 4 and reads sums[8].
		for (int j = 8; j < employees.size() * 2 + 8; j++) {
                    int row=(j-ignored)/2;
                    
                    int employeeID=j/2-4;

                    if (ignoreEmployees.get(employeeVector.elementAt(employeeID))!=null) {
                        ignored++;
                        continue;
                    }                    
                    
                    if (j % 2 == 0) {
                        //time
                        c = new Cell(StringUtils.printPrecision(sums[j-ignored], 2));
                        c.setProperty("ALIGN", "RIGHT");
                        sheet.set(i, row, c);
                    } else {
                        //amount
                        c = new Cell(moneyExchange.format(sums[j-ignored],currencyName));
                        c.setProperty("ALIGN", "RIGHT");
                        sheet.set(i + 1, row, c);
                    }
		}
		
                // sheet for assessable Amount
                
                sheet.selectWorksheet("Assessable Amount");
                sheet.set(0,0,new Cell(application.getCaption("Chart", "Project")));
                sheet.set(1,0,new Cell(application.getCaption("Chart", "TurnOver")));

                int row=1;
                double as_total=0;
                for (int projectID = 0; projectID < projectCollection.size(); projectID++) {

			DocumentLink project = projectCollection.get(projectID)
					.documentLinkValue();
			ProjectData data = projects.get(project);

                        sheet.set(0, row, new Cell(application.getCaption(project, false)));

                        Cell amount=new Cell(moneyExchange.format(data.assessableTotal, currencyName));
                        amount.setProperty("ALIGN", "RIGHT");
                        sheet.set(1,row++,amount);
                        
                        as_total+=data.assessableTotal;
                }
                
                sheet.set(0,row, new Cell(application.getCaption("Chart", "Total")));
                Cell amount=new Cell(moneyExchange.format(as_total, currencyName));
                amount.setProperty("ALIGN", "RIGHT");
                sheet.set(1,row++,amount);

            }

	/**
	 * get top level for given project
	 */
	protected Document getTopProject(DocumentLink projectLink)
			throws DatastoreException, AccessException {

		// Follows ParentProject links upward, loading each parent, until it reaches a project
		// without one. Any load failure passes to the caller, and evaluate logs it.
		Document project = application.getDocument(projectLink);

		while (true) {
			if (project.documentLinkValue("ParentProject") != null) {
				project = application.getDocument(project
						.documentLinkValue("ParentProject"));

			} else {
				return project;
			}
		}
	}

	/**
	 * used to store project specific data
	 */
	private class ProjectData {
		/**
		 * Sum of the InvoiceAmount of billed invoices within the date bounds.
		 */
		public double turnover;
		/**
		 * Total of drives, receipts, travels, item sheets and foreign invoice lines.
		 */
		public double paidServices;
		public double profit;
		/**
		 * Money cost of all team members' hours, priced by contract or base factor.
		 */
		public double employeeTotal;
		public double actualGrossMargin;
		public double estimatedGrossMargin;
		public double targetGrossMargin;
		public double managementSuccess;
		/**
		 * paidServices plus assessable hours priced at each job's external rate.
		 */
		public double assessableTotal;
		/**
		 * Total tracked hours of all team members on this top project.
		 */
		public double employeeTotalTime;
	}

        /**
         * Registers this class under the AssessmentChart group with the name BonusChart.
         */
        @Override
	public void registerChart() {
		ChartRegistry.registerChart("AssessmentChart", "BonusChart",
				getClass());
	}

}
