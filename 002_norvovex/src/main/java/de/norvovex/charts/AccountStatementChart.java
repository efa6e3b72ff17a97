/*
 * Builds a cash-book listing from the TransactionPosition documents in the filtered source data.
 * Positions without an Account are dropped, and the rest are sorted by transaction header and
 * position and written one per row. When all remaining positions share one account, four account
 * columns are added, with a running balance and a Total row of positive and negative sums.
 * evaluate settles isSameAccount before addColumns and createChart read it, and createChart
 * carries previousAmount, sumPositive and sumNegative from row to row in instance fields. With
 * AvisOnly set, only positions whose State is Avis are listed, in consecutive rows.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.cgi.html.Text;

import java.util.Iterator;
import java.util.Map;

/**
 * Displays accounting cash book
 * 
 * 
 */
public class AccountStatementChart extends AbstractProjectileChart {
	/**
	 * Set from the AvisOnly parameter at each evaluate.
	 */
	private boolean avisOnly;
	private boolean isSameAccount=true; //if same account throughout chart: columns 'Account Currency',
										//'Account +', 'Account -', and 'Account Sum' are added.
	
	private double previousAmount;
	/**
	 * Totals of the positive and of the negative account amounts; createChart adds to them and
	 * evaluate writes them in the Total row.
	 */
	private double sumPositive=0.0;
	private double sumNegative=0.0;

	/**
	 * Empty constructor
	 */
	public AccountStatementChart() {
		// nothing
	}

	/**
	 * Constructor
	 * 
	 * Creates new instance of class <code>AccountStatementChart</code>
	 * 
	 * @param application
	 */
	public AccountStatementChart(Application application) {
		super(application, "AccountStatementChart");
		
	}

	/**
	 * Adds columsn to SpreadSheet
	 */
	protected void addColumns(){
		// The four account columns exist only when isSameAccount is true, so evaluate must settle
		// that flag before it calls this method.
		int x= 0;
		addColumn("default", x++, "Date", new TemplateBasedValueFormat());
		addColumn("default", x++, "Transaction No:", new TemplateBasedValueFormat());
		addColumn("default", x++, "Transaction Position", new TemplateBasedValueFormat());
		addColumn("default", x++, "Description", new TemplateBasedValueFormat());
		addColumn("default", x++, "Currency", new TemplateBasedValueFormat());
		addColumn("default", x++, "+", new TemplateBasedValueFormat());
		addColumn("default", x++, "-", new TemplateBasedValueFormat());
		addColumn("default", x++, "Source", new TemplateBasedValueFormat());
		if(isSameAccount){
			addColumn("default", x++, "Account Currency", new TemplateBasedValueFormat());
			addColumn("default", x++, "Account +", new TemplateBasedValueFormat());
			addColumn("default", x++, "Account -", new TemplateBasedValueFormat());
			addColumn("default", x++, "Account Sum", new TemplateBasedValueFormat());
		}
	}

	/**
	 * Provides data for the chart
	 * 
	 * @param DocumentParameters parameters to filter
	 * @param ChartResult result of chart
	 * @return result of process
	 */
	public boolean evaluate(Document parameters, ChartResult result) {	
		// Filter
		ChartInputDataFilter filter= new ChartInputDataFilter( application,
				new AccountStatementChartFilter( application ), 
				application.fullname("./config/charts/AccountStatementChart.xml") );	
		avisOnly=parameters.booleanValue("AvisOnly");
		SpreadSheet s= new SpreadSheet( application );
		s.setWorksheetProperty("BORDER", "1");
		int row=0;
		int avisRowCount=0; //row count for 'Avis'-only output. Necessary to not leave
							//out cells in SpreadSheet
		Map<String,CollectionDocument> data=filter.getSourceData(parameters);
		Iterator<String> datakeys=data.keySet().iterator();
		// Only the TransactionPosition entry of the source data is used; other document types are
		// ignored.
		while(datakeys.hasNext()){
			String type=datakeys.next();			
			if (type.equals("TransactionPosition")){	
				CollectionDocument transactionPositions= data.get( type );
				int documentCount=transactionPositions.getDocumentCount();
				// Removing a document shifts the later ones down by one, so i and documentCount
				// are decremented to check the same index again. Example: with four positions and
				// the one at index 1 removed, the former index 2 is checked next at index 1.
				for(int i = 0 ;i < documentCount; i++ ){
					Document d = transactionPositions.getDocument(i);
					String account=d.stringValue("Account");
					if (account==null) {//remove all TransactionPositions that
										//do not reference an Account
						transactionPositions.removeDocument(d);
						i--;
						documentCount--;
					}
				}
				documentCount=transactionPositions.getDocumentCount();
				String previousAccount="";
				// Compares every account with the first one and stops at the first difference;
				// with no positions the flag keeps its earlier value.
				for( int j = 0 ;j<documentCount;j++ ){
					Document d=transactionPositions.getDocument(j);
					String currentAccount=d.stringValue("Account");
					if (j==0) previousAccount=currentAccount;
					if(!currentAccount.equals(previousAccount)) {
						isSameAccount=false;
						break;
					} else {
						isSameAccount=true;
						previousAccount=currentAccount;
					}
				}

				addColumns();
				// Sort keys are TransactionHeader, then TransactionPosition, each passed true.
				Sorting sorting=new Sorting(application);
				sorting.sort("TransactionHeader", true);
				sorting.sort("TransactionPosition",true);
				transactionPositions.sort(sorting.getComparator(application));
				// In AvisOnly mode only positions with State Avis are written, at avisRowCount, so
				// they fill consecutive rows; otherwise the position index is the row.
				for (row=0; row<documentCount;row++ ){
					Document transactionPosition=transactionPositions.getDocument(row);
					if (!avisOnly) {
						createChart(transactionPosition,s,row);
					}
					else if (avisOnly
						&& transactionPosition.stringValue("State").equalsIgnoreCase("Avis")){
						createChart(transactionPosition,s,avisRowCount);
						avisRowCount++;
					}
				}
			}
		}
		// After the loop, row equals the position count, and createChart writes index n at row
		// n+1, so the Total row lands just below the last position. Example: three positions fill
		// rows 1 to 3 and the total goes to row 4.
		if(isSameAccount){
			setFieldValue("Date",row+1,"Total");
			Cell sumPositiveCell=getAmountCell(sumPositive);
			setFieldValue("Account +",row+1,sumPositiveCell);
			Cell sumNegativeCell=getAmountCell(sumNegative);
			setFieldValue("Account -",row+1,sumNegativeCell);
		}
		generateColumnHeaders();

		return true;
	}
	
	/**
	 * Creates one Row of the chart
	 * 
	 * @param Document TransactionPosition the TransactionPosition-Document
	 * @param SpreadSheet
	 * @param int row the current Row
	 */
	
	private void createChart(Document transactionPosition,SpreadSheet s,int row){
		// Shifts every position down by one and leaves row 0 free; format styles row 0 separately.
		row++;
		double amount;
			String dateString=transactionPosition.stringValue("Date");
			setFieldValue("Date", row, dateString);
			setFieldValue("Transaction No:", row, transactionPosition.stringValue("TransactionHeader"));
			setFieldValue("Transaction Position", row, transactionPosition.stringValue("TransactionPosition"));
			// The description comes from the TransactionHeader document, which is looked up in the
			// Default datastore with the position's TransactionHeader value as its single key. A
			// failed lookup only prints a message and leaves the cell empty.
			Value transactionHeader=transactionPosition.getValue("TransactionHeader");
			if(transactionHeader!=null){
				DocumentLink transactionHeaderLink=new DocumentLink();
				transactionHeaderLink.setDatastore("Default");
				transactionHeaderLink.setDocumentType("TransactionHeader");
				transactionHeaderLink.setKey(0, transactionHeader);
				Document transactionHeaderDocument=null;
				try{
					transactionHeaderDocument=application.getDocument(transactionHeaderLink);
				}catch (Exception e){
					System.out.println("Exception in application.getDocument()");
				}
				if(transactionHeaderDocument!=null){
					setFieldValue ("Description", row,transactionHeaderDocument.stringValue("Description"));
				}
			}
			String transactionCurrency="";
			Document currencyDocument=getFieldDocument(transactionPosition, "Currency");
			if(currencyDocument!=null){
					transactionCurrency=currencyDocument.stringValue("Currency");
					setFieldValue("Currency", row, transactionCurrency);
			}
			amount=transactionPosition.doubleValue("Amount");
			Cell cell=getAmountCell(amount);
			// The sign picks the column: zero and positive amounts go to +, negative amounts to -.
			if (amount>=0) {
				setFieldValue("+", row, cell);
			}
			else {
				setFieldValue("-", row, cell);
			}
			Document sourceDocument=getFieldDocument(transactionPosition, "Source");
			if (sourceDocument!=null){
				setFieldValue("Source", row, sourceDocument.toString());
			}
		// Account columns are filled only when all positions share one account.
		if(isSameAccount){
			Document accountDocument=getFieldDocument(transactionPosition,"Account");					
			if(accountDocument!=null){
				String accountCurrency="";
				Document acctCurrencyDocument=getFieldDocument(accountDocument, "Currency");
				if(acctCurrencyDocument!=null){
						accountCurrency=acctCurrencyDocument.stringValue("Currency");
						setFieldValue("Account Currency", row, accountCurrency);
				}
				double accountAmount=transactionPosition.doubleValue("AccountAmount");
				Cell accountAmountCell=getAmountCell(accountAmount);
				if(accountAmount>=0){
					sumPositive+=accountAmount;
					setFieldValue("Account +", row, accountAmountCell);
				} else {
					sumNegative+=accountAmount;
					setFieldValue("Account -", row, accountAmountCell);
				}
				// Account Sum is a running balance carried in previousAmount. Example: account
				// amounts 100, -30 and 50 show 100, 70 and 120, with sumPositive 150 and
				// sumNegative -30.
				accountAmount+=previousAmount;
				Cell sumCell=getAmountCell(accountAmount);
				setFieldValue("Account Sum",row,sumCell);
				previousAmount=accountAmount;
			}
		}
	}

	/**
	 * Returns a field value from a Document
	 * 
	 * @param Document source
	 * @param String field 
	 * @return Document fieldDocument
	 */

	
	private Document getFieldDocument(Document source, String field){
		// Returns the document linked from the field, or null when the field has no link or the
		// lookup throws; the exception only prints a message.
		Document fieldDocument=null;
		DocumentLink sourceDocumentFieldLink=source.documentLinkValue(field);
		if(sourceDocumentFieldLink != null){
			try{
				fieldDocument=application.getDocument(sourceDocumentFieldLink);
			}catch (Exception e){
				System.out.println("Exception in application.getDocument()");
			}
		}
		return fieldDocument;
	}
	
	/**
	 * Formats a Cell to avoid individual activation in code
	 * 
	 * @param double amount
	 * @return Cell cell
	 */

	
	private Cell getAmountCell(double amount){
		// Amounts are shown with two decimals and aligned right.
		Cell cell=new Cell(amount);
		cell.setProperty("PRECISION","2");
		cell.setProperty("ALIGN","RIGHT");
		return cell;
	}

	/**
	 * Sets the formatting for the Chart
	 * 
	 */
	public void format(DocumentWriter output) {
		// Writes the title, the default worksheet with border 1 and separate formatting for column
		// 0 and row 0, then a spacer.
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
	}

	/**
	 * Registers this chart with ChartRegistry.
	 */
	@Override
	public void registerChart() {
		// Registers this class with the keys "AccountChart" and "PerformChart2".
		ChartRegistry.registerChart("AccountChart", "PerformChart2",
				getClass());
	}
}
