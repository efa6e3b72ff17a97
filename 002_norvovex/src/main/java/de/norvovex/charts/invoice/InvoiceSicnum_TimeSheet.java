/*
 * Builds a per-employee proof-of-hours sheet for one invoice and writes it as a landscape A4 RTF
 * file that is then offered for download. timeSheet walks the invoice lines whose source is a job
 * with an employee. For each it gathers that job's completed time trackings inside the invoice's
 * date range and groups them by employee name, together with each employee's net amount, the unit
 * price per job and the daily working hours. It then fills one worksheet per employee with a
 * header row, one row per tracked period and two sum rows. createRTF and createRTF_PDF turn each
 * worksheet into an iText table and rely on the invoice and employee map that timeSheet leaves in
 * the fields, so timeSheet calls them only after the sheet is filled.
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
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter;

import de.norvovex.calendar.Calendar;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Employee;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Keeps its working state in fields shared by timeSheet and the RTF methods, so one instance
 * handles one invoice at a time; each call of timeSheet replaces the maps.
 */
public class InvoiceSicnum_TimeSheet {

    protected Application application;
    /**
     * The iText document being written. createRTF sets it and every add method writes to it, so
     * those methods only work between its open() and close().
     */
    protected com.lowagie.text.Document iTextDocument;
    /**
     * The invoice being printed, set by timeSheet; createRTF_PDF reads its application and its
     * date range from here.
     */
    protected com.cyteto.v20.document.Document document;
    /**
     * Maps an employee display name to that employee's collected time trackings. With String keys
     * in a TreeMap, employees come out in name order, which fixes both the worksheet order and the
     * page order in the RTF.
     */
    protected TreeMap employeeTrackingsMap;
    /**
     * Maps an employee name to the sum of the rounded external amounts of that employee's invoice
     * lines.
     */
    protected Hashtable netAmountsHT;
    /**
     * Maps a job key to the unit price of its invoice line, rounded to two places; a later line
     * for the same job replaces the earlier price.
     */
    protected Hashtable jobPricesHT;
    /**
     * Maps an employee name to daily working hours; it is written for each job line, so the last
     * line of an employee decides.
     */
    protected Hashtable workingHoursDayHT;
    /**
     * Rounding tolerance, 0.02 unless the Projectile customization sets RoundingTolerance.
     */
    protected double checkDiff = 0.02d;


    /**
     * Keeps the application used for logging in createRTF and addTextLineToRTF_PDF; timeSheet
     * works with its own application argument.
     */
    public InvoiceSicnum_TimeSheet( Application application ) {
        this.application = application;
    }


    /**
     * Collects the data, fills one worksheet per employee, writes TimeSheet.rtf and shows a
     * download view for it. The application must be a ServletApplication, because the download
     * view at the end casts it.
     */
    public void timeSheet( com.cyteto.v20.document.Document document, Projectile projectile, Application application )
    throws ApplicationException {
        // The tolerance is replaced only when the customization exists and holds a non-null
        // RoundingTolerance.
        com.cyteto.v20.document.Document config = projectile.getCustomization( "Projectile" );
        if( config != null && config.hasValue( "RoundingTolerance" ) && !config.getValue( "RoundingTolerance" ).isNull() ) {
            checkDiff = config.doubleValue( "RoundingTolerance" );
        }
        this.document = document;

        // 1.) Liste anlegen (Den HV-Druck fuellen)
        SpreadSheet sheet = new SpreadSheet( application );

        InvoiceHeader invUtil = new InvoiceHeader( document );
        Project projectUtil = new Project( invUtil.getProjectDocument() );
        // The customer name defaults to the project customer's Customer1 and is replaced by the
        // caption of the invoice's own Customer link when that is set.
        String customerName = "";
        com.cyteto.v20.document.Document customerDoc = null;
        customerDoc = projectUtil.getCustomer();
        if( customerDoc != null ) {
            customerName = customerDoc.stringValue( "Customer1" );
        }
        if( document.hasValue( "Customer" ) && !document.getValue( "Customer" ).isNull() ) {
            customerName = application.getCaption( document.documentLinkValue( "Customer"), false );
        }

        CollectionDocument lines = invUtil.getLines();


        Hashtable additionHT = new Hashtable();
        // The maps are created anew on every call, so data from an earlier invoice does not carry
        // into this sheet.
        employeeTrackingsMap = new TreeMap();
        netAmountsHT = new Hashtable();
        jobPricesHT = new Hashtable();
        workingHoursDayHT = new Hashtable();

        double  trackedHourDouble = 0;
        int     trackedTimes = 0;
        double  jobHoursSum = 0;                // Summe Freigabestunden
        double  percentage = 1;                 // Prozentzahl wenn Rechnungsempfaenger nur eine Quote der Rechnung erhaelt
        // Either bound stays null when unset, and the tracking query then leaves that side of the
        // date range open.
        DateTime start = null;
        DateTime end = null;
        if( document.hasValue( "DateBegin" ) && !document.getValue( "DateBegin" ).isNull() ) {
            start = document.dateValue( "DateBegin" );
        }
        if( document.hasValue( "DateEnd" ) && !document.getValue( "DateEnd" ).isNull() ) {
            end = document.dateValue( "DateEnd" );
        }

        // Rechnungsempfaenger ermitteln
        if( !document.getValue( "Customer" ).isNull() ) {
            // Runs only when the invoice has a customer. The first InvoiceRecipient for that
            // customer and project, read with access control off, sets the share: Percentage 40
            // gives 0.4. Without a match the share stays 1, so the full time is billed.
            Query q = new Query();
            q.setDocumentType( "InvoiceRecipient" );
            q.setAccessControl( false );
            q.add( Query.exp( "Customer", "=", document.getValue( "Customer" ) ) );
            q.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
            CollectionDocument recipients = application.performQuery( q );
            // Prozentzahl eintragen
            if( recipients.getDocumentCount() > 0 ) {
                com.cyteto.v20.document.Document recipient = recipients.getDocument( 0 );
                percentage = recipient.doubleValue( "Percentage" ) / 100d;
            }
        }
        // First phase: reads every invoice line and gathers prices, amounts and trackings per job
        // and employee.
        for( int lineIndex = 0; lineIndex<lines.getDocumentCount(); lineIndex++ ) {
            com.cyteto.v20.document.Document line = lines.getDocument( lineIndex );
            trackedHourDouble = 0;
            trackedTimes = 0;
            com.cyteto.v20.document.Document sourceDoc = null;
            // check ob Quelle geloescht
            try {
                // A deleted source throws DataNotFoundException, which is ignored so sourceDoc
                // stays null and the line is skipped; an AccessException goes to the application's
                // handler and also leaves it null.
                sourceDoc = application.getDocument( line.getValue( "Source" ).documentLinkValue() );
            }
            catch( DataNotFoundException ex ) {

            }
            catch( AccessException ex ) {
                application.handleException( ex );
            }

            // Only lines whose source is a Job document with an employee set add anything to the
            // sheet.
            if( sourceDoc != null && sourceDoc.getType().equals( "Job" ) && !sourceDoc.getValue( "Employee" ).isNull() ) {
                double hourDouble = line.doubleValue( "Hours" );
                double price = com.cyteto.v20.document.Value.round( line.doubleValue( "UnitPrice" ), 2 );

                // The price is stored under the job's Job value so the row loop can price every
                // tracking of that job.
                jobPricesHT.put( sourceDoc.stringValue( "Job" ), new Double( price ) );

                // 4.) Zeiterfassungen zu diesem Auftrag ermitteln
                Query query = new Query();
                // Completed trackings of this job; the Date conditions are added only for the
                // bounds that are set.
                query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
                query.addQueryExpression( new QueryExpression( "Job", (byte)0, new Value( sourceDoc ) ) );
                if( start != null ) {
                    query.addQueryExpression( new QueryExpression( "Date", (byte)5, new Value( start ) ) );
                }
                if( end != null ) {
                    query.addQueryExpression( new QueryExpression( "Date", (byte)3, new Value( end ) ) );
                }
                CollectionDocument jobTrackings = application.performQuery( query );
                // 5.) nach Mitarbeitern aufteilen
                String employeeName = getEmployeeName( application, sourceDoc );
                if( employeeName != null ) {
                    CollectionDocument employeeTrackingsCD = new CollectionDocumentImpl( application );
                    // Trackings from several jobs of the same employee are merged into one
                    // collection, so each employee gets exactly one worksheet.
                    if( employeeTrackingsMap.containsKey( employeeName ) ) {
                        employeeTrackingsCD = (CollectionDocument)employeeTrackingsMap.get( employeeName );
                    }
                    employeeTrackingsCD.add( jobTrackings, false, (byte)1 );
                    employeeTrackingsMap.put( employeeName, employeeTrackingsCD );
                    double netAmountSum = 0;
                    // Nettosumme ermitteln und merken fuer jeden Mitarbeiter
                    if( netAmountsHT.containsKey( employeeName ) ) {
                        netAmountSum = ( (Double)netAmountsHT.get( employeeName ) ).doubleValue();
                    }
                    // Amounts are rounded per line before summing, e.g. lines of 100.004 and
                    // 50.006 add up as 100.00 + 50.01 = 150.01.
                    double lineAmount = com.cyteto.v20.document.Value.round( line.doubleValue( "AmountExternal" ) , 2 );
                    netAmountSum = netAmountSum + lineAmount;
                    netAmountsHT.put( employeeName, new Double( netAmountSum ) );
                }
                // Arbeitsstunden pro Tag bei Mitarbeiter ermitteln und merken
                double employeeWorkingHoursDay = getEmployeeWorkingHours( application, sourceDoc );
                if( employeeName != null ) {
                    workingHoursDayHT.put( employeeName, new Double( employeeWorkingHoursDay ) );
                }


                jobHoursSum += hourDouble;
                // 6.) Prozentzahl anwenden auf jobtrackings / "AssessableTime"
                Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( jobTrackings );
                // Sums the assessable time of every period in this job's trackings and counts the
                // periods above zero, then applies the recipient share: periods of 3 and 5 hours
                // with share 0.5 give 4.0. Both values restart for each line.
                for(TimeTracking ttUtil : timeTrackingUtils) {
                    for( int periodIndex = 0; periodIndex < ttUtil.getPeriodCount(); periodIndex++ ) {
                        double assessableTime = ttUtil.getAssessableTime(periodIndex);
                        trackedHourDouble += assessableTime;
                        if(assessableTime > 0) {
                            trackedTimes++;
                        }
                    }
                }
                trackedHourDouble = (trackedHourDouble * percentage);
            }
        }

        // Und jetzt alles in die Liste eintragen...
        // Map iterieren...
        Iterator iteratorEmployee = employeeTrackingsMap.keySet().iterator();
        // Second phase: one worksheet per employee, taken in the map's name order.
        while( iteratorEmployee.hasNext() ) {
            String employeeName = (String)iteratorEmployee.next();

            double netAmount = 0;
            if( netAmountsHT.containsKey( employeeName ) ) {
                netAmount = ( (Double)netAmountsHT.get( employeeName ) ).doubleValue();
            }

            // setSheetLayout creates and selects the worksheet and writes the headings into row 0,
            // so the detail rows start at row 1.
            setSheetLayout( sheet, employeeName );
            sheet.selectWorksheet( employeeName );
            CollectionDocument employeeTrackings = (CollectionDocument)employeeTrackingsMap.get( employeeName );
            // nach Datum sortieren
            Sorting sorting = new Sorting( application );
            sorting.sort( "Date", true );
            employeeTrackings.sort( sorting.getComparator( application ) );

            double timeSum = 0;
            double assessableTimeSum = 0;
            double salarySumFromTT = 0;
            double salarySum = 0;

            // Arbeitsstunden pro Tag
            double workingHoursDay = 8.0d;
            if( workingHoursDayHT.containsKey( employeeName ) ) {
                workingHoursDay = ( (Double)workingHoursDayHT.get( employeeName ) ).doubleValue();
            }

            // Zeileneintragen
            int yDetail = 1;


            // Erster Durchlauf
            Hashtable timeTrackingForPeriod = new Hashtable();
            Hashtable indexForPeriod = new Hashtable();
            TreeMap sortingMap = new TreeMap();
            // create map, sortbar nach DependentTimePeriod (start, name)
            Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings(employeeTrackings);
            for(TimeTracking util : timeTrackingUtils) {
                for( int j = 0; j < util.getPeriodCount(); j++ ) {
                    DependentTimePeriod dtPeriod = util.getDependentPeriod( j );
                    com.cyteto.v20.document.Document timeTracking = util.getTimeBit( j );
                    if(dtPeriod.getStart() != null && dtPeriod.getName() != null) {
                        SimpleCompoundComparable key = new SimpleCompoundComparable( dtPeriod.getStart(), dtPeriod.getName() );
                        timeTrackingForPeriod.put( key, timeTracking );
                        indexForPeriod.put( key, new Integer( j ) );
                        sortingMap.put( key, dtPeriod );
                    }
                }
            }

            // First pass: totals the fee over all periods at the full assessable time without the
            // recipient share. salarySumFromTT must be complete before the second pass divides by
            // it.
            Iterator iterator = sortingMap.keySet().iterator();
            while( iterator.hasNext() ) {
                SimpleCompoundComparable key = (SimpleCompoundComparable)iterator.next();
                com.cyteto.v20.document.Document tracking = (com.cyteto.v20.document.Document)timeTrackingForPeriod.get( key );
                int index = ( (Integer)indexForPeriod.get( key ) ).intValue();
                String job = null;
                try {
                    // If the job link can't be resolved, the exception is logged and job stays
                    // null.
                    job = Links.getFirstKey( application, tracking.documentLinkValue( "Job" ) );
                }
                catch( DataNotFoundException ex ) {
                    application.log( ex );
                }

                double assessableTime = tracking.doubleValue( "AssessableTime" );

                double jobRate = 0;
                // The lookup relies on Links.getFirstKey returning the same key that the first
                // phase stored from the job's Job value; a job with no stored price counts at 0.
                if( jobPricesHT.containsKey( job ) ) {
                    jobRate = ( (Double)jobPricesHT.get( job ) ).doubleValue();
                }
                // Rounded per period, e.g. 7.5 h at 95.50 gives 716.25.
                double salary = com.cyteto.v20.document.Value.round( assessableTime * jobRate , 2 );
                salarySumFromTT += salary;
            }

            // Second pass: writes one sheet row per period in key order, using columns 0 to 10 as
            // laid out by setSheetLayout.
            Iterator iterator1 = sortingMap.keySet().iterator();
            while( iterator1.hasNext() ) {
                SimpleCompoundComparable key = (SimpleCompoundComparable)iterator1.next();
                DependentTimePeriod period = (DependentTimePeriod)sortingMap.get( key );
                com.cyteto.v20.document.Document tracking = (com.cyteto.v20.document.Document)timeTrackingForPeriod.get( key );
                int index = ( (Integer)indexForPeriod.get( key ) ).intValue();
                String job = null;
                try {
                    job = Links.getFirstKey( application, tracking.documentLinkValue( "Job" ) );
                }
                catch( DataNotFoundException ex ) {
                    application.log( ex );
                }

                // T (Wochentag)
                DateTime ttDate = tracking.dateValue( "Date" );
                String weekDayName = "";
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is mapped to two-letter
                // German day names.
                int weekDayInt = ttDate.get( java.util.Calendar.DAY_OF_WEEK );
                if( weekDayInt == 2 ) { weekDayName = "Mo"; }
                if( weekDayInt == 3 ) { weekDayName = "Di"; }
                if( weekDayInt == 4 ) { weekDayName = "Mi"; }
                if( weekDayInt == 5 ) { weekDayName = "Do"; }
                if( weekDayInt == 6 ) { weekDayName = "Fr"; }
                if( weekDayInt == 7 ) { weekDayName = "Sa"; }
                if( weekDayInt == 1 ) { weekDayName = "So"; }
                Cell weekDayCell = new Cell( new Value( weekDayName ) );
                weekDayCell.setProperty( "COLSPAN", "1" );                              //Breite: eine Spalte
                sheet.set( 0, yDetail, weekDayCell );

                // DD.MM.
                int calendarDayInt = ttDate.get( java.util.Calendar.DAY_OF_MONTH );
                int calendarMonthInt = ttDate.get( java.util.Calendar.MONTH ) + 1;
                String dayString = "";
                if( calendarDayInt < 10 ) { dayString += "0"; }
                dayString += calendarDayInt + ".";
                if( calendarMonthInt < 10 ) { dayString += "0"; }
                dayString += calendarMonthInt + ".";
                Cell calendarDayCell = new Cell( new Value( dayString ) );
                calendarDayCell.setProperty( "COLSPAN", "1" );
                sheet.set( 1, yDetail, calendarDayCell );


                // Every row repeats the invoice's customer name.
                Cell customerCell = new Cell( new Value( customerName ) );
                customerCell.setProperty( "COLSPAN", "1" );
                sheet.set( 2, yDetail, customerCell );

                // The Ort column shows the tracking's internal note.
                String location = tracking.stringValue( "InternalNote" );
                Cell locationCell = new Cell( new Value( location ) );
                sheet.set( 3, yDetail, locationCell );

                // Anfang
                DateTime startDate = null;
                // Start and end come from the period, not from the tracking document. A missing
                // value leaves the cell empty, and hours and minutes are padded to two digits, so
                // 9 h 5 min gives "09:05".
                startDate = period.getStart();
                String startTime = "";
                if( startDate != null ) {
                    String hour = ""+startDate.get( java.util.Calendar.HOUR_OF_DAY );
                    if( hour.length() < 2 ) {
                        hour = "0" + hour;
                    }
                    String minute = ""+startDate.get( java.util.Calendar.MINUTE );
                    if( minute.length() < 2 ) {
                        minute = "0" + minute;
                    }
                    startTime = hour + ":" + minute;
                }
                Cell startCell = new Cell( new Value( startTime ) );
                sheet.set( 4, yDetail, startCell );


                // Ende
                DateTime endDate = null;
                // Formatted the same way as the start time.
                endDate = period.getEnd();
                String endTime = "";
                if( endDate != null ) {
                    String hour = ""+endDate.get( java.util.Calendar.HOUR_OF_DAY );
                    if( hour.length() < 2 ) {
                        hour = "0" + hour;
                    }
                    String minute = ""+endDate.get( java.util.Calendar.MINUTE );
                    if( minute.length() < 2 ) {
                        minute = "0" + minute;
                    }
                    endTime = hour + ":" + minute;
                }
                Cell endCell = new Cell( new Value( endTime ) );
                sheet.set( 5, yDetail, endCell );


                // Ges.
                double time = period.getHours();
                Cell timeCell = new Cell( new Value( StringUtils.formatDuration( time, 2, DurationDisplayStyle.INDUSTRIAL ) ) );
                timeCell.setProperty( "ALIGN", "RIGHT" );
                sheet.set( 6, yDetail, timeCell );
                timeSum += time;


                // Fakt.
                double assessableTime = tracking.doubleValue( "AssessableTime" );
                // 6.) Prozentzahl anwenden auf jobtrackings / "AssessableTime"
                assessableTime = assessableTime * percentage;
                double add = 0;
                if( assessableTime > 0 && additionHT.containsKey( job ) ) {
                    add = ( (Double)additionHT.get( job ) ).doubleValue();
                }
                assessableTime = assessableTime + add;

                Cell assTimeCell = new Cell( new Value( StringUtils.formatDuration( assessableTime, 2, DurationDisplayStyle.INDUSTRIAL ) ) );
                assTimeCell.setProperty( "ALIGN", "RIGHT" );
                sheet.set( 7, yDetail, assTimeCell );
                assessableTimeSum += assessableTime;


                // Tagessatz
                double jobRate = 0;
                if( jobPricesHT.containsKey( job ) ) {
                    jobRate = ( (Double)jobPricesHT.get( job ) ).doubleValue();
                }
                // Daily rate: daily working hours times the hourly price, e.g. 8 × 95.50 = 764.00.
                Cell dayRateCell = new Cell( new Value( workingHoursDay * jobRate ) );
                dayRateCell.setProperty( "ALIGN", "RIGHT" );
                dayRateCell.setProperty( "PRECISION", "2" );
                sheet.set( 8, yDetail, dayRateCell );


                // Honorar
                double salary = com.cyteto.v20.document.Value.round( assessableTime * jobRate , 2 );

                // unterschiedliche Versionen zur Darstellung der Anpassung Honorar
                double salaryAdaptionSum = 100 * salary / netAmount;
                double salaryAdaptionTT = 100 * salary / salarySumFromTT;
                if( salaryAdaptionSum != salaryAdaptionTT ) {
                    salaryAdaptionTT = salaryAdaptionSum;
                }

                Cell salaryCell = new Cell( new Value( salary ) );
                salaryCell.setProperty( "ALIGN", "RIGHT" );
                salaryCell.setProperty( "PRECISION", "2" );
                sheet.set( 9, yDetail, salaryCell );
                salarySum += salary;


                // Bemerkung
                String note = tracking.stringValue( "Note" );
                Cell noteCell = new Cell( new Value( note ) );
                noteCell.setProperty( "COLSPAN", "1" );
                sheet.set( 10, yDetail, noteCell );

                // Moves to the next row; after the loop it points at the row for the first sum
                // line.
                yDetail++;
            }


            // Summen Zeile
            Cell topicCell = new Cell( new Value( "Summe (h)" ) );
            sheet.set( 0, yDetail, topicCell );

            Cell timeSumCell = new Cell( new Value( StringUtils.formatDuration( timeSum, 2, DurationDisplayStyle.INDUSTRIAL ) ) );
            timeSumCell.setProperty( "ALIGN", "RIGHT" );
            sheet.set( 6, yDetail, timeSumCell );

            Cell assTimeSumCell = new Cell( new Value( StringUtils.formatDuration( assessableTimeSum, 2, DurationDisplayStyle.INDUSTRIAL ) ) );
            assTimeSumCell.setProperty( "ALIGN", "RIGHT" );
            sheet.set( 7, yDetail, assTimeSumCell );

            Cell salarySumCell = new Cell( new Value( salarySum ) );
            salarySumCell.setProperty( "ALIGN", "RIGHT" );
            salarySumCell.setProperty( "PRECISION", "2" );
            sheet.set( 9, yDetail, salarySumCell );
            yDetail++;

            // Summen Zeile
            topicCell = new Cell( new Value( "Summe Manntage" ) );
            topicCell.setProperty( "FONT.STYLE", "BOLD" );
            sheet.set( 0, yDetail, topicCell );

            double timePTSum = timeSum;
            if( workingHoursDay > 0 ) {
                timePTSum = timeSum / workingHoursDay;
            }
            timeSumCell = new Cell( new Value( timePTSum ) );
            timeSumCell.setProperty( "ALIGN", "RIGHT" );
            timeSumCell.setProperty( "PRECISION", "2" );
            timeSumCell.setProperty( "FONT.STYLE", "BOLD" );
            sheet.set( 6, yDetail, timeSumCell );

            double assTimePTSum = assessableTimeSum;
            if( workingHoursDay > 0 ) {
                assTimePTSum = assessableTimeSum / workingHoursDay;
            }
            assTimeSumCell = new Cell( new Value( assTimePTSum ) );
            assTimeSumCell.setProperty( "ALIGN", "RIGHT" );
            assTimeSumCell.setProperty( "PRECISION", "2" );
            assTimeSumCell.setProperty( "FONT.STYLE", "BOLD" );
            sheet.set( 7, yDetail, assTimeSumCell );

            salarySumCell = new Cell( new Value( salarySum ) );
            salarySumCell.setProperty( "ALIGN", "RIGHT" );
            salarySumCell.setProperty( "PRECISION", "2" );
            salarySumCell.setProperty( "FONT.STYLE", "BOLD" );
            sheet.set( 9, yDetail, salarySumCell );
        }


        // RTF speichern
        String printFileName = projectile.getInvoicePath();
        // Create directory
        new File( printFileName ).mkdirs();
        // The file name is fixed, so each run overwrites the previous TimeSheet.rtf in that
        // directory.
        printFileName += File.separator + "TimeSheet.rtf";
        try{
            // createRTF uses employeeTrackingsMap and document from above, which is why it runs
            // only after the sheet is complete; the font size is 10.
            FileOutputStream out = new FileOutputStream( printFileName );
            // Schreibe in Datei
            createRTF( sheet, out, 10 );
        }
        catch( IOException ex ){
            application.handleException( ex );
        }


        // Caption used as the title of the download view.
        String purpose = application.getCaption( "Chart", "Proof of Hours Spent" );

        // Zeige Pfad zum Fileset
        DownloadableFileset fileset = new DownloadableFileset( "$invoices/", (ServletApplication)application, false );
        fileset.add( "TimeSheet.rtf" );

        FilesetView filesetView = new FilesetView(
            (ServletApplication)application, purpose, fileset, "_new" );
        application.show( filesetView );
    }


    // RTF
    public void createRTF( SpreadSheet sheet, FileOutputStream out, int fontSize ) {
        try{
            // Pagesize DIN A4
            this.iTextDocument = new Document( PageSize.A4 );
            // The writer is attached and set to landscape before open(); close() runs after all
            // content has been added and ends the document.
            RtfWriter rtfWriter = RtfWriter.getInstance( iTextDocument, out );
            rtfWriter.setLandscape( true );
            iTextDocument.open();

            // Anlegen RTF/PDF
            this.createRTF_PDF( sheet, fontSize );

            iTextDocument.close();
        }
        catch( Exception ex ){
            application.log( ex );
        }
    }
    /**
     * Writes one section per employee in the map's name order: the invoice interval, the employee
     * heading and the worksheet as a table. It needs the fields set by timeSheet and an iText
     * document opened by createRTF. Worksheet names must equal the map keys, which holds because
     * timeSheet creates the worksheets from those keys.
     */
    public void createRTF_PDF( SpreadSheet sheet, int fontsize ) {
        // Captions come from the invoice's application, not from the field.
        Application application = document.getApplication();

        int mapSize = employeeTrackingsMap.size();
        int employeeIndex = 0;

        Iterator iteratorEmployee = employeeTrackingsMap.keySet().iterator();
        while( iteratorEmployee.hasNext() ) {
            String employeeName = (String)iteratorEmployee.next();

            // Each section repeats the invoice interval as its heading.
            addTextLineToRTF_PDF( formatInvoiceInterval( document ), fontsize, "BOLD" );
            addTextLineToRTF_PDF( "", fontsize, "BOLD" );

            // The employee name is followed by the OccupationChart caption on the same line.
            String topic = employeeName + "       " + application.getCaption( "Application", "OccupationChart" );
            addTextLineToRTF_PDF( topic, fontsize, "BOLD" );

            addTextLineToRTF_PDF( "", fontsize, "BOLD" );


            // Aktuelles Worksheet aus Liste holen, um Zeile fuer Zeile durchzugehen
            sheet.selectWorksheet( employeeName );

            try {
            // Times fonts in Cp1252 with embedding on; the bold variant is used for cells whose
            // FONT.STYLE is BOLD.
            Font standard = FontFactory.getFont( "Times-Roman", "Cp1252", true, fontsize );
            Font bold = FontFactory.getFont( "Times-Bold", "Cp1252", true, fontsize, Font.BOLD );
            // One shared empty cell is added for every coordinate the sheet leaves unset.
            com.lowagie.text.Cell empty = new com.lowagie.text.Cell( "" );
            // One table column per sheet column, that is maxX + 1.
            Table table = new Table( sheet.getMaxX() + 1 );
            table.setWidth( 90.0f );
            // Spaltenbreiten
            int[] widths = new int[ 11 ];
            widths[ 0 ] = 75;                                               //T
            widths[ 1 ] = 50;                                               //Datum
            widths[ 2 ] = 125;                                              //Kunde
            widths[ 3 ] = 50;                                               //Ort
            widths[ 4 ] = 50;                                               //Von
            widths[ 5 ] = 50;                                               //Bis
            widths[ 6 ] = 50;                                               //Ges
            widths[ 7 ] = 50;                                               //fakt
            widths[ 8 ] = 50;                                               //tagessatz
            widths[ 9 ] = 70;                                               //Honorar
            widths[ 10 ] = 255;                                             //Bemerkung
            table.setWidths( widths );

            // Walks the sheet row by row from left to right, which is the order in which iText
            // fills table cells.
            for( int y = 0; y <= sheet.getMaxY(); y++ ) {
                for( int x = 0; x <= sheet.getMaxX(); x++ ) {
                    try {
                        Cell c = sheet.get( x, y );
                        if( c == null ) {
                            // hier sollte wenn koordinaten nicht vorhanden - Leerer Block
                            table.addCell( empty );
                        }
                        else {
                            // Und fulle die Kaestchen mit was sinnvollem...
                            c.computeProperties();

                            String content = sheet.getFormatted( x, y );
                            {
                                // HTML line breaks and non-breaking spaces in the formatted value
                                // become a newline and a plain space for RTF.
                                content = StringUtils.change( "<br>", "\n", content );
                                content = StringUtils.change( "&nbsp;", " ", content );
                            }
                            if( content == null || content.trim().length() == 0 ) {
                                String colSpan = c.getProperty( "COLSPAN" );
                                String border = c.getProperty( "BORDER" );

                                // COLSPAN is parsed as an integer and raised to at least 1.
                                int colspan = 1;
                                if( colSpan != null ) {
                                    colspan = new Integer( colSpan ).intValue();
                                }
                                if( colspan < 1 ) {
                                    colspan = 1;
                                }

                                // Wenn colspan gross genug oder border, wird ein leeres Feld angelegt
                                if( colspan > 1 || border != null ) {
                                    com.lowagie.text.Cell cell = new com.lowagie.text.Cell( "" );
                                    cell.setColspan( colspan );

                                    // Border names map to iText's side flags, which add up: TOP 1,
                                    // BOTTOM 2, LEFT 4, RIGHT 8. So BOTTOM,LEFT,RIGHT is 2+4+8 =
                                    // 14 and LEFT,BOTTOM is 4+2 = 6. NONE clears all sides, and
                                    // any other name keeps the cell's default border.
                                    if( border != null ) {
                                        if( border.equals( "NONE" ) ) {
                                            cell.setBorder( 0 );
                                        }
                                        if( border.equals( "LEFT" ) ) {
                                            cell.setBorder( 4 );
                                        }
                                        if( border.equals( "BOTTOM" ) ) {
                                            cell.setBorder( 2 );
                                        }
                                        if( border.equals( "BOTTOM,LEFT,RIGHT" ) ) {
                                            cell.setBorder( 14 );
                                        }
                                        if( border.equals( "TOP,LEFT,RIGHT" ) ) {
                                            cell.setBorder( 13 );
                                        }
                                        // Weitere Border auswahlen
                                        if( border.equals( "LEFT,BOTTOM" ) ) {
                                            cell.setBorder( 6 );
                                        }
                                    }

                                    table.addCell( cell );
                                    // Skips the columns this cell spans: colspan 3 at x = 2 makes
                                    // the loop go on at x = 5.
                                    x = x + colspan-1;
                                }
                                // Ansonsten nur ein leeres Feld
                                else {
                                    table.addCell( empty );
                                }
                            }
                            else {
                                // Hier sind die Inhalte
                                String hAlign = c.getProperty( "ALIGN" );
                                // Nachsehen ob rechts/links eingerueckt werden soll
                                String colSpan = c.getProperty( "COLSPAN" );
                                // border oder nicht
                                String border = c.getProperty( "BORDER" );

                                // Den Colspan richtig einstellen
                                int colspan = 1;
                                if( colSpan != null ) {
                                    colspan = new Integer( colSpan ).intValue();
                                }
                                if( colspan < 1 ) {
                                    colspan = 1;
                                }


                                // Only a FONT.STYLE of exactly BOLD switches to the bold font.
                                String fontStyle = c.getProperty( "FONT.STYLE" );
                                Font fontType = standard;
                                if( fontStyle != null && fontStyle.equals( "BOLD" ) ) {
                                    fontType = bold;
                                }

                                com.lowagie.text.Cell cell = new com.lowagie.text.Cell( new Phrase( content, fontType ) );
                                cell.setColspan( colspan );
                                // Any ALIGN value right-aligns the cell; timeSheet only ever sets
                                // RIGHT.
                                if( hAlign != null ) {
                                    cell.setHorizontalAlignment( "Right" );
                                }
                                // Same border mapping as for empty cells.
                                if( border != null ) {
                                    if( border.equals( "NONE" ) ) {
                                        cell.setBorder( 0 );
                                    }
                                    if( border.equals( "LEFT" ) ) {
                                        cell.setBorder( 4 );
                                    }
                                    if( border.equals( "BOTTOM" ) ) {
                                        cell.setBorder( 2 );
                                    }
                                    if( border.equals( "BOTTOM,LEFT,RIGHT" ) ) {
                                        cell.setBorder( 14 );
                                    }
                                    if( border.equals( "TOP,LEFT,RIGHT" ) ) {
                                        cell.setBorder( 13 );
                                    }
                                    // Weitere Border auswahlen
                                    if( border.equals( "LEFT,BOTTOM" ) ) {
                                        cell.setBorder( 6 );
                                    }
                                }

                                table.addCell( cell );
                                // Skips the spanned columns, as for empty cells.
                                x = x + colspan-1;
                            }
                        }
                    }
                    catch( BadElementException beex ) {
                        // hier sollte es gar nicht kommen
                    }
                }
            }

                try {
                    // Widths are applied once more after all cells are in the table.
                    table.setWidths( widths );
                }
                catch( DocumentException ex ) {}

            table.complete();

            // The table is wrapped in a paragraph with leading 9 before it goes into the document.
            com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph( 9f );
            paragraph.add( table );
            iTextDocument.add( paragraph );
            }
            catch( DocumentException ex ) {}


            // Page break between employees but not after the last: with three employees, breaks
            // follow the first and the second.
            if( employeeIndex < mapSize-1 ) {
                iTextDocument.newPage();
            }
            employeeIndex++;
        }
        // A trailing empty paragraph ends the last section.
        addTextLineToRTF_PDF( "", fontsize, null );
    }

    /**
     * Adds one paragraph with the given size and style (bold, italic or underline; anything else
     * is normal).
     */
    protected void addTextLineToRTF_PDF( String text, int fontSize, String fontStyle ) {
        String style = "normal";
        if( fontStyle != null ) {
            if( fontStyle.toUpperCase().equals( "BOLD" ) ) {
                style = "bold";
            }
            if( fontStyle.toUpperCase().equals( "ITALIC" ) ) {
                style = "italic";
            }
            if( fontStyle.toUpperCase().equals( "UNDERLINE" ) ) {
                style = "underline";
            }
        }

        Font font = new Paragraph( "" ).getFont();
        font.setSize( fontSize );
        font.setStyle( style );
        try{
            iTextDocument.add( new Paragraph( text, font ) );
        }
        catch( DocumentException ex ){
            application.log( ex );
        }
    }

    /**
     * Lets the sheet render itself into the current iText document, which must be open.
     */
    protected void addWorkSheetToRTF_PDF( SpreadSheet sheet, int fontSize, boolean setHeader ){
        sheet.addToRTF_PDF( iTextDocument, fontSize, setHeader );
    }

    /**
     * Creates a worksheet named after the employee and selects it, turns on its border property
     * and writes the eleven column headings into row 0 in bold on one background colour. These
     * columns 0 to 10 match the widths in createRTF_PDF and the columns that timeSheet fills.
     */
    protected void setSheetLayout( SpreadSheet sheet, String sheetName ) {
        String property = "#8bc5c5";

        sheet.createWorksheet( sheetName );
        sheet.selectWorksheet( sheetName );

        //Rahmen
        sheet.setWorksheetProperty( "BORDER","1" );

        Cell columnName = new Cell( "T" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 0, 0, columnName );

        columnName = new Cell( "D" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 1, 0, columnName );

        columnName = new Cell( "Kunde" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 2, 0, columnName );

        columnName = new Cell( "Ort" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 3, 0, columnName );

        columnName = new Cell( "von" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 4, 0, columnName );

        columnName = new Cell( "bis" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 5, 0, columnName );

        columnName = new Cell( "Ges. (h)" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 6, 0, columnName );

        columnName = new Cell( "fakt. (h)" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 7, 0, columnName );

        columnName = new Cell( "Tagessatz" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 8, 0, columnName );

        columnName = new Cell( "Honorar" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 9, 0, columnName );

        columnName = new Cell( "Bemerkung" );
        columnName.setProperty( "BGCOLOR",property );
        columnName.setProperty( "FONT.STYLE","BOLD" );
        sheet.set( 10, 0, columnName );
    }

    /**
     * Returns "Name / FirstName" of the job's employee, e.g. Name A and FirstName B give "A / B".
     * It returns null when the job, its employee link or the employee document is missing, or when
     * access is refused. The link's access control is switched off before reading, and datastore
     * errors are logged.
     */
    protected String getEmployeeName( Application application, com.cyteto.v20.document.Document jobDoc ) {
        String employeeName = null;
        if( jobDoc == null ) {
            return employeeName;
        }

        com.cyteto.v20.document.Document employeeDoc = null;
        if( !jobDoc.getValue( "Employee" ).isNull() ) {
            DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
            employeeLink.setAccessControl( false );
            try {
                employeeDoc = application.getDocument( employeeLink );
            }
            catch( AccessException ex ) {}
            catch( DatastoreException dsex ) {
                application.log( dsex );
            }

            if( employeeDoc != null ) {
                if( !employeeDoc.getValue( "Name" ).isNull() ) {
                    employeeName = employeeDoc.stringValue( "Name" );
                }
                if( !employeeDoc.getValue( "FirstName" ).isNull() ) {
                    employeeName += " / " + employeeDoc.stringValue( "FirstName" );
                }
            }
        }
        return employeeName;
    }


    /**
     * Reads the daily working hours from the employee's calendar, finding the employee the same
     * way as getEmployeeName. Any missing step (no job, no employee, no calendar, an access or
     * datastore failure) keeps the default of 8.
     */
    protected double getEmployeeWorkingHours( Application application, com.cyteto.v20.document.Document jobDoc ) {
        double workingHoursDay = 8.0d;
        if( jobDoc == null ) {
            return workingHoursDay;
        }

        com.cyteto.v20.document.Document employeeDoc = null;
        if( !jobDoc.getValue( "Employee" ).isNull() ) {
            DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
            employeeLink.setAccessControl( false );
            try {
                employeeDoc = application.getDocument( employeeLink );
            }
            catch( AccessException ex ) {}
            catch( DatastoreException dsex ) {
                application.log( dsex );
            }

            if( employeeDoc != null ) {
                Employee employeeUtil = new Employee( employeeDoc );
                Calendar calendar = employeeUtil.getCalendar();
                if( calendar != null ) {
                    workingHoursDay = calendar.getWorkingHoursDay();
                }
            }
        }
        return workingHoursDay;
    }


    /**
     * Builds the heading for the invoice period. Without a begin it uses InvoiceDate, or returns
     * "" if that is missing too. With a begin and an end in the same month field it shows that one
     * month; with different months it shows a range such as "März <year> - Mai <year>". With a
     * begin but no end it returns "".
     */
    protected String formatInvoiceInterval( com.cyteto.v20.document.Document invoice ) {
        if( invoice == null ) {
            return "";
        }

        DateTime begin = null;
        if( !invoice.getValue( "DateBegin" ).isNull() ) {
           begin = invoice.dateValue( "DateBegin" );
        }
        // Wenn begin leer, Datum der Rechnung benutzen
        if( begin == null ) {
            DateTime invoiceDate = null;
            if( !invoice.getValue( "InvoiceDate" ).isNull() ) {
                invoiceDate = invoice.dateValue( "InvoiceDate" );
                if( invoiceDate != null ) {
                    return formatDate( invoiceDate );
                }
            }
        }
        else {
            DateTime end = null;
            if( !invoice.getValue( "DateEnd" ).isNull() ) {
               end = invoice.dateValue( "DateEnd" );
            }
            if( end != null ) {
                int beginMonth = begin.get( java.util.Calendar.MONTH );
                int endMonth = end.get( java.util.Calendar.MONTH );
                if( beginMonth == endMonth ) {
                    return formatDate( begin );
                }
                else {
                    return formatDate( begin ) + " - " +  formatDate( end );
                }
            }
        }
        return "";
    }


    /**
     * Formats a date as German month name and year, e.g. month index 2 gives "März" followed by
     * the year. MONTH is zero-based, hence the index 0 to 11 chain, and null gives "".
     */
    public static String formatDate( DateTime date ) {
        String formatedDate = "";

        if( date == null ) {
            return "";
        }

        DateTime rawDate = new DateTime( date );

        String jahr = new Value( rawDate.get( java.util.Calendar.YEAR ) ).toString();

        String monat = "";
        int monatInt = rawDate.get( java.util.Calendar.MONTH );
        if( monatInt == 0 ) {
            monat = "Januar";
        }
        else if( monatInt == 1 ) {
            monat = "Februar";
        }
        else if( monatInt == 2 ) {
            monat = "M\u00e4rz";
        }
        else if( monatInt == 3 ) {
            monat = "April";
        }
        else if( monatInt == 4 ) {
            monat = "Mai";
        }
        else if( monatInt == 5 ) {
            monat = "Juni";
        }
        else if( monatInt == 6 ) {
            monat = "Juli";
        }
        else if( monatInt == 7 ) {
            monat = "August";
        }
        else if( monatInt == 8 ) {
            monat = "September";
        }
        else if( monatInt == 9 ) {
            monat = "Oktober";
        }
        else if( monatInt == 10 ) {
            monat = "November";
        }
        else if( monatInt == 11 ) {
            monat = "Dezember";
        }

        formatedDate = monat + " " + jahr;

        return formatedDate;
    }

}
