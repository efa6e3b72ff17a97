package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.DateTime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

/**
 * Groups budgets by employee, then project, then cost type, and renders one block of rows per
 * employee with per cost type amounts and a per project total row.
 */
public class BudgetChart extends AbstractProjectileChart {
	
	private boolean secondCurrency;
	private boolean topProjectsOnly;
	private String primaryCurrency;
	private String secondaryCurrency;
	private MoneyExchange moneyExchange;
	/**
	 * Maps each project link to all its budgets across every employee, so project percentages are
	 * measured against the whole project budget, not one employee's share.
	 */
	private Hashtable projectBudgetsTable = null;
	
	/**
     * Default constructor.
     */
    public BudgetChart() {
    }

	/**
	 * Constructor of the class.
	 */
	public BudgetChart(Application application)	{
		
	    super(application, "BudgetChart");
	    secondCurrency = true;
	    
	    // The second currency column stays on unless the system property exists and holds a
	    // non-null value.
	    if( application.hasSystemProperty( "ShowSecondCurrency") && !application.getSystemProperty( "ShowSecondCurrency").isNull() )
		{
	    	secondCurrency = application.getSystemProperty( "ShowSecondCurrency").booleanValue();
		}
	}
	
	protected void addColumns() {
		
		// Currencies are read on every evaluation, so column headers follow the current exchange
		// settings.
		this.moneyExchange = projectile.getMoneyExchange();
		this.primaryCurrency = moneyExchange.getDefaultCurrency();
		this.secondaryCurrency = moneyExchange.getAlternativeCurrency();
	
		int x = 0;
		addColumn( "default", x++, "Employee", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Project", new TemplateBasedValueFormat() );
		addColumn( "default", x++, "CostType", new TemplateBasedValueFormat() );
		addColumn( "default", x++, primaryCurrency, new TemplateBasedValueFormat() );
		addColumn( "default", x++, "Percentage", new TemplateBasedValueFormat() );
		// When the second currency is off, no column is added, yet createChart still writes values
		// under the secondary currency name.
		if( secondCurrency ) {
			addColumn( "default", x++, secondaryCurrency, new TemplateBasedValueFormat() );
		}
		
	}

	public boolean evaluate(Document parameters, ChartResult result) 
	{
	    // create columns
		addColumns();
		// apply  filters and get filtered source data
		ChartInputDataFilter filter = new ChartInputDataFilter( application, 
				                                                new BudgetChartFilter(application), 
				                                                application.fullname( "./config/charts/BudgetChart.xml" ) );
		Map<String,CollectionDocument> data = filter.getSourceData( parameters ); 

		//generate chart data
		topProjectsOnly = parameters.booleanValue("TopProjectsOnly");

		CollectionDocument allBudgets = data.get( "Budget" );
		// With no "Budget" entry in the filtered data, every budget is loaded, so the chart never
		// ends up empty just because the filter gave no budget collection.
		if( allBudgets == null )
		{
		    Query q = new Query();
		    q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		    q.setDocumentType( "Budget" );
		    allBudgets = application.performQuery( q );
		}
		if( allBudgets != null )
		{
		    Sorting sorting = new Sorting( application );
	        sorting.sort( "Employee", true );
	        // Sorting by employee orders the collection, but the Hashtable used below does not
	        // keep insertion order, so the output order of employees is not guaranteed.
	        allBudgets.sort(sorting.getComparator( application));
	        
			Hashtable employees = new Hashtable();
			projectBudgetsTable = new Hashtable(); 
			for( int i= 0; i< allBudgets.getDocumentCount(); i++ )
			{
				Document budget = allBudgets.getDocument( i );
				DocumentLink employee = null;
				// Budgets without a Consort get a null employee; they count toward project totals
				// but are not listed under any employee.
				if( budget.getValue( "Consort" ) != null && ! budget.getValue( "Consort" ).isNull() )
				{
				       employee = budget.documentLinkValue( "Consort" ); 
				}
				Hashtable projectTable = null;
				//Pick the project table of the employee from employees table
				if( employee != null )
				{
						projectTable = (Hashtable)employees.get( employee ); 
				}
				// if the project table is not in employees table, create new
				if( projectTable == null )
				{
					projectTable = new Hashtable(); 
					if( employee != null )
					{
						employees.put( employee, projectTable );
					}
				}
				
				/*collect the budgets of each project*/
				DocumentLink project = null;
				// In top projects mode, budgets of all subprojects are pooled under their root
				// project, both here and in the per employee tables.
				if (topProjectsOnly) {
				    project = getTopProject(budget);
				} else {
				    project = budget.documentLinkValue( "Project" );
				}				
				// This table is filled before the per employee grouping and is read back by
				// createChart for each project's total.
				CollectionDocument projectBudgets	= (CollectionDocument) projectBudgetsTable.get(project);
				if(projectBudgets == null) {
				    projectBudgets = new CollectionDocumentImpl( application, "projectBudgets" );
				    projectBudgetsTable.put(project, projectBudgets);
				}
				projectBudgets.addDocument(budget);
				
				//Pick cost type table from project table
				Hashtable costTypeTable = (Hashtable)projectTable.get( project ); 
				// if the cost type table is not in project table, create new
				if( costTypeTable == null )
				{
					costTypeTable = new Hashtable(); 
					projectTable.put( project, costTypeTable );
				}
				
				// Pick the budgets of this cost type from costTypeTable
				DocumentLink costType = budget.documentLinkValue( "Cost" ); 
				CollectionDocument budgets = (CollectionDocument)costTypeTable.get( costType ); 
				// if the cost type is not in the cost type table, create a new collection and add it
				if( budgets == null )
				{
				    budgets = new CollectionDocumentImpl( application, "Budgets" );
				    costTypeTable.put( costType, budgets );
				}
				budgets.addDocument( budget );
				}
			// Create the chart
			createChart(employees);
			generateColumnHeaders();
		}
		return true;
		}		


	private void createChart(Hashtable employeeTable) {
		int row = 0;
	//Get employee out from employee table and set up employee's name and create a project table
		Enumeration employeeTablekeys = employeeTable.keys();
		int employeeIndex = 1;
		while (employeeTablekeys.hasMoreElements()) {
			row++;
		// An employee after the first is preceded by an empty row; the first employee starts at
		// row 1, leaving row 0 for headers.
		if (employeeIndex> 1) row++; //skip one row between two employees
				DocumentLink employeeLink = (DocumentLink) employeeTablekeys.nextElement();
				String name = this.getFieldValue(employeeLink, "Employee");
	// put name in employees out table			
				setFieldValue("Employee", row, name);
				
				employeeIndex++;
// get project table out from employees table	
				Hashtable projectTable = (Hashtable)employeeTable.get( employeeLink ); 
				//get project out from project table and set up project's link
				Enumeration projectTablekeys = projectTable.keys();
				int projectIndex = 1;
				while (projectTablekeys.hasMoreElements()) {
					// The first project shares the employee's row; each further project, and each
					// further cost type below, moves down one row.
					if (projectIndex> 1) row++;
					DocumentLink projectLink = (DocumentLink) projectTablekeys.nextElement();
					this.getFieldValue(projectLink, "Project");
					setFieldValue("Project", row, application.getCaption( projectLink, false ));
					projectIndex++;
					double totalProjectBudget = 0.0;
					CollectionDocument projectBudgets = (CollectionDocument) projectBudgetsTable.get(projectLink);
					// Total over all employees' budgets for this project; e.g. 200 here and 50 for
					// one cost type gives 25 %.
					for (int projectBudgetIndex = 0; projectBudgetIndex < projectBudgets
							.getDocumentCount(); projectBudgetIndex++) {
						Document projectBudget = projectBudgets
								.getDocument(projectBudgetIndex);
						double amount = projectBudget
								.doubleValue("BudgetExtern");
						totalProjectBudget += amount;
					}
									
	//Get costtype table so we can get costtypes and show costs for these projects for each employee
				    Hashtable costTypeTable = (Hashtable)projectTable.get( projectLink ); 
				//get CostType out from cost type table and set up cost type
					Enumeration costTypeTablekeys = costTypeTable.keys();
					double totalAmount = 0.0;
					int costTypeIndex = 1;
					while (costTypeTablekeys.hasMoreElements()) {
						if (costTypeIndex> 1) row++;
						DocumentLink costTypeLink = (DocumentLink) costTypeTablekeys.nextElement();
				//put cost types in new table
						String name2 = this.getFieldValue(costTypeLink, "Cost");
						setFieldValue("CostType", row, name2);
				//Get the budgets of this cost type
						CollectionDocument budgets = (CollectionDocument)costTypeTable.get( costTypeLink );
						double sumAmount = 0;
					// loop through budgets and sum all their amounts
						for (int budgetIndex = 0; budgetIndex < budgets.getDocumentCount();budgetIndex++) {
							Document budget = budgets.getDocument(budgetIndex);
							double amount = budget.doubleValue("BudgetExtern");
							sumAmount += amount;
						}
						totalAmount += sumAmount; 
					// add the primary and secondary currencies to table
						String secondaryCurrencyAmount = getSecondaryCurrencyAmount(sumAmount);
						Cell c1 = getAmountCell(moneyExchange.format(sumAmount, primaryCurrency));
						Cell c2 = getAmountCell(secondaryCurrencyAmount);
						setFieldValue(primaryCurrency, row, c1);
						setFieldValue(secondaryCurrency, row, c2);
						Cell percentageCell = getPercentageCell(sumAmount,totalProjectBudget);
						setFieldValue("Percentage", row, percentageCell);
						costTypeIndex++;
						}
					// The total row follows the last cost type of each project, not each employee,
					// and sums only this employee's amounts.
					row++;
					setFieldValue("Employee", row, "Total");
					Cell c3 = getAmountCell(moneyExchange.format(totalAmount, primaryCurrency)); 
					setFieldValue(primaryCurrency, row, c3);			
					Cell totalPercentageCell = getPercentageCell(totalAmount, totalProjectBudget);
					setFieldValue("Percentage", row, totalPercentageCell);
					String secondaryCurrencyTotalAmount = getSecondaryCurrencyAmount(totalAmount);
					Cell c4 = getAmountCell(secondaryCurrencyTotalAmount);
					setFieldValue(secondaryCurrency,row,c4); 
					}
					
			}						
	}

// Method that gets topProject link for Budgets
	private DocumentLink getTopProject(Document budget) {
		
		// Starts from the direct project, so a project without a parent is its own top project.
		DocumentLink parentProjectLink = budget.documentLinkValue( "Project" );
		
		Document projectDocument = getFieldDocument(budget, "Project");
		if(!(projectDocument.documentLinkValue( "ParentProject" ) == null)  ) {	    
		    // Climbs ParentProject links until a project has none; a cycle in the links would loop
		    // forever.
		    while(!(projectDocument.documentLinkValue( "ParentProject" ) == null) ) {
		        parentProjectLink = projectDocument.documentLinkValue( "ParentProject" );
		        projectDocument = this.getFieldDocument(projectDocument, "ParentProject");
		    } 
		}		
		return parentProjectLink;
	}
	
//Method that gets document by source document and field name for documentlinkvalues in field
		private Document getFieldDocument(Document sourceDocument, String field) {
			
			Document fieldDocument = null;
			DocumentLink sourceDocumentFieldLink = sourceDocument.documentLinkValue(field);
			if(!(sourceDocumentFieldLink == null)) {
				try {
					fieldDocument = application.getDocument(sourceDocumentFieldLink);
				} 
				catch(Exception e) {
					// A failed load is only printed and yields null, which the caller then
					// dereferences.
					System.out.println("Exception in application.getDocument()");
				}
			}	
			return fieldDocument;
		}	

//Method that gets Value by source document link and field name for normal values
	private String getFieldValue(DocumentLink sourceDocumentLink, String field) {
		Document document = null;
		if(!(sourceDocumentLink == null)) {
			try {
				document = application.getDocument(sourceDocumentLink);
			} 
			catch(Exception e) {
				System.out.println("Exception in application.getDocument()");
			}
		}	
		// Null when the link is null or the load failed, so this line then throws
		// NullPointerException.
		return document.stringValue(field);
	}

	private String getSecondaryCurrencyAmount(double amount) {
		String secondaryCurrencyAmount = "";
		try {
			// Converts at the current date, not the budget's date.
			secondaryCurrencyAmount = moneyExchange.format(moneyExchange.convert(amount, primaryCurrency, secondaryCurrency, new DateTime()), secondaryCurrency);
		} catch (NoExchangeRateException ex) {
			// A missing rate puts the error caption in the cell in place of an amount and logs the
			// exception.
			secondaryCurrencyAmount = secondaryCurrencyAmount + application.getCaption("Error", "NoExchangeRate");
			application.log(ex);
		}
		return secondaryCurrencyAmount;
	}
	private Cell getAmountCell(String amount) {
		Cell cell = new Cell(amount);
		cell.setProperty("ALIGN", "RIGHT");
		return cell;
	}
	

	private Cell getPercentageCell(double amount, double totalAmount) {
		// A zero total makes the division yield NaN or infinity, so the check below overrides it.
		double percentage = (amount / totalAmount) * 100;
		// if total budget is zero, the amount counts as 100 %
		if (totalAmount == 0.0) {
		    percentage = 100.0;
		}
		Cell percentageCell = new Cell(percentage);
		percentageCell.setProperty("PRECISION", "2");
		percentageCell.setProperty("ALIGN", "RIGHT");
		return percentageCell;
	}

	public void format( DocumentWriter output )
	{
	    spreadSheet.selectWorksheet( "default" );

		// output the title
		Text title = new Text( getTitle() );
		// Title, first column and header row get separate format levels 3, 2 and 1.
		format( title, (byte) 3 );
        output.add( title );
        output.add( new DocumentWriter.Space() );
        
        // output the table
        spreadSheet.setWorksheetProperty( "BORDER", "1" );
        format( spreadSheet.selectColumn( 0), (byte) 2 );
        format( spreadSheet.selectRow( 0), (byte) 1 );
        output.add( spreadSheet );
        output.add( new DocumentWriter.Space() );
	}

	public void registerChart(){
        // Shown under the "AssessmentChart" registry entry with the "PerformBudgetChart" action.
        ChartRegistry.registerChart( "AssessmentChart",  "PerformBudgetChart",this.getClass() );
	}
	
	}
