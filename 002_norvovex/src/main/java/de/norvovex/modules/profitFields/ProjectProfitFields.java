/*
 * Computes profit, revenue and surcharge figures for project documents, writes them back onto the
 * project, and spreads project surcharge percentages onto offer lines. recalculate adds up job
 * pricing, order lines, budgets, HOAI work stages, offers and confirmations into the profit
 * fields. It saves the project with datastore actions switched off and then recalculates each
 * subproject the same way. calculateSurchargeFields builds a chain of surcharge amounts from the
 * stored RevenuePrim and the project budgets, so its figures follow the last recalculate.
 * addProjectSurchargesOffer reads the percentages that chain left on the project, applies them to
 * each job or budget offer line, and puts the leftover rounding difference on one surcharge
 * position line. setResetPercentFields copies the percent fields to and from their "2" shadow
 * fields, or zeroes them.
 */
package de.norvovex.modules.profitFields;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.MathUtils;

import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIUtils;
import de.norvovex.pmkernel.OrderStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Job;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectile.Projectile;

import java.util.Vector;

/**
 * Holds only static helpers and two static field-name arrays. No per-call state is kept between
 * calls, so each method works only on the documents passed to it.
 */
public class ProjectProfitFields
{

  /**
   * Mode values accepted by setResetPercentFields. They are matched by string content, so any
   * other string makes that method change nothing.
   */
  public final static String STORE = "restore";
  public final static String RETRIEVE = "retrieve";
  public final static String CLEAR = "clear";


  /**
   * Every name here must exist on a project or recalculate leaves it untouched. Every name is also
   * written on each run that passes that check, so adding a name means adding a matching setValue
   * in recalculate.
   */
  private static String[] profitFields =
    { "RevenuePrim", "CostsPrim", "ProfitPrim", "ProfitPercentPrim", "RevenueInternalPrim",
      "CostsInternalPrim", "ProfitInternalPrim", "ProfitPercentInternalPrim",
      "RevenueExternalPrim", "CostsExternalPrim", "ProfitExternalPrim", "ProfitPercentExternalPrim",
      "RevenueTotal", "CostsTotal", "ProfitTotal", "ProfitPercentTotal", "SurchargeFixedPriceAbs",
      "SurchargeRiskAbs", "SurchargeManagementAbs", "RevenueTotalFinal", "ProfitTotalFinal",
      "ProfitPercentTotalFinal",

      "OfferValueRevenue", "OfferValueCosts", "OfferValueProfit", "OfferValueProfitP",
      "OrderValueRevenue", "OrderValueCosts", "OrderValueProfit", "OrderValueProfitP" };


  /**
   * Gate list for calculateSurchargeFields and addProjectSurchargesOffer. A project that lacks any
   * single one of these fields is skipped by both methods.
   */
  private static String[] surchargeFields =
    { "JobAndBudgetEfforts", "ProjectSurcharge", "FERatePercent", "FERateAmount", "VVPercent",
      "VVAmount", "FreightPercent", "FreightAmount", "FinancingMonths", "FinancingPercent",
      "FinancingAmount", "ProjIntervalMonths", "ProjIntervalPercent", "ProjIntervalAmount",
      "ProductionCosts", "ProfitPercent", "ProfitAmount", "OfferMinusProvisions",
      "ProvisionPercent", "ProvisionAmount", "WithholdingTaxPercent",
      "WithholdingTaxAmount", "OfferPlusProvisions" };


  /**
   * Recalculates profit fields of the project and its subprojects.
   */
  public static void recalculate( Document project )
  {
    // caching needs to be set up here to avoid double instantiations in pricing engine
    ComputationCache computationCache = ComputationCache.getInstance( project
        .getApplication() );

    // The application is fetched once and reused for logging, module checks, query lookups and the
    // Projectile component below.
    Application application = project.getApplication();

    // Supplies the settings passed to external pricing for every job in the loop below.
    Projectile projectile =
      application.getComponentOfType( Projectile.class );

    // The recursion into subprojects sits inside this block. A project that fails checkFields is
    // not recalculated, and neither are its subprojects through this call.
    if ( (project != null) && checkFields( project ) )
    {
      // Assessment data is refreshed only when this property is present, non-null and true. A
      // failure is logged and the profit calculation still goes ahead.
      Value assessmentData =
        project.getProperty( "RecalculateAssessmentData" );
      if ( (assessmentData != null) && !assessmentData.isNull()
          && assessmentData.booleanValue() )
      {
        try
        {
          Project.updateAssessmentData( project, application );
        }
        catch ( Exception ex )
        {
          application.log( ex );
        }
      }

      // Primary figures come from jobs and are split into internal and external parts by
      // Job.isExternalEffort. Secondary figures come from budgets.
      double revenuePrimInternal = 0;
      double revenuePrimExternal = 0;
      double revenuePrimTotal = 0;

      double costsPrimInternal = 0;
      double costsPrimExternal = 0;
      double costsPrimTotal = 0;

      double profitPrimInternal = 0;
      double profitPrimExternal = 0;
      double profitPrimTotal = 0;

      double profitPercentPrimInternal = 0;
      double profitPercentPrimExternal = 0;
      double profitPercentPrimTotal = 0;

      double revenueSec = 0;
      double costsSec = 0;

      double revenueTotal = 0;
      double costsTotal = 0;
      double profitTotal = 0;

      double profitPercentTotal = 0;

      // Kept as Double so that null can mean "no percent entered". A null percent later selects
      // the branch that derives the percent from the stored absolute amount.
      Double surchargeFixedPricePercent = null;
      Double surchargeRiskPricePercent = null;
      Double surchargeManagementPercent = null;
      Double guarantyPercent = null;

      double revenueTotalFinal = 0;
      double profitTotalFinal = 0;

      double profitPercentTotalFinal = 0;

      double offerValueRevenue = 0;
      double offerValueCosts = 0;
      double offerValueProfit = 0;
      double offerValueProfitP = 0;

      double orderValueRevenue = 0;
      double orderValueCosts = 0;
      double orderValueProfit = 0;
      double orderValueProfitP = 0;

      // A percent is taken only when the field exists and holds a non-null value. Otherwise it
      // stays null.
      if(project.hasValue("SurchargeFixedPrice")&&!project.getValue("SurchargeFixedPrice").isNull()){
        surchargeFixedPricePercent =
          project.doubleValue( "SurchargeFixedPrice" );}
      if(project.hasValue("SurchargeRisk")&&!project.getValue("SurchargeRisk").isNull()){
        surchargeRiskPricePercent =
          project.doubleValue( "SurchargeRisk" );
      }
      if(project.hasValue("SurchargeProjectManagement")&&!project.getValue("SurchargeProjectManagement").isNull()){
        surchargeManagementPercent =
          project.doubleValue( "SurchargeProjectManagement" );
      }
      if(project.hasValue("SurchargeGuaranty")&&!project.getValue("SurchargeGuaranty").isNull()){
        guarantyPercent =
          project.doubleValue( "SurchargeGuaranty" );
      }

      // The wrapper supplies the jobs, order lines, budgets and subprojects used throughout the
      // calculation.
      Project projectUtil = new Project( project );


      CollectionDocument jobs =
        projectUtil.getJobs( true, false );

      for ( int j = 0; j < jobs.getDocumentCount(); j++ )
      {
        Document jobDoc = jobs.getDocument( j );
        Job jobUtil = new Job( jobDoc );
        // Chooses the cost basis for this job: the estimated salary when true, otherwise the
        // estimated full cost.
        boolean takeSalary = jobUtil.compareProjectEmployeeSociety(computationCache);

        double jobCostsPrim = 0;
        double jobRevenuePrim = 0;

        // Revenue is assigned before cost. If the cost pricing throws, the exception is logged,
        // the revenue already found is kept, and the cost stays 0 for this job.
        try{
          // revenue is independent from using job values or employee values
          jobRevenuePrim =
          ExternalJobPricing.getEstimatedExternalCost(
            jobDoc, projectile.getSettings(), null, null,
            computationCache, false ) [0];


          if(takeSalary){
              jobCostsPrim = new JobPricing ( jobDoc, computationCache, false, null, null, true).getEstimatedSalary();
          }else{
              jobCostsPrim = new JobPricing ( jobDoc, computationCache, false, null, null, true).getEstimatedFullCost();
          }
        }
        catch(DatastoreException ex){
          application.log(ex);
        }

        // External jobs feed the external totals and all other jobs feed the internal ones. Both
        // also feed the running totals below.
        if ( Job.isExternalEffort( jobDoc ) )
        {
          costsPrimExternal += jobCostsPrim;
          revenuePrimExternal += jobRevenuePrim;
        }
        else
        {
          costsPrimInternal += jobCostsPrim;
          revenuePrimInternal += jobRevenuePrim;
        }

        // These running totals are overwritten at the calculate step by external plus internal.
        // That overwrite is what brings in order-line amounts, which are added to the external
        // costs only.
        costsPrimTotal += jobCostsPrim;
        revenuePrimTotal += jobRevenuePrim;
      }


      // Order lines are counted only for projects that carry both the SpecialRKA and SpecialTN
      // fields. Their presence is checked, not their values.
      if ( project.hasValue( "SpecialRKA" ) &&
        project.hasValue( "SpecialTN" ) )
      {
        // add the internal amounts of all order lines of the project
        // whose order is not cancelled to the external costs
        Vector<QueryExpression> exp = new Vector<QueryExpression>();
        // The first expression joins each order line to its OrderHeader through Order. The second
        // drops lines whose header status is the cancelled status.
        exp.add( Query.exp( "Order", "->", "OrderHeader" ) );
        exp.add( Query.exp( "OrderHeader.OrderStatus", "!=",
          new Value( OrderStatus.CANCELLED.toString() ) ) );

        CollectionDocument orderLines =
          projectUtil.getActualOfType( true, false, "OrderLine", new Vector(), exp );

        for ( int o = 0; o < orderLines.getDocumentCount(); o++ )
        {
          Document orderLine = orderLines.getDocument( o );
          // Each line's AmountInternal raises the external costs, and through the later sum it
          // also raises CostsPrim. It lowers ProfitExternalPrim and ProfitPrim without touching
          // revenue.
          costsPrimExternal +=
            orderLine.doubleValue( "AmountInternal" );
        }
      }

      // ------------------------- Budgets ---------------------------

      double sumBudgetInt = 0;

      // For each budget, BudgetExtern counts as secondary revenue and BudgetIntern as secondary
      // cost.
      CollectionDocument budgets =
        projectUtil.getBudgets( true, false );

      for ( int b = 0; b < budgets.getDocumentCount(); b++ )
      {
        Document budget = budgets.getDocument( b );
        double budgetInternal = budget.doubleValue( "BudgetIntern" );
        double budgetExternal = budget.doubleValue( "BudgetExtern" );

        revenueSec += budgetExternal;
        costsSec += budgetInternal;
        // Holds the same total as costsSec, but is kept apart because ExternalCosts and FreeBudget
        // add it to the external job costs.
        sumBudgetInt += budgetInternal;
      }

      // ------------------------- calculate values ---------------------------

      revenuePrimTotal =
        revenuePrimExternal + revenuePrimInternal;
      // Rebuilt from the split sums, so it includes the order-line amounts that the job loop's
      // running total did not include.
      costsPrimTotal =
        costsPrimExternal + costsPrimInternal;

      profitPrimInternal =
        revenuePrimInternal - costsPrimInternal;
      profitPrimExternal =
        revenuePrimExternal - costsPrimExternal;
      profitPrimTotal =
        revenuePrimTotal - costsPrimTotal;

      // Each percentage is left at 0 when its revenue is 0, which avoids a division by zero.
      // Example: revenue 1000 and costs 800 give profit 200, which is 20%.
      if ( revenuePrimInternal != 0 )
      {
        profitPercentPrimInternal =
          profitPrimInternal / revenuePrimInternal * 100d;
      }

      if ( revenuePrimExternal != 0 )
      {
        profitPercentPrimExternal =
          profitPrimExternal / revenuePrimExternal * 100d;
      }

      if ( revenuePrimTotal != 0 )
      {
        profitPercentPrimTotal =
          profitPrimTotal / revenuePrimTotal * 100d;
      }

      // The secondary figures are written only when both fields exist on the project.
      if ( project.hasValue( "RevenueSec" ) &&
        project.hasValue( "CostsSec" ) )
      {
        project.setValue( "RevenueSec", revenueSec );
        project.setValue( "CostsSec", costsSec );
      }


      project.setValue( "RevenuePrim", revenuePrimTotal );

      project.setValue( "CostsPrim", costsPrimTotal );
      project.setValue( "ProfitPrim", profitPrimTotal );
      project.setValue( "ProfitPercentPrim", profitPercentPrimTotal );

      project.setValue( "RevenueInternalPrim", revenuePrimInternal );
      project.setValue( "CostsInternalPrim", costsPrimInternal );

      // Optional fields are written only if the project template has them, so projects without
      // these fields are still processed.
      if ( project.hasValue( "InternalCosts" ) )
      {
        project.setValue( "InternalCosts", costsPrimInternal );
      }

      if ( project.hasValue( "ExternalCosts" ) )
      {
        // Adds internal budgets to the external job and order-line costs. Example: external costs
        // 2000 and BudgetIntern total 1000 give 3000.
        project.setValue( "ExternalCosts", costsPrimExternal +
          sumBudgetInt );
      }

      if ( project.hasValue( "StartBudget" ) &&
        project.hasValue( "FreeBudget" ) )
      {
        // Example: StartBudget 10000, internal costs 3000, external costs 2000 and internal
        // budgets 1000 give a FreeBudget of 4000.
        double freeBudget =
          project.doubleValue( "StartBudget" ) - costsPrimInternal -
            (costsPrimExternal + sumBudgetInt);
        project.setValue( "FreeBudget", freeBudget );
      }

      // also overwrite EstimatedEarnings with the recalculated revenue
      if ( project.hasValue( "EstimatedEarnings" ) )
      {
        // take revenuePrimTotal, i.e. the revenue without the HOAI work stages
        project.setValue( "EstimatedEarnings", revenuePrimTotal );
      }

      project.setValue( "ProfitInternalPrim", profitPrimInternal );
      project.setValue( "ProfitPercentInternalPrim",
        profitPercentPrimInternal );

      project.setValue( "RevenueExternalPrim", revenuePrimExternal );
      project.setValue( "CostsExternalPrim", costsPrimExternal );
      project.setValue( "ProfitExternalPrim", profitPrimExternal );
      project.setValue( "ProfitPercentExternalPrim",
        profitPercentPrimExternal );

      double hoaiRevenueTotal = 0;

      // HOAI work-stage amounts count toward revenue only when that module is installed. Otherwise
      // hoaiRevenueTotal stays 0.
      if ( application.hasModule( HOAIModule.MODULE_NAME ) )
      {
        // find all hoai ws of the project and add their costs amounts to the revenue
        for ( Document workStage : HOAIUtils.getWorkStages( project, true, false ) )
        {
          hoaiRevenueTotal +=
            workStage.doubleValue( "CostsAmount" );
        }
      }

      // Example: primary revenue 20000, budget revenue 5000 and HOAI 3000 give a RevenueTotal of
      // 28000. Costs are primary plus internal budgets, and HOAI adds no costs.
      revenueTotal = revenuePrimTotal + revenueSec + hoaiRevenueTotal;
      costsTotal = costsPrimTotal + costsSec;

      profitTotal = revenueTotal - costsTotal;

      if ( revenueTotal != 0 )
      {
        profitPercentTotal = profitTotal / revenueTotal * 100d;
      }

      project.setValue( "RevenueTotal", revenueTotal );
      project.setValue( "CostsTotal", costsTotal );
      project.setValue( "ProfitTotal", profitTotal );
      project.setValue( "ProfitPercentTotal", profitPercentTotal );

      // The query is looked up by client id and name. If it is absent, all four offer values stay
      // 0 and are still written.
      Query offerQuery =
        application.getQueryManager().getQuery( application.getClientId(), "ProjectOffers" );

      // ------------ add up value from offerline costs -----

      if ( offerQuery != null )
      {
        Query oq = new Query( offerQuery );
        oq.setContext( project );
        CollectionDocument offers = application.perform( oq );

        for ( Document offer : offers )
        {
          // An offer with no OfferLines or with a null Amount is skipped entirely. It adds neither
          // revenue nor costs.
          ValueList offerLines = offer.collectionValue( "OfferLines" );
          if ( (offerLines != null) &&
            !offer.get( "Amount" ).isNull() )
          {
            // Costs are the summed AmountInternal of the documents linked from the offer lines.
            // Revenue is the offer's own Amount.
            offerValueCosts += getCosts( application, offerLines );
            offerValueRevenue +=
              offer.get( "Amount" ).doubleValue();
            // Profit and percent are recomputed from the running sums on every counted offer, so
            // the final values cover all offers. Example: Amounts 1000 and 3000 with costs 600 and
            // 2400 give profit 1000, which is 25%.
            offerValueProfit = offerValueRevenue - offerValueCosts;
            if ( offerValueRevenue != 0 )
            {
              offerValueProfitP = offerValueProfit /
                offerValueRevenue * 100;
            }
          }
        }
      }

      project.setValue( "OfferValueRevenue", offerValueRevenue );
      project.setValue( "OfferValueCosts", offerValueCosts );
      project.setValue( "OfferValueProfit", offerValueProfit );
      project.setValue( "OfferValueProfitP", offerValueProfitP );


      // Confirmations are handled the same way as offers, using ConfirmationLines, and they fill
      // the OrderValue fields.
      Query confirmationQuery =
        application.getQueryManager().getQuery( application.getClientId(), "ProjectConfirmations" );

      if ( confirmationQuery != null )
      {
        Query cq = new Query( confirmationQuery );
        cq.setContext( project );
        CollectionDocument orders = application.perform( cq );

        for ( Document order : orders )
        {
          ValueList orderLines =
            order.collectionValue( "ConfirmationLines" );
          if ( (orderLines != null) &&
            !order.get( "Amount" ).isNull() )
          {
            orderValueCosts += getCosts( application, orderLines );
            orderValueRevenue +=
              order.get( "Amount" ).doubleValue();
            orderValueProfit = orderValueRevenue - orderValueCosts;
            if ( orderValueRevenue != 0 )
            {
              orderValueProfitP = orderValueProfit /
                orderValueRevenue * 100;
            }
          }
        }
      }

      project.setValue( "OrderValueRevenue", orderValueRevenue );
      project.setValue( "OrderValueCosts", orderValueCosts );
      project.setValue( "OrderValueProfit", orderValueProfit );
      project.setValue( "OrderValueProfitP", orderValueProfitP );

      //-----------------------------------------------------------------------

      double surchargeFixedPriceAbs =
        project.doubleValue( "SurchargeFixedPriceAbs" );
      // A stored percent wins: the absolute is revenueTotal times percent over 100, so 4% of 50000
      // is 2000. With no percent and a revenue that is not zero, the stored absolute is kept and
      // its percent is written back, so 1500 of 50000 gives 3%.
      if ( surchargeFixedPricePercent != null )
      {
        surchargeFixedPriceAbs = revenueTotal *
          surchargeFixedPricePercent /
          100;
      }
      else if ( revenueTotal != 0 )
      {
        surchargeFixedPricePercent =
          surchargeFixedPriceAbs / revenueTotal * 100;
        project.setValue( "SurchargeFixedPrice",
          surchargeFixedPricePercent.doubleValue() );
      }

      double surchargeRiskAbs =
        project.doubleValue( "SurchargeRiskAbs" );

      // Same rule as the fixed-price surcharge, applied to the risk percent and its stored
      // absolute amount.
      if ( surchargeRiskPricePercent != null )
      {
        surchargeRiskAbs = revenueTotal * surchargeRiskPricePercent /
          100;
      }
      else if ( revenueTotal != 0 )
      {
        surchargeRiskPricePercent = surchargeRiskAbs / revenueTotal *
          100;
        project.setValue( "SurchargeRisk", surchargeRiskPricePercent.doubleValue() );
      }

      double surchargeManagementAbs =
        project.doubleValue( "SurchargeManagementAbs" );

      // Same rule again, for the project management surcharge and SurchargeProjectManagement.
      if ( surchargeManagementPercent != null )
      {
        surchargeManagementAbs = revenueTotal *
          surchargeManagementPercent / 100;
      }
      else if ( revenueTotal != 0 )
      {
        surchargeManagementPercent = surchargeManagementAbs /
          revenueTotal * 100;
        project.setValue( "SurchargeProjectManagement",
          surchargeManagementPercent.doubleValue() );
      }

      // Unlike the other surcharges, the guaranty absolute starts at 0. The stored
      // SurchargeGuarantyAbs is used only when no percent is set, revenue is not zero and the
      // field exists.
      double guarantyAbs = 0;

      if ( guarantyPercent != null )
      {
        guarantyAbs = revenueTotal * guarantyPercent / 100;
      }
      else if ( (revenueTotal != 0) &&
        project.hasValue( "SurchargeGuarantyAbs" ) )
      {
        guarantyAbs =
          project.doubleValue( "SurchargeGuarantyAbs" );
        guarantyPercent = guarantyAbs / revenueTotal * 100;

        if ( project.hasValue( "SurchargeGuaranty" ) )
          project.setValue( "SurchargeGuaranty", guarantyPercent.doubleValue() );
      }

      // The sum of all four surcharge absolutes, which is added on top of RevenueTotal.
      double surchargeSumAbs = surchargeFixedPriceAbs +
        surchargeRiskAbs + surchargeManagementAbs + guarantyAbs;

      project.setValue( "SurchargeFixedPriceAbs", surchargeFixedPriceAbs );
      project.setValue( "SurchargeRiskAbs", surchargeRiskAbs );
      project.setValue( "SurchargeManagementAbs", surchargeManagementAbs );

      // Written only when the field exists, matching the optional handling of the guaranty
      // figures.
      if ( project.hasValue( "SurchargeGuarantyAbs" ) )
        project.setValue( "SurchargeGuarantyAbs", guarantyAbs );

      // Costs are unchanged here, so every surcharge raises final profit by its full amount.
      // Example: revenue 28000, surcharges 2000 and costs 22000 give final profit 8000, which is
      // 26.7%.
      revenueTotalFinal =
        revenueTotal + surchargeSumAbs;
      profitTotalFinal =
        revenueTotalFinal - costsTotal;

      if ( revenueTotalFinal != 0 )
      {
        profitPercentTotalFinal =
          profitTotalFinal / revenueTotalFinal * 100d;
      }

      project.setValue( "RevenueTotalFinal", revenueTotalFinal );
      project.setValue( "ProfitTotalFinal", profitTotalFinal );
      project.setValue( "ProfitPercentTotalFinal",
        profitPercentTotalFinal );

      // This internal variant prices on costs, not revenue. Example: costs 40000 at a
      // SurchargeRiskInt of 10% give 4000, so RevenueTotalFinal2 is 44000. It runs only when all
      // three fields exist.
      if ( project.hasValue( "SurchargeRiskInt" ) &&
        project.hasValue( "RevenueTotalFinal2" ) &&
        project.hasValue( "SurchargeRiskAbsInt" ) )
      {

        Double surchargeRiskPercentInt = null;
        double revenueTotalFinalInt = 0;
        double surchargeRiskAbsInt = 0;

        surchargeRiskPercentInt =
          project.doubleValue( "SurchargeRiskInt" );
        surchargeRiskAbsInt = costsTotal *
          surchargeRiskPercentInt / 100;
        revenueTotalFinalInt =
          costsTotal + surchargeRiskAbsInt;
        project.setValue( "SurchargeRiskAbsInt", surchargeRiskAbsInt );
        project.setValue( "RevenueTotalFinal2", revenueTotalFinalInt );
      }

      try
      {
        // Datastore actions are switched off only for this save. The finally block switches them
        // back on even when save throws, so a failed save does not leave actions disabled.
        project.getDatastore().activateActions( false );
        try
        {
          project.save( true );
        }
        finally
        {
          project.getDatastore().activateActions( true );
        }
        // The state is set only after a successful save. A save failure skips it and is logged.
        project.setState( (byte) 1 );
      }
      catch ( DatastoreException ex )
      {
        project.getApplication().log( ex );
      }
      catch ( ApplicationException ex )
      {
        project.getApplication().log( ex );
      }

      // Each subproject runs the full recalculation, including its own save and its own
      // subprojects, after the parent has been saved. The recursion depth follows the project
      // tree.
      CollectionDocument subProjects =
        projectUtil.getSubprojects( false, false );

      //Recalculate all subprojects
      for ( int s = 0; s < subProjects.getDocumentCount(); s++ )
      {
        Document subProjectDoc = subProjects.getDocument( s );
        recalculate( subProjectDoc );
      }

      /*
      Add the management surcharges of the subprojects to RevenueTotalFinal
      (off by default, has to be explicitly switched on)
      Use in project root document by setting property definition of RevenueTotalFinal to
      "ConsiderSurchargeManagementSubprojects": "1"
      Don't use that along with a custom algorithm on the field RevenueTotalFinal
      */
      boolean considerSurchargeManagementSubprojects = project.getProperty( "RevenueTotalFinal", "ConsiderSurchargeManagementSubprojects", new Value(false)).booleanValue();
      // A second pass, opt-in through the property read above. It reads SurchargeManagementAbs of
      // the subprojects after they have been recalculated, adds them to RevenueTotalFinal, and
      // saves the project again with actions off.
      if(considerSurchargeManagementSubprojects){
           subProjects =
              projectUtil.getSubprojects( true, false );

         for ( int s = 0; s < subProjects.getDocumentCount(); s++ )
         {
           Document subProjectDoc = subProjects.getDocument( s );
           revenueTotalFinal += subProjectDoc.doubleValue( "SurchargeManagementAbs" );
         }
         project.setValue( "RevenueTotalFinal", revenueTotalFinal );

         try
         {
           project.getDatastore().activateActions( false );
           try
           {
             project.save( true );
           }
           finally
           {
             project.getDatastore().activateActions( true );
           }
           project.setState( (byte) 1 );
         }
         catch ( DatastoreException ex )
         {
           project.getApplication().log( ex );
         }
         catch ( ApplicationException ex )
         {
           project.getApplication().log( ex );
         }

      }

    }
  }


  /**
   * Checks, if all profit fields exist.
   * 
   * @param projectDoc the project Document
   * @return true, if all fields exist, false otherwise
   */
  protected static boolean checkFields( Document projectDoc )
  {
    // The loop checks every name even after a miss. The result is true only when every entry of
    // profitFields is present.
    boolean ok = true;

      for (int i = 0; i < profitFields.length; i++)
      {
        if (!projectDoc.hasValue(profitFields[i]))
        {
          ok = false;
        }
      }
    return ok;
  }


  /**
   * Sums AmountInternal over the documents linked from the given lines, with access control
   * switched off on each link before loading. Documents that are null, lack the field or hold null
   * add nothing. A missing or refused document goes to handleException and the sum goes on.
   */
  private static double getCosts( Application application,
                                  ValueList lines )
  {
    double costs = 0;

    for ( Value value : lines )
    {
      DocumentLink link = value.documentLinkValue();
      link.setAccessControl( false );

      try
      {
        Document doc = application.getDocument( link );

        if ( (doc != null) && (doc.get( "AmountInternal" ) != null) &&
          !doc.get( "AmountInternal" ).getValue().isNull() )
        {
          costs +=
            doc.get( "AmountInternal" ).doubleValue();
        }
      }
      catch ( DataNotFoundException e )
      {
        application.handleException( e );
      }
      catch ( AccessException e )
      {
        application.handleException( e );
      }
    }

    return costs;
  }


  /**
   * Calculates the surcharge fields of the project.
   * 
   */
  public static void calculateSurchargeFields( Document projectDoc )
  {
    // A null document is ignored, and so is a document missing any surcharge field.
    if ( projectDoc == null )
    {
      return;
    }

    boolean ok = true;

    for ( int i = 0; i < surchargeFields.length; i++ )
    {
      if ( !projectDoc.hasValue( surchargeFields[i] ) )
      {
        ok = false;
      }
    }

    if ( !ok )
    {
      return;
    }


    // Whole-unit rounding for every amount in this chain. Offer lines use cent precision instead.
    int precision = 0;

    Application application =
      projectDoc.getApplication();
    Project projectUtil = new Project( projectDoc );


    // Uses the stored RevenuePrim, so the result reflects the last recalculate and not a fresh
    // pricing run.
    double jobCost = projectDoc.doubleValue( "RevenuePrim" );
    double jobTotal = jobCost;
    projectDoc.setValue( "JobEfforts", jobCost );


    double riskJobEstimationPercent =
      projectDoc.doubleValue( "RiskJobEstimationPercent" );
    double riskJobEstimationAmount = 0;
    // Example: RevenuePrim 20000 at a risk of 10% gives 2000, so JobEffortsAndRisk is 22000.
    if ( riskJobEstimationPercent != 0 )
    {
      riskJobEstimationAmount =
        jobCost * (riskJobEstimationPercent / 100);
    }
    riskJobEstimationAmount =
      Value.round( riskJobEstimationAmount, precision );

    projectDoc
      .setValue( "RiskJobEstimationAmount", riskJobEstimationAmount );
    jobTotal += riskJobEstimationAmount;

    projectDoc.setValue( "JobEffortsAndRisk", jobTotal );

    double budgetCost = 0;
    double budgetTotal = 0;

    CollectionDocument budgets =
      projectUtil.getBudgets( true, false );

    // Only BudgetExtern is summed here. BudgetIntern plays no part in the surcharge chain.
    for ( int b = 0; b < budgets.getDocumentCount(); b++ )
    {
      Document budget = budgets.getDocument( b );
      double budgetExternal = budget.doubleValue( "BudgetExtern" );

      budgetCost += budgetExternal;
    }

    projectDoc.setValue( "BudgetEfforts", budgetCost );
    budgetTotal += budgetCost;

    double riskBudgetPercent =
      projectDoc.doubleValue( "RiskBudgetPercent" );
    double riskBudgetAmount = 0;
    if ( riskBudgetPercent != 0 )
    {
      // Example: budgets of 8000 at a risk of 5% give 400, so BudgetEffortsAndRisk is 8400.
      riskBudgetAmount = budgetCost * (riskBudgetPercent / 100);
    }

    riskBudgetAmount = Value.round( riskBudgetAmount, precision );
    budgetTotal += riskBudgetAmount;

    projectDoc.setValue( "RiskBudgetAmount", riskBudgetAmount );
    projectDoc.setValue( "BudgetEffortsAndRisk", budgetTotal );


    double feRate = 0;
    double vvRate = 0;

    // FE and VV rates come from the linked ProjectSurcharge document. If the link is null, does
    // not resolve or throws, both rates stay 0 and the error is logged.
    try
    {
      if ( !projectDoc.getValue( "ProjectSurcharge" ).isNull() )
      {
        Document proSurcharge =
          projectDoc.followLink( "ProjectSurcharge", false );
        if ( proSurcharge != null )
        {
          feRate = proSurcharge.doubleValue( "FERate" );
          vvRate = proSurcharge.doubleValue( "VV" );
        }
      }
    }
    catch ( Exception ex )
    {
      application.log( ex );
    }

    double effortTotal = jobTotal + budgetTotal;
    projectDoc.setValue( "JobAndBudgetEfforts", effortTotal );

    projectDoc.setValue( "FERatePercent", feRate );
    // The FE rate is applied to the job total only. VV and freight are applied to the job total
    // plus the budget total.
    projectDoc.setValue( "FERateAmount",
      Value.round( jobTotal * (feRate / 100), precision ) );
    projectDoc.setValue( "VVPercent", vvRate );
    projectDoc.setValue( "VVAmount", Value.round(
      effortTotal * (vvRate / 100), precision ) );

    double freightRate = projectDoc.doubleValue( "FreightPercent" );
    projectDoc.setValue( "FreightAmount",
      Value.round( effortTotal * (freightRate / 100), precision ) );

    // Financing grows by 0.5 percent per month. Example: 6 months give 3%, and with an effort
    // total of 30000 that is 900.
    double finance = 0.5;
    int financeMonth = projectDoc.intValue( "FinancingMonths" );
    double financePercent = financeMonth * finance;
    double financeAmount = effortTotal * (financePercent / 100);
    financeAmount = Value.round( financeAmount, precision );

    projectDoc.setValue( "FinancingPercent", financePercent );
    projectDoc.setValue( "FinancingAmount", financeAmount );

    // RI-Raten pro Projektkalendermonate
    double projInterval = 5;
    double projInterval2 = 12;
    double projInterval3 = 2;
    int projIntervalMonths =
      projectDoc.intValue( "ProjIntervalMonths" );
    double projIntervalPercent = 0;
    // Example: 18 months give (18 - 12) / 12 * 5 / 2 = 1.25%. 6 months give -1.25%, which lowers
    // the amount. Zero or negative months leave 0. The result applies to the budget total only.
    if ( projIntervalMonths > 0 )
    {
      projIntervalPercent = (projIntervalMonths - projInterval2) /
        projInterval2 *
        projInterval / projInterval3;

    }
    projectDoc.setValue( "ProjIntervalPercent", projIntervalPercent );
    double projIntervalAmount =
      budgetTotal * (projIntervalPercent / 100);
    projIntervalAmount = Value.round( projIntervalAmount, precision );
    projectDoc.setValue( "ProjIntervalAmount", projIntervalAmount );

    // The component amounts are read back from the document after being set, so the stored,
    // rounded values are the ones summed.
    double productionCosts = effortTotal +
      projectDoc.doubleValue( "FERateAmount" ) +
      projectDoc.doubleValue( "VVAmount" ) +
      projectDoc.doubleValue( "FreightAmount" ) +
      projectDoc.doubleValue( "FinancingAmount" ) +
      projectDoc.doubleValue( "ProjIntervalAmount" );

    projectDoc.setValue( "ProductionCosts", productionCosts );

    double profitPercent = projectDoc.doubleValue( "ProfitPercent" );
    double profitAmount =
      projectDoc.doubleValue( "ProductionCosts" ) *
        (profitPercent / 100);
    profitAmount = Value.round( profitAmount, precision );

    projectDoc.setValue( "ProfitAmount", profitAmount );
    projectDoc.setValue( "OfferMinusProvisions",
      productionCosts + profitAmount );

    double provisionPercent =
      projectDoc.doubleValue( "ProvisionPercent" );
    // Each step is applied on top of the previous ones. Example: production 30000 and 10% profit
    // give 33000; 2% provision gives 660 on top; 1% withholding tax is then taken on 33660.
    double provisionAmount =
      (productionCosts + profitAmount) * (provisionPercent / 100);
    provisionAmount = Value.round( provisionAmount, precision );

    projectDoc.setValue( "ProvisionAmount", provisionAmount );

    double withholdingTaxPercent =
      projectDoc.doubleValue( "WithholdingTaxPercent" );
    double withholdingTaxAmount =
      (productionCosts + profitAmount + provisionAmount) *
        (withholdingTaxPercent / 100);
    withholdingTaxAmount =
      Value.round( withholdingTaxAmount, precision );

    projectDoc.setValue( "WithholdingTaxAmount", withholdingTaxAmount );

    double offerPlusProvisions = productionCosts + profitAmount +
      provisionAmount + withholdingTaxAmount;

    projectDoc.setValue( "OfferPlusProvisions", offerPlusProvisions );

    // Einstellungen an darunterliegende Projekte weitergeben
    try
    {
      // Propagation runs only for a root project (no ParentProject) that has subprojects and whose
      // ProjectSurcharge property SetInSubProjectsAndRecalculate is true. A missing property
      // defaults to "0", which is false.
      if ( J.isNull( projectDoc.getValue( "ParentProject" ) ) &&
        J.notNull( projectDoc.getValue( "Subprojects" ) ) &&
        projectDoc.getProperty( "ProjectSurcharge", "SetInSubProjectsAndRecalculate", new Value( "0" ) ).booleanValue() )
      {

        ValueList projectDocs =
          projectDoc.collectionValue( "Subprojects" );
        Value projectSurcharge =
          projectDoc.getValue( "ProjectSurcharge" );

        for ( Value projectDocFromDocsV : projectDocs )
        {
          // Each subproject gets the parent's FE, VV and freight percents and its ProjectSurcharge
          // link, then is saved. The try surrounds the whole loop, so one failure stops the
          // remaining subprojects.
          Document projectDocFromDocs =
            application.load( projectDocFromDocsV.documentLinkValue() );

          projectDocFromDocs.setValue( "FERatePercent", feRate );
          projectDocFromDocs.setValue( "VVPercent", vvRate );
          projectDocFromDocs.setValue( "FreightPercent", freightRate );
          projectDocFromDocs.setValue( "ProjectSurcharge",
            projectSurcharge );

          projectDocFromDocs.save( true );
        }
      }
    }
    catch ( DatastoreException e )
    {
      application.log( e );
    }
    catch ( ApplicationException e )
    {
      application.log( e );
    }
  }


  /**
   * Applies the project's surcharge percentages to each job- or budget-sourced offer line, saving
   * AmountExternal where it differs from the base. It then puts the gap between the total worked
   * out on the sums and the line-wise results on a single surcharge position line. The percentages
   * come from the project, partly as stored by calculateSurchargeFields, so that method should
   * have run first.
   */
  public static void addProjectSurchargesOffer( Document offer )
  {
    if ( offer == null )
    {
      return;
    }

    Application application =
      offer.getApplication();

    // Nothing happens unless the OfferLine template has both AmountExternalBase and
    // SurchargePosition.
    DocumentTemplate offerlineTemp =
      application.getTemplate( "OfferLine" );

    // only applies to offer line templates having the
    // AmountExternalBase and SurchargePosition fields
    if ( !offerlineTemp.hasValue( "AmountExternalBase" ) )
    {
      return;
    }

    if ( !offerlineTemp.hasValue( "SurchargePosition" ) )
    {
      return;
    }

    Document projectDoc = null;
    try
    {
      // A failure to follow the Project link is logged and leaves projectDoc null, which ends the
      // method below.
      projectDoc = offer.followLink( "Project", false );
    }
    catch ( Exception ex )
    {
      application.log( ex );
    }

    if ( projectDoc == null )
    {
      return;
    }

    boolean ok = true;

    for ( int i = 0; i < surchargeFields.length; i++ )
    {
      if ( !projectDoc.hasValue( surchargeFields[i] ) )
      {
        ok = false;
      }
    }

    if ( !ok )
    {
      return;
    }

    double riskJobEstimationPercent =
      projectDoc.doubleValue( "RiskJobEstimationPercent" );
    double riskBudgetPercent =
      projectDoc.doubleValue( "RiskBudgetPercent" );

    // The FE and VV percents are read from the fields that calculateSurchargeFields fills from the
    // ProjectSurcharge link.
    double fePercent = projectDoc.doubleValue( "FERatePercent" );
    double vvPercent = projectDoc.doubleValue( "VVPercent" );
    double freightPercent =
      projectDoc.doubleValue( "FreightPercent" );

    // Same financing and interval formulas as in calculateSurchargeFields. For example, 6
    // financing months give 3%.
    double finance = 0.5;
    int financeMonth = projectDoc.intValue( "FinancingMonths" );
    double financePercent = financeMonth * finance;

    double projIntervalPercent = 0;
    double projInterval = 5;
    double projInterval2 = 12;
    double projInterval3 = 2;
    int projIntervalMonths =
      projectDoc.intValue( "ProjIntervalMonths" );
    if ( projIntervalMonths > 0 )
    {
      projIntervalPercent = (projIntervalMonths - projInterval2) /
        projInterval2 *
        projInterval / projInterval3;
    }

    double profitPercent = projectDoc.doubleValue( "ProfitPercent" );
    double provisionPercent =
      projectDoc.doubleValue( "ProvisionPercent" );
    double withholdingTaxPercent =
      projectDoc.doubleValue( "WithholdingTaxPercent" );


    OfferHeader offerUtil = new OfferHeader( offer );

    CollectionDocument offerLines =
      offerUtil.getLines();

    double jobSumOriginal = 0;
    double budgetSumOriginal = 0;
    double jobSum = 0;
    double budgetSum = 0;

    // number of job and budget positions
    int positionIndexJob = 0;
    int positionIndexBudget = 0;

    double positionSurchargesSum = 0;

    // Lines are rounded to two decimals, while the totals below are rounded to whole units. The
    // gap between the two roundings is part of what the surcharge position takes up.
    int precisionPosition = 2;

    for ( int o = 0; o < offerLines.getDocumentCount(); o++ )
    {
      Document offerline = offerLines.getDocument( o );

      boolean isJobPosition = false;
      boolean isBudgetPosition = false;

      // Lines without a Source, or whose source is neither a Job nor a Budget, are left unchanged
      // and are not counted.
      if ( !offerline.getValue( "Source" ).isNull() )
      {
        DocumentLink sourceLink =
          offerline.documentLinkValue( "Source" );

        if ( sourceLink != null )
        {
          if ( sourceLink.getType().equals( "Job" ) )
          {
            isJobPosition = true;
          }
          else if ( sourceLink.getType().equals( "Budget" ) )
          {
            isBudgetPosition = true;
          }

          double baseAmount =
            offerline.doubleValue( "AmountExternalBase" );

          double extAmount = baseAmount;

          double feAmount = 0;

          if ( isJobPosition )
          {
            jobSumOriginal += baseAmount;

            jobSum += baseAmount;

            positionIndexJob++;

            // Example: a base of 1000 at a job risk of 10% gives 1100. An FE rate of 5% on that
            // adds 55. Budget lines get their risk percent but no FE.
            extAmount = Value.round( baseAmount *
              ((riskJobEstimationPercent + 100) / 100),
              precisionPosition );

            feAmount = Value.round( extAmount * (fePercent / 100),
              precisionPosition );
          }
          else if ( isBudgetPosition )
          {
            budgetSumOriginal += baseAmount;

            budgetSum += baseAmount;

            positionIndexBudget++;

            extAmount = Value.round( baseAmount *
              ((riskBudgetPercent + 100) / 100),
              precisionPosition );
          }

          // VV, freight and financing apply to both kinds of line. The interval amount applies to
          // budget lines only. Profit, provision and withholding tax each apply to the running
          // amount, as in calculateSurchargeFields.
          if ( isJobPosition || isBudgetPosition )
          {
            double vvAmount =
              Value.round( extAmount * (vvPercent / 100),
                precisionPosition );

            double freightAmount =
              Value.round( extAmount * (freightPercent / 100),
                precisionPosition );

            double financeAmount =
              Value.round( extAmount * (financePercent / 100),
                precisionPosition );

            double projIntervalAmount = 0;

            if ( isBudgetPosition )
            {
              projIntervalAmount = Value.round( extAmount *
                (projIntervalPercent / 100),
                precisionPosition );
            }

            extAmount += feAmount + vvAmount +
              freightAmount + financeAmount +
              projIntervalAmount;

            double profitAmount =
              Value.round( extAmount * (profitPercent / 100),
                precisionPosition );
            extAmount += profitAmount;

            double provisionAmount =
              Value.round( extAmount * (provisionPercent / 100),
                precisionPosition );
            extAmount += provisionAmount;

            double withholdingTaxAmount =
              Value.round( extAmount * (withholdingTaxPercent / 100),
                precisionPosition );
            extAmount += withholdingTaxAmount;

            // The surcharges added to this line. Differences within half a cent count as none, so
            // the line is neither saved nor added to positionSurchargesSum.
            double diff = extAmount - baseAmount;

            // Es ist von Näherungen auszugehen,
            // daher kleine Differenzen bis zu einem halben Cent ignorieren
            if ( !MathUtils.equal( diff, 0, 0.005 ) )
            {
              try
              {
                offerline.setValue( "AmountExternal", extAmount );
                offerline.save( true );

                // Reached only after a successful save, so a line that failed to save does not
                // reduce the final surcharge amount.
                positionSurchargesSum += diff;
              }
              catch ( Exception ex )
              {
                application.log( ex );
              }
            }
          }
        }
      }
    }

    // The chain is now redone on the summed bases with whole-unit rounding. Both sums are positive
    // only when at least one job or budget line was found.
    if ( jobSum + budgetSum > 0 )
    {
      if ( positionIndexJob > 0 || positionIndexBudget > 0 )
      {

        int precision = 0;

        jobSum = Value.round( jobSum *
          ((riskJobEstimationPercent + 100) / 100), precision );

        budgetSum = Value.round( budgetSum *
          ((riskBudgetPercent + 100) / 100), precision );

        double feAmount =
          Value.round( jobSum * (fePercent / 100), precision );

        double amountExternalSum = jobSum + budgetSum;

        double vvAmount =
          Value.round( amountExternalSum * (vvPercent / 100),
            precision );

        double freightAmount =
          Value.round( amountExternalSum * (freightPercent / 100),
            precision );

        double financeAmount =
          Value.round( amountExternalSum * (financePercent / 100),
            precision );

        double projIntervalAmount = budgetSum * (projIntervalPercent / 100);

        projIntervalAmount =
          Value.round( projIntervalAmount, precision );

        amountExternalSum += feAmount + vvAmount +
          freightAmount + financeAmount + projIntervalAmount;

        double profitAmount = Value.round( amountExternalSum * (profitPercent / 100),
          precision );
        amountExternalSum += profitAmount;

        double provisionAmount =
          Value.round( amountExternalSum * (provisionPercent / 100),
            precision );
        amountExternalSum += provisionAmount;

        double withholdingTaxAmount =
          Value.round( amountExternalSum * (withholdingTaxPercent / 100),
            precision );
        amountExternalSum += withholdingTaxAmount;

        // Example: a total of 2500 over originals of 2000, with line-wise surcharges of 498.60,
        // leaves 1.40 for the surcharge position.
        double surchargeAmount =
          amountExternalSum - jobSumOriginal - budgetSumOriginal -
            positionSurchargesSum;

        // A zero difference neither creates nor updates a surcharge position.
        if ( surchargeAmount != 0 )
        {
          // Looks for an existing surcharge position on this offer and reuses the first one found.
          // Otherwise it creates one with captioned description and note texts.
          Query query =
            Query.create( false, "OfferLine" );

          query.add( "Offer", "=",
            new Value( offer.createDocumentLink() ) );
          query.add( "SurchargePosition", "=", new Value( true ) );

          Document surchargePosition = null;
          CollectionDocument cd =
            application.performQuery( query );

          if ( cd.getDocumentCount() > 0 )
          {
            surchargePosition = cd.getDocument( 0 );
          }
          else
          {
            surchargePosition =
              application.create( "OfferLine" );

            surchargePosition.setValue( "Offer",
              offer.createDocumentLink() );
            surchargePosition.setValue( "SurchargePosition", true );
            surchargePosition.setValue( "Description",
              application
                .getCaption( "Application", "Rounding differences" ) );
            surchargePosition.setValue(
              "Note",
              application
                .getCaption( "Application",
                  "Automatically generated position" ) );
          }

          surchargePosition.setValue( "AmountExternal",
            surchargeAmount );

          try
          {
            // A save failure is logged and not rethrown, so the offer lines saved above stay as
            // saved.
            surchargePosition.save( true, false );
          }
          catch ( Exception ex )
          {
            application.log( ex );
          }
        }
      }
    }
  }

  /**
   * Operates on six percent fields, each paired with a shadow field named after it with a "2"
   * suffix. STORE copies into the shadow, RETRIEVE copies back, and CLEAR sets the field to 0.0.
   * Values are only set on the document and never saved here. setMode must not be null, since
   * equals is called on it.
   */
  public static void setResetPercentFields( Document project,
                                            String setMode )
  {
    String[] percentFields =
      new String[] { "RiskJobEstimationPercent",
        "RiskBudgetPercent", "FreightPercent", "ProfitPercent",
        "ProvisionPercent", "WithholdingTaxPercent", };

    if ( setMode.equals( STORE ) )
    {
      for ( int i = 0; i < percentFields.length; i++ )
      {
        String field = percentFields[i];
        String field2 = field + "2";
        // A pair is copied only when both fields exist, so a project lacking either one keeps that
        // value unchanged.
        if ( project.hasValue( field ) && project.hasValue( field2 ) )
        {
          project.setValue( field2, project.getValue( field ) );
        }
      }
    }
    else if ( setMode.equals( RETRIEVE ) )
    {
      for ( int i = 0; i < percentFields.length; i++ )
      {
        String field = percentFields[i];
        String field2 = field + "2";
        if ( project.hasValue( field ) && project.hasValue( field2 ) )
        {
          project.setValue( field, project.getValue( field2 ) );
        }
      }
    }
    else if ( setMode.equals( CLEAR ) )
    {
      for ( int i = 0; i < percentFields.length; i++ )
      {
        String field = percentFields[i];
        // CLEAR touches only the main fields and leaves the "2" shadows as they are, so a later
        // RETRIEVE can restore them.
        if ( project.hasValue( field ) )
        {
          project.setValue( field, 0.0 );
        }
      }
    }


  }
}
