package de.norvovex.views;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer.FolderViewCreator;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.access.unitbased.UnitBasedAccess;
import de.norvovex.charts.effortCharts.ReportAccumulatedEffort;
import de.norvovex.charts.effortCharts.ReportMonthlyDistribution;
import de.norvovex.charts.effortCharts.ReportMonthlyEffort;
import de.norvovex.charts.effortCharts.ReportProjectEffortAccumulated;
import de.norvovex.charts.effortCharts.ShortReportProjectEffortYearly;
import de.norvovex.charts.ganttCharts.Chart_Gantt3;
import de.norvovex.charts.projectCharts.ReportProjectMonthlyEfforts;
import de.norvovex.pmkernel.budget.BudgetUtils;
import de.norvovex.pmkernel.util.EffortChartUtils;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking.budget.BudgetMatrixDialog;
import de.norvovex.tracking.fixprice.DistributeFixPriceDialog;

import java.awt.event.ActionEvent;

public class ActionListener_Project extends AbstractFrontendListener {

  public void executeReportProjectMonthlyEfforts(ActionEvent e, View view) throws Exception {
    
    // A project that has not been stored yet is rejected here, and the chart is not built.
    if (!checkNotNew(view)) {
      return;
    }
    
    Document document = view.getDocument();
    Application application = document.getApplication();
 
    Document params = application.createDocument("ProjectChart");
    
    params.setValue("ChartAction", "PerformReportProjectMonthlyEfforts");
    
    DocumentLink docLink = new DocumentLink(document);
    params.collectionValue("Inputdata").add(new Value(docLink));
    
    // Unlike the effort charts below, this range uses the planned dates only and is never widened.
    params.setValue("Start", new DateTime(document.dateValue("ProjectBeginDatePlanning")));
    params.setValue("End", new DateTime(document.dateValue("ProjectEndDatePlanning")));
    
    // Soll der Chart Dialog angezeigt werden?
    boolean showChartDialog = false;
    Projectile projectile = (Projectile) application.getComponentOfType(Projectile.class);
    Document gui = projectile.getCustomization("Projectile");
    if (gui != null && gui.hasValue("ShowChartDialogInProjects")) {
      showChartDialog = gui.booleanValue("ShowChartDialogInProjects");
    }
        
    if (showChartDialog) {
      // Parameter für Chart in Chartdialog eingeben
      ProjectUtils.showChartDialogue(view, params, "ReportProjectMonthlyEfforts", this);
    } else {
      // Parameter sind in "params" enthalten, Chart direkt ausführen
      ReportProjectMonthlyEfforts chart = new ReportProjectMonthlyEfforts(application);
      ProjectUtils.performChart(chart, params, view);
    }
    
  }

  public void selectReport(ActionEvent e, View view) throws Exception {
    // The view's data has to be a ChartAndParameters; any other type throws ClassCastException.
    ChartAndParameters chartAndParams = (ChartAndParameters)view.getData();
    // Concatenating with "" turns a null dialog value into the text "null" rather than throwing.
    String reportSelectionName = "" + view.getDialogValue();
    chartAndParams.parameters.setValue("ReportSelection", reportSelectionName);
    chartAndParams.chart.doChart(new DocumentBasedChartParameters(chartAndParams.parameters), view);
  }
  
  /**
   * Bundles a chart with its parameter document so the report selection can be added before the
   * chart is run.
   */
  private class ChartAndParameters {

    public ReportBasedChart chart;      // Chart
    public Document parameters;         // Document with the parameters for performing the chart
    
  }

  /**
   * Wraps the stored project as a pmkernel2 entity and opens the fixed-price distribution dialog
   * for it; new projects are rejected first.
   */
  public void distributeFixPrice(ActionEvent e, View view) throws Exception {
    
    if (!checkNotNew(view)) {
      return;
    }
    
    Document document = view.getDocument();
    Application application = document.getApplication();
    
    PMEntityRealm entityRealm = (PMEntityRealm)application.getComponentOfType(PMEntityRealm.class);
    de.norvovex.pmkernel2.entities.Project e_project = (de.norvovex.pmkernel2.entities.Project)entityRealm.create(document);
    application.show(new DistributeFixPriceDialog(application, e_project));
  }
  
  /**
   * Hands the project link to the shared budget matrix component; nothing is shown or saved here.
   */
  public void createDetailBudget(ActionEvent e, View view) {
    
    if (!checkNotNew(view)) { return; }
        
    Document document = view.getDocument();
    Application application = document.getApplication();
        
    BudgetMatrixDialog budgetMatrix = (BudgetMatrixDialog) application.getComponentOfType(BudgetMatrixDialog.class);
    budgetMatrix.setProject(document.createDocumentLink());
    
  }

  public void showOfferFiles(ActionEvent e, View view) throws Exception {
        
    Application application = view.getApplication();
    Document document = view.getDocument();
    
    Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);
    PrintingSettings settings = projectile.getPrintingSettings();
    Flyer flyer = (Flyer)application.getModule("Flyer");
    Folder folder = flyer.getFolder(document);
    String offerFolderName = settings.getOfferFolder();
    // The offer subfolder is looked up by the configured name; the true argument is passed for the
    // case where it does not yet exist.
    Folder offerFolder = folder.getFolder(offerFolderName, true);
    application.show(FolderViewCreator.create(application, offerFolder));
    
  }

  public void reportMonthlyChart(ActionEvent e, View view) throws Exception {
    
    Document document = view.getDocument();
    Application application = document.getApplication();
    
    Document params = application.createDocument("EffortChart");
    // Effort charts run directly, so no real chart action is needed; the parameter document only
    // carries the input link and the range.
    params.setValue("ChartAction", "dummy");
    
    DocumentLink dl = document.createDocumentLink();
    params.collectionValue("Inputdata").add(new Value(dl));
    
    // The planned dates are only the default range; the next steps may widen them to the dates the
    // effort data actually spans.
    DateTime start = document.dateValue("ProjectBeginDatePlanning");
    DateTime end = document.dateValue("ProjectEndDatePlanning");
    
    // Index 0 is read as the earliest and index 1 as the latest date; either may be null, and both
    // null checks below rely on that.
    DateTime[] dates = EffortChartUtils.getEarliestLatestDocument(application, document);
    DateTime earliest = dates[0];
    DateTime latest = dates[1];
    
    // Widen the planned range so it covers every booked effort: take the earlier of the planned
    // begin and the earliest date found, e.g. planned 1 March with a first booking on 15 February
    // gives a start of 15 February. A null earliest keeps the planned begin.
    if (earliest != null && earliest.compare(start) < 0) {
      start = earliest;
    }
    
    // Same rule at the other end: a latest date after the planned end moves the end out, e.g.
    // planned 31 May with a last booking on 20 June gives 20 June. The comparison is written
    // end-vs-latest, so the sign test is reversed from the start check above.
    if (latest != null && end.compare(latest) < 0) {
      end = latest;
    }
    
    params.setValue("Start", start);
    params.setValue("End", end);
    
    ReportMonthlyEffort chart = new ReportMonthlyEffort(application);
    ProjectUtils.performChart(chart, params, view);
    
  }

  public void monthlyEffortDistribution(ActionEvent e, View view) throws Exception {
        
    Document document = view.getDocument();
    Application application = document.getApplication();
    
    Document params = application.createDocument("EffortChart");
    params.setValue("ChartAction", "dummy");
    
    DocumentLink dl = document.createDocumentLink();
    params.collectionValue("Inputdata").add(new Value(dl));
    
    DateTime start = document.dateValue("ProjectBeginDatePlanning");
    DateTime end = document.dateValue("ProjectEndDatePlanning");
    
    DateTime[] dates = EffortChartUtils.getEarliestLatestDocument(application, document);
    DateTime earliest = dates[0];
    DateTime latest = dates[1];
    
    if (earliest != null && earliest.compare(start) < 0) {
        start = earliest;
    }
    
    if (latest != null && end.compare(latest) < 0) {
        end = latest;
    }
    
    params.setValue("Start", start);
    params.setValue("End", end);
    
    ReportMonthlyDistribution chart = new ReportMonthlyDistribution(application);
    ProjectUtils.performChart(chart, params, view);
    
  }

  public void projectEffortAccumulated(ActionEvent e, View view) throws Exception {
    
    Document document = view.getDocument();
    Application application = document.getApplication();
    
    Document params = application.createDocument("EffortChart");
    params.setValue("ChartAction", "dummy");
    
    DocumentLink dl = document.createDocumentLink();
    params.collectionValue("Inputdata").add(new Value(dl));
    
    DateTime start = document.dateValue("ProjectBeginDatePlanning");
    DateTime end = document.dateValue("ProjectEndDatePlanning");
    
    DateTime[] dates = EffortChartUtils.getEarliestLatestDocument(application, document);
    DateTime earliest = dates[0];
    DateTime latest = dates[1];
    
    if (earliest != null && earliest.compare(start) < 0) {
      start = earliest;
    }
    
    if (latest != null && end.compare(latest) < 0) {
      end = latest;
    }
    
    params.setValue("Start", start);
    params.setValue("End", end);
    
    ReportProjectEffortAccumulated chart = new ReportProjectEffortAccumulated(application);
    ProjectUtils.performChart(chart, params, view);
    
  }

  public void projectEffortReportYearly(ActionEvent e, View view) throws Exception {
    
    Document document = view.getDocument();
    Application application = document.getApplication();
    Document params = application.createDocument("EffortChart");
    params.setValue("ChartAction", "dummy");
    
    DocumentLink dl = document.createDocumentLink();
    params.collectionValue("Inputdata").add(new Value(dl));
    
    DateTime start = document.dateValue("ProjectBeginDatePlanning");
    DateTime end = document.dateValue("ProjectEndDatePlanning");
    
    DateTime[] dates = EffortChartUtils.getEarliestLatestDocument(application, document);
    DateTime earliest = dates[0];
    DateTime latest = dates[1];
    
    if (earliest != null && earliest.compare(start) < 0) {
        start = earliest;
    }
    
    if (latest != null && end.compare(latest) < 0) {
      end = latest;
    }
    
    params.setValue("Start", start);
    params.setValue("End", end);
    
    ReportAccumulatedEffort chart = new ReportAccumulatedEffort(application);
    ProjectUtils.performChart(chart, params, view);
    
  }

  public void projectEffortShortReportYearly(ActionEvent e, View view) throws Exception {
        
    Document document = view.getDocument();
    Application application = document.getApplication();
    Document params = application.createDocument("EffortChart");
    params.setValue("ChartAction", "dummy");
    
    DocumentLink dl = document.createDocumentLink();
    params.collectionValue("Inputdata").add(new Value(dl));
    
    DateTime start = document.dateValue("ProjectBeginDatePlanning");
    DateTime end = document.dateValue("ProjectEndDatePlanning");
    
    DateTime[] dates = EffortChartUtils.getEarliestLatestDocument(application, document);
    DateTime earliest = dates[0];
    DateTime latest = dates[1];
    
    if (earliest != null && earliest.compare(start) < 0) {
      start = earliest;
    }
    
    if (latest != null && end.compare(latest) < 0) {
      end = latest;
    }
    
    params.setValue("Start", start);
    params.setValue("End", end);
    
    ShortReportProjectEffortYearly chart = new ShortReportProjectEffortYearly(application);
    ProjectUtils.performChart(chart, params, view);
    
  }

  public void ganttChart(ActionEvent e, View view) throws Exception {
    
    Document document = view.getDocument();
    Application application = document.getApplication();
   
    // The Gantt chart has no date range; only the project link is passed.
    Document params = application.createDocument("GanttChart");
    params.setValue("ChartAction", "dummy");
    
    DocumentLink dl = document.createDocumentLink();
    params.collectionValue("Inputdata").add(new Value(dl));
    
    Chart_Gantt3 chart = new Chart_Gantt3(application);
   
    if (chart != null) {
    
      ChartResult result = chart.execute(new DocumentBasedChartParameters(params), true);
      
      // An invalid result shows its localized error in the current view instead of opening the
      // chart view.
      if (result.getValid()) {
        application.showView(result.getView(), true);
      } else {
        LocalizedString errorMessage = result.getErrorMessage();
        application.getCurrentView().showMessage(errorMessage.toString(application));
      }
    
    }
    
  }

  public void createComponent(ActionEvent e, View view) throws Exception {
        
    Document project = view.getDocument();
    Application app = project.getApplication();
    
    // create new ModuleHead
    Document product = app.create("ModuleHead");
    // This name is only a default; when the project has a unit with a readable link, the unit's
    // description replaces it below.
    product.setValue("Name", project.getValue("Description"));
    product.setValue("Informed", project.getValue("ProjectManagers"));
    product.setValue("Developers", project.getValue("ProjectTeam"));
    product.collectionValue("Projects").add(new Value(project.createDocumentLink()));
    
    // Without a unit the new ModuleHead is shown but never saved here, so all unit-derived values
    // and the parent link are skipped.
    if (!project.getValue("Unit").isNull()) {
        
        try {
            
            // get the assigned unit
            Document Unit = project.followLink("Unit", false);
            if (Unit != null) {
                
                // copy name and managers
                product.setValue("Name", Unit.getValue("Description"));
                // The escalation fields are written only if the new document already holds a value
                // for them, so an empty field stays empty.
                if (product.hasValue("EscalationLevel2")) {
                    product.setValue("EscalationLevel2", Unit.getValue("UnitManagers"));
                }
                
                if (!Unit.getValue("ParentUnit").isNull()) {
                    
                    // get upper unit and set managers
                    Document TopUnit = Unit.followLink("ParentUnit", false);
                    if (TopUnit != null && product.hasValue("EscalationLevel3")) {
                        product.setValue("EscalationLevel3", TopUnit.getValue("UnitManagers"));
                    }
                } else {
                    // no parent -> set unit managers also as managers for upper unit
                    if (product.hasValue("EscalationLevel3")) {
                        product.setValue("EscalationLevel3", Unit.getValue("UnitManagers"));
                    }
                }
                
                // build query for superior component
                Query query = new Query();
                query.setDocumentType("ModuleHead");
                query.add(Query.exp("Description", "=", Unit.getValue("Description")));
                CollectionDocument mhs = app.performQuery(query);
               
                // set link to superior component
                if (mhs.getDocumentCount() > 0) {
                  product.setValue("Parent", mhs.getDocument(0).createDocumentLink());
                }
            
            }
            
            // Saving happens inside the try, so a datastore error is logged and an access error is
            // ignored; in both cases the unsaved document is still shown afterwards.
            product.save(true, false);
            
        } catch(DatastoreException dex) {
            app.log(dex);
        } catch(AccessException aex) {
            // Lack of access is not reported to the user; the module head is shown but not stored.
            ; // No access; the module is not saved
        }
        
    }
    
    app.show(product);
    
  }

  public void createJob(ActionEvent e, View view) {
    
    Application app = view.getApplication();
    Document document = view.getDocument();
    
    boolean allow = false;
    // The listener allows adding a job when the project has access level 3 or more and either the
    // Jobs or Processes field also reaches 3; otherwise unit-based rules get a second chance.
    if (document.getAccess() >= 3 && (document.getAccess("Jobs") >= 3 || document.getAccess("Processes") >= 3)) {
      allow = true;
    }
    
    if (!allow && UnitBasedAccess.mayAddJob(document)) {
      allow = true;
    }
    
    if (allow) {     
      
        // The job is created from the project's Jobs field and then shown; an error while showing
        // it is displayed instead of being thrown.
        Document job = document.createNew("Jobs");
        try {
            app.show(job);
        } catch(ApplicationException ex) {
            app.show(ex);
        }
        
    }
    else {
      LocalizedString titel = new LocalizedString("Error", "Adding jobs is not allowed");
      view.showError(titel);
    }
    
  }

  public void createJobs(ActionEvent e, View view) throws Exception {
        
    // Jobs are built per linked budget; each budget is loaded in turn, so an empty Budgets
    // collection does nothing.
    Application app = view.getApplication();
    Document document = view.getDocument();
    for(Value value : document.collectionValue("Budgets")) {
      Document budget = app.load(value.documentLinkValue());
      BudgetUtils.createJobs(budget);
    }
    
  }
  
  /**
   * Überträgt die Stammdaten vom übergeordneten Projekt auf das Projekt der View.
   * @throws Exception
   */
  public void masterDataTransfer(ActionEvent e, View view) throws Exception {
        
    Application app = view.getApplication();    
    Document document = view.getDocument();
    
    // Without a readable parent project nothing is copied or saved, and an error dialog is shown
    // instead.
    Document parent = document.followLink("ParentProject", false);
    
    if (parent != null) {
        
      document.setValue("ToolNumberBDD",parent.getValue("ToolNumber"));
      
      document.setValue("SupplierBDD",parent.getValue("Supplier"));
      document.setValue("BraceletExecutionBDD",parent.getValue("BraceletExecution"));
      document.setValue("DivDescrBracExeBDD",parent.getValue("DivDescrBracExe"));
      document.setValue("DescriptionBracExeBDD",parent.getValue("DescriptionBracExe"));
      
      document.setValue("EdgeLacquerSurfaceBDD",parent.getValue("EdgeLacquerSurface"));
      document.setValue("EdgeLacquerColorBDD",parent.getValue("EdgeLacquerColor"));
      document.setValue("BraceletAttachmentBDD",parent.getValue("BraceletAttachment"));
      
      document.setValue("HoleAppendBDD",parent.getValue("HoleAppend"));
      document.setValue("TolHPAppBDD",parent.getValue("TolHPApp"));
      document.setValue("WOTolHPAppBDD",parent.getValue("WOTolHPApp"));
      document.setValue("BuckleAppendBDD",parent.getValue("BuckleAppend"));
      document.setValue("TolBPAppBDD",parent.getValue("TolBPApp"));
      document.setValue("WOTolBPAppBDD",parent.getValue("WOTolBPApp"));
      
      document.setValue("LenHolePartBDD",parent.getValue("LenHolePart"));
      document.setValue("TolLenHolePartBDD",parent.getValue("TolLenHolePart"));
      document.setValue("WOTolLenHolePartBDD",parent.getValue("WOTolLenHolePart"));
      document.setValue("LenBuckPartBDD",parent.getValue("LenBuckPart"));
      document.setValue("TolLenBuckPartBDD",parent.getValue("TolLenBuckPart"));
      document.setValue("WOTolLenBuckPartBDD",parent.getValue("WOTolLenBuckPart"));
      
      document.setValue("ThicknessTipBDD",parent.getValue("ThicknessTip"));
      document.setValue("TolThicknessTipBDD",parent.getValue("TolThicknessTip"));
      document.setValue("WOTolThicknessTipBDD",parent.getValue("WOTolThicknessTip"));
      document.setValue("TolThicknessEyeBDD",parent.getValue("TolThicknessEye"));
      document.setValue("WOTolThicknessEyeBDD",parent.getValue("WOTolThicknessEye"));
      
      document.setValue("TolBPBDD",parent.getValue("TolBP"));
      document.setValue("WOTolBPBDD",parent.getValue("WOTolBP"));
           
      document.setValue("ThickHolePartBDD",parent.getValue("ThickHolePart"));
      document.setValue("ThickBuckPartBDD",parent.getValue("ThickBuckPart"));
      document.setValue("ThicknessBuckBDD",parent.getValue("ThicknessBuck"));
      document.setValue("ThicknessRimBDD",parent.getValue("ThicknessRim"));
      document.setValue("EyeThickHPBDD",parent.getValue("EyeThickHP"));
      document.setValue("EyeThickBPBDD",parent.getValue("EyeThickBP"));
      document.setValue("EyeThickBP2BDD",parent.getValue("EyeThickBP2"));
      document.setValue("DiaPinHPBDD",parent.getValue("DiaPinHP"));
      document.setValue("DiaPinBPBDD",parent.getValue("DiaPinBP"));
     
      document.setValue("TolEMBDD",parent.getValue("TolEM"));
      document.setValue("WOTolEMBDD",parent.getValue("WOTolEM"));
      document.setValue("LoopReq2BDD",parent.getValue("LoopReq2"));
      
      document.setValue("LoopNumLooBDD",parent.getValue("LoopNumLoo"));
      document.setValue("LoopNumFixBDD",parent.getValue("LoopNumFix"));
      document.setValue("BLLoopBDD",parent.getValue("BLLoop"));
      document.setValue("BFLoopBDD",parent.getValue("BFLoop"));
      document.setValue("OtherLoopBDD",parent.getValue("OtherLoop"));
      document.setValue("EmbossingLineBDD",parent.getValue("EmbossingLine"));
      document.setValue("OtherLoopRemBDD",parent.getValue("OtherLoopRem"));
      
      document.setValue("EmbBracelet2BDD",parent.getValue("EmbBracelet2"));
      document.setValue("EmbBraceletRemBDD",parent.getValue("EmbBraceletRem"));
      
      document.setValue("TypeSeamBDD",parent.getValue("TypeSeam"));
      document.setValue("TypeSeamOtherBDD",parent.getValue("TypeSeamOther"));
      document.setValue("BRFLogoBDD",parent.getValue("BRFLogo"));
      document.setValue("PaddDescBDD",parent.getValue("PaddDesc"));
      document.setValue("PaddOtherBDD",parent.getValue("PaddOther"));
      document.setValue("PaddTechBDD",parent.getValue("PaddTech"));
      document.setValue("InsertrequestedBDD",parent.getValue("Insertrequested"));
       
      document.setValue("PushPinSuppByCustBDD",parent.getValue("PushPinSuppByCust"));
      document.setValue("PushpinBDD",parent.getValue("Pushpin"));
      document.setValue("PushPinRemInfoFileBDD",parent.getValue("PushPinRemInfoFile"));
     
      document.setValue("D3InfoCust2BDD",parent.getValue("D3InfoCust2"));
      document.setValue("DataEnterByBDD",parent.getValue("DataEnterBy"));
      document.setValue("DataEnterWhenBDD",parent.getValue("DataEnterWhen"));
            
      document.setValue("TBEMBDD",parent.getValue("TBEM"));
      document.setValue("TBPBDD",parent.getValue("TBP"));
      
      document.setValue("TolThickHolePartBDD",parent.getValue("TolThickHolePart"));
      document.setValue("WOTolThickHolePartBDD",parent.getValue("WOTolThickHolePart"));

      document.setValue("TolThickBuckPartBDD",parent.getValue("TolThickBuckPart"));
      document.setValue("WOTolThickBuckPartBDD",parent.getValue("WOTolThickBuckPart"));

      document.setValue("TolThicknessBuckBDD",parent.getValue("TolThicknessBuck"));
      document.setValue("WOTolThicknessBuckBDD",parent.getValue("WOTolThicknessBuck"));

      document.setValue("TolThicknessRimBDD",parent.getValue("TolThicknessRim"));
      document.setValue("WOTolThicknessRimBDD",parent.getValue("WOTolThicknessRim"));

      document.setValue("TolEyeThickHPBDD",parent.getValue("TolEyeThickHP"));
      document.setValue("WOTolEyeThickHPBDD",parent.getValue("WOTolEyeThickHP"));

      document.setValue("TolEyeThickBPBDD",parent.getValue("TolEyeThickBP"));
      document.setValue("WOTolEyeThickBPBDD",parent.getValue("WOTolEyeThickBP"));

      document.setValue("TolEyeThickBP2BDD",parent.getValue("TolEyeThickBP2"));
      document.setValue("WOTolEyeThickBP2BDD",parent.getValue("WOTolEyeThickBP2"));
      
      document.setValue("RemarksEngravingBDD",parent.getValue("RemarksEngraving"));
      
      document.setValue("OtherPushpDescrBDD",parent.getValue("OtherPushpDescr"));
      
      document.setValue("Buckle",parent.getValue("BuckleBMD"));
      document.setValue("OtherBuckle",parent.getValue("OtherBuckleBMD"));
      document.save(true);
      
    } else {
       String message = app.getCaption("Error", "Parent project not aviable"); 
       view.showDialog(new ViewDialog((byte) 2, message, null));
    }
  }
  
}
