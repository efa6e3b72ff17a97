/*
 * Builds one spreadsheet worksheet per project that lists receipts, and adds one amount column for
 * each sub cost type of the project cost. evaluate(parameters, result) collects receipts sorted by
 * receipt number and passes each one to evaluate(receipt, begin, end); that method appends a row,
 * and on a project's first row it also writes the title and column headers. createSums then adds
 * totals, and format writes every worksheet except "default". The lazily filled costTypes list is
 * shared by column creation, receipt matching and summing, so all three use the same columns in
 * the same order.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.DoubleFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssessmentChart_UsageStatement extends AbstractProjectileChart {
	protected static final String system = "System";
	/**
	 * Filled once by getCostTypes and kept for the chart's lifetime; null until the first call.
	 */
	protected List<DocumentLink> costTypes;
	
	public AssessmentChart_UsageStatement() {
		super();
	}

	public AssessmentChart_UsageStatement(Application application) {
		super(application, "AssessmentChart_UsageStatement");
	}
	
	/**
	 * Six fixed columns come first, followed by one column per cost type. The name "Kostenart
	 * <Cost> <Description>" must match the name that evaluate and createSums build, or values and
	 * sums will miss the column.
	 */
	protected void addColumns(String workSheetName) {
		int x = 0;
		addColumn(workSheetName, x++, "Running Number", new TemplateBasedValueFormat());
		addColumn(workSheetName, x++, "Receipt Number", new TemplateBasedValueFormat());
		addColumn(workSheetName, x++, "Payment Day", new TemplateBasedValueFormat());
		addColumn(workSheetName, x++, "Payment Reason", new TemplateBasedValueFormat());
		addColumn(workSheetName, x++, "Cost", new TemplateBasedValueFormat());
		addColumn(workSheetName, x++, "Position Precalculation", new TemplateBasedValueFormat());
		
		getCostTypes();
		
		for (int i = 0; i < costTypes.size(); i++) {
			DocumentLink costType = costTypes.get(i);
			costType.setAccessControl(false);
			String costName = "";
			String costDescription = "";
			
			// If the cost document fails to load, name and description stay empty and the column
			// is still added, as "Kostenart  ".
			try {
				Document costDocument = application.getDocument(costType);
				costName = costDocument.stringValue("Cost");
				costDescription = costDocument.stringValue("Description");
			} catch (Exception ex) {
			}
			
			addColumn(workSheetName, x++, "Kostenart "+costName+" "+costDescription, new DoubleFormat());
		}
	}
	
	/**
	 * Inside this method, the plain name costTypes refers to the local collection, while
	 * this.costTypes refers to the field.
	 */
	protected void getCostTypes() {
		if(costTypes!=null) return;
		
		DocumentLink projectCost = CostManager.getInstance().getProjectCost(application);
		costTypes = new ArrayList<DocumentLink>();
		CollectionDocument costTypes = new CollectionDocumentImpl(application, "", false);
		
		try {
			// The project cost is used only as the parent to query under; it never enters the
			// field list itself.
			costTypes.addDocumentLink(projectCost);
		} catch (Exception ex) {
		}
		
		addSubCostTypes(costTypes);
		
		// Copies the collected links into a collection sorted by the Cost field, then replaces the
		// list with them so that columns follow that order. Links that fail to add here are
		// dropped.
		CollectionDocument temp = new CollectionDocumentImpl(application, "", false);
		Sorting s = new Sorting(application);
		s.sort("Cost", true);
		
		for (int i = 0; i < this.costTypes.size(); i++) {
			try {
				temp.addDocumentLink(this.costTypes.get(i));
			} catch (Exception ex) {
			}
		}
		
		temp.sort(s.getComparator(application));
		
		this.costTypes.clear();
		
		for (int i = 0; i < temp.getDocumentCount(); i++)
			this.costTypes.add(temp.getDocumentLink(i));
	}
	
	/**
	 * Only the documents directly in the given collection are queried as parents. The results are
	 * appended to the field, so sub cost types nested below them are not collected.
	 */
	protected void addSubCostTypes(CollectionDocument costTypes) {
		Projectile projectile = application.getComponentOfType(Projectile.class);
		String prefix = "";
		Document configFunding = projectile.getCustomization("Funding");
		
		// Without a Funding customization or its FoerderKostenPrefix value, an empty prefix is
		// passed to the query.
		if(configFunding!=null && configFunding.hasValue("FoerderKostenPrefix")) {
			prefix = configFunding.stringValue("FoerderKostenPrefix");
		}
		
		for (int i = 0; i < costTypes.getDocumentCount(); i++) {
			Query subQuery = new Query();
			subQuery.setDocumentType("Cost");
			subQuery.addQueryExpression(new QueryExpression("Cost", (byte) 6, new Value(prefix)));
			subQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
			subQuery.addQueryExpression(new QueryExpression("ParentCost", (byte) 0, new Value(costTypes.getDocumentLink(i))));
			CollectionDocument subCosts = application.performQuery(subQuery);
			
			for (int cost = 0; cost < subCosts.getDocumentCount(); cost++) {
				this.costTypes.add(subCosts.getDocumentLink(cost));
			}
		}
	}

	/**
	 * The source data is filtered by the XML configuration together with
	 * AssessmentChart_UsageStatement_Filter.
	 */
	public boolean evaluate(Document parameters, ChartResult result) {
		ChartInputDataFilter filter = new ChartInputDataFilter(
				application, 
				new AssessmentChart_UsageStatement_Filter(application), 
				Fullname.fullname("./config/charts/AssessmentChart_UsageStatement.xml")
			);
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);
		CollectionDocument receipts = data.get("Receipt");

		// If the filter returns no receipt data, every receipt is loaded. Both branches sort by
		// Receipt, so running numbers follow receipt order.
		if (receipts == null) {
			Query q = new Query();
			q.setDocumentType("Receipt");
			q.setSpecialProperty("SQL_LoadAll", new Value(true));
			Sorting sorting = new Sorting(application);
			sorting.sort("Receipt", true);
			q.setSorting(sorting);
			receipts = application.performQuery(q);
		} else {
			Sorting sorting = new Sorting(application);
			sorting.sort("Receipt", true);
			receipts.sort(sorting.getComparator(application));
		}

		// Start and End appear only in the title text; date filtering comes from the filter.
		DateTime begin = parameters.dateTimeValue("Start");
		DateTime end = parameters.dateTimeValue("End");

		for (int i = 0; i < receipts.getDocumentCount(); i++) {
			DocumentLink receiptLink = receipts.getDocumentLink(i);
			try {
				// A failing receipt is handed to the application's exception handling, and the
				// loop moves on to the next one.
				evaluate(application.getDocument(receiptLink), begin, end);
			} catch (Exception ex) {
				application.handleException(ex);
			}
		}

		createSums();
		return true;
	}
	
	/**
	 * A receipt is written only when its cost type's Cost value equals the first key of one of the
	 * collected links. Otherwise it is skipped with no row.
	 */
	public void evaluate(Document receipt, DateTime begin, DateTime end) throws Exception{
		getCostTypes();
		DocumentLink costTypeLink = receipt.documentLinkValue("Cost");
		costTypeLink.setAccessControl(false);
		Document costType = application.getDocument(costTypeLink);
		boolean hasCostType = false;
		
		for (int i = 0; i < costTypes.size(); i++) {
			DocumentLink costTypeCheck = costTypes.get(i);
			String costTypeCheckKey = null;
			
			try
			{
				// A link whose data is missing is logged and left unmatched.
				costTypeCheckKey = Links.getFirstKey(application, costTypeCheck);
			}
			catch(DataNotFoundException ex)
			{
				application.log(ex);
			}
			
			if(costTypeCheckKey != null && costTypeCheckKey.equals(costType.stringValue("Cost"))) {
				hasCostType=true;
				break;
			}
		}
		
		if (!hasCostType) return;
		
		DocumentLink projectLink = receipt.documentLinkValue("Project");
		projectLink.setAccessControl(false);
		Document project = application.getDocument(projectLink);
		// The worksheet is chosen by the project's Project value, so receipts of the same project
		// share one sheet.
		spreadSheet.selectWorksheet(project.stringValue("Project"));
		int row = spreadSheet.getMaxY() + 1;
		int headerLines = 2;
		
		// Row 1 is treated as an empty sheet. Rows 0 and 1 get the spanning title and a blank
		// line, and row 2 gets the captioned column headers.
		if(row == 1){
			addColumns(project.stringValue("Project"));
			String projectDescription = project.stringValue("Description");
			String headerString = application.getCaption("Chart", "Zahlenmäßiger Nachweis zum Verwendungsnachweis für") + " " + projectDescription + " " + application.getCaption("Chart", "vom") + " " + begin.getDateString() + " " + application.getCaption("Chart", "bis") + " " + end.getDateString();
			Cell headerLine = new Cell(headerString);
			headerLine.setProperty("COLSPAN", ""+getColumnCount());
			headerLine.setProperty("FONT.SIZE", "+1");
			headerLine.setProperty("FONT.STYLE", "BOLD");
			spreadSheet.set(0, 0, headerLine);
			Cell emptyLine = new Cell("");
			emptyLine.setProperty("COLSPAN", ""+getColumnCount());
			spreadSheet.set(0, 1, emptyLine);
			
			for(int column = 0;column < getColumnCount();column++){
				String name = getColumnName(column);
				spreadSheet.set(getColumn(name).index, 2, new Cell(application.getCaption("Chart", name)));
			}
			
			row = spreadSheet.getMaxY() + 1;
		}
		
		// With the header in rows 0 to 2, the first data row is 3, which gives running number 3 -
		// 2 = 1.
		int runningNumber = row - headerLines;
		setFieldValue("Running Number", row, runningNumber);
		setFieldValue("Receipt Number", row, receipt.stringValue("Receipt"));
		setFieldValue("Payment Reason", row, receipt.stringValue("Description"));
		setFieldValue("Payment Day", row, receipt.dateTimeValue("Date").getDateString());
		setFieldValue("Cost", row, receipt.doubleValue("Amount"));
		// The amount appears twice: once in Cost and once in the matching cost type column.
		setFieldValue("Kostenart "+costType.stringValue("Cost")+" "+costType.stringValue("Description"), row, receipt.doubleValue("Amount"));
	}
	
	public void createSums() {
		for(int i = 0;i < spreadSheet.getWorksheetCount();i++){
			if(!spreadSheet.getWorksheetName(i).equals("default")){
				spreadSheet.selectWorksheet(spreadSheet.getWorksheetName(i));
				boolean hasSumFields = false;
				// hasSumFields is passed through every createSum call, so it ends up true if any
				// column produced a sum.
				hasSumFields = ChartUtils.createSum(this, "Cost", hasSumFields);
			
				for (int cost = 0; cost < costTypes.size(); cost++) {
				
					DocumentLink costType = costTypes.get(cost); 
					String costName = "";
					String costDescription = "";
					
					try {
						Document costDocument = application.getDocument(costType);
						costName = costDocument.stringValue("Cost");
						costDescription = costDocument.stringValue("Description");
					} catch (Exception ex) {
						
					}
					
					hasSumFields = ChartUtils.createSum(this, "Kostenart "+costName+" "+costDescription, hasSumFields);
				}
				
				// The Total caption goes into Payment Reason on the last row, which the sums just
				// added.
				if(hasSumFields) setFieldValue("Payment Reason", spreadSheet.getMaxY(), application.getCaption("Chart", "Total"));
			}
		}
	}
	
	public void format(DocumentWriter output) {
		for(int i = 0;i < spreadSheet.getWorksheetCount();i++){
			if(!spreadSheet.getWorksheetName(i).equals("default")){
				spreadSheet.selectWorksheet(spreadSheet.getWorksheetName(i));
				// Each project sheet gets a border, and the first column and first row are
				// formatted. A space is added after each sheet.
				spreadSheet.setWorksheetProperty("BORDER", "1");
				format(spreadSheet.selectColumn(0), (byte) 2);
				format(spreadSheet.selectRow(0), (byte) 1);
				output.add(spreadSheet);
				output.add(new DocumentWriter.Space());
			}
		}
	}
	
	@Override
	public void registerChart(){
		// The same class is registered for both the assessment and the funding chart under the
		// same action name.
		ChartRegistry.registerChart("AssessmentChart", "PerformUsageStatement", this.getClass());
		ChartRegistry.registerChart("FundingChart", "PerformUsageStatement", this.getClass());
	} 
}
