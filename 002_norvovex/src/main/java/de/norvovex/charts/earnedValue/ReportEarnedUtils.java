/*
 * Computes earned-value cost figures (actual, forecast, planned and billed) for projects and their
 * baselines over a date range that includes both ends. The first getActualCosts reads the
 * EarnedValue module settings and splits each range at today: the part before today goes to the
 * project-level getActualCosts, and the rest goes to getPlannedCosts or getCostsForecast.
 * calculateOverlapPart prorates amounts that cover a date span, such as budgets and monthly
 * invoice forecasts, onto the requested range. All methods are static and share no state, and
 * settings are read again on each call. A failure on a single job, receipt or confirmation is
 * logged and that item is skipped, so the totals stay usable.
 */
package de.norvovex.charts.earnedValue;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.baseline.PlanJob;
import de.norvovex.modules.baseline.PlanProject;
import de.norvovex.modules.earnedValue.EarnedValueModule;
import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.project.LegacyTimeAccountingSystem;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

import java.util.Calendar;
import java.util.Vector;

/**
 * Utility methods for the earned value reports.
 */
public class ReportEarnedUtils {
  
  /**
   * Gets the actual costs for the given time span. 
   * 
   * @param application
   * @param projectile 
   * @param documents
   * @param start start date including
   * @param end ende date inclusive
   * @param recalculateCache 
   * @return
   */
  public static double getActualCosts (
      Application application,
      Projectile projectile,
      CollectionDocument documents,
      DateTime start,
      DateTime end,
      ComputationCache recalculateCache) {
    
    double cost = 0.0;
    
    // An empty collection returns 0.0 before the EarnedValue module is looked up.
    if (documents.getDocumentCount() < 1) 
      return cost;
    
    // today and tomorrow mark the boundary between the actual part and the forecast part of a
    // range; tomorrow is a copy of today with setMidnight(true) applied.
    DateTime today = application.getLocalTime ().today ();
    DateTime tomorrow = new DateTime (today);
    tomorrow.setMidnight (true);
    
    ProjectileSettings projectileSettings = projectile.getSettings ();
    
    EarnedValueModule earnedValueModule = 
        (EarnedValueModule) application.getModule ("EarnedValue");
    boolean useBudgetAsCost = earnedValueModule.getUseBudgetAsCost ();
    boolean useInvoiceFCAsForecast = false;
    boolean usePlanAsForecast = false;
    boolean useTimeRestAsForecast = false;
    boolean useForecastNone = false;
    // If the mode matches none of the four strings, every flag stays false, so the forecast part
    // of a Project goes to getCostsForecast with both flags off and adds 0.0, and a PlanProject
    // adds nothing.
    String forecastMode = earnedValueModule.getForecastMode ();
    if (forecastMode.equals ("plan")) {
      usePlanAsForecast = true;
    } else if (forecastMode.equals ("rest")) {
      useTimeRestAsForecast = true; 
    } else if (forecastMode.equals ("invoice")) {
      useInvoiceFCAsForecast = true;
    } else if (forecastMode.equals ("none")) {
      useForecastNone = true;
    }
    boolean useTodayAsFuture = earnedValueModule.getUseTodayAsFuture ();
    boolean useReceiptsAsCost = earnedValueModule.getUseReceiptsAsCost ();
    boolean useTravelsAsCost = earnedValueModule.getUseTravelsAsCost ();
    boolean useDrivesAsCost = earnedValueModule.getUseDrivesAsCost ();
    boolean useForInvAsCost = earnedValueModule.getUseForInvAsCost ();
    
    // Only documents of type Project and PlanProject add to the result; documents of any other
    // type are passed over.
    for (int p = 0; p < documents.getDocumentCount (); p++) {
      Document document = documents.getDocument (p);
      
      if (document.getType ().equals ("Project")) {
        Project projectUtil = new Project (document);
        
        // A range that ends before today is all in the past, so only booked costs are counted,
        // with no forecast.
        if (end.compareTo (today)<0) {
          //cost in vergangenheit
          cost += getActualCosts (
              application, 
              projectileSettings,
              recalculateCache, 
              projectUtil, 
              start, 
              end, 
              useBudgetAsCost, 
              useReceiptsAsCost, 
              useTravelsAsCost, 
              useDrivesAsCost, 
              useForInvAsCost);
          
        } else {
          //cost werden in der zukunft oder sp√§teres ende 
          TimePeriod period = new TimePeriod (start, end);
          // A range that includes today splits at tomorrow. For example, with start Jan 1, end Jan
          // 31 and today Jan 15, actual costs are taken from Jan 1 to tomorrow and the forecast
          // from tomorrow to Jan 31.
          if (useTodayAsFuture && period.isInside (today)) {
            //costs aus der vergangenheit 
            cost += getActualCosts(
                application,
                projectileSettings,
                recalculateCache, 
                projectUtil, 
                start, 
                tomorrow, 
                useBudgetAsCost, 
                useReceiptsAsCost, 
                useTravelsAsCost,
                useDrivesAsCost, 
                useForInvAsCost);
            
            // Plan mode forecasts from the valid baseline when one exists and from the project
            // itself otherwise; getPlannedCosts handles both document types.
            if (usePlanAsForecast) {
              CollectionDocument wrap = new CollectionDocument (application);
              Document baseLineOrProject = 
                  getValidBaseline (application, document);
              wrap.addDocument (baseLineOrProject);
              cost += getPlannedCosts (application, projectile, wrap, 
                  tomorrow, end, recalculateCache);
            } else {
              //invoiceFC, time+material
              cost += getCostsForecast (
                  application, 
                  recalculateCache, 
                  document, 
                  projectUtil, 
                  tomorrow, 
                  end, 
                  useInvoiceFCAsForecast, 
                  useTimeRestAsForecast);
            }
            
          } else {
            // Reached when the range lies after today, or includes today while useTodayAsFuture is
            // off. In both cases the whole range, including any past days, is costed as forecast
            // and no actual costs are added.
            if (usePlanAsForecast) {
              //plan kosten
              CollectionDocument wrap = new CollectionDocument (application);
              Document baseLineOrProject = getValidBaseline (application, document);
              wrap.addDocument (baseLineOrProject);
              cost += getPlannedCosts (application, projectile, wrap, start, end, recalculateCache);
            } else {
              //invoiceFC, time+material
              cost += getCostsForecast (application, recalculateCache, 
                  document, projectUtil, start, end, useInvoiceFCAsForecast,
                  useTimeRestAsForecast);
            }
          }
          
        }
        
      } else if (document.getType ().equals ("PlanProject")) {
        
        // A baseline has no booked costs, so a range that lies fully in the past adds nothing for
        // it.
        if (end.compareTo (today)<0) {
          //cost in vergangenheit
          
        } else {
          //cost werden in der zukunft oder sp√§teres ende 
          TimePeriod period = new TimePeriod (start, end);
          if (useTodayAsFuture && period.isInside (today)) {
            // For a baseline, plan mode and rest mode both use planned costs; invoice mode adds
            // nothing.
            if (usePlanAsForecast||useTimeRestAsForecast) {
              //plan kosten
              CollectionDocument wrap = new CollectionDocument (application);
              wrap.addDocument (document);
              cost += getPlannedCosts (application, projectile, wrap, tomorrow, end, recalculateCache);
            } 
            
          } else {
            if (usePlanAsForecast||useTimeRestAsForecast) {
              //plan kosten
              CollectionDocument wrap = new CollectionDocument (application);
              wrap.addDocument (document);
              cost += getPlannedCosts (application, projectile, wrap, start, end, recalculateCache);
            } 
          }
          
        }   
        
      }
      
    }
    
    return cost;
    
  }
  
  
  /**
   * Gets the forecast proportional to the given time span (linear distribution)
   * across the forecast.
   * 
   * @param forecast
   * @param begin
   * @param end
   * @return
   */
  public static double getForecastAmount (
      Document forecast, 
      DateTime begin, DateTime end) {
    
    double overlap = 0.0;
    
    // When begin and end are both null, the overlap stays 0.0, so the method returns 0.0 and not
    // the full amount.
    if (!(begin==null&&end==null)) {
      DateTime fcStart = forecast.dateValue ("EstimationDate");
      // A forecast covers one calendar month from its EstimationDate; for example, Mar 1 gives a
      // last day of Mar 31, which calculateOverlapPart makes exclusive again as Apr 1.
      DateTime fcEnd = new DateTime (fcStart);
      fcEnd.add (Calendar.MONTH, 1);
      fcEnd.add (Calendar.DATE, -1);
      overlap = calculateOverlapPart (fcStart, fcEnd, begin, end);
    }
    
    return overlap * forecast.doubleValue ("ForecastAmount");

  }

  
  
  /**
   * @return actual costs for the given time span
   * (inclusive start and end)*/
  public static double getActualCosts (
      Application application,
      ProjectileSettings projectileSettings,
      ComputationCache recalculateCache,
      Project projectUtil,
      DateTime start,
      DateTime end,
      boolean useBudgetAsCost,
      boolean useReceiptsAsCost,
      boolean useTravelsAsCost,
      boolean useDrivesAsCost, 
      boolean useForInvAsCost) {

    double cost = 0.0;

    // Labour cost is the salary part of each job's pricing within the range, and it is built from
    // the same cache that the caller passes in.
    CollectionDocument jobs = projectUtil.getJobs (true, false);

    for (int j = 0; j < jobs.getDocumentCount (); j++) {
      Document job = jobs.getDocument (j);

      // A job whose pricing throws is logged and adds nothing, so the remaining jobs are still
      // counted.
      try {
        JobPricing jobPricing = 
            new JobPricing (job, recalculateCache, true, start, end, false);
        double jc = jobPricing.getSalary (start, end, null, recalculateCache); 
        cost += jc;
      } catch (Exception ex) {
        application.log (ex);
      }
    }

    // Each budget adds its BudgetExtern amount in proportion to how much of the budget's date span
    // falls inside the range.
    if (useBudgetAsCost) {

      CollectionDocument budgets = projectUtil.getBudgets (true, false);

      for (int i = 0; i < budgets.getDocumentCount (); i++) {
        Document budget = budgets.getDocument (i);

        double factor = 
            calculateOverlapPart (
                budget.dateValue ("DateBegin"), 
                budget.dateValue ("DateEnd"), 
                start, 
                end);

        cost += factor * budget.doubleValue ("BudgetExtern");

      }
    }
    
    // Receipt costs are limited by a condition on the Travel link, and by the receipt Date against
    // each bound of the range that is set.
    if (useReceiptsAsCost) {
      Vector<QueryExpression> receiptCheck = new Vector<QueryExpression> ();
      receiptCheck.addElement (
          new QueryExpression (
              "Travel", (byte) 0, new Value (Value.TYPE_DOCUMENT_LINK)));
      // A bound is added only when it is non-null, so a null start or end leaves that side of the
      // range open.
      if (start != null) {
        receiptCheck.addElement (new QueryExpression (
            "Date", (byte) 5, new Value (start)));
      }
      if (end != null) {
        receiptCheck.addElement (new QueryExpression (
            "Date", (byte) 3, new Value (end)));
      }
      CollectionDocument receipts = 
          projectUtil.getActualOfType (
              true, 
              false, 
              "Receipt", 
              new Vector (), 
              receiptCheck);
      
      for (int r = 0; r < receipts.getDocumentCount (); r++) {
        Document receipt = receipts.getDocument (r);
        // Receipts whose cost import account is on the module's ignore list are left out.
        if (!skipReceipt (receipt))
          cost += receipt.doubleValue ("Amount");
      }
    }

    // Travel costs use the travel's TimeBegin for the date filter and add its Sum field; unlike
    // receipts and drives, no condition on a Travel link is applied.
    if (useTravelsAsCost) {
      Vector<QueryExpression> receiptCheck = new Vector<QueryExpression> ();
      if (start != null) {
        receiptCheck.addElement (new QueryExpression (
            "TimeBegin", (byte) 5, new Value (start)));
      }
      if (end != null) {
        receiptCheck.addElement (new QueryExpression (
            "TimeBegin", (byte) 3, new Value (end)));
      }
      CollectionDocument receipts = 
          projectUtil.getActualOfType (
              true, 
              false, 
              "Travel", 
              new Vector (), 
              receiptCheck);
      
      for (int r = 0; r < receipts.getDocumentCount (); r++) {
        cost += receipts.getDocument (r).doubleValue ("Sum");
      }
    }

    // Drive costs carry the same Travel link condition as receipts, filter on DriveBegin and add
    // the Amount field.
    if (useDrivesAsCost) {
      Vector<QueryExpression> receiptCheck = new Vector<QueryExpression> ();
      receiptCheck.addElement (
          new QueryExpression (
              "Travel", (byte) 0, new Value (Value.TYPE_DOCUMENT_LINK)));
      if (start != null) {
        receiptCheck.addElement (new QueryExpression (
            "DriveBegin", (byte) 5, new Value (start)));
      }
      if (end != null) {
        receiptCheck.addElement (new QueryExpression (
            "DriveBegin", (byte) 3, new Value (end)));
      }
      CollectionDocument receipts = 
          projectUtil.getActualOfType (
              true, 
              false, 
              "Drive", 
              new Vector (), 
              receiptCheck);
      
      for (int r = 0; r < receipts.getDocumentCount (); r++) {
        cost += receipts.getDocument (r).doubleValue ("Amount");
      }
    } 
    
    // Foreign invoice lines count only when their invoice has status BILLED and an invoice date
    // between start and end, both included; each qualifying line adds its AmountExternal.
    if (useForInvAsCost) {
      Vector queryExpressions = new Vector ();
      queryExpressions.add (
          Query.exp ("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice"));
      queryExpressions.add (
          Query.exp ("ForeignInvoice.InvoiceStatus", "=", 
              new Value(InvoiceStatus.BILLED.toString ())));
      queryExpressions.add (
          Query.exp ("ForeignInvoice.InvoiceDate", ">=", 
              new Value(start)));
      queryExpressions.add (
          Query.exp ("ForeignInvoice.InvoiceDate", "<=", 
              new Value(end)));

      CollectionDocument forIvLines = 
          projectUtil.getActualOfType (
              true, 
              false, 
              "ForeignInvoiceLine", 
              null,
              queryExpressions);

      for (int t = 0; t < forIvLines.getDocumentCount (); t++) {
        Document forInvLine = forIvLines.getDocument (t);
        cost += forInvLine.doubleValue ("AmountExternal");
      }
      
    }

    return cost;

  }
  

  /** 
   * @param application
   * @param recalculateCache
   * @param document
   * @param projectUtil
   * @param start
   * @param end
   * @param useInvoiceFCAsForecast
   * @param useTimeRestAsForecast
   * @return forecasted cost*/
  public static double getCostsForecast (
      Application application, 
      ComputationCache recalculateCache, 
      Document document, 
      Project projectUtil, 
      DateTime start, 
      DateTime end, 
      boolean useInvoiceFCAsForecast, 
      boolean useTimeRestAsForecast) {
    
    double cost = 0.0;
    
    
    // The invoice forecast adds the prorated share of every InvoiceForecast linked to this
    // project; when no InvoiceForecast template exists, this step adds nothing.
    if (useInvoiceFCAsForecast) {     
      DocumentTemplate fcTemplate = application.getTemplate ("InvoiceForecast");
      if (fcTemplate != null) {
        Query query = Query.create (false, "InvoiceForecast");
        query.add ("Project", "=", new Value (document.createDocumentLink ()));
        
        CollectionDocument fcs = application.performQuery (query);
        
        for (int c = 0;c<fcs.getDocumentCount ();c++)
          cost += getForecastAmount (fcs.getDocument (c), start, end);
        
      }
    }
    
    
    // In rest mode a job that starts planning after end is skipped. The whole call returns 0.0
    // when end is before today. That discards amounts already summed, including the invoice
    // forecast.
    if (useTimeRestAsForecast) {
      // Rest mode estimates the labour cost still to come for each job as tracking factor times
      // planned employee hours times internal hourly price.
      DateTime today = application.getLocalTime ().today ();
      final TimeAccountingSystem timeAccountingSystem = 
          new LegacyTimeAccountingSystem ();
      final TimeTrackingCache timeTrackingCache = TimeTrackingCache.NO_CACHE;
      
      Projectile projectile = 
          application.getComponentOfType (Projectile.class);
      
      CollectionDocument jobs = projectUtil.getJobs (true, false);
      
      for (int j = 0; j < jobs.getDocumentCount (); j++) {
        Document job = jobs.getDocument (j);
        
        // The early return is reached only once a job is found that begins planning on or before
        // end; if every job starts after end, the loop only skips and the invoice amount is kept.
        if (end.compareTo (job.dateValue ("BeginDatePlanning"))<0) {
          continue;
        } else if (end.compareTo (today)<0) {
          // no forecast for a time span that ended in the past
          return 0.0;
          
        } else {
                    
          Job jobEntity = new JobDocument (job);
          
          // The tracking forecast factor is taken as of today, whatever range is being forecast.
          double fc = 
              jobEntity.findTrackingForecastFactor(projectile,
                  today.getTime (), 
                  timeAccountingSystem, 
                  recalculateCache, 
                  false, 
                  timeTrackingCache);
          
          // Planned working times of the job's employee over the range are summed, using only
          // suitable contracts.
          double employeeTime = 
              CollectionUtils.sumDouble (
                  jobEntity.getEmployee ().findPlannedWorkingTimes(
                      projectile, 
                      start.getTime (), 
                      end.getTime (), 
                      recalculateCache, 
                      Employee.FindContract.ONLY_SUITABLE).values ());

          double forecast = fc * employeeTime;
          
          double intPrice = 0.0;
          // The internal hourly price is looked up at the start date; a null price, or a price
          // lookup that throws, leaves it at 0.0, so that job adds nothing.
          try {
            Value internalPrice = 
                JobPricing.getHourlyPrice (
                    application, 
                    job, 
                    start, 
                    true, 
                    recalculateCache, 
                    false,
                    true);
            if (internalPrice != null && !internalPrice.isNull ()) {
              intPrice = internalPrice.doubleValue ();
            }
          } catch (DatastoreException ex) {
            application.log (ex);
          }
          
          // Each job's amount is rounded to two decimals before it is added; for example, a factor
          // of 0.5 times 40 hours times a price of 80 adds 1600.00.
          cost += Value.round (forecast * intPrice, 2);
          
        }
        
      }
      
    }
    
    
    return cost;

  }
  


  
  /** 
   * @param documents "Project"  or "PlanProject" collection document
   * @param start inclusive start time in which to calculate the planned costs
   * @param end  inclusive end time in which to calculate the planned costs
   * @return planned costs for the given time span*/
  public static double getPlannedCosts (
      Application application,
      Projectile projectile,
      CollectionDocument documents,
      DateTime start,
      DateTime end,
      ComputationCache recalculateCache) {

    double plan = 0.0;

    if (documents.getDocumentCount () < 1) 
      return plan;

    EarnedValueModule earnedValueModule = 
        (EarnedValueModule) application.getModule ("EarnedValue");
    // Budgets are added to the plan only when the module enables budgets as plan.
    boolean useBudgetAsPlan = earnedValueModule.getUseBudgetAsPlan ();
    earnedValueModule.getUseJobPlannings ();

    for (int p = 0; p < documents.getDocumentCount (); p++) {
      Document document = documents.getDocument (p);

      // For a live project, the planned hours of each job within the range are costed through
      // JobUtils.getEstimatedCost.
      if (document.getType ().equals ("Project")) {
        Project projectUtil = new Project (document);
        
        // job planning
        CollectionDocument jobs = projectUtil.getJobs (true, false);

        for (int j = 0; j < jobs.getDocumentCount (); j++) {
          Document job = jobs.getDocument (j);

          try {
            Job jobEntity = new JobDocument (job);
            double estimatedTime =             
                jobEntity.getPlannedTime(projectile,
                    start.getTime (), 
                    end.getTime (), 
                    recalculateCache, 
                    false, 
                    false);

            double jc = JobUtils.getEstimatedCost(job, start, end, estimatedTime, true, recalculateCache);
            
            // Project job costs are rounded to three decimals per job, while baseline job costs
            // further down are added unrounded.
            plan += Value.round (jc, 3);
          } catch (Exception ex) {
            application.log (ex);
          }
        }

        if (useBudgetAsPlan) {
          CollectionDocument budgets = projectUtil.getBudgets (true, false);

          for (int i = 0; i < budgets.getDocumentCount (); i++) {
            Document budget = budgets.getDocument (i);

            double factor = 
                calculateOverlapPart (
                    budget.dateValue ("DateBegin"), 
                    budget.dateValue ("DateEnd"), 
                    start, 
                    end);

            plan += factor * budget.doubleValue ("BudgetExtern");
          }
        }

      } else if (document.getType ().equals ("PlanProject")) {
        // For a baseline, the planning time comes from the stored plan job and not from live job
        // planning.
        PlanProject planUtil = new PlanProject (document);
        // baseline planning
        CollectionDocument planJobs = planUtil.getJobs (true, false);

        for (int j = 0; j < planJobs.getDocumentCount (); j++) {
          Document job = planJobs.getDocument (j);

          try {
            // A baseline job that throws is logged and skipped, as with live jobs.
            PlanJob jobUtil = new PlanJob (job);            
            double estimatedTime =
                jobUtil.getJobPlanningTime (start, end);
            
            double jc = JobUtils.getEstimatedCost (job, start, end, estimatedTime, true, recalculateCache);
            
            plan += jc;
          } catch (Exception ex) {
            application.log (ex);
          }
        }
        
        // Baseline budgets are prorated onto the range in the same way as project budgets.
        if (useBudgetAsPlan) {
          CollectionDocument budgets = planUtil.getBudgets (true, false);

          for (int i = 0; i < budgets.getDocumentCount (); i++) {
            Document budget = budgets.getDocument (i);

            double factor = 
                calculateOverlapPart (
                    budget.dateValue ("DateBegin"), 
                    budget.dateValue ("DateEnd"), 
                    start, 
                    end);

            plan += factor * budget.doubleValue ("BudgetExtern");
          }
        }

      }

    }

    return plan;

  }
  
  


  /** 
   * @param fcBegin begin of forecast time span
   * @param fcEnd end of forecast time span
   * @param tpBegin begin of time span to calculate a weighting for
   * @param tpEnd end of time span to calculate a weighting for
   * @return a weighting in the range [0..1] which gives a mapping for amounts 
   * in [fcBegin..fcEnd] to the time span [tpBegin..tpEnd]*/
  public static double calculateOverlapPart (
      DateTime fcBegin,
      DateTime fcEnd,
      DateTime tpBegin,
      DateTime tpEnd) {

    double weighting = 0.0;

    // A span with neither date set counts as covering the whole range, so the caller keeps the
    // full amount.
    if ((fcBegin==null)&&(fcEnd==null)) {
      // no dates set: return 100%
      return 1.0;
    }

    // One day is added to each end, so that a span whose last day is included becomes a period
    // that ends just after that day.
    DateTime endInclusive = new DateTime (fcEnd);
    endInclusive.add (Calendar.DATE, 1);

    TimePeriod timePeriodFC =
        new TimePeriod (fcBegin, endInclusive);
    
    TimePeriod timePeriodTP = null;
    // If either bound of the requested range is null, no period is built and the weighting stays
    // 0.0.
    if (tpBegin!=null&&tpEnd!=null) {
      DateTime invEndInclusive = new DateTime (tpEnd);
      invEndInclusive.add (Calendar.DATE, 1);

      timePeriodTP =
          new TimePeriod (tpBegin, invEndInclusive);
    }

    if (timePeriodTP!=null) {
      // The weighting is the length of the overlap divided by the length of the forecast span. For
      // example, a budget for Jan 1–10 against a range of Jan 6–20 overlaps Jan 6–10, which is 5
      // of 10 days, giving 0.5; a null cut leaves 0.0.
      TimePeriod cut =
          timePeriodFC.cut (timePeriodTP);
      if (cut!=null) {
        long ms = cut.getMsecs ();
        long msFC = timePeriodFC.getMsecs ();
        if (ms==msFC) weighting = 1.0;
        weighting = (double)ms/msFC;
      }
    }
    
    return weighting;

  }

  /** 
   * @param application
   * @param project
   * @return valid baseline or project (if not present)*/
  public static Document getValidBaseline (
      Application application, Document project) {
    
    // A baseline is searched only when the PlanProject template exists and defines
    // ValidPlanProject, and the input is a Project; in any other case the input is returned
    // unchanged, null included.
    DocumentTemplate planProjectT = application.getTemplate ("PlanProject");
    if (planProjectT != null && 
        planProjectT.hasValue ("ValidPlanProject") && 
        project!=null && 
        project.getType ().equals ("Project")) {
      Query query = Query.create (false, "PlanProject");
      query.add ("BaselineSource", "=", new Value (project.createDocumentLink ()));
      query.add ("ValidPlanProject", "=", new Value (true));
      
      // If several baselines are marked valid, the first one the query returns is used.
      CollectionDocument validPlans = application.performQuery (query);
      if (validPlans.getDocumentCount ()>0) 
        return validPlans.getDocument (0);
      else
        return project;
      
    } else return project;
    
  }


  /** 
   * @param receipt
   * @return true if the receipt does not contribute to costs because the
   * SAKNR of its cost import is configured to be ignored*/
  public static boolean skipReceipt (Document receipt) {
    // A null receipt, a receipt without a cost import link, or a cost import without SAKNR is
    // never skipped.
    boolean skip = false;
    if (receipt!=null) {
      Application application = receipt.getApplication ();
      if (receipt.hasValue ("CostImport")&&
          !receipt.getValue ("CostImport").isNull ()) {
        try {
          Document costImport = receipt.followLink ("CostImport", false);
          if (costImport!=null) {
            EarnedValueModule earnedValueModule = 
                (EarnedValueModule) application.getModule ("EarnedValue");
            if (costImport.hasValue ("SAKNR")&&
                !costImport.getValue ("SAKNR").isNull ()) {
              Value sakNR = costImport.getValue ("SAKNR");
              // The SAKNR value is matched against the module's ignore list by the list's contains
              // test.
              if (earnedValueModule.getIgnoreSAKNR ().contains (sakNR)) {
                skip = true;
              }
            }
          }
        } catch (Exception ex) {
          application.log (ex);
        }
      }
    }
    return skip;
  }


  /**
   * Sums billed confirmation amounts for the given projects and all their sub-projects, each
   * reduced by its project's target margin; dateField names the header date that is compared with
   * the range, and a null bound leaves that side open.
   */
  public static double getBilledConfirmationAmount (
      Application application,
      Projectile projectile,
      CollectionDocument projects,
      DateTime start,
      DateTime end,
      String dateField) {
    double sum = 0.0;
    
    // The project collection is first expanded with its sub-projects, and their links become the
    // project filter for the bulk load.
    Vector projectLinks = new Vector ();
    CollectionDocument subProjects = 
        projectile.addSubProjects (projects);
    
    for (int p = 0;p<subProjects.getDocumentCount ();p++) {
      DocumentLink proLink = subProjects.getDocumentLink (p);
      projectLinks.add (proLink);
    }
    
    Query query = new Query ();
    query.setDocumentType ("ConfirmationHeader");
    query.setAccessControl (false);
    
    // Only confirmation headers with status BILLED are counted.
    query.add ("ConfirmationStatus", 
        "=", 
        new Value (ConfirmationStatus.BILLED.toString ()));
    
    if (start != null) 
      query.add (dateField, ">=",  new Value (start));
    if (end != null)
      query.add (dateField, "<=",  new Value (end));
    
    // The project links are passed to bulkLoad as query packages, and bulkLoad combines them with
    // the status and date conditions.
    CollectionDocument billedConfirmations = 
        projectile.bulkLoad (query, 
            projectile.getQueryPackages ("Project", "=", projectLinks));
    
    for (int c = 0;c<billedConfirmations.getDocumentCount ();c++) {
      Document confDoc = billedConfirmations.getDocument (c);
      // cover is the share of the amount left after the margin. For example, Amount 1000 with a
      // TargetMargin of 25 adds 750; a margin above 100 floors cover at 0, and if the project
      // can't be read the full amount counts.
      double cover = 1.0;
      
      try {
        Document project = confDoc.followLink ("Project", false);
        if (project!=null&&project.hasValue ("TargetMargin")) {
          double margin = project.doubleValue ("TargetMargin")/100.0;
          cover -= margin;
          if (cover<0.0) cover = 0.0;
        }
      } catch (Exception ex) {
        application.log (ex);
      }
      
      sum += confDoc.doubleValue ("Amount") * cover;
      
    }
    
    return sum;
  }

  
  
  
}
