/*
 * Builds a tabular report that splits billed invoices by employee. Each invoice gets one row with
 * its gross amount, each employee's revenue and billed person-days, travel costs and VAT, and the
 * rows are followed by a total row and a productivity row. evaluate resolves the selected projects
 * and employees, then getInvoiceData gathers everything into a sorted map. The map is keyed by
 * invoice key plus a data kind (INVOICE, EMPLOYEE plus an employee key, or TRAVEL_COST), and each
 * entry holds a two-element double array. createTemplate must run before fillReportDocuments,
 * because it fills the employee-to-column map that fillReportDocuments and calculateProductivity
 * use to place values.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.FakturaChartFilter;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;
import de.norvovex.project.Project;
import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Chart driven by a report definition whose per-employee columns are generated at run time from
 * the employees found in the billed invoice data, so the template can differ from one evaluation
 * to the next.
 */
public class InvoiceEmployeeAmountDistribution extends AbstractReportBasedChart {

   /**
    * Document type name shared by the generated template, the report definition, every line
    * document and the sample template lookup; line documents only match the template while all of
    * them use this one name.
    */
   private static final String chartDocumentType = "InvoiceEmployeeAmountDistribution";

   /**
    * Prefix of the second compound key part for employee entries. The employee key is appended
    * directly, so substring(EMPLOYEE.length()) recovers it. Such entries hold revenue in slot 0
    * and billed hours in slot 1.
    */
   private static final String EMPLOYEE = "EMPLOYEE";
   /**
    * Second key part for the invoice header entry; its array holds the gross amount in slot 0 and
    * the VAT, gross minus net, in slot 1.
    */
   private static final String INVOICE = "INVOICE";
   /**
    * Second key part for travel-related amounts accumulated per invoice; only slot 0 of its array
    * is ever filled.
    */
   private static final String TRAVEL_COST = "TRAVEL_COST";


   /**
    * Constructor for reflection and the chart registry, DO NOT INITIALIZE DATA
    */
   public InvoiceEmployeeAmountDistribution() {
      super();
   }

   /**
    * Passes the application and a fixed name to the base chart; evaluate and every helper below
    * read the application field, so this is the form used for real evaluation.
    */
   public InvoiceEmployeeAmountDistribution( Application application ) {
      super( application, "Project_Section_MatrixChart" );
   }


   /**
    * Writes the report files into result. Once report data exist it returns true, even if
    * generation then failed and result was marked invalid with the exception message. Parameters
    * supply the filter selection, Start, End and Display.
    */
   public boolean evaluate( Document parameters, ChartResult result ) {
      // Combines the invoicing filter with the assessment chart configuration file, whose location
      // is resolved through application.fullname.
      ChartInputDataFilter filter = new ChartInputDataFilter(
         application,
         new FakturaChartFilter( application ),
         application.fullname( "./config/charts/AssessmentChart.xml" ) );

      // Only the "Employee" and "Project" entries of the returned map are read here, and either of
      // them may be null.
      Map<String, CollectionDocument> data = filter.getSourceData( parameters );

      CollectionDocument employees = data.get( "Employee" );
      CollectionDocument projects = data.get( "Project" );
      // With neither projects nor employees selected, all projects whose ParentProject equals an
      // empty link value are loaded, with the SQL_LoadAll special property set on the query.
      if (projects == null && employees == null) {
         Query q = new Query();
         q.setDocumentType( "Project" );
         q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
         q.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
         projects = application.performQuery( q );
      } else if (projects != null) {
         // Selected projects are reduced to their top projects. When only employees were selected,
         // projects stays null and getInvoiceData skips its project phase.
         Projectile projectile = application.getComponentOfType( Projectile.class );
         projects = projectile.getTopProjects( projects );
      }

      // create template to show exactly what we need:
      Map employeeColumnMap = new HashMap();
      // employeeColumnMap is still empty here. createTemplate fills it below, and
      // fillReportDocuments reads it later, so the same map instance must reach both calls.
      SortedMap invoiceData = getInvoiceData( projects, employees );
      ValueList       relevantEmployees = new ValueListImpl( application );
      Iterator        iterator          = invoiceData.keySet().iterator();

      // Only the keys matter in this pass. Every EMPLOYEE entry contributes its employee key, so
      // the same key occurs once per invoice the employee was found on.
      while (iterator.hasNext()) {
         SimpleCompoundComparable scc     = (SimpleCompoundComparable) iterator.next();
         String                   dataKey = (String) scc.getComparable( 1 );

         if ( dataKey.startsWith( EMPLOYEE )) {
            // only here we found an employee key
            String         employeeKey  = dataKey.substring( EMPLOYEE.length() );
            // Rebuilds an Employee link from the data key stripped of its prefix; for example, the
            // data key EMPLOYEE42 yields the key 42.
            DocumentLink   employeeLink = new DocumentLink( "Default", "Employee", new Value( employeeKey ));

            relevantEmployees.add( new Value( employeeLink ), (byte) 1 );
         } // if
      } // while

      // Sorting fixes the column order. createTemplate numbers the columns by list position, and
      // the caption loop below reads the list in the same order.
      relevantEmployees.sort( application );

      // Generates the per-employee columns and, as a side effect, fills employeeColumnMap with
      // employee key to column index string.
      DocumentTemplate chartDocumentDoc = createTemplate( relevantEmployees, employeeColumnMap, application );
      // create chart document template:
      ReportDefinition reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );

      // Suppose the template holds the two leading fields, two fields per employee and the two
      // trailing fields. For i = 2 and 3, empIndex is 0; for i = 4 and 5, it is 1. Each column
      // pair thus maps back to one entry of relevantEmployees.
      int templateSize = chartDocumentDoc.size();
      // modify employee field captions with employee name (to simplify chart understanding)
      for (int i = 2; i < templateSize - 2; i++) { // skip first two columns and last two columns
         ReportColumn
                  rc = reportDefinition.get( i );

         // this looks quite odd to calculate the employee list index but it should work for now:
         int            empIndex     = (i / 2) - 1; // 2 is the number of fields per employee, -1 because of the first 2 fields (InvoiceNumber and InvoiceGrosAmount)
         DocumentLink   employeeLink = relevantEmployees.get( empIndex ).documentLinkValue();
         String         employeeName = application.getCaption( employeeLink, false );

         // Field names carry the column index as a suffix, so startsWith tells revenue columns
         // from billed-days columns; any other field in the range keeps its caption.
         if (rc.fieldName( application, false ).startsWith( "EmployeeRevenue" )) {
            rc.setCaption( application.getCaption( "Document", "EmployeeRevenue" ) + " " + employeeName );
         } else if (rc.fieldName( application, false ).startsWith( "EmployeeBilledPd" )) {
            rc.setCaption( application.getCaption( "Document", "EmployeeBilledPd" ) + " " + employeeName );
         }
      } // for

      // create report data:
      CollectionDocument reportData = new CollectionDocument( application );
      // Builds one line per invoice, followed by the spacing, total and productivity lines. It
      // must follow createTemplate, because employee values are placed through employeeColumnMap.
      reportData = fillReportDocuments( invoiceData, employeeColumnMap );

      // if there are data to show
      if (reportData.getDocumentCount() > 0) {
         Document               line     = reportData.getDocument( 0 );
         DocumentTemplate       template = line.getTemplate();

         // Uses the first line document's own template when it has one; otherwise a chart template
         // is derived from that line, so the report definition matches the generated documents.
         if (template == null) {
            template = createChartTemplate( line );
         }

         reportDefinition.setTemplate( template );
         // Report totals are switched off because fillReportDocuments already appends its own
         // total line to the data.
         reportDefinition.setShowTotals( ShowSums.NONE );

         OutputFormat format = OutputFormat.DEFAULT;

         try {
            // Display is optional. A name that OutputFormat.forName cannot resolve raises
            // ClassNotFoundException, which is logged, and the default format is kept.
            if (!parameters.getValue( "Display" ).isNull()) {
               format = OutputFormat.forName( parameters.stringValue( "Display" ) );

               // A requested CHART format is replaced by the default one, so this chart always
               // renders through the report path.
               if (format == OutputFormat.CHART) {
                  format = OutputFormat.DEFAULT;
               }
            }
         } catch (ClassNotFoundException ex) {
            application.log( ex );
            format = OutputFormat.DEFAULT;
         }

         // Generated files go to the first returned charts directory; the array is indexed
         // directly, so at least one directory must come back.
         String[] fileNames       = application.getDownloadableDirectories( "./charts", "$charts", true );
         String   outputDirectory = fileNames[0];


         String urlBase = null;

         // The URL base comes from the servlet when running as a servlet application; otherwise it
         // comes from the ApplicationURL system property, turned into a string by concatenation.
         if (application instanceof ServletApplication) {
            urlBase = ( (ServletApplication) application ).getServletURL();
         } else {
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
         }

         try {
            Report      report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
            TokenStream parameterInfo  = new TokenStream();
            // The default parameter description is formatted first, and any existing report footer
            // is flushed after it. The final footer therefore shows the parameters followed by the
            // original footer content.
            ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
            Block reportFooter = report.getReportFooter();

            if (reportFooter != null) {
               reportFooter.evaluate( null ).flush( parameterInfo );
            }


            report.setReportFooter( parameterInfo );
            // The files returned by generate for outputDirectory are attached to the chart result.
            result.addFiles( report.generate( outputDirectory ) );
         } catch (ParseException ex) {
            // Each failure type is handled the same way: it is logged and turns the result invalid
            // with the exception message, and the method still returns true afterwards.
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         } catch (ApplicationException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         } catch (IOException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         } catch (BaseException ex) {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }

         return ( true );
      } // if
      else {
         // The else branch marks the result invalid with a localized no-data message and returns
         // false.
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( "System", "No data found" ) );

         return ( false );
      }
   }


   /**
    * Turns the compound-key map into report lines, with one line document per invoice key
    * collecting its INVOICE, EMPLOYEE and TRAVEL_COST entries. Employee values are only written
    * when employeeColumnMap knows the employee; otherwise they are left out of the lines and thus
    * out of the totals. The result holds the sorted invoice lines, then an empty line, the total
    * line, another empty line and the productivity line.
    */
   protected CollectionDocument fillReportDocuments( SortedMap invoiceMap, Map employeeColumnMap ) {
      CollectionDocument result = new CollectionDocument( application );
      // create each invoice line
      Map            invoiceDocumentMap = new HashMap();
      // Configuration is read once; its Filiale is the fallback for employees whose own Filiale
      // yields no calendar.
      ConfigDocument config             = projectile.getConfig();
      Iterator       iterator           = invoiceMap.keySet().iterator();

      while (iterator.hasNext()) {
         // Keys arrive in the map's sorted order. Part 0 of the compound key is the invoice key
         // and part 1 is the data kind.
         SimpleCompoundComparable scc        = (SimpleCompoundComparable) iterator.next();
         String                   invoiceKey = (String) scc.getComparable( 0 );
         String                   dataKey    = (String) scc.getComparable( 1 );
         // A line document is created for every key but replaced by the stored one when the
         // invoice was seen before, so all entries of one invoice end up in the same line.
         Document lineDoc = application.createDocument( chartDocumentType );

         // check, if a chart document was already created
         if (invoiceDocumentMap.containsKey( invoiceKey )) {
            lineDoc = (Document) invoiceDocumentMap.get( invoiceKey );
         }

         // The shown invoice number is the header's Description, read with access control disabled
         // on the link. Access errors are ignored and datastore errors logged, and either leaves
         // InvoiceNumber unset.
         if ( dataKey.startsWith( INVOICE )) {
            DocumentLink invoiceLink = new DocumentLink( "Default", "InvoiceHeader", new Value( invoiceKey ));

            invoiceLink.setAccessControl( false );
            try {
               Document invoiceDoc = application.getDocument( invoiceLink );

               lineDoc.setValue( "InvoiceNumber", invoiceDoc.stringValue( "Description" ) );
            } catch (AccessException ex) {
               // do not log error
            }
            catch (DatastoreException ex) {
               application.log( ex );
            }
         } // if

         // get the values stored for this key
         double[] array = (double[]) invoiceMap.get( scc );

         // For example, an INVOICE array of [1190.0, 190.0] gives InvoiceGrosAmount 1190 and VAT
         // 190.
         if ( dataKey.startsWith( INVOICE )) {
            lineDoc.setValue( "InvoiceGrosAmount", array[0] );
            lineDoc.setValue( "VAT", array[1] );
         } else if ( dataKey.startsWith( EMPLOYEE )) {
            String         employeeKey  = dataKey.substring( EMPLOYEE.length() );
            DocumentLink   employeeLink = new DocumentLink( "Default", "Employee", new Value( employeeKey ));

            employeeLink.setAccessControl( false );
            // Eight hours per day applies when the employee cannot be read or no calendar is
            // found.
            double workingHoursDay = 8.0d;

            // check the employee's filiale for calculating the billable days (not all have 8h working days...)
            try {
               Document employeeDoc = application.getDocument( employeeLink );

               if (employeeDoc != null) {
                  String   filiale   = null;
                  Calendar calendarX = null;

                  // The calendar of the employee's own Filiale is tried first. If that yields none
                  // and a configuration exists, the calendar of the configured Filiale is used.
                  if (!employeeDoc.getValue( "Filiale" ).isNull()) {
                     filiale = employeeDoc.stringValue( "Filiale" );
                  }

                  calendarX = projectile.getCalendar( filiale );
                  if (calendarX != null) {
                     workingHoursDay = calendarX.getWorkingHoursDay();
                  } else if (config != null) {
                     filiale   = config.getFiliale();
                     calendarX = projectile.getCalendar( filiale );
                     if (calendarX != null) {
                        workingHoursDay = calendarX.getWorkingHoursDay();
                     }
                  }
               }
            } catch (AccessException ex) {
               // ignore
            }
            catch (DatastoreException ex) {
               application.log( ex );
            }

            // Only employees that received a column in createTemplate are written. The key here
            // must equal the Employee field value stored as the map key there.
            if (employeeColumnMap.containsKey( employeeKey )) {
               String fieldIndex = (String) employeeColumnMap.get( employeeKey );

               // divide by our working hours per day
               if (workingHoursDay == 0) {
                  // A calendar reporting 0 working hours per day is treated as 8, so the division
                  // below never divides by zero.
                  workingHoursDay = 8.0d;
               }

               // insert revenue and billed days:
               lineDoc.setValue( "EmployeeRevenue" + fieldIndex, array[0] );
               // Billed hours become person-days: 20 hours at 8 hours per day give 2.5 days, and
               // with a 7.5-hour calendar 15 hours give 2.0 days.
               lineDoc.setValue( "EmployeeBilledPd" + fieldIndex, array[1] / workingHoursDay );
            }
         } else if ( dataKey.startsWith( TRAVEL_COST )) {
            // The value is set rather than added, since the map holds at most one TRAVEL_COST
            // entry per invoice, already accumulated in getInvoiceData.
            lineDoc.setValue( "TravelCosts", array[0] );
         }

         // remember the line document of this invoice
         invoiceDocumentMap.put( invoiceKey, lineDoc );
      } // while

      // first create totals and real sums ;-)
      Document       sumLineDoc          = application.createDocument( chartDocumentType );
      // The total line is labelled with the localized Total caption; every other field is summed
      // over all invoice lines below.
      sumLineDoc.setValue( "InvoiceNumber", application.getCaption( "Chart", "Total" ) );
      Iterator       documentKeyIterator = invoiceDocumentMap.keySet().iterator();

      while (documentKeyIterator.hasNext()) {
         String   key       = (String) documentKeyIterator.next();
         Document lineDoc = (Document) invoiceDocumentMap.get( key );

         // add value to sum
         for (int i = 0; i < lineDoc.size(); i++) {
            String fieldName = lineDoc.getName( i );

            // skip the number
            if (!fieldName.equals( "InvoiceNumber" )) {
               // Adds field by field over each line's own fields, so every column present on a
               // line is summed; InvoiceNumber is skipped because it holds text.
               sumLineDoc.setValue( fieldName, sumLineDoc.doubleValue( fieldName ) +
                                            lineDoc.doubleValue( fieldName ) );
            }
         } // for
         // add document to result
         result.addDocument( lineDoc );
      } // while

      // now sort the result :-)
      Sorting sorting = new Sorting( application );
      // Lines are ordered by the InvoiceNumber field, which holds the header Description, not by
      // invoice key. The spacing, total and productivity lines are appended after sorting so they
      // stay at the end.
      sorting.sort( "InvoiceNumber", true );

      result.sort( sorting.getComparator( application ) );
      // empty line
      result.addDocument( application.createDocument( chartDocumentType ) );
      // sum line
      result.addDocument( sumLineDoc );
      // again empty line
      result.addDocument( application.createDocument( chartDocumentType ) );
      // now calculate productivity:
      Document productivityLine = calculateProductivity( employeeColumnMap, sumLineDoc );
      // Productivity is derived from the finished total line, so it must be computed after the
      // summing loop.
      result.addDocument( productivityLine );

      return result;
   } // fillReportDocuments()


   /**
    * Collects billed invoice data into a map keyed by SimpleCompoundComparable(invoice key, data
    * kind), with double[2] values, in two phases. The first phase walks the billed headers of each
    * project. The second walks the billed lines of the selected employees' jobs, travels, drives
    * and receipts. Invoices handled in the first phase are recorded in foundInvoices and skipped
    * in the second.
    */
   protected SortedMap getInvoiceData( CollectionDocument projects, CollectionDocument employees ) {
      // keys in this map are compound keys: the invoice id as first part
      // and either INVOICE, EMPLOYEE<empId> or TRAVEL_COST as second part
      SortedMap invoiceMap = new TreeMap();
      Set       foundInvoices = new HashSet();
      DateTime  begin         = null;

      // Start and End come from the chart parameters; unless both are set, no date restriction is
      // added to any query.
      if (!parameters().getValue( "Start" ).isNull()) {
         begin = parameters().dateTimeValue( "Start" );
      }

      DateTime begin2 = null;

      if (!parameters().getValue( "End" ).isNull()) {
         begin2 = parameters().dateTimeValue( "End" );
      }

      if (projects != null) {
         for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {
            Document        projectDoc       = projects.getDocument( projectIndex );
            Project         projectUtil      = new Project( projectDoc );
            ComputationCache           recalculateCache = projectile.getComputationCache();
            Vector          queryExpressions = new Vector();
            // Only headers with InvoiceStatus BILLED are taken.
            QueryExpression exp              = Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) );

            queryExpressions.add( exp );
            // if beginDate and endDate are set...
            if ((begin != null) && (begin2 != null)) {
               // The date filter depends on the InvoiceHeader template. With both EmployeeShare
               // and InvoiceAllocation fields, BookingDate must lie within [Start, End] and two
               // InvoiceAllocation values are excluded. Otherwise the invoice period is matched
               // against the range.
               DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader" );

               if (invoiceTemplate.hasValue( "EmployeeShare" ) && invoiceTemplate.hasValue( "InvoiceAllocation" )) {
                  queryExpressions.add( Query.exp( "InvoiceHeader.BookingDate", ">=", new Value( begin ) ) );
                  queryExpressions.add( Query.exp( "InvoiceHeader.BookingDate", "<=", new Value( begin2 ) ) );
                  queryExpressions.add( Query.exp( "InvoiceHeader.InvoiceAllocation", "!=", new Value( "MA" ) ) );
                  queryExpressions.add( Query.exp( "InvoiceHeader.InvoiceAllocation", "!=", new Value( "UA" ) ) );
               } else {
                  // Four alternative cases are built, each a group of conditions on the invoice
                  // period fields DateBegin and DateEnd or on InvoiceDate.
                  QueryExpression qes1[] = new QueryExpression[2];
                  QueryExpression qes2[] = new QueryExpression[2];
                  QueryExpression qes3[] = new QueryExpression[2];
                  QueryExpression qes4[] = new QueryExpression[4];
                  // check these combinations
                  // 1) begin date <= parameter date <= end date
                  // 2) begin date <= parameter date2 <= end date
                  // 3) begin date >= parameter date <= parameter date2 <= end date <=
                  // 4) invoice date in [ parameterDate, parameterDate2 ]
                  QueryExpression qesCompound[] = new QueryExpression[4];

                  // Case 1, the invoice period contains Start: DateBegin <= Start <= DateEnd. For
                  // example, a period from 1 to 31 March matches a Start of 15 March.
                  qes1[0] = Query.exp( "DateEnd", ">=", new Value( begin ) );
                  qes1[1] = Query.exp( "DateBegin", "<=", new Value( begin ) );
                  // join inside of the 1. expression
                  qesCompound[0] = new QueryExpression( true, qes1 );

                  // Case 2, the invoice period contains End: DateBegin <= End <= DateEnd.
                  qes2[0]        = Query.exp( "DateEnd", ">=", new Value( begin2 ) );
                  qes2[1]        = Query.exp( "DateBegin", "<=", new Value( begin2 ) );
                  qesCompound[1] = new QueryExpression( true, qes2 );

                  // Case 3, the period lies wholly inside the range: Start <= DateBegin and
                  // DateEnd <= End.
                  qes3[0]        = Query.exp( "DateEnd", "<=", new Value( begin2 ) );
                  qes3[1]        = Query.exp( "DateBegin", ">=", new Value( begin ) );
                  qesCompound[2] = new QueryExpression( true, qes3 );


                  // Case 4: DateBegin and DateEnd are compared with a bare date-typed Value, and
                  // InvoiceDate must lie within [Start, End].
                  qes4[0] = Query.exp( "InvoiceDate", "<=", new Value( begin2 ) );
                  qes4[1] = Query.exp( "InvoiceDate", ">=", new Value( begin ) );
                  qes4[2] = Query.exp( "DateBegin", "=", new Value( Value.TYPE_DATE ) );
                  qes4[3] = Query.exp( "DateEnd", "=", new Value( Value.TYPE_DATE ) );
                  qesCompound[3] = new QueryExpression( true, qes4 );

                  // now join the four sub parts
                  queryExpressions.addElement( new QueryExpression( false, qesCompound ) );
               }
            } // if -> dates set

            // Fetches the project's actual InvoiceHeader documents that satisfy every collected
            // expression.
            CollectionDocument billedInvoices = projectUtil.getActualOfType( true, false, "InvoiceHeader", new Vector(), queryExpressions );

            for (int invoiceIndex = 0; invoiceIndex < billedInvoices.getDocumentCount(); invoiceIndex++) {
               Document invoiceDoc = billedInvoices.getDocument( invoiceIndex );
               // The Invoice field is the invoice key and the first part of every compound key for
               // this invoice.
               String   invoiceKey = invoiceDoc.stringValue( "Invoice" );

               String                   dataKey = INVOICE;
               SimpleCompoundComparable scc     = new SimpleCompoundComparable( invoiceKey, dataKey );
               double                   invoiceNetAmount  = invoiceDoc.doubleValue( "InvoiceAmount" );
               double                   invoiceGrosAmount = invoiceDoc.doubleValue( "InvoiceTotal" );
               boolean                  takeEmployeeShareEstimates = false;

               // and put net an total into the map
               double[] array = new double[2];

               // For example, InvoiceTotal 1190 and InvoiceAmount 1000 store [1190, 190], the
               // gross amount and the VAT.
               array[0] = invoiceGrosAmount;
               array[1] = invoiceGrosAmount - invoiceNetAmount;
               invoiceMap.put( scc, array );

               // check for employee share
               if (invoiceDoc.hasValue( "EmployeeShare" ) && (invoiceDoc.collectionValue( "EmployeeShare" ).size() > 0)) {
                  // When employee shares exist, they replace the per-job split below. Revenue
                  // comes from each share's AmountShare, and hours from the share's Percentage of
                  // the invoice's job hours.
                  takeEmployeeShareEstimates = true;
                  // process the employee share lines
                  double      sumHours      = 0.0d;
                  // This first pass totals the Hours of every invoice line whose Source is a Job;
                  // lines that fail to load are skipped.
                  ValueList invoiceLines = invoiceDoc.collectionValue( "InvoiceLines" );

                  for (int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {
                     DocumentLink link = invoiceLines.get( lineIndex ).documentLinkValue();

                     link.setAccessControl( false );
                     try {
                        Document lineDoc = application.getDocument( link );

                        if (!lineDoc.getValue( "Source" ).isNull()) {
                           DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );

                           if (sourceLink.getType().equals( "Job" )) {
                              sumHours += lineDoc.doubleValue( "Hours" );
                           }
                        } // if
                     }
                     catch (AccessException ex) {
                        // ignore
                     }
                     catch (DatastoreException ex) {
                        application.log( ex );
                     }
                  }

                  // now get the accumulated employee share sum and the percentage for allocating the hours
                  // to the employee
                  ValueList employeeShare = invoiceDoc.collectionValue( "EmployeeShare" );

                  // Each share adds to its employee's entry, so two shares of the same employee on
                  // one invoice accumulate in one array.
                  for (int shareIndex = 0; shareIndex < employeeShare.size(); shareIndex++) {
                     Document shareDoc = null;
                     DocumentLink link = employeeShare.get( shareIndex ).documentLinkValue();

                     link.setAccessControl( false );
                     try {
                        shareDoc = application.getDocument( link );
                     }
                     catch (AccessException ex) {
                        // ignore
                     }
                     catch (DatastoreException ex) {
                        application.log( ex );
                     }

                     // A share that could not be read adds nothing.
                     if (shareDoc == null) {
                        continue;
                     }

                     DocumentLink employeeLink = shareDoc.documentLinkValue( "Employee" );
                     String       dataKey2     = null;

                     try {
                        // The employee key is the first key of the share's Employee link; if it
                        // cannot be resolved, the error is logged and the data key stays null.
                        dataKey2 = EMPLOYEE + Links.getFirstKey( application, employeeLink );
                     } catch (DataNotFoundException ex) {
                        application.log( ex );
                     }

                     SimpleCompoundComparable scc2 = new SimpleCompoundComparable( invoiceKey, dataKey2 );
                     double[] array2 = new double[2];

                     // if the key already exists, add to the existing values
                     if (invoiceMap.containsKey( scc2 )) {
                        array2 = (double[]) invoiceMap.get( scc2 );
                     }

                     double shareAmount = shareDoc.doubleValue( "AmountShare" );
                     double percentage  = shareDoc.doubleValue( "Percentage" );

                     array2[0] += shareAmount;
                     // now calculate the number of hours
                     if (sumHours > 0.0d) {
                        // For example, 40 job hours on the invoice and a 25 percent share give
                        // this employee 10 hours.
                        array2[1] += sumHours * percentage / 100.0d;
                     } else {
                        // no hours assigned
                        // try default calculation by using the employee's hourly rate
                        Document employeeExternalPrice = null;

                        try {
                           // Without job hours, the hours are estimated from the employee's
                           // project-wise external price. An AmountShare of 1000 at an HourlyPrice
                           // of 80 gives 12.5 hours, while a missing price or a price of 0 adds no
                           // hours.
                           employeeExternalPrice = projectUtil.getProjectWiseExternalPrice( Links.getFirstKey( application, employeeLink ), recalculateCache );
                        } catch (DataNotFoundException ex) {}
                        if (employeeExternalPrice != null) {
                           employeeLink.setAccessControl( false );
                           double employeeDayPrice = employeeExternalPrice.doubleValue( "HourlyPrice" );
                           double empHours         = 0.0d;

                           if (employeeDayPrice > 0.0d) {
                              empHours = shareAmount / employeeDayPrice;
                              array2[1] += empHours;
                           }
                        }
                     }

                     invoiceMap.put( scc2, array2 );
                  }
               } // if

               // A second pass over the same invoice lines handles jobs without shares and
               // travel-related lines.
               ValueList invoiceLines2 = invoiceDoc.collectionValue( "InvoiceLines" );

               // Marks the invoice as handled, so the employee phase skips it.
               foundInvoices.add( invoiceKey );

               for (int lineIndex = 0; lineIndex < invoiceLines2.size(); lineIndex++) {
                  DocumentLink link = invoiceLines2.get( lineIndex ).documentLinkValue();

                  link.setAccessControl( false );
                  try {
                     Document lineDoc = application.getDocument( link );

                     if (!lineDoc.getValue( "Source" ).isNull()) {
                        DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );

                        // Job lines are split per employee only when no shares were used. When
                        // shares exist, or the source is no Job, the line is checked for travel
                        // cost instead.
                        if (!takeEmployeeShareEstimates && sourceLink.getType().equals( "Job" )) {
                           sourceLink.setAccessControl( false );
                           Document          jobDoc = null;

                           try {
                              jobDoc = application.getDocument( sourceLink );
                           }
                           catch (AccessException ex) {
                              // ignore
                           }
                           catch (DatastoreException ex) {
                              application.log( ex );
                           }

                           // now try to get the employee from the job document
                           if ((jobDoc != null) && !jobDoc.getValue( "Employee" ).isNull()) {
                              DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
                              String       dataKey2     = null;

                              try {
                                 dataKey2 = EMPLOYEE + Links.getFirstKey( application, employeeLink );
                              } catch (DataNotFoundException ex) {}

                              SimpleCompoundComparable scc2 = new SimpleCompoundComparable( invoiceKey, dataKey2 );
                              double                   hours;
                              double[]                 array2 = new double[2];

                              // if the key already exists, add to the existing values
                              hours = lineDoc.doubleValue( "Hours" );
                              // Entries accumulate over all job lines of the same employee on this
                              // invoice, with revenue from AmountExternal and hours from Hours.
                              if (invoiceMap.containsKey( scc2 )) {
                                 array2 = (double[]) invoiceMap.get( scc2 );
                              }

                              // and put net an total into the map
                              array2[0] += lineDoc.doubleValue( "AmountExternal" );
                              // and put also the hours into the map, not into the invoice map !
                              array2[1] += hours;
                              invoiceMap.put( scc2, array2 );
                           }
                        } else {
                           // Travel, drive and qualifying receipt lines add their AmountExternal
                           // to the invoice's single TRAVEL_COST entry.
                           if (isTravelCostData( lineDoc )) {
                              String                   dataKey2 = TRAVEL_COST;
                              SimpleCompoundComparable scc2     = new SimpleCompoundComparable( invoiceKey, dataKey2 );
                              double[]                 array2 = new double[2];

                              // if the key already exists, add to the existing values
                              if (invoiceMap.containsKey( scc2 )) {
                                 array2 = (double[]) invoiceMap.get( scc2 );
                              }

                              // and put net an total into the map
                              array2[0] += lineDoc.doubleValue( "AmountExternal" );
                              invoiceMap.put( scc2, array2 );
                           }
                        } // if invoice line has an external source
                     } // if
                  }
                  catch (AccessException ex) {
                     // ignore
                  }
                  catch (DatastoreException ex) {
                     application.log( ex );
                  }
               }
            } // for all invoice headers of the project
         } // for
      } // if

      // from here employees
      if (employees != null) {
         // build query for jobs for employees
         Vector employeeLinks = new Vector();

         // put all found employees into a vector
         for (int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex++) {
            Document empDoc = employees.getDocument( empIndex );

            // The employee links collected here drive the bulk loads below: jobs, then travels,
            // drives and receipts.
            employeeLinks.addElement( new DocumentLink( empDoc ) );
         } // for

         // now do the job query with the links
         Query q = new Query();

         q.setDocumentType( "Job" );
         // Jobs of all selected employees are loaded in one call, with the employee links passed
         // as query packages on the Employee field.
         CollectionDocument allJobs = projectile.bulkLoad( q, projectile.getQueryPackages( "Employee", "=", employeeLinks ) );
         Vector  jobLinks = new Vector();

         // fetch all job ids
         for (int jobIndex = 0; jobIndex < allJobs.getDocumentCount(); jobIndex++) {
            Document jobDoc = allJobs.getDocument( jobIndex );

            jobLinks.addElement( new DocumentLink( jobDoc ) );
         }

         // now generate query for all billed Jobs , that have invoice lines with source equals one of the jobLinks...
         q = new Query();
         q.setDocumentType( "InvoiceLine" );
         // Joins each invoice line to its InvoiceHeader so the header's status and dates can be
         // filtered. The date filter repeats the project phase with InvoiceHeader-prefixed field
         // names.
         q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
         q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
         if ((begin != null) && (begin2 != null)) {
            DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader" );

            if (invoiceTemplate.hasValue( "EmployeeShare" ) && invoiceTemplate.hasValue( "InvoiceAllocation" )) {
               q.add( Query.exp( "InvoiceHeader.BookingDate", ">=", new Value( begin ) ) );
               q.add( Query.exp( "InvoiceHeader.BookingDate", "<=", new Value( begin2 ) ) );
               q.add( Query.exp( "InvoiceHeader.InvoiceAllocation", "!=", new Value( "MA" ) ) );
               q.add( Query.exp( "InvoiceHeader.InvoiceAllocation", "!=", new Value( "UA" ) ) );
            } else {
               QueryExpression qes1[] = new QueryExpression[2];
               QueryExpression qes2[] = new QueryExpression[2];
               QueryExpression qes3[] = new QueryExpression[2];
               QueryExpression qes4[] = new QueryExpression[4];
               // check these combinations
               // 1) begin date <= parameter date <= end date
               // 2) begin date <= parameter date2 <= end date
               // 3) begin date >= parameter date <= parameter date2 <= end date <=
               // 4) invoice date in [ parameterDate, parameterDate2 ]
               QueryExpression qesCompound[] = new QueryExpression[4];

               qes1[0] = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value( begin ) );
               qes1[1] = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value( begin ) );
               // join inside of the 1. expression
               qesCompound[0] = new QueryExpression( true, qes1 );

               qes2[0]        = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value( begin2 ) );
               qes2[1]        = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value( begin2 ) );
               qesCompound[1] = new QueryExpression( true, qes2 );

               qes3[0]        = Query.exp( "InvoiceHeader.DateEnd", "<=", new Value( begin2 ) );
               qes3[1]        = Query.exp( "InvoiceHeader.DateBegin", ">=", new Value( begin ) );
               qesCompound[2] = new QueryExpression( true, qes3 );

               qes4[0] = Query.exp( "InvoiceHeader.InvoiceDate", "<=", new Value( begin2 ) );
               qes4[1] = Query.exp( "InvoiceHeader.InvoiceDate", ">=", new Value( begin ) );
               qes4[2] = Query.exp( "InvoiceHeader.DateBegin", "=", new Value( Value.TYPE_DATE ) );
               qes4[3] = Query.exp( "InvoiceHeader.DateEnd", "=", new Value( Value.TYPE_DATE ) );
               qesCompound[3] = new QueryExpression( true, qes4 );

               // now join the four sub parts
               q.add( new QueryExpression( false, qesCompound ) );
            }
         } // if -> dates set
         // Restricts the billed lines to those whose Source is one of the loaded jobs.
         CollectionDocument billedJobInvoiceLines = projectile.bulkLoad( q, projectile.getQueryPackages( "Source", "=", jobLinks ) );
         // Share links are collected across all lines so each share is processed once, even when
         // several job lines of one invoice lead to it.
         ValueList        employeeShares         = new ValueListImpl( application );

         // All Jobs connected with an employee, with an invoice line pointing to them, with a billed invoice header
         for (int lineIndex = 0; lineIndex < billedJobInvoiceLines.getDocumentCount(); lineIndex++) {
            Document lineDoc = billedJobInvoiceLines.getDocument( lineIndex );

            if (!lineDoc.getValue( "Source" ).isNull()) {
               DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );

               if (sourceLink.getType().equals( "Job" )) {
                  DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
                  String       invoiceKey  = null;

                  try {
                     // The invoice key is the first key of the line's Invoice link, so it matches
                     // the Invoice field used as key in the project phase.
                     invoiceKey = Links.getFirstKey( application, invoiceLink );
                  } catch (DataNotFoundException ex) {
                     application.log( ex );
                  }

                  // skip invoices already handled via the projects
                  if (foundInvoices.contains( invoiceKey )) {
                     continue;
                  }
                  invoiceLink.setAccessControl( false );

                  Document invoiceDoc = null;

                  // add invoice to map, if not already in (should not really happen)
                  try {
                     // A header reached only through employee jobs gets its INVOICE entry here,
                     // once per invoice.
                     invoiceDoc = application.getDocument( invoiceLink );
                     if (invoiceDoc != null) {
                        String                   dataKey = INVOICE;
                        SimpleCompoundComparable scc     = new SimpleCompoundComparable( invoiceKey, dataKey );

                        if (!invoiceMap.containsKey( scc )) {
                           double invoiceNetAmount  = invoiceDoc.doubleValue( "InvoiceAmount" );
                           double invoiceGrosAmount = invoiceDoc.doubleValue( "InvoiceTotal" );

                           // and put net an total into the map
                           double[] array = new double[2];

                           array[0] = invoiceGrosAmount;
                           array[1] = invoiceGrosAmount - invoiceNetAmount;
                           invoiceMap.put( scc, array );
                        }
                     } // if
                  }
                  catch (AccessException ex) {
                     // ignore
                  }
                  catch (DatastoreException ex) {
                     application.log( ex );
                  }

                  // now try to get the employee from the job document
                  sourceLink.setAccessControl( false );
                  Document jobDoc = null;

                  try {
                     jobDoc = application.getDocument( sourceLink );
                  }
                  catch (AccessException ex) {
                     // ignore
                  }
                  catch (DatastoreException ex) {
                     application.log( ex );
                  }

                  boolean takeEstimatedEmployeeShare = false;

                  // check if invoice has employee shares
                  if ((invoiceDoc != null) && invoiceDoc.hasValue( "EmployeeShare" )) {
                     // When the invoice has shares, its job lines are not split per employee;
                     // shares of selected employees are queued instead.
                     ValueList shares = invoiceDoc.collectionValue( "EmployeeShare" );

                     if (shares.size() > 0) {
                        // no default calculation...
                        takeEstimatedEmployeeShare = true;
                        // add relevant employee share links to (new) link storages for later processing
                        // this way it is easier to calculate the sums
                        for (int shareIndex = 0; shareIndex < shares.size(); shareIndex++) {
                           DocumentLink shareLink = shares.get( shareIndex ).documentLinkValue();

                           try {
                              // Key part 1 of the share link is turned into a link and looked up
                              // among the selected employees. Shares of other employees and shares
                              // already queued are left out.
                              String key1 = Links.getKey( application, application.getClientId(), shareLink, 1 );
                              DocumentLink empLink = new DocumentLink( key1 );

                              if (employees.getCollection().contains( new Value( empLink ) )
                                  && !employeeShares.contains( new Value( shareLink ) )) {
                                 // store in share values vector:
                                 employeeShares.add( new Value( shareLink ) );
                              }
                           } catch (DataNotFoundException ex) {
                              application.log( ex );
                           }
                           catch (MalformedDocumentLinkException ex) {
                              // ignore
                           }
                        } // shares
                     }
                  } // if -> has employee shares

                  // Without shares, the job's employee gets the line's AmountExternal and Hours
                  // added, as in the project phase.
                  if ((jobDoc != null) && (!jobDoc.getValue( "Employee" ).isNull())
                      && !takeEstimatedEmployeeShare) {
                     DocumentLink employeeLink = jobDoc.documentLinkValue( "Employee" );
                     String       dataKey2     = null;

                     try {
                        dataKey2 = EMPLOYEE + Links.getFirstKey( application, employeeLink );
                     } catch (DataNotFoundException ex) {
                        application.log( ex );
                     }

                     SimpleCompoundComparable scc2 = new SimpleCompoundComparable( invoiceKey, dataKey2 );
                     double                   hours;
                     double[]                 array2 = new double[2];

                     // if the key already exists, add to the existing values
                     hours = lineDoc.doubleValue( "Hours" );
                     if (invoiceMap.containsKey( scc2 )) {
                        array2 = (double[]) invoiceMap.get( scc2 );
                     }

                     // and put net an total into the map
                     array2[0] += lineDoc.doubleValue( "AmountExternal" );
                     // and put also the hours into the map, not into the invoice map !
                     array2[1] += hours;
                     invoiceMap.put( scc2, array2 );
                  }
               }
            }
         } // for

         // now handle the invoice sums for employees
         for (int shareIndex = 0; shareIndex < employeeShares.size(); shareIndex++) {
            // Processes each queued share once. It reloads the share's invoice, totals that
            // invoice's job hours, and credits the share's employee with AmountShare and
            // Percentage of those hours.
            DocumentLink shareLink = employeeShares.get( shareIndex ).documentLinkValue();
            Document     shareDoc  = null;

            try {
               shareDoc = application.getDocument( shareLink );
            }
            catch (AccessException ex) {
               // ignore
            }
            catch (DatastoreException ex) {
               application.log( ex );
            }
            if (shareDoc != null) {
               DocumentLink invoiceLink = shareDoc.documentLinkValue( "Invoice" );

               invoiceLink.setAccessControl( false );
               Document invoiceDoc = null;
               try {
                  invoiceDoc = application.getDocument( invoiceLink );
               }
               catch (AccessException ex) {
                  // ignore
               }
               catch (DatastoreException ex) {
                  application.log( ex );
               }
               if (invoiceDoc != null) {
                  // For example, job lines of 6 and 14 hours give a sumHours of 20, and a 50
                  // percent share then adds 10 hours.
                  double      sumHours      = 0.0d;
                  ValueList invoiceLines = invoiceDoc.collectionValue( "InvoiceLines" );

                  for (int lineIndex = 0; lineIndex < invoiceLines.size(); lineIndex++) {
                     DocumentLink link = invoiceLines.get( lineIndex ).documentLinkValue();

                     link.setAccessControl( false );
                     try {
                        Document lineDoc = application.getDocument( link );

                        if (!lineDoc.getValue( "Source" ).isNull()) {
                           DocumentLink sourceLink = lineDoc.documentLinkValue( "Source" );

                           if (sourceLink.getType().equals( "Job" )) {
                              sumHours += lineDoc.doubleValue( "Hours" );
                           }
                        } // if
                     }
                     catch (AccessException ex) {
                        // ignore
                     }
                     catch (DatastoreException ex) {
                        application.log( ex );
                     }
                  }
                  DocumentLink employeeLink2 = shareDoc.documentLinkValue( "Employee" );
                  String       dataKey22     = null;

                  try {
                     dataKey22 = EMPLOYEE + Links.getFirstKey( application, employeeLink2 );
                  } catch (DataNotFoundException ex) {
                     application.log( ex );
                  }

                  SimpleCompoundComparable scc22 = null;

                  try {
                     // The entry is keyed by the first key of the share's Invoice link together
                     // with the employee data key.
                     scc22 = new SimpleCompoundComparable( Links.getFirstKey( application, invoiceLink ), dataKey22 );
                  } catch (DataNotFoundException ex) {
                     application.log( ex );
                  }
                  double[] array22 = new double[2];

                  // if the key already exists, add to the existing values
                  if (invoiceMap.containsKey( scc22 )) {
                     array22 = (double[]) invoiceMap.get( scc22 );
                  }

                  double shareAmount = shareDoc.doubleValue( "AmountShare" );
                  double percentage  = shareDoc.doubleValue( "Percentage" );

                  array22[0] += shareAmount;
                  // This phase has no hourly-price fallback, so with no job hours the share adds
                  // revenue but 0 hours.
                  array22[1] += (sumHours * percentage / 100.0d);
                  invoiceMap.put( scc22, array22 );
               }
            }
         } // for -> all invoice hour shares of one employee

         // Travel-related sources of the selected employees come next: travels, drives and
         // receipts, each restricted to CashUp true.
         Query travelQuery = new Query();

         travelQuery.setDocumentType( "Travel" );
         // only those, that are "cashup"
         travelQuery.add( Query.exp( "CashUp", "=", new Value( true ) ) );
         CollectionDocument billedTravels = projectile.bulkLoad( travelQuery, projectile.getQueryPackages( "Employee", "=", employeeLinks ) );

         // put travels into one vector to later query each invoice line
         Vector sourceLinks = new Vector();

         for (int r = 0; r < billedTravels.getDocumentCount(); r++) {
            Document travelDoc = billedTravels.getDocument( r );

            sourceLinks.addElement( new DocumentLink( travelDoc ) );
         }

         Query driveQuery = new Query();

         driveQuery.setDocumentType( "Drive" );
         driveQuery.add( Query.exp( "CashUp", "=", new Value( true ) ) );
         driveQuery.add( Query.exp( "Travel", "=", new Value( "" ) ) ); // ignore drives for travels!
         CollectionDocument billedDrives = projectile.bulkLoad( driveQuery, projectile.getQueryPackages( "Employee", "=", employeeLinks ) );

         for (int r = 0; r < billedDrives.getDocumentCount(); r++) {
            Document driveDoc = billedDrives.getDocument( r );

            sourceLinks.addElement( new DocumentLink( driveDoc ) );
         }

         Query receiptQuery = new Query();

         receiptQuery.setDocumentType( "Receipt" );
         receiptQuery.add( Query.exp( "CashUp", "=", new Value( true ) ) );
         receiptQuery.add( Query.exp( "Travel", "=", new Value( "" ) ) ); // ignore receipts for travels!
         // Receipts only count for Cost values listed in the TravelCost customization. With none
         // listed, no Cost condition is added and every cash-up receipt outside a travel is taken.
         Document        customizations  = projectile.getCustomization( "Projectile" );
         ValueList collection     = new ValueListImpl( application );

         if (customizations.hasValue( "TravelCost" )) {
            collection = customizations.collectionValue( "TravelCost" );
         }

         // One listed cost becomes a plain equality. Several become one expression over the
         // equality conditions, built with the same false flag as the alternative date cases.
         if (collection.size() >= 1) {
            if (collection.size() == 1) {
               receiptQuery.add( Query.exp( "Cost", "=", collection.get( 0 ) ) );
            } else {
               int size = collection.size();

               QueryExpression subExp[] = new QueryExpression[size];

               for (int attrIndex = 0; attrIndex < collection.size(); attrIndex++) {
                  subExp[attrIndex] = Query.exp( "Cost", "=", collection.get( attrIndex ) );
               }
               receiptQuery.add( new QueryExpression( false, subExp ) );
            }
         }

         CollectionDocument billedReceipts = projectile.bulkLoad( receiptQuery, projectile.getQueryPackages( "Employee", "=", employeeLinks ) );

         for (int r = 0; r < billedReceipts.getDocumentCount(); r++) {
            Document receiptDoc = billedReceipts.getDocument( r );

            sourceLinks.addElement( new DocumentLink( receiptDoc ) );
         }

         // now generate query for all billed InvoiceLines with source equals one of the travel cost links...
         q = new Query();
         // Same billed-line query as for jobs, repeated here because q was reused; the date filter
         // is identical.
         q.setDocumentType( "InvoiceLine" );
         q.add( Query.exp( "Invoice", "->", "InvoiceHeader" ) );
         q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
         if ((begin != null) && (begin2 != null)) {
            DocumentTemplate invoiceTemplate = application.getTemplate( "InvoiceHeader" );

            if (invoiceTemplate.hasValue( "EmployeeShare" ) && invoiceTemplate.hasValue( "InvoiceAllocation" )) {
               q.add( Query.exp( "InvoiceHeader.BookingDate", ">=", new Value( begin ) ) );
               q.add( Query.exp( "InvoiceHeader.BookingDate", "<=", new Value( begin2 ) ) );
               q.add( Query.exp( "InvoiceHeader.InvoiceAllocation", "!=", new Value( "MA" ) ) );
               q.add( Query.exp( "InvoiceHeader.InvoiceAllocation", "!=", new Value( "UA" ) ) );
            } else {
               QueryExpression qes1[] = new QueryExpression[2];
               QueryExpression qes2[] = new QueryExpression[2];
               QueryExpression qes3[] = new QueryExpression[2];
               QueryExpression qes4[] = new QueryExpression[4];
               // check these combinations
               // 1) begin date <= parameter date <= end date
               // 2) begin date <= parameter date2 <= end date
               // 3) begin date >= parameter date <= parameter date2 <= end date <=
               // 4) invoice date in [ parameterDate, parameterDate2 ]
               QueryExpression qesCompound[] = new QueryExpression[4];

               qes1[0] = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value( begin ) );
               qes1[1] = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value( begin ) );
               // join inside of the 1. expression
               qesCompound[0] = new QueryExpression( true, qes1 );

               qes2[0]        = Query.exp( "InvoiceHeader.DateEnd", ">=", new Value( begin2 ) );
               qes2[1]        = Query.exp( "InvoiceHeader.DateBegin", "<=", new Value( begin2 ) );
               qesCompound[1] = new QueryExpression( true, qes2 );

               qes3[0]        = Query.exp( "InvoiceHeader.DateEnd", "<=", new Value( begin2 ) );
               qes3[1]        = Query.exp( "InvoiceHeader.DateBegin", ">=", new Value( begin ) );
               qesCompound[2] = new QueryExpression( true, qes3 );

               qes4[0] = Query.exp( "InvoiceHeader.InvoiceDate", "<=", new Value( begin2 ) );
               qes4[1] = Query.exp( "InvoiceHeader.InvoiceDate", ">=", new Value( begin ) );
               qes4[2] = Query.exp( "InvoiceHeader.DateBegin", "=", new Value( Value.TYPE_DATE ) );
               qes4[3] = Query.exp( "InvoiceHeader.DateEnd", "=", new Value( Value.TYPE_DATE ) );
               qesCompound[3] = new QueryExpression( true, qes4 );

               // now join the four sub parts
               q.add( new QueryExpression( false, qesCompound ) );
            }
         } // if -> dates set

         // Loads the billed lines whose Source is any collected travel, drive or receipt; the job
         // result variable is reused.
         billedJobInvoiceLines = projectile.bulkLoad( q, projectile.getQueryPackages( "Source", "=", sourceLinks ) );

         // all billed invoice lines pointing to travels, drives or receipts of the employees
         for (int lineIndex = 0; lineIndex < billedJobInvoiceLines.getDocumentCount(); lineIndex++) {
            Document lineDoc = billedJobInvoiceLines.getDocument( lineIndex );

            if (!lineDoc.getValue( "Source" ).isNull()) {
               // Each such line first ensures the INVOICE entry, as in the job loop, and then adds
               // its AmountExternal to the invoice's TRAVEL_COST entry.
               DocumentLink invoiceLink = lineDoc.documentLinkValue( "Invoice" );
               String       invoiceKey  = null;

               try {
                  invoiceKey = Links.getFirstKey( application, invoiceLink );
               } catch (DataNotFoundException ex) {}

               // skip invoices already handled via the projects
               if (foundInvoices.contains( invoiceKey )) {
                  continue;
               }
               invoiceLink.setAccessControl( false );

               Document invoiceDoc = null;

               // add invoice to map, if not already in (should not really happen)
               try {
                  invoiceDoc = application.getDocument( invoiceLink );
                  if (invoiceDoc != null) {
                     String                   dataKey = INVOICE;
                     SimpleCompoundComparable scc     = new SimpleCompoundComparable( invoiceKey, dataKey );

                     if (!invoiceMap.containsKey( scc )) {
                        double invoiceNetAmount  = invoiceDoc.doubleValue( "InvoiceAmount" );
                        double invoiceGrosAmount = invoiceDoc.doubleValue( "InvoiceTotal" );

                        // and put net an total into the map
                        double[] array = new double[2];

                        array[0] = invoiceGrosAmount;
                        array[1] = invoiceGrosAmount - invoiceNetAmount;
                        invoiceMap.put( scc, array );
                     }
                  } // if
               }
               catch (AccessException ex) {
                  // ignore
               }
               catch (DatastoreException ex) {
                  application.log( ex );
               }

               // and add the "fake" TRAVEL_COST related key
               String                   dataKey2 = TRAVEL_COST;
               SimpleCompoundComparable scc2     = new SimpleCompoundComparable( invoiceKey, dataKey2 );
               double[]                 array2 = new double[2];

               // if the key already exists, add to the existing values
               if (invoiceMap.containsKey( scc2 )) {
                  array2 = (double[]) invoiceMap.get( scc2 );
               }

               // and put net an total into the map
               array2[0] += lineDoc.doubleValue( "AmountExternal" );
               invoiceMap.put( scc2, array2 );
            }
         } // for -> all invoice lines for travels and drives
      } // if -> are there any employees ?

      // The map is sorted, so evaluate and fillReportDocuments see the entries in compound-key
      // order.
      return invoiceMap;
   }


   /**
    * Decides whether an invoice line counts as travel cost. A Travel or Drive source always does,
    * and a Receipt source only when its Cost value is in the TravelCost customization list. Lines
    * without a Source, and all other source types, do not.
    */
   protected boolean isTravelCostData( Document invoiceLine ) {
      boolean isTravelCostData = false;

      if (!invoiceLine.getValue( "Source" ).isNull()) {
         DocumentLink link = invoiceLine.documentLinkValue( "Source" );

         link.setAccessControl( false );
         if (link.getType().equals( "Travel" ) || link.getType().equals( "Drive" )) {
            return true;
         } else if (link.getType().equals( "Receipt" )) {
            // or if receipt with specific cost
            Document        customizations  = projectile.getCustomization( "Projectile" );
            // The list defaults to empty, so without the customization no receipt qualifies.
            ValueList collection     = new ValueListImpl( application );

            if (customizations.hasValue( "TravelCost" )) {
               collection = customizations.collectionValue( "TravelCost" );
            }

            Document receiptDoc = null;

            try {
               receiptDoc = application.getDocument( link );
            }
            catch (AccessException ex) {
               // ignore
            }
            catch (DatastoreException ex) {
               application.log( ex );
            }
            // A receipt that cannot be read, or has no Cost, falls through to false.
            if ((receiptDoc != null) && !receiptDoc.getValue( "Cost" ).isNull()) {
               Value costValue = receiptDoc.getValue( "Cost" );

               if (collection.contains( costValue )) {
                  return true;
               }
            }
         } // if
      }

      return isTravelCostData;
   } // isTravelCostData()


   /**
    * Builds the line document template. It starts with InvoiceNumber and InvoiceGrosAmount, adds a
    * revenue column and a billed-days column per readable employee, and ends with TravelCosts and
    * VAT. It fills employeeColumnMap from each employee's Employee field to the column index as a
    * string.
    */
   public DocumentTemplate createTemplate( ValueList employees, Map employeeColumnMap, Application application ) {
      DocumentHelper dh = new DocumentHelper();

      // Field declarations are passed as text lines to DocumentHelper, which builds the initial
      // document from them.
      dh.put( "DocumentType=" + chartDocumentType );
      dh.put( "FieldName=InvoiceNumber IsKey=0 Type=STRING Descriptive=0 Caption=InvNumber" );
      dh.put( "FieldName=InvoiceGrosAmount IsKey=0 Type=FLOAT SubType=MONEY Descriptive=0" );

      Document document = dh.getDocument( application );

      // The column index is the employee's list position, so an employee that fails to load leaves
      // a gap. With three employees and the second unreadable, only columns 0 and 2 are created.
      for (int employeeIndex = 0; employeeIndex < employees.size(); employeeIndex++) {
         DocumentLink link = employees.get( employeeIndex ).documentLinkValue();

         link.setAccessControl( false );
         Document            employeeDoc = null;

         try {
            employeeDoc = application.getDocument( link );
         }
         catch (AccessException ex) {
            // ignore
         }
         catch (DatastoreException ex) {
            application.log( ex );
         }

         if (employeeDoc != null) {
            String employeeColumn1 = "EmployeeRevenue" + employeeIndex;
            String employeeColumn2 = "EmployeeBilledPd" + employeeIndex;

            // add the revenue column
            document.addValue( employeeColumn1, new Value( Value.TYPE_DOUBLE ), false );
            // Both employee columns are doubles with subtype MONEY.
            document.setProperty( employeeColumn1, "SubType", new Value( "MONEY" ) );
            // add the second one
            document.addValue( employeeColumn2, new Value( Value.TYPE_DOUBLE ), false );
            document.setProperty( employeeColumn2, "SubType", new Value( "MONEY" ) );
            // This key must equal the employee key later cut from EMPLOYEE data keys; otherwise
            // fillReportDocuments writes no values for the employee.
            employeeColumnMap.put( employeeDoc.stringValue( "Employee" ), "" + employeeIndex );
         }
      } // for

      // add fixed travel costs column
      document.addValue( "TravelCosts", new Value( Value.TYPE_DOUBLE ), false );
      document.setProperty( "TravelCosts", "SubType", new Value( "MONEY" ) );
      // enable VAT info on chart
      document.addValue( "VAT", new Value( Value.TYPE_DOUBLE ), false );
      document.setProperty( "VAT", "SubType", new Value( "MONEY" ) );

      // The derived chart template is added to the session templates under "Default" and returned
      // to the caller.
      DocumentTemplate template = createChartTemplate( document );
      Templates.addSessionTemplate( application, "Default", template );

      return template;
   } // createTemplate()


   /**
    * Builds the productivity line. For each employee with a column, it divides the billed
    * person-days from the total line by the available days, which are estimated working time minus
    * vacation, both in days. The result, times 100, goes into that employee's revenue column.
    */
   protected Document calculateProductivity( Map employeeColumnMap, Document sumLine ) {
      // productivity = billed days / (estimated working days - vacation days)
      Document lineDoc = application.createDocument( chartDocumentType );

      // The localized caption goes into InvoiceNumber, which serves as the label column of every
      // line.
      lineDoc.setValue( "InvoiceNumber", application.getCaption( "Chart", "Productivity in %" ) );

      DateTime begin = parameters().dateTimeValue( "Start" );
      DateTime begin2 = parameters().dateTimeValue( "End" );
      ConfigDocument            config  = projectile.getConfig();

      // iterate over all employee / column pairs
      Iterator iterator = employeeColumnMap.keySet().iterator();

      while (iterator.hasNext()) {
         String employeeKey  = (String) iterator.next();
         String columnIndex  = (String) employeeColumnMap.get( employeeKey );
         DocumentLink employeeLink = new DocumentLink( "Default", "Employee", new Value( employeeKey ));

         employeeLink.setAccessControl( false );
         Document employeeDoc = null;

         try {
            employeeDoc = application.getDocument( employeeLink );
         }
         catch (AccessException ex) {
            // ignore
         }
         catch (DatastoreException ex) {
            application.log( ex );
         }
         if (employeeDoc != null) {
            // Hours per day follow the same Filiale calendar fallback as in fillReportDocuments,
            // so billed days and available days use the same divisor.
            double workingHoursDay = 8.0d;
            String   filiale          = null;
            Calendar calendarX        = null;

            if (!employeeDoc.getValue( "Filiale" ).isNull()) {
               filiale = employeeDoc.stringValue( "Filiale" );
            }

            calendarX = projectile.getCalendar( filiale );
            if (calendarX != null) {
               workingHoursDay = calendarX.getWorkingHoursDay();
            } else if (config != null) {
               filiale   = config.getFiliale();
               calendarX = projectile.getCalendar( filiale );
               if (calendarX != null) {
                  workingHoursDay = calendarX.getWorkingHoursDay();
               }
            }
            if (workingHoursDay == 0.0d) {
               workingHoursDay = 8.0d;
            }
            Employee empUtil = new Employee( employeeDoc );

            DateTime end2          = null;
            double  workTime      = 0;

            try {
               // The estimated working time is requested from Start up to a copy of End plus one
               // day, then converted from hours to days.
               end2 = new DateTime( begin2 );
               end2.add( java.util.Calendar.DAY_OF_YEAR, 1 );
               workTime = empUtil.getEstimatedWorkingTime( begin, end2, null, null ) / workingHoursDay;
            }
            catch (DatastoreException ex) {
               application.log( ex );
            }

            double vacationTime = 0.0d;
            Query  query        = new Query();

            query.setAccessControl( false );
            query.setDocumentType( "WorkingTime" );
            query.add( Query.exp( "Employee", "=", new Value( employeeLink ) ) );
            // Vacation is summed from the employee's WorkingTime records with Presence "Holyday"
            // dated within [Start, End]; access control is off on the query.
            query.add( Query.exp( "Presence", "=", new Value( "Holyday" ) ) );
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
            query.add( Query.exp( "Date", "<=", new Value( begin2 ) ) );

            CollectionDocument result = application.performQuery( query );

            for (int w = 0; w < result.getDocumentCount(); w++) {
               Document workingTime = result.getDocument( w );

               vacationTime += workingTime.doubleValue( "Duration" );
            }
            // Vacation hours are converted to days with the same hours-per-day divisor.
            vacationTime /= workingHoursDay;

            // reduce working time by vacation time
            workTime -= vacationTime;

            double billedTime   = sumLine.doubleValue( "EmployeeBilledPd" + columnIndex );
            double productivity = 0.0d;

            // For example, 15 billed days against 20 working days minus 2 vacation days gives 15 /
            // 18 * 100 = 83.3. When no days are available, the value stays 0.
            if (workTime > 0.0d) {
               productivity = ((billedTime / workTime)) * 100.0d;
            }
            // add the productivity
            lineDoc.setValue( "EmployeeRevenue" + columnIndex, productivity );
         } // if
      } // while

      return lineDoc;
   } // calculateProductivity()


   /**
    * Registers this chart with the chart registry
    */
   @Override
   public void registerChart() {
      // Registers the chart class under the AssessmentChart group with its perform name.
      ChartRegistry.registerChart( "AssessmentChart", "PerformInvoiceEmployeeAmountDistribution", getClass() );
   }


   public byte getType() {
      return ( 2 );
   }


   @Override
   public boolean isDesigneableReport() {
      return false;
   }


   @Override
   public void createSessionTemplates( Application application ) {
      // Registers a template with only the fixed columns, since no employees are known yet;
      // evaluate later builds the full template through createTemplate.
      createTemplate( new ValueList(), new HashMap(), application );
   }


   @Override
   public void createGlobalTemplates() {}


   @Override
   public DocumentTemplate[] createReportSamples() {
      DocumentTemplate samples[] = new DocumentTemplate[1];

      // Looks up the template registered under the chart type name.
      samples[0] = application.getTemplate( chartDocumentType );

      return samples;
   }
}
