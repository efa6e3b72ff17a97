/*
 * Builds a per-employee report of booked times split by funding sponsor for an optional date
 * range, delivered as one compound report. evaluate reads Start, End and Display from the config,
 * then takes the employees from a chart input filter or, failing that, from time bits booked on
 * top projects that have a sponsor. fillReportDocuments turns each employee's time bits and
 * absences into month-grouped lines. Each employee's lines become one report, with a header from
 * createHeader and a footer of sponsor sums from createFooter, and all reports are generated
 * together into the downloadable charts directory.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.employeeCharts.MonthlyHolidayFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.WorkingTimeType;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Index p is shared by the employee collection and the report data array throughout evaluate, so
 * both must keep the same order and length.
 */
public class ReportSponsorTimesAssignment extends AbstractReportBasedChart
{

   /**
    * Serves as the report definition key, the document type of every generated line, the session
    * template name and the caption key for the header title.
    */
   private static final String chartDocumentType = "ReportSponsorTimesAssignment";
   /**
    * The four sponsor constants are compared with the trimmed Sponsor value of each line in
    * createFooter, and they also serve as the text of the first four footer rows.
    */
   private static final String SPONSOR_EU = "EU";
   private static final String SPONSOR_LAND = "Land NÖ";
   private static final String SPONSOR_FFG = "FFG";
   private static final String SPONSOR_KCENTER = "kZentren";



   /**
    * Does no work of its own.
    */
   public ReportSponsorTimesAssignment()
   {
   }



   /**
    * Registers the line template right away, so fillReportDocuments can create documents of
    * chartDocumentType and evaluate can find their template.
    */
   public ReportSponsorTimesAssignment( Application application )
   {
      super( application, chartDocumentType );

      // Create the session templates for this report
      createSessionTemplates( application );
   }



   /**
    * Returns false only when the employee collection is empty. When report generation fails with a
    * parse, application or IO error, the result is marked invalid but the method still returns
    * true.
    */
   public boolean evaluate( Document config, ChartResult result )
         throws DataNotFoundException
   {

      //Evaluate the input parameters
      DateTime begin = null;
      DateTime end = null;

      // Both bounds are optional, and a null bound leaves that side of the date range open in the
      // queries of fillReportDocuments.
      if( !config.getValue( "Start" ).isNull() )
      {
         begin = config.dateValue( "Start" );
      }

      if( !config.getValue( "End" ).isNull() )
      {
         end = config.dateValue( "End" );
      }

      //Filter the source data by the given selection
      ChartInputDataFilter filter = 
          new ChartInputDataFilter
          (
           application, 
           new MonthlyHolidayFilter(application), 
           application.fullname( "./config/charts/EmployeeChart.xml" )
          );
      
      // The false argument is passed through unchanged, and the Employee entry of the returned
      // map, if present, fixes which employees are reported.
      Map<String,CollectionDocument> data = filter.getSourceData( config, false );

      CollectionDocument employees= data.get("Employee");

      // Without a filtered employee set, the employees are found through sponsored time bits in
      // the date range instead.
      if( employees == null )
      {
          employees = findSponsoredEmployees(begin,end);
      }

      // Get the data for the report
      CollectionDocument[] reportData = fillReportDocuments( employees, begin, end );

      // Create the report definitions
      int max = reportData.length;
      ReportDefinition[] reportDefinition = new ReportDefinition[max];
      // max comes from fillReportDocuments, which returns one collection per employee, so zero
      // here means there were no employees at all.
      if( max > 0 )
      {
         for( int i = 0 ; i < max ; i++ )
         {
            // Each report gets its own definition so that the title and template can be set per
            // report.
            reportDefinition[i] = getReportDefinition( chartDocumentType, config );
            reportDefinition[i].setTitle( "" );

            // Only a report with lines receives a template, taken from its first line, or derived
            // from that line when the line has none. An employee without jobs yields an empty
            // collection and keeps the definition's own template.
            if( reportData[i].getDocumentCount() > 0 )
            {
               Document line = reportData[i].getDocument( 0 );
               DocumentTemplate template = line.getTemplate();
               if( template == null )
               {
                  template = createChartTemplate( line );
               }
               reportDefinition[i].setTemplate( template );
            }
         }

         // Get the output format
         OutputFormat format = OutputFormat.DEFAULT;
         try
         {
            if( !config.getValue( "Display" ).isNull() )
            {
               // Any named format other than CHART is used as is. An unknown name raises
               // ClassNotFoundException and falls back to DEFAULT.
               format = OutputFormat.forName( config.stringValue( "Display" ) );

               // Charts are not available
               if( format == OutputFormat.CHART )
               {
                  format = OutputFormat.DEFAULT;
               }
            }
         }
         catch( ClassNotFoundException ex )
         {
            application.log( ex );
            format = OutputFormat.DEFAULT;
         }

         // Get the output directory
         String[] fileNames =
            application.getDownloadableDirectories( "./charts", "$charts", true );
         // Only the first directory returned is used for output.
         String outputDirectory = fileNames[0];

         String urlBase = null;
         if( application instanceof ServletApplication )
         {
            urlBase = ( (ServletApplication)application ).getServletURL();
         }
         else
         {
            // Concatenating with an empty string turns the property into a String whatever its
            // type.
            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
         }

         // Create the CompoundReport containing all the single report and generate it
         try
         {
            CompoundReport compoundReport = new CompoundReport( "" );
            // One page per report is requested only when the flag is present and true.
            compoundReport.setSinglePagePerReport(
               config.hasValue( "SinglePagePerReport" ) && config.booleanValue( "SinglePagePerReport" ) );
            try
            {
               for( int p = 0 ; p < max ; p++ )
               {
                  FormatingReport report = (FormatingReport)Report.createReport( reportDefinition[p],
                        reportData[p], format, urlBase, config );

                  compoundReport.add( report, true );

                  // Add a header for each chart
                  TokenStream header = createHeader( employees.getDocument( p ), begin, end );
                  Block reportHeader = report.getReportHeader();
                  if( reportHeader != null )
                  {
                     // A header block already defined in the report definition is evaluated and
                     // appended after the generated employee header, so both appear. The combined
                     // stream then replaces the header.
                     reportHeader.evaluate( null ).flush( header );
                  }
                  report.setReportHeader( header );

                  // Add a footer
                  TokenStream footer = createFooter( reportData[p] );
                  Block reportFooter = report.getReportFooter();
                  if( reportFooter != null )
                  {
                     reportFooter.evaluate( null ).flush( footer );
                  }
                  report.setReportFooter( footer );
               }

               // Add parameter information to the compound report
               TokenStream parameterInfo = new TokenStream();
               // The chart's parameter summary is placed ahead of any footer block the compound
               // report already has, mirroring how the per-report headers are merged.
               ChartUtils.createDefaultParameterInfo( this )
                  .format( application, parameterInfo );

               // Add a footer
               Block reportFooter = compoundReport.getReportFooter();
               if( reportFooter != null )
               {
                  reportFooter.evaluate( null ).flush( parameterInfo );
               }
               compoundReport.setReportFooter( parameterInfo );
            }
            catch( BaseException ex )
            {
               // A formatting failure stops adding further reports, but the reports already added
               // are still generated below.
               application.log( ex );
            }

            // Generate the report in the appropriate format
            result.addFiles( compoundReport.generate( outputDirectory ) );
         }
         catch( ParseException ex )
         {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }
         catch( ApplicationException ex )
         {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }
         catch( IOException ex )
         {
            application.log( ex );
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
         }
      }
      else
      {
         result.setValid( false );
         result.setErrorMessage( new LocalizedString( "System", "No data found" ) );

         return false;
      }

      return true;
   }



   /**
    * Produces an array with one collection per employee, in the same order as the input. For each
    * employee that has jobs, it adds grouped time-bit lines first and absence lines after them. An
    * employee without jobs keeps an empty collection and gets no absence lines either.
    */
   protected CollectionDocument[] fillReportDocuments( CollectionDocument employees, DateTime begin,
         DateTime end ) throws DataNotFoundException
   {
      int max = employees.getDocumentCount();
      // An empty input returns an empty array, which makes evaluate report no data.
      if( max == 0 )
      {
         CollectionDocument[] result = new CollectionDocument[0];

         return result;
      }

      // Cached job information, keyed by job
      //
      Map<String,Value> employeeJobMap = new HashMap<String,Value>();
      // The four caches share the job key and are filled in the first pass over the time bits.
      // employeeJobMap gets an entry for every job seen, even when resolving the job failed, while
      // the other three are filled only when the matching link and document were found.
      Map<String,Value> projectJobMap = new HashMap<String,Value>();
      Map<String,Value> innerOrderJobMap = new HashMap<String,Value>();
      Map<String,Value> sponsorJobMap = new HashMap<String,Value>();

      CollectionDocument[] result = new CollectionDocument[max];


      for( int p = 0 ; p < employees.getDocumentCount() ; p++ )
      {
         Document employee = employees.getDocument( p );
         result[p] = new CollectionDocument( application );

         CollectionDocument lines = new CollectionDocument( application );

         // Try to find all jobs for this employee. If no job is found, we don't bother to look for time bits.
         Query query = Query.create( false, "Job" );
         // Jobs are matched by a link to the employee document.
         query.add( "Employee", "=", new Value( employee.createDocumentLink() ) );

         CollectionDocument jobs = application.performQuery( query );

         if( jobs != null && jobs.getDocumentCount() > 0 )
         {
            Vector<DocumentLink> jobVector = new Vector<DocumentLink>();
            for( int i = 0 ; i < jobs.getDocumentCount() ; i++ )
            {
               // Remember the document link, because, we will need to query the time bits for those jobs
               //
               jobVector.addElement( jobs.getDocumentLink( i ) );
            }

            // The query selects time bits with positive time within the optional date bounds,
            // sorted by date.
            Query ttQuery = Query.create( false, DocumentType.TIME_BIT );
            if( begin != null )
            {
               ttQuery.add( "Date", ">=", new Value( begin ) );
            }
            if( end != null )
            {
               ttQuery.add( "Date", "<=", new Value( end ) );
            }
            ttQuery.add( "Time", ">", new Value( 0.0 ) );  // Ignore zero time_bits
            ttQuery.sort( "Date", true );

            // Only query these fields
            //
            ttQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Id" ) );
            ttQuery.setSpecialProperty( "SQL_FieldRequired_2", new Value( "Job" ) );
            ttQuery.setSpecialProperty( "SQL_FieldRequired_3", new Value( "Date" ) );
            ttQuery.setSpecialProperty( "SQL_FieldRequired_4", new Value( "Time" ) );
            ttQuery.setSpecialProperty( "SQL_FieldRequired_5", new Value( "Note" ) );

            // Load the time bits of all jobs of this employee
            //
            CollectionDocument tts =
               projectile.bulkLoad( ttQuery, projectile.getQueryPackages( "Job", "=", jobVector ) );

            // Remember the employee for each job
            //
            for( Document timeBit : tts )
            {
               DocumentLink jobLink = timeBit.documentLinkValue( "Job" );
               jobLink.setAccessControl( false );
               
               // The first key of the job link identifies the job in every cache and in the
               // grouping key.
               String jobKey = Links.getFirstKey( application, jobLink );

               Value employeeValue = new Value( Value.TYPE_DOCUMENT_LINK );

               // Each job is resolved once, and later time bits of the same job reuse the cached
               // employee value.
               if( employeeJobMap.containsKey( jobKey ) )
               {
                  employeeValue = employeeJobMap.get( jobKey );
               }
               else
               {
                  try
                  {
                     // Get the job belonging to the time bit
                     Document jobDoc = application.getDocument( jobLink );
                     if( jobDoc != null )
                     {
                        // The employee link from the job replaces the empty placeholder link, and
                        // access control on it is switched off.
                        employeeValue = jobDoc.getValue( "Employee" );

                        DocumentLink employeeLink = employeeValue.documentLinkValue();
                        employeeLink.setAccessControl( false );

                        // Extract inner order of associated project
                        if( !jobDoc.getValue( "Project" ).isNull() )
                        {
                           try
                           {
                              Value projectValue = jobDoc.getValue( "Project" );
                              projectJobMap.put(jobKey,projectValue);

                              DocumentLink pl = projectValue.documentLinkValue();
                              pl.setAccessControl( false );

                              Document projectDoc = application.getDocument( pl );
                              if( projectDoc != null )
                              {
                                 // InnerOrderId2 of the job's project is cached and later stored
                                 // in the line field InnerOrderId.
                                 Value innerOrder = projectDoc.getValue( "InnerOrderId2" );
                                 innerOrderJobMap.put( jobKey, innerOrder );
                              }
                           }
                           catch( Exception ex )
                           {
                              application.log( ex );
                           }
                        }

                        // Extract sponsor info
                        if( ! jobDoc.getValue("TopProject").isNull() )
                        {
                            try
                            {
                                Value topProjectValue = jobDoc.getValue("TopProject");
                                
                                DocumentLink pl = topProjectValue.documentLinkValue();
                                pl.setAccessControl(false);
                                
                                Document topProjectDoc = application.getDocument(pl);
                                if( topProjectDoc != null )
                                {
                                    // The sponsor comes from the job's top project, not from its
                                    // direct project. An exception here is logged without
                                    // affecting the employee or project values already cached.
                                    Value sponsor = topProjectDoc.getValue("Sponsor");
                                    sponsorJobMap.put(jobKey,sponsor);
                                }
                            }
                            catch (Exception ex)
                            {
                                application.log(ex);
                            }
                        }
                     }
                  }
                  catch( Exception ex )
                  {
                     application.log( ex );
                  }

                  // The cache entry is written even after a failure, so a job whose document could
                  // not be read is not looked up again, and its time bits keep an empty employee
                  // link.
                  employeeJobMap.put( jobKey, employeeValue );
               }  // if
            }  // for

            // Create a single line per month, job and note
            //
            SortedMap<SimpleCompoundComparable,Document> groupTimesMap = new TreeMap<SimpleCompoundComparable,Document>();
            for( Document timeBit : tts )
            {
               // Get job and date
               //
               DateTime date = timeBit.dateValue( "Date" );
               DocumentLink jobLink = timeBit.documentLinkValue( "Job" );
               jobLink.setAccessControl( false );
               
               String jobKey = Links.getFirstKey( application, jobLink );
               // The month string is "MM.YYYY", so all bits of one calendar month fall into the
               // same group.
               String month = format(date);

               // A missing note counts as an empty string, so bits without a note group together.
               String note = "";
               if( !timeBit.getValue( "Note" ).isNull() )
               {
                  note = timeBit.stringValue( "Note" );
               }

               // Get employee for job
               Value employeeValue = new Value( Value.TYPE_DOCUMENT_LINK );
               Value projectValue = new Value( Value.TYPE_DOCUMENT_LINK );
               Value innerOrder = new Value("");
               Value sponsor = new Value("");

               // If the job was never cached, the line keeps an empty employee link, an empty
               // project link and empty strings for the inner order and sponsor.
               if( employeeJobMap.containsKey( jobKey ) )
               {
                  employeeValue = employeeJobMap.get( jobKey );
                  projectValue = projectJobMap.get( jobKey );
                  innerOrder = innerOrderJobMap.get( jobKey );
                  sponsor = sponsorJobMap.get( jobKey );
               }

               // See, if that sum was already calculated...
               Document line = application.create( chartDocumentType );

               SimpleCompoundComparable scc = new SimpleCompoundComparable( month, jobKey, note );
               if( groupTimesMap.containsKey(scc) )
               {
                  line = groupTimesMap.get(scc);
               }
               else
               {
                  line.setValue( "Employee", employeeValue );
                  line.setValue( "Job", jobLink );
                  line.setValue( "Project", projectValue );
                  line.setValue( "InnerOrderId", innerOrder );
                  line.setValue( "Month", month );
                  line.setValue( "Note", note );
                  line.setValue( "Sponsor", sponsor );
               }
               // The bit's time is added to the line's running Time, and the line is stored again
               // under its key.
               line.setValue( "Time", line.doubleValue( "Time" ) + timeBit.doubleValue( "Time" ) );
               groupTimesMap.put(scc, line);
            }
            // Get the lines from the map.
            //
            Iterator<SimpleCompoundComparable> iter = groupTimesMap.keySet().iterator();
            while( iter.hasNext() )
            {
               SimpleCompoundComparable scc = iter.next();
               Document line = groupTimesMap.get(scc);
               lines.addDocument( line );
            }

            // Find any absence times and convert them to lines
            //
            Query wtQuery = Query.create( false, "WorkingTime" );
            if( begin != null )
            {
               wtQuery.add( "Date", ">=", new Value( begin ) );
            }
            if( end != null )
            {
               wtQuery.add( "Date", "<=", new Value( end ) );
            }
            wtQuery.add( "Employee", "=", new Value( employee.createDocumentLink() ) );
            wtQuery.add( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString() ) ); // All absences
            wtQuery.add( "Duration", ">", new Value( 0.0 ) );  // Ignore zero time_bits
            wtQuery.sort( "Date", true );

            // Group the absence times into one line per month and presence type
            //
            SortedMap<SimpleCompoundComparable,Document> employeeAbsenceMap = new TreeMap<SimpleCompoundComparable,Document>();

            CollectionDocument absences = application.performQuery( wtQuery );
            for (Document wtDoc : absences) {
               DateTime date = wtDoc.dateValue("Date");
               String month = format(date);
               String presence = wtDoc.stringValue("Presence");

               // Absences are grouped by month and presence type, for example all entries of one
               // absence type in the same month summed into one line.
               SimpleCompoundComparable scc = new SimpleCompoundComparable(month, presence);

               // See, if that sum was already calculated...
               Document line = application.create( chartDocumentType );

               if( employeeAbsenceMap.containsKey(scc) )
               {
                  line = employeeAbsenceMap.get(scc);
               }
               else
               {
                  line.setValue( "Employee", wtDoc.getValue( "Employee" ) );
                  line.setValue( "Month", month );
                  // The localized presence name serves as the line's note. Project and Sponsor
                  // stay unset, which makes createFooter count these lines as absence.
                  line.setValue( "Note", wtDoc.getLocalizedValue( "Presence" ) );
               }

               line.setValue( "Time", line.doubleValue( "Time" ) + wtDoc.doubleValue( "Duration" ) );
               employeeAbsenceMap.put(scc, line);
               
               
            }
            // Add the absence lines to the complete list
            //
            Iterator<SimpleCompoundComparable> iter2 = employeeAbsenceMap.keySet().iterator();
            while( iter2.hasNext() )
            {
               SimpleCompoundComparable scc = iter2.next();
               Document line = employeeAbsenceMap.get(scc);
               lines.addDocument( line );
            }

            // This replaces the empty collection created at the start of the loop body for this
            // employee.
            result[p] = lines;
         }  // if
      }  // for



      return result;
   }



   /**
    * Builds a two-column table. Each row is a bold caption cell followed by its value: the title
    * row, the employee, the time frame and the generating user with the current time, then a
    * closing blank row. A formatting error is logged and the stream written so far is returned.
    */
   public TokenStream createHeader( Document employee, DateTime begin, DateTime end )
   {
      TokenStream stream = new TokenStream();

      Table headerInfo = new Table( 2 );
      try
      {
         stream.write( headerInfo );

         // Title line
         SimpleCell cell = new SimpleCell( application.getCaption( "Document", chartDocumentType ) );
         cell.setBold( true );
         cell.setFontSize( 14 );
         stream.write( cell );
         cell = new SimpleCell( "" );
         cell.setBold( true );
         stream.write( cell );

         // Employee
         cell = new SimpleCell( application.getCaption( "Document", "Employee" ) + ":" );
         cell.setBold( true );
         stream.write( cell );
         // The caption is built from Name, FirstName and PersonalNumber, each added only if
         // present. The first unit's display name follows, for example "Name FirstName / number /
         // unit".
         String caption = "";
         if( !employee.getValue( "Name" ).isNull() )
         {
            caption += employee.stringValue( "Name" );
         }
         if( !employee.getValue( "FirstName" ).isNull() )
         {
            caption += " " + employee.stringValue( "FirstName" );
         }
         if( !employee.getValue( "PersonalNumber" ).isNull() )
         {
            caption += " / " + employee.stringValue( "PersonalNumber" );
         }

         ValueList units = employee.collectionValue( "Unit" );
         // Only the first unit is shown. If that unit fails to load, the error is logged and the
         // caption keeps the parts built so far.
         if( units.size() > 0 )
         {
            Value u0 = units.get( 0 );
            try
            {
               DocumentLink ul = u0.documentLinkValue();
               ul.setAccessControl( false );

               Document unitDoc = application.getDocument( ul );
               if( unitDoc != null )
               {
                  caption += " / " + unitDoc.getDisplayName( false );
               }
            }
            catch( Exception ex )
            {
               application.log( ex );
            }
         }
         cell = new SimpleCell( caption );
         stream.write( cell );

         // Time frame
         cell = new SimpleCell( application.getCaption( "Document", "TimeFrame" ) + ":" );
         cell.setBold( true );
         stream.write( cell );
         // An empty start or end date leaves its side of the time frame blank.
         cell = new SimpleCell( ( begin != null ? format( begin ) : "" ) + " - " +
            ( end != null ? format( end ) : "" ) );
         stream.write( cell );

         // Generated by
         cell = new SimpleCell( application.getCaption( "Document", "Generated by" ) + ":" );
         cell.setBold( true );
         stream.write( cell );
         // Records the current user's display name and the application's local time at the moment
         // the header is built.
         cell = new SimpleCell( projectile.getUser().getDisplayName( false ) +
            ", " + application.getLocalTime().now().getDateTimeString() );
         stream.write( cell );

         cell = new SimpleCell( "" );
         stream.write( cell );
         cell = new SimpleCell( "" );
         stream.write( cell );

         stream.close( headerInfo );
      }
      catch( FormatterException ex )
      {
         application.log( ex );
      }

      return stream;
   }



   /**
    * Builds a three-column table of percentage, hours and label. Blank rows come before and after
    * nine summary rows computed from the given lines.
    */
   public TokenStream createFooter( CollectionDocument data )
   {
      TokenStream stream = new TokenStream();

      Table headerInfo = new Table( 3 );
      try
      {
         stream.write( headerInfo );

         // Times
         //
         SimpleCell cell = new SimpleCell( "" );
         stream.write( cell );
         cell = new SimpleCell( "" );
         stream.write( cell );
         cell = new SimpleCell( "" );
         stream.write( cell );

         double totalTime = 0d;
         double sumEU = 0d;
         double sumLand = 0d;
         double sumFFG = 0d;
         double sumkCenter = 0d;
         double sumAbsence = 0d;
         double sumMisc = 0d;
         // Each line is classified once. A present Sponsor adds the time to the matching sponsor
         // sum, and a sponsor matching none of the four constants is counted only in the total.
         // Without a Sponsor, a line that has a Project counts as misc, and one without a Project
         // counts as absence.
         for (Document line : data) {
            double time = line.doubleValue( "Time" );
            totalTime += time;

            if( ! line.getValue("Sponsor").isNull() )
            {
                String sponsor = line.stringValue("Sponsor").trim();
                
                if( sponsor.equals(SPONSOR_EU)  )
                {
                    sumEU += time;
                }
                else if( sponsor.equals(SPONSOR_LAND)  )
                {
                    sumLand += time;
                }
                else if( sponsor.equals(SPONSOR_FFG)  )
                {
                    sumFFG += time;
                }
                else if( sponsor.equals(SPONSOR_KCENTER)  )
                {
                    sumkCenter += time;
                }
            }
            else
            {
              if( ! line.getValue("Project").isNull() )
              {
                  sumMisc += time;
              }
              else
              {
                  sumAbsence += time;
              }
            }
         }
         // Rows 0 to 5 show the four sponsor sums, absence and misc. Row 6 shows the total, row 7
         // repeats absence and row 8 shows the total minus absence. For example, with a total of
         // 120 and 20 hours of absence, row 8 shows 100.00.
         for( int l = 0 ; l < 9 ; l++ )
         {
            String field1 = "";
            String field2 = "";
            String field3 = "";
            double sum = 0d;

            boolean underline = false;

            if( l == 0 )
            {
               field2 = StringUtils.printPrecision( sumEU, 2 );
               field3 = SPONSOR_EU;
               sum = sumEU;
            }
            if( l == 1 )
            {
               field2 = StringUtils.printPrecision( sumLand, 2 );
               field3 = SPONSOR_LAND;
               sum = sumLand;
            }
            if( l == 2 )
            {
               field2 = StringUtils.printPrecision( sumFFG , 2);
               field3 = SPONSOR_FFG;
               sum = sumFFG;
            }
            if( l == 3 )
            {
               field2 = StringUtils.printPrecision( sumkCenter, 2 );
               field3 = SPONSOR_KCENTER;
               sum = sumkCenter;
            }
            if( l == 4 )
            {
               field2 = StringUtils.printPrecision( sumAbsence, 2 );
               field3 = application.getCaption( "Chart", "Absent time" );
               sum = sumAbsence;
            }
            if( l == 5 )
            {
                field2 = StringUtils.printPrecision( sumMisc, 2 );
                field3 = application.getCaption( "Chart", "Misc time" );
                sum = sumMisc;
                // The underline on row 5 sets the six category rows apart from the total. Row 7 is
                // underlined in the same way before the reduced total.
                underline = true;
            }
            if( l == 6 )
            {
               field2 = StringUtils.printPrecision( totalTime, 2 );
               field3 = application.getCaption( "Chart", "Total time" );
            }
            if( l == 7 )
            {
               field2 = StringUtils.printPrecision( sumAbsence, 2 );
               field3 = application.getCaption( "Chart", "Absent time" );
               underline = true;
            }
            if( l == 8 )
            {
               field2 = StringUtils.printPrecision( totalTime-sumAbsence, 2 );
               field3 = application.getCaption( "Chart", "Reduced time" );
            }

            // Only the category rows carry a percentage. For example, 30 EU hours of a 120-hour
            // total give 0.25, shown as "25.00%". A zero total shows "0.00%" instead of dividing
            // by zero.
            if( l < 6 )
            {
               double percent = 0d;
               if( totalTime != 0 )
               {
                  percent = sum / totalTime;
               }

               field1 = StringUtils.printPrecision( percent * 100, 2 ) + "%";
            }

            cell = new SimpleCell( field1 );
            // The first two columns use alignment code 3, and the label column keeps the default.
            cell.setAlign( (byte) 3 );
            cell.setBold( true );
            cell.setUnderline( underline );
            stream.write( cell );
            cell = new SimpleCell( field2 );
            cell.setAlign( (byte) 3 );
            cell.setBold( true );
            cell.setUnderline( underline );
            stream.write( cell );
            cell = new SimpleCell( field3 );
            cell.setBold( true );
            cell.setUnderline( underline );
            stream.write( cell );
         }


         cell = new SimpleCell( "" );
         stream.write( cell );
         cell = new SimpleCell( "" );
         stream.write( cell );
         cell = new SimpleCell( "" );
         stream.write( cell );

         stream.close( headerInfo );
      }
      catch( FormatterException ex )
      {
         application.log( ex );
      }

      return stream;
   }



   /**
    * Renders only the month and year as "MM.YYYY". Calendar.MONTH counts from 0, so a value of 2
    * becomes month 3, padded to "03".
    */
   private String format( DateTime date )
   {
      String format = "";

      int month = date.get( Calendar.MONTH ) + 1;
      String filler = "";
      if( month < 10 )
      {
         filler = "0";
      }

      format += filler + month + "." + date.get( Calendar.YEAR );

      return format;
   }

   /**
    * Finds the employees who booked positive time on jobs whose top project has a non-empty
    * Sponsor within the date range, excluding employees with status Resource or Abstract. Only the
    * Id and Job fields of the time bits are requested.
    */
   CollectionDocument findSponsoredEmployees(DateTime begin, DateTime end)
   {
      CollectionDocument employees = new CollectionDocument(application);
      
      Query query = Query.create(false,DocumentType.TIME_BIT);
      
      query.add(DocumentType.TIME_BIT + ".Job", "->", "Job");
      query.add("Job.TopProject", "->", "Project");
      query.add("Project.Sponsor", "!=", new Value( "" ) );
      query.add("Date", ">=", new Value( begin ) );
      query.add("Date", "<=", new Value( end ) );
      query.add("Time", ">", new Value( 0.0 ) );
      query.add("Job.Employee", "->", "Employee");
      query.add("Employee.Status", "!=", new Value("Resource"));
      query.add("Employee.Status", "!=", new Value("Abstract"));

      query.setSpecialProperty("SQL_FieldRequired_1", new Value("Id"));
      query.setSpecialProperty("SQL_FieldRequired_2", new Value("Job"));
      
      // Holds job keys already handled, so each job's employee is looked up only once, however
      // many time bits point to it.
      Set<String> collisionMap = new HashSet<String>();
      
      CollectionDocument sponsoredTimes = application.perform(query);
      for( Document timeBit : sponsoredTimes )
      {
          DocumentLink jobLink = timeBit.documentLinkValue("Job");
          
          try
          {
            String jobKey = Links.getFirstKey(application,jobLink);
            if( ! collisionMap.contains(jobKey) )
            {
              collisionMap.add(jobKey);    
              jobLink.setAccessControl(false);

              // Any failure while reading a job or its employee is ignored, and that job
              // contributes no employee.
              Document jobdDoc = application.getDocument(jobLink);
              if( jobdDoc != null )
              {
                  Document employeeDoc = jobdDoc.followLink("Employee", false);
                  if( employeeDoc != null )
                  {
                    employees.addDocument(employeeDoc,(byte)1);
                  }
              }
            }
          }
          catch(Exception ex)
          {
          }
      }
      
      // Sort by name
      Sorting sort = new Sorting();
      // Employees are sorted by Name, then FirstName, both ascending. This order becomes the
      // report order in evaluate.
      sort.sort("Name", true);
      sort.sort("FirstName", true);
      
      employees.sort( sort.getComparator(application) );

      return employees;
   }



   @Override
   public void registerChart()
   {
      // Registers this class under the ProjectChart group with its perform key.
      ChartRegistry.registerChart( "ProjectChart", "PerformReportSponsorTimesAssignment", this.getClass() );
   }



   public byte getType()
   {
      return 2;
   }



   @Override
   public DocumentTemplate[] createReportSamples()
   {
      DocumentTemplate[] samples = new DocumentTemplate[1];
      // The single sample is the session template created by createSessionTemplates.
      samples[0] = application.getTemplate( chartDocumentType );

      return samples;
   }



   @Override
   public boolean isDesigneableReport()
   {
      return true;
   }



   @Override
   public void createSessionTemplates( Application application )
   {
      // Create the template from the template value, if it doesn't exist already
      if( application.getTemplate( chartDocumentType ) == null )
      {
         try
         {
            DocumentHelper dh = new DocumentHelper();
            dh.put( "DocumentType=" + chartDocumentType );

            // The fields declared here must match the values fillReportDocuments sets on each
            // line, and the Sponsor and Project fields must match what createFooter reads.
            dh.put( "FieldName=Month IsKey=0 Type=STRING Descriptive=0 ");
            dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Employee" );
            dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Project" );
            dh.put( "FieldName=Job IsKey=0 Type=DOCUMENT_LINK Descriptive=0 AllowedDocumentType=Job" );
            dh.put( "FieldName=InnerOrderId IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Note IsKey=0 Type=STRING Descriptive=0" );
            dh.put( "FieldName=Time IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0" );
            dh.put( "FieldName=Sponsor IsKey=0 Type=STRING Descriptive=0" );

            Document template = dh.getDocument( application );
            // The template is registered as a session template under the name Default, after
            // conversion by createChartTemplate.
            Templates.addSessionTemplate( application, "Default", createChartTemplate( template ) );
         }
         catch( DuplicateValueException ex )
         {
            application.log( ex );
         }
      }
   }



   /**
    * This chart adds no global templates.
    */
   @Override
   public void createGlobalTemplates()
   {
   }

}
