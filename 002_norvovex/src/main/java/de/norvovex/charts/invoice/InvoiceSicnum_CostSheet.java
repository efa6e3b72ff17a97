/*
 * Gathers the travel costs behind an invoice's lines into totals per employee and cost type, and
 * writes them as an RTF table that is offered for download. costSheet walks the invoice lines and
 * keeps only sources of type Travel. It scales each travel by its project share and adds catering,
 * receipt and drive amounts into a six-slot map per employee. It then writes TravelCostSheet.rtf
 * into the invoice path. createRTF reads the maps, the invoice and the running net total that
 * costSheet leaves in fields, so it must run after costSheet has filled them.
 * formatInvoiceInterval and formatDate turn invoice dates into German month-and-year text.
 */
package de.norvovex.charts.invoice;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;

import de.norvovex.project.Drive;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Travel;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a travel cost sheet for an invoice.
 * 
 * The travels referenced by the invoice lines are summed up per employee and
 * cost type, written into an RTF file in the invoice path and offered for download.
 */
public class InvoiceSicnum_CostSheet
{

    /**
     * Used by createRTF for captions and logging; costSheet uses its own application argument for
     * the datastore lookups.
     */
    protected Application application;
    /**
     * The invoice being processed; set by costSheet and read by createRTF for the period dates and
     * the customer.
     */
    protected Document document;
    /**
     * Maps each employee sort key (surname, a space, first name; empty when the travel has no
     * readable employee) to that employee's cost-type TreeMap, so the table columns come out in
     * sort-key order.
     */
    protected TreeMap employeeSortMap;
    /**
     * Maps the same sort key to the column header text: the first letter of a first name of three
     * or more letters, then ". ", then the surname.
     */
    protected Map employeeMap;

		/**
		 * The indices 0 to 5 are the same numbers the code uses as string keys "0" to "5" in each
		 * cost-type map and as matrix rows in createRTF; 5 holds the net total rather than a
		 * printed cost line.
		 */
		protected static final int CATERING = 0;
    protected static final int ACCOMODATION = 1;
    protected static final int DRIVE_COST = 2;
    protected static final int DISTANCE_FLATRATE = 3;
    protected static final int MISCELLANEOUS = 4;
    protected static final int NET = 5;

    /**
     * Running total of each travel's net cost (index 1 of travelCost) times its project share,
     * minus the rounded passenger share of each drive; createRTF prints it as the grand net total.
     */
    private double originalTravelSum = 0.0;
    /**
     * Two-decimal pattern applied by writeCell to every numeric table cell.
     */
    private static NumberFormat numberFormat = new DecimalFormat("0.00");

    public InvoiceSicnum_CostSheet(Application application)
    {
        this.application = application;
    }

    /**
     * Aggregates all travel lines of the invoice, fills the spreadsheet, writes the RTF file and
     * shows it for download. A failed lookup of a line's source goes to handleException. An
     * AccessException on an employee, receipt or drive is dropped, so that document simply adds
     * nothing.
     */
    public void costSheet(Document document, Projectile projectile, Application application)
            throws ApplicationException
    {
        this.document = document;
        SpreadSheet sheet = new SpreadSheet(application);
        // New maps on each call, so columns from an earlier call do not reappear.
        this.employeeSortMap = new TreeMap();
        this.employeeMap = new HashMap();
        
        // so now we need to catch all the lines of the invoice.
        InvoiceHeader invUtil = new InvoiceHeader(document);
        CollectionDocument lines = invUtil.getLines();
        for(int lineIndex = 0 ; lineIndex < lines.getDocumentCount() ; lineIndex++)
        {
	        Document line = lines.getDocument(lineIndex);
	        
	        // next, get a document for the source-field.
	        // if the source exists and is of the doctype <travel>, process it.
	        Document sourceDoc = null;
	        try
	        {
	            // The line's Source link is resolved with the caller's access rights; on failure
	            // sourceDoc stays null and the line is skipped.
	            sourceDoc = application.getDocument(line.getValue("Source").documentLinkValue());
	        }
	        catch(DatastoreException ex)
	        {
	            application.handleException(ex);
	        }
	        catch(AccessException ex)
	        {
	            application.handleException(ex);
	        }
	        // Lines whose source is missing or of another type add nothing to the sheet.
	        if(sourceDoc != null && sourceDoc.getType().equals("Travel"))
	        {
	            // get the project value part
	            double percentage = 1.0;
	            // Looks up the share of this travel that is booked on the invoice's project, with
	            // access control off. Only the first match is used, e.g. Percentage 40 gives 0.4.
	            // Without a match, or with a null Percentage, the whole travel counts (1.0).
	            Query query = new Query();
	            query.setAccessControl(false);
	            query.setDocumentType("TravelProjectPart");
	            
	            query.add(Query.exp("Travel","=",new Value(new DocumentLink(sourceDoc))));
	            query.add(Query.exp("Project","=",document.getValue("Project")));
	            CollectionDocument parts = application.performQuery(query);
	            
	            if(parts.getDocumentCount() > 0)
	            {
	                Document partDoc = parts.getDocument(0);
	                if(!partDoc.getValue("Percentage").isNull())
	                    percentage = partDoc.doubleValue("Percentage") / 100.0;
	            }
	            // source is a travel.
	            // now send it through the calculation mill.
	            Travel travelUtil = new Travel(sourceDoc);
	            double[] travelCost = travelUtil.travelCost(true, false);
	            // Index 1 of the travel cost, scaled by the share, feeds the grand net total that
	            // createRTF prints at the end.
	            originalTravelSum += travelCost[1] * percentage;
	            // cost per cost type of this travel
	            TreeMap costTypeMap = new TreeMap();
	            // what we need to do tho is to map this cost sheet to an employee.
	            String employeeSortKey = "";
	            String employeeName = "";
	            
	            DocumentLink employeeLink = null;
	            Document employeeDoc = null;
	            // Without an Employee link, or if the employee can't be read, key and name stay
	            // empty, so all such travels share one column with a blank header.
	            if(!sourceDoc.getValue("Employee").isNull())
	            {
	                employeeLink = sourceDoc.documentLinkValue("Employee");
	                // Access control is switched off on the link before reading the employee; an
	                // AccessException is still caught and ignored.
	                employeeLink.setAccessControl(false);
	                try
	                {
	                    employeeDoc = application.getDocument(employeeLink);
	                }
	                catch(AccessException ex)
	                {}
	                catch(DatastoreException ex)
	                {
	                    application.log(ex);
	                }
	                
	                if(employeeDoc != null)
	                {
	                    String firstName = "";
	                    String firstInitial = "";
	                    String surName = "";
	                    if(!employeeDoc.getValue("FirstName").isNull())
	                    {
	                        firstName = employeeDoc.stringValue("FirstName");
	                        // First names of one or two characters give no initial, yet the ". "
	                        // prefix is still added.
	                        if(firstName.length() > 2)
	                            firstInitial = firstName.substring(0, 1);
	                        employeeName = firstInitial + ". ";
	                    }
	                    if(!employeeDoc.getValue("Name").isNull())
	                    {
	                        surName = employeeDoc.stringValue("Name");
	                        employeeName = employeeName + employeeDoc.stringValue("Name");
	                    }
	                    // Surname first, so the TreeMap orders the columns by surname and then
	                    // first name; employees with equal names merge into one column.
	                    employeeSortKey = surName + " " + firstName;
	                }
	            }
	            // A later travel by the same employee continues that employee's map. A new map
	            // starts with all six keys at zero, so the containsKey checks below always find a
	            // value.
	            if(employeeSortMap.containsKey(employeeSortKey))
	                costTypeMap = (TreeMap)employeeSortMap.get(employeeSortKey);
	            else
	            {
	                costTypeMap.put("0", new Double(0.0));
	                costTypeMap.put("1", new Double(0.0));
	                costTypeMap.put("2", new Double(0.0));
	                costTypeMap.put("3", new Double(0.0));
	                costTypeMap.put("4", new Double(0.0));
	                costTypeMap.put("5", new Double(0.0));
	            }
	            double cateringExpensesNet = 0.0;
	            double expenses = 0.0;
	            if(costTypeMap.containsKey("0"))
	                cateringExpensesNet = ((Double)costTypeMap.get("0")).doubleValue();
	            // Catering is scaled and rounded to cents before it is added to row 0 and to the
	            // net row 5, e.g. 24.00 at share 0.4 adds 9.60 to both; a null value adds 0.
	            if(!sourceDoc.getValue("CateringExpenses").isNull())
	            {
	                expenses = sourceDoc.doubleValue("CateringExpenses");
	                expenses = expenses * percentage;
	                expenses = round(expenses);
	                cateringExpensesNet += expenses;
	            }
	            costTypeMap.put("0", new Double(cateringExpensesNet));
	            // The net cost throughout all lines.
	            double net = 0.0;
	            if(costTypeMap.containsKey("5"))
	                net = ((Double)costTypeMap.get("5")).doubleValue();
	            costTypeMap.put("5", new Double(net + expenses));
	            // Receipts without a Cost link are left out of every row.
	            ValueList receipts = sourceDoc.collectionValue("Receipts");
	            for(int receiptIndex = 0; receiptIndex < receipts.size(); receiptIndex++)
	            {
	                DocumentLink receiptLink = receipts.get(receiptIndex).documentLinkValue();
	                // now throw away all acccess control
	                receiptLink.setAccessControl(false);
	                Document receiptDoc = null;
	                try
	                {
	                    receiptDoc = application.getDocument(receiptLink);
	                }
	                catch(AccessException ex)
	                {
	                // don’t care
	                }
	                catch(DatastoreException ex)
	                {
	                    application.log(ex);
	                }
	                if(receiptDoc != null)
	                {
	                    if(!receiptDoc.getValue("Cost").isNull())
	                    {
	                        DocumentLink costLink = receiptDoc.documentLinkValue("Cost");
	                        costLink.setAccessControl(false);
	                        // The gross AmountTotal is rounded and goes into the cost-type row,
	                        // while the net Amount goes into row 5 unrounded. E.g. net 100.00 and
	                        // gross 119.00 at share 0.5 add 59.50 to the cost row and 50.00 to row
	                        // 5.
	                        double netAmount = receiptDoc.doubleValue("Amount");
	                        double grosAmount = receiptDoc.doubleValue("AmountTotal");
	                        netAmount *= percentage;
	                        grosAmount *= percentage;
	                        grosAmount = round(grosAmount);
	                        String costType = null;
	                        try
	                        {
	                            // The first key of the linked cost picks the row; if the cost is
	                            // not found, the key stays null and the receipt falls through to
	                            // row 4.
	                            costType = Links.getFirstKey(application, costLink);
	                        }
	                        catch(DataNotFoundException ex)
	                        {
	                            application.log(ex);
	                        }
	                        // Reisekosten maps to row 1 and Fahrtkosten to row 2; any other or
	                        // missing key maps to row 4.
	                        if("Reisekosten".equals(costType))
	                            costType = "1";
	                        else if("Fahrtkosten".equals(costType))
	                            costType = "2";
	                        else
	                            costType = "4";
	                        
	                        double temp = 0.0;
	                        if(costTypeMap.containsKey(costType))
	                            temp = ((Double)costTypeMap.get(costType)).doubleValue();
	                        
	                        temp += grosAmount;
	                        costTypeMap.put(costType, new Double(temp));
	                        
	                        // Add the net calculation here.
	                        temp = 0.0;
	                        if(costTypeMap.containsKey("5"))
	                            temp = ((Double)costTypeMap.get("5")).doubleValue();
	                        
	                        temp += netAmount;
	                        costTypeMap.put("5", new Double(temp));
	                    }
	                }
	            }
	            // Drives without a Cost link are skipped.
	            ValueList drives = sourceDoc.collectionValue("Drives");
	            for(int driveIndex = 0; driveIndex < drives.size(); driveIndex++)
	            {
	                DocumentLink driveLink = drives.get(driveIndex).documentLinkValue();
	                // now throw away all acccess control
	                driveLink.setAccessControl(false);
	                Document driveDoc = null;
	                try
	                {
	                    driveDoc = application.getDocument(driveLink);
	                }
	                catch(AccessException ex)
	                {
	                // don’t care
	                }
	                catch(DatastoreException ex)
	                {
	                    application.log(ex);
	                }
	                if(driveDoc != null)
	                {
	                    if(!driveDoc.getValue("Cost").isNull())
	                    {
	                        DocumentLink costLink = driveDoc.documentLinkValue("Cost");
	                        costLink.setAccessControl(false);
	                        Drive driveUtil = new Drive(driveDoc);
	                        // The calculation alternative picks the cost formula in Drive and, for
	                        // Miles, the target row below.
	                        String alternative = driveUtil.getAlternative();
	                        // Send the drive doc through the cost calculator
	                        double driveCost[] = driveUtil.driveCost(alternative);
	                        // passenger costs are chopped off the cost sheet and off the total sum
	                        double passengerCosts = Drive.getPassengerExpenses(driveDoc)[0];
	                        originalTravelSum -= round(passengerCosts * percentage);
	                        double netAmount = driveCost[1] - passengerCosts;
	                        netAmount *= percentage;
	                        netAmount = round(netAmount);
	                        String costType = null;
	                        try
	                        {
	                            costType = Links.getFirstKey(application, costLink);
	                        }
	                        catch(DataNotFoundException ex)
	                        {
	                            application.log(ex);
	                        }
	                        // drives calculated by miles go to the distance flat rate row, others to the row
	                        // their cost's key names, or to the drive cost row if the key names none
	                        if(alternative.equals("Miles"))
	                            costType = "3";
	                        else if(costType == null || !costTypeMap.containsKey(costType))
	                            costType = "2";
	                        
	                        // Drive amounts are added to both their cost row and row 5.
	                        double temp = 0.0;
	                        if(costTypeMap.containsKey(costType))
	                            temp = ((Double)costTypeMap.get(costType)).doubleValue();
	                        
	                        temp += netAmount;
	                        costTypeMap.put(costType, new Double(temp));
	                        
	                        temp = 0.0;
	                        if(costTypeMap.containsKey("5"))
	                            temp = ((Double)costTypeMap.get("5")).doubleValue();
	                        
	                        temp += netAmount;
	                        costTypeMap.put("5", new Double(temp));
	                    }
	                }
	            }
	            // now te cost-map is filled
	            // time to save it into the employeeMap
	            employeeSortMap.put(employeeSortKey, costTypeMap);
	            // Both maps share the key, so createRTF can find the header name for each column
	            // of employeeSortMap.
	            employeeMap.put(employeeSortKey, employeeName);
	        }
        }
        
        // now the sheet looks like this:
        // <costmap> | <Name1> | <Name2> | Gesamt
        // FoodIncome exp.|cost |cost | cost | sum
        // Accom.exp. |cost | cost | cost | sum
        // FahrtKosten |cost | cost | cost | sum
        // Meilen |cost | cost | cost | sum
        // sonst |cost | cost | cost | sum
        // <sums>
        
        // now fill the sheet with data
        int column = 0;
        
        // Columns follow the sort-key order. Cost key k goes to row k+1, so keys 0 to 5 fill rows
        // 1 to 6, and row 6 holds the net total.
        Iterator iteratorEmp = employeeSortMap.keySet().iterator();
        while(iteratorEmp.hasNext())
        {
	        String employeeKey = (String)iteratorEmp.next();
	        TreeMap costTypeMap = (TreeMap)employeeSortMap.get(employeeKey);
	        Iterator iteratorCost = costTypeMap.keySet().iterator();
	        while(iteratorCost.hasNext())
	        {
	            String costName = (String)iteratorCost.next();
	            double grosAmount = ((Double)costTypeMap.get(costName)).doubleValue();
	            int row = (new Value(costName)).intValue() + 1; // offset by 1 to leave the top row free
	            Cell amountCell = new Cell(new Value(grosAmount));
	            amountCell.setProperty("ALIGN","RIGHT");
	            amountCell.setProperty("PRECISION","2");
	            sheet.set(column, row, amountCell);
	        }
	        column++;
        }

        // right, now pull this sheet out as an RTF
        String printFileName = projectile.getInvoicePath();
        // Creates the invoice directory if it is missing, then opens the file there; an existing
        // TravelCostSheet.rtf is overwritten.
        new File(printFileName).mkdirs();
        printFileName += File.separator + "TravelCostSheet.rtf";
        
        try
        {
            FileOutputStream out = new FileOutputStream(printFileName);
            // createRTF closes the stream after the table has been written.
            createRTF(sheet, out, 8);
        }
        catch(IOException ex)
        {
            application.handleException(ex);
        }
        String purpose = application.getCaption("Chart","Proof of Hours Spent");
        // The fileset names only the file written above, below $invoices/.
        DownloadableFileset fileset = new DownloadableFileset("$invoices/", (ServletApplication)application, false);
        fileset.add("TravelCostSheet.rtf");
        FilesetView filesetView = new FilesetView((ServletApplication)application, purpose, fileset, "_new");
        // The fileset is shown even when opening the file failed, because the IOException is only
        // handled above.
        application.show(filesetView);
    }

    /**
     * Writes a landscape RTF with a heading for the invoice period, the customer name, and a
     * table. The table has a caption column, one column per employee and a total column. The body
     * is built from employeeSortMap into a 6-by-n matrix. A BaseException ends writing silently;
     * an IOException is logged.
     */
    public void createRTF(SpreadSheet sheet, FileOutputStream out, int fontSize)
    {
        try
        {
            IOWriter writer = new RtfWriter(out);
            com.cyteto.v20.format.token.Document fdocument = new com.cyteto.v20.format.token.Document();
            fdocument.setLandscape(true);
            fdocument.setFont((byte) 2);
            fdocument.setFontSize(10.0f);
            writer.write(fdocument);
            
            // The heading reads caption, " vom ", begin date, " bis ", end date; a missing date
            // leaves its place blank.
            String topic = application.getCaption("Chart","Travel cost accounting");
            topic += " vom ";
            if(!this.document.getValue("DateBegin").isNull())
                topic += this.document.dateValue("DateBegin").getDateString();
            topic += " bis ";
            if(!this.document.getValue("DateEnd").isNull())
                topic += this.document.dateValue("DateEnd").getDateString();
            Text text = Text.line(topic);
            text.setFontSize(14.0f);
            text.setBold(true);
            writer.write(text);
            writer.write(Text.line("  "));
            
            String customerCaption = "";
            InvoiceHeader invUtil = new InvoiceHeader(document);
            // Without a customer, an empty bold line is written.
            Document customer = invUtil.getCustomer();
            if(customer != null)
            	customerCaption = customer.getDisplayName(false);
            text = Text.line(customerCaption);
            text.setFontSize(14.0f);
            text.setBold(true);
            writer.write(text);
            writer.write(Text.line("  "));
            
            // Create a Table with the # of columns in the traveller list + 2 for the description of the row
            Table table = new Table((employeeSortMap.size() + 2));
            table.setBorder(2);
            table.setCellspacing(0);
            table.setCellpadding(2);
            writer.write(table);
            
            SimpleCell sc = new SimpleCell(application.getCaption("Chart","Costs"));
            sc.setBold(true);
            sc.setBorder(1);
            writer.write(sc);
            
            
            // Iterate through all employees to use them as column-header
            Iterator iteratorEmp = employeeSortMap.keySet().iterator();
            while(iteratorEmp.hasNext())
            {
	            String employeeKey = (String)iteratorEmp.next();
	            String employeeName = (String)this.employeeMap.get(employeeKey);
	            
	            sc = new SimpleCell(employeeName);
	            sc.setBold(true);
	            sc.setBorder(1);
	            writer.write(sc);
            }
            
            // The header row ends with the Total caption, which gives n+2 header cells.
            sc = new SimpleCell(application.getCaption("Document","Total"));
            sc.setBold(true);
            sc.setBorder(1);
            writer.write(sc);
            
            // Create indexed matrix with data: cost types as rows, employees as columns
            double[][] mat = new double[6][employeeSortMap.size()];
            int column = 0;
            Iterator iteratorMatrix = employeeSortMap.keySet().iterator();
            while(iteratorMatrix.hasNext())
            {
	            String employeeName = (String)iteratorMatrix.next();
	            TreeMap costTypeMap = (TreeMap)employeeSortMap.get(employeeName);
	            int row = 0;
	            Iterator iteratorCost = costTypeMap.keySet().iterator();
	            while(iteratorCost.hasNext())
	            {
		            String costName = (String)iteratorCost.next();
		            double grosAmount = ((Double)costTypeMap.get(costName)).doubleValue();
		            mat[row][column] = grosAmount;
		            row++;
	            }
	            column++;
            }
            
            // With the calculated values, draw a cascade of
            // "cost description" - "per person" and "summarized".
            for(int i = 0; i < 5; i++)
            {
	            // Only rows 0 to 4 are printed as cost lines, with captions looked up by their
	            // index; row 5 (net) feeds only the sums below.
	            writeCell(writer, application.getCaption("Chart",i+"")); // the caption key is the cost type index
	
	            double rowSum = 0;
	            for(int j = 0; j < employeeSortMap.size() ; j++)
	            {
	                rowSum += mat[i][j];
	                writeCell(writer, new Double(mat[i][j]));
	            }
	            writeCell(writer, new Double(rowSum));
            }
            
            // add some whitespace
            for(int i = 0; i < employeeSortMap.size() + 2; i++)
            	writeCell(writer, " ");
            // now calculate the sums of all and summarize
            double grosSum = 0;
            // Gross per employee is the sum of the five cost rows, and net is row 5; each blank
            // line writes n+2 cells to fill one table row.
            double columnsGros[] = new double[employeeSortMap.size()]; 
            double columnsNet[] = new double[employeeSortMap.size()]; 
            
            sc = new SimpleCell(application.getCaption("Chart","TravelCost Gros"));
            sc.setBold(true);
            sc.setBorder(1);
            writer.write(sc);
            
            for(int i = 0; i < employeeSortMap.size(); i++)
            {
	            double columnSum = 0.0;
	            for(int j = 0; j < 5; j++)
	            {
	                columnSum += mat[j][i];	            
	            }
	            columnsGros[i] = columnSum;
	            columnsNet[i] = mat[5][i];
	            grosSum += columnSum;
	            writeCell(writer, new Double(columnSum));
            }
            writeCell(writer, new Double(grosSum));

            for(int i = 0; i < employeeSortMap.size() + 2; i++)
            	writeCell(writer, " ");
            
            writeCell(writer, application.getCaption("Chart","Vat included"));
            // VAT per employee is gross minus net, rounded to cents on its own, and the total adds
            // those rounded figures. E.g. gross 9.60+59.50 and net 9.60+50.00 give 9.50.
            double vatSum = 0.0;
            for(int i = 0; i < employeeSortMap.size(); i++)
            {
	            double netAmount = columnsNet[i];
	            double vat = columnsGros[i] - netAmount;
	            // round the vat individually
	            Value roundedValue = new Value(vat);
	            roundedValue.round(2);
	            vat = roundedValue.doubleValue();
	            
	            vatSum += vat;
	            writeCell(writer, new Double(vat));
            }
            writeCell(writer, new Double(vatSum));

            for(int i = 0; i < employeeSortMap.size() + 2; i++)
            	writeCell(writer, " ");
            
            sc = new SimpleCell(application.getCaption("Chart","TravelCost Net"));
            sc.setBold(true);
            sc.setBorder(1);
            writer.write(sc);

            // Each column net is rounded to cents before it is summed and printed.
            double netSum = 0.0;
            for(int i = 0; i < employeeSortMap.size(); i++)
            {
	            double netAmount = columnsNet[i];
	            
	            Value roundedValue = new Value(netAmount);
	            roundedValue.round(2);
	            netAmount = roundedValue.doubleValue();
	            
	            netSum += netAmount;	            
	            writeCell(writer, new Double(netAmount));
            }
            //fix rounding-rror
            if(netSum != originalTravelSum)
            	netSum = originalTravelSum;
            // Whenever the grand net differs from the sum of rounded column nets,
            // originalTravelSum is printed instead. E.g. column nets 10.004 and 20.004 print as
            // 10.00 and 20.00, while a running total of 30.008 prints as 30.01.
            writeCell(writer, new Double(netSum));

            // Closes the table, then the writer, then the stream passed in by costSheet.
            writer.close(table);
            writer.close();
            out.close();
        }
        catch (BaseException ex) {}
        catch (java.io.IOException ex)
                {
                    this.application.log(ex);
                };
    };


    /**
     * Returns "" for a null invoice, and also when DateBegin is set but DateEnd is missing;
     * without DateBegin it falls back to InvoiceDate alone.
     */
    protected String formatInvoiceInterval(Document invoice)
    {
        if(invoice == null)
            return "";
        
        DateTime begin = null;
        if(!invoice.getValue("DateBegin").isNull())
            begin = invoice.dateValue("DateBegin");
        
        if(begin == null)
        {
            DateTime invoiceDate = null;
            if(!invoice.getValue("InvoiceDate").isNull())
            {
                invoiceDate = invoice.dateValue("InvoiceDate");
                if(invoiceDate != null)
                    return formatDate(invoiceDate);
            }
        }
        else
        {
            DateTime end = null;
            if(!invoice.getValue("DateEnd").isNull())
                end = invoice.dateValue("DateEnd");
            
            if(end != null)
            {
                // same month ?
                int beginMonth = begin.get(Calendar.MONTH);
                int endMonth = end.get(Calendar.MONTH);
                // Only the month field is compared, not the year, so equal months print just the
                // begin month; otherwise both are joined with " - ".
                if(beginMonth == endMonth)
                    return formatDate(begin);
                else
                    return formatDate(begin) + " - " + formatDate(end);
            }
        }
        return "";
    }
    
    /**
     * Returns the German month name followed by the year, e.g. a date in Calendar month 2 gives
     * "März" and its year; null gives "". Months are zero-based, as in java.util.Calendar.
     */
    public static String formatDate(DateTime date)
    {
        String formatedDate = "";
        if(date == null)
            return "";
        
        // copy the date to retrieve its fields
        DateTime rawDate = new DateTime(date);
        
        String jahr = new Value(rawDate.get(Calendar.YEAR)).toString();
        
        String monat = "";
        int monatInt = rawDate.get(Calendar.MONTH);
        if(monatInt == 0)
            monat = "Januar";
        else if(monatInt == 1)
            monat = "Februar";
        else if(monatInt == 2)
            monat = "März";
        else if(monatInt == 3)
            monat = "April";
        else if(monatInt == 4)
            monat = "Mai";
        else if(monatInt == 5)
            monat = "Juni";
        else if(monatInt == 6)
            monat = "Juli";
        else if(monatInt == 7)
            monat = "August";
        else if(monatInt == 8)
            monat = "September";
        else if(monatInt == 9)
            monat = "Oktober";
        else if(monatInt == 10)
            monat = "November";
        else if(monatInt == 11)
            monat = "Dezember";
        
        formatedDate = monat + " " + jahr;
        
        return formatedDate;
    }

    /**
     * Strings become bordered text cells. Any other content must be a Double, which is rounded to
     * two places and shown with the shared "0.00" pattern, so 9.5 shows as 9.50.
     */
    private void writeCell(IOWriter writer, Object cellContent) throws FormatterException
    {
        if(cellContent instanceof String)
        {
            SimpleCell c = new SimpleCell((String)cellContent);
            c.setBorder(1);
            writer.write(c);
        }
        else
        {
            // round the thing
            SimpleCell c = new SimpleCell(Value.round(((Double) cellContent).doubleValue(), 2));
            c.setBorder(1);
            c.setAlign((byte) 3);
            c.setNumberFormat(InvoiceSicnum_CostSheet.numberFormat);
            writer.write(c);
        }
    }

    /**
     * Rounds to two decimal places through Value.round(2); used for catering, receipt gross and
     * drive amounts before they enter the cost rows.
     */
    private double round(double value)
    {
        double amount = value;
        Value temp = new Value(amount);
        temp.round(2);
        amount = temp.doubleValue();
        return amount;
    }
}
