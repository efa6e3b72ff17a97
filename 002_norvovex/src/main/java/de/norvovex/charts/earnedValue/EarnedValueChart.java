/*
 * Builds an earned-value report for one project or plan project: jobs are grouped, and for every
 * group and reporting period the planned, target, tracked, progress and earned values are derived
 * into row maps keyed by "Caption", "Part", "Sum" and each period's start date. evaluate runs the
 * whole pipeline, accumulating column sums and running totals across groups, then renders two line
 * charts to JPEG files and writes tables, images and parameter info through a format-specific
 * writer. The write helpers emit cells one after another, so rows stay aligned only while each row
 * writes as many cells as the open table has columns.
 */
package de.norvovex.charts.earnedValue;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.NiceColors;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.Image;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.Text;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.itext.PdfWriter;
import com.cyteto.v20.format.writer.itext.RtfWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.format.writer.view.HtmlWriter;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.modules.baseline.PlanProject;
import de.norvovex.modules.earnedValue.EarnedValueConstants;
import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.BudgetLimit;
import de.norvovex.project.DirectCost;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.ConfigDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
* This chart returns the cumulated values of Earned Value (Plan/Track/Value).
*/
public class EarnedValueChart
      extends AbstractProjectileChart
      implements EarnedValueConstants {

// ------------------------------------------------------------------ Fields

   private View specialView;
   /**
    * Shared "0.00" pattern set on every numeric cell written by writeRow and writeCell, next to
    * the Value.round( …, 2 ) call those helpers apply to the number itself.
    */
   private static NumberFormat numberFormat = new DecimalFormat( "0.00" );


// --------------------------------------------------------------- Life Cycle

   public EarnedValueChart() {

   }


   /**
    * Passes the application and the fixed chart name "EarnedValueChart" to the superclass; the
    * application and projectile fields used throughout evaluate are not declared in this class but
    * inherited.
    */
   public EarnedValueChart( Application application ) {

      super( application, "EarnedValueChart" );

   }

// ----------------------------------------------------------- Implementation

   public boolean evaluate( Document parameters, ChartResult result ) {

      // evaluate produces the whole report in one pass and returns true on every normal path,
      // including the early no-data exit; a BsmException is logged and passed to application.show,
      // an IOException is only logged, and anything else, such as the RuntimeException for an
      // unknown progress calculation, propagates to the caller. Output files are registered on
      // result as they are created.
      try {

         OutputFormat format;

         format = OutputFormat.HTML;

         String display = parameters.stringValue( "Display" );

         // Starting from the HTML default, a Display value that makes OutputFormat.forName throw
         // is ignored, so the report falls back to HTML instead of aborting.
         try {

            format = OutputFormat.forName( display );

         }
         catch ( Exception ex ) {

         }

         // Only the first returned directory is used; the report file and both chart images are
         // placed there, the images told apart by the "_1" and "_2" suffixes.
         String[] paths = application
               .getDownloadableDirectories( "./charts", "$charts", true );

         File file = getOutputFile( paths[ 0 ], format );
         File imageFile1 = getOutputFile( paths[ 0 ], "_1",
               OutputFormat.CHART );
         File imageFile2 = getOutputFile( paths[ 0 ], "_2",
               OutputFormat.CHART );

         // The report file is registered before anything is written, while the two images are only
         // registered after the no-data check, so an empty result carries just the report file.
         result.addFile( file, false );

         // Every writer below wraps this one stream; both exits that finish normally, the no-data
         // return and the end of the method, close the writer first and then the stream.
         FileOutputStream out = new FileOutputStream( file );
         IOWriter writer = null;

         // One writer per output format, all over the same stream; XLS and XLSX both use
         // HSSFWriter, XLSX with the extra true argument. The write calls further down do not
         // depend on which writer was chosen.
         if ( format == OutputFormat.HTML ) {

            writer = new HtmlWriter( out );

            // The HTML writer gets the application only when it is web based; other application
            // types leave it unset.
            if ( application instanceof WebBasedApplication ) {

               ( (HtmlWriter) writer ).setApplication(
                     (WebBasedApplication) application );

            }

         }
         else if ( format == OutputFormat.PDF ) {

            writer = new PdfWriter( out );

         }
         else if ( format == OutputFormat.RTF ) {

            writer = new RtfWriter( out );

         }
         else if ( format == OutputFormat.CSV ) {

            writer = new CsvWriter( out );

         }
         else if ( format == OutputFormat.XLS ) {

            writer = new HSSFWriter( out );

         }
         else if ( format == OutputFormat.XLSX ) {

            writer = new HSSFWriter( out, true );

         }

         // Costs take precedence over days: with both flags set only costs are shown, so from here
         // on at most one of showCosts and showDays is true, which the scaling steps and unit
         // labels below rely on.
         boolean showCosts = parameters.booleanValue( "ShowCosts" );
         boolean showDays = parameters.booleanValue( "ShowDays" );

         if ( showCosts ) {

            showDays = false;

         }

         // Hours per day converts hours to person days when ShowDays is set and also scales the
         // cost figures of the project state table; a missing, zero or negative value becomes 8,
         // so 40 tracked hours show as 5 days.
         double hoursPerDay = parameters.doubleValue( "HoursPerDayDouble" );

         if ( hoursPerDay <= 0.0 ) {

            hoursPerDay = 8.0;

         }

         boolean showProjectStateTable = false;

         // The flag is read only when the parameter exists, so an absent ShowProjectState never
         // reaches booleanValue and the state table stays off.
         if ( parameters.hasValue( "ShowProjectState" )
               && parameters.booleanValue( "ShowProjectState" ) ) {

            showProjectStateTable = true;

         }

// ------------- Get start/end date, evaluate and prepare predefined values

         Document inputDocument =
               application.getDocument( parameters.collectionValue( "Inputdata" ).get( 0 ).documentLinkValue() );

         // For a PlanProject the linked baseline source project is used
         Document projectDoc = inputDocument;
         // Only projectDoc is replaced here: inputDocument remains the plan project and still
         // supplies the planning dates, the grouping, the volume and the direct costs used later.
         // If following the link throws, the exception is logged and the plan project itself
         // serves as projectDoc.
         if( inputDocument.getType().equals("PlanProject") ) {
           try {
             Document sourceProject = inputDocument.followLink("BaselineSource", false);
             if( null != sourceProject ) {
                 projectDoc = sourceProject;
             }
           }
           catch( Exception ex ) {
              application.log(ex);
           }
         }


         // parentProject wraps the resolved document; it supplies the tracking begin and end dates
         // and is compared by reference with each group key to decide whether cost lookups include
         // subprojects.
         Project parentProject = new Project( projectDoc );

         // Explicit Start and End parameters win; only a null value is derived from the project
         // below.
         DateTime start = parameters.dateTimeValue( "Start" );
         DateTime end = parameters.dateTimeValue( "End" );

         // Example: a planned begin on day 10 and a tracking begin on day 5 give day 5; equal
         // dates also take the tracking date because compareTo returns 0, and when both are null
         // start remains null.
         if ( start == null ) {

            DateTime start1 =
                  inputDocument.dateTimeValue( "ProjectBeginDatePlanning" );
            DateTime start2 =
                  parentProject.getBeginDateTracking( true );

            // use the earlier of planned begin and tracking begin
            if ( start2 != null && ( start1 == null || start1.compareTo( start2 ) >= 0 ) ) {

               // start2 is <= start1, or no planned begin
               start = start2;

            }
            else {

               // no tracking begin or start1 is < start2
               start = start1;

            }

         }

         // Mirror of the start rule with the later date winning: a planned end on day 20 and a
         // tracking end on day 25 give day 25, a tie takes the tracking end, and with neither
         // present end remains null.
         if ( end == null ) {

            DateTime end1 = inputDocument.dateTimeValue( "ProjectEndDatePlanning" );
            DateTime end2 = parentProject.getEndDateTracking( true );

            if ( end2 != null && ( end1 == null || end1.compareTo( end2 ) <= 0 ) ) {

               // end2 is >= end1, or no planned end
               end = end2;

            }
            else {

               // no tracking end or end1 is > end2
               end = end1;

            }

         }


         String showTarget = ""; // which budget limit to show, empty for none

         // The value must both exist and be non-null; getBudgetLimit later recognises "first" and
         // "last" as the choice of which budget limit of a project to use.
         if ( parameters.hasValue( "ShowTarget" ) && !parameters
               .getValue( "ShowTarget" ).isNull() ) {

            showTarget = parameters.stringValue( "ShowTarget" );

         }


         // Filled by createTimeStamps as a second result; the chart and header loops read it with
         // the same index as timeStamps.
         List timeStampCaptions = new ArrayList();

         // The stamps are period boundaries: n stamps give n-1 periods, and each period's value is
         // stored under its starting stamp, which is why every loop below stops at size() - 1 and
         // the last stamp never becomes a column key. Example: 5 stamps yield 4 period columns.
         List timeStamps =
               EarnedValueModule.createTimeStamps( start, end,
                                                   parameters.stringValue( "Intervals" ),
                                                   application, timeStampCaptions );

         // Group jobs

         SortedMap jobLists = new TreeMap();

         // Only inputs of type Project or PlanProject produce groups; any other type leaves the
         // map empty, which ends the report with the no-data message below. Group keys may be
         // Project, PlanProject or String, as the group loop further down distinguishes.
         if ( inputDocument.getType().equals("Project") ) {
           // Map <Project, List of Jobs>
           jobLists = EarnedValueModule.createJobGroups( parentProject,
                  parameters.stringValue( "Grouping" ),
                  parameters.booleanValue( "IncludeParentProject" ) );
         }
         else if ( inputDocument.getType().equals("PlanProject") ) {
           // Map <PlanProject, List of Jobs>
           PlanProject planProject = new PlanProject( inputDocument );

           // For a plan project the plan project itself is the grouping source, not the baseline
           // source that was resolved into projectDoc.
           jobLists = EarnedValueModule.createJobGroups( planProject,
                  parameters.stringValue( "Grouping" ),
                  parameters.booleanValue( "IncludeParentProject" ) );
         }

         // With no groups the report consists of a single "No data found" line; the writer and
         // stream are closed and the method returns before any chart is rendered or any image
         // registered.
         if( jobLists.size() == 0 ) {

           writer.write( Text.line( application
                 .getCaption( "System", "No data found" ) ) );
           writer.close();
           out.close();

           return true;

         }

         TimeTrackingCache timeTrackingCache = new TimeTrackingCache();
         Map jobsById = new HashMap();

         // Iterate through the grouped jobs and map Id -> Job
         Iterator jobListIter = jobLists.values().iterator();
         while( jobListIter.hasNext() ) {
           List jobDocuments = (List) jobListIter.next();
           Iterator docIter = jobDocuments.iterator();
           while( docIter.hasNext() ) {
             Job  job = new JobDocument( (Document) docIter.next() );
             jobsById.put( job.getId(), job );
           }
         }

         timeTrackingCache = TimeTrackingCache.NO_CACHE;

         // One computation cache obtained for the application, shared by the time calculation in
         // getTimes and the hourly rate lookups in JobPricing.
         ComputationCache computationCache = ComputationCache.getInstance(
               application );

         // Create the tables

         List planTable = new ArrayList();
         // Each table is a list of row maps, one per group, appended in group key order; the same
         // index therefore names the same group in all six lists, and the output sections later
         // pair planTable, trackTable, progressTable, evaTable and actualTimeTable by index. A row
         // map holds "Caption", optionally "Part", "Sum" and one Double per period start stamp.
         List targetTable = new ArrayList();
         List trackTable = new ArrayList();
         List progressTable = new ArrayList();
         List evaTable = new ArrayList();
         List actualTimeTable = new ArrayList();

         String sumCaption = application.getCaption( "EarnedValue", "Sum" );
         String accCaption = application.getCaption( "EarnedValue", "accumulated" );

         // project state table
         double internalPlannedTime = 0.0;
         // Hour totals for the project state table, summed over all groups and split into internal
         // and external effort; they read the raw job fields, so ShowDays and ShowCosts do not
         // affect them.
         double externalPlannedTime = 0.0;
         double internalActualTime = 0.0;
         double externalActualTime = 0.0;

         // Column totals over all groups; its "Part" is fixed at 100 because the per-group parts
         // written later are percentages of this total.
         Map planSum = new HashMap();

         planSum.put( "Caption", sumCaption );
         planSum.put( "Part", new Double( 100.0 ) );

         // Running totals per period: each entry is the previous period's entry plus the current
         // column total. "Sum" holds a caption string, so writeRow prints text in that column and
         // add must never be called on that key.
         Map planAcc = new HashMap();

         planAcc.put( "Caption", "" );
         planAcc.put( "Sum", accCaption );

         // The target totals start with a numeric "Sum" of 0, so they print a number even when no
         // budget limit contributed; trackSum and evaSum get their "Sum" created by the first add.
         Map targetSum = new HashMap();

         targetSum.put( "Caption", sumCaption );
         targetSum.put( "Sum", new Double( 0.0 ) );

         Map targetAcc = new HashMap();

         targetAcc.put( "Caption", "" );
         targetAcc.put( "Sum", accCaption );

         Map trackSum = new HashMap();

         trackSum.put( "Caption", sumCaption );

         Map trackAcc = new HashMap();

         trackAcc.put( "Caption", "" );
         trackAcc.put( "Sum", accCaption );

         Map evaSum = new HashMap();

         evaSum.put( "Caption", sumCaption );

         Map evaAcc = new HashMap();

         evaAcc.put( "Caption", "" );
         evaAcc.put( "Sum", accCaption );

         // Total tracked value of all groups in the display unit, read back as actualTimeSum for
         // the summary state of the earned value section.
         Map actSum = new HashMap();

         actSum.put( "Caption", sumCaption );

         // end project state table

         Iterator groupIter = jobLists.keySet().iterator();
         // Groups are visited in the sorted key order of the TreeMap; every row map is appended
         // before its values are filled, so the table order equals this order.
         while ( groupIter.hasNext() ) {

            Object groupKey = groupIter.next();
            List jobList = (List) jobLists.get( groupKey );

            Project project = null;
            PlanProject planProject = null;
            String caption = null;

            // The row caption depends on the key type: a Project gives its display name, a
            // PlanProject its number and description joined by a space, and any other key is used
            // as the caption string itself. Only a Project key sets project, which the progress,
            // budget limit and cost steps check.
            if(  groupKey instanceof Project ) {
              project = (Project) groupKey;
              caption = project.getDocument().getDisplayName( false );
            }
            else if( groupKey instanceof PlanProject ) {
              planProject = (PlanProject) groupKey;
              caption = planProject.getDocument().stringValue( "Number" ) + " "
                    +planProject.getDocument().stringValue( "Description" );
            }
            else {
              caption = (String) groupKey;
            }

            // Rows for the tables
            Map planRow = new HashMap();

            planRow.put( "Caption", caption );
            planTable.add( planRow );

            Map targetRow = new HashMap();

            targetRow.put( "Caption", caption );
            targetTable.add( targetRow );

            Map trackRow = new HashMap();
            trackRow.put( "Caption", caption );
            trackTable.add( trackRow );

            Map progressRow = new HashMap();
            progressRow.put( "Caption", caption );
            progressTable.add( progressRow );

            Map evaRow = new HashMap();
            evaRow.put( "Caption", caption );
            evaTable.add( evaRow );

            // for the project state table
            Map actualRow = new HashMap();
            actualRow.put( "Caption", caption );
            // Tracked total per group; it is not written as a section of its own but read back by
            // index for the zero-progress and zero-earned-value state checks.
            actualTimeTable.add( actualRow );

// -------------------------------------------------------------- calc planned
            // Get a list of all planned times (Plan) of all Jobs
            // The result indicates the value changes at the time stamps:
            // planned hours / days

            Status[] states = null;

            // Status objects per period are fetched only for a non-empty job list; with none,
            // states stays null and every per-period planned and tracked value becomes 0.
            if ( jobList.size() > 0 ) {

               states =
                     EarnedValueModule.getTimes( jobList, timeStamps,
                           computationCache,
                           timeTrackingCache );

            }

            double[] progresses = null;
            double totalProgress = 0.0;

            // Read anew for each group, so the fallback below applies only to the current group.
            String progressCalculation = parameters.stringValue( "ProgressCalculation" );


            // Groups keyed by a PlanProject or a String have no Project, so project-entered
            // progress is impossible and those groups use the job states instead.
            if ( project == null && progressCalculation.equals( "PROGRESS_FROM_PROJECT" ) ) {

               // no project defined, cannot calculate separate progress
               progressCalculation = "PROGRESS_FROM_JOB";

            }

            if ( progressCalculation.equals( "PROGRESS_FROM_PROJECT" ) ) {

               // the progress is entered for the project
               progresses = EarnedValueModule.calculateProgresses( project, timeStamps );

            }
            else if ( progressCalculation.equals( "PROGRESS_FROM_JOB" ) ) {

               // Each period's state change is used directly as that period's progress; the
               // capping to 100 later treats these as percentages. Without states, progresses
               // stays null and every period's progress is 0.
               if ( states != null ) {

                  progresses = new double[ states.length ];

                  for ( int idx = 0; idx < states.length; idx++ ) {

                     progresses[ idx ] =
                           states[ idx ].getStateChange().doubleValue();

                  }

               }

            }
            else if ( progressCalculation.equals( "PROGRESS_FROM_PLAN" ) ) {

               // filled below from tracked time vs. planned time
               progresses = new double[ timeStamps.size() - 1 ];

            }
            else if ( progressCalculation.equals( "PROGRESS_0_100" ) ) {

               // The values from getStates are copied element by element into a new array; an
               // empty job list or a null result leaves progresses null, meaning 0 progress in
               // every period.
               if ( jobList.size() > 0 ) {
                  double[] jobStates = EarnedValueModule.getStates( jobList, timeStamps );
                  if ( jobStates != null ) {
                     progresses = new double[ jobStates.length ];
                     for( int idx=0; idx<jobStates.length; ++idx ) {
                        progresses[idx] =  jobStates[ idx ];
                     }
                  }
               }

            } else {

               // unknown calculation type
               throw new RuntimeException( "Progress calculation type '" + progressCalculation + "' is not supported" );

            }

            // Group totals in hours, later converted to days or replaced by costs. averagePrice
            // stays 1.0 when neither planned nor tracked hours exist, so cost-mode period values
            // are then left unscaled.
            double totalPlanned = 0.0;
            double totalPlannedCost = 0.0;
            double totalTracked = 0.0;
            double totalTrackedCost = 0.0;
            double averagePrice = 1.0;



            for ( int idx = 0; idx < jobList.size(); idx++ ) {

               Document job = (Document) jobList.get( idx );
               double jobPlannedTime = job.doubleValue( "EstimatedTime" );
               double jobTrackedTime = job.doubleValue( "ActualTime" );

               totalPlanned += jobPlannedTime;
               totalTracked += jobTrackedTime;

               if ( showCosts ) {

                  // Rates are looked up as of the current moment for every job; planned hours are
                  // priced with the rate returned for a true last argument, tracked hours with the
                  // one returned for false.
                  double jobPricePlanned = JobPricing.getHourlySalary(
                        application, job, new DateTime(),
                        computationCache,
                        true ).doubleValue();

                  double jobPriceTracked = JobPricing.getHourlySalary(
                        application, job, new DateTime(),
                        computationCache,
                        false ).doubleValue();

                  totalPlannedCost += jobPlannedTime * jobPricePlanned;
                  totalTrackedCost += jobTrackedTime * jobPriceTracked;

               }


               // Internal and external effort are separated per job for the state table, using the
               // same raw EstimatedTime and ActualTime values as the totals above.
               if ( showProjectStateTable ) {

                  if ( de.norvovex.project.Job.isExternalEffort( job ) ) {

                     externalPlannedTime += job.doubleValue( "EstimatedTime" );
                     externalActualTime += job.doubleValue( "ActualTime" );

                  }
                  else {

                     internalPlannedTime += job.doubleValue( "EstimatedTime" );
                     internalActualTime += job.doubleValue( "ActualTime" );

                  }

               }

            }

            // Only one of the two conversions can apply, because showCosts forced showDays off
            // earlier; in cost mode the totals are therefore still hours at this point.
            if ( showDays ) {

               totalPlanned /= hoursPerDay;
               totalTracked /= hoursPerDay;

            }

            // averagePrice is the planned cost per planned hour, or the tracked cost per tracked
            // hour when nothing is planned. Example: 100 planned hours costing 7000 give 70, and a
            // period with 10 planned hours is later shown as 700. The totals are then replaced by
            // the costs themselves.
            if ( showCosts ) {

               if ( totalPlanned > 0.0 ) {

                  averagePrice = totalPlannedCost / totalPlanned;

               }
               else if ( totalTracked > 0.0 ) {

                  averagePrice = totalTrackedCost / totalTracked;

               }

               totalPlanned = totalPlannedCost;
               totalTracked = totalTrackedCost;

            }

            // The group's "Sum" is its planned total in the display unit, and planSum collects it
            // across groups; both are read later for the part percentages and as the base of the
            // earned value.
            planRow.put( "Sum", new Double( totalPlanned ) );
            add( planSum, "Sum", totalPlanned );

            // for the project state table
            actualRow.put( "Sum", new Double( totalTracked ) );
            // actSum collects the tracked group totals that actualRow just received.
            add( actSum, "Sum", totalTracked );

            // Check the target values
            double[] budgetLimitInPeriods = new double[ timeStamps.size() ];

            // The target array defaults to zeros, one per time stamp, and is read by period index.
            // Budget limits come only from the group's own Project; groups without one pass null,
            // get no budget limit and keep the zeros.
            if ( !showTarget.equals( "" ) ) {

               // Budget limit is defined

               Document budgetLimit = getBudgetLimit( showTarget, project != null ? project.getDocument() : null );

               if ( budgetLimit != null ) {

                  budgetLimitInPeriods =
                        BudgetLimit.getTimes( budgetLimit, timeStamps );

               }


            }


            // Calc projected values in the separate time periods

            // A subproject's group takes the costs of its tree, the parent project's group those of
            // its own; other groups take the whole project's costs once, in the first group (below).
            Project projectUtil = project != null ? project : new Project( inputDocument );

            // deep is false only when the group's key is the very parentProject object, a
            // reference comparison; every other group passes true, including groups without a
            // Project, whose lookups run on a Project built from the input document.
            boolean deep = project != parentProject;

            // First pass over the periods: planned, target and tracked values plus, for
            // PROGRESS_FROM_PLAN, the progress per period. d0 is the previous period's start (null
            // for the first), d1 this period's start and map key, d2 its end.
            for ( int ts = 0; ts < timeStamps.size() - 1; ts++ ) {

               DateTime d0 = null;
               if ( ts > 0 ) {
                  d0 = new DateTime( (DateTime) timeStamps.get( ts - 1 ) );
               }

               DateTime d1 = new DateTime( (DateTime) timeStamps.get( ts ) );
               DateTime d2 = new DateTime( (DateTime) timeStamps.get( ts + 1 ) );

               // Example with stamps s0, s1, s2: period 0 covers s0 to the day before s1, while
               // the last period, 1, covers s1 up to and including s2.
               if( ts < timeStamps.size() - 2 ) {
                  d2.add( Calendar.DAY_OF_MONTH, -1 ); // set to last day of time period
               }


               Status status = null;

               if ( states != null ) {

                  status = states[ ts ];

               }

               // Planned Time
               double planned = ( status != null ? status.getEstimatedTime().doubleValue() : 0.0 );
               // A NaN planned value counts as 0, so that sums and running totals stay numeric.
               if( Double.isNaN( planned ) ) {
                   planned = 0.0;
               }

               // Period values arrive in hours; they are divided by hours per day in day mode or
               // multiplied by the group's average price in cost mode, the same scaling the totals
               // received.
               if ( showDays ) {

                  planned /= hoursPerDay;

               }

               if ( showCosts ) {

                  planned *= averagePrice;

               }

               // Period value, column total and running total are updated together. Because groups
               // run one after another over all periods, a running entry is rewritten by each
               // group and ends up cumulative over all groups. Example with two groups and two
               // periods: after group 2, planAcc at period 1 is planAcc at period 0 (a1 + a2) plus
               // planSum at period 1 (b1 + b2).
               planRow.put( d1, new Double( planned ) );

               add( planSum, d1, planned );

               if ( d0 != null ) {

                  planAcc.put( d1, new Double( get( planAcc, d0 ) + get( planSum, d1 ) ) );

               }
               else {

                  planAcc.put( d1, new Double( get( planSum, d1 ) ) );

               }

               // Target Time
               if ( !showTarget.equals( "" ) ) {

                  // The budget limit value of this period gets the same day or cost scaling as the
                  // planned value; unlike the plan rows, each target row also totals its own "Sum"
                  // here.
                  double targetTime = budgetLimitInPeriods[ ts ];

                  if ( showDays ) {

                     targetTime /= hoursPerDay;

                  }

                  if ( showCosts ) {

                     targetTime *= averagePrice;

                  }

                  targetRow.put( d1, new Double( targetTime ) );
                  add( targetRow, "Sum", targetTime );
                  add( targetSum, d1, targetTime );
                  add( targetSum, "Sum", targetTime );

                  // Same running-total scheme as planAcc, built from the target column totals.
                  if ( d0 != null ) {

                     targetAcc.put( d1, new Double( get( targetAcc, d0 ) + get( targetSum, d1 ) ) );

                  }
                  else {

                     targetAcc.put( d1, new Double( get( targetSum, d1 ) ) );

                  }

               }


               // Tracked Time
               double tracked = ( status != null ? status.getTime().doubleValue() : 0.0 );


               if ( showDays ) {

                  tracked /= hoursPerDay;

               }

               // In cost mode tracked hours are priced at the group's average planned price, and
               // the direct costs of the period from d1 to d2 are added on top; only the first
               // element of each returned array enters the sum.
               if ( showCosts ) {

                  // use average price as well for actual values
                  tracked *= averagePrice;

                  // calculate direct material costs for this project and each subproject
                  double[] receiptCost = projectUtil.getActualReceiptCost ( d1, d2, deep );
                  double[]    driveCost = projectUtil.getActualDriveCost   ( d1, d2, deep );
                  double[]   travelCost = projectUtil.getActualTravelCost  ( d1, d2, deep );
                  double[]     itemCost = projectUtil.getActualItemCost    ( d1, d2, deep );
                  double[] foreignInvoiceCost = projectUtil.getActualForeignInvoiceCost( d1, d2, deep );
                  double[]   directCost = projectUtil.getActualDirectCost ( d1, d2, deep );

                  // Groups with a Project always add their costs; of the groups without one, only
                  // the group whose key is the TreeMap's first key adds them, so the whole
                  // project's direct costs are counted once.
                  if ( project != null || groupKey == jobLists.firstKey() ) {
                     tracked += receiptCost[0] + driveCost[0] + travelCost[0] + itemCost[0] + foreignInvoiceCost[0] + directCost[0];
                  }
               }

               // Tracked rows follow the same pattern as the target rows: period value, the row's
               // own "Sum", column total, column "Sum" and running total.
               trackRow.put( d1, new Double( tracked ) );
               add( trackRow, "Sum", tracked );
               add( trackSum, d1, tracked );
               add( trackSum, "Sum", tracked );

               if ( d0 != null ) {

                  trackAcc.put( d1, new Double( get( trackAcc, d0 ) + get( trackSum, d1 ) ) );

               }
               else {

                  trackAcc.put( d1, new Double( get( trackSum, d1 ) ) );

               }



               // Earned Values, read as Progressed Planned Effort in this context

               if ( progressCalculation.equals( "PROGRESS_FROM_PLAN" ) ) {

                  // calculated the progress from tracked vs. planned time

                  double currentProgress = 0.0;

                  if ( totalPlanned == 0.0 ) {

                     if ( totalTracked == 0.0 ) {

                        // Since plan time is 0 and there is no tracked time, the project has 0% progress.
                        // We have to come to a conclusion here. Correcting 0 / 0 still gives 0%.

                        currentProgress = 0.0;

                     }
                     else {

                        // There is no plan time, but tracked time so we can assume that the total planned time
                        // is tracked time. So current progress is calculated upon current tracked time with
                        // tracked time as 100% planned time:

                        currentProgress = ( tracked / totalTracked ) * 100.0;

                     }

                  }
                  else {

                     // totalPlanned > 0, we can calculate current progress upon plan time

                     currentProgress = ( tracked / totalPlanned ) * 100.0;

                  }

                  // totalProgress accumulates over the periods and is capped at 100 by trimming
                  // the current period. Example: 80 so far plus 30 this period gives 110, so diff
                  // is 10, this period keeps 20 and the total becomes 100; any later positive
                  // period is then trimmed to 0.
                  totalProgress += currentProgress;

                  double diff = 0.0;

                  if ( totalProgress > 100.0 ) {

                     // Progress may not exceed 100%

                     diff = totalProgress - 100.0;
                     totalProgress = 100.0;

                     currentProgress = currentProgress - diff;

                  }

                  // store the progress of this period

                  progresses[ ts ] = currentProgress;

               } // if ( progressCalculation.equals( "PROGRESS_FROM_PLAN" ) )


            } // for ( int ts=0; ts<timeStamps.size()-1; ts++ )


            // Read all progresses and map the values into the individual EVA tables

            for ( int ts = 0; ts < timeStamps.size() - 1; ts++ ) {

               // Second pass over the periods, run after progresses is complete, turning each
               // period's progress into earned value.
               DateTime d0 = null;

               if ( ts > 0 ) {

                  d0 = new DateTime( (DateTime) timeStamps.get( ts - 1 ) );

               }

               DateTime d1 = new DateTime( (DateTime) timeStamps.get( ts ) );
               DateTime d2 = new DateTime( (DateTime) timeStamps.get( ts + 1 ) );

               if( ts < timeStamps.size() - 2 ) {
                  d2.add( Calendar.DAY_OF_MONTH, -1 ); // set to last day of time period
               }

               double progress;

               // A null progresses array, as left by missing states or job states, counts as 0
               // progress in every period.
               if ( progresses != null ) {

                  progress = progresses[ ts ];

               }
               else {

                  progress = 0.0;

               }

               // The progress row shows the period progress before the cap below; only the earned
               // value uses the capped figure.
               progressRow.put( d1, new Double( progress ) );
               add( progressRow, "Sum", progress );

               // Check progress <= 100%

               double p = 0.0;

               // p is the sum of all earlier periods' progress, recomputed for each period. If
               // this period would lift the total above 100 it is cut to the remainder, never
               // below 0. Example: earlier 60 and 50 give p = 110, so this period's usable
               // progress is 0; earlier 70 with 40 now gives 30.
               for ( int pp = 0; pp < ts; pp++ ) {

                  if ( progresses != null ) {
                     p += progresses[ pp ];
                  }

               }

               // p = sum of all previous progresses

               if ( ( progress + p ) > 100.0 ) {

                  // Limit progress usable for this period: max - previous progresses
                  progress = 100.0 - p;

                  if ( progress < 0.0 ) {

                     // cannot be <0
                     progress = 0.0;

                  }

               }

               // Earned value is the group's planned total times the period progress. Example: a
               // "Sum" of 200 hours and a progress of 25 give 50 hours. The planned total is
               // already in the display unit, so the result is too.
               double earnedValue = get( planRow, "Sum" ) * ( progress / 100.0 );

               // With PROGRESS_FROM_PLAN and no plan, progress was measured against tracked time,
               // so the tracked total serves as the base instead.
               if ( progressCalculation.equals( "PROGRESS_FROM_PLAN" ) && totalPlanned == 0.0 ) {

                  // Planned times were not available, so we take the sum of the tracked times instead of the planned times

                  earnedValue = totalTracked * ( progress / 100.0 );

               }

               // Same accumulation pattern as the tracked values, producing the per-group earned
               // value, its column totals and the running earned value.
               evaRow.put( d1, new Double( earnedValue ) );
               add( evaRow, "Sum", earnedValue );
               add( evaSum, d1, earnedValue );
               add( evaSum, "Sum", earnedValue );

               if ( d0 != null ) {

                  evaAcc.put( d1, new Double( get( evaAcc, d0 ) + get( evaSum, d1 ) ) );

               }
               else {

                  evaAcc.put( d1, new Double( get( evaSum, d1 ) ) );

               }


            } // for( int ts=0; ts<timeStamps.size()-1; ts++ )


         } // while ( groupIter.hasNext() )


         // Create the differences to display a chart later

         DateTime endOfTrack = null;

         // Difference rows computed from the running totals; their "Sum" cell shows the formula as
         // text. Example: planned 100, tracked 90 and earned 80 at a period give a time difference
         // of -20, a budget difference of 10 and a cost difference of -10.
         Map diffTime = new HashMap();
         diffTime.put( "Caption", application.getCaption( "EarnedValue", "Difference Time" ) );
         diffTime.put( "Sum", "BCWP - BCWS" );

         Map diffBudget = new HashMap();
         diffBudget.put( "Caption", application.getCaption( "EarnedValue", "Difference Budget" ) );
         diffBudget.put( "Sum", "BCWS - ACWP" );

         Map diffCost = new HashMap();
         diffCost.put( "Caption", application.getCaption( "EarnedValue", "Difference Cost" ) );
         diffCost.put( "Sum", "BCWP - ACWP" );


         for ( int idx = 0; idx < timeStamps.size() - 1; idx++ ) {

            DateTime date = (DateTime) timeStamps.get( idx );

            if ( endOfTrack != null && date.compareTo( endOfTrack ) >= 0 ) {

               // We only display the differences until the tracked time ends
               break;

            }

            // Every period key is present in the three running-total maps, because at least one
            // group exists at this point and each group writes all periods, so the unboxing below
            // finds a value.
            Double plan = (Double) planAcc.get( date );
            Double track = (Double) trackAcc.get( date );
            Double eva = (Double) evaAcc.get( date );

            diffTime.put( date, new Double( eva.doubleValue() - plan.doubleValue() ) );
            diffBudget.put( date, new Double( plan.doubleValue() - track.doubleValue() ) );
            diffCost.put( date, new Double( eva.doubleValue() - track.doubleValue() ) );

         }

         Map projectStateMap = new HashMap();
         projectStateMap.put( "Caption", application.getCaption( "EarnedValue", "Project State" ) );
         projectStateMap.put( "Sum", new Double( 0.0 ) );

         // Both images are registered here, before they are rendered below.
         result.addFile( imageFile1, true );
         result.addFile( imageFile2, true );

         // Non-positive width or height fall back to 800 by 600 pixels, used for both charts.
         int width = parameters.intValue( "Width" );

         if ( width <= 0 ) {

            width = 800;

         }

         int height = parameters.intValue( "Height" );

         if ( height <= 0 ) {

            height = 600;

         }


// --------------------------------------------------------------- Create Chart One

         new NiceColors();

         // Category dataset of running totals: one series per measure and one category per period
         // caption.
         DefaultCategoryDataset dataset =
               new DefaultCategoryDataset();

         // Series keys are localised captions; the series order, and so the colour index, is the
         // order of first use: planned, target when shown, tracked, earned value.
         String planKey = application.getCaption( "EarnedValue", "Planned" );
         String targetKey = application.getCaption( "EarnedValue", "Target" );
         String trackKey = application.getCaption( "EarnedValue", "Tracked" );
         String evaKey = application.getCaption( "EarnedValue", "Earned Value" );

         Double lastPlan = null; // largest accumulated plan value > 0

         for ( int idx = 0; idx < timeStamps.size() - 1; idx++ ) {

            DateTime date = (DateTime) timeStamps.get( idx );
            String caption = (String) timeStampCaptions.get( idx );

            Double plan = (Double) planAcc.get( date );
            dataset.addValue( plan, planKey, caption );

            if ( plan != null && plan > 0.0 ) {
              if( lastPlan == null || plan > lastPlan ) {
                lastPlan = plan;
              }
            }

            if ( !showTarget.equals( "" ) ) {

               Double target = (Double) targetAcc.get( date );
               dataset.addValue( target, targetKey, caption );

            }

            Double track = (Double) trackAcc.get( date );
            dataset.addValue( track, trackKey, caption );

            Double eva = (Double) evaAcc.get( date );
            dataset.addValue( eva, evaKey, caption );


         }

         // The axis label is hours by default, the default currency in cost mode, or the
         // person-day caption in day mode; since showDays is false whenever showCosts is true, at
         // most one override applies.
         String label = "h";

         if ( showCosts ) {

            label = projectile.getDefaultCurrency().getPrintConstant();

         }

         if ( showDays ) {

            label = application.getCaption( "System", "Pd" );

         }

         JFreeChart chart = ChartFactory.createLineChart(
               application.getCaption( "EarnedValue", "Earned Value" ),
               "", label, dataset,
               PlotOrientation.VERTICAL, true, // legend?
               false, // tooltips?
               false // URLs?
         );

           CategoryPlot plot = chart.getCategoryPlot();

           ( (StandardLegend) chart.getLegend() ).setDisplaySeriesShapes( true );
           ( (LineAndShapeRenderer) plot.getRenderer() ).setDrawShapes( true );

          // Colours go to series 0 to 3 in the order given above, so without a target the tracked
          // and earned value series take the second and third colour.
          int index = 0;

          plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
          index++;
          plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
          index++;
          plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
          index++;
          plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
          index++;


         // The chart is saved to its file here; the document refers to it later only by path.
         ChartUtilities.saveChartAsJPEG( imageFile1, 100f, chart, width, height );


// --------------------------------------------------------------- Create Chart Two


         dataset = new DefaultCategoryDataset();

         // The second chart plots the three difference rows with the same axis label, period
         // captions and image size as the first.
         String diffTimeKey = application.getCaption( "EarnedValue", "Difference Time" );
         String diffBudgetKey = application.getCaption( "EarnedValue", "Difference Budget" );
         String diffCostKey = application.getCaption( "EarnedValue", "Difference Cost" );

         for ( int idx = 0; idx < timeStamps.size() - 1; idx++ ) {

            DateTime date = (DateTime) timeStamps.get( idx );
            String caption = (String) timeStampCaptions.get( idx );

            Double diffTimeValue = (Double) diffTime.get( date );
            dataset.addValue( diffTimeValue, diffTimeKey, caption );

            Double diffBudgetValue = (Double) diffBudget.get( date );
            dataset.addValue( diffBudgetValue, diffBudgetKey, caption );

            Double diffCostValue = (Double) diffCost.get( date );
            dataset.addValue( diffCostValue, diffCostKey, caption );

         }

         // Same styling as the first chart, with three coloured series for the three differences.
         chart = ChartFactory.createLineChart(
               application.getCaption( "EarnedValue", "Differences" ),
               "", label, dataset,
               PlotOrientation.VERTICAL, true, // legend?
               false, // tooltips?
               false // URLs?
         );

           plot = chart.getCategoryPlot();

           ( (StandardLegend) chart.getLegend() ).setDisplaySeriesShapes( true );
           ( (LineAndShapeRenderer) plot.getRenderer() ).setDrawShapes( true );

          index = 0;

          plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
          index++;
          plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
          index++;
          plot.getRenderer().setSeriesPaint( index, NiceColors.getColor( index ) );
          index++;


         ChartUtilities.saveChartAsJPEG( imageFile2, 100f, chart, width, height );


// --------------------------------------------------------------- Create Document


         int columns = 2 + timeStamps.size();

         // Landscape report document with a 10 point base size; the title, author line and date
         // range precede the main table.
         com.cyteto.v20.format.token.Document document = new com.cyteto.v20.format.token.Document();
         document.setLandscape( true );
         document.setFont( (byte) 2 );
         document.setFontSize( 10.0f );

         writer.write( document );

         Text text = Text.line( application.getCaption( "EarnedValue", "Earned Value" ) );

         text.setFontSize( 14 );
         text.setBold( true );

         writer.write( text );

         // The author line combines the current user's display name with the application's current
         // time.
         text = Text.line( application.getCaption( "Report", "generated by" )
                 + " "
                 + projectile.getUser().getDisplayName( false ) + ", "
                 + application.now().getDateTimeString()
               );

         writer.write( text );
         writer.write( Text.line( "" ) );

         // Prints the effective start and end determined at the beginning of evaluate.
         text = Text.line(	start.getDateString() + " - " + end.getDateString() );
         writer.write( text );

         writer.write( Text.line( "" ) );

         // One column each for caption, part and sum plus one per period: 2 + timeStamps.size()
         // equals 3 + (timeStamps.size() - 1). Example: 5 stamps give 4 periods and 7 columns,
         // which every header and row of this table fills.
         Table table = new Table( columns );
         table.setBorder( 2 );
         table.setCellspacing( 0 );
         table.setCellpadding( 2 );

         writer.write( table );

// --------------------------------------------------------------- Planned Times

         String unit = "";

         // The unit appended to section headers follows the same precedence as the chart label:
         // cost, then days, then hours.
         if ( showCosts ) {

            // Show cost in default currency
            unit = projectile.getDefaultCurrency().getPrintConstant();

         }
         else if ( showDays ) {

            // Show times in units of days (= full workdays)
            unit = application.getCaption( "Application", "Pd" );

         }
         else {

            // Show times in units of hours
            unit = application.getCaption( "Application", "h" );

         }


         unit = " [" + unit + "]";

         writeHeader( writer,
                      application.getCaption( "EarnedValue", "Planned" ) + unit,
                      application.getCaption( "EarnedValue", "Part" ),
                      timeStampCaptions, false, true, true );

         // Overall planned and tracked totals are read back from the sum maps, defaulting to 0 if
         // no numeric "Sum" is present.
         double plannedTimeSum = 0.0;

         if ( planSum.containsKey( "Sum" ) ) {

            Object part = planSum.get( "Sum" );

            if ( part instanceof Double ) {

               plannedTimeSum = ( (Double) part ).doubleValue();

            }

         }

         double actualTimeSum = 0.0;

         if ( actSum.containsKey( "Sum" ) ) {

            Object part = actSum.get( "Sum" );

            if ( part instanceof Double ) {

               actualTimeSum = ( (Double) part ).doubleValue();

            }

         }


         // Planned total per group in table order; the target, tracked and earned value sections
         // and the state table read it by the same index.
         double[] plannedTimesArray = new double[ planTable.size() ];

         for ( int idx = 0; idx < planTable.size(); idx++ ) {

            Map part = (Map) planTable.get( idx );
            double percent = 0.0;

            if ( part.containsKey( "Sum" ) ) {

               Object ts = part.get( "Sum" );

               if ( ts instanceof Double ) {

                  double plannedTimePart = ( (Double) ts ).doubleValue();
                  plannedTimesArray[ idx ] = plannedTimePart;

                  if ( plannedTimeSum > 0.0 ) {

                     // A group's part is its share of the overall plan. Example: 30 of 120 planned
                     // hours give 25; with no overall plan every part stays 0.
                     percent = ( plannedTimePart / plannedTimeSum ) * 100.0;

                  }

               }

            }

            part.put( "Part", new Double( percent ) );

            writeRow( writer, timeStamps, part );

         }

         // planSum prints the column totals with part 100, planAcc the running totals with the
         // accumulated caption in its sum column.
         writeRow( writer, timeStamps, planSum );

         writeRow( writer, timeStamps, planAcc );

         writeEmptyRow( writer, columns );

// --------------------------------------------------------------- Target

         if ( !showTarget.equals( "" ) ) {

            // The target section is written only when a budget limit choice was given; its part
            // column shows each group's target total minus its planned total.
            writeHeader( writer,
                         application.getCaption( "EarnedValue", "Target" ) + unit,
                         application.getCaption( "EarnedValue", "Deviation from plan" ),
                         timeStampCaptions, true, false, false );

            // diffSum collects the per-group target differences and becomes the part of the target
            // sum row.
            double diffSum = 0.0;

            for ( int idx = 0; idx < targetTable.size(); idx++ ) {

               Map part = (Map) targetTable.get( idx );
               double diff = 0.0;

               if ( part.containsKey( "Sum" ) ) {

                  Object ts = part.get( "Sum" );
                  double trackedTimePart = 0.0;

                  if ( ts instanceof Double ) {

                     trackedTimePart = ( (Double) ts ).doubleValue();

                     double plannedTimePart = plannedTimesArray[ idx ];

                     diff = trackedTimePart - plannedTimePart;
                     diffSum += diff;

                  }

               }

               part.put( "Part", new Double( diff ) );

               writeRow( writer, timeStamps, part );

            }

            targetSum.put( "Part", new Double( diffSum ) );

            writeRow( writer, timeStamps, targetSum );

            writeRow( writer, timeStamps, targetAcc );

            writeEmptyRow( writer, columns );

         }

// --------------------------------------------------------------- Tracked Times

         writeHeader( writer,
                      application.getCaption( "EarnedValue", "Tracked" ) + unit,
                      application.getCaption( "EarnedValue", "Deviation from plan" ),
                      timeStampCaptions, true, false, false );

         // This diffSum is tracked minus planned over all groups; it is reused as the overall
         // deviation in the project state summary.
         double diffSum = 0.0;

         for ( int idx = 0; idx < trackTable.size(); idx++ ) {

            Map part = (Map) trackTable.get( idx );
            double diff = 0.0;


            if ( part.containsKey( "Sum" ) ) {

               Object ts = part.get( "Sum" );
               double trackedTimePart = 0.0;

               if ( ts instanceof Double ) {

                  trackedTimePart = ( (Double) ts ).doubleValue();

                  double plannedTimePart = plannedTimesArray[ idx ];

                  // Example: 110 tracked against 100 planned hours gives a part of +10; a group
                  // whose row has no numeric "Sum" keeps 0.
                  diff = trackedTimePart - plannedTimePart;
                  diffSum += diff;

               }

            }

            // The deviation stored under "Part" is read back per group by the project state table,
            // so this section has to run before that table.
            part.put( "Part", new Double( diff ) );

            writeRow( writer, timeStamps, part );

         }

         // The overall deviation becomes the part of the tracked sum row.
         trackSum.put( "Part", new Double( diffSum ) );

         writeRow( writer, timeStamps, trackSum );

         writeRow( writer, timeStamps, trackAcc );

         writeEmptyRow( writer, columns );

// --------------------------------------------------------------- Progresses

         writeHeader( writer, application.getCaption( "EarnedValue", "Progress" )
                      + " [%]",
                      application.getCaption( "EarnedValue", "State" ),
                      timeStampCaptions, false, false, false );

         // The state of each group comes from the sum of its period progresses rounded to two
         // places: above 100 yields the error caption, exactly 100 completed, above 0 in progress,
         // 0 in progress when time was tracked and planned otherwise; a negative sum matches no
         // branch and leaves the state empty.
         for ( int idx = 0; idx < progressTable.size(); idx++ ) {

            Map part = (Map) progressTable.get( idx );
            String stateString = "";
            // ttMap is the tracked-total row of the same group, taken by index from
            // actualTimeTable.
            Map ttMap = (Map) actualTimeTable.get( idx );

            if ( part.containsKey( "Sum" ) ) {

               Object sum = part.get( "Sum" );
               double partPercent = 0.0;

               if ( sum instanceof Double ) {

                  partPercent = ( (Double) sum ).doubleValue();

                  // Rounding first lets a sum such as 99.996 count as exactly 100 and be shown as
                  // completed.
                  Value temp = new Value( partPercent );
                  temp.round( 2 );
                  partPercent = temp.doubleValue();


                  if ( partPercent > 100.0 ) {

                     stateString = application.getCaption( "EarnedValue", "ERROR > Plan" );

                  }
                  else if ( partPercent == 100.0 ) {

                     stateString = application.getCaption( "EarnedValue", "completed" );

                  }
                  else if ( partPercent > 0.0 ) {

                     stateString = application.getCaption( "EarnedValue", "in progress" );

                  }
                  else if ( partPercent == 0.0 ) {

                     double trackedTime = 0.0;

                     if ( ttMap.containsKey( "Sum" ) ) {

                        Object ttSum = ttMap.get( "Sum" );

                        if ( ttSum instanceof Double ) {

                           trackedTime = ( (Double) ttSum ).doubleValue();

                        }

                     }

                     if ( trackedTime > 0.0 ) {

                        stateString = application.getCaption( "EarnedValue", "in progress" );

                     }
                     else {

                        stateString = application.getCaption( "EarnedValue", "planned" );

                     }

                  }

               }

            }

            part.put( "Part", stateString );

            writeRow( writer, timeStamps, part );

         }


         writeEmptyRow( writer, columns );

// --------------------------------------------------------------- Earned Value

         writeHeader( writer,
                      application.getCaption( "EarnedValue", "EarnedValue" ) + unit,
                      application.getCaption( "EarnedValue", "State" ),
                      timeStampCaptions, false, false, false );

         // Earned value per group is compared with its planned total, both rounded to two places:
         // above plan gives the error caption when something was planned and in progress
         // otherwise, 0 depends on tracked time as in the progress section, equality means
         // completed and anything lower in progress.
         for ( int idx = 0; idx < evaTable.size(); idx++ ) {

            Map part = (Map) evaTable.get( idx );
            String stateString = "";
            Map ttMap = (Map) actualTimeTable.get( idx );

            if ( part.containsKey( "Sum" ) ) {

               Object sum = part.get( "Sum" );
               double partEV = 0.0;

               if ( sum instanceof Double ) {

                  partEV = ( (Double) sum ).doubleValue();

                  Value temp = new Value( partEV );
                  temp.round( 2 );
                  partEV = temp.doubleValue();

                  double plannedTimePart = plannedTimesArray[ idx ];

                  temp = new Value( plannedTimePart );
                  temp.round( 2 );
                  plannedTimePart = temp.doubleValue();

                  if ( partEV > plannedTimePart ) {

                     if ( plannedTimePart > 0.0 ) {
                        stateString = application.getCaption( "EarnedValue", "ERROR > Plan" );

                     } else {
                        stateString = application.getCaption( "EarnedValue", "in progress < Plan" );
                     }

                  }
                  else if ( partEV == 0.0 ) {

                     double trackedTime = 0.0;

                     if ( ttMap.containsKey( "Sum" ) ) {

                        Object ttSum = ttMap.get( "Sum" );

                        if ( ttSum instanceof Double ) {

                           trackedTime = ( (Double) ttSum ).doubleValue();

                        }

                     }

                     if ( trackedTime > 0.0 ) {

                        stateString = application.getCaption( "EarnedValue", "in progress < Plan" );

                     }
                     else {

                        stateString = application.getCaption( "EarnedValue", "planned" );

                     }

                  }
                  else if ( partEV == plannedTimePart ) {

                     stateString = application.getCaption( "EarnedValue", "completed = Plan" );

                  }
                  else if ( partEV < plannedTimePart ) {

                     stateString = application.getCaption( "EarnedValue", "in progress < Plan" );

                  }

               }

            }

            part.put( "Part", stateString );

            writeRow( writer, timeStamps, part );

         }

         // The total earned value is classified against the overall planned total without rounding
         // and stored as the part of evaSum; the state table reuses the same string in its summary
         // row.
         String sumStateString = "";

         if ( evaSum.containsKey( "Sum" ) ) {

            Object sum = evaSum.get( "Sum" );

            if ( sum instanceof Double ) {

               double earnedValueSum = ( (Double) sum ).doubleValue();

               if ( earnedValueSum > plannedTimeSum ) {

                  sumStateString = application.getCaption( "EarnedValue", "in progress < Plan" );

               }
               else if ( earnedValueSum == 0.0 ) {

                  if ( actualTimeSum > 0.0 ) {

                     sumStateString = application.getCaption( "EarnedValue", "in progress < Plan" );

                  }
                  else {

                     sumStateString = application.getCaption( "EarnedValue", "planned" );

                  }

               }
               else if ( earnedValueSum == plannedTimeSum ) {

                  sumStateString = application.getCaption( "EarnedValue", "completed = Plan" );

               }
               else if ( earnedValueSum < plannedTimeSum ) {

                  sumStateString = application.getCaption( "EarnedValue", "in progress < Plan" );

               }

            }

            evaSum.put( "Part", sumStateString );

         }

         writeRow( writer, timeStamps, evaSum );
         writeRow( writer, timeStamps, evaAcc );

         writeEmptyRow( writer, columns );


// --------------------------------------------------------------- calculates the figures


         writeHeader( writer, application.getCaption( "EarnedValue", "Figures" )
                      + unit, "", timeStampCaptions, false, false, true );

         // The figures section reuses the running-total rows, renaming their captions in place and
         // replacing the accumulated caption in "Sum" with the abbreviations BCWS, ACWP and BCWP.
         planAcc.put( "Caption", application.getCaption( "EarnedValue", "Planned" ) );
         planAcc.put( "Sum", "BCWS" );

         writeRow( writer, timeStamps, planAcc );

         trackAcc.put( "Caption", application.getCaption( "EarnedValue", "Tracked" ) );
         trackAcc.put( "Sum", "ACWP" );

         writeRow( writer, timeStamps, trackAcc );

         evaAcc.put( "Caption", application.getCaption( "EarnedValue", "Earned Value" ) );
         evaAcc.put( "Sum", "BCWP" );

         writeRow( writer, timeStamps, evaAcc );

         writeEmptyRow( writer, columns );

// --------------------------------------------------------------- calculates the differences

         writeHeader( writer, application.getCaption( "EarnedValue", "Differences" )
                      + unit, "", timeStampCaptions, false, false, false );

         // The difference rows computed before the charts are written with their formula text in
         // the sum column.
         writeRow( writer, timeStamps, diffTime );
         writeRow( writer, timeStamps, diffBudget );
         writeRow( writer, timeStamps, diffCost );

         writeEmptyRow( writer, columns );

         // close table
         writer.close( table );

// --------------------------------------------------------------- Picture for earned value (chart one)

         writer.write( Text.line( "" ) );

         // Images are referenced by the absolute path of the files saved earlier.
         Image image = new Image( imageFile1.getAbsolutePath() );

         writer.write( image );

         image = new Image( imageFile2.getAbsolutePath() ); // differences chart

         writer.write( image );
         writer.write( Text.line( "" ) );

// --------------------------------------------------------------- project state table

         if ( showProjectStateTable ) {

            // Eleven columns, matching the eleven cells of writeProjectStateHeader, of each group
            // row, of the summary row and of every row of the cost blocks below.
            final int table2Size = 11;

            Table table2 = new Table( table2Size );
            table2.setBorder( 2 );
            table2.setCellspacing( 0 );
            table2.setCellpadding( 2 );

            writer.write( table2 );


            writeProjectStateHeader( writer, unit );

            // Both sums are rebuilt from the tables for the summary row.
            double trackedTimeSum = 0.0;
            double earnedValueSum = 0.0;

            for ( int idx = 0; idx < planTable.size(); idx++ ) {

               Map part = (Map) planTable.get( idx );
               String partCaption = "";

               if ( part.containsKey( "Caption" ) ) {

                  // part description (group name)
                  partCaption = (String) part.get( "Caption" );

               }

               writeCell( writer, partCaption );

               double percent = 0.0;

               if ( part.containsKey( "Sum" ) ) {

                  Object ts = part.get( "Sum" );

                  if ( ts instanceof Double ) {

                     double plannedTimePart = ( (Double) ts ).doubleValue(); // planned value of this part

                     plannedTimesArray[ idx ] = plannedTimePart;  // Used Later for Deviation

                     if ( plannedTimeSum > 0.0 ) {

                        percent = ( plannedTimePart / plannedTimeSum ) * 100.0;

                     }

                  }

               }

               Map trackPart = (Map) trackTable.get( idx );

               double trackedTime = 0.0;

               if ( trackPart.containsKey( "Sum" ) ) {

                  Object ist = trackPart.get( "Sum" );

                  if ( ist instanceof Double ) {

                     trackedTime = ( (Double) ist ).doubleValue();

                     trackedTimeSum += trackedTime;

                  }

               }

               double differenceTime = 0.0;

               // "Part" of the tracked row holds the tracked minus planned deviation stored in the
               // tracked section.
               if ( trackPart.containsKey( "Part" ) ) { // part is real diff

                  Object diffObject = trackPart.get( "Part" );

                  if ( diffObject instanceof Double ) {

                     differenceTime = ( (Double) diffObject ).doubleValue();

                  }

               }

               Map evaPart = (Map) evaTable.get( idx );
               double earnedValue = 0.0;

               if ( evaPart.containsKey( "Sum" ) ) {

                  Object ist = evaPart.get( "Sum" );

                  if ( ist instanceof Double ) {

                     earnedValue = ( (Double) ist ).doubleValue();

                     earnedValueSum += earnedValue; // Used Later for Summary

                  }

               }

               Map progressPart = (Map) progressTable.get( idx );
               double progress = 0.0;

               if ( progressPart.containsKey( "Sum" ) ) {

                  Object sum = progressPart.get( "Sum" );

                  if ( sum instanceof Double ) {

                     progress = ( (Double) sum ).doubleValue();

                  }

               }

               // The state caption set in the progress section, shown in the last column.
               String dummyPart = "";

               if ( progressPart.containsKey( "Part" ) ) {

                  Object part1 = progressPart.get( "Part" );

                  if ( part1 instanceof String ) {

                     dummyPart = (String) part1;

                  }

               }

               // % of all items

               writeCell( writer, new Double( percent ) );
               // Together with the part percentage just before, the cells follow the header order:
               // planned, tracked, deviation, deviation percentage, earned value, its deviation
               // from plan, that deviation as percentage, progress and state.
               writeCell( writer, new Double( plannedTimesArray[ idx ] ) );
               writeCell( writer, new Double( trackedTime ) );
               writeCell( writer, new Double( differenceTime ) );

               double diffPlanPercent = 0.0;

               if ( plannedTimesArray[ idx ] > 0.0 ) {

                  // Example: a deviation of 10 against 100 planned gives 10; without a plan the
                  // percentage stays 0.
                  diffPlanPercent = ( differenceTime / plannedTimesArray[ idx ] ) * 100.0;

               }

               writeCell( writer, new Double( diffPlanPercent ) );

               writeCell( writer, new Double( earnedValue ) );

               // Example: 80 earned against 100 planned gives -20 and, below, -20 percent.
               double diffEarnedPlan = earnedValue - plannedTimesArray[ idx ];

               writeCell( writer, new Double( diffEarnedPlan ) );
               double earnedPlanPercent = 0.0;

               if ( plannedTimesArray[ idx ] > 0.0 ) {

                  // prevent divide by zero
                  earnedPlanPercent = ( diffEarnedPlan / plannedTimesArray[ idx ] ) * 100.0;

               }

               writeCell( writer, new Double( earnedPlanPercent ) );
               writeCell( writer, new Double( progress ) );
               writeCell( writer, dummyPart );

            }

// --------------------------------------------------------------- writing summary

            // note, that the variables on diffSum, plannedTimeSum, etc.are the Summary

            writeCell( writer, application.getCaption( "EarnedValue", "Sum" ) );

            // The summary row uses the overall totals; its part is fixed at 100 and its deviation
            // is the diffSum from the tracked section.
            writeCell( writer, new Double( 100.0 ) );
            writeCell( writer, new Double( plannedTimeSum ) );
            writeCell( writer, new Double( trackedTimeSum ) );
            writeCell( writer, new Double( diffSum ) );
            double diffPlanPercentSum = 0.0;

            if ( plannedTimeSum > 0.0 ) {

               diffPlanPercentSum = ( diffSum / plannedTimeSum ) * 100.0;

            }

            writeCell( writer, new Double( diffPlanPercentSum ) );
            writeCell( writer, new Double( earnedValueSum ) );

            double diffEarnedPlan = earnedValueSum - plannedTimeSum;

            writeCell( writer, new Double( diffEarnedPlan ) );
            double diffEarnedPlanPercentSum = 0.0;

            if ( plannedTimeSum > 0.0 ) {

               diffEarnedPlanPercentSum = ( diffEarnedPlan / plannedTimeSum ) * 100.0;

            }

            writeCell( writer, new Double( diffEarnedPlanPercentSum ) );
            double earnedPlanPercentSum = 0.0;

            if ( plannedTimeSum > 0.0 ) {

               // In the summary row the progress column holds earned value as a share of the
               // overall plan. Example: 60 earned of 120 planned gives 50.
               earnedPlanPercentSum = ( earnedValueSum / plannedTimeSum ) * 100.0;

            }

            writeCell( writer, new Double( earnedPlanPercentSum ) );
            writeCell( writer, sumStateString );

            // end summary

            writeEmptyLine( writer, table2Size, "" );
            writeEmptyRow( writer, table2Size );

// --------------------------------------------------------- repeat the upper results as costs in TEUR

            writeProjectStateEURHeader( writer, " [TEUR]" );


            // The hourly production price from the configuration; when unset it stays 0 and every
            // internal and external cost below becomes 0.
            double factor = 0.0;

            ConfigDocument configDoc = projectile.getConfig();
            if ( !configDoc.getHourlyPriceProduction().isNull() ) {
              factor = configDoc.getHourlyPriceProduction().doubleValue();
            }

            double fixedPrice = 0.0; // project volume

            // A Volume field, even a null one, decides alone: when it exists but is null the
            // volume stays 0 and Budget is not read; only without a Volume field is a non-null
            // Budget used.
            if ( inputDocument.hasValue( "Volume" ) ) {

                if ( !inputDocument.getValue( "Volume" ).isNull() ) {

                   fixedPrice = inputDocument.doubleValue( "Volume" );

                }

            } else if ( !inputDocument.getValue( "Budget" ).isNull() ) {

               fixedPrice = inputDocument.doubleValue( "Budget" );

            }

            // Divided by 1000 to match the [TEUR] unit of these rows; the direct costs below are
            // scaled the same way.
            fixedPrice = fixedPrice/1000; // TEUR

            // These use the raw hour totals, independent of ShowDays and ShowCosts. Example: 80
            // internal hours, a factor of 800 and 8 hours per day give 80 * 800 / 1000 / 8 = 8.
            double internalPlannedCosts = internalPlannedTime  * factor /1000 / hoursPerDay;
            double internalTrackedCosts = internalActualTime   * factor /1000 / hoursPerDay;
            double internalCostsDiff    = internalTrackedCosts - internalPlannedCosts;

            double externalPlannedCosts = externalPlannedTime * factor /1000 / hoursPerDay;
            double externalTrackedCosts = externalActualTime  * factor /1000 / hoursPerDay;
            double externalCostsDiff    = externalTrackedCosts - externalPlannedCosts;

            double realCosts = DirectCost.getDirectCosts( inputDocument ) /1000;

            // Tracked costs combine internal, external and direct costs, all in thousands.
            double allTrackedCosts = internalTrackedCosts + externalTrackedCosts + realCosts;

            // The cells follow writeProjectStateEURHeader: volume, planned cost, tracked cost, a
            // zero remainder, a total equal to tracked, the factor, the cost difference and its
            // percentage, the cover and its ratio.
            writeCell( writer, application.getCaption( "EarnedValue", "Cost base" ) );
            writeCell( writer, new Double( fixedPrice ) );
            writeCell( writer, new Double( internalPlannedCosts + externalPlannedCosts ) );
            writeCell( writer, new Double( allTrackedCosts ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( allTrackedCosts ) );

            writeCell( writer, new Double( factor ) );
            writeCell( writer, new Double( internalCostsDiff + externalCostsDiff ) );


            double costsPercent = 0;

            if ( internalCostsDiff + externalCostsDiff > 0 ) {

               costsPercent = ( allTrackedCosts / ( internalCostsDiff + externalCostsDiff) ) * 100.0;

            }

            writeCell( writer, new Double( costsPercent ) );

            // Cover is the volume left after tracked costs, cover2 its ratio to the volume, 0 when
            // there is no positive volume. Example: volume 50 and tracked 40 give 10 and 0.2.
            double cover = fixedPrice - allTrackedCosts;

            writeCell( writer, new Double( cover ) );

            double cover2 = 0.0;

            if( fixedPrice > 0 ) {

              cover2 = cover / fixedPrice;

            }

            writeCell( writer, new Double( cover2 ) );

            writeEmptyLine( writer, table2Size, "" );

// --------------------------------------------------------------- factor table

            // Empty cells before the description columns
            writeCell( writer, " " );
            writeCell( writer, " " );
            writeCell( writer, " " );
            writeCell( writer, " " );
            writeCell( writer, " " );
            writeCell( writer, " " );

            writeCell( writer, application.getCaption( "EarnedValue", "HK1 rate" ) );
            writeCell( writer, application.getCaption( "EarnedValue", "Ratio" ) );
            writeCell( writer, application.getCaption( "EarnedValue", "Class" ) );

            writeCell( writer, " " );  // empty
            writeCell( writer, " " );  // empty

            // Project states efforts
            writeCell( writer, application.getCaption( "EarnedValue", "Own effort" ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( internalPlannedCosts ) );
            writeCell( writer, new Double( internalTrackedCosts ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( internalTrackedCosts ) );

            writeCell( writer, new Double( factor ) );
            writeCell( writer, new Double( 1.0 ) );
            writeCell( writer, application.getCaption( "EarnedValue", "Junior Consultant" ) );


            // These two blanks complete the previous nine-cell row to eleven columns; the same
            // pattern follows every labelled row below, keeping the grid of table2 aligned.
            writeCell( writer, " " );
            writeCell( writer, " " );
            writeCell( writer, application.getCaption( "EarnedValue", "Third party effort" ) );

            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( externalPlannedCosts ) );
            writeCell( writer, new Double( externalTrackedCosts ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( externalTrackedCosts ) );

            writeCell( writer, new Double( factor ) );
            writeCell( writer, new Double( 1.0 ) );
            writeCell( writer, application.getCaption( "EarnedValue", "Consultant" ) );


            writeCell( writer, " " );
            writeCell( writer, " " );
            writeCell( writer, application.getCaption( "EarnedValue", "Real costs" ) );

            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( realCosts ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( realCosts ) );

            writeCell( writer, new Double( factor ) );
            writeCell( writer, new Double( 1.0 ) );
            writeCell( writer, application.getCaption( "EarnedValue", "Senior Consultant" ) );


            writeCell( writer, " " );
            writeCell( writer, " " );
            writeCell( writer, application.getCaption( "EarnedValue", "Effort" ) + "[%]" );

            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( 0.0 ) );
            writeCell( writer, new Double( 0.0 ) );

            writeCell( writer, new Double( factor ) );
            writeCell( writer, new Double( 1 ) );
            writeCell( writer, application.getCaption( "EarnedValue", "Management Consultant" ) );


            writeCell( writer, " " ); // empty for row
            writeCell( writer, " " ); // empty

            writeCell( writer, application.getCaption( "EarnedValue", "Own effort until today" ) + unit );

            writeCell( writer, " " ); // empty
            writeCell( writer, " " ); // empty
            writeCell( writer, " " ); // empty
            writeCell( writer, " " ); // empty
            // Tracked total summed from the state table rows, in the display unit appended to the
            // label.
            writeCell( writer, new Double( trackedTimeSum ) );
            writeCell( writer, " " ); // empty
            writeCell( writer, new Double( 4 ) );
            writeCell( writer, application.getCaption( "EarnedValue", "Employees pd / total" ) );
            writeCell( writer, " " ); // empty
            writeCell( writer, " " ); // empty

            writeEmptyLine( writer, table2Size, "" );

            writeEmptyRow( writer, table2Size );
            // The bottom block writes its header cells and three captioned empty lines before
            // table2 is closed.
            setBottomTable( writer, table2Size );

            writer.close( table2 );

            writer.write( Text.line( "" ) ); // separation line

         } // end showProjectStateTable


// --------------------------------------------------------------- Parameter info

         SpreadSheet parameterInfo = ChartUtils.createDefaultParameterInfo( this );

         // A two-column table of the chart's parameter captions and values; rows whose first cell
         // is null are skipped.
         Table parameterInfoTable = new Table( 2 );

         writer.write( parameterInfoTable );

         for ( int idx = 0; idx < parameterInfo.getMaxY(); idx++ ) {

            if ( parameterInfo.get( 0, idx ) != null ) {

               writer.write( new SimpleCell( parameterInfo.get( 0, idx )
                     .getString() ) );
               writer.write( new SimpleCell( parameterInfo.get( 1, idx )
                     .getString() ) );

            }

         }

         writer.close( parameterInfoTable );


         // Normal end: the writer is closed first, then the stream it wraps.
         writer.close();

         out.close();

      }
      catch ( BsmException ex ) {

         // Business exceptions are both logged and passed to application.show; the method still
         // returns true.
         application.log( ex );
         application.show( ex );

      }
      catch ( IOException ex ) {

         // I/O failures are only logged; the method still returns true.
         application.log( ex );

      }


      return true;

   }


   /**
    * Returns a Vector starting with the given project, followed by the document behind each
    * Subprojects link in list order; lookup failures surface as the declared exceptions.
    */
   private List createJobsProjects( Document project )
         throws AccessException, DataNotFoundException {

      Vector result = new Vector();

      ValueList documents = null;

      result.add( project );
      documents = project.collectionValue( "Subprojects" );

      for ( int i = 0; i < documents.size(); i++ ) {
         result.add( application.getDocument( documents.get( i ).documentLinkValue() ) );

      }

      return result;

   }


   public View createSpecialView() {

      return specialView;

   }


   /**
    * Writes one header row: a bold caption, the part caption, a third cell showing Sum when
    * showSum is set, else Total when showTotal is set, else empty, and one cell per period with
    * its caption, or empty when showDates is false. Example: 5 captions give 3 + 4 = 7 cells,
    * matching the main table.
    */
   private void writeHeader( IOWriter writer, String caption,
         String partCaption, List timeStampCaptions, boolean showSum,
         boolean showTotal, boolean showDates )
         throws FormatterException {

      SimpleCell c = new SimpleCell( caption );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( partCaption );
      c.setBorder( 1 );

      writer.write( c );

      if ( showSum ) {

         c = new SimpleCell( application.getCaption( "EarnedValue", "Sum" ) );

      }
      else if ( showTotal ) {

         c = new SimpleCell( application.getCaption( "EarnedValue", "Total" ) );

      }
      else {

         c = new SimpleCell( "" );

      }

      c.setBorder( 1 );

      writer.write( c );

      // Stops at size() - 1, the same bound as the period loops, so the header has one cell per
      // period column.
      for ( int i = 0; i < timeStampCaptions.size() - 1; i++ ) {

         String date = (String) timeStampCaptions.get( i );

         if ( showDates ) {

            c = new SimpleCell( date );

         }
         else {

            c = new SimpleCell( "" );

         }

         c.setBorder( 1 );

         writer.write( c );

      }

   }


   /**
    * Writes one row into the main table: caption, part, sum and a cell per period. "Part" may be
    * missing (blank cell), a String or a Double; "Sum" must be present as a String or a Double.
    * Periods without a value print as empty cells.
    */
   private void writeRow( IOWriter writer, List timeStamps, Map row )
         throws FormatterException {

      SimpleCell c = new SimpleCell( (String) row.get( "Caption" ) );

      c.setBorder( 1 );

      writer.write( c );


      if ( row.containsKey( "Part" ) ) {

         Object part = row.get( "Part" );

         if ( part instanceof String ) {

            c = new SimpleCell( (String) part );

         }
         else {

            // Numeric parts are rounded to two places and formatted; the right alignment set below
            // applies to text parts as well.
            c = new SimpleCell( Value.round( ( (Double) part ).doubleValue(), 2 ) );

         }

      }
      else {

         c = new SimpleCell( " " );

      }

      c.setBorder( 1 );
      c.setAlign( (byte) 3 );   // numbers align to right
      c.setNumberFormat( numberFormat );

      writer.write( c );


      Object sum = row.get( "Sum" );

      if ( sum instanceof String ) {

         c = new SimpleCell( (String) sum );

      }
      else {

         c = new SimpleCell( Value.round( ( (Double) sum ).doubleValue(), 2 ) );

      }

      c.setBorder( 1 );
      c.setAlign( (byte) 3 );   // numbers align to right
      c.setNumberFormat( numberFormat );
      writer.write( c );

      for ( int i = 0; i < timeStamps.size() - 1; i++ ) {

         DateTime date = (DateTime) timeStamps.get( i );
         Double d = (Double) row.get( date );

         if ( d != null ) {

            c = new SimpleCell( Value.round( d.doubleValue(), 2 ) );
            c.setNumberFormat( numberFormat );

         }
         else {

            c = new SimpleCell( "" );

         }

         c.setBorder( 1 );
         c.setAlign( (byte) 3 );   // here too

         writer.write( c );

      }

   }


   /**
    * Writes the eleven bold headers of the project state table; value columns get the unit,
    * percentage columns " [%]".
    */
   private void writeProjectStateHeader( IOWriter writer, String unit )
         throws FormatterException {

      SimpleCell c = new SimpleCell( application.getCaption( "EarnedValue", "Project state" ) + unit );

      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Part" ) );

      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );


      c = new SimpleCell( application.getCaption( "EarnedValue", "Planned" ) + unit );

      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Tracked" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + unit );

      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + " [%]" );

      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Earned Value" ) + unit );

      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Deviation from plan" ) + " [%]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Progress" ) + " [%]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "State" ) );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

   }


   /**
    * Writes size bordered, non-bold cells, the content in the first and a single space in the
    * rest, filling one full row of a table of that width.
    */
   private void writeEmptyLine( IOWriter writer, int size, String content )
         throws FormatterException {

      for ( int i = 0; i < size; i++ ) {

         SimpleCell c;

         if ( i < 1 ) {

            c = new SimpleCell( content );

         }
         else {

            c = new SimpleCell( " " );

         }

         c.setBorder( 1 );
         c.setBold( false );

         writer.write( c );

      }

   }


   /**
    * Eleven bold headers for the cost block, matching the cells written for the cost base row;
    * volume, cost, difference and cover columns carry the unit.
    */
   private void writeProjectStateEURHeader( IOWriter writer, String unit )
         throws FormatterException {

      SimpleCell c = new SimpleCell(
              application.getCaption( "EarnedValue", "Project state" )
              + unit + " ("
              + application.getCaption( "EarnedValue", "net" ) + ")" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Volumen net" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Planned" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Tracked" ) + unit  );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Remainder Planned" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cost Total" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "HKI factor" ) );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cost difference" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cost difference" ) + " [%]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cover" ) + unit );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cover" ) + " [%]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

   }


   /**
    * A String becomes a plain bordered cell; any other content must be a Double and becomes a
    * right-aligned number rounded to two places with the shared format.
    */
   private void writeCell( IOWriter writer, Object cellContent )
         throws FormatterException {
   // create a cell filled with the object content

      if ( cellContent instanceof String ) {

         SimpleCell c = new SimpleCell( (String) cellContent );

         c.setBorder( 1 );
         writer.write( c );

      }
      else {

         SimpleCell c = new SimpleCell( Value.round( ( (Double) cellContent )
               .doubleValue(), 2 ) );
         c.setBorder( 1 );
         c.setAlign( (byte) 3 );
         c.setNumberFormat( numberFormat );
         writer.write( c );

      }

   }


   /**
    * Writes columns empty cells without any border setting, one blank row when columns equals the
    * table width; writeEmptyLine is the bordered variant.
    */
   private void writeEmptyRow( IOWriter writer, int columns )
         throws FormatterException {

      for ( int i = 0; i < columns; i++ ) {

         writer.write( new SimpleCell( "" ) );

      }

   }


   /**
    * Writes eleven header cells, ten of them bold and one a plain blank, whatever size is, then
    * three captioned empty lines of size cells each.
    */
   private void setBottomTable( IOWriter writer, int size )
         throws FormatterException {

      SimpleCell c = new SimpleCell(
              application.getCaption( "EarnedValue", "Project state misc" ) + " [TEUR]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      writeCell( writer, " " );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Monthly rate" ) );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Begin date" ) );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Duration in months" ) );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Sum overall interval" ) );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c =
            new SimpleCell( application.getCaption( "EarnedValue", "Sum end project" ) );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance total"  ) + " [TEUR]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance total"  ) + " [%]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance" ) + " [TEUR]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );

      c = new SimpleCell( application.getCaption( "EarnedValue", "Cover maintenance" ) + " [%]" );
      c.setBorder( 1 );
      c.setBold( true );

      writer.write( c );


      writeEmptyLine( writer, size, application.getCaption( "EarnedValue", "Program maintenance" ) );
      writeEmptyLine( writer, size, application.getCaption( "EarnedValue", "Earnings of maintenance" ) + " [TEUR]" );
      writeEmptyLine( writer, size, application.getCaption( "EarnedValue", "Costs external for maintenance" ) + " [TEUR]" );

   }


   /**
    * Returns the first or last linked budget limit of the project; only "first" and "last" select
    * a link. A null project, no BudgetLimits value or an empty list give null, as does a failed
    * lookup, which is logged.
    */
   private Document getBudgetLimit( String choice, Document project ) {

      Document budgetLimit = null;

      if ( project != null ) {

         // The lookup uses the application of the project document.
         Application application = project.getApplication();

         if ( project.hasValue( "BudgetLimits" ) ) {

            ValueList budgetLimits = project.collectionValue( "BudgetLimits" );

            int size = budgetLimits.size();

            if ( size > 0 ) {

               DocumentLink link = null;

               if ( choice.equals( "first" ) ) {

                  link = budgetLimits.get( 0 ).documentLinkValue();

               }
               else if ( choice.equals( "last" ) ) {

                  link = budgetLimits.get( size - 1 ).documentLinkValue();

               }


               // The link's access control is switched off before the document is fetched.
               link.setAccessControl( false );

               try {

                  budgetLimit = application.getDocument( link );

               }
               catch ( AccessException ex ) {

                  application.log( ex );

               }
               catch ( DataNotFoundException ex ) {

                  application.log( ex );

               }

            }

         } // has value

      } // project != null

      return budgetLimit;

   }


   /**
    * Adds value to the Double stored under key, creating it on first use. Example: on an empty map
    * adding 5 and then 3 leaves 8. The key must not hold a String, such as the "Sum" of a
    * running-total row, or the cast fails.
    */
   private void add( Map map, Object key, double value ) {

      Double oldValue = (Double) map.get( key );

      if ( oldValue == null ) {

         oldValue = new Double( value );

      }
      else {

         oldValue = new Double( oldValue.doubleValue() + value );

      }

      map.put( key, oldValue );

   }


   /**
    * Reads a Double entry with an absent key counting as 0.0, which the running totals use when
    * combining the previous and current entries; the key must not hold a String.
    */
   private double get( Map map, Object key ) {

      Double oldValue = (Double) map.get( key );

      if ( oldValue == null ) {

         return 0.0;

      }
      else {

         return oldValue.doubleValue();

      }

   }


   /**
    * Registers this class with ChartRegistry under "EarnedValue" and "EVA".
    */
   @Override
   public void registerChart() {

      ChartRegistry.registerChart( "EarnedValue", "EVA", getClass() );

   }


   public byte getType() {

      return 3;

   }

}
