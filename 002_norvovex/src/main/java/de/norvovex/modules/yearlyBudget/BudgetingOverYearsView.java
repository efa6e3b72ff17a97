/*
 * Lets the user enter one money amount per cost and per calendar year of a project span, and saves
 * those amounts as "Budget" documents. The constructor works out the year range, registers a
 * session template with one amount field per year, and then calls install to build the grid.
 * install rebuilds yearList, budgetMatrix and gridBudgets, and fillDocuments prefills them from
 * earlier generated budgets. On Save, saveData walks the same row and year indexes to update,
 * delete or create budgets, and install then runs again to re-query them. The three structures
 * stay aligned by cost index and year index.
 */
package de.norvovex.modules.yearlyBudget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.HAlign;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowDocument;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BudgetingOverYearsView extends View implements ExtendedActionListener {
	
	/**
	 * Document type of the grid rows; it must match the DocumentType line written in
	 * createTemplate.
	 */
	public static final String BUDGETING_OVER_YEARS = "TemplateBudgeting";
	/**
	 * Prefix of the per-year amount fields: BudgetAmount_0 is the first year, BudgetAmount_1 the
	 * next. generateColumnConfig and saveData parse the suffix back into an index into yearList.
	 */
	public static final String AMOUNT = "BudgetAmount_";
	public static final String AMOUNT_SUM = "Budget_Sum";
	
	//input
	private DateTime start;
	private DateTime end;
	private ValueList costs;
	/**
	 * Name of the collection value in the view document that holds the grid rows.
	 */
	private String editorGrid = "BudgetEditorGrid";
	/**
	 * Grid rows in the order of costs, so row i belongs to costs entry i; saveData depends on this
	 * to index budgetMatrix.
	 */
	private ValueList gridBudgets;
	
	//matrices
	private Document project;	
	/**
	 * Entry y holds January 1 of the start year plus y years.
	 */
	private List<DateTime> yearList; //PositionOfYear->Year
	
	private double[][] amountMatrix; // cost, year
	/**
	 * Budget document already stored for each cost and year, or null when there is none; a null
	 * cell makes saveData create a new budget.
	 */
	private Document[][] budgetMatrix; // cost, year
	
	/**
	 * DateBegin and DateEnd from data, when present and not null, override the project's planning
	 * dates. fillDocuments calls project.createDocumentLink, so a project is needed once install
	 * runs.
	 */
	public BudgetingOverYearsView(Application application, Document project, Document data) {
		super(application);		
		this.project = project;
		if(project != null) {
			start = new DateTime(project.dateValue("ProjectBeginDatePlanning"));
			end = new DateTime(project.dateValue("ProjectEndDatePlanning"));	
		}
		if(data.hasValue("DateBegin") && !data.getValue("DateBegin").isNull()) {
			start = new DateTime(data.dateValue("DateBegin"));			
		}
		if(data.hasValue("DateEnd") && !data.getValue("DateEnd").isNull()) {
			end = new DateTime(data.dateValue("DateEnd"));
		}
		// Widens the range to whole calendar years: a start in March and an end in June two years
		// later become January 1 to December 31, which covers three years.
		start.set(Calendar.MONTH,0);
		start.set(Calendar.DAY_OF_MONTH,1);
		end.set(Calendar.MONTH,11);
		end.set(Calendar.DAY_OF_MONTH,31);
		
		// Counts both the start and the end year, so a range inside one calendar year gives 1.
		int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR) + 1;
		createTemplate(application, years);
		
		// Without Costs the list is empty, and the grid shows no rows.
		if(data.hasValue("Costs") && ! data.getValue("Costs").isNull())
			costs = data.collectionValue("Costs"); 
		else
			costs = new ValueList(application);
		
		gridBudgets = new ValueList(application);
	
		// Runs only after costs and gridBudgets are set, because install reads both.
		install();
		
		// The view handles its own Save and Cancel commands in actionPerformed.
		setActionListener(this);
		setCaption(application.getCaption("Application","Create yearly budgets"));
		setIcon("hammer");
	}
	
	/**
	 * Rebuilds the whole view from scratch; it runs at construction and again after every Save.
	 */
	private void install() {
		clear();
		document.clear();
		clear();
		// Keeps a copy of the previous rows so that GUI5.updateGrid can diff the old rows against
		// the new ones.
		ValueList old = new ValueList(gridBudgets); 
		gridBudgets.clear();

		int years = end.get(Calendar.YEAR) - start.get(Calendar.YEAR) + 1;
		int costSize = costs.size();
		
		yearList = new ArrayList<DateTime>();		
		// yearList entries are later matched by equals against budget begin dates, so only budgets
		// that begin exactly on these January 1 values are found.
		DateTime temp = new DateTime(start);
		temp.set(Calendar.DAY_OF_MONTH, 1); 			//Set to first day of month
		temp.set(Calendar.MONTH, 0); 					// Jan=0, Feb=1, Mar=2 etc. 
		for (int y=0;y< years; y++){
			yearList.add(new DateTime(temp));
			temp.add(Calendar.YEAR,1);
		}
		
		// New arrays on each install discard the old budget references; fillDocuments then fills
		// them again from the query.
		amountMatrix = new double[costSize][years];
		budgetMatrix = new Document[costSize][years];
						
		// --- Table Grid
		fillDocuments(costs, old);		
		document.addValue(editorGrid, (byte) 7, false);
		document.setValue(editorGrid,gridBudgets);
		if (application.gui5()){
			document.setProperty("_Height", 75);
			document.setProperty(editorGrid, "FullWidth", true);
			document.setProperty(editorGrid, "StateId", "none");		
		}
		CollectionField collectionField = new CollectionField(document, editorGrid);
		collectionField.setStyle(ListStyle.EditorGrid);
		collectionField.hideAllTools();
		collectionField.setEnabled(true);
		
		// Column prototype: a disabled Cost link, one editable double per year, and then the sum
		// column.
		RowDocument row = new RowDocument(application);
		row.setType(BUDGETING_OVER_YEARS);
		
		Value value = new Value(Value.TYPE_DOCUMENT_LINK);	
		row.addValue("Cost", value);
		row.setEnabled("Cost", false);
		
		for(int y = 0; y< years; y++){			
			value = new Value(Value.TYPE_DOUBLE);
			String name = AMOUNT + y;
			row.addValue(name, value);
			row.setEnabled(name, true);
		}
		
		// The sum column is added after the year loop, so it is the last column, and it cannot be
		// edited.
		String name = AMOUNT_SUM;
		row.addValue(name, value);
		row.setEnabled(name, false);
				
		//--- GUI Generation
		
		Geometry g = new Geometry();
	    TableComponent table = addTable("Table",g);
	    table.setComponentSpacing(2);

	    g = g.newLine();
	    
	    Geometry gf = new Geometry();
	    addLabel(gf, application.getCaption("Application", "Fill yearly budgets"), table);
		
	    gf = gf.newLine();
	    
	    FieldComponent gridField = addField(gf, editorGrid );
		
		gf = gf.newLine();
		
		ListConfig listConfig = new ListConfig();
		
	    listConfig.setAllowAddRow(false);
	    collectionField.setShowSort(true);
	    listConfig.setRowsClickable(false);
	    
	    listConfig.setShowCheckBox(false);	
	    listConfig.setShowIcon(false);
	    listConfig.setShowIndex(true);
	    listConfig.setGroupSummary(false);
	    listConfig.setShowSum(true);
	    listConfig.setShowPagingControls(false);
	    listConfig.setShowQuicksearch(false);
	    listConfig.setSumNewRows(true);
	    
	    // Grid height grows with the row count: 5 rows give 5*25+120 = 245, 50 rows give 50*25+70
	    // = 1320, and 100 or more rows are fixed at 2200.
	    if (gridBudgets.size() < 10)
	    	listConfig.setHeight(gridBudgets.size() * 25 + 120);
	    else if (gridBudgets.size() < 100)
	    	listConfig.setHeight(gridBudgets.size() * 25 + 70);
	    else
	    	listConfig.setHeight(2200);
	    gridField.setListConfig(listConfig);
	    gridField.setColumnConfig(generateColumnConfig(row));
		
		TableComponent table2 = addTable("ButtonTable",gf);
	    table2.setComponentSpacing(2);

	    gf = gf.newLine();        
		
		String buttonSave = "Save";
		String buttonActionEventSave = "actionEvent:Save";
		
		// The GUI5 branch differs only in also setting a tooltip on the button.
		if (application.gui5()) {
			ButtonComponent b = addButton(gf, null, "save_i1_16.gif", application.getCaption("Application", buttonSave), buttonActionEventSave, table2);
			b.setHAlign(HAlign.CENTER);
			b.setToolTip(application.getCaption("Application", buttonSave));
		} else {
			ButtonComponent b= addButton(gf,null,"save_i1_16.gif", application.getCaption("Application",buttonSave), buttonActionEventSave,	table2);
			b.setHAlign(HAlign.CENTER);
		}
		// A blank label spaces the Save and Cancel buttons apart.
		gf = gf.next();
		addLabel(gf, "   ", table2);
		
		gf = gf.next();
		String buttonCancel = "Cancel";
		String buttonActionEventCancel = "actionEvent:Cancel";
		
		if (application.gui5()) {
			ButtonComponent b = addButton(gf, null, "cancel_i1_16.gif", application.getCaption("Application", buttonCancel), buttonActionEventCancel, table2);
			b.setHAlign(HAlign.CENTER);
			b.setToolTip(application.getCaption("Application", buttonCancel));
		} else {
			ButtonComponent b= addButton(gf,null,"cancel_i1_16.gif", application.getCaption("Application",buttonCancel),buttonActionEventCancel,	table2);
			b.setHAlign(HAlign.CENTER);
		}
		
		redisplay();
	}
	
	/**
	 * Builds one row per cost. Each old budget whose Cost matches and whose begin date equals a
	 * yearList entry puts its BudgetExtern into that year's column and into the row sum, and is
	 * recorded in budgetMatrix. If two old budgets share a cost and year, the later one fills the
	 * cell and the matrix, while both count toward the sum.
	 */
	private void fillDocuments(ValueList costs, ValueList old){
		
		DocumentLink projectLink = project.createDocumentLink();
		int lineIndex = 0;
		Document budgetLine;
		
		CollectionDocument oldBudgets = new CollectionDocument(application);
		DocumentTemplate budgetTemplate = application.getTemplate("Budget");
		
		// When the Budget template has no GeneratedYearBudget field, oldBudgets stays empty, so
		// every cell starts blank and saving always creates new budgets.
		if(budgetTemplate.hasValue("GeneratedYearBudget")){ // Budgets where automatic generated from this function poss. could exist otherwise in this timeframe
			Query query = Query.create(false, "Budget");
			query.add("GeneratedYearBudget", "=", new Value(true));
			query.add("Project", "=", new Value(projectLink));
			oldBudgets = application.performQuery(query);
		}
		
		for(int costIndex = 0; costIndex < costs.size(); costIndex++){			
			
			budgetLine = application.create(BUDGETING_OVER_YEARS);
			Value usedCost = costs.get(costIndex);
			budgetLine.setValue("Cost", usedCost);
			budgetLine.setValue("Project", projectLink);
			double costSum = 0;
			
			for(int o = 0; o < oldBudgets.getDocumentCount(); o++)	{
				Document oldBudget = oldBudgets.getDocument(o);
				
				if(oldBudget.getValue("Cost").compareTo((byte) 0, usedCost)){					
					DateTime beginOldBudget = oldBudget.dateValue("DateBegin"); // Year of begin date
					
					// Matches only exact begin dates, so a budget starting mid-year is not shown
					// in the grid.
					if(yearList.contains(beginOldBudget)){ // equals year!																
						int yearIndex = yearList.indexOf(beginOldBudget);
						double amount = oldBudget.doubleValue("BudgetExtern");						
						costSum = costSum + amount;
						budgetLine.setValue(AMOUNT + yearIndex, amount);
						budgetMatrix[costIndex][yearIndex] = oldBudget;
					}						
				}
			}
			budgetLine.setValue(AMOUNT_SUM, costSum);
			budgetLine.setProperty(AMOUNT_SUM, "Enabled", new Value("0"));
			budgetLine.setUnchanged();
			budgetLine.setUntouched();
		
			// GUI5 wraps each row in a NewDocumentLink that carries its row index; otherwise the
			// document is stored directly. saveData reads both forms through
			// documentLinkValue().checkDocument().
			if (application.gui5())
				gridBudgets.add(new Value(new NewDocumentLink(editorGrid, lineIndex, getRef(), budgetLine)));
			else
				gridBudgets.add(new Value(budgetLine));
			lineIndex++;
		}
				
		if (application.gui5())
			GUI5.updateGrid((Gui5Application) application, this, editorGrid, old, gridBudgets, false);		
	}
	
	/**
	 * Turns each row field into a list column. Amount columns get the AMOUNT caption plus their
	 * year: with a start year Y, BudgetAmount_2 is captioned Y+2. The year and sum columns get a
	 * field editor, and every other column, here Cost, is disabled.
	 */
	private ColumnConfig generateColumnConfig(RowDocument row) {
		SimpleColumnConfig scc = new SimpleColumnConfig(application);
		reloadColumnConfiguration(editorGrid);
		
		for (DocumentField field : row.getFields()) {
			String name = field.getName();
			ValueFormat valueFormat = null;

			boolean isAmountField = false;
			
			boolean isEditField = false;
			LocalizedString caption = new LocalizedString("Document", name);
			
			if(name.startsWith(AMOUNT)){
				isAmountField = true;
				isEditField = true;
				// Parses the index suffix; the size check skips captions for indexes beyond
				// yearList.
				int index = new Value(name.substring(AMOUNT.length())).intValue();
				caption = new LocalizedString("Document", AMOUNT);
				if(yearList.size() > index){
					try{										
						DateTime year =  yearList.get(index);
						if (year != null)
							caption.append(" " + year.get(Calendar.YEAR));
					}catch(Exception ex){
						application.log(ex);
					}
				}
			}
			
			// The sum column is marked as an amount and edit field, even though the row prototype
			// disabled it.
			if(name.equals(AMOUNT_SUM)){
				isAmountField = true;
				isEditField = true;	
			}				
			
			ListColumn column = new ListColumn(name, caption,
					SortOrder.UNSORTED, valueFormat, null,
					ColumnType.VALUE, null, isAmountField, isEditField
							? EditorType.forField(field)
							: null,
					null);
			
			if (!isEditField)
				column.setEnabled(false);

			scc.add(column);
		}
		return scc;
	}
	
	/**
	 * Defines the TemplateBudgeting session template with one money field per year, and runs on
	 * every construction with the current year count. A DuplicateValueException is logged rather
	 * than thrown.
	 */
	public void createTemplate(Application application, int years){ // perheaps the best way is to create at boot time only
		try {
			DocumentHelper dataBudget = new DocumentHelper();
			dataBudget.put("DocumentType=TemplateBudgeting");
			dataBudget.put("FieldName=Description Type=STRING Size=255");
			dataBudget.put("FieldName=Cost Type=DOCUMENT_LINK AllowedDocumentType=Cost");
			dataBudget.put("FieldName=Project Type=DOCUMENT_LINK AllowedDocumentType=Project");
			for(int y = 0; y < years; y++){
				dataBudget.put("FieldName="+ AMOUNT + y + " Type=FLOAT SubType=MONEY");
			}
			dataBudget.put("FieldName=Budget_Sum Type=FLOAT SubType=MONEY");						
			Document template = dataBudget.getDocument(application);		
			Templates.addSessionTemplate(application,"Default", new DocumentBasedTemplate(template, "Default", false));
		} catch(DuplicateValueException ex){
			application.log(ex);
		}
	}

	
	/**
	 * Cancel and ReallyCloseYes both close the view. Save writes the data and then reruns install,
	 * so newly created budgets are re-queried into budgetMatrix, but only when Budget has the
	 * GeneratedYearBudget field the query filters on.
	 */
	public void actionPerformed(ActionEvent e) throws Exception {
		String command = e.getActionCommand();
		
		if (command.equals("Cancel")){
			this.application.close(this);
		}else if(command.equals("ReallyCloseYes")){
			application.close(this);
		}else if (command.equals("Save")){			
			saveData();
			install();
		}
	}
	
	/**
	 * For each row and each amount field: an existing budget with a non-null amount gets it as
	 * both BudgetExtern and BudgetIntern and is saved, and an existing budget with a null amount
	 * is deleted. With no existing budget, a non-null amount creates a new budget covering that
	 * one calendar year. Failures are logged per cell, so one failure does not stop the other
	 * cells.
	 */
	private void saveData() {
		// Check all lines
		
		for (int lineIndex = 0; lineIndex < gridBudgets.size(); lineIndex++) {
			Document gridBudget = gridBudgets.get(lineIndex).documentLinkValue().checkDocument();
			// Check all fields of the document
			for (int s = 0; s < gridBudget.size(); s++) {
				DocumentField df = gridBudget.getField(s);
				String name = df.getName();
				// check only amount fields
				if (name.startsWith(AMOUNT)) {
					int columnIndex = new Value(name.substring(AMOUNT.length())).intValue();
					if (yearList.size() > columnIndex){
							try {
								DateTime year =  new DateTime(yearList.get(columnIndex));
								if (year != null){
										Value amount = gridBudget.getValue(name);
										// lineIndex indexes budgetMatrix directly, which holds
										// because fillDocuments adds one row per cost in costs
										// order.
										Document budget = budgetMatrix[lineIndex][columnIndex];
										
										if(budget != null){
											try {
												if(!amount.isNull()){
													budget.setValue("BudgetExtern", amount);
													budget.setValue("BudgetIntern", amount);
													budget.save(true, false);
												} else{
													budget.delete(ArchiveManagerContainer.DEFAULT);
												}												
											} catch (Exception ex) {
												application.log(ex);
											}
										}else{
											if(!amount.isNull()){
												try {
													budget = application.create("Budget");   	    			
									    			budget.setValue("Project",gridBudget.getValue("Project"));
									    			budget.setValue("Cost", gridBudget.getValue("Cost"));									    			
									    			// The description is the cost's caption followed by
									    			// the year, for example the caption plus " 2" for
									    			// year 2.
									    			budget.setValue("Description",application.getCaption(gridBudget.documentLinkValue("Cost"),
									    						false) + " " + year.get(Calendar.YEAR));
									    			budget.setValue("DateBegin", year);
									    			// January 1 plus one year minus one day gives
									    			// December 31 of the same year.
									    			DateTime yearEnd = new DateTime(year);
									    			yearEnd.add(Calendar.YEAR, 1);				    
									    			yearEnd.add(Calendar.DATE, -1);
									    			budget.setValue("DateEnd", yearEnd);
									    			budget.setValue("BudgetExtern", amount);
									    			budget.setValue("BudgetIntern", amount);
									    			// Setting the flag makes this budget match the
									    			// fillDocuments query on the next install.
									    			if(budget.hasValue("GeneratedYearBudget"))
									    				budget.setValue("GeneratedYearBudget", true);
									    			budget.save(true, false);								    									    			
												} catch (Exception ex) {
													
													application.log(ex);
												}
											}																						
										}								
								}
							}catch(Exception ex){
								application.log(ex);
							}						
					}
				}
			}
		}

	}

	/**
	 * Returns the listener the constructor set to this view.
	 */
	public ExtendedActionListener getActionListener() {		
		return actionListener;
	}

	public void setActionListener(ExtendedActionListener actionListener) {
		this.actionListener = actionListener;
	}	
}
