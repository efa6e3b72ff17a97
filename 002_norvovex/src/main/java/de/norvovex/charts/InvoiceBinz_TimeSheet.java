/*
 * Builds a time sheet for an invoice header or delivery note and writes it as an RTF file that is
 * then offered for download. timeSheet loads the document's lines and groups the job-sourced ones
 * per job. It queries each job's time trackings of type TIME_TRACKING_DONE and fills three
 * worksheets of one SpreadSheet: per-job sums with employee subtotals, dated tracking rows with
 * the billed-versus-tracked difference spread over them, and non-job cost positions with an
 * optional second-currency column. createRTF then opens an A4 iText document through RtfWriter,
 * has createRTF_PDF lay out title, sections and sign-off lines, and closes it. The document field
 * set by timeSheet and the rtf_pdfDocument field set by createRTF are shared state, so the text
 * and worksheet helpers only work while createRTF has the document open.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.rtf.RtfWriter;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Instances keep the Application and Projectile obtained at construction; a timeSheet call sets
 * the document field, which the RTF layout later reads back.
 */
public class InvoiceBinz_TimeSheet {
    
    
    /**
     * Set once in the constructor; createRTF and the RTF helpers log through this field, while
     * timeSheet works with the Application passed to it.
     */
    protected Application application;
    /**
     * Looked up as a component at construction and used by createRTF_PDF for the default currency;
     * inside timeSheet the projectile parameter shadows this field.
     */
    private Projectile projectile;
    /**
     * Created anew by each createRTF call and written to by addTextLineToRTF_PDF and
     * addWorkSheetToRTF_PDF, so those helpers need createRTF to have opened it first.
     */
    protected Document rtf_pdfDocument;
    /**
     * The invoice header or delivery note last passed to timeSheet; createRTF_PDF reads its type,
     * key and amount from here, so it must be set before the RTF is built.
     */
    protected com.cyteto.v20.document.Document document;

    /**
     * Duration format applied to every hours cell, subtotal and total on the data and details
     * sheets.
     */
    private static final String durationDisplayStyle = "HH:MM";
    /**
     * Decides whether the positions sheet gets column 4 converted into the secondary currency,
     * with its own total.
     */
    private boolean secondCurrency;

    
    
    /**
     * Defaults secondCurrency to true and overrides it only when the ShowSecondCurrency system
     * property exists and is not null, so an absent or null setting keeps the second-currency
     * column.
     */
    public InvoiceBinz_TimeSheet( Application application ) {
        super();
        this.application = application;
        projectile = application.getComponentOfType( Projectile.class );

        secondCurrency = true;
        if( application.hasSystemProperty( "ShowSecondCurrency" ) && ! application.getSystemProperty( "ShowSecondCurrency" ).isNull() )
            secondCurrency = application.getSystemProperty( "ShowSecondCurrency" ).booleanValue();
    }
    

    
    /**
     * Fills the worksheets in a fixed order, data then details then positions, because the details
     * pass needs the per-job tables and hour corrections computed in the data pass; then writes
     * and shows the RTF file. The application and projectile parameters shadow the fields of the
     * same name throughout, and the application must be a ServletApplication because the download
     * step casts it.
     */
    public void timeSheet( com.cyteto.v20.document.Document document, Projectile projectile, Application application ) throws ApplicationException {

    	// Stored first so the later createRTF call can read the document's type, key and amount.
    	this.document = document;
    	
        SpreadSheet sheet = new SpreadSheet( application );
        
        
        // Data sheet: one row per job with columns 0 to 7 holding project, job, billed hours,
        // occupation, employee, order number, net amount and the per-employee hour subtotal.
        sheet.createWorksheet( "data" );
        sheet.selectWorksheet( "data" );
        sheet.setWorksheetProperty( "BORDER", "1" );
        // Next free row on the data, details and positions sheets; each starts at 1 because row 0
        // holds the column headers.
        int yData = 1;
        int yDetail = 1;
        int yPos = 1;
        
        // Background colour shared by all header cells of the three sheets.
        String property = "#8bc5c5";
        Cell columnName = new Cell( application.getCaption( "Document", "Project" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 0, 0, columnName );

        columnName = new Cell( application.getCaption( "Document", "Job" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 1, 0, columnName );

        columnName = new Cell( application.getCaption( "Chart", "Hours" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 2, 0, columnName );

        columnName = new Cell( application.getCaption( "Document", "Occupation" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 3, 0, columnName );

        columnName = new Cell( application.getCaption( "Document", "Employee" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 4, 0, columnName );

        columnName = new Cell( application.getCaption( "Document", "OrderNumber" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 5, 0, columnName );

        columnName = new Cell( application.getCaption( "Document", "NetAmounts" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 6, 0, columnName );

        columnName = new Cell( application.getCaption( "Document", "SubTotalHours" ) );
        columnName.setProperty( "BGCOLOR", property );
        sheet.set( 7, 0, columnName );
        

            // Details sheet: one row per time tracking with date, corrected hours, project, job,
            // occupation, employee and note.
            sheet.createWorksheet( "details" );
            sheet.selectWorksheet( "details" );
            sheet.setWorksheetProperty( "BORDER", "1" );
            
            columnName = new Cell( application.getCaption( "Date" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 0, 0, columnName );

            columnName = new Cell( application.getCaption( "Chart", "Hours" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 1, 0, columnName );

            columnName = new Cell( application.getCaption( "Document", "Project" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 2, 0, columnName );

            columnName = new Cell( application.getCaption( "Document", "Job" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 3, 0, columnName );

            columnName = new Cell( application.getCaption( "Document", "Occupation" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 4, 0, columnName );

            columnName = new Cell( application.getCaption( "Document", "Employee" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 5, 0, columnName );

            columnName = new Cell( application.getCaption( "Document", "Note" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 6, 0, columnName );


            // Positions sheet: one row per non-job line with cost type, description, quantity and
            // amount in the default currency, plus column 4 in the secondary currency when
            // secondCurrency is set.
            sheet.createWorksheet( "positions" );
            sheet.selectWorksheet( "positions" );
            sheet.setWorksheetProperty( "BORDER", "1" );

            columnName = new Cell( application.getCaption( "Document", "Cost" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 0, 0, columnName );
            
            columnName = new Cell( application.getCaption( "Description" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 1, 0, columnName );

            columnName = new Cell( application.getCaption( "Chart", "Number" ) );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 2, 0, columnName );

            // fromCurrency and toCurrency are also the conversion pair for each position amount
            // further down; toCurrency is read even when the second column is switched off.
            String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
            columnName = new Cell( fromCurrency );
            columnName.setProperty( "BGCOLOR", property );
            sheet.set( 3, 0, columnName );

            String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
            if ( secondCurrency ) {
                columnName = new Cell( toCurrency );
                columnName.setProperty( "BGCOLOR", property );
                sheet.set( 4, 0, columnName );
            }

        // InvoiceHeader gives access to the document's project document, from which Project looks
        // up the customer.
        InvoiceHeader invUtil = new InvoiceHeader( document );
        com.cyteto.v20.document.Document projectDoc = invUtil.getProjectDocument();
        // Project caption taken from the document's own Project link and repeated in every data
        // and details row.
        String project = application.getCaption( document.documentLinkValue( "Project" ), false );
        String customer = "";
        
        Project projectUtil = new Project( projectDoc );
        com.cyteto.v20.document.Document customerDoc = null;
        customerDoc = projectUtil.getCustomer();
        if ( customerDoc != null ) {
            customer = customerDoc.stringValue( "ContactNumber" ) + " " + 
            		   customerDoc.stringValue( "Customer1" );
        }
        
        // Stays empty when the document has no Order value, the linked order has no Number, or
        // loading it fails; the same text fills column 5 of every job row.
        String orderNumber = "";
        if ( document.hasValue("Order") && ! document.getValue( "Order" ).isNull() ){
            // An AccessException leaves the number empty without logging, whereas a
            // DatastoreException is logged.
            try {
                com.cyteto.v20.document.Document orderDoc = document.followLink( "Order", false );
                if ( orderDoc != null && ! orderDoc.getValue( "Number" ).isNull() )
                    orderNumber = orderDoc.stringValue( "Number" );
            } catch ( AccessException ex ) {
            } catch ( DatastoreException ex ) {
        		application.log( ex );
            }
        }
        
    	// Lines are collected only for InvoiceHeader and DeliveryNote documents; for any other
    	// type this stays empty, so all three sheets get only headers and no total rows, since
    	// their sums stay 0.
    	CollectionDocument lines = new CollectionDocument( application );
    	if( document.getType().equals( "InvoiceHeader" ) ) {
        	ValueList allLines = document.collectionValue( "InvoiceLines" );
            for( int i = 0; i < allLines.size(); i++ ) {
    	        DocumentLink link = allLines.get( i ).documentLinkValue();
    	        com.cyteto.v20.document.Document temp = null;
                try {
    	            temp = application.getDocument( link );
                } catch ( AccessException ex ) {
                    application.log( ex );
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                }
                // A line that could not be loaded is skipped, so later loops over lines see only
                // loaded lines.
                if ( temp != null )
                    lines.addDocument( temp );
            }
    	} else if( document.getType().equals( "DeliveryNote" ) ) {
    	    ValueList allLines = document.collectionValue( "DeliveryNoteLines" );
            for( int i = 0; i < allLines.size(); i++ ) {
    	        DocumentLink link = allLines.get( i ).documentLinkValue();
    	        com.cyteto.v20.document.Document temp = null;
                try {
                    temp = application.getDocument( link );
                } catch ( AccessException ex ) {
                    application.log( ex );
                } catch ( DataNotFoundException ex ) {
                    application.log( ex );
                }
                if ( temp != null )
                    lines.addDocument( temp );
            }
    	}
    	
    	
    	// Gathers the trackings of every job across iterations so the details sheet can list them
    	// all in date order afterwards.
    	CollectionDocument allTrackings = new CollectionDocument( application, " " );
    	// The four tables are keyed by each job's Job string value, and the details pass looks
    	// them up with the first key of each tracking's Job link, so entries resolve only when
    	// those two agree. additionHT holds the hours added to each tracking of a job; the other
    	// three hold the job's display texts.
    	Hashtable additionHT = new Hashtable();
    	Hashtable jobDescHT = new Hashtable();
    	Hashtable jobOccupationHT = new Hashtable();
    	Hashtable jobEmployeeHT = new Hashtable();
    	// Per-job working values reset at the start of each job iteration; jobHoursSum and
    	// externalAmountSum accumulate over all jobs for the total row.
    	double trackedHourDouble = 0;
    	double hourDouble = 0;
    	double addition = 0;
    	int trackedTimes = 0;   	
    	double jobHoursSum = 0;
    	double externalAmountSum = 0;
    	
    	// The job rows below go to the data sheet, which has to be reselected because the header
    	// code left the positions sheet selected.
    	sheet.selectWorksheet( "data" );
    	
        // jobs holds one document per distinct job; lineOfJob maps that job's link to all lines
        // sourced from it.
        CollectionDocument jobs = new CollectionDocument( application );
        Map lineOfJob = new HashMap();
    	for( int lineIndex=0; lineIndex < lines.getDocumentCount(); lineIndex++ ) {
    	    com.cyteto.v20.document.Document line = lines.getDocument( lineIndex );
    		
            com.cyteto.v20.document.Document sourceDoc = null;        		
            try {
            	// A missing source is ignored without logging and an access failure is logged;
            	// either way the line is not grouped under a job and, if its source is still
            	// unreadable in the positions pass, appears there as a free line.
            	sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
            } catch ( DataNotFoundException ex ) {
            } catch ( AccessException ex ) {
            	application.log( ex );
            }
            // Only lines whose source is a Job feed the data and details sheets; all other lines
            // are handled in the positions pass.
            if ( sourceDoc != null && sourceDoc.getType().equals( "Job" ) )  {
                // Keyed by the job's link so the invoice or delivery lines can be found again after
                // the jobs are re-sorted; a job appearing on several lines is listed once with all its lines.
                Collection jobLines = (Collection) lineOfJob.get( sourceDoc.createDocumentLink() );
                if ( jobLines == null ) {
                    jobs.addDocument( sourceDoc );
                    jobLines = new ArrayList();
                    lineOfJob.put( sourceDoc.createDocumentLink(), jobLines );
                }
                jobLines.add( line );
            }
    	}
    	
        // Sorting on Employee puts each employee's jobs next to each other, which the subtotal
        // logic below relies on to find the last row of each group.
        Sorting sort = new Sorting( application );
        sort.sort( "Employee", true );
        jobs.sort( sort.getComparator( application ) );
        
        // lastEmployee and employeeSum carry the running hour subtotal of the current employee
        // group across job iterations.
        DocumentLink lastEmployee = null;
        double employeeSum = 0;
    	for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
    		
        	com.cyteto.v20.document.Document jobDoc = jobs.getDocument( j ); 
        	
        	// Never null here, because every job in jobs was entered into lineOfJob together with
        	// at least one line.
        	Collection jobLines = (Collection) lineOfJob.get( jobDoc.createDocumentLink() );

        	// Billed hours and net amount of the job are sums over all its lines; for example
        	// lines of 3 and 4.5 hours give hourDouble 7.5.
        	hourDouble = 0;
        	double lineAmount = 0;
        	for ( Object jobLine : jobLines ) {
        	    com.cyteto.v20.document.Document line = (com.cyteto.v20.document.Document) jobLine;
        	    hourDouble += line.doubleValue( "Hours" );
        	    lineAmount += line.doubleValue( "AmountExternal" );
        	}
            trackedHourDouble = 0;
            addition = 0;
            trackedTimes = 0;
            
            // Fetches the job's trackings with a positive Time, limited to the document's
            // DateBegin to DateEnd range when those are set; either bound may be absent and both
            // are inclusive.
            Query query = new Query();
            query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
            query.addQueryExpression( new QueryExpression( "Job", (byte) 0, new Value( jobDoc.createDocumentLink() ) ) );
                
	            DateTime start = null;
	            DateTime end = null;
	            if ( document.hasValue( "DateBegin" ) && !document.getValue( "DateBegin" ).isNull() )
	            	start = document.dateValue( "DateBegin" );
	            if ( document.hasValue( "DateEnd" ) && !document.getValue( "DateEnd" ).isNull() )
	            	end = document.dateValue( "DateEnd" );
	            if ( start != null )
	            	query.add( Query.exp( "Date", ">=", new Value( start ) ) );
	            if ( end != null )
	            	query.add( Query.exp("Date", "<=", new Value( end ) ) );

            query.add( Query.exp( "Time", ">", new Value( 0.0 ) ) );
            CollectionDocument jobHours = application.performQuery( query );
            // Appended to the shared collection for the details sheet; trackedTimes is the divisor
            // used below to spread the hour difference.
            allTrackings.add( jobHours, false );
            trackedTimes = jobHours.getDocumentCount();
            
        	Cell projectName = new Cell( project );
            sheet.set( 0, yData, projectName );

            Cell jobName = new Cell( jobDoc.stringValue( "Number" ) + " " + 
        			                 jobDoc.stringValue( "Description" ));
            sheet.set( 1, yData, jobName );
            // Same text as the Job cell, kept so the details rows of this job's trackings can show
            // it.
            jobDescHT.put( jobDoc.stringValue( "Job" ), jobDoc.stringValue("Number") + " " + jobDoc.stringValue( "Description" ));

            Cell time = new Cell( hourDouble );
            time.setProperty( "ALIGN", "RIGHT" );
            time.setProperty( "PRECISION", "2" );
            time.setProperty( "DURATION_FORMAT", durationDisplayStyle );
            sheet.set( 2, yData, time );
            
        	Cell occupationName = new Cell( application.getCaption( jobDoc.documentLinkValue( "Occupation" ), false ) );
            sheet.set( 3, yData, occupationName );
            // The occupation and employee captions of the job are stored the same way for the
            // details rows.
            jobOccupationHT.put( jobDoc.stringValue( "Job" ), application.getCaption( jobDoc.documentLinkValue( "Occupation" ), false ) );

            Cell employeeName = new Cell( application.getCaption( jobDoc.documentLinkValue( "Employee" ), false ) );
            sheet.set( 4, yData, employeeName );
            jobEmployeeHT.put( jobDoc.stringValue( "Job" ), application.getCaption( jobDoc.documentLinkValue( "Employee" ), false ) );

            Cell orderCell = new Cell( orderNumber );
            sheet.set( 5, yData, orderCell );

            // The net amount column shows the summed AmountExternal of the job's lines, not a
            // value derived from the hours.
            double externalAmount = lineAmount;
            Cell netAmountCell = new Cell( externalAmount );
            netAmountCell.setProperty( "ALIGN", "RIGHT" );
            netAmountCell.setProperty( "PRECISION", "2" );
            sheet.set( 6, yData, netAmountCell );

            jobHoursSum += hourDouble;
            externalAmountSum += externalAmount;

            // Starts a new subtotal when the employee changes and keeps adding otherwise; jobs of
            // employee X with 2 and 3 hours followed by one of Y with 1 hour give employeeSum 2,
            // 5, then 1.
            DocumentLink currentEmployee = jobDoc.documentLinkValue( "Employee" );
            if ( lastEmployee == null ) {
            	lastEmployee = currentEmployee;
            	employeeSum += hourDouble;
            } else if ( lastEmployee.equals( currentEmployee ) == false ) {

            	lastEmployee = currentEmployee;
            	employeeSum = hourDouble;
            } else {
            	employeeSum += hourDouble;
            }

            // The subtotal is written only on the last row of an employee group: on the final job,
            // or when compareTo reports false for the next job's Employee. In the example above
            // the three rows show nothing, 5 and 1.
            boolean showSubTotal = false;
            if ( j == jobs.getDocumentCount() - 1 )  {
            	showSubTotal = true;
            } else {
	            com.cyteto.v20.document.Document nextJob = jobs.getDocument( j + 1 );
            	if ( jobDoc.getValue( "Employee" ).compareTo( (byte) 0, nextJob.getValue( "Employee" ) ) == false ) {
            		showSubTotal = true;
            	}
            }
            
            if ( showSubTotal ) {
                Cell subTotalCell = new Cell( employeeSum );
                subTotalCell.setProperty( "ALIGN", "RIGHT" );
                subTotalCell.setProperty( "PRECISION", "2" );
                subTotalCell.setProperty( "DURATION_FORMAT", durationDisplayStyle );
                sheet.set( 7, yData, subTotalCell );
            }
        	
        	// Advanced once per job, so the total row lands directly below the last job row.
        	yData++;
            
            // Adds up the hours actually tracked for the job, to compare them with the billed
            // hours.
            for( int trackingIndex=0; trackingIndex < jobHours.getDocumentCount(); trackingIndex++ ) {
            	com.cyteto.v20.document.Document timeTracking = jobHours.getDocument( trackingIndex );
                trackedHourDouble += timeTracking.doubleValue( "Time" );
            }
   
            // spread the difference between billed and tracked hours evenly over the trackings
            addition = ( hourDouble - trackedHourDouble ) / trackedTimes;        
            
            // Example: 10 billed hours against trackings of 3, 4 and 2 hours give (10 - 9) / 3 =
            // 0.333 added to each tracking, so that job's detail rows again add up to 10. A
            // negative result shortens each tracking instead.
            Double d = new Double( addition );
            additionHT.put( jobDoc.stringValue( "Job" ), d );
    	}

    	// The total row is written only when some hours were billed; it puts the hour sum in
    	// column 2 and the net amount sum in column 6.
    	if( jobHoursSum > 0 ) {
        	Cell cell = new Cell( application.getCaption( "Chart", "Total" ) );
            sheet.set( 0, yData, cell );

        	Cell sum = new Cell( jobHoursSum );
            sum.setProperty( "ALIGN", "RIGHT" );
            sum.setProperty( "PRECISION", "2" );
            sum.setProperty( "DURATION_FORMAT", durationDisplayStyle );
            sheet.set( 2, yData, sum );
            
        	sum = new Cell( externalAmountSum );
            sum.setProperty( "ALIGN", "RIGHT" );
            sum.setProperty( "PRECISION", "2" );
            sheet.set( 6, yData, sum );
    	}
 
    	// The details are ordered by tracking date across all jobs rather than grouped per job.
    	Sorting sorting = new Sorting( application );
        sorting.sort( "Date", true );
    	allTrackings.sort( sorting.getComparator( application ) );
    	
    	double hoursSum = 0;
    	sheet.selectWorksheet( "details" );
    	
        // Each TimeTracking helper built from the collected trackings supplies date and Job link
        // through its first time bit, and hours and note through getTime and getNote.
        Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( allTrackings );
        for( TimeTracking ttUtil : timeTrackingUtils ) {
        	
        	com.cyteto.v20.document.Document tracking = ttUtil.getTimeBit( 0 );
            String job = null;
            // Resolves the tracking's job to the key the per-job tables were filled under; a
            // DataNotFoundException is only logged.
            try {
                    job = Links.getFirstKey( application, tracking.documentLinkValue( "Job" ) );
            } catch ( DataNotFoundException ex ) {
                application.log( ex );
            }
        	
        	Cell trackDate = new Cell( tracking.dateValue( "Date" ) );
            sheet.set( 0, yDetail, trackDate );
            
            double hours = ttUtil.getTime();
            // Adds the job's share of the billed-versus-tracked difference; a job without an entry
            // keeps its tracked hours. For example 4 tracked hours with an addition of 0.333 show
            // as 4.333.
            Double add = (Double) additionHT.get( job );
            if ( add != null ) 
            	hours += add;

            String noteString = "";
            noteString = ttUtil.getNote();
            
            // The corrected hours pass through a Value, and the resulting number feeds both the
            // cell and hoursSum, so the total matches the rows.
            Value v = new Value( hours );
            hours = v.doubleValue();
            
            hoursSum += hours;

            Cell time = new Cell( hours );
            time.setProperty( "ALIGN", "RIGHT" );
            time.setProperty( "PRECISION", "2" );
            time.setProperty( "DURATION_FORMAT", durationDisplayStyle );
            sheet.set( 1, yDetail, time );

        	Cell projectName = new Cell( project );
            sheet.set( 2, yDetail, projectName );
            
            Cell jobName = new Cell( (String) jobDescHT.get( job ) );
            sheet.set( 3, yDetail, jobName );
            
            Cell occupationName = new Cell( (String) jobOccupationHT.get( job ) );
            sheet.set( 4, yDetail, occupationName );            
            
            Cell employeeName = new Cell( (String) jobEmployeeHT.get( job ) );
            sheet.set( 5, yDetail, employeeName );
            
            Cell note = new Cell( noteString );
            sheet.set( 6, yDetail, note );
        	
            yDetail++;
        }
        
    	// Written only when the details add up to a positive number of hours, with the sum under
    	// the Hours column.
    	if( hoursSum > 0 ) {
        	Cell cell = new Cell( application.getCaption( "Chart", "Total" ) );
            sheet.set( 0, yDetail, cell );

        	Cell sum = new Cell( hoursSum );
            sum.setProperty( "ALIGN", "RIGHT" );
            sum.setProperty( "PRECISION", "2" );
            sum.setProperty( "DURATION_FORMAT", durationDisplayStyle );
            sheet.set( 1, yDetail, sum );
    	}
    	
        // Positions follow the Description order of the lines, independent of the employee order
        // used above.
        sheet.selectWorksheet( "positions" );
        sorting = new Sorting( application );
        sorting.sort( "Description", true );
        lines.sort( sorting.getComparator( application ) );
        
        double positionsSum = 0;
        double positionsSumAlt = 0;
        // Exchange service for the optional second-currency column; each conversion uses the
        // current date and time, not a date from the document.
        MoneyExchange moneyExchange = projectile.getMoneyExchange();
        for( int lineIndex=0; lineIndex < lines.getDocumentCount(); lineIndex++ ) {
    	    com.cyteto.v20.document.Document line = lines.getDocument( lineIndex );
            
            com.cyteto.v20.document.Document sourceDoc = null;
            try {
            	// The source is loaded again because the first pass kept only job sources;
            	// failures are handled the same way as there.
            	sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
            } catch ( DataNotFoundException ex ) {
            } catch ( AccessException ex ) {
    	        application.log( ex );
            }

            String type = "";
            String desc = "";
            String number = "";
            double price1 = 0;
            double price2 = 0;
            // Three cases: a Job source gives no row because its hours are on the data sheet, any
            // other source gives a typed row, and a line without a readable source gives an
            // untyped free row.
            if ( sourceDoc != null ) {
                if ( sourceDoc.getType().equals( "Job" ) ) {
                } else {
                    // For every typed row the type column shows the caption of the source's
                    // document type and the quantity column the line's Hours as text.
                    type = application.getCaption( "Document", sourceDoc.getType() );
                    number = line.stringValue( "Hours" );

                    // Description and price depend on the source type: some take the amount stored
                    // on the source document, others the line's AmountExternal. A type not listed
                    // here keeps an empty description and price 0 but still gets a row.
                    if ( sourceDoc.getType().equals( "Receipt" ) ) {
                        desc = sourceDoc.stringValue( "Description" );
                        price1 = sourceDoc.doubleValue( "Amount" );
                    } else if ( sourceDoc.getType().equals( "DirectCost" ) ) {
                        desc = sourceDoc.stringValue( "Description" );
                        price1 = sourceDoc.doubleValue( "Amount" );
                    } else if ( sourceDoc.getType().equals( "Travel" ) ) {
                        desc = sourceDoc.stringValue( "Purpose" ) + " " + sourceDoc.stringValue( "Destination" ); 
                        price1 = line.doubleValue( "AmountExternal" );
                    } else if ( sourceDoc.getType().equals( "Drive" ) ) {
                        desc = sourceDoc.stringValue( "Purpose" ) + " " + sourceDoc.stringValue( "Route" );
                        price1 = line.doubleValue( "AmountExternal" );
                    } else if ( sourceDoc.getType().equals( "ForeignInvoiceLine" ) ) {
                        desc = sourceDoc.stringValue( "Description" );
                        price1 = sourceDoc.doubleValue( "AmountInternal" );
                    } else if ( sourceDoc.getType().equals( "ItemSheet" ) ) {
                        desc = application.getCaption( sourceDoc.documentLinkValue( "Item" ), false );
                        price1 = sourceDoc.doubleValue( "AmountTotal" );
                    } else if ( sourceDoc.getType().equals( "Item" ) ) {
                        desc = sourceDoc.stringValue( "Description" );
                        price1 = sourceDoc.doubleValue( "SellingPrice" );
                    } else if ( sourceDoc.getType().equals( "Budget" ) ) {
                    	desc = sourceDoc.stringValue( "Description" );
                    	price1 = sourceDoc.doubleValue( "BudgetExtern" );
                    } else if ( sourceDoc.getType().equals( "ResourceUsage" ) ) {
                    	desc = sourceDoc.stringValue( "Description" );
                    	price1 = line.doubleValue( "AmountExternal" );
                    } else if ( sourceDoc.getType().equals( "Contract" ) ) {
                    	desc = sourceDoc.stringValue( "Description" );
                    	price1 = line.doubleValue( "AmountExternal" );
                    }
                    
                    // Every typed row adds to the default-currency total, including rows priced 0.
                    positionsSum += price1;

                    if ( secondCurrency == true ) {
                        // When no rate exists the failure is logged and price2 stays 0, so that
                        // row shows 0 in column 4 and adds nothing to the converted total.
                        try {                        
                            price2 = moneyExchange.convert( price1, fromCurrency, toCurrency, new DateTime() );
                        } catch ( NoExchangeRateException ex ) {
                            application.log( ex );
                        }
                        positionsSumAlt += price2;
                        
                        Cell p2 = new Cell( StringUtils.printPrecision( price2, 2 ) );
                        p2.setProperty( "ALIGN", "RIGHT" );
                        sheet.set( 4, yPos, p2 );                        
                    }
                    
                    Cell cost = new Cell( type );
                    sheet.set( 0, yPos, cost );
                    
                    Cell description = new Cell( desc );
                    sheet.set( 1, yPos, description );
                    
                    Cell num = new Cell( number );
                    sheet.set( 2, yPos, num );
                    
                    // Amounts are written as text produced by printPrecision with precision 2,
                    // unlike the numeric cells of the other two sheets.
                    Cell p1 = new Cell( StringUtils.printPrecision( price1, 2 ) );
                    p1.setProperty( "ALIGN", "RIGHT" );
                    sheet.set( 3, yPos, p1 );                        
                    
                    yPos++;
                }
            } else {
                // Lines without a readable source get a blank type and take quantity, description
                // and amount from the line itself; they add to the default-currency total but get
                // no converted value.
                type = " ";
                number = line.stringValue( "Hours" );
                desc = line.stringValue( "Description" );
                price1 = line.doubleValue( "AmountExternal" );
                positionsSum += price1;
                
                Cell cost = new Cell( type );
                sheet.set( 0, yPos, cost );
                
                Cell description = new Cell( desc );
                sheet.set( 1, yPos, description );
                
                Cell num = new Cell( number );
                sheet.set( 2, yPos, num );
                
                Cell p1 = new Cell( StringUtils.printPrecision( price1, 2 ) );
                p1.setProperty( "ALIGN", "RIGHT" );
                sheet.set( 3, yPos, p1 );                        
                
                yPos++;                
            }
            
        } 
        
        // The positions total is written only when the default-currency sum is positive; the
        // converted sum goes into column 4 beside it when secondCurrency is set.
        if( positionsSum > 0 ) {
            Cell cell = new Cell( application.getCaption( "Chart", "Total" ) );
            sheet.set( 0, yPos, cell );
            
            Cell p = new Cell( StringUtils.printPrecision( positionsSum, 2 ) );
            p.setProperty( "ALIGN", "RIGHT" );
            sheet.set( 3, yPos, p );
            
            if ( secondCurrency == true ) {
                Cell p2 = new Cell( StringUtils.printPrecision( positionsSumAlt, 2 ) );
                p2.setProperty( "ALIGN", "RIGHT" );
                sheet.set( 4, yPos, p2 );
            }
        }        

        
        
        

            // The RTF goes into the Projectile's invoice directory, created if missing; the fixed
            // name TimeSheet.rtf means each run replaces the previous file, since FileOutputStream
            // truncates it.
            String printFileName = projectile.getInvoicePath();
            String fileServlet = ((ServletApplication) application).getServletURL() + "File";
            
            new File( printFileName ).mkdirs();
            
            printFileName = printFileName  + File.separator + "TimeSheet.rtf";
            try {
                // Base font size 8 gives 16-point titles and spacers and 12-point section headings
                // in createRTF_PDF.
                FileOutputStream out = new FileOutputStream( printFileName );
                createRTF( sheet, out, 8 );
            } catch ( IOException ex ) {
                application.log( ex );
            }
            
    		// The download offer lists TimeSheet.rtf from the $invoices/ location with target
    		// _new; the casts require the application to be a ServletApplication.
    		String purpose = application.getCaption( "Application", "TimeSheet" );
    		DownloadableFileset fileset = new DownloadableFileset( "$invoices/", (ServletApplication) application, false );
            fileset.add( "TimeSheet.rtf" );
            FilesetView filesetView = new FilesetView( (ServletApplication) application, purpose, fileset, "_new" );
            application.show( filesetView );
    }
    
    
    
        /**
         * Creates a fresh A4 document, binds an RtfWriter to out and fills it through
         * createRTF_PDF between open and close. Any exception, including one raised while laying
         * out content, is caught and logged here.
         */
        public void createRTF( SpreadSheet sheet, FileOutputStream out, int fontSize ) {

            try {
                rtf_pdfDocument = new Document( PageSize.A4 );

                RtfWriter.getInstance( rtf_pdfDocument, out );
                rtf_pdfDocument.open();
                createRTF_PDF( sheet, fontSize );
                rtf_pdfDocument.close();
            } catch ( Exception ex ) {
                application.log( ex );
            }

        }

        /**
         * Lays out a fixed sequence: title, the Sum proofs heading with the data sheet, the net
         * amount, a signature line, then the details and positions sheets each under its heading.
         * It reads the document field set by timeSheet and writes to the shared rtf_pdfDocument,
         * so it must be called while createRTF has that document open.
         */
        public void createRTF_PDF( SpreadSheet sheet, int fontsize ) {
        	
            // The title key is the document's own key with its first character replaced by S, so
            // R1234 becomes S1234; an empty key makes substring(1) throw, which createRTF catches
            // and logs.
            if(document.getType().equals( "InvoiceHeader" ) ) {
                String key =  document.stringValue( "Invoice" );
                String deliveryKey = "S" + key.substring( 1 );
                addTextLineToRTF_PDF( "Stundenprotokoll " + deliveryKey, fontsize * 2, "BOLD" );
            } else if( document.getType().equals( "DeliveryNote" ) )  {
                String key = document.stringValue( "DeliveryNote" );
                String deliveryKey = "S" + key.substring( 1 );
                addTextLineToRTF_PDF( "Stundenprotokoll " + deliveryKey, fontsize * 2, "BOLD" );
            }
            
            // Blank paragraphs at twice the base size serve as vertical spacing.
            addTextLineToRTF_PDF( "", fontsize * 2, "BOLD" );
            addTextLineToRTF_PDF( application.getCaption("Chart", "Sum proofs"), (int) ( fontsize * 1.5 ), "BOLD" );
            sheet.selectWorksheet( "data" );
            addWorkSheetToRTF_PDF( sheet, fontsize, true );
            // The stated net amount is the document's stored InvoiceAmount or DeliveryNoteAmount
            // in the default currency, not the sum shown on the data sheet; for other types only
            // the caption is printed.
            String currency = projectile.getDefaultCurrency().getPrintConstant();
            String amountStatement = "";
            if( document.getType().equals( "InvoiceHeader" ) )
                amountStatement = StringUtils.printPrecision( document.doubleValue( "InvoiceAmount" ), 2 ) + " " + currency;
            else if ( document.getType().equals( "DeliveryNote" ) )
            	amountStatement = StringUtils.printPrecision( document.doubleValue( "DeliveryNoteAmount" ), 2 ) + " " + currency;
            addTextLineToRTF_PDF( application.getCaption("Chart", "NetAmount") + ":" + " " + amountStatement, (int) ( fontsize * 1.5 ), "BOLD" );
            
            addTextLineToRTF_PDF( "", fontsize * 2, "BOLD" );
            addTextLineToRTF_PDF( "", fontsize * 2, "BOLD" );
            addTextLineToRTF_PDF( "", fontsize * 2, "BOLD" );
            // After three blank spacer lines, the signature line and its label are written in
            // normal style at 1.5 times the base size.
            addTextLineToRTF_PDF( "                                           -----------------------------------------------------------", (int) ( fontsize * 1.5 ), null );
            addTextLineToRTF_PDF( "                                                    (gepr\u00fcft und abgenommen)", (int) ( fontsize * 1.5 ), null ); 
            addTextLineToRTF_PDF( "", fontsize * 2, "BOLD" );

            
            // Each worksheet is selected just before it is written, because addWorkSheetToRTF_PDF
            // receives only the sheet and no worksheet name.
            addTextLineToRTF_PDF( application.getCaption("Chart", "Single proofs"), (int) ( fontsize * 1.5 ), "BOLD" );
            sheet.selectWorksheet( "details" );
            addWorkSheetToRTF_PDF( sheet, fontsize, true );

            addTextLineToRTF_PDF( application.getCaption("Chart", "Positions"), (int) ( fontsize * 1.5 ), "BOLD" );
            sheet.selectWorksheet( "positions" );
            addWorkSheetToRTF_PDF( sheet, fontsize, true );

            addTextLineToRTF_PDF( "", fontsize, null );

        }

        /**
         * Maps fontStyle case-insensitively to bold, italic or underline, with null or any other
         * value giving normal. The font comes from a new empty Paragraph, is resized and restyled,
         * and the text is added as its own paragraph; a DocumentException is logged and the line
         * is dropped.
         */
        protected void addTextLineToRTF_PDF( String text, int fontSize, String fontStyle ) {
            
            String style = "normal";
            if( fontStyle != null ) {
                if ( fontStyle.toUpperCase().equals( "BOLD" ) )
                    style = "bold";
                if ( fontStyle.toUpperCase().equals( "ITALIC" ) )
                    style = "italic";
                if ( fontStyle.toUpperCase().equals( "UNDERLINE" ) ) 
                    style = "underline";
            }
            
            Font font = new Paragraph( "" ).getFont();
            font.setSize( fontSize );
            font.setStyle( style );

            try {
                 rtf_pdfDocument.add( new Paragraph( text, font ) );
            } catch ( DocumentException ex ) {
                application.log( ex );
            }
        }

        
        /**
         * Delegates the table rendering to the SpreadSheet and passes it the shared
         * rtf_pdfDocument, so createRTF must have opened that document; setHeader is passed
         * through unchanged.
         */
        protected void addWorkSheetToRTF_PDF( SpreadSheet sheet, int fontSize, boolean setHeader ) {
                  
            sheet.addToRTF_PDF( rtf_pdfDocument, fontSize, setHeader );
        
        }


}
