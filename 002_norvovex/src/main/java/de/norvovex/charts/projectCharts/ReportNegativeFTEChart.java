/*
 * Builds a table report with one line per employee and one column per week, where each week cell
 * holds a status code (staffed, away, outside employment, free) shown as a solid colour. evaluate
 * picks the employees and calls createTemplate to lay out the week columns and collect their time
 * periods. It then calls fillReportDocuments, which turns employees and their planned jobs into
 * lines and keeps each employee's remaining free FTE per week. evaluate then captions the columns
 * and records the month of each week, and addExtraRows uses those months and the weekly free FTE
 * to add a month header row and a per-month free-FTE sum row. The instance maps carry this state
 * between the calls, so addExtraRows must run after fillReportDocuments and after the column loop
 * in evaluate.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.ExtraRow;
import com.cyteto.v20.report.ExtraRowPosition;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.MonthlyRateUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Report negative FTE chart.
 * 
 */
public class ReportNegativeFTEChart extends AbstractReportBasedChart 
{
   /**
    * Status codes written into the week cells, each paired with its colour; getValueBasedFormats
    * matches their string forms "1" to "4" to colour the cells.
    */
   private static final Value JOB = new Value (1); 
   private static final Color JOB_COLOR = new Color (255, 255, 255);
   private static final Value ABSENCE = new Value (2); 
   private static final Color ABSENCE_COLOR = new Color (177, 199, 213);
   private static final Value FIRED = new Value (3);
   private static final Color FIRED_COLOR = new Color (255, 255, 255);
   private static final Value FREE = new Value (4); 
   private static final Color FREE_COLOR = new Color (87, 125, 149);
   
   /**
    * Prefix of the week column names; the suffix is the zero-based index into the column dates
    * list, and evaluate parses it back out.
    */
   private static String PERIOD_COLUMN = "PeriodColumn_";
   
   private static final int columnsBefore = 2;
   private static final int columnsAfter = 1;

   /**
    * Maps a week column index to its month name; evaluate fills it and addExtraRows reads it to
    * group weeks into months.
    */
   private Map <Integer, String> monthColumns;
   
   /**
    * Maps an employee id to that employee's remaining free FTE, one slot per column date;
    * fillReportDocuments starts each slot at 1.0 and subtracts from it, and addExtraRows sums the
    * slots per month.
    */
   private Map <String, Double[]> weeklyLists;
   
   /**
    * Maps an employee id to that employee's merged report line, so an employee with several jobs
    * still yields one line.
    */
   private Map <String, Document> lines;
   

   /**
    * Document type of the report lines and of the template registered for them.
    */
   private static final String chartDocumentType = "ReportNegativeFTE";
   

   public ReportNegativeFTEChart () 
   {
      super ();
      monthColumns = new HashMap <Integer, String>();
      weeklyLists = new HashMap <String, Double[]>();
      lines = new HashMap <String, Document>();
   }


   /**
    * Passes the chart document type to the base class; both constructors create the three state
    * maps empty.
    */
   public ReportNegativeFTEChart (Application application) 
   {
      super (application, chartDocumentType);
      monthColumns = new HashMap <Integer, String>();
      weeklyLists = new HashMap <String, Double[]>();
      lines = new HashMap <String, Document>();
   }


   /**
    * Defines the line type with a job level field, an employee link, a hidden employee name, one
    * string column per period between begin and end, and a trailing Note column, then registers it
    * as the "Default" session template. As a side effect each period's TimePeriod is appended to
    * columnDates in column order, so index i of that list describes column PeriodColumn_i. If
    * begin or end is null, no period columns are added and columnDates is left unchanged.
    */
   public DocumentTemplate createTemplate (DateTime begin, DateTime end,
                                           String period, List columnDates, 
                                           String type, Application application)
   {
      DocumentHelper dh = new DocumentHelper ();

      dh.put ("DocumentType=" + chartDocumentType);
      dh.put ("FieldName=JobLevel IsKey=0 Type=STRING");
      dh.put ("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
      dh.put ("FieldName=EmployeeName IsKey=0 Type=STRING Visible=0");

      Document template = dh.getDocument (application);

      if (begin != null && end != null)     
      {
         DateTime rangeDate = new DateTime (begin);
         // The start is moved to a fixed weekday before the weekly columns are built.
         rangeDate.set (Calendar.DAY_OF_WEEK, Calendar.MONDAY); 
         int periodIndex = 0;
                                     
         // Each pass starts a period where the previous one ended, so the periods are contiguous
         // and together cover the range from the adjusted start up to end.
         while (rangeDate.compare (end) < 0) 
         {   
            String periodColumn1 = PERIOD_COLUMN + periodIndex;
            template.addValue (periodColumn1,
                               new Value (Value.TYPE_STRING), false);
            template.setProperty (periodColumn1, "Size", new Value (1));
            DateTime beginPeriod = new DateTime (rangeDate);
            // The step size and unit come from the period name; evaluate always passes "Weekly".
            rangeDate.add (CapacityChart.periodString2Constant (period),
                           CapacityChart.periodString2Factor (period));   
            DateTime endPeriod = new DateTime (rangeDate);
            columnDates.add (new TimePeriod (beginPeriod, endPeriod));   
            periodIndex++;
         }
      }

      template.addValue ("Note", new Value (Value.TYPE_STRING), false);
      
      DocumentTemplate docTemplate = createChartTemplate (template);

      Templates.addSessionTemplate (application, "Default", docTemplate);
      
      return docTemplate;
   
   }


   /**
    * Writes the report files into result. It returns false with a "No data found" message when no
    * employees or no lines are found. Otherwise it returns true, and any failure while generating
    * the report is logged and recorded by marking result invalid with the exception's message.
    */
   public boolean evaluate (Document parameters, ChartResult result) 
   {
      DateTime begin = null;
      DateTime end = null;

      if (! parameters.getValue ("Start").isNull())
      {
         begin = parameters.dateValue ("Start");
      }
   
      if (! parameters.getValue ("End").isNull())
      {
         end = parameters.dateValue ("End");
      }
  
      // Employees come from the cost centre selection in the parameters; when that returns null,
      // the query below supplies them instead.
      CollectionDocument units = CostCenterChart.getUnits ( application, parameters);

      CollectionDocument employees = CostCenterChart.getEmployees (application, 
                                                                   parameters, units, 
                                                                   true);

      if (employees == null)
      {
         // find all employees

         Query query = Query.create (false, "Employee");

         // Selects active employees whose employment overlaps the range: hired with no date or by
         // end, and fired with no date or on or after begin.
         query.add (Query.exp ("Active", "=", new Value (true)));

         query.add (Query.or (Query.exp ("DateHired", "=", new Value ("")), 
                              Query.exp ("DateHired", "<=", new Value (end)))); 

         query.add (Query.or (Query.exp ("DateFired", "=", new Value ("")), 
                              Query.exp ("DateFired", ">=", new Value (begin)))); 

         employees = application.performQuery (query);
      }

      if (employees.getDocumentCount() == 0)
      {
         result.setValid (false);
         result.setErrorMessage (new LocalizedString ("System", "No data found"));      
         return false;
      }  
      
      // createTemplate fills this with one TimePeriod per week column, in column order.
      List columnDates = new ArrayList ();

      String period = "Weekly";
      
      DocumentTemplate reportTemplate = 
                     createTemplate (begin, end, period, columnDates, chartDocumentType, application);
      
      ReportDefinition reportDefinition = new StandardReport (application, 
                                                              chartDocumentType, 
                                                              reportTemplate);

      CollectionDocument reportData = fillReportDocuments (employees, begin, 
                                                           end, columnDates);
                                                           
      if (reportData.getDocumentCount() > 0)
      {

         Document line = reportData.getDocument (0);
         
         // The report uses the template of the first line, or one built from that line when it has
         // none.
         DocumentTemplate template = line.getTemplate();
         
         if (template == null)
         {
            template = createChartTemplate (line);
         }
         
         reportDefinition.setTemplate (template);
         
         // Walks the report columns by position; the size check keeps the index inside the
         // definition when it has fewer columns than the template.
         for (int fieldIndex = 0; fieldIndex < reportTemplate.size(); fieldIndex++)
         {
            if (fieldIndex < reportDefinition.size())
            {
               ReportColumn rc = reportDefinition.get (fieldIndex);
               
               String fieldName = rc.getFieldName();
               
               if (fieldName.startsWith (PERIOD_COLUMN))
               {
                  // The period index is the column name's suffix, e.g. "PeriodColumn_12" gives 12,
                  // which selects both the column's TimePeriod and its monthColumns key.
                  int periodIndex = new Value ( fieldName.substring (PERIOD_COLUMN.length())).intValue();
                  
                  TimePeriod columnPeriod = (TimePeriod) columnDates.get (periodIndex);

                  String columnCaption = CapacityChart.getPeriodStatementString ( 
                                                                     period, 
                                                                     columnPeriod.getStart(),
                                                                     columnPeriod.getEnd(),
                                                                     application,
                                                                     false);
                  // Spaces become line breaks so the caption stacks inside the narrow week column.
                  columnCaption = columnCaption.replace (" ", "\n");

                  rc.setCaption (columnCaption);
                                           
                  rc.setValueBasedFormats (getValueBasedFormats());  
                  
                  // Records each week's month name under its index; addExtraRows later merges
                  // consecutive weeks with the same name into one month cell.
                  monthColumns.put ( periodIndex,
                       CapacityChart.getMonthName (columnPeriod.getStart(), application, true));               
               }
               else if (fieldName.equals ("Note"))
               {
                  rc.setColumnWidth (new Double(20));
               }
               else if (fieldName.equals ("JobLevel"))
               {
                  rc.setColumnWidth (new Double(9));
               }
               else 
               {
                  rc.setColumnWidth (new Double(10));
               }
            }
         }
   
         addExtraRows (reportDefinition);
                  
         // The output format comes from the Display parameter; a chart format is replaced by the
         // default, and an unknown name is logged and falls back to the default.
         OutputFormat format = OutputFormat.DEFAULT;
         
         try
         {
            if (! parameters.getValue ("Display").isNull())
            {
               format = OutputFormat.forName (parameters.stringValue ("Display"));             
               
               if (format == OutputFormat.CHART)
               {
                  format = OutputFormat.DEFAULT;
               }
            }
         }
         catch (ClassNotFoundException ex)
         {
            application.log (ex);
            format = OutputFormat.DEFAULT;
         }
         
         // Files are written into the first downloadable charts directory.
         String[] fileNames = application.getDownloadableDirectories ("./charts", 
                                                                      "$charts", true);
         String outputDirectory = fileNames[0];
         String urlBase = null;
         
         // The base URL for the report is the servlet URL when running as a servlet, otherwise the
         // ApplicationURL system property.
         if (application instanceof ServletApplication)
         {
            urlBase = ((ServletApplication) application).getServletURL();
         } 
         else
         {
            urlBase = "" + application.getSystemProperty ("ApplicationURL");
         }
   
         try
         {
            Report report = Report.createReport (reportDefinition, reportData,
                                                 format, urlBase, parameters);

            // The new footer is the parameter info sheet with the legend below it, followed by
            // whatever footer the report already had, which is flushed into the same stream before
            // it replaces the old one.
            TokenStream parameterInfo = new TokenStream ();

            SpreadSheet sheet = ChartUtils.createDefaultParameterInfo (this);

            addLegend (sheet, format);

            sheet.format (application, parameterInfo);
               
            Block reportFooter = report.getReportFooter();

            if (reportFooter != null)
            {
               reportFooter.evaluate (null).flush (parameterInfo);
            }
               
            report.setReportFooter (parameterInfo);
   
            // generate writes into the output directory, and the files it returns are added to the
            // result.
            result.addFiles (report.generate (outputDirectory));    
         }      
         catch (ParseException ex)
         {
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));      
         }         
         catch (ApplicationException ex)
         {
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));      
         }      
         catch (IOException ex)
         {
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));      
         }      
         catch (BaseException ex)
         {
            application.log (ex);
            result.setValid (false);
            result.setErrorMessage (new LocalizedString (null, ex.getMessage()));      
         }      
         
         return true;
      }
      else
      {
         result.setValid (false);
         result.setErrorMessage (new LocalizedString ("System", "No data found"));      
         return false;
      } 
   }      
      
  

   /**
    * Turns employees and their jobs into one line per employee, filling weeklyLists and lines as
    * it goes, and returns the lines sorted by job level, employee name and employee. Only jobs
    * whose planning dates overlap begin to end and that belong to one of the given employees are
    * loaded.
    */
   protected CollectionDocument fillReportDocuments (CollectionDocument employees,
                                                     DateTime begin, DateTime end,
                                                     List columnDates)
   {
      FiguresManager figuresManager = 
                         application.getComponentOfType (FiguresManager.class);

      SimpleFigureId createFigureId = new SimpleFigureId (ProjectileFigureType.NUMBER_EMPLOYEES,
                                                          ProjectileFigureSource.PLANNED,
                                                          "Job");
      FigureAgeDefinition ageDefinition = new FigureAgeDefinition (0.0); 

      CollectionDocument result = new CollectionDocument (application);

 
      CollectionDocument jobs = null;

      CollectionDocument documents = new CollectionDocument(application);

      // The working collection starts with all employees; for each job, the job is added and its
      // employee is removed when the collection holds it, so employees without jobs still get a
      // line from their own document.
      if(employees != null)
      {
         documents.add(employees,false);

         Query jobQuery = Query.create(false, "Job");

         jobQuery.add (Query.exp ("EndDatePlanning", ">=", new Value (begin)));
         jobQuery.add (Query.exp ("BeginDatePlanning", "<=", new Value (end)));
         
         Vector<DocumentLink> employeeVector = new Vector<DocumentLink>();

         for (int i = 0; i < employees.getDocumentCount(); i++)
         {
            employeeVector.addElement(employees.getDocumentLink(i));
         }   

         // Loads the overlapping jobs for all given employee links in one bulk query.
         jobs = projectile.bulkLoad (jobQuery,
                                    projectile.getQueryPackages("Employee", "=", employeeVector));
      }

      for(Document job : jobs)
      {
         documents.addDocument(job);
         
         Value jobEmployee =  job.getValue("Employee");

         if (documents.getCollection().contains(jobEmployee))
         {
            documents.removeDocument(jobEmployee.documentLinkValue());  
         }
      }


      for (Document document : documents)
      {

         // A job document gets its FTE from its overlap with each week; an employee document
         // without a job has FTE 0, so its weeks can only be free, away or outside employment.
         boolean isJob = document.getType().equals ("Job");

         Document employeeDoc = null;

         if (isJob)
         {
            try
            {
               // A failed link is logged, and the null check below then skips the document.
               employeeDoc = document.followLink ("Employee", false);
            }
            catch (Exception e)
            {
               application.log(e);
            }
         }
         else
         {
            employeeDoc = document;
         }

         if (employeeDoc == null)
         {
            continue;
         }



         Employee employee = new EmployeeDocument (employeeDoc);

         Document line = application.create (chartDocumentType);

         line.setValue ("Employee", new Value (employeeDoc));
         line.setValue ("EmployeeName", employeeDoc.stringValue ("Name"));
         line.setValue ("Note", employeeDoc.getValue ("Note"));

         line.setValue ("JobLevel", employeeDoc.getValue ("JobLevel"));

         DateTime dateHired = employeeDoc.dateValue ("DateHired");
         DateTime dateFired = employeeDoc.dateValue ("DateFired");

         // The free-FTE array is created once per employee and shared by all of that employee's
         // jobs, so each job's load is subtracted from the same weekly values.
         if (weeklyLists.get (employee.getId())==null)
         {     
            Double[] weekly = new Double[columnDates.size()]; 
            weeklyLists.put (employee.getId(), weekly);
         }    

         for (int periodIndex = 0; periodIndex < columnDates.size(); periodIndex++)
         {
            TimePeriod timePeriod = (TimePeriod) columnDates.get (periodIndex);

            double fte = 0;

            if (isJob)
            {
               // The job's overlap coefficient with this week is used as its FTE for the week.
               fte = MonthlyRateUtils.calculateOverlapCoefficient (document, 
                                                                   timePeriod.getStart(), 
                                                                   timePeriod.getEnd());
            }

            DateList <WorkingTime> absences = employee.findAbsences (timePeriod.getStart().getTime(), 
                                                                        timePeriod.getEnd().getTime());

            // An unset week starts with one full FTE of free capacity.
            if (weeklyLists.get (employee.getId())[periodIndex] == null)
            {
               weeklyLists.get (employee.getId())[periodIndex]= 1.0;
            }  

            // Weeks starting before the hire date, or ending after the fire date, are marked FIRED
            // and lose their free capacity.
            if (dateHired != null && dateHired.compare (timePeriod.getStart()) > 0)
            {
               line.setValue (PERIOD_COLUMN + periodIndex, FIRED);

               weeklyLists.get (employee.getId())[periodIndex]-= 1.0; 
            }
            else if (dateFired != null && dateFired.compare (timePeriod.getEnd()) < 0)
            {
               line.setValue (PERIOD_COLUMN + periodIndex, FIRED);

               weeklyLists.get (employee.getId())[periodIndex]-= 1.0; 
            }
            else if (fte > 0.25 && absences.size() < 3)
            {

               line.setValue (PERIOD_COLUMN + periodIndex, JOB);

               if (fte < 0.75)
               {
                  weeklyLists.get (employee.getId())[periodIndex]-= 0.5; 
               }
               else
               {
                  weeklyLists.get (employee.getId())[periodIndex]-= 1.0; 
               }           
            }
            else if (absences.size() < 3)
            {
               line.setValue (PERIOD_COLUMN + periodIndex, FREE); 
            }     
            else
            {
               line.setValue (PERIOD_COLUMN + periodIndex, ABSENCE); 
     
               weeklyLists.get (employee.getId())[periodIndex]-= 1.0; 

            }

            // Free capacity is kept from going negative; e.g. two full jobs give 1.0 - 1.0 - 1.0 =
            // -1.0, which is stored as 0.0.
            if (weeklyLists.get (employee.getId())[periodIndex] < 0.0)
            {
               weeklyLists.get (employee.getId())[periodIndex] = 0.0;     
            }
         }
         
         // The first line for an employee is kept, and lines from later jobs only fill week cells
         // that the kept line has as FREE with a status that is not FREE. Example: job A gives
         // JOB, FREE and job B gives FREE, JOB, so the kept line becomes JOB, JOB. Cells are
         // matched by field index, which relies on both lines having the same type.
         String key = employee.getId();

         Document existingLine = lines.get (key);
         
         if (existingLine == null)
         {
            lines.put (key, line);
         }
         else
         {
            for (int i = 0; i < line.size(); i++)
            {
               String fieldName = line.getField (i).getName();

               if (fieldName.startsWith (PERIOD_COLUMN) &&
                   J.equal (existingLine.getValue (i), FREE) && 
                   ! J.equal (line.getValue (i), FREE))
               {
                  existingLine.setValue (fieldName, line.getValue (i));
               }
            }
         }
      }

      // The key is job level plus employee name, then the employee, so two employees with the
      // same level and name keep a line each.
      SortedMap <SimpleCompoundComparable, Document> sortedLines = 
                     new TreeMap <SimpleCompoundComparable, Document>();

      for (Document line : lines.values()) 
      {
         SimpleCompoundComparable scc = new SimpleCompoundComparable();

         scc.add ( line.stringValue ("JobLevel"));

         scc.add ( line.stringValue ("EmployeeName"));

         scc.add ( line.stringValue ("Employee"));

         sortedLines.put (scc, line);
      }

      String jobLevelGroup = null;
  
      // Within each job level group only the first sorted line keeps its JobLevel; the later ones
      // are blanked so the level shows once per group.
      for (Document line : sortedLines.values()) 
      {
         if ( J.equal (line.stringValue ("JobLevel"), jobLevelGroup))
         {
            line.setValue ("JobLevel", new Value (Value.TYPE_STRING));
         }
         else
         {
            jobLevelGroup = line.stringValue ("JobLevel");
         }
    
         result.addDocument (line);
      }
      
      return result;
   }

   /**
    * Writes three legend entries below the sheet's last used row, two rows apart: a cell coloured
    * like its status in column 0 and the localized caption in column 2. FIRED has no entry.
    */
   private void addLegend (SpreadSheet sheet, OutputFormat format)
   {
      int row = sheet.getMaxY();

      String nbsp = "   ";

      Cell cell = new Cell (nbsp);

      cell.setProperty ("BGCOLOR", "#" + Value.toHex (JOB_COLOR));

      sheet.set (0, row + 2, cell);
      sheet.set (2, row + 2, new Cell (Loc.name ("Staffed").toString (application)));

      cell = new Cell (nbsp);

      cell.setProperty ("BGCOLOR", "#" + Value.toHex (ABSENCE_COLOR));

      sheet.set (0, row + 4, cell);
      sheet.set (2, row + 4, new Cell (Loc.name ("Away").toString (application)));

      cell = new Cell (nbsp);

      cell.setProperty ("BGCOLOR", "#" + Value.toHex (FREE_COLOR));

      sheet.set (0, row + 6, cell);
      sheet.set (2, row + 6, new Cell (Loc.name ("Free").toString (application)));

   }


   /**
    * Builds one equality format per status code, with the same colour for text and background, so
    * the code is hidden and the cell shows as a solid colour.
    */
   private ValueBasedFormatsImpl getValueBasedFormats()  
   {
      ValueBasedFormatsImpl formats = new ValueBasedFormatsImpl();

      ValueBasedFormat format = new ValueBasedFormatImpl();

      format.setValue ("1");
      format.setComparator (Comparator.Type.Equal);
      format.setForegroundColor (JOB_COLOR);
      format.setBackgroundColor (JOB_COLOR);


      formats.add (format);
      
      ValueBasedFormat format2 = new ValueBasedFormatImpl();

      format2.setValue ("2");
      format2.setComparator (Comparator.Type.Equal);
      format2.setForegroundColor (ABSENCE_COLOR);
      format2.setBackgroundColor (ABSENCE_COLOR);


      formats.add (format2);

      ValueBasedFormat format3 = new ValueBasedFormatImpl();

      format3.setValue ("3");
      format3.setComparator (Comparator.Type.Equal);
      format3.setForegroundColor (FIRED_COLOR);
      format3.setBackgroundColor (FIRED_COLOR);


      formats.add (format3);

      ValueBasedFormat format4 = new ValueBasedFormatImpl();

      format4.setValue ("4");
      format4.setComparator (Comparator.Type.Equal);
      format4.setForegroundColor (FREE_COLOR);
      format4.setBackgroundColor (FREE_COLOR);


      formats.add (format4);

      return formats;

   }

   /**
    * Adds a month row above the header and a free-FTE row below the footer. Both rows start with a
    * cell over the first two columns and end with an empty cell on the last column. Between those,
    * each run of consecutive weeks with the same month name gets one cell per row spanning those
    * weeks. This needs monthColumns and weeklyLists already filled, with monthColumns keyed 0 to
    * n-1.
    */
   private void addExtraRows(ReportDefinition reportDefinition) 
   { 

      ExtraRow rowMonth = reportDefinition.insertExtraRow (ExtraRowPosition.ABOVE_HEADER);

      ExtraRow rowSum = reportDefinition.insertExtraRow (ExtraRowPosition.BELOW_FOOTER);

      rowMonth.addCell (0, 2, "");
      
      rowSum.addCell (0, 2, application.getCaption ("Document", "FreeFTE"));

      String name;

      Map <String, Double> monthlySums = new HashMap <String, Double>();

      int count = 1;

      // For the last week monthColumns has no next entry, so nextName is null and the final month
      // is always closed.
      for (int i = 0; i < monthColumns.size(); i++)    
      {
         name = monthColumns.get (i);

         String nextName = monthColumns.get (i+1);

         // Adds this week's free capacity for every employee to that employee's running total for
         // the current month.
         for (String employee:weeklyLists.keySet())
         {
            Double employeeSum = (monthlySums.get (employee) != null) ? 
                                                  (monthlySums.get (employee)) : 0.0;
            employeeSum+= weeklyLists.get (employee)[i];
            monthlySums.put (employee, employeeSum);
         }

         if  (name.equals (nextName))
         {
            count++;
         }
         else
         {                                              
            // An employee adds 1 to the sum when the month's average free capacity is at least
            // 0.75, and 0.5 when it is above 0.25. Example: four weeks of 1.0, 1.0, 0.5 and 0.0
            // give 2.5 / 4 = 0.625, which adds 0.5.
            Double sum = 0.0;

            for (Double monthlySum:monthlySums.values())
            {
               if (monthlySum > 0.0 && monthlySum/count >= 0.75)
               {
                  sum++;  
               }
               else if (monthlySum > 0.0 && monthlySum/count > 0.25 )
               {
                  sum+= 0.5; 
               }
            }    

            // The cell starts at the month's first column, 2 + i - count + 1, and spans the
            // month's week count.
            rowMonth.addCell (2 + i - count + 1, count, name);  
            rowSum.addCell (2 + i - count + 1, count, sum.toString());
            name = nextName; 
            monthlySums.clear();
            count = 1; 
         }                
      }  
      
      // The last column is the Note column added by createTemplate.
      rowMonth.addCell (reportDefinition.size() - 1, 1, "");
      rowSum.addCell (reportDefinition.size() - 1, 1, "");

   } 
   
    
	/**
	 * Registers this class under the project chart category with its perform key.
	 */
	public void registerChart () 
	{
		ChartRegistry.registerChart ("ProjectChart", "PerformReportNegativeFTEChart",
                                    getClass());
	}


	public byte getType()
	{
      return 2;
	}


   /**
    * Offers the stored template of the chart document type as the only sample.
    */
   public DocumentTemplate[] createReportSamples()  
   {
      DocumentTemplate[] samples = new DocumentTemplate [1];

      samples[0] = application.getTemplate (chartDocumentType);
      
      return samples;
   }


   public boolean isDesigneableReport()   
   {
      return false;
   }


	/**
	 * Registers the "Default" session template for a range that begins and ends today; the
	 * collected column dates are not used.
	 */
	public void createSessionTemplates (Application application)
	{
      DateTime today = new DateTime();
   
      createTemplate (today, today, "Weekly", new ArrayList(), 
                      chartDocumentType, application); 
	}


	public void createGlobalTemplates()  
	{
	}

}
