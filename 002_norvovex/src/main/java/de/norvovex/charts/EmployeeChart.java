/*
 * Builds a spreadsheet report of jobs grouped by employee. evaluate(parameters, result) loads the
 * Job collection through EmployeeChartFilter, or queries all jobs when the filter returns none,
 * and sorts it. It then passes each job to evaluate(Document, SpreadSheet), which writes one row
 * into a worksheet named after the employee's document link. writeToOne merges those worksheets,
 * ordered by sorting their links, into the "default" worksheet, and format renders only that one.
 * The requireEmployeeAccess flag is passed inverted to the access-control settings used when
 * loading data.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.util.StringList;

import de.norvovex.project.Job;
import de.norvovex.projectile.Projectile;

import java.util.Map;

/**
 * For each person a sheet is created  where there jobs are listed.
 * In this Chart you can select multiple {@link Job}s and employees.
 * 
 * <dl>
 * <dt>Note for {@link #customisation(SpreadSheet, Document, int)}:</dt>
 * <dd>Overwrite this method to add more columns to the list view. Otherwise only a quick
 * overview is created, proving information 
 * only from the Job document.</dd>
 * </dl>
 *
 * @see EmployeeChartFilter
 */
public class EmployeeChart extends AbstractProjectileChart {


   /**
    * Set to true by the application constructor and left false by the no-argument one; while true,
    * documents are loaded with access control off and evaluate(Document, SpreadSheet) checks
    * access itself.
    */
   private boolean requireEmployeeAccess;


   public EmployeeChart () {
   }


   public EmployeeChart (Application application) {
      super (application, "EmployeeChart");
      requireEmployeeAccess = true;
   }


   @Override
   public void setPerformingSource (String source) {
      // Only the exact source "TimeTracker" clears the flag; null or any other value leaves it
      // unchanged, and nothing here sets it back to true.
      if (source != null && source.equals ("TimeTracker")) {
         requireEmployeeAccess = false;
      }
   }


   /**
    *  In this case also the unit to which the employee belongs to can be viewed.<br/>
    *  Enable this Column in the "Projectile" customization:
    <pre><![CDATA[
      Unit=true
    ]]></pre>
    */
   protected void addColumns (String sheet) {

      Projectile projectile = application.getComponentOfType (Projectile.class);
      Document config = projectile.getCustomization ("Projectile");

      // Indexes follow call order, so an enabled Unit column moves Job Begin and Job End one
      // position to the right.
      int x = 0;

      addColumn (sheet, x++, "Employee", new TemplateBasedValueFormat ());
      addColumn (sheet, x++, "Job", new TemplateBasedValueFormat ());
      addColumn (sheet, x++, "Project", new TemplateBasedValueFormat ());
      addColumn (sheet, x++, "CategoryProject", new TemplateBasedValueFormat ());
      addColumn (sheet, x++, "Occupation", new TemplateBasedValueFormat ());
      addColumn (sheet, x++, "CostCenter", new TemplateBasedValueFormat ());

      // Unit must be present and true; a missing value or a null customization leaves the column
      // out.
      if (config != null && config.hasValue ("Unit") && config.booleanValue ("Unit")) {
         addColumn (sheet, x++, "Unit", new TemplateBasedValueFormat ());
      }

      addColumn (sheet, x++, "Job Begin", new TemplateBasedValueFormat ());
      addColumn (sheet, x++, "Job End", new TemplateBasedValueFormat ());
   }


   /**
    * Setting up some more data for the chart. It is called by the "evaluate"-routine
    * for each job row, and fills the additional columns.
    */
   protected void customisation (SpreadSheet sheet, Document job, int row) {

      Projectile projectile = application.getComponentOfType (Projectile.class);
      Document config = projectile.getCustomization ("Projectile");

      // Same test as in addColumns, so the Unit field is only filled when that column exists.
      if (config != null && config.hasValue ("Unit") && config.booleanValue ("Unit")) {

         Job jobUtil = new Job (job);
         Document employee = jobUtil.getEmployee();

         // Display names are joined with "; ", so two units give "A; B".
         StringList units = new StringList ("; ");
         ValueList c = employee.collectionValue ("Unit");
         for (int i = 0; i < c.size (); i++) {
            // Uses the document already attached to the link and loads it only when none is
            // attached; a unit that cannot be found or accessed is reported and left out of the
            // joined list.
            Document unit = c.get (i).documentLinkValue ().getDocument ();
            if (unit == null) {
               try {
                  unit = application.getDocument (c.get (i).documentLinkValue ());
               } catch (DataNotFoundException e) {
                  application.handleException (e);
                  continue;
               } catch (AccessException e) {
                  application.handleException (e);
                  continue;
               }
            }
            units.add (unit.getDisplayName ());
         }
         setFieldValue ("Unit", row, units.toString ());
      }
   }


   public boolean evaluate (Document parameters, ChartResult result) {
      ChartInputDataFilter filter = new ChartInputDataFilter (application, new EmployeeChartFilter (application), application.fullname
         ("./config/charts/EmployeeChart.xml"));

      // The second argument is the inverse of requireEmployeeAccess, matching the access setting
      // on the query and links below.
      Map<String, CollectionDocument> data = filter.getSourceData (parameters, !requireEmployeeAccess);

      SpreadSheet s = spreadSheet;

      CollectionDocument jobs = data.get ("Job");
      // With no Job entry in the filtered data, all jobs are queried in descriptive order;
      // otherwise the filtered jobs are sorted in place the same way.
      if (jobs == null) {
         Query q = new Query ();
         q.setDocumentType ("Job");
         q.setSorting (new DescriptiveSorting ());
         q.setAccessControl (!requireEmployeeAccess);
         jobs = application.performQuery (q);
      } else {
         jobs.getCollection ().sort (application.getDescriptiveSorting ());
      }

      // A job that cannot be found or accessed is reported and skipped, and the loop goes on with
      // the next one.
      for (int i = 0; i < jobs.getDocumentCount (); i++) {
         try {
            DocumentLink link = jobs.getDocumentLink (i);
            link.setAccessControl (!requireEmployeeAccess);

            evaluate (application.getDocument (link), s);
         } catch (AccessException ex) {
            application.handleException (ex);
         } catch (DataNotFoundException ex) {
            application.handleException (ex);
         }
      }

      writeToOne (s);

      // The result is always true; per-job failures were handled inside the loop.
      return true;
   }


   /**
    * Evaluates one job, and add values to the spread sheet.
    *
    */
   protected void evaluate(Document data, SpreadSheet sheet) {

      // With the flag set and job access below 2, the job is kept only if the employee's access is
      // at least 2. The employee is loaded with access control off so its level can be read. A
      // datastore error is logged and an access error ignored, and in both cases the job is still
      // evaluated.
      if (requireEmployeeAccess && data.getAccess() < 2) {
         DocumentLink employeeLink = data.documentLinkValue("Employee");
         employeeLink.setAccessControl(false);

         try {
            Document employee = application.getDocument(employeeLink);
            if (employee.getAccess() < 2)
               return;
         } catch (DatastoreException ex) {
            application.log (ex);
         } catch (AccessException ex) {
            // the job is still evaluated
         }
      }

      Job jobUtil = new Job(data);
      Document employee = jobUtil.getEmployee(false);
      // Without an employee there is no worksheet to write to, so the job is dropped.
      if (employee == null)
         return;

      Document project = jobUtil.getProject(false);
      Document occupation = jobUtil.getOccupation(false);

      // The worksheet name is the string form of the employee's link; writeToOne parses these
      // names back into links.
      sheet.selectWorksheet(new DocumentLink(employee).toString());
      addColumns(new DocumentLink(employee).toString());
      generateColumnHeaders();

      // Row 0 is skipped, matching writeToOne, which copies from row 1; a job whose display name
      // is already in the Job column is not added again.
      for (int i = 1; i<sheet.getMaxY(); i++)
         if (data.getDisplayName(false).equals(sheet.get(getColumn("Job").index, i).getString())) {
            return;
         }

      // The row goes below the current last row, e.g. with getMaxY() 3 the job lands in row 4.
      int row = sheet.getMaxY() + 1;

      setFieldValue("Job", row, data.getDisplayName(false));

      if (project != null)
         setFieldValue("Project", row, project.getDisplayName(false));
      if (project != null)
         setFieldValue("CategoryProject", row, project.stringValue("Category"));

      if (occupation != null)
         setFieldValue("Occupation", row, occupation.getDisplayName(false));
      else
         setFieldValue("Occupation", row, application.getCaption("not found"));

      // The cost center is shown through its caption, looked up by the employee's CostCenter
      // value.
      setFieldValue("CostCenter", row, application.getCaption("Value.CostCenter", employee.stringValue("CostCenter")));

      // Wrapping as TYPE_DATE gives only the date part of the planning date and time.
      setFieldValue("Job Begin", row, new Value(data.dateTimeValue("BeginDatePlanning"), Value.TYPE_DATE).stringValue());
      setFieldValue("Job End", row, new Value(data.dateTimeValue("EndDatePlanning"), Value.TYPE_DATE).stringValue());

      // Runs after the base fields are set, so overriding code can fill further columns of the
      // same row.
      customisation(sheet, data, row);
   }


   /**
    * Writes all worksheets in the spread sheet to one big one for all users.
    */
   protected void writeToOne (SpreadSheet data) {
      data.selectWorksheet ("default");
      addColumns ("default");
      generateColumnHeaders ();

      // Next row in the default sheet where an employee heading is written; row 0 there holds the
      // headers.
      int maxRow = 1;

      ValueList sortedList = new ValueListImpl (application);

      // Each worksheet except default becomes a link value so the sheets can be sorted; a name
      // that does not parse as a link is dropped and never merged.
      for (int i=0; i<data.getWorksheetCount (); i++) {
         String name = data.getWorksheetName (i);
         if (!name.equals ("default")) {
            try {
               sortedList.add (new Value (new DocumentLink (name)));
            } catch (MalformedDocumentLinkException ex) {
               // Ignorieren
            }
         }
      }

      Sorting s = new Sorting (application);
      sortedList.sort (s.getComparator (application));

      for (int i=0; i<sortedList.size (); i++) {
         String name = sortedList.get (i).stringValue ();

         data.selectWorksheet (name);
         int maxX = data.getMaxX ();
         int maxY = data.getMaxY ();

         try {
            // The employee's caption goes into the Employee column of the heading row; if the name
            // fails to parse, the heading is left empty but the rows are still copied.
            setFieldValue ("default", "Employee", maxRow, new Value (application.getCaption (new DocumentLink (name), false)));
         } catch (MalformedDocumentLinkException ex) {
            // Ignorieren
         }

         // Copies from row 1, leaving out the worksheet's header row, to the rows just below the
         // heading.
         data.copy (name, 0, 1, maxX, maxY, "default", 0, maxRow+1);

         // Skips the heading and the copied rows, e.g. maxRow 1 with maxY 3 copies rows 2 to 4 and
         // gives 5 for the next employee.
         maxRow += maxY + 1;
      }

   }


   /**
    * Formatting the output html code.
    */
   public void format(DocumentWriter output) {

      Text title = new Text(getTitle());
      title.setBold(true);
      output.add(title);

      output.add(new DocumentWriter.Space());

      // Only the merged default worksheet is output, not the per-employee sheets.
      ChartUtils.addWorksheet(this, output, null, "default");

      ChartUtils.addDefaultParameterInfo(this, output);
   }


   /**
    * register the chart for the handling in the chart servlet
    */
   @Override
   public void registerChart() {
      // The chart is registered under the name "EmployeeChart" with "PerformChart" and this class,
      // so subclasses register their own class.
      ChartRegistry.registerChart("EmployeeChart", "PerformChart", this.getClass());
   }
}
