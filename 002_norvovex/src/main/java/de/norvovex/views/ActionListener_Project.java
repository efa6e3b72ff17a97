/*
 * Handles the actions a user triggers from a project document's view. These include field
 * confirmations, view and tab hooks, and toolbar and dialog buttons that create related documents,
 * run queries and charts, push values down to subprojects and jobs, and open planning views.
 * actionPerformed runs first for every event. It refuses the write commands in
 * projectAlteringActions when access to the document is below 3, routes three prefixed
 * confirmation commands to their parsers, and then passes the event to the superclass. Most
 * handlers take the view's document and application, call checkSaved or checkNotNew, then build,
 * query, save or show documents. Several open a dialog whose buttons post a follow-up command that
 * mirrors a handler name here (MultiplyJobTimes_OK and multiplyJobTimes_OK), or install an inner
 * listener that keeps the project to update.
 */
package de.norvovex.views;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.util.DateTime;
import de.norvovex.modules.functionPoints.FunctionPointUtils;
import de.norvovex.pmkernel.DeliveryNoteStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.util.ProjectUtils;
import de.norvovex.project.Customer;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.views.project.ChangeStateDialog;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.BorderView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.autonumber.AutoNumberException;
import com.cyteto.v20.util.autonumber.NumberExceededException;
import de.norvovex.charts.projectCharts.ICDProjectPlan;
import de.norvovex.charts.projectCharts.ProjectDocumentationRTF;
import de.norvovex.modules.hoai.HOAIModule;
import de.norvovex.modules.hoai.HOAIUtils;
import de.norvovex.modules.hoai.StateCreationView;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.util.JobUtils;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.util.ProjectTemplate;
import de.norvovex.util.ProjectTopDownPlanning;
import de.norvovex.views.occupation.EditDocumentwiseOccupationsView;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.locale.LocalizedString;
import de.norvovex.config.ProjectileSettings;
import de.norvovex.modules.msproject.ExportView;
import de.norvovex.pmkernel.ContractStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.ConfirmationLine;
import de.norvovex.project.Contract;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.OfferLine;
import de.norvovex.projectPlanning.MainView;
import de.norvovex.projectPlanning.column.PlanningColumns;
import de.norvovex.projectile.CostManager;
import de.norvovex.views.project.Aventis_Paketerfassung;
import de.norvovex.views.project.CreateItemSheetsDialog;
import de.norvovex.views.project.MoveStructure;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import de.norvovex.charts.Project_DeliverySheet;
import de.norvovex.charts.assessmentCharts.ReportBilledEffortChartStarter;
import de.norvovex.modules.aventis.ProjectCreationTemplateViewStarter;
import de.norvovex.modules.hoai.HOAIProjectUtils;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.util.AssignEmployeesDialog;
import de.norvovex.pmkernel.util.ProjectManagerChangeUtil;
import de.norvovex.project.ProjectHistory;
import de.norvovex.project.printing.MasterData_SKI;
import de.norvovex.project.printing.ProjectEffortSheet;
import de.norvovex.util.SplitProjectFixedPriceView;
import de.norvovex.views.project.ProjectPropertiesDialog;
import de.norvovex.views.project.Stammblatt_IHF;
import java.util.HashMap;
import java.util.Map;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.chart.ChartBackgroundAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import de.norvovex.charts.JobDelta;
import de.norvovex.charts.assessmentCharts.BilledTime;
import de.norvovex.charts.assessmentCharts.ProjectDetail_Customerwise;
import de.norvovex.charts.assessmentCharts.ProjectDetail_Projectwise;
import de.norvovex.charts.earnedValue.EarnedValueChart;
import de.norvovex.charts.earnedValue.ReportEarnedValue;
import de.norvovex.charts.employeeCharts.EmployeeOccupation;
import de.norvovex.charts.employeeCharts.Report_DailyTrackedTime;
import de.norvovex.charts.projectCharts.ProjectDelta;
import de.norvovex.charts.projectCharts.ProjectOverview;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.projectPlanning.GanttDialog;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer.Folder;
import com.cyteto.v20.flyer.FolderViewCreator;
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
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.project.printing.PrintingSettings;
import de.norvovex.tracking.budget.BudgetMatrixDialog;
import de.norvovex.tracking.fixprice.DistributeFixPriceDialog;
import com.cyteto.v20.application.Encodings;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.cgi.BrowserInfo;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.util.SimpleCompoundComparable;
import de.norvovex.modules.invoiceBilling.InvoiceBillingView;
import de.norvovex.modules.xlsJobsImport.XLSJobsImport;
import de.norvovex.projectCreation.FollowUpProject;
import de.norvovex.projectPlanning.grid.GanttObjectView;
import de.norvovex.projectPlanning.gui5.Gui5ProjectPlanning;
import de.norvovex.util.eloexport.EloExport;
import de.norvovex.util.projectReport.ProjectReportDialog;
import de.norvovex.views.project.PrintSelectedDocuments;
import de.norvovex.views.project.SelectedDocumentsDialog;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.SortedMap;
import java.util.TreeMap;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.Datastore;
import de.norvovex.charts.employeeCharts.EmployeeTrackingRestriction;
import de.norvovex.modules.billingPreparation.BillingPreparationSelect;
import de.norvovex.modules.milestoneMatrixUtils.MilestoneMatrixUtils;
import de.norvovex.modules.projectBaseline.BaselineDialog;
import de.norvovex.modules.recalculateProjectsDialog.RecalculateProjectsDialog;
import de.norvovex.modules.yearlyBudget.BudgetingOverYearsStarter;
import de.norvovex.pmkernel.util.BillingUtils;
import de.norvovex.tracking.invoice.InvoiceForecastDialog;
import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import de.norvovex.charts.assessmentCharts.ReportProjectJobCosts;
import de.norvovex.charts.capacityCharts.ReportDetailedEmployeeCapacity;
import de.norvovex.charts.projectCharts.ProjectOverview2;
import de.norvovex.modules.adjustAssessableTime.AdjustUtils;
import de.norvovex.modules.maintenanceInvoice.MaintenanceInvoice;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.util.ControllingSheetUtils;
import java.util.Arrays;
import java.util.Vector;

/**
 * The checkSaved and checkNotNew guards used throughout are inherited from
 * AbstractFrontendListener, as is the actionPerformed that this class calls last. No method in
 * this class changes the one instance field, so handlers depend only on the view and event they
 * receive.
 */
public class ActionListener_Project extends AbstractFrontendListener {

    // Actions that require write access to the project
    private static final String[] projectAlteringActions = new String[] {
            "CreateProcess", // Create process
            "CreateProjectAction", // CreateProjectAction
            "MultiplyJobTimes", // MultiplyJobTimes
            "CreateProjectCostCenter", // Create project cost center
            "Activate", // Activate
            "ActivateAll", // Activate all
            "SetPassiv", // Set passive
            "Close", // Close project (state)
            "Recalculate", // Recalculate
            "CreateProjectTemplate", // Make project template
            "MakeProjectTiming", // Make project timing
            "MakeProjectwiseOccupation", // Make project-wise occupation
            "MakeProjectwiseExternalPrice",
            "MakeCostUnit",
            "MakeSimpleCostUnit",
            "TopDownPlanning", // top down planning
            "GenerateJobs", // Generate jobs
            "MoveProjectBegin", // Move project begin
            "MoveProjectEnd", // Move project end
            "MoveStructure", // Move structure
            "SetActivity", // Set activity
            "SetProjectProperties", // Set properties
            "MakeProjectwiseResourceItem", // Make Resource-Item
            "SaveProjectHistory", // Save history
            "DuplicateProject", // Duplicate project
            "ExtendStructure", // Extend structure
            "NewSituation", // new situation
            "CreateProjectStates", // Create project states
            "SetActualCosts", // Set actual costs
            "XLSImport", // XLS Import
            "CreateFollowUpProject", // Follow up project
    };

    /**
     * copyEstimatedTimeToTargetTime, iCDProjectPlan, showStateCreationView and documentation each
     * declare a local with this same name, which hides this field inside those methods. Code there
     * that means the field must use this.projectDocument.
     */
    Document projectDocument = null;

    /**
     * Runs before the superclass for every event. The access test and the Processes test return
     * early, so a refused command never reaches super.actionPerformed. The three prefix tests do
     * not return, so after overwriteTemplateYes, confirmNumberChange or confirmNumberReset the
     * same event still goes on to the superclass.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        String actionCommand = actionEvent.getActionCommand();
        // The event source must be a View. Any other source fails here with a ClassCastException
        // before any check runs.
        View view = (View)actionEvent.getSource();
        Application application = view.getApplication();
        Document document = view.getDocument();

        // Exact, case-sensitive scan of the 31 entries in projectAlteringActions. A follow-up
        // command such as MultiplyJobTimes_OK or CreateProjectTemplate_FileSpecified is not in the
        // list, so only the first step of those dialogs is checked. Adding a command to the array
        // is the only thing that puts it under the check below.
        boolean accessForProjectRequired = false;
        for (int i=0; i < projectAlteringActions.length;i++){
            String action = projectAlteringActions[i];
            if(actionCommand.equals(action)){
                accessForProjectRequired = true;
                break;
            }
        }
        if(accessForProjectRequired){
            // Level 3 is the same threshold used by confirmNumberChange, projectPlanning and
            // projectTable. For example, a user whose level on the project is 2 and who triggers
            // Recalculate sees "Access denied", and recalculate is never reached.
            if(application.getAccessManager().getAccess(document)<3){
                view.showError("Access", "Access denied");
                return;
            }
        }

        // Creating a process needs two things: the access test above and an enabled Processes
        // field on this document. A read-only Processes field blocks the command even for a user
        // with full access.
        if(actionCommand.equals("CreateProcess")) {
            if(!document.isEnabled(document.getIndex("Processes"))) {
                view.showError("Access", "Access denied");
                return;
            }
        }

        if (actionCommand.startsWith("OverwriteTemplateYes")) {
            overwriteTemplateYes(actionCommand, view);
        }

        // The project key follows the fixed prefix. For example, "ConfirmNumberChange_4711" passes
        // the command to confirmNumberChange, which cuts off the 20-character prefix and keeps
        // "4711".
        if (actionCommand.startsWith("ConfirmNumberChange_")) {
            confirmNumberChange(actionCommand, view);
        }

        // The reset variant renumbers without changing the top number and then redisplays the
        // view. For example, "ConfirmNumberReset_4711" yields key "4711".
        if (actionCommand.startsWith("ConfirmNumberReset_")) {
            confirmNumberReset(actionCommand, view);
        }

        // Reached for every command that passed both access tests, including the prefixed ones
        // handled just above.
        super.actionPerformed(actionEvent);

    } // of actionPerformed()


    /**
     * Delegates straight to FunctionPointUtils with the view's document. Unlike most handlers
     * there is no saved or not-new guard, so it also runs on a project that has not been stored
     * yet.
     */
    public void findJobsFP(ActionEvent actionEvent, View view) {
        FunctionPointUtils.findJobs(view.getDocument());
    }


    /**
     * Runs once the view exists. It does the same contact reload and tooling copy as
     * afterTabChange, with setDiscount false so discount and payment period are left alone. It
     * then refreshes three figures: ChargeableTime and NumberEmployeesWorking only when their
     * field property RecalculateAfterViewCreation is set, and CalculatedTime whenever the field
     * exists.
     */
    public void afterViewCreation(ActionEvent actionEvent, View view) throws Exception {
        customerPartnerConfirmed(view,
                false);
        copyToolingDatas(view);

        Document project = view.getDocument();
        // The null test covers only the figure refresh. customerPartnerConfirmed and
        // copyToolingDatas above already read the view's document.
        if (project!=null) {
            if (project.hasValue("ChargeableTime")) {
                // The default Value("0") is what getProperty returns when the field carries no
                // RecalculateAfterViewCreation property. The recalculation is therefore switched
                // on per field in the template.
                if (project.getProperty ("ChargeableTime", "RecalculateAfterViewCreation", new Value ("0")).booleanValue()) {
                    project.recalculateFigure ("ChargeableTime", new FigureAgeDefinition (0.0), false, true, true);
                }
            }

            if (project.hasValue("NumberEmployeesWorking")) {
                if (project.getProperty ("NumberEmployeesWorking", "RecalculateAfterViewCreation", new Value ("0")).booleanValue()) {
                    project.recalculateFigure ("NumberEmployeesWorking", new FigureAgeDefinition (0.0), false, true, true);
                }
            }

            // Unlike the two figures above, CalculatedTime needs no property and is recalculated
            // on every view creation, whenever the field is present.
            if (project.hasValue("CalculatedTime")) {
                project.recalculateFigure ("CalculatedTime", new FigureAgeDefinition (0.0), false, true, true);
            }
        }
    } // of afterViewCreation()


    /**
     * Repeats the contact reload and the ToolingDatas to ToolingDatas2 copy on every tab switch,
     * so a mirrored value shown on another tab follows the current one.
     */
    public void afterTabChange(ActionEvent actionEvent, View view) throws Exception {
        customerPartnerConfirmed(view,
                false);
        copyToolingDatas(view);
    } // afterTabChange()


    /**
     * Called when the customer has been changed. Reloads the dependent contacts, takes over discount and
     * payment period from the customer and, if configured, sets the SAP fields.
     */
    public void onConfirm_Customer(ActionEvent actionEvent, View view) {
        Document project = view.getDocument();

        // setDiscount true: unlike the view and tab hooks, a customer change copies TradeDiscount
        // from the new customer and fills PaymentPeriod when the project's is still empty.
        customerPartnerConfirmed(view,
                true);

        // The Customer field's SetSAPFields property switches on extra field filling by
        // ProjectUtils. In that case Contact4's address is refreshed here as well.
        // onConfirm_Contact refreshes it without this condition.
        if(project.getProperty("Customer", "SetSAPFields", new Value("0")).booleanValue()){
            ProjectUtils.setSAPFields(view, project);
            if(project.hasValue("Contact4")) {
                ProjectUtils.setContactAddress(view,"Contact4", project);
            }
        }

    } // of onConfirm_Customer()


    public void onConfirm_Contact(ActionEvent actionEvent, View view) {
        Application application = view.getApplication();
        // Only the gui5 front end gets its dropdowns reloaded, and the cast below depends on this
        // gui5() test. Contact is always reloaded, while Contact2 and Contact3 are reloaded only
        // when the view shows those fields.
        if(application.gui5()) {
            Gui5Application gui5Application = (Gui5Application) application;
            gui5Application.reloadDropdowns(view, "Contact");
            if(view.hasField("Contact2")) {
                gui5Application.reloadDropdowns(view, "Contact2");
            }
            if(view.hasField("Contact3")) {
                gui5Application.reloadDropdowns(view, "Contact3");
            }
        }

        Document project = view.getDocument();
        // Runs on every front end: when the project has Contact4, its address is recalculated from
        // the contact whenever the main contact changes.
        if(project.hasValue("Contact4")) {
            ProjectUtils.setContactAddress(view,"Contact4", project);
        }
    } // of onConfirm_Contact()


    /**
     * Same dropdown reload as onConfirm_Contact, for the end-customer contact fields EndContact,
     * EndContact2 and EndContact3, again only on the gui5 front end. No address is updated here.
     */
    public void onConfirm_EndContact(ActionEvent actionEvent, View view) {
        Application application = view.getApplication();
        if(application.gui5()) {
            Gui5Application gui5Application = (Gui5Application) application;
            gui5Application.reloadDropdowns(view, "EndContact");
            if(view.hasField("EndContact2")) {
                gui5Application.reloadDropdowns(view, "EndContact2");
            }
            if(view.hasField("EndContact3")) {
                gui5Application.reloadDropdowns(view, "EndContact3");
            }
        }
    } // of onConfirm_EndContact()



    /**
     * Customer.loadContacts takes the customer field to read and the contact field whose choices
     * it refreshes. Here Customer2 drives ContactTech, and the view is redrawn so the new choices
     * show.
     */
    public void onConfirm_Customer2(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "Customer2", "ContactTech");
        view.redisplay();
    } // of onConfirm_Customer2()


    /**
     * Customer4 drives the Contact4 list. CustomerAltern below feeds the same Contact4 list, so
     * whichever of the two is confirmed last sets the choices.
     */
    public void onConfirm_Customer4(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "Customer4", "Contact4");
        view.redisplay();
    }


    /**
     * Customer5 drives the Contact5 list, followed by a redraw.
     */
    public void onConfirm_Customer5(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "Customer5", "Contact5");
        view.redisplay();
    }


    /**
     * CustomerAltern writes its contacts into Contact4, the same target as Customer4, not into a
     * contact field of its own.
     */
    public void onConfirm_CustomerAltern(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "CustomerAltern", "Contact4");
        view.redisplay();
    }


    /**
     * Changes no data. It only redraws the view after the tax is confirmed.
     */
    public void onConfirm_ValueAddedTax(ActionEvent actionEvent, View view) {
        view.redisplay();
    } // of onConfirm_ValueAddedTax()


    /**
     * Changes no data. It only redraws the view after the product group is confirmed.
     */
    public void onConfirm_ProductGroup(ActionEvent actionEvent, View view) {
        view.redisplay();
    } // of onConfirm_ProductGroup()


    /**
     * A general-purpose confirmation hook that only redraws, for fields whose OnConfirm points
     * here.
     */
    public void onConfirm_RedisplayView(ActionEvent actionEvent, View view) {
        view.redisplay();
    } // of onConfirm_RedisplayView()


    /**
     * Presets fields for two classification values compared exactly. "Intern ORG" sets
     * ProjectType, InnovationField, External false, a ProductGroup, optional overrides from the
     * "Projectile" customization, and Probability 100. "Innovation" only sets ProjectType. Any
     * other value changes nothing but still redraws.
     */
    public void onConfirm_ProjectClassification(ActionEvent actionEvent, View view) {
        Document document = view.getDocument();
        Application application = view.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);

        // An empty or missing classification skips all presets. The redisplay at the end still
        // runs.
        if(document.hasValue("ProjectClassification") && !document.getValue("ProjectClassification").isNull()) {
            String projectClassification = document.stringValue("ProjectClassification");
            if(projectClassification.equals("Intern ORG")) {
                if(document.hasValue("ProjectType")) {
                    document.setValue("ProjectType", "ECS Intern project");
                }
                if(document.hasValue("InnovationField")) {
                    document.setValue("InnovationField", "NoInnovationField");
                }
                document.setValue("External", false);
                if(document.hasValue("ProductGroup")) {
                    // The fixed default is written first. The customization values below replace
                    // it only when they exist and are set, so a missing customization still leaves
                    // a product group.
                    document.setValue("ProductGroup", "Mics./Others");
                }

                // getCustomization may return null when no "Projectile" customization exists. In
                // that case the hard-coded values above remain.
                Document config = projectile.getCustomization("Projectile");
                if(config!=null) {
                    if(config.hasValue("ProductGroupInternOrg") && !config.getValue("ProductGroupInternOrg").isNull()) {
                        document.setValue("ProductGroup", config.getValue("ProductGroupInternOrg"));
                    }
                    if(config.hasValue("ProductInternOrg") && !config.getValue("ProductInternOrg").isNull()) {
                        document.setValue("Category2_2", config.getValue("ProductInternOrg"));
                    }
                }

                // Internal organisation projects are always given a probability of 100, whatever
                // was entered before.
                document.setValue("Probability", 100.0);

            } else if(projectClassification.equals("Innovation")) {
                if(document.hasValue("ProjectType")) {
                    document.setValue("ProjectType", "ECS Intern project");
                }
            }
        }

        view.redisplay();

    } // of onConfirm_ProjectClassification()


    /**
     * Maps the trimmed answer to a status code: "Yes" gives "2" and "No" gives "1". Any other
     * text, including different case such as "yes", leaves ExportPermitStatus unchanged. Both
     * fields must exist and ExportPermit must be set.
     */
    public void onConfirm_ExportPermit(ActionEvent actionEvent, View view) {
        Document document = view.getDocument();
        if(document.hasValue("ExportPermit") && document.hasValue("ExportPermitStatus")
            && !document.getValue("ExportPermit").isNull()) {
            String exportPermit = document.stringValue("ExportPermit").trim();
            if(exportPermit.equals("Yes")) {
                document.setValue("ExportPermitStatus", "2");
            } else if(exportPermit.equals("No")) {
                document.setValue("ExportPermitStatus", "1");
            }
        }
    } // of onConfirm_ExportPermit()



    /**
     * A partner change takes TradeDiscount and an empty PaymentPeriod from the project's Customer,
     * like a customer change. The discount always comes from Customer, not from the partner.
     */
    public void onConfirm_Partner(ActionEvent actionEvent, View view) {
        customerPartnerConfirmed(view,
                true);
    } // onConfirm_Partner()


    /**
     * An end-customer change only reloads dependent contacts. setDiscount false keeps discount and
     * payment period as they are.
     */
    public void onConfirm_EndCustomer(ActionEvent actionEvent, View view) {
        customerPartnerConfirmed(view,
                false);
    } // onConfirm_EndCustomer()



    /**
     * ResponsibleCustomer drives the ResponsibleContact choices, followed by a redraw.
     */
    public void onConfirm_ResponsibleCustomer(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "ResponsibleCustomer", "ResponsibleContact");
        view.redisplay();
    } // of onConfirm_ResponsibleCustomer()


    /**
     * TechnicalCustomer drives the TechnicalContact choices, followed by a redraw.
     */
    public void onConfirm_TechnicalCustomer(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "TechnicalCustomer", "TechnicalContact");
        view.redisplay();
    } // of onConfirm_TechnicalCustomer()


    /**
     * Shared by the customer, partner, end-customer, view-creation and tab hooks. Each contact
     * list is reloaded only when both its customer field and its contact field exist, with a
     * redraw after each so later steps see the refreshed view. The Customer link is then loaded
     * whatever setDiscount is. Only with setDiscount true are its values copied.
     */
    private void customerPartnerConfirmed(View view,
                                          boolean setDiscount) {
        Document document = view.getDocument();
        Application application = document.getApplication();

        view.redisplay();

        if (document.hasValue("PartnerCustomer")) {
            if (document.hasValue("PartnerContact")) {
                Customer.loadPartners(view);
                view.redisplay();
            }
        }
        if (document.hasValue("EndCustomer")) {
            if (document.hasValue("ContactEndCustomer")) {
                Customer.loadContactsForEndCustomer(view);
                view.redisplay();
            }
        }
        if (document.hasValue("Customer2")) {
            if (document.hasValue("ContactTech")) {
                Customer.loadContacts(view, "Customer2", "ContactTech");
                view.redisplay();
            }
        }

        // A missing customer document raises DataNotFoundException, which is swallowed. customer
        // stays null and both copies below are skipped.
        Document customer = null;
        try {
            customer = application.load (document.getValue ("Customer").documentLinkValue ());
        } catch (DataNotFoundException ex) {
        }

        if (setDiscount) {
            // TradeDiscount is always overwritten when both sides have the field, even if the user
            // set a discount of their own.
            if (customer != null && document.hasValue ("TradeDiscount") &&
                    customer.hasValue ("TradeDiscount")) {
                document.setValue ("TradeDiscount",
                        customer.getValue ("TradeDiscount"));
            }

            // PaymentPeriod is filled but never overwritten. For example, a project with 30 keeps
            // 30 when the customer has 14, while a project with an empty period takes 14. An empty
            // period on the customer changes nothing.
            if (document.hasValue ("PaymentPeriod") &&
                    document.getValue ("PaymentPeriod").isNull () &&
                    customer != null && customer.hasValue ("PaymentPeriod") &&
                    !customer.getValue ("PaymentPeriod").isNull ()) {
                document.setValue ("PaymentPeriod",
                        customer.getValue ("PaymentPeriod"));
            }
        }

    } // customerPartnerConfirmed()


    /**
     * Pushes the project's customer down through ProjectUtils, including to hierarchy documents of
     * type OrdersInAdvance, then clears the application-wide ProjectChangedCustomer marker. If
     * ProjectChangedExternal is still set, it chains a yes/no dialog whose first option posts
     * SubprojectsInheritExternal. Both pending changes can therefore be handed down one after the
     * other.
     */
    public void subprojectsInheritCustomer(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        Application application = view.getApplication();

        ValueList projectHierarchyDocuments = new ValueList();
        // Names of document types in the hierarchy that also receive the customer. Adding a type
        // here extends the hand-down to it.
        projectHierarchyDocuments.add("OrdersInAdvance");

        ProjectUtils.inheritCustomer(project);
        ProjectUtils.inheritCustomerInProjectDokuments(
                projectHierarchyDocuments, project);
        // The marker is removed after the hand-down, so a later check of ProjectChangedCustomer no
        // longer sees this change as pending.
        view.getApplication().removeData("ProjectChangedCustomer");

        // Only the presence of the data entry is tested, not its value. Any non-null entry
        // triggers the question.
        if (application.getData("ProjectChangedExternal")!=null) {
            String message = application.getCaption("Application", "Shall the change of the external flag be handed down to all sub projects and jobs?");
            String[] options = new String[] {"actionEvent:SubprojectsInheritExternal",
                                                ""};
            view.showDialog (new ViewDialog ((byte)4,
                            message, null, options,
                            ViewDialog.yesNoCaptions (application)));
        }
    } // subprojectsInheritCustomer()


    /**
     * The currency hand-down is done entirely by ExternalJobPricing. This method only clears the
     * ProjectChangedCurrency marker afterwards.
     */
    public void subprojectsInheritCurrency(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        de.norvovex.project.pricing.ExternalJobPricing.inheritCurrencyChange(project);
        view.getApplication().removeData("ProjectChangedCurrency");
    } // subprojectsInheritCurrency()


    /**
     * ProjectUtils hands the External flag down using the view. The ProjectChangedExternal marker
     * is then cleared, so the question from subprojectsInheritCustomer is not asked again.
     */
    public void subprojectsInheritExternal(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        ProjectUtils.inheritExternalFlag(project, view);
        view.getApplication().removeData("ProjectChangedExternal");
    } // subprojectsInheritExternal()


    /**
     * Copies the three external day-rate fields to every job and subproject from getJobs(true,
     * false) and getSubprojects(true, false). Jobs take HourlyPrice into ExternalPrice only when
     * the project has one. Subprojects take HourlyPrice as it is, even when empty. Each document
     * is reloaded before being changed and saved with the default datastore's actions off. A
     * DatastoreException is logged and the loop continues with the next document.
     */
    public void subprojectsInheritExternalDayRate(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        Application application = project.getApplication();

        Project projectUtil = new Project(project);
        CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
        CollectionDocument jobs = projectUtil.getJobs(true, false);
        for (int i=0;i<jobs.getDocumentCount();i++){
            Document job = jobs.getDocument(i);
            // Reloading first means the copy is applied to the stored state of each job rather
            // than to a copy loaded earlier in the session.
            job.reload();
            try {
                job.setValue("ExternalDayRateType", project.getValue("ExternalDayRateType"));
                job.setValue("ExternalDayRate", project.getValue("ExternalDayRate"));
                job.setValue("ExternalDayRateHours", project.getValue("ExternalDayRateHours"));
                // Only a set price reaches the jobs. For example, a project with HourlyPrice 95
                // gives every job ExternalPrice 95, while an empty HourlyPrice leaves each job's
                // own price.
                if((project.getValue("HourlyPrice") != null) && !project.getValue("HourlyPrice").isNull()) {
                    job.setValue("ExternalPrice", project.getValue("HourlyPrice"));
                }
                // Datastore actions are switched off only around the save, then switched on again,
                // so other code sees them enabled between documents.
                application.getDatastore("Default").activateActions(false);
                job.save(true);
                application.getDatastore("Default").activateActions(true);
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }

        for (int i=0;i<subprojects.getDocumentCount();i++){
            Document subproject = subprojects.getDocument(i);
            subproject.reload();
            try {
                subproject.setValue("ExternalDayRateType", project.getValue("ExternalDayRateType"));
                subproject.setValue("ExternalDayRate", project.getValue("ExternalDayRate"));
                subproject.setValue("ExternalDayRateHours", project.getValue("ExternalDayRateHours"));
                // Unlike the job loop, subprojects take HourlyPrice directly, so an empty value on
                // the project also empties it on the subprojects.
                subproject.setValue("HourlyPrice", project.getValue("HourlyPrice"));
                application.getDatastore("Default").activateActions(false);
                subproject.save(true);
                application.getDatastore("Default").activateActions(true);
            } catch (DatastoreException ex) {
                application.log(ex);
            }
        }
    } // subprojectsInheritExternalDayRate()


    /**
     * Collects every project field whose InheritSubProjects property is true, then copies those
     * values into each job and subproject that has the field. Example: if two fields carry the
     * property, each child gets at most those two fields set. A child missing one of them gets
     * only the other.
     */
    public void subProjectsInheritValues(ActionEvent actionEvent, View view) throws Exception {
        Application application = view.getApplication();
        Document document = view.getDocument();
        List<String> fields = new ArrayList<>();
        // Field positions are walked by index. The default Value(false) excludes fields that have
        // no InheritSubProjects property.
        for(int i=0;i<document.size();i++) {
            if(document.getProperty(i, "InheritSubProjects", new Value(false)).booleanValue()){
                fields.add(document.getName(i));
            }
        }

        Project project = new Project(document);
        CollectionDocument subProjects = project.getSubprojects(true, false);
        CollectionDocument jobs = project.getJobs(true, false);

        for (Document job : jobs) {
            // Each job is reloaded so only the inherited fields differ from its stored state.
            // needSave then reports a change only when a copied value actually differs.
            job.reload();
            for (String field : fields) {
                if(job.hasValue(field)) {
                    job.setValue(field, document.getValue(field));
                }
            }
            // Unchanged jobs are not saved. Saves run with the default datastore's actions off and
            // switched on again right after.
            if(job.needSave()){
                application.getDefaultDatastore().activateActions(false);
                job.save(true);
                application.getDefaultDatastore().activateActions(true);
            }
        }

        for (Document subProject : subProjects) {
            subProject.reload();
            for (String field : fields) {
                if(subProject.hasValue(field)) {
                    subProject.setValue(field, document.getValue(field));
                }
            }
            if(subProject.needSave()){
                application.getDefaultDatastore().activateActions(false);
                subProject.save(true);
                application.getDefaultDatastore().activateActions(true);
            }
        }
    }


    /**
     * Runs before the view is built. evaluateDocumentStatus sets field properties first. Then a
     * top-level project in state 0, the state edit_SAPOrderNumbers treats as not yet saved, gets
     * ProjectBeginDatePlanning set to the current time. Stored projects and subprojects keep their
     * date.
     */
    public void beforeViewCreation(ActionEvent actionEvent, View view) {
        evaluateDocumentStatus(view.getDocument());

        Document project = view.getDocument();
        if(project.getState()==0 && project.getValue("ParentProject").isNull()) {
            project.setValue("ProjectBeginDatePlanning", new DateTime());
        }
    }


    /**
     * After a toolbar action the field properties are evaluated again, because Active may have
     * changed, and the tooling data is mirrored once more.
     */
    public void afterToolbarAction(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        if (project!=null) {
            evaluateDocumentStatus(project);
        }
        copyToolingDatas(view);
    } // afterToolbarAction()



    /**
     * Two independent steps. First, when the order-number field exists and Active is set,
     * SAP_OrderNo0010 and SAP_OrderNo0050 get Enabled 1 only for a passive project and Enabled 0
     * for every other state. Second, when InvoiceLimitPeriod exists, its dropdown is pointed at a
     * filtered copy of the Period collection.
     */
    private void evaluateDocumentStatus(Document document) {
        Application application = document.getApplication();

        if(document.hasValue("SAP_OrderNo0010") && !document.getValue("Active").isNull()) {
            // Compared with PASSIVE as a string. A state that reaches this test with any other
            // text, even one that means a similar thing, gets Enabled 0.
            if (!document.stringValue("Active").equals(ProjectActivity.PASSIVE.toString())) {
                document.setProperty("SAP_OrderNo0010", "Enabled", new Value(0));
                document.setProperty("SAP_OrderNo0050", "Enabled", new Value(0));
            } else {
                document.setProperty("SAP_OrderNo0010", "Enabled", new Value(1));
                document.setProperty("SAP_OrderNo0050", "Enabled", new Value(1));
            }
        }

        if(document.hasValue("InvoiceLimitPeriod")){
            // The filtered list copies every non-null, non-empty Period entry except "Daily". For
            // example, entries Daily, Weekly, Monthly give Weekly, Monthly.
            ValueList periods = application.getCollectionManager().getCollection("Period");
            ValueList periodsNew = new ValueListImpl(application);
            for (int i=0;i<periods.size();i++){
                Value entry = periods.get(i);
                if ((entry != null) && !entry.isNull()) {
                    if(!entry.stringValue().equals("Daily")){
                        periodsNew.add(entry);
                    }
                }
            }
            // Stored under the fixed name PeriodNew, so each call builds the list again and puts
            // it under the same name that every InvoiceLimitPeriod field uses.
            application.getCollectionManager().setCollection("PeriodNew", periodsNew);
            document.setProperty("InvoiceLimitPeriod", "Collection", new Value("PeriodNew"));
        }
    } // of evaluateDocumentStatus


    /**
     * Activates the project through ChangeStateDialog without showing the dialog. changeState is
     * called directly with the target ACTIVE. setActivity, by contrast, shows the dialog for the
     * user to choose.
     */
    public void activateAll(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        ChangeStateDialog changeStateDialog =    new ChangeStateDialog(view);
        changeStateDialog.changeState(null, ProjectActivity.ACTIVE.toString());
    } // of activateAll()


    /**
     * Collects the project's billed documents into one collection and shows it. These are invoice
     * headers in status BILLED or DELIVERY_NOTE, offers with OfferStatus "Offer Included", BILLED
     * foreign invoices that have a line on this project, delivery notes BILLED or SIGNED, and,
     * when the CreditNoteHeader template exists, BILLED credit notes. Only this project's own link
     * is matched, not its subprojects.
     */
    public void showBilled(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }

        final Document document = view.getDocument();
        Application application = document.getApplication();

        // Results of five separate queries are appended one after another to this single
        // collection, so the list is grouped by document type in query order.
        CollectionDocument allBilled = new CollectionDocument(application);
        QueryExpression[] qes;
        QueryExpression qe;
        Query q = null;

        q = new Query();
        q.setDocumentType("InvoiceHeader");
        q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
        qes = new QueryExpression[2];
        qes[0] = Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString()));
        qes[1] = Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.DELIVERY_NOTE.toString()));
        // The false form combines the two status tests so that either status matches.
        // getProjectwiseOccupations uses the same form for lists of project links, where only one
        // link can match a document.
        qe = new QueryExpression(false, qes);
        q.addQueryExpression(qe);
        allBilled.add(application.performQuery(q), false, (byte) 3);


        q = new Query();
        q.setDocumentType("OfferHeader");
        q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
        q.add(Query.exp("OfferStatus", "=", new Value("Offer Included")));
        allBilled.add(application.performQuery(q), false, (byte) 3);


        q = new Query();
        q.setDocumentType("ForeignInvoice");
        // The "->" expression joins foreign invoice lines to their invoice. This lets the project
        // and status tests use line fields while the result type stays ForeignInvoice.
        q.add(Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice"));
        q.add(Query.exp("ForeignInvoiceLine.Project", "=", new Value(new DocumentLink(document))));
        q.add(Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
        allBilled.add(application.performQuery(q), false, (byte) 1);


        q = new Query();
        q.setDocumentType("DeliveryNote");
        q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
        qes = new QueryExpression[2];
        qes[0] = Query.exp("DeliveryNoteStatus", "=", new Value(DeliveryNoteStatus.BILLED.toString()));
        qes[1] = Query.exp("DeliveryNoteStatus", "=", new Value(DeliveryNoteStatus.SIGNED.toString()));
        qe = new QueryExpression(false, qes);
        q.addQueryExpression(qe);
        allBilled.add(application.performQuery(q), false, (byte) 3);

        DocumentTemplate creditNoteHeaderTemp = application.getTemplate("CreditNoteHeader");
        // The credit-note query runs only when a CreditNoteHeader template exists. Without it no
        // query is issued for that type.
        if (creditNoteHeaderTemp!=null) {
            q = new Query();
            q.setDocumentType("CreditNoteHeader");
            q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
            q.add(Query.exp("CreditStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
            allBilled.add(application.performQuery(q), false, (byte) 3);
        }

        application.show(allBilled);
    } // of showBilled()


    /**
     * Cuts the fixed 20-character prefix off the command and renumbers with changeTopNumber true.
     * For example, "ConfirmNumberChange_P100" renumbers project P100 including its top number.
     */
    public void confirmNumberChange(String actionCommand, View view) throws Exception {
        String offset = "ConfirmNumberChange_";
        String projectKey = actionCommand.substring(offset.length());
        confirmNumberChange(projectKey, view, true);
    } // of confirmNumberChange()


    /**
     * Same parsing as confirmNumberChange, but with changeTopNumber false. It is followed by a
     * redisplay, which the change variant does not do.
     */
    public void confirmNumberReset(String actionCommand, View view) throws Exception {
        String offset = "ConfirmNumberReset_";
        String projectKey = actionCommand.substring(offset.length());
        confirmNumberChange(projectKey, view, false);
        view.redisplay();
    } // of confirmNumberReset()


    /**
     * Loads the project by key from the Default datastore, checks access itself, and renumbers it.
     * It then renumbers every link held in the view's UpdateNumbers data except the project just
     * done, and clears that data so a second confirmation does nothing more. A DatastoreException
     * is logged. An AccessException ends the method without a message.
     */
    private void confirmNumberChange(String projectKey, View view, boolean changeTopNumber) throws Exception {
        Application application = view.getApplication();

        DocumentLink projectLink = new DocumentLink("Default", "Project", new Value(projectKey));
        // Access control is switched off on the link, so the explicit getAccess test below is the
        // only permission check before the hierarchy changes.
        projectLink.setAccessControl(false);
        try {
            Document projectDoc = application.getDocument(projectLink);
            if (projectDoc!=null && application.getAccessManager().getAccess(projectDoc)<3) {
                view.showError("Access", "Access denied");
                return;
            }
            if (projectDoc!=null) {
                new Project(projectDoc).changeHierarchy(projectDoc, changeTopNumber);
            }

            // UpdateNumbers is filled outside this class. It must hold a Value whose collection
            // contains document links, since the loop below reads each entry with
            // documentLinkValue.
            if (view.getData("UpdateNumbers") != null && J.notNull(view.getData("UpdateNumbers"))) {
                // Update all numbers
                Value temp = ((Value) view.getData("UpdateNumbers"));
                for (int p = 0; p < temp.collectionValue().size(); p++) {
                    DocumentLink pl = temp.collectionValue().get(p).documentLinkValue();
                    pl.setAccessControl(false);
                    try {
                        String key = Links.getFirstKey(application, pl);
                        // The link's first key is compared with the project's Project field, so
                        // the project renumbered just above is not done twice.
                        if (!J.equal(key,projectDoc.stringValue("Project"))) {
                            Document subProjectDoc = application.getDocument(pl);
                            if (subProjectDoc!=null) {
                                new Project(subProjectDoc).changeHierarchy(subProjectDoc, changeTopNumber);
                            }
                        }
                    } catch(DataNotFoundException ex) {
                        // skip
                        application.log(ex);
                    }
                }

                // Clear the pending number updates
                view.putData("UpdateNumbers", null);
            }

        } catch(DatastoreException ex) {
            // Datastore errors from loading or renumbering are only logged. The view gets no
            // message and UpdateNumbers may still be set if the failure came before it was
            // cleared.
            application.log(ex);
        } catch(AccessException ex) {
        }

    } // of confirmNumberChange()


    /**
     * Renumbers the view's own project without changing the top number, with no access or save
     * guard here beyond the superclass checks.
     */
    public void resetNumbers(ActionEvent actionEvent, View view) throws Exception {
        Document document = view.getDocument();
        new Project(document).changeHierarchy(document, false);
        view.redisplay();
    }



    // Action handlers for project documents: creating related documents, queries,
    // planning, cost units and templates.

    public void createProcess(ActionEvent actionEvent, View view) throws Exception {

        // Requires a stored project. createNew("Processes") creates the child through the
        // Processes field, and the child is shown unsaved with change state New.
        if (!checkSaved(view)) {
            return;
        }

        Document doc = view.getDocument();

        Application app = doc.getApplication();

        Document process = doc.createNew("Processes");

        process.setChangeState(ChangeState.New);

        app.show(process);
    }
    
    /**
     * The change request is linked to the project and shown unsaved. It is stored only when the
     * user saves it.
     */
    public void createChangeRequest(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();
        Document doc2 = app.createDocument("ChangeRequest");
        doc2.setValue("Project", new Value(new DocumentLink(doc)));
        doc2.setChangeState(ChangeState.New);
        app.show(doc2);
    }

    /**
     * Copies estimated time into target time for each job from getJobs(true, false), skipping jobs
     * whose own project is in one of the workflow's closed states. The test uses the job's
     * project, not the top project, so jobs under a closed subproject are left alone while an open
     * top project is processed.
     */
    public void copyEstimatedTimeToTargetTime(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document projectDocument = view.getDocument();
        Application application = projectDocument.getApplication();
        ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
        Collection closedStates = projectWorkflowConfig.getClosedStates();
        Project project = new Project(projectDocument);
        CollectionDocument jobCollectionDocument = project.getJobs(true, false);
        for (Iterator iterator = jobCollectionDocument.iterator(); iterator.hasNext();) {
            Document jobDocument = (Document) iterator.next();
            Job job = new Job(jobDocument);
            de.norvovex.pmkernel.Project projectActivity = job.getProject();
            // getActive is wrapped in a Value before the contains test, the same form
            // checkProjectNotClosed passes to the closed-state collection.
            if (!closedStates.contains(new Value(projectActivity.getActive()))) {
                JobUtils.copyEstimatedTimeToTargetTime(jobDocument);
            }
        }
    }
    
    /**
     * Asks for a factor preset to 1.0. The dialog's command MultiplyJobTimes_OK leads to
     * multiplyJobTimes_OK. Only this first step is in projectAlteringActions.
     */
    public void multiplyJobTimes(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        
        Document project = view.getDocument();
        Application app = project.getApplication();
        
        ViewDialog viewDialog = new ViewDialog(
                app.getCaption("Please enter the modification factor:"),
                "actionEvent:MultiplyJobTimes_OK",
                new Value(1d),
                false);
        view.showDialog(viewDialog);
    }
    
    /**
     * Multiplies EstimatedTime of every job from getJobs(true, false) by the entered factor and
     * saves each job. For example, factor 1.5 turns 8 into 12 and factor 0.5 turns 8 into 4. A
     * zero or negative factor only shows an error. Afterwards hasChanged recalculates dependent
     * values with the Projectile computation cache.
     */
    public void multiplyJobTimes_OK(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        Application app = project.getApplication();
        // The project is reloaded before the job list is built, so the wrapper works from the
        // stored hierarchy.
        project.reload();
        
        double factor = view.getDialogValue().doubleValue();
        
        // Zero is refused as well as negatives, so a factor that would wipe all estimates never
        // runs.
        if (factor > 0) {
            Project projectUtil = new Project(project);
            CollectionDocument colDoc = projectUtil.getJobs(true, false);
            
            // Actions stay off for the whole loop. Each save failure is caught and logged inside,
            // so the loop always reaches the line that switches them back on.
            project.getDatastore().activateActions(false);
            
            for (int i = 0; i < colDoc.getDocumentCount(); i++) {
                Document job = colDoc.getDocument(i);
                job.setValue("EstimatedTime", factor * job.doubleValue("EstimatedTime"));
                
                try {
                    job.save(true);
                }
                catch (Exception e) {
                    app.log(e);
                }
            }

            project.getDatastore().activateActions(true);
            
            Projectile projectileCmp = app.getComponentOfType(Projectile.class);
            
            projectUtil = new Project(project);
            // The project wrapper is rebuilt before calling hasChanged, so the recalculation works
            // from the project after all job saves.
            projectUtil.hasChanged(true, projectileCmp.getComputationCache(), true, false);
        }
        else {
            ViewDialog viewDialog = new ViewDialog((byte) 2, app.getCaption("Error", "Not allowed factor: <= 0"), null);
            view.showDialog(viewDialog);
        }
    }

    /**
     * Delegates to ICDProjectPlan.drawPlan for a stored project.
     */
    public void iCDProjectPlan(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document projectDocument = view.getDocument();
        ICDProjectPlan.drawPlan(projectDocument);
    }

    /**
     * Shows all SalesPromotionHeader documents linked to this project, titled with a localized
     * prefix followed by the project's string form.
     */
    public void getProjectSalesPromotions(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query q = new Query();

        q.setDocumentType("SalesPromotionHeader");
        q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));

        CollectionDocument actions = app.performQuery(q);
        actions.setValue("Name", app.getCaption("SalesPromotions for") + " " + doc);

        app.show(actions);
    }

    /**
     * Creates an unsaved sales promotion linked to the project. Customer and Contact are copied
     * only when set, so an empty project field never overwrites a default on the new document.
     */
    public void createProjectSalesPromotion(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Document action = app.createDocument("SalesPromotionHeader");

        action.setValue("Project", new Value(new DocumentLink(doc)));
        if (!doc.getValue("Customer").isNull()) {
            action.setValue("Customer", doc.getValue("Customer"));
        }
        if (!doc.getValue("Contact").isNull()) {
            action.setValue("Contact", doc.getValue("Contact"));
        }

        action.setChangeState(ChangeState.New);

        app.show(action);
    }

    /**
     * Opens the project's first existing cost center or, when none exists, a new unsaved one
     * linked to it. Once that new one is saved, later calls show it instead of creating another.
     */
    public void createProjectCostCenter(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }

        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query q = new Query();

        q.setDocumentType("ProjectCostCenter");
        q.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));

        CollectionDocument actions = app.performQuery(q);

        Document action = null;
        if (actions.getDocumentCount() != 0) {
            action = actions.getDocument(0);
        } else {
            action = app.createDocument("ProjectCostCenter");

            action.setValue("Project", new Value(new DocumentLink(doc)));

            action.setChangeState(ChangeState.New);
        }
        app.show(action);
    }

    /**
     * Lists project-wise occupations for the project and all its subprojects, sorted by Project
     * and then Occupation.
     */
    public void getProjectwiseOccupations(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }

        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query query = new Query();

        query.setDocumentType("ProjectwiseOccupation");

        CollectionDocument subprojects = null;
        Project projectUtil = new Project(doc);
        // A null result means no subproject collection is available, and then only the project
        // itself is queried.
        subprojects = projectUtil.getSubprojects(true);

        if (subprojects != null) {
            int size = subprojects.getDocumentCount();

            // One slot per subproject plus one for the project itself. For example, 3 subprojects
            // give an array of 4 alternatives, joined so that any of them matches.
            QueryExpression[] expressions = new QueryExpression[size + 1];

            for (int i = 0; i < size; i++) {
                Document subDoc = subprojects.getDocument(i);
                expressions[i] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(subDoc)));
            }

            expressions[size] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc)));

            // The false form combines the link tests so that a document linked to any of the
            // listed projects is returned.
            query.addQueryExpression(new QueryExpression(false, expressions));

        } else {
            query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));
        }

        Sorting sorting = new Sorting();
        sorting.sort("Project", true);
        sorting.sort("Occupation", true);

        query.setSorting(sorting);

        CollectionDocument actions = app.performQuery(query);
        actions.setValue("Name", app.getCaption("ProjectwiseOccupations for") + " " + doc);

        app.show(actions);
    }

    /**
     * Same query shape as getProjectwiseOccupations: each subproject plus the project itself, with
     * results sorted by Project and then Employee.
     */
    public void getProjectwiseExternalPrices(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Query query = new Query();

        query.setDocumentType("ProjectwiseExternalPrice");

        CollectionDocument subprojects = null;
        Project projectUtil = new Project(doc);
        subprojects = projectUtil.getSubprojects(true);

        // A null result leaves only the project's own prices in the query.
        if (subprojects != null) {
            int size = subprojects.getDocumentCount();

            QueryExpression[] expressions = new QueryExpression[size + 1];

            for (int i = 0; i < size; i++) {
                Document subDoc = subprojects.getDocument(i);
                expressions[i] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(subDoc)));
            }

            expressions[size] = new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc)));

            query.addQueryExpression(new QueryExpression(false, expressions));

        } else {
            query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(doc))));
        }

        Sorting sorting = new Sorting();
        sorting.sort("Project", true);
        sorting.sort("Employee", true);

        query.setSorting(sorting);

        CollectionDocument actions = app.performQuery(query);
        actions.setValue("Name", app.getCaption("ProjectwiseExternalPrices for") + " " + doc);

        app.show(actions);
    }
    
    /**
     * Closes the project by changing its state to CLOSED_LIVE through ProjectUtils, with the view
     * passed on.
     */
    public void close(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document document = view.getDocument();

        ProjectUtils.changeState(document, ProjectActivity.CLOSED_LIVE, view);
    }

    /**
     * Collects the project and its subprojects as links for StateCreationView. When the HOAIModule
     * is present, projects that HOAIUtils marks as scope-of-service projects are left out.
     * Otherwise every project is passed.
     */
    public void showStateCreationView(
            ActionEvent actionEvent, View view) throws Exception {

        if (!checkSaved(view)) {
            return;
        }

        Application application = view.getApplication();

        Document projectDocument = view.getDocument();
        Project projectUtil = new Project(projectDocument);

        ValueList projects = new ValueList();

        CollectionDocument projectDocuments = projectUtil.getSubprojects(true, false);
        // The project itself is appended after its subprojects, so it is the last link in the list
        // handed to the view.
        projectDocuments.addDocument(projectDocument);

        if (application.hasModule(HOAIModule.MODULE_NAME)) {
            for (Iterator iterator = projectDocuments.iterator(); iterator.hasNext();) {
                Document currentProjectDocument = (Document) iterator.next();
                if (!HOAIUtils.isScopeOfServiceProject(
                        application,
                        currentProjectDocument)) {

                    projects.add(currentProjectDocument.createDocumentLink());
                }
            }
        } else {
            for (Iterator iterator = projectDocuments.iterator(); iterator.hasNext();) {
                Document currentProjectDocument = (Document) iterator.next();
                projects.add(currentProjectDocument.createDocumentLink());
            }
        }

        application.showView(new StateCreationView(application, projects));
    }

    public void recalculate(ActionEvent actionEvent, View view) throws Exception {
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        DocumentTemplate template = app.getTemplate("Default", "Project");
        // The Project template's RecalculateSubProjects property decides whether the overload with
        // true, covering subprojects, is used. An absent property means only the single-project
        // recalculation runs.
        if (template.getProperty("RecalculateSubProjects") != null && template.getProperty("RecalculateSubProjects").booleanValue()) {
            ProjectUtils.recalculate(doc, true);
        } else {
            ProjectUtils.recalculate(doc);
        }
        view.redisplay();
    }

    /**
     * Asks for a file name preset to the project's display name. The dialog's command
     * CreateProjectTemplate_FileSpecified continues the process.
     */
    public void createProjectTemplate(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        view.showDialog(new ViewDialog(
                app.getCaption("System", "Please specify filename:"),
                "actionEvent:CreateProjectTemplate_FileSpecified",
                new Value(doc.getDisplayName())));
    }

    /**
     * Turns the entered name into a template file. The title has ':' replaced by '_' because
     * overwriteTemplateYes splits its command on ':'. The file name gets ".projectTemplate", is
     * purified, and is resolved through templateHandling. An existing file leads to a yes/no
     * dialog. Otherwise the template is written at once.
     */
    public void createProjectTemplate_FileSpecified(ActionEvent actionEvent, View view) throws Exception {
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        String fname = view.getDialogValue().stringValue();
        String title = fname.replaceAll(":", "_");

        if (fname == null || (fname.length() == 0)) {
            view.showDialog(new ViewDialog((byte) 2, app.getCaption("System", "Invalid Filename"), null));
        } else {
            ProjectTemplate tempalte = new ProjectTemplate(doc);
            fname = StringUtils.purifyFileName(fname + ".projectTemplate");
            // templateHandling returns an array, and only its first element, the resolved file
            // name, is used here.
            fname = ProjectTemplate.templateHandling(app, fname)[0];
            File tempFile = new File(fname);

            if (tempFile.exists()) {
                String text = app.getCaption("Application", "There is already a template using this name. Do you want to overwrite it?");
                String[] args = new String[2];
                // The command carries the file and title, so the confirmation handler can write
                // the template without any state kept in this class.
                args[0] = "actionEvent:OverwriteTemplateYes:" + fname + ":" + title;
                args[1] = "";

                view.showDialog(new ViewDialog(
                        (byte) 4,
                        text, null, args, ViewDialog.yesNoCaptions(app)));
            } else {
                tempalte.format(fname, title);
            }
        }
    }

    private void overwriteTemplateYes(String actionCommand, View view) throws IOException, ApplicationException {
        String fileName = null;
        String displayName = null;

        StringTokenizer tokens = new StringTokenizer(actionCommand, ":");
        if (tokens.hasMoreTokens()) {
            tokens.nextToken();
        }
        if (tokens.hasMoreTokens()) {
            fileName = tokens.nextToken();
        }
        if (tokens.hasMoreTokens()) {
            displayName = tokens.nextToken();
        }

        ProjectTemplate tempalte = new ProjectTemplate(view.getDocument());
        tempalte.format(fileName, displayName);
    }

    /**
     * Mirrors ToolingDatas into ToolingDatas2 whenever both fields exist. Only when that leaves
     * the document in change state NeedUpdate is it saved at once. Save errors are logged. The
     * view, tab and toolbar hooks call it, so the mirror follows each of those events.
     */
    private void copyToolingDatas(View view) {
        Document doc = view.getDocument();
        Application app = view.getApplication();
        if (doc.hasValue("ToolingDatas2") && doc.hasValue("ToolingDatas")) {
            doc.setValue("ToolingDatas2", doc.getValue("ToolingDatas"));
            if (doc.getChangeState() == ChangeState.NeedUpdate) {
                try {
                    doc.save(false);
                } catch (DatastoreException e) {
                    app.log(e);
                } catch (ApplicationException e) {
                    app.log(e);
                }
            }
        }
    }

    public void makeProjectTiming(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        // Projects carrying an MSProjectId are refused by checkMsProject unless the settings allow
        // changes to them.
        if (!checkMsProject(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();

        Document projectTiming = app.createDocument("ProjectTiming");

        // The new document's string form names a collection private to this timing document. A new
        // list is put under it, so no entries from an earlier use remain.
        String collection = projectTiming.toString();

        Project projectUtil = new Project(doc);
        // getJobs(true, true) here, unlike the (true, false) used elsewhere in this class. The
        // second flag differs, so this job set can differ from the sets used by other handlers.
        CollectionDocument jobs = projectUtil.getJobs(true, true);

        ValueList temp = new ValueList();
        app.getCollectionManager().setCollection(collection, temp);
        temp.add(jobs.collectionValue("Entries"), false);

        // Both job pickers point at the same registered list, so JobA and JobB offer the same
        // jobs.
        projectTiming.setProperty("JobA", "Collection", new Value(collection));
        projectTiming.setProperty("JobB", "Collection", new Value(collection));
        // The Project field is set but hidden and disabled, so the timing stays tied to this
        // project.
        projectTiming.setProperty("Project", "Visible", new Value(false));
        projectTiming.setProperty("Project", "Enable", new Value(false));

        projectTiming.setValue("Project", new Value(new DocumentLink(doc)));
        projectTiming.setChangeState(ChangeState.New);

        app.show(projectTiming);
    }
    
    /**
     * Shows all active occupations (ActiveOccupation true, sorted by Occupation) as a collection
     * typed ProjectwiseOccupationGenerator, whose Entries action posts
     * GenerateProjectwiseOccupation. The project is passed through application-wide data, not
     * through the collection.
     */
    public void makeProjectwiseOccupation(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document document = view.getDocument();
        Application application = document.getApplication();

        Query q = new Query();
        q.setDocumentType("Occupation");

        q.add(Query.exp("ActiveOccupation", "=", new Value(true)));

        Sorting sorting = new Sorting();
        sorting.sort("Occupation", true);
        q.setSorting(sorting);

        CollectionDocument occupations = application.performQuery(q);

        occupations.setProperty("ShowSave", new Value("0"));
        occupations.setType("ProjectwiseOccupationGenerator");
        occupations.setProperty("Entries", "Action_GenerateProjectwiseOccupation",
                new Value("actionEvent:GenerateProjectwiseOccupation"));
        occupations.setValue("Name", new Value(document.getDisplayName()));
        // The CurrentProject key is also set by makeProjectwiseExternalPrice and
        // makeProjectwiseResourceItem, so the latest of these calls decides which project it
        // holds.
        application.putData("CurrentProject", new DocumentLink(document));

        occupations.setProperty("Name", "Enabled", new Value(false));
        occupations.setProperty("Entries", "ShowListTag", new Value(false));

        // This view is built with a gui5 reference keyed by the project. The external-price
        // variant below uses the plain constructor.
        BorderView temp = new BorderView(application, new Gui5Ref("ProjectwiseOccupationGenerator", document));
        temp.setDocument(occupations);
        temp.install((byte) 0, true, false);

        application.show(temp);
    }
    
    /**
     * Opens the occupation editor with true. editProjectwiseOccupationsInternal differs only by
     * passing false.
     */
    public void editProjectwiseOccupations(ActionEvent actionEvent, View view){
        
        if (!checkSaved(view)) {
            return;
        }
        
        Document projectDoc = view.getDocument();
        EditDocumentwiseOccupationsView editDocumentwiseOccupationsView = new EditDocumentwiseOccupationsView(projectDoc, true);
        editDocumentwiseOccupationsView.setup();
        projectDoc.getApplication().show(editDocumentwiseOccupationsView);
    }
    
    /**
     * Same as editProjectwiseOccupations but passes false to EditDocumentwiseOccupationsView.
     */
    public void editProjectwiseOccupationsInternal(ActionEvent actionEvent, View view){
        
        if (!checkSaved(view)) {
            return;
        }
        Document projectDoc = view.getDocument();
        EditDocumentwiseOccupationsView editDocumentwiseOccupationsView = new EditDocumentwiseOccupationsView(projectDoc, false);
        editDocumentwiseOccupationsView.setup();
        projectDoc.getApplication().show(editDocumentwiseOccupationsView);
    }
    
    /**
     * Lists the employees in ProjectTeam as a ProjectwiseExternalPriceGenerator collection. Each
     * link is loaded with access control off. An AccessException skips that member without a
     * message, and a DatastoreException is logged and skips it. The Entries action posts a command
     * spelled "GenerateProjectwiseExtermnalPrice", and a handler must match that spelling exactly.
     */
    public void makeProjectwiseExternalPrice(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document document = view.getDocument();
        Application application = document.getApplication();

        Sorting sorting = new Sorting();
        sorting.sort("Name", true);
        sorting.sort("FirstName", true);
        ValueList team = document.collectionValue("ProjectTeam");
        CollectionDocument members = new CollectionDocument(application);

        members.setProperty("ShowSave", new Value("0"));
        for (int i = 0; i < team.size(); i++) {
            DocumentLink empLink = team.get(i).documentLinkValue();
            // Access control is switched off on each employee link, so members are loaded even
            // where the user cannot open them directly.
            empLink.setAccessControl(false);

            Document employeeDoc = null;
            try {
                employeeDoc = application.getDocument(empLink);
            } catch (AccessException ex) {
            } catch (DatastoreException ex) {
                application.log(ex);
            }

            // Only members that could be loaded enter the list. A team of 5 with one unloadable
            // link shows 4 rows.
            if (employeeDoc != null) {
                members.addDocument(employeeDoc);
            }
        }
        
        members.setType("ProjectwiseExternalPriceGenerator");
        members.setProperty("Entries", "Action_GenerateProjectwiseExternalPrice", new Value("actionEvent:GenerateProjectwiseExtermnalPrice"));
        members.setValue("Name", new Value(document.getDisplayName()));
        application.putData("CurrentProject", new DocumentLink(document));

        members.setProperty("Name", "Enabled", new Value(false));
        members.setProperty("Entries", "ShowListTag", new Value(false));

        BorderView temp = new BorderView(application);
        temp.setDocument(members);

        temp.install((byte) 0, true, false);

        application.show(temp);
    }
    
    /**
     * Draws the project documentation through ProjectDocumentationRTF for a stored project.
     */
    public void documentation(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document projectDocument = view.getDocument();

        ProjectDocumentationRTF.drawDocumentation(view, projectDocument);
    }
    
    /**
     * Creates a cost unit only when the "KHK" customization exists with UseFeature and
     * CreateCostUnit both true, and only for a top project without ParentProject. Each missing
     * condition shows its own message. A DuplicateValueException reports the existing CostUnit.
     * Other exceptions are logged and reported generically.
     */
    public void makeCostUnit(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document projectDocument = view.getDocument();
        Application application = projectDocument.getApplication();

        Projectile projectile = application.getComponentOfType(Projectile.class);
        Document customizingDoc = projectile.getCustomization("KHK");

        if (customizingDoc != null) {
            if (customizingDoc.hasValue("UseFeature") && customizingDoc.booleanValue("UseFeature")) {
                if (customizingDoc.hasValue("CreateCostUnit") && customizingDoc.booleanValue("CreateCostUnit")) {
                    // An empty ParentProject marks a top project. Subprojects are refused with a
                    // message rather than given their own cost unit.
                    if (projectDocument.getValue("ParentProject").isNull()) {
                        Project projectUtil = new Project(projectDocument);
                        try {
                            projectUtil.setNewCostUnit();
                        } catch (DuplicateValueException ex) {
                            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Project already has a CostUnit: ") + projectDocument.stringValue("CostUnit"), ""));
                        } catch (Exception ex) {
                            application.log(ex);
                            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Unable to generate new CostUnit"), ""));
                        }
                    } else {
                        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Only Topprojects can have CostUnits"), ""));
                    }
                } else {
                    view.showDialog(new ViewDialog((byte) 1, application.getCaption("Your Version doesn't include this feature"), ""));
                }
            } else {
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("Your Version doesn't include this feature"), ""));
            }
        } else {
            view.showDialog(new ViewDialog((byte) 1, application.getCaption("Your Version doesn't include this feature"), ""));
        }
    }
    
    /**
     * A simpler cost-unit path without a customization check. It refuses when CostUnit is already
     * set or the project has a parent. Otherwise it draws the next CostUnit by autoNumber,
     * compares it with the stored value on a saved project to decide about setPriority, and saves.
     */
    public void makeSimpleCostUnit(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        Document projectDocument = view.getDocument();
        Application application = projectDocument.getApplication();

        // Reloaded first so the "already has a cost unit" test sees the stored value, not only
        // what the open view holds.
        projectDocument.reload();

        if (!projectDocument.getValue("CostUnit").isNull() && !projectDocument.stringValue("CostUnit").equals("")) {
            view.showDialog(new ViewDialog((byte) 1,
                    application.getCaption("System", "Project already has a cost unit"), null));
            return;
        }
        
        if (projectDocument.getValue("ParentProject").isNull()) {

            Project projectUtil = new Project(projectDocument);
            String costUnit = "";
            try {
                // autoNumber fills CostUnit on the document, and the number is read back right
                // away. Number exhaustion and autonumber errors are logged and reported, and the
                // method stops.
                projectDocument.autoNumber("CostUnit");
                costUnit = projectDocument.stringValue("CostUnit");
            } catch (NumberExceededException ex) {
                application.log(ex);
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("Unable to generate new CostUnit"), ""));
                return;
            } catch (AutoNumberException ex) {
                application.log(ex);
                view.showDialog(new ViewDialog((byte) 1, application.getCaption("Unable to generate new CostUnit"), ""));
                return;
            } catch (DatastoreException ex) {
            }

            // A second document, built from this one and then reloaded, gives the stored CostUnit
            // to compare with the value just drawn. A reload failure is logged and ends the method
            // before anything is saved.
            Document oldProject = new Document(projectDocument, true, false);
            oldProject.setNotifyOn(false);
            try {
                oldProject.reload();
            } catch (DatastoreException ex) {
                application.log(ex);
                return;
            }

            // State 0 skips the comparison. The old-versus-new test and setPriority run only for
            // projects already stored.
            if (projectDocument.getState() != 0) {
                Value oldCostUnit = oldProject.getValue("CostUnit");
                Value newCostUnit = projectDocument.getValue("CostUnit");

                if (!oldCostUnit.compareTo((byte) 0, newCostUnit)) {
                    projectUtil.setPriority();
                }
            }
            
            
            // The number captured after autoNumber is written again and the project saved. A
            // DatastoreException from this save is swallowed without a message.
            try {
                projectDocument.setValue("CostUnit", costUnit);
                projectDocument.save(true);
            } catch (DatastoreException ex) {
            }
            
            
        } else {
            view.showDialog(new ViewDialog((byte) 1, application.getCaption("System", "Only Topprojects can have CostUnits"), ""));
            return;
        }
    }
    
    /**
     * Opens ProjectTopDownPlanning after the saved check and the MSProjectId check.
     */
    public void topDownPlanning(ActionEvent actionEvent, View view) throws Exception {

        if (!checkSaved(view)) {
            return;
        }
        if (!checkMsProject(view)) {
            return;
        }
        Document doc = view.getDocument();
        Application app = doc.getApplication();
        app.show(new ProjectTopDownPlanning(doc));
    }
    
    /**
     * Alias that runs exactly what projectPlanning runs.
     */
    public void projectPlanningPrototype(ActionEvent actionEvent, View view) throws Exception {
        projectPlanning(actionEvent, view);
    }



  public void projectPlanning( ActionEvent actionEvent, View view )
      throws Exception {
    // The saved and imported checks come before the access test, so a user without access can
    // still see the import warning.
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    // access level 3 is required to open the planning
    if ( application.getAccessManager()
        .getAccess( document ) < 3 ) {
      view.showError( "Access", "Access denied" );
    } else {
      PlanningColumns planningColumns = application
          .getComponentOfType( PlanningColumns.class );
      application
          .show( new MainView( application, new DocumentLink( document ),
              planningColumns ) );
    }
  }


  /**
   * Validates the project, then builds an OfferHeader. Each failed check shows a message and
   * returns, in this order: the one-offer-per-project rule, an accepted contract for fixed-price
   * projects, responsible employees on external projects, the analysis fields, and the
   * external/customer requirement. Depending on settings it then adds a fixed-price line and one
   * line per job and budget before showing the offer.
   */
  public void newOffer( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    Projectile projectile = application
        .getComponentOfType( Projectile.class );

    /* Prüfen, ob bereits ein Angebot existiert */
    DocumentTemplate offerTemplate = application.getTemplate( "OfferHeader" );
    // The limit comes from the Offer field's OneDocumentPerProject property on the OfferHeader
    // template. A null property means any number of offers is allowed.
    Value oneOfferPerProject = offerTemplate.getField( "Offer" )
        .getProperty( "OneDocumentPerProject" );

    if ( ( oneOfferPerProject != null ) && oneOfferPerProject.booleanValue()) {
      boolean hasOtherOffers =
          de.norvovex.templates.application.ActionListener_OfferHeader.checkForOtherOffers( document );
      if ( hasOtherOffers ) {
        String message = application.getCaption( "Validity",
            "There is already one offer which belongs to this project" );
        view.showDialog( new ViewDialog( ( byte ) 1, message, null ) );
        return;
      }
    }
    
    /* Prüfen, ob Vertrag vorhanden */
    DocumentTemplate contractTemplate = application.getTemplate( "Contract" );
    // The contract check runs only when the Contract template has ContractStatus and the project
    // has BuyingCenterKnown. Then a "Festpreis" commission type needs an ACCEPTED contract.
    if ( contractTemplate.hasValue( "ContractStatus" ) ) {
      if ( document.hasValue( "BuyingCenterKnown" ) ) {
        if ( !( document.getValue( "TypeCommision" ).isNull() )
            && ( document.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) ) {
          Document otherContract = Contract.checkOtherContractsForProject(
              document, ContractStatus.ACCEPTED );
          if ( otherContract == null ) {
            String message = new LocalizedString( "Validity",
                "There is no valid contract for project" )
                    .toString( application );
            view.showDialog(
                new ViewDialog( ( byte ) 1, message, null ) );
            return;
          }
        }
      }
    }
    
    // Check ErrorMsg wen ResponsibleEmployee field is empty
    Value checkResponsibleEmployeesInOfferCreation =
        document.getProperty( "CheckResponsibleEmployeesInOfferCreation" );
    // Checked only when the project property CheckResponsibleEmployeesInOfferCreation is true, and
    // only for external projects. Then both OverallResponsibility and ResponsibleEmployee2 must be
    // set.
    if ( (checkResponsibleEmployeesInOfferCreation != null) &&
        (checkResponsibleEmployeesInOfferCreation.booleanValue()) ){
      if ( document.booleanValue( "External" ) ) {
        if ( J.isNull( document.getValue( "OverallResponsibility" ) ) || J.isNull( document.getValue( "ResponsibleEmployee2" ) ) ){
          String message = new LocalizedString( "Validity",
              "Responsible Employees fields must be filled" )
                  .toString( application );
          view.showDialog( new ViewDialog( ( byte ) 2, message, null ) );
          return;
        }
      }
    }

    /* Analysefelder prüfen */
    List<String> exclude = new ArrayList<>();
    exclude.add( "AnalysisTeam" );
    // AnalysisTeam is left out of the analysis check, so an empty team does not block the offer.
    boolean projectAnalysisValid =
        OfferHeader.checkAnalysisFields( document, true, exclude );

    if ( !projectAnalysisValid ) {
      String message = new LocalizedString( "Validity",
          "Classification = project: fields on analysis tab have to be filled first" )
              .toString( application );
      view.showDialog( new ViewDialog( ( byte ) 2, message, null ) );
      return;
    }

    // Three settings shape the rest: whether internal offers are allowed, whether fixed-price
    // offers get a price line, and whether all jobs and budgets become offer lines.
    boolean allowInternalOffers =
        projectile.getSettings().getAllowInternalOffers();
    boolean saveFixedPriceOffers =
        projectile.getSettings().getSaveNewFixedPriceOffers();
    boolean includeAllPositions =
        projectile.getSettings().getIncludeCostsInNewOffers();

    // Without AllowInternalOffers the project must be External and have a Customer. For example,
    // an external project without a customer is still refused.
    if ( !allowInternalOffers
        && ( !document.booleanValue( "External" )
            || document.getValue( "Customer" ).isNull() ) ) {
      view.showDialog( new ViewDialog( ( byte ) 1,
          application.getCaption( "Error",
              "Offers may only be created for external projects" ),
          null ) );
      return;
    }

    Document offerHeader = application.createDocument( "OfferHeader" );
    // Work-stage projects under the HOAIModule attach the offer to their parent project instead of
    // themselves.
    if (application.hasModule( HOAIModule.MODULE_NAME ) &&
        HOAIUtils.isWorkStageProject( application, document )) {
      offerHeader.setValue( "Project", new Value( document.documentLinkValue( "ParentProject" ) ) );
    } else {
      offerHeader.setValue( "Project", new Value( document.createDocumentLink() ) );
    }

    // OfferDate is set to now only when the header's FillOfferDate property is on and neither the
    // header nor the project already holds a date.
    if (J.notNull( offerHeader.getProperty( "FillOfferDate" ) ) && offerHeader
        .getProperty( "FillOfferDate" ).booleanValue()) {
      if (J.isNull( offerHeader.getValue( "OfferDate" ) ) && J.isNull( document.getValue( "OfferDate" ) )) {
        offerHeader.setValue( "OfferDate", new DateTime( System.currentTimeMillis() ) );
      }
    }

    /* Fixpreis ins neue Angebot übernehmen */
    if ( ( saveFixedPriceOffers || includeAllPositions )
        && !( document.getValue( "TypeCommision" ).isNull() )
        && ( document.stringValue( "TypeCommision" ).equals( "Festpreis" ) ) ) {
      // The header is saved before the line is built, so the line can link to a stored offer.
      offerHeader.save( true );

      Document offerLine = application.create( "OfferLine" );
      String description = application.getCaption( "Application",
          "Fixed price position" );
      // The amount starts from RevenueTotal when the field exists, and otherwise from 0.
      double amount = 0.0d;
      if ( document.hasValue( "RevenueTotal" ) ) {
        amount = document.doubleValue( "RevenueTotal" );
      }
      // The four surcharge fields are added as percentage points. A missing field counts as 0.
      double surcharges = 0.0d;
      if ( document.hasValue( "SurchargeFixedPrice" ) ) {
        surcharges += document.doubleValue( "SurchargeFixedPrice" );
      }
      if ( document.hasValue( "SurchargeRisk" ) ) {
        surcharges += document.doubleValue( "SurchargeRisk" );
      }
      if ( document.hasValue( "SurchargeProjectManagement" ) ) {
        surcharges += document.doubleValue( "SurchargeProjectManagement" );
      }
      if ( document.hasValue( "SurchargeGuaranty" ) ) {
        surcharges += document.doubleValue( "SurchargeGuaranty" );
      }
      double fixedPrice = document.doubleValue( "Budget" );
      double offerPrice = document.doubleValue( "CurrentOfferAmountNetto" );
      double projectBudget = document.doubleValue( "ProjectBudget" );

      // Fallback order when RevenueTotal is 0: Budget, then CurrentOfferAmountNetto, then
      // ProjectBudget, taking the first positive one. If all are 0 the line amount stays 0.
      if ( amount == 0.0d ) {
        if ( fixedPrice > 0.0d ) {
          amount = fixedPrice;
        } else if ( offerPrice > 0.0d ) {
          amount = offerPrice;
        } else if ( projectBudget > 0.0d ) {
          amount = projectBudget;
        }
      }
      // Surcharges are applied once, as a sum. For example, 10000 with surcharges 5 and 3 gives
      // 10000 * 108 / 100 = 10800, not 10000 * 1.05 * 1.03.
      amount *= ( 100 + surcharges ) / 100;

      // The internal amount is the planned work cost, without surcharges. Only the external amount
      // carries them.
      double projectPlannedCost = document.doubleValue( "ProjectWorkCost" );

      offerLine.setValue( "Offer", offerHeader.createDocumentLink() );
      offerLine.setValue( "Description", description );
      offerLine.setValue( "AmountInternal", projectPlannedCost );
      offerLine.setValue( "AmountExternal", amount );
      // The line's Cost is set to the project cost object from CostManager, set on the existing
      // Value rather than through setValue.
      offerLine.getValue( "Cost" ).setValue( CostManager.getInstance()
          .getProjectCost( application ) );
      offerLine.save( true );

      offerHeader.collectionValue( "OfferLines" ).add(
          new Value( offerLine.createDocumentLink() ) );
      offerHeader.reload();
    }


    // Builds one offer line per job and then per budget. Both lists are sorted by Number with the
    // same comparator. Each line is saved before its link is added, and the header is saved once
    // more after all lines.
    if ( includeAllPositions ) {
      offerHeader.save( true );
      ComputationCache recalculateCache = projectile.getComputationCache();
      Project projectUtil = new Project( document );
      CollectionDocument jobs = projectUtil.getJobs( true, false );

      Sorting s = new Sorting();
      s.sort( "Number", true );
      jobs.sort( s.getComparator( application ) );

      // line type 0: job, line type 1: budget
      for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
        // Each OfferLine is built from the header, the job and the shared computation cache, so
        // all lines are computed with the same cache.
        OfferLine line = new OfferLine( offerHeader, jobs.getDocument( j ),
            ( byte ) 0, recalculateCache );
        Document lineDoc = line.getDocument();
        lineDoc.save( true, false );
        offerHeader.collectionValue( "OfferLines" ).add(
            new Value( lineDoc.createDocumentLink() ) );
      }
      CollectionDocument budgets = projectUtil.getBudgets( true, false );
      budgets.sort( s.getComparator( application ) );
      for ( int b = 0; b < budgets.getDocumentCount(); b++ ) {
        OfferLine line = new OfferLine( offerHeader, budgets.getDocument( b ),
            ( byte ) 1, recalculateCache );
        Document lineDoc = line.getDocument();
        lineDoc.save( true, false );
        offerHeader.collectionValue( "OfferLines" ).add(
            new Value( lineDoc.createDocumentLink() ) );
      }
      // The final save takes in all line links added to OfferLines, and the reload then shows the
      // stored state.
      offerHeader.save( true, false );
      offerHeader.reload();
    }
    // Shown in every path that passed validation, saved only if one of the two blocks above ran.
    application.show( offerHeader );
  }


  /**
   * Does nothing without a ConfirmationHeader template. Otherwise it links the header to the
   * project, or to the parent for HOAIModule work stages, saves it, and, when
   * IncludeCostsInNewConfirmations is set, adds job lines and then budget lines sorted by Number.
   * There are no external, customer or contract checks, unlike newOffer.
   */
  public void newConfirmation( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    Projectile projectile = application
        .getComponentOfType( Projectile.class );
    boolean includeAllPositions =
        projectile.getSettings().getIncludeCostsInNewConfirmations();
    if ( application.hasTemplate( "ConfirmationHeader" ) ) {
      Document confirmationHeader =
          application.createDocument( "ConfirmationHeader" );

      if (application.hasModule( HOAIModule.MODULE_NAME ) &&
          HOAIUtils.isWorkStageProject( application, document )) {
        confirmationHeader.setValue( "Project", new Value( document.documentLinkValue( "ParentProject" ) ) );
      } else {
        confirmationHeader.setValue( "Project", new Value( document.createDocumentLink() ) );
      }

      // Always saved before any lines, because every ConfirmationLine links back to the stored
      // header.
      confirmationHeader.save( true );
      if ( includeAllPositions ) {
        ComputationCache recalculateCache = projectile.getComputationCache();
        Project projectUtil = new Project( document );
        CollectionDocument jobs = projectUtil.getJobs( true, false );

        Sorting s = new Sorting();
        s.sort( "Number", true );
        jobs.sort( s.getComparator( application ) );

        for ( int j = 0; j < jobs.getDocumentCount(); j++ ) {
          ConfirmationLine line = new ConfirmationLine( confirmationHeader,
              jobs.getDocument( j ),
              ( byte ) 0, recalculateCache );
          Document lineDoc = line.getDocument();
          lineDoc.save( true, false );
          confirmationHeader.collectionValue( "ConfirmationLines" ).add(
              new Value( lineDoc.createDocumentLink() ) );
        }
        // Budgets come after all jobs and use line type 1, mirroring the offer lines in newOffer.
        CollectionDocument budgets = projectUtil.getBudgets( true, false );
        budgets.sort( s.getComparator( application ) );
        for ( int b = 0; b < budgets.getDocumentCount(); b++ ) {
          ConfirmationLine line = new ConfirmationLine( confirmationHeader,
              budgets.getDocument( b ),
              ( byte ) 1, recalculateCache );
          Document lineDoc = line.getDocument();
          lineDoc.save( true, false );
          confirmationHeader.collectionValue( "ConfirmationLines" ).add(
              new Value( lineDoc.createDocumentLink() ) );
        }
        confirmationHeader.save( true, false );
        confirmationHeader.reload();
      }
      application.show( confirmationHeader );
    }
  }


  /**
   * The situation starts with this project in its Projects list and is shown unsaved.
   */
  public void newSituation( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    Document situation = application.createDocument( "Situation" );
    // The existing (empty) list of the new document is extended and written back, so any default
    // entries it already held remain.
    ValueList projects = situation.getValue( "Projects" ).collectionValue();
    projects.add( document.createDocumentLink() );
    situation.setValue( "Projects", projects );
    situation.setChangeState( ChangeState.New );
    application.show( situation );
  }


  public void newInvoice( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    // ProjectUtils builds the invoice header. A null result shows nothing and gives no message
    // here.
    Document invoiceHeader =
        ProjectUtils.newInvoiceFromProject( application, document );
    if ( invoiceHeader != null ) {
      application.show( invoiceHeader );
    }
  }


  /**
   * Creates a contract when the project is External, or internal contracts are allowed, and a
   * Customer is set. With AllowContractsOnlyForTopProjects a subproject is refused. An existing
   * valid contract is reported instead of creating a second one. The new contract copies the
   * planned begin and end dates and stays unsaved.
   */
  public void newContract( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    Value allowInternalContracts =
        document.getProperty( "AllowInternalContracts" );
    // A missing AllowInternalContracts property counts as permitted. Only an explicit false limits
    // contracts to external projects.
    boolean internalContracts = ( allowInternalContracts == null )
        || allowInternalContracts.booleanValue();


    Value onlyForTopProjectsV =
        document.getProperty( "AllowContractsOnlyForTopProjects" );
    // A missing AllowContractsOnlyForTopProjects property counts as false, so subprojects may have
    // contracts unless the property says otherwise.
    boolean onlyForTopProjects =
        onlyForTopProjectsV != null && onlyForTopProjectsV.booleanValue();


    // For example, an internal project with the property absent and a Customer set passes. The
    // same project without a customer shows the "external projects" error.
    if ( ( document.booleanValue( "External" ) || internalContracts )
        && !( document.getValue( "Customer" ).isNull() ) ) {
      if(onlyForTopProjects && !document.getValue( "ParentProject" ).isNull()) {
        view.showError( application.getCaption( "Error",
            "Contracts may only be created for top projects" ) );
        return;
      }
      
      // The one-argument check looks for any other valid contract. newOffer uses the two-argument
      // form, which asks for ACCEPTED status.
      Document otherContract =
          Contract.checkOtherContractsForProject( document );
      if ( otherContract != null ) {
        String message = new LocalizedString( "Validity",
            "There is already another valid contract for project $0 : $1",
            application.getCaption( document.createDocumentLink() ),
            otherContract.getDisplayName() ).toString( application );
        view.showDialog(
            new ViewDialog( ( byte ) 1, message, null ) );
      } else {
        Document contract = application.createDocument( "Contract" );
        contract.setValue( "Project",
            new Value( new DocumentLink( document ) ) );
        contract.setValue( "DateBegin",
            document.getValue( "ProjectBeginDatePlanning" ) );
        contract.setValue( "DateEnd",
            document.getValue( "ProjectEndDatePlanning" ) );
        contract.setChangeState( ChangeState.New );
        application.show( contract );
      }
    } else {
      view.showError( application.getCaption( "Error",
          "Contracts may only be created for external projects" ) );
    }
  }


  public void newDeliveryNote( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    // Stricter than newContract: External must be true and Customer set, and no property relaxes
    // this.
    if ( document.booleanValue( "External" )
        && !( document.getValue( "Customer" ).isNull() ) ) {
      Document deliveryNote = application.createDocument( "DeliveryNote" );
      deliveryNote.setValue( "Project",
          new Value( new DocumentLink( document ) ) );
      deliveryNote.setChangeState( ChangeState.New );
      application.show( deliveryNote );
    } else {
      view.showDialog( new ViewDialog( ( byte ) 1,
          application.getCaption( "Error",
              "Delivery notes may only be created for external projects" ),
          null ) );
    }
  }


  /**
   * Pre-fills a new OrderHeader only where its template has each field. It copies planned dates
   * when set, links the project, sets the mapped employee of the current user, and sets today as
   * OrderDate. A failure to show it is logged.
   */
  public void newOrder( ActionEvent actionEvent, View view ) {
    if ( !checkSaved( view ) )
      return;

    Document project = view.getDocument();
    Application application = project.getApplication();

    Document orderHeader = application.createDocument( "OrderHeader" );

    // Each date is copied only when the project has it set. An empty planning date leaves the
    // order's own default.
    if ( project.hasValue( "ProjectBeginDatePlanning" )
        && !project.getValue( "ProjectBeginDatePlanning" ).isNull() ) {
      Value dateBegin = project.getValue( "ProjectBeginDatePlanning" );
      if ( orderHeader.hasValue( "DateBegin" ) ) {
        orderHeader.setValue( "DateBegin", dateBegin );
      }
    }
    if ( project.hasValue( "ProjectEndDatePlanning" )
        && !project.getValue( "ProjectEndDatePlanning" ).isNull() ) {
      Value dateEnd = project.getValue( "ProjectEndDatePlanning" );
      if ( orderHeader.hasValue( "DateEnd" ) ) {
        orderHeader.setValue( "DateEnd", dateEnd );
      }
    }
    if ( orderHeader.hasValue( "Project" ) ) {
      orderHeader.setValue( "Project", new Value( new DocumentLink( project ) ) );
    }
    User user = application.getUser();

    if ( user != null ) {
      DirectoryService directoryService = application
          .getComponentOfType( DirectoryService.class );
      // remapUser finds the employee document for the logged-in user. A null result leaves
      // Employee empty.
      Document userDocument =
          directoryService.remapUser( user );
      if ( userDocument != null ) {
        if ( orderHeader.hasValue( "Employee" ) ) {
          orderHeader.setValue( "Employee",
              new Value( userDocument.createDocumentLink() ) );
        }
      }
    }

    if ( orderHeader.hasValue( "OrderDate" ) ) {
      orderHeader.setValue( "OrderDate", application.getLocalTime().today() );
    }
    orderHeader.setChangeState( ChangeState.New );
    // showDocument is used here instead of show, and its ApplicationException is logged without a
    // message to the user.
    try {
      application.showDocument( orderHeader );
    } catch ( ApplicationException ex ) {
      application.log( ex );
    }
  }


  /**
   * Opens the view class of the same name, for top projects only.
   */
  public void aventis_Paketerfassung( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    DocumentLink projectLink = document.documentLinkValue( "ParentProject" );

    // A non-null link from ParentProject stops the action with a fixed German message.
    if ( projectLink != null ) {
      view.showDialog( new ViewDialog( ( byte ) 2,
          "Diese Aktion ist nur fuer Top-Projekte moeglich", null ) );
      return;
    }

    application.show( new Aventis_Paketerfassung( application, document ) );
  }


  /**
   * Top projects only: a parent link stops the action with the fixed German message, otherwise
   * CreateItemSheetsDialog opens.
   */
  public void createItemSheets( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    DocumentLink projectLink = document.documentLinkValue( "ParentProject" );

    if ( projectLink != null ) {
      view.showDialog( new ViewDialog( ( byte ) 2,
          "Diese Aktion ist nur fuer Top-Projekte moeglich", null ) );
      return;
    }
    
    application.show( new CreateItemSheetsDialog( application, document ) );
  }


  public void exportMSProject( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    // Reloaded so the export view starts from stored data, not from unsaved edits in the open
    // view.
    document.reload();

    View exportView = new ExportView( document );
    application.show( exportView );

    // Subprojects may still be exported, but the warning is put on the export view after it has
    // been shown.
    if ( !document.getValue( "ParentProject" ).isNull() ) {
      exportView.showWarning( application.getCaption( "MSProject",
          "Warning: Exporting sub projects can destroy information when importing in MSProject" ) );
    }
  }


  public void generateJobs( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;
    
    if ( !checkMsProject( view ) )
      return;

    // Job generation for the project team is done by ProjectUtils, after the saved check and the
    // MSProjectId check.
    ProjectUtils.generateJobsForTeam( view, view.getDocument() );
  }


  /**
   * Three guards in order: saved, not imported, not closed. MoveStructure's two flags pick what
   * moves: (true, false) here for the begin, (false, true) for the end, and (false, false) in
   * moveStructure.
   */
  public void moveProjectBegin( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    if ( !checkProjectNotClosed( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    document.reload();

    application.show( new MoveStructure( document, true, false ) );
  }


  /**
   * Same guards and reload as moveProjectBegin, but MoveStructure gets (false, true) to move the
   * project end.
   */
  public void moveProjectEnd( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    if ( !checkProjectNotClosed( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    document.reload();

    application.show( new MoveStructure( document, false, true ) );
  }


  /**
   * Besides the three guards, the structure can be moved only while the project is passive. Active
   * must be one of the workflow's passive states, otherwise an error dialog appears.
   */
  public void moveStructure( ActionEvent actionEvent, View view )
      throws Exception {
    if ( !checkSaved( view ) )
      return;

    if ( !checkMsProject( view ) )
      return;

    if ( !checkProjectNotClosed( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();
    document.reload();

    ProjectWorkflowConfig projectWorkflowConfig = application
        .getComponentOfType( ProjectWorkflowConfig.class );
    // The passive states come from ProjectWorkflowConfig, so a state counts as passive only if the
    // workflow configuration lists it.
    Collection passiveStates = projectWorkflowConfig.getPassiveStates();

    if ( ( document.stringValue( "Active" ) != null )
        && ( passiveStates.contains( document.getValue( "Active" ) ) ) ) {
      application.show( new MoveStructure( document, false, false ) );
    } else {
      view.showDialog( new ViewDialog( ( byte ) 2,
          application.getCaption( "Error",
              "The structure may only be moved as long as the project is passive" ),
          null ) );
    }
  }


  /**
   * Verifies that a project has not been imported from MSProject, or that the
   * configuration allows it.
   */
  private boolean checkMsProject( View view ) {
    Document document = view.getDocument();
    Application application = document.getApplication();
    Projectile projectile = application
        .getComponentOfType( Projectile.class );
    ProjectileSettings projectileSettings = projectile.getSettings();

    // When the settings allow changes to imported documents, every document passes. Otherwise a
    // set MSProjectId blocks the action with a warning and the method returns false.
    if ( !projectileSettings.getAlterMSProjectDocuments() ) {
      if (document.hasValue( "MSProjectId" ) && ( !document.getValue( "MSProjectId" ).isNull() )) {
        view.showDialog( new ViewDialog( ( byte ) 1,
            application.getCaption( "Warning",
                "Since this document has been imported from MS Project this action cannot be applied on it" ),
            null ) );
        return false;
      }
    }
    return true;
  }


  /**
   * Returns false with a warning when Active is one of the workflow's closed states. An empty
   * Active passes, so a project without a state can be moved.
   */
  private boolean checkProjectNotClosed( View view ) {
    Document document = view.getDocument();
    Application application = document.getApplication();

    if ( !document.getValue( "Active" ).isNull() ) {
      Value active = document.getValue( "Active" );
      ProjectWorkflowConfig projectWorkflowConfig = application
          .getComponentOfType( ProjectWorkflowConfig.class );
      Collection closedStates = projectWorkflowConfig.getClosedStates();
      if ( closedStates.contains( active ) ) {
        view.showDialog( new ViewDialog( ( byte ) 1,
            application.getCaption( "Warning",
                "Closed projects must not be moved" ),
            null ) );
        return false;
      }
    }
    return true;
  }


  /**
   * Query Invoice header: show all billed Invoice header documents
   * for this project or any of its subprojects
   */
  public void getBilledInvoices( ActionEvent actionEvent, View view )
      throws Exception {

    // Only stored projects. The query combines the BILLED status with a test that matches the
    // project or any of its subprojects.
    if ( !checkNotNew( view ) )
      return;

    Document document = view.getDocument();
    Application application = document.getApplication();

    Query query = new Query();
    query.setDocumentType( "InvoiceHeader" );

    query.addQueryExpression(
        new QueryExpression( "InvoiceStatus", ( byte ) 0,
            new Value( InvoiceStatus.BILLED.toString() ) ) );

    CollectionDocument subprojects = null;

    subprojects = new Project( document ).getSubprojects( true );

    // A null subproject result narrows the query to the project alone, like
    // getProjectwiseOccupations.
    if ( subprojects != null ) {
      int size = subprojects.getDocumentCount();
      QueryExpression[] expressions = new QueryExpression[size + 1];
      for ( int i = 0; i < size; i++ ) {
        Document subDoc = subprojects.getDocument( i );
        expressions[i] = new QueryExpression( "Project",
            ( byte ) 0,
            new Value( new DocumentLink( subDoc ) ) );
      }
      // it must also contain the selected project itself
      expressions[size] = new QueryExpression( "Project",
          ( byte ) 0,
          new Value( new DocumentLink( document ) ) );

      query.addQueryExpression( new QueryExpression( false, expressions ) );
    } else {
      query.addQueryExpression( new QueryExpression( "Project",
          ( byte ) 0,
          new Value( new DocumentLink( document ) ) ) );
    }

    // Results are ordered by the Invoice field.
    Sorting sorting = new Sorting();
    sorting.sort( "Invoice", true );
    query.setSorting( sorting );

    CollectionDocument invoices = application.performQuery( query );
    invoices.setValue( "Name", application.getCaption( "Billed invoices for" )
        + " " + document );
    application.show( invoices );
  }


    /**
     * Listener for project actions 
     */

	/**
	 * change project activity state
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void setActivity(ActionEvent actionEvent, View view) throws Exception {
		// On failure it shows its own "please save" dialog, then returns without opening
		// ChangeStateDialog.
		if (!checkNotNew(view)) {
			view.showDialog(new ViewDialog(
					(byte) 1,
					view.getApplication().getCaption("System",
							"Please save the Document before performing Actions with it"),
					null));
			return;
		}
		Application application = view.getApplication();
		// The state dialog is shown for the user to choose the target state, unlike activateAll.
		application.show(new ChangeStateDialog(view));
	}

    /**
     * confirm change project activity for all subprojects by selection
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void setActivitySubProjectsSelection(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Application application = view.getApplication();
        // Opens ChangeStateDialog with true and a null source state, the form for choosing among
        // subprojects.
        application.show(new ChangeStateDialog(view, true, null));
    }

    /**
     * change project activity for selected subprojects of the project
     * @param actionEvent
     * @param view
     */
    public void setActivityForSubProjects(ActionEvent actionEvent, View view) {
        if (!checkNotNew(view)) {
            return;
        }
        Application application = view.getApplication();
        Document project = view.getDocument();
        Project projectUtil = new Project(project);
        // Lists the subprojects sorted by Active in a selectable collection field. On OK, all
        // selected subprojects must share the same Active state, because ChangeStateDialog
        // receives one source state. For example, one active and one passive selection shows the
        // "same Active" error, while two passive ones open the dialog with source state passive.
        CollectionDocument subProjects = projectUtil.getSubprojects(true);
        // With no subprojects the user gets a "not found" message and no dialog.
        if (subProjects.getDocumentCount() == 0) {
            view.showInfo(Phrase.notFound(Loc.name(2, "SubProject")));
            return;
        }
        Sorting sort = new Sorting();
        sort.sort("Active", true);
        subProjects.sort(sort.getComparator(application));
        Document projectData = new Document(application);
        try {
            // The dialog's Projects field is created with a (byte) 7 Value and then declared a
            // COLLECTION with list tags and no caption. The DuplicateValueException from addValue
            // is ignored.
            projectData.addValue("Projects", new Value((byte) 7), false);
            projectData.setProperty("Projects", "Type", "COLLECTION");
            projectData.setProperty("Projects", "ShowListTag", "1");
            projectData.setProperty("Projects", "Caption", "");
            projectData.setValue("Projects", subProjects.getCollection());
        } catch (DuplicateValueException ex) {
        }
        LocalizedString message = Phrase.pleaseSelect(Loc.name(2, "SubProject"));
        // Keeps the project view, so the state dialog opens for the project and not for the
        // selection dialog that fires this event.
        class SelectionDialogListener implements ExtendedActionListener {
            private View projectView;

            public SelectionDialogListener(View projectView) {
                this.projectView = projectView;
            }

            public void actionPerformed(ActionEvent actionEvent) throws Exception {
                View view = (View)actionEvent.getSource();
                Application application = view.getApplication();
                if (actionEvent.getActionCommand().equals("OK")) {
                    Document dialogData = view.getDocument();
                    // getSelected returns only the entries the user ticked. An empty selection
                    // leads to the "please select" error.
                    ValueList selected = dialogData.collectionValue("Projects").getSelected();
                    if (selected.size() > 0) {
                        String sourceState = null;
                        Document selectedDoc = null;
                        CollectionDocument sourceProjects = new CollectionDocument(application);
                        // Each selected link is loaded and collected. The loop stops at the first
                        // subproject whose state differs from the ones before.
                        for (Value value : selected) {
                            selectedDoc = application.load(value.documentLinkValue());
                            sourceProjects.addDocument(selectedDoc);
                            String currentState = selectedDoc.stringValue("Active");
                            // sourceState is null only for the first element. Every later element
                            // must have the same Active text.
                            if (sourceState != null && !sourceState.equals(currentState)) {
                                view.showError(Loc.error("$0 with the same $1 required", new Object[]{Loc.name(2, "Project"), Loc.name("Active")}));
                                return;
                            }
                            sourceState = currentState;
                        }
                        // The first argument is the project view kept by the listener. The
                        // selected subprojects are passed separately through setSourceProjects.
                        ChangeStateDialog changeStateDialog = new ChangeStateDialog(projectView, false, new Value(sourceState));
                        changeStateDialog.setSourceProjects(sourceProjects);
                        application.show(changeStateDialog);
                        // The selection dialog is closed only after the state dialog has been
                        // shown.
                        application.close(view);
                    } else {
                        view.showError(Phrase.pleaseSelect(Loc.name(2, "SubProject")));
                    }
                } else {
                    application.close(view);
                }
            }
        }
        application.show(new SimpleInputDialog(message.toString(application), projectData, new SelectionDialogListener(view)));
    }

    /**
     * Set properties for a project 
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void setProjectProperties(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		// Properties are managed only on top projects. A subproject shows an error instead of the
		// dialog.
		if (!document.getValue("ParentProject").isNull()) {
			view.showError("Error", "Project properties can only be managed for top projects");
		} else {
			application.show(new ProjectPropertiesDialog(document).getView());
		}
	}

	/**
	 * print Stammblatt IHF
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printStammblatt_IHF(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		// Prints through Stammblatt_IHF for a stored project.
		Stammblatt_IHF.print(document);
	}

	/**
	 * print MasterdataSKI
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printMasterData_SKI(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		// Prints through MasterData_SKI for a stored project.
		MasterData_SKI.print(document);
	}

	/**
	 * print cost sheet for a project
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printCostSheet(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		// Uses the cost-sheet entry point of the same MasterData_SKI class that
		// printMasterData_SKI uses.
		MasterData_SKI.printCostSheet(document);
	}

	/**
	 * print effort sheet
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void printEffortSheet(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		// ProjectEffortSheet.print is called with false.
		ProjectEffortSheet.print(document, false);
	}

	/**
	 * create a delivery sheet
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void deliverySheet(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		// The delivery table needs only a stored project, not a saved one.
		Project_DeliverySheet.printDeliveryTable(application, document);
	}

	/**
	 * create aareon reports
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void aareonReports(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		// Shows the same ProjectReportDialog as createStatusReport, but only for projects that are
		// not new.
		ProjectReportDialog.showDialog(document);
	}

	/**
     * show the fixed price split view for the project
     * @param actionEvent
     * @param view
	 * @throws Exception
	 */
	public void automaticDistributionPercentage(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        // The project view is redrawn right after the split view opens.
        application.show(new SplitProjectFixedPriceView(application, document));
        view.redisplay();
	}

	/**
	 * allow entry of Projectwise resource items
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void makeProjectwiseResourceItem(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		// Same generator pattern as makeProjectwiseOccupation, but over all ResourceItem documents
		// sorted by Resource. Its Entries action posts GenerateProjectwiseResourceItem.
		Query q = new Query();
		q.setDocumentType("ResourceItem");
		Sorting sorting = new Sorting();
		sorting.sort("Resource", true);
		q.setSorting(sorting);
		CollectionDocument resourceItems = application.performQuery(q);
		resourceItems.setProperty("ShowSave", new Value("0"));
		resourceItems.setType("ProjectwiseResourceItemGenerator");
		resourceItems.setProperty("Entries", "Action_GenerateProjectwiseResourceItem", new Value("actionEvent:GenerateProjectwiseResourceItem"));
		resourceItems.setValue("Name", document.getDisplayName());
		resourceItems.setProperty("Name", "Enabled", new Value(false));
		resourceItems.setProperty("Entries", "ShowListTag", new Value(false));
		// The same CurrentProject key as the other generators, so the last generator opened
		// decides which project is stored.
		application.putData("CurrentProject", new DocumentLink(document));
		BorderView temp = new BorderView(application);
		temp.setDocument(resourceItems);
		temp.install((byte) 0, true, false);
		application.show(temp);
	}

    /**
     * get Projectwise resource items for a project
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void getProjectwiseResourceItems(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		Query query = new Query();
		query.setDocumentType("ProjectwiseResourceItem");
		// Only this project's own resource items are listed, not those of subprojects.
		query.addQueryExpression(new QueryExpression("Project", (byte) 0, new Value(new DocumentLink(document))));
		Sorting sorting = new Sorting();
		sorting.sort("ResourceItem", true);
		query.setSorting(sorting);
		CollectionDocument resourceItems = application.performQuery(query);
		resourceItems.setValue("Name", application.getCaption("Application", "ProjectwiseResourceItems for") + " " + document);
		application.show(resourceItems);
	}

    /**
     * store a project history record
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void saveProjectHistory(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		// ProjectHistory stores a history record of the saved project.
		ProjectHistory.saveProjectHistory(document);
	}

    /**
     * show all project history records
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void showProjectHistory(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		CollectionDocument entries = new CollectionDocument(application, application.getCaption("Application", "Project history entries"), false);
		Query query = new Query();
		query.setDocumentType("ProjectHistory");
		// The history query runs with access control off, so every entry of the project is listed,
		// sorted by Id, in a collection titled "Project history entries".
		query.setAccessControl(false);
		query.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
		Sorting sorting = new Sorting();
		sorting.sort("Id", true);
		query.setSorting(sorting);
		CollectionDocument result = application.performQuery(query);
		entries.add(result, false, (byte) 1);
		application.show(entries);
	}

	/**
	 * duplicate a project
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void duplicateProject(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		// DuplicateProject is in projectAlteringActions, so access level 3 is checked before this
		// runs. Here only checkNotNew is needed.
		new Project(document).duplicateProject(view);
	}

	/**
	 * extend project structure
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void extendStructure(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Application application = view.getApplication();
		// The current project becomes the parent link for the creation template view, so the
		// created structure is added under it.
		DocumentLink parent = view.getDocument().createDocumentLink();
		application.show(new ProjectCreationTemplateViewStarter(application, parent));
	}

    /**
     * sum the service percentages of all processes into the project and recalculate the fee budget
     * @param actionEvent
     * @param view
	 * @throws Exception
     */
	public void setPercentScopeofservice(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		// Sums PercentLP over all linked Processes into Category4. For example, processes at 15,
		// 25 and 10 give 50. With no processes the sum 0.0 is still written. The fee budget is
		// then recalculated through HOAIProjectUtils.
		double proportionService = 0.00;
		Application application = view.getApplication();
		Document project = view.getDocument();
		if (J.notNull(project.getValue("Processes"))) {
			ValueList processesList = project.collectionValue("Processes");
			for (Value processesValue : processesList) {
				Document process = application.load(processesValue.documentLinkValue());
				// Each process is loaded through its link. A process without PercentLP contributes
				// whatever doubleValue returns for the empty field.
				proportionService += process.doubleValue("PercentLP");
			}
		}
		project.setValue("Category4", proportionService);
		HOAIProjectUtils.feeBudgetCalculation(application, project, true);
	}

    /**
     * Restrict/unrestrict the rights of the project document
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void toggleRestrictedRights(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        // The ExtraAccessInfo property names the field that holds the extra access entry. Without
        // it, or without RightsRestricted and that field, nothing happens.
        Value propertyValue = project.getProperty("ExtraAccessInfo");
        if (J.notNull(propertyValue)) {
            String extraAccessField = propertyValue.stringValue();
            if (project.hasValue("RightsRestricted") && project.hasValue(extraAccessField)) {
                project.getDatastore().activateActions(false);
                // Restricting sets the flag and writes "GENERAL=0" into the named field. Lifting
                // it clears the flag and resets the field with an empty string Value.
                if (project.booleanValue("RightsRestricted")) {
                    project.setValue("RightsRestricted", false);
                    project.setValue(extraAccessField, new Value(Value.TYPE_STRING));
                } else {
                    project.setValue("RightsRestricted", true);
                    project.setValue(extraAccessField, "GENERAL=0");
                }
                // Saved with actions off, then rightsChanged is signalled. After restricting, the
                // project view is closed.
                project.save(true);
                project.rightsChanged();
                if (project.booleanValue("RightsRestricted")) {
                    view.close();
                }
                project.getDatastore().activateActions(true);
            }
        }
    }

    /**
     * store project state records
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void createProjectStates(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        // The factory works on the Default datastore. The entity itself comes from the static
        // DocumentEntityFactory.create, and states are calculated with TimeTrackingCache.NO_CACHE.
        DocumentEntityFactory factory = new DocumentEntityFactory(application.getDatastore("Default"));
        de.norvovex.pmkernel.Project projectEntity = (de.norvovex.pmkernel.Project)DocumentEntityFactory.create(document);
        projectEntity.calculateAndAddProjectStates(factory, TimeTrackingCache.NO_CACHE);
    }

    /**
     * reload project document from database
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void forceReload(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        try {
            // A failed reload is logged and the view is redrawn with whatever the document still
            // holds.
            document.reload();
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        view.redisplay();
    }

    /**
     * refresh link captions and descriptions of all jobs of the project
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void refreshJobCaptions(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document document = view.getDocument();
        Application application = document.getApplication();
        Project projectUtil = new Project(document);
        // Walks every job from getJobs(false, false). For each non-key link field of type 8 that
        // is set, it clears the link's caption and writes the link back. It then renumbers Number
        // and ProcessNumber and rebuilds Description from the project description. Jobs are saved
        // with actions off, and the project is reloaded at the end.
        CollectionDocument allJobs = projectUtil.getJobs(false, false);
        document.getDatastore().activateActions(false);
        String projectDescription = "";
        if (!document.getValue("Description").isNull()) {
            projectDescription = document.stringValue("Description");
        }
        for (int i = 0; i < allJobs.getDocumentCount(); i++) {
            Document jobDoc = allJobs.getDocument(i);
            // An empty link Value, written before each link so the second setValue replaces a
            // different value.
            Value nullLink = new Value(Value.TYPE_DOCUMENT_LINK);
            for (int j = 0; j < jobDoc.size(); j++) {
                if (!jobDoc.isKey(j) && (jobDoc.getType(j) == 8) && !jobDoc.getValue(j).isNull()) {
                    DocumentLink link = jobDoc.documentLinkValue(j);
                    link.setCaption(null);
                    // Without the empty value in between, writing back an equal link could leave
                    // the field unchanged. The two steps make the caption-less link the new value.
                    jobDoc.setValue(j, nullLink);
                    jobDoc.setValue(j, link);
                }
            }
            jobDoc.autoNumber("Number");
            jobDoc.autoNumber("ProcessNumber");
            // Skipped when the job or the project description is empty. Then the job description
            // stays as it was.
            if (!jobDoc.getValue("Description").isNull() && !projectDescription.equals("")) {
                String jobDescription = jobDoc.stringValue("Description");
                // Keeps everything from the first '(' of the job description. For example, project
                // "Bridge" and job "Old name (phase 2)" give "Bridge (phase 2)". A job text
                // without '(' becomes "Bridge".
                int bracketIndex = jobDescription.indexOf("(");
                if (bracketIndex < 0) {
                    jobDescription = projectDescription;
                } else {
                    String rest = jobDescription.substring(bracketIndex);
                    jobDescription = projectDescription + " " + rest;
                }
                jobDoc.setValue("Description", jobDescription);
            }
            jobDoc.save(true);
        }
        document.getDatastore().activateActions(true);
        try {
            document.reload();
        } catch (DatastoreException ex) {
            application.log(ex);
        }
        view.redisplay();
    }

    /**
     * edit SAP order numbers
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void edit_SAPOrderNumbers(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		// The editor is built only for projects with SAP_OrderNo0010. A project without it gets no
		// view and no message.
		if (document.hasValue("SAP_OrderNo0010")) {
			// State 0 gets the save prompt here, in addition to the checkSaved test above.
			if (document.getState() == 0) {
				view.showDialog(new ViewDialog((byte) 1,
						application.getCaption("System", "Please save the Document before performing Actions with it"),
						null));
				return;
			}
			View editView = application.getViewManager().createView();
			editView.setCaption(application.getCaption("Application", "Alter SAP_Ordernumber"));
			Document editViewDocument = editView.getDocument(true);
			editViewDocument.addValue("Document", new Value(new DocumentLink(document)), false);
			editViewDocument.addValue("SAP_OrderNumber10", new Value(document.getValue("SAP_OrderNo0010")), false);
			editViewDocument.addValue("SAP_OrderNumber50", new Value(document.getValue("SAP_OrderNo0050")), false);
			// Layout rows: the heading at row 0, the two fields at rows 1 and 2, and the OK button
			// at row 4, because row += 2 leaves row 3 empty.
			int row = 0;
			ViewComponent component = editView.createViewComponent(
					(byte) 1, "label", 0, row, 1, 1);
			((LabelComponent) component).setCaption(
					application.getCaption("Please alter field") + "   ");
			
			// SAP_OrderNo0010 (SAP_OrderNumber10)
			row++;
			editView.addLabel(
					new Geometry(1, 1, 0, row), 
					application.getCaption("Document", "SAP_OrderNo0010"));
			component = editView.createViewComponent(
					(byte) 3, "SAP_OrderNumber10", 1, row, 1, 1);
			
			// SAP_OrderNo0050 (SAP_OrderNumber50)
			row++;
			editView.addLabel(
					new Geometry(1, 1, 0, row), 
					application.getCaption("Document", "SAP_OrderNo0050"));
			component = editView.createViewComponent(
					(byte) 3, "SAP_OrderNumber50", 1, row, 1, 1);

			// OK Button
			row += 2;
			component = editView.createViewComponent(
					(byte) 2, "Button_OK", 1, row, 1, 1);
			((LabelComponent) component).setCaption(application.getCaption("OK"));
			((ButtonComponent) component).setOnAction("actionEvent:OK");

			// create Action Listener
			editView.setActionListener(new ExtendedActionListener() {
				// Runs on the edit view's buttons. Only "OK" is handled, and other commands leave
				// the view open.
				public void actionPerformed(ActionEvent e) throws Exception {
					String actionCommand = e.getActionCommand();
					View view = (View) e.getSource();
					Application application = view.getApplication();

					if (actionCommand.equals("OK")) {
						Document editViewDocument = view.getDocument();
						// The project comes back through the link stored in the edit document, not
						// from the outer method, so the listener keeps no reference of its own.
						Document project = editViewDocument.documentLinkValue("Document").checkDocument();
						project.setValue("SAP_OrderNo0010", editViewDocument.stringValue("SAP_OrderNumber10"));
						project.setValue("SAP_OrderNo0050", editViewDocument.stringValue("SAP_OrderNumber50"));
						
						// The ValidityChecking document action runs before validate, so its checks
						// count for the result below.
						application.performDocumentAction(project, "actionEvent:ValidityChecking");
						project.validate();
						DocumentValidity validity = project.getValidity();
						MemoryLog currentLog = new SimpleMemoryLog(application);
						// Any validity level other than 0 copies the validity's entries into the
						// log. A non-empty log is shown, and the project is neither saved nor the
						// view closed.
						if (validity != null && validity.getValidity() != 0) {
							currentLog.logAll(validity.createLog(project));
						}
						if (currentLog != null && currentLog.size() > 0) {
							view.showLog(currentLog, false);
						} else {
							project.save(true);
							application.close(view);
						}
					}
				}
			});
			application.show(editView);
		}
	}

	/**
	 * show report for billed effort
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void billedEffort(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		// The constructor of ReportBilledEffortChartStarter starts the report, and the object is
		// not kept.
		new ReportBilledEffortChartStarter(document);
	}

	/**
	 * set actual cost for project 
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void setActualCosts(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
		Document document = view.getDocument();
		Application application = document.getApplication();
		Projectile projectile = application.getComponentOfType(Projectile.class);
		// Actions stay off while setActualCosts fills projectParentMap and while each affected
		// project and then this project is saved; they are switched on again afterwards, also when
		// a save fails.
		document.getDatastore().activateActions(false);
		try {
        // Project.setActualCosts fills this map. Only its keys, the links of other affected
        // projects, are used: each one is resolved and saved before this project.
        Map projectParentMap = new HashMap();
        Project projectUtil = new Project(document);
        projectUtil.setActualCosts(document, projectile, projectParentMap);
        Iterator iterator = projectParentMap.keySet().iterator();
        while (iterator.hasNext()) {
        	DocumentLink projectLink = (DocumentLink)iterator.next();
        	Document subDoc = projectLink.checkDocument();
        	subDoc.save(true);
        }
		document.save(true);
		} finally {
			document.getDatastore().activateActions(true);
		}
		view.redisplay();
	}

	/**
	 * show function points chart
	 * @param actionEvent
	 * @param view
	 * @throws Exception
	 */
	public void calculateFunctionPoints(ActionEvent actionEvent, View view) throws Exception {
		if (!checkNotNew(view)) {
			return;
		}
		Document document = view.getDocument();
		FunctionPointUtils.showFunctionPointsChart(document);
	}

    /**
     * change project manager
     * @param actionEvent
     * @param view
	 * @throws Exception
     */
	public void changeProjectManager(ActionEvent actionEvent, View view) throws Exception {
		if (!checkSaved(view)) {
			return;
		}
        Document project = view.getDocument();
        // ValidateBeforeManagerChange must be set and true for the validation to run. Without it
        // the manager change opens directly.
        Value validateBeforeManagerChange = project.getProperty("ValidateBeforeManagerChange");
        if (validateBeforeManagerChange != null && !validateBeforeManagerChange.isNull() && validateBeforeManagerChange.booleanValue()) {
            DocumentValidator validator = new DocumentValidator();
            DocumentValidity validity = validator.validate(project);
            // Validity level 2 blocks the change: the user is asked to fill the mandatory fields
            // and the view is marked with the validity. Any other level continues to
            // ProjectManagerChangeUtil.
            if (validity != null && validity.getValidity() == 2) {
                view.showDialog(new ViewDialog((byte) 1, view.getApplication().getCaption("System","Please fill first all mandatory fields in project"), null));
                view.setViewValidity(validity);
                return;
            }
        }
        Application application = view.getApplication();
        application.show(new ProjectManagerChangeUtil(project));
	}

    /**
     * Create development report
     * @param actionEvent
     * @param view
     * @throws Exception
     */
    public void createDevelopmentReport(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Application application = view.getApplication();
        // The template name is spelled "DevelopementReport", and the create call uses the same
        // spelling. Without that template nothing happens and no message appears.
        DocumentTemplate temp = application.getTemplate("DevelopementReport");
        if (temp != null) {
            try {
                // Creation and show errors are logged without a message to the user.
                Document devRep = application.create("DevelopementReport");
				devRep.setValue("Project", new Value(view.getDocument().createDocumentLink()));
				application.show(devRep);
			} catch (Exception ex) {
				application.log(ex);
			}
		}
	}

    /**
     * show dialog to assign employees to the processes of the project
     * @param actionEvent
     * @param view
     * @throws Exception
     */
    public void assignEmployeesToProcesses(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }
        Document project = view.getDocument();
        Application application = view.getApplication();
        application.show(new AssignEmployeesDialog(project));
    }

    /**
     * execute job delta with job details
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void executeJobDelta(ActionEvent actionEvent, View view) throws Exception {
		// Job delta with job details: passes true as JobDetail.
		executeJobDeltaImpl(actionEvent, view, true);
	}

    /**
     * execute job delta without job details
     * @param actionEvent
     * @param view
     * @throws Exception
     */
	public void executeJobDeltaProcess(ActionEvent actionEvent, View view) throws Exception {
        // Job delta without job details: passes false as JobDetail.
        executeJobDeltaImpl(actionEvent, view, false);
    }


    
	/**
	 * Fills a ProjectChart parameter document with the project link, the planned begin and end,
	 * and JobDetail. When showHint is set, the chart dialog opens with this class as its listener.
	 * Otherwise JobDelta runs at once through ProjectUtils.performChart.
	 */
	public void executeJobDeltaImpl( ActionEvent actionEvent, View projectView, boolean jobDetail ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformJobDelta" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		// Start and End are copies of the planned dates wrapped in new DateTime objects. The chart
		// period is therefore the project's plan.
		dataDoc.setValue( "Start", new DateTime(project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime(project.dateValue( "ProjectEndDatePlanning" )) );
		dataDoc.setValue( "JobDetail", jobDetail );
		boolean showHint = false;
		Projectile projectile = app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			// ShowChartDialogInJobDelta is read after ShowChartDialogInProjects and overrides it
			// when present. For example, projects true and job delta false gives false, so the
			// chart runs directly.
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
			if ( customizing.hasValue( "ShowChartDialogInJobDelta" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInJobDelta" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "JobDelta", this );
		} else {
			JobDelta chart = new JobDelta( app );
			ProjectUtils.performChart( chart, dataDoc, projectView );
		}
	}
    
    
    /**
     * Same flow as the job delta without the JobDetail value. Only ShowChartDialogInProjects
     * decides whether the dialog is shown first.
     */
    public void executeProjectDelta( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectDelta" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		boolean showHint = false;
		Projectile projectile = app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "ProjectDelta", this );
		} else {
			ProjectDelta chart = new ProjectDelta( app );
			ProjectUtils.performChart( chart, dataDoc, projectView );
		}
    }

	
	/**
	 * Builds an in-memory period dialog. It has ChartPeriod, whose confirmation posts
	 * ConfirmChartPeriod, the planned Start and End, a Display mode, and a ReportSelection
	 * dropdown. Its buttons post ExecuteEmployeeOccupationOk and, if the ACL allows,
	 * executeEmployeeOccupationBG. The project is stored on the dialog as TopProject for both
	 * handlers.
	 */
	public void executeEmployeeOccupation( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		
		Document docPeriodSelection = new Document( app );
		docPeriodSelection.addValue( "ChartPeriod", new Value( "" ), false );		
		// The ChartPeriods collection feeds the period choice. Confirming it runs
		// confirmChartPeriod, which turns the period into Start and End.
		docPeriodSelection.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
		docPeriodSelection.setProperty( "ChartPeriod", "OnConfirm", 
			new Value( "actionEvent:ConfirmChartPeriod" ) );
		docPeriodSelection.addValue( "Start", project.get( "ProjectBeginDatePlanning" ) );
		docPeriodSelection.addValue( "End", project.get( "ProjectEndDatePlanning" ) );				
		
		docPeriodSelection.addValue( "Display", new Value( Value.TYPE_STRING ) );		
		docPeriodSelection.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
		
		EmployeeOccupation employeeOccupation = new EmployeeOccupation( app );
		List<ReportSelection> selections = employeeOccupation.getAvailableReportSelections();
		String selectionCollectioName = "ReportSelections";
		// The names go through a TreeSet, so they are sorted and duplicates collapse. For example,
		// selections B, A, B give the list A, B.
		if ( J.notEmpty( selections ) ) {
			SortedSet<String> selectionNames = new TreeSet<String>();
			for ( ReportSelection selection : employeeOccupation.getAvailableReportSelections() ) {
				selectionNames.add( selection.getName() );
			}
			com.cyteto.v20.document.ValueList valueList = new com.cyteto.v20.document.ValueList();
			for ( String name : selectionNames ) {
				valueList.add( name );
			}
			com.cyteto.v20.datastore.CollectionManager cm = app.getCollectionManager();
			// Stored under the shared name ReportSelections. When the chart offers no selections,
			// no collection is stored here and the dropdown uses whatever is registered under that
			// name.
			cm.setCollection( selectionCollectioName, valueList );
		}
		docPeriodSelection.addValue( "ReportSelection", new Value( Value.TYPE_STRING ) );	
		docPeriodSelection.setProperty( 
			"ReportSelection", "Collection", new Value( selectionCollectioName ) );			
		
		BorderView dialog = new BorderView( app );
		dialog.setDocument( docPeriodSelection );
		dialog.install( (byte) 0, false, false );
		dialog.setType( "custom" );
		dialog.setGui5Json( null );
		dialog.addButton( new Geometry( 1, 1, 1, 3 ), 
			app.getCaption( "Action", "PerformNow" ), null, null,
			"actionEvent:ExecuteEmployeeOccupationOk" );
		
		// The background button depends on the ReportAcl key performBackground. The value true is
		// passed to enabledOrNull with the key.
		boolean canDoPerformBG = app.getAcl().enabledOrNull( 
			new SimpleKey( ReportAcl.REPORT, "performBackground", 
				new LocalizedString( "Document", "Perform in background" ) ),
			true ); 

		if ( canDoPerformBG ) {
			dialog.addButton( new Geometry( 1, 1, 2, 3 ), 
				app.getCaption( "Tooltip", "Perform in background" ), null, null,
				"actionEvent:executeEmployeeOccupationBG" );
		}
		dialog.setCaption( app.getCaption( "DataBeginEnd" ) );
		// The dialog carries the project itself under TopProject, which the two follow-up handlers
		// read back.
		dialog.putData( "TopProject", project );
		app.show( dialog );			
		// The listener is set after show. Both buttons then reach the handler methods of this
		// class.
		dialog.setActionListener( this );
	}


	/**
	 * Copies Start, End and Display, and ReportSelection when the ProjectChart document has that
	 * field, from the dialog into new chart parameters linked to the TopProject. The chart is then
	 * drawn at once.
	 */
	public void executeEmployeeOccupationOk( ActionEvent actionEvent, View projectDateView ) 
		throws Exception {
        Application app = projectDateView.getApplication();
        Document docPeriodSelection = projectDateView.getDocument();
		Value topProject = new Value( new DocumentLink( 
			(Document) projectDateView.getData( "TopProject" ) ) );

        Document docDataDoc = app.createDocument( "ProjectChart" );
        docDataDoc.setValue( "ChartAction", "PerformEmployeeOccupationChart2" );
        docDataDoc.collectionValue( "Inputdata" ).add( topProject );
        docDataDoc.set( "Start", docPeriodSelection.get( "Start" ) );
        docDataDoc.set( "End", docPeriodSelection.get( "End" ) );
		docDataDoc.set( "Display", docPeriodSelection.get( "Display" ) );
		if ( docDataDoc.hasValue( "ReportSelection" ) ) {
			docDataDoc.set( "ReportSelection", docPeriodSelection.get( "ReportSelection" ) );
		}	
        // The project is looked up with access control off. If it has InnerOrderId, documents
        // without tracked time are hidden. Any exception here is swallowed and the setting keeps
        // its default.
        try {
			DocumentLink dl = topProject.documentLinkValue();
            dl.setAccessControl( false );
            Document projectDoc = app.getDocument( dl );
            if ( ( projectDoc != null ) && projectDoc.hasValue( "InnerOrderId" ) ) { 
                docDataDoc.setValue( "ShowDocumentsWithoutTrackedTime", false );
            }
		} catch ( Exception ex ) {
		}
        EmployeeOccupation chart = new EmployeeOccupation( app );
        ProjectUtils.performChart( chart, docDataDoc, projectDateView );
	}
    
    
    /**
     * Same parameters as the OK variant, but they are saved and queued on the server's timed
     * action manager as a ChartBackgroundAction instead of being drawn. The user sees a "performed
     * in background" message.
     */
    public void executeEmployeeOccupationBG( ActionEvent actionEvent, View projectDateView ) 
		throws Exception {
        Application app = projectDateView.getApplication();
        Document docPeriodSelection = projectDateView.getDocument();
		Value topProject = new Value( new DocumentLink( 
			(Document) projectDateView.getData( "TopProject" ) ) );

        Document docDataDoc = app.createDocument( "ProjectChart" );
        docDataDoc.setValue( "ChartAction", "PerformEmployeeOccupationChart2" );
        docDataDoc.collectionValue( "Inputdata" ).add( topProject );
        docDataDoc.set( "Start", docPeriodSelection.get( "Start" ) );
        docDataDoc.set( "End", docPeriodSelection.get( "End" ) );
		docDataDoc.set( "Display", docPeriodSelection.get( "Display" ) );
		if ( docDataDoc.hasValue( "ReportSelection" ) ) {
			docDataDoc.set( "ReportSelection", docPeriodSelection.get( "ReportSelection" ) );
		}	
        try {
			DocumentLink dl = topProject.documentLinkValue();
            dl.setAccessControl( false );
            Document projectDoc = app.getDocument( dl );
            if ( ( projectDoc != null ) && projectDoc.hasValue( "InnerOrderId" ) ) { 
                docDataDoc.setValue( "ShowDocumentsWithoutTrackedTime", false );
            }
			// The save and queueing sit inside the project lookup's try, so a failed lookup skips
			// both without a message. A failed save or queueing is logged.
			try {
                docDataDoc.save( true, false );
				Server.getServer().getTimedActionManager().addTransientAction( new ChartBackgroundAction( docDataDoc ) );
				projectDateView.showMessage( app.getCaption( "System", 
					"Your action will be performed in background" ) );
			} catch ( Exception ex ) {
				app.log( ex );
 			}
		} catch ( Exception ex ) {
		}
	}


	public void executeProjectDetail_Customerwise( ActionEvent actionEvent, View view )
		throws Exception {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "AssessmentChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectDetail_Customerwise" );
		// The chart period is the project's planned begin and end, and the project link is the
		// only input.
		DocumentLink ipad = new DocumentLink( project );
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		ProjectDetail_Customerwise chart = new ProjectDetail_Customerwise( app );
		ProjectUtils.performChart( chart, dataDoc, view );
	}


	/**
	 * Projectwise and Projectwise2 share the dialog and the OK code. The suffix names the
	 * report-selection collection and, at OK, picks the chart variant. Each OK handler is named
	 * after its suffix plus "OK".
	 */
	public void executeProjectDetail_Projectwise( ActionEvent actionEvent, View view )
		throws Exception {
		executeProjectDetail_Projectwise( view, "ExecuteProjectDetail_Projectwise" );
	}


	public void executeProjectDetail_ProjectwiseOK( ActionEvent actionEvent, View view )
		 throws Exception {
		executeProjectDetail_ProjectwiseOK( view, "ExecuteProjectDetail_Projectwise" );
	}


	/**
	 * Second variant, whose OK handler builds the chart with the extra true argument.
	 */
	public void executeProjectDetail_Projectwise2( ActionEvent actionEvent, View view )
		throws Exception {
		executeProjectDetail_Projectwise( view, "ExecuteProjectDetail_Projectwise2" );
	}


	public void executeProjectDetail_Projectwise2OK( ActionEvent actionEvent, View view )
		throws Exception {
		executeProjectDetail_ProjectwiseOK( view, "ExecuteProjectDetail_Projectwise2" );
	}


	/**
	 * Cancel closes the selection dialog without running a chart.
	 */
	public void executeProjectDetail_ProjectwiseCancel( ActionEvent actionEvent, View view )
		throws Exception {
		Application app = view.getApplication();
		app.close( view );
	}


	private void executeProjectDetail_Projectwise( View view, String suffix ) {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();

		Document docPeriodSelection = new Document( app );
		// The project goes into the dialog as a hidden Value, so the OK step finds it without any
		// shared state.
		docPeriodSelection.addValue( "Project", new Value( project ) );
		docPeriodSelection.setProperty( "Project", "Visible", new Value( false ) );
		docPeriodSelection.addValue( "Start", project.get( "ProjectBeginDatePlanning" ) );
		docPeriodSelection.addValue( "End", project.get( "ProjectEndDatePlanning" ) );
		docPeriodSelection.addValue( "Display", new Value( Value.TYPE_STRING ) );
		docPeriodSelection.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
		
		ProjectDetail_Projectwise chart = new ProjectDetail_Projectwise( app );
		chart.setTitle( "ProjectDetail_Projectwise" );
		List<ReportSelection> selections = chart.getAvailableReportSelections();
		if ( J.notEmpty( selections ) ) {
			SortedSet<String> selectionNames = new TreeSet<String>();
			for ( ReportSelection selection : chart.getAvailableReportSelections() ) {
				selectionNames.add( selection.getName() );
			}
			com.cyteto.v20.document.ValueList valueList = new com.cyteto.v20.document.ValueList();
			for ( String name : selectionNames ) {
				valueList.add( name );
			}
			// The collection name includes the suffix, for example
			// "ExecuteProjectDetail_Projectwise2ReportSelections", so the two variants keep
			// separate lists.
			String collectionName = suffix + "ReportSelections";
			com.cyteto.v20.datastore.CollectionManager cm = app.getCollectionManager();
			cm.setCollection( collectionName, valueList );
			docPeriodSelection.addValue( "ReportSelection", new Value( Value.TYPE_STRING ) );
			docPeriodSelection.setProperty(
				"ReportSelection", "Collection", new Value( collectionName ) );
			if ( selections.size() == 1 ) {
				// a single selection is preset and its field hidden
				docPeriodSelection.setValue( "ReportSelection", selections.get( 0 ).getName() );
				docPeriodSelection.setProperty( "ReportSelection", "Visible", new Value( false ) );
			}
		}

		// Besides the document and this class as listener, the dialog gets a fixed dialog name and
		// the suffix.
		app.show( 
			new SimpleInputDialog( 
				null, 
				docPeriodSelection, 
				this,
				"ProjectDetail_Projectwise_Dialog",
				suffix ) );
	}


	private void executeProjectDetail_ProjectwiseOK( View view, String suffix ) {
        Application app = view.getApplication();
        Document docPeriodSelection = view.getDocument();
		
        Document docDataDoc = app.createDocument( "AssessmentChart" );
        docDataDoc.setValue( "ChartAction", "PerformProjectDetail_Projectwise" );
        // The hidden Project value from the dialog becomes the only input entry, so the chart uses
        // the project chosen when the dialog was opened.
        docDataDoc.collectionValue( "Inputdata" ).add( docPeriodSelection.getValue( "Project" ) );
        docDataDoc.setValue( "Start", docPeriodSelection.getValue( "Start" ) );
        docDataDoc.setValue( "End", docPeriodSelection.getValue( "End" ) );
		docDataDoc.setValue( "Display", docPeriodSelection.getValue( "Display" ) );
		if ( docPeriodSelection.hasValue( "ReportSelection" ) ) {
			docDataDoc.setValue( "ReportSelection", docPeriodSelection.getValue( "ReportSelection" ) );
		}
		ProjectDetail_Projectwise chart;
		// J.equal on the suffix selects the constructor with true for the Projectwise2 variant.
		// Every other suffix gets the plain chart.
		if ( J.equal( suffix, "ExecuteProjectDetail_Projectwise2" ) ) {
			chart = new ProjectDetail_Projectwise( app, true );
		} else {
			chart = new ProjectDetail_Projectwise( app );
		}
        chart.setTitle( "ProjectDetail_Projectwise" );
        ProjectUtils.performChart( chart, docDataDoc, view );
	}


	/**
	 * BilledTime chart over the project's planned period, run at once without a dialog.
	 */
	public void executeBilledTime( ActionEvent actionEvent, View view )
		throws Exception {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "AssessmentChart" );
		dataDoc.setValue( "ChartAction", "PerformBilledTime" );
		DocumentLink ipad = new DocumentLink( project );
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		BilledTime chart = new BilledTime( app );
		ProjectUtils.performChart( chart, dataDoc, view );
	}
    

	/**
	 * Overview chart: the dialog is shown first only when ShowChartDialogInProjects is true.
	 * Otherwise ProjectOverview runs directly.
	 */
	public void executeProjectOverview( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectOverview" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		boolean showHint = false;
		Projectile projectile = app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "ProjectOverview", this );
		} else {
			ProjectOverview chart = new ProjectOverview( app );
			ProjectUtils.performChart( chart, dataDoc, projectView );
		}
    }
	
    
	public void executeProjectOverview2( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "ProjectChart" );
		dataDoc.setValue( "ChartAction", "PerformProjectOverview2" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime( project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime( project.dateValue( "ProjectEndDatePlanning" )) );
		// Unlike executeProjectOverview, this variant always goes through the chart dialog,
		// whatever the customization says.
		ProjectUtils.showChartDialogue( projectView, dataDoc, "ProjectOverview2", this );
    }
	
    
    /**
     * Earned value: with the dialog off, the chart is executed here. A valid result's view is
     * shown. Otherwise the error message appears on the application's current view rather than on
     * projectView.
     */
    public void executeEarnedValue( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
		Document project = projectView.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "EarnedValue" );
		dataDoc.setValue( "ChartAction", "EVA" );
		Document inputDoc = project;
		DocumentLink ipad = inputDoc.createDocumentLink();
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		dataDoc.setValue( "Start", new DateTime(project.dateValue( "ProjectBeginDatePlanning" )) );
		dataDoc.setValue( "End", new DateTime(project.dateValue( "ProjectEndDatePlanning" )) );
		boolean showHint = false;
		Projectile projectile = app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( projectView, dataDoc, "EarnedValue", this );
		} else {
			EarnedValueChart chart = new EarnedValueChart( app );
			ChartResult result = chart.execute( new DocumentBasedChartParameters( dataDoc ), true );
			if ( result.getValid() ) {
				app.showView( result.getView(), true );
			} else {
				app.getCurrentView().showMessage( 
					result.getErrorMessage().toString( app ) );
			}
		}
	}
    
    
    public void performReportEarnedValue( ActionEvent actionEvent, View projectView )
        throws Exception {
        if ( !checkNotNew( projectView ) ) return;
        Document project = projectView.getDocument();
        Application app = project.getApplication();
        Document dataDoc = app.createDocument( "EarnedValue" );
        dataDoc.setValue( "ChartAction", "PerformReportEarnedValue" );
        Document inputDoc = project;
        DocumentLink ipad = inputDoc.createDocumentLink();
        dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
        dataDoc.setValue( "Start", new DateTime(project.dateValue( "ProjectBeginDatePlanning" )) );
        dataDoc.setValue( "End", new DateTime(project.dateValue( "ProjectEndDatePlanning" )) );
        boolean showHint = false;
        Projectile projectile = app.getComponentOfType( Projectile.class );
        Document customizing = projectile.getCustomization( "Projectile" );
        if ( customizing != null ) {
            if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
                showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
            }
        }
        if ( showHint ) {
            // The dialog name is EarnedValueFinance and the chart class ReportEarnedValue, while
            // the rest matches executeEarnedValue.
            ProjectUtils.showChartDialogue( projectView, dataDoc, "EarnedValueFinance", this);
        } else {
            ReportEarnedValue chart = new ReportEarnedValue( app );
            ChartResult result = chart.execute( new DocumentBasedChartParameters( dataDoc ), true );
            if ( result.getValid() ) {
                app.showView( result.getView(), true );
            } else {
                app.getCurrentView().showMessage( 
					result.getErrorMessage().toString( app ) );
            }
        }
    }

    
    public void executeGantt( ActionEvent actionEvent, View projectView ) 
		throws Exception {
		if ( !checkNotNew( projectView ) ) return;
        Document projectDoc = projectView.getDocument();
        Application app = projectDoc.getApplication();
        Projectile projectile = app.getComponentOfType( Projectile.class );
		// Starts empty and is handed to GanttDialog, which can collect the entities changed in the
		// chart.
		Set<Entity> changedEntities = new HashSet<Entity>();
        // The Gantt configuration comes from the ProjectPlanning document keyed "Chart" in the
        // Clients datastore. The comparator from GanttDialog orders the entities for this project.
        SimpleGanttConfiguration gconf = GanttDialog.createGanttConfig(
            new DocumentLink( "Clients", "ProjectPlanning", new Value( "Chart" ) ), app );
        gconf.setComparator( GanttDialog.createEntityComparator( projectDoc, app ) );
        de.norvovex.pmkernel.Project project = new ProjectDocument( projectDoc );
        View v = new GanttDialog( 
			projectile,
			null,
			project, 
			gconf,
			changedEntities, 
			null, 
			true );
        app.showView( v, true );
    }


    public void executeReportDailyTrackedTime( ActionEvent actionEvent, View view )
		throws Exception {
		if ( !checkNotNew( view ) ) return;
		Document project = view.getDocument();
		Application app = project.getApplication();
		Document dataDoc = app.createDocument( "EmployeeChart" );
		dataDoc.setValue( "ChartAction", "PerformReport_DailyTrackedTime" );
		DocumentLink ipad = new DocumentLink( project );
		dataDoc.collectionValue( "Inputdata" ).add( new Value( ipad ) );
		// Unlike the other charts, the period is not the project plan: ChartPeriod is
		// "ActualMonth" and Start and End come from DateUtils.createPeriod((byte) 4).
		dataDoc.setValue( "ChartPeriod", "ActualMonth" );
		TimePeriod period = DateUtils.createPeriod( (byte) 4 );
		dataDoc.setValue( "Start", period.getStart() );
		dataDoc.setValue( "End", period.getEnd() );
		boolean showHint = false;
		Projectile projectile = app.getComponentOfType( Projectile.class );
		Document customizing = projectile.getCustomization( "Projectile" );
		if ( customizing != null ) {
			if ( customizing.hasValue( "ShowChartDialogInProjects" ) ) {
				showHint = customizing.booleanValue( "ShowChartDialogInProjects" );
			}
		}
		if ( showHint ) {
			 ProjectUtils.showChartDialogue( view, dataDoc, "DailyTrackedTime", this );
		} else {
			Report_DailyTrackedTime chart = new Report_DailyTrackedTime( app );
			ProjectUtils.performChart( chart, dataDoc, view );
		}
	}



  /**
   * Same flow as executeProjectOverview, with the ReportProjectMonthlyEfforts chart and dialog
   * name.
   */
  public void executeReportProjectMonthlyEfforts(ActionEvent e, View view) throws Exception {
    
    if (!checkNotNew(view)) {
      return;
    }
    
    Document document = view.getDocument();
    Application application = document.getApplication();
 
    Document params = application.createDocument("ProjectChart");
    
    params.setValue("ChartAction", "PerformReportProjectMonthlyEfforts");
    
    DocumentLink docLink = new DocumentLink(document);
    params.collectionValue("Inputdata").add(new Value(docLink));
    
    params.setValue("Start", new DateTime(document.dateValue("ProjectBeginDatePlanning")));
    params.setValue("End", new DateTime(document.dateValue("ProjectEndDatePlanning")));
    
    // Soll der Chart Dialog angezeigt werden?
    boolean showChartDialog = false;
    Projectile projectile = application.getComponentOfType(Projectile.class);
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
    // The view's data must be a ChartAndParameters. The entered dialog value is turned into text
    // and stored as ReportSelection before the chart is drawn on this view.
    ChartAndParameters chartAndParams = (ChartAndParameters)view.getData();
    String reportSelectionName = "" + view.getDialogValue();
    chartAndParams.parameters.setValue("ReportSelection", reportSelectionName);
    chartAndParams.chart.doChart(new DocumentBasedChartParameters(chartAndParams.parameters), view);
  }
  
  /**
   * Pairs a report-based chart with its parameter document, so selectReport can set the selection
   * and draw the chart from a single object stored in the view.
   */
  private class ChartAndParameters {

    public ReportBasedChart chart;      // Chart
    public Document parameters;         // Document with the parameters for performing the chart
    
  }

  public void distributeFixPrice(ActionEvent e, View view) throws Exception {
    
    if (!checkNotNew(view)) {
      return;
    }
    
    Document document = view.getDocument();
    Application application = document.getApplication();
    
    // PMEntityRealm turns the project document into a project entity, which is the form
    // DistributeFixPriceDialog expects.
    PMEntityRealm entityRealm = application.getComponentOfType(PMEntityRealm.class);
    de.norvovex.pmkernel2.entities.Project e_project = (de.norvovex.pmkernel2.entities.Project)entityRealm.create(document);
    application.show(new DistributeFixPriceDialog(application, e_project));
  }
  
  public void createDetailBudget(ActionEvent e, View view) {
    
    if (!checkNotNew(view)) { return; }
        
    Document document = view.getDocument();
    Application application = document.getApplication();
        
    // Only hands the project link to the BudgetMatrixDialog component. Nothing is shown by this
    // method.
    BudgetMatrixDialog budgetMatrix = application.getComponentOfType(BudgetMatrixDialog.class);
    budgetMatrix.setProject(document.createDocumentLink());
    
  }

  public void showOfferFiles(ActionEvent e, View view) throws Exception {
        
    Application application = view.getApplication();
    Document document = view.getDocument();
    
    Projectile projectile = application.getComponentOfType(Projectile.class);
    PrintingSettings settings = projectile.getPrintingSettings();
    Flyer flyer = (Flyer)application.getModule("Flyer");
    // The project's Flyer folder, then its offer subfolder named by the printing settings, is
    // shown through FolderViewCreator.
    Folder folder = flyer.getFolder(document);
    String offerFolderName = settings.getOfferFolder();
    Folder offerFolder = folder.getFolder(offerFolderName, true);
    application.show(FolderViewCreator.create(application, offerFolder));
    
  }

  /**
   * Widens the planned period so it covers the documents found for the project. Start moves to the
   * earliest date if that is earlier, and end to the latest date if that is later. For example, a
   * plan from day 10 to day 100 with documents from day 5 to day 80 gives day 5 to day 100. The
   * same widening is repeated in the next four chart methods.
   */
  public void reportMonthlyChart(ActionEvent e, View view) throws Exception {
    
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
    
    // A null earliest or latest leaves the planned bound unchanged.
    if (earliest != null && earliest.compare(start) < 0) {
      start = earliest;
    }
    
    if (latest != null && end.compare(latest) < 0) {
      end = latest;
    }
    
    params.setValue("Start", start);
    params.setValue("End", end);
    
    ReportMonthlyEffort chart = new ReportMonthlyEffort(application);
    ProjectUtils.performChart(chart, params, view);
    
  }

  /**
   * Monthly distribution chart over the same widened period as reportMonthlyChart.
   */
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

  /**
   * Accumulated project effort chart over the widened period.
   */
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

  /**
   * Despite the yearly name, this runs ReportAccumulatedEffort over the widened period.
   */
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

  /**
   * Short yearly report over the widened period.
   */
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
   
    Document params = application.createDocument("GanttChart");
    params.setValue("ChartAction", "dummy");
    
    DocumentLink dl = document.createDocumentLink();
    params.collectionValue("Inputdata").add(new Value(dl));
    
    Chart_Gantt3 chart = new Chart_Gantt3(application);
   
    if (chart != null) {
    
      // The Gantt chart runs without a dialog. A valid result is shown, and an error appears on
      // the current view.
      ChartResult result = chart.execute(new DocumentBasedChartParameters(params), true);
      
      if (result.getValid()) {
        application.showView(result.getView(), true);
      } else {
        LocalizedString errorMessage = result.getErrorMessage();
        application.getCurrentView().showMessage(errorMessage.toString(application));
      }
    
    }
    
  }

  /**
   * Creates a ModuleHead from the project: Name from Description, Informed from ProjectManagers,
   * Developers from ProjectTeam, and a link back to the project. With a Unit set, it takes the
   * unit's name and managers, looks for a parent component, and is saved. Without a Unit it is
   * shown unsaved.
   */
  public void createComponent(ActionEvent e, View view) throws Exception {
        
    Document project = view.getDocument();
    Application app = project.getApplication();
    
    // create new ModuleHead
    Document product = app.create("ModuleHead");
    product.setValue("Name", project.getValue("Description"));
    product.setValue("Informed", project.getValue("ProjectManagers"));
    product.setValue("Developers", project.getValue("ProjectTeam"));
    product.collectionValue("Projects").add(new Value(project.createDocumentLink()));
    
    if (!project.getValue("Unit").isNull()) {
        
        try {
            
            // get the assigned unit
            Document Unit = project.followLink("Unit", false);
            if (Unit != null) {
                
                // copy name and managers
                product.setValue("Name", Unit.getValue("Description"));
                // EscalationLevel2 gets the unit's managers, when the template has that field.
                if (product.hasValue("EscalationLevel2")) {
                    product.setValue("EscalationLevel2", Unit.getValue("UnitManagers"));
                }
                
                // With a parent unit, its managers become EscalationLevel3. Without one, the
                // unit's own managers fill both levels.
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
                // The first ModuleHead whose Description equals the unit's Description becomes
                // Parent. With no match, Parent stays empty.
                query.setDocumentType("ModuleHead");
                query.add(Query.exp("Description", "=", Unit.getValue("Description")));
                CollectionDocument mhs = app.performQuery(query);
               
                // set link to superior component
                if (mhs.getDocumentCount() > 0) {
                  product.setValue("Parent", mhs.getDocument(0).createDocumentLink());
                }
            
            }
            
            // Saved whenever the Unit field is set, even if following the link returned null. A
            // datastore error is logged. An AccessException leaves the module unsaved.
            product.save(true, false);
            
        } catch(DatastoreException dex) {
            app.log(dex);
        } catch(AccessException aex) {
            ; // No access; the module is not saved
        }
        
    }
    
    app.show(product);
    
  }

  public void createJob(ActionEvent e, View view) {
    
    Application app = view.getApplication();
    Document document = view.getDocument();
    
    boolean allow = false;
    // Allowed when document access is at least 3 and Jobs or Processes access is at least 3. For
    // example, document 3, Jobs 2, Processes 3 allows. Otherwise UnitBasedAccess gets the final
    // word.
    if (document.getAccess() >= 3 && (document.getAccess("Jobs") >= 3 || document.getAccess("Processes") >= 3)) {
      allow = true;
    }
    
    if (!allow && UnitBasedAccess.mayAddJob(document)) {
      allow = true;
    }
    
    if (allow) {     
      
        // The job is created through the Jobs field and shown unsaved. A show failure is displayed
        // as the exception.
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
        
    Application app = view.getApplication();
    Document document = view.getDocument();
    // Each budget in Budgets is loaded and generates its own jobs through BudgetUtils. There is no
    // saved or access guard here.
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
    
    // The parent is followed without access control. A missing parent shows an error and nothing
    // is copied.
    Document parent = document.followLink("ParentProject", false);
    
    if (parent != null) {
        
      // Each parent field is copied into the same name with the suffix "BDD", for example
      // ToolNumber into ToolNumberBDD. Empty values are copied too, so they clear the child's
      // field.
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
      
      // The last two go the other way: BuckleBMD and OtherBuckleBMD fill Buckle and OtherBuckle.
      document.setValue("Buckle",parent.getValue("BuckleBMD"));
      document.setValue("OtherBuckle",parent.getValue("OtherBuckleBMD"));
      // One save after all copies.
      document.save(true);
      
    } else {
       String message = app.getCaption("Error", "Parent project not aviable"); 
       view.showDialog(new ViewDialog((byte) 2, message, null));
    }
  }
  




    /**
     * Two dialogs in a row. The first lists the project's ToolingMonitorings1 entries for
     * selection. Its OK builds a second input dialog from the first selected tooling's fields that
     * have FillSeveralToolings. The second dialog's OK writes every non-empty entered value into
     * each selected tooling.
     */
    public void fillSeveralToolings( final ActionEvent actionEvent, final View view )
    {
        if ( ! checkSaved( view ) ) return;

        final Document project = view.getDocument();
        String fieldName = "ToolingMonitorings1";
        String documentType = "ToolingMonitoring1";
        final Application application = view.getApplication();

        final ValueList toolings = project.collectionValue( fieldName );
        // Without toolings the user gets a "not found" message and no dialog.
        if ( toolings.size() > 0 ) {
            Document selection = new Document( application );

            try {
                selection.addValue( fieldName, new Value( (byte) 7 ) );
                selection.setProperty( fieldName, "Enabled", "0" );
                selection.setProperty( fieldName, "ShowNew", "0" );
                selection.setProperty( fieldName, "AllowedDocumentType", documentType );
                selection.setProperty( fieldName, "Type", "COLLECTION" );
                selection.setProperty( fieldName, "ShowListTag", "1" );

                // A project property named "ColumnConfig_" plus the action command can set the
                // list's columns. Without it the default columns stay.
                Value columnConfig = project.getProperty( "ColumnConfig_" + actionEvent.getActionCommand() );
                if ( J.notNull( columnConfig ) ) {
                    selection.setProperty( fieldName, "ColumnConfig", columnConfig );
                }

                selection.setValue( fieldName, toolings );
            }
            catch ( DuplicateValueException ex ) {}

            String dialogName = null;

            application.show( new SimpleInputDialog( dialogName, selection, new ExtendedActionListener()
            {
                @Override
				public void actionPerformed( ActionEvent actionEvent ) throws Exception
                {
                    View view = (View) actionEvent.getSource();
                    if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                        Document dialogData = view.getDocument();
                        final ValueList selected = dialogData.collectionValue( "ToolingMonitorings1" ).getSelected();
                        if ( selected.size() > 0 ) {
                            Document toolingData = new Document( application );
                            // Only the first selected tooling serves as the field template. The
                            // others get the values but do not shape the form.
                            Document template = application.load( selected.get( 0 ).documentLinkValue() );
                            SortedMap<Comparable<?>,DocumentField> sorted = new TreeMap<Comparable<?>,DocumentField>();
                            for ( int i = 0; i < template.size(); i++ ) {
                                Value property = template.getProperty( i, "FillSeveralToolings" );
                                // Fields with a FillSeveralToolings number above 0 enter the form,
                                // ordered by that number.
                                if ( J.notNull( property ) && property.intValue() > 0 ) {
                                    DocumentField field = template.getField( i );
                                    field.setProperty( "Enabled", "1" );
                                    // The running count breaks ties. For example, fields numbered
                                    // 2, 1, 2 give the order 1, 2, 2, with equal numbers kept in
                                    // field order.
                                    Comparable<?> key = new SimpleCompoundComparable(
                                        property.intValue(), sorted.size()
                                    );
                                    sorted.put( key, field );
                                }
                            }
                            for ( DocumentField field : sorted.values() ) {
                                toolingData.add( field, new Value( field.getType() ) );
                            }
                            // Notification is switched off on the form document.
                            toolingData.setNotifyOn( false );

                            String dialogName = null;

                            application.show( new SimpleInputDialog( dialogName, toolingData, new ExtendedActionListener()
                            {
                                @Override
								public void actionPerformed( ActionEvent actionEvent )
                                {
                                    View view = (View) actionEvent.getSource();
                                    if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                                        // The log is cleared so it shows only the validity
                                        // problems of this run.
                                        view.removeLog();

                                        for ( Value value : selected ) {
                                            try {
                                                Document tooling = application.load( value.documentLinkValue() );
                                                for ( int i = 0; i < toolingData.size(); i++ ) {
                                                    String fieldName = toolingData.getName( i );
                                                    // Only fields the tooling has and that were filled
                                                    // in are written. An empty input leaves the
                                                    // tooling's value.
                                                    if (
                                                        tooling.hasValue( fieldName )
                                                        && ( ! toolingData.getValue( fieldName ).isNull() )
                                                    ) {
                                                        tooling.setValue( fieldName, toolingData.getValue( fieldName ) );
                                                    }
                                                }
                                                // A save that returns false adds the tooling's
                                                // validity log to the dialog, and the loop goes on.
                                                if ( ! tooling.save( false ) ) {
                                                    view.addLog(
                                                        tooling.getValidity().createLog( application ), false, false
                                                    );
                                                }
                                            }
                                            catch ( Exception e ) {
                                                application.log( e );
                                            }
                                        }
                                    }
                                    else {
                                        // The second dialog stays open after OK. Only other
                                        // commands close it.
                                        application.close( view );
                                    }
                                }
                            } ) );
                        }
                        else {
                            view.showError( Phrase.pleaseSelect( Loc.name( "ToolingMonitoring1" ) ) );
                        }
                    }
                    else {
                        application.close( view );
                    }
                }
            } ) );
        }
        else {
            view.showError( Phrase.notFound( Loc.name( "ToolingMonitoring1" ) ) );
        }
    }



    /**
     * Queries documents of this project's type with Category "Bracelet Tooling", a Project value
     * different from this project's, and a test on ToolingMonitorings1. It lists them for
     * selection. On OK, every tooling of every selected document is copied, pointed at this
     * project, and saved.
     */
    public void copyToolingsFromOtherProjects( final ActionEvent actionEvent, final View view )
    {
        if ( ! checkSaved( view ) ) return;

        final Document thisProject = view.getDocument();
        // The document type of the project itself is used for the query, the selection field name
        // and the captions.
        String documentType = thisProject.getType();
        final Application application = view.getApplication();

        Query query = Query.create( false, documentType );
        query.add( Query.exp(
            "Category",
            "=",
            new Value( "Bracelet Tooling" )
        ) );
        query.add( Query.exp(
            "Project",
            "!=",
            thisProject.getValue( "Project" )
        ) );
        query.add( Query.exp(
            "ToolingMonitorings1",
            "!=",
            new Value( (byte) 7 )
        ) );

        CollectionDocument queryResult = application.perform( query );

        if ( queryResult.getDocumentCount() > 0 ) {
            Document selection = new Document( application );

            try {
                selection.addValue( documentType, new Value( (byte) 7 ) );
                selection.setProperty( documentType, "Enabled", "0" );
                selection.setProperty( documentType, "ShowNew", "0" );
                selection.setProperty( documentType, "AllowedDocumentType", documentType );
                selection.setProperty( documentType, "Type", "COLLECTION" );
                selection.setProperty( documentType, "ShowListTag", "1" );
                selection.setProperty( documentType, "Caption", Loc.name( 2, documentType ).toString( application ) );

                // As in fillSeveralToolings, "ColumnConfig_" plus the action command can set the
                // list columns.
                Value columnConfig = thisProject.getProperty( "ColumnConfig_" + actionEvent.getActionCommand() );
                if ( J.notNull( columnConfig ) ) {
                    selection.setProperty( documentType, "ColumnConfig", columnConfig );
                }

                selection.setValue( documentType, queryResult.getCollection() );
            }
            catch ( DuplicateValueException ex ) {}

            String dialogName = null;

            application.show( new SimpleInputDialog( dialogName, selection, new ExtendedActionListener()
            {
                @Override
				public void actionPerformed( ActionEvent actionEvent )
                {
                    View view = (View) actionEvent.getSource();
                    if ( actionEvent.getActionCommand().equals( "OK" ) ) {
                        Document dialogData = view.getDocument();
                        // Reads the selection from the field named after the document type,
                        // matching the field built above.
                        final ValueList selected = dialogData.collectionValue( documentType ).getSelected();
                        if ( selected.size() > 0 ) {
                            for ( Value value : selected ) {
                                try {
                                    // One try per selected document, so a failure stops the
                                    // remaining toolings of that document while the next document
                                    // still runs.
                                    Document project = application.load( value.documentLinkValue() );
                                    for ( Value toolingValue : project.collectionValue( "ToolingMonitorings1" ) ) {
                                        Document tooling = application.load( toolingValue.documentLinkValue() );
                                        // A new document built from the tooling, then pointed at
                                        // this project, so the copy belongs here.
                                        Document copyTooling = new Document( tooling, false, true );
                                        copyTooling.setValue( "Project", new Value( thisProject ) );
                                        copyTooling.save( true );
                                    }
                                }
                                catch ( Exception e ) {
                                    application.log( e );
                                }
                            }
                            // The dialog closes after copying, also when some copies failed and
                            // were only logged.
                            application.close( view );
                        }
                        else {
                            view.showError( Phrase.pleaseSelect( Loc.name( 2, documentType ) ) );
                        }
                    }
                    else {
                        application.close( view );
                    }
                }
            } ) );
        }
        else {
            view.showError( Phrase.notFound( Loc.name( 2, documentType ) ) );
        }
    }



    /**
     * Take types pull fields from the parent project into this one. HandDown types push them into
     * chosen child projects. Fields are those whose CopyBDD1 or CopyBDD2 property is true, chosen
     * by type. Take dialogs have no fields and only confirm.
     */
    public void takeAndHandDownDialog( final Application application, final Document project, String type ) throws Exception
    {
        Document dialogData = new Document( application );
        try {
            if ( !( type.equals( "BDD2Take" ) || type.equals( "BDD1Take" ) ) ) {
                //underneath projects
                ValueList projectLinks = new ValueList();
                // Direct children with Category "Bracelet Production" are preselected, and the
                // same condition is set as the field's Query property.
                Query query = Query.create( false, "Project" );
                query.add( Query.exp(
                    "ParentProject",
                    "=",
                    new Value( project.createDocumentLink() )
                ) );
                query.add( Query.exp(
                    "Category",
                    "=",
                    new Value( "Bracelet Production" )
                ) );
                CollectionDocument projects = application.performQuery( query );
                for ( Document projectValue : projects ) {
                    projectLinks.add( projectValue.createDocumentLink() );
                }
                dialogData.addValue( "Projects", new Value( projectLinks ), false );
                dialogData.setProperty( "Projects", "Type", new Value( "COLLECTION" ) );
                dialogData.setProperty( "Projects", "Query", new Value(
                    "idql:Project:"
                    + "( (ParentProject = \""
                    + project.createDocumentLink() + "\" ) AND ("
                    + "Category = \"Bracelet Production\" ) )"
                ) );
                dialogData.setProperty( "Projects", "ShowListTag", new Value( true ) );
                dialogData.setProperty( "Projects", "DeleteDocuments", new Value( false ) );
                dialogData.setProperty( "Projects", "AllowedDocumentType", new Value( "Project" ) );
                dialogData.setProperty( "Projects", "AllowDuplicates", new Value( false ) );
                dialogData.setProperty( "Projects", "DefaultExpanded", new Value( true ) );
            }

        }
        catch ( DuplicateValueException ex ) {
        }

        // Holds the project and type from the dialog call, so the OK handler works on the right
        // project whichever view fires it.
        class TakeAndHandDownListener implements ExtendedActionListener
        {

            private Document project;
            private String type;

            public TakeAndHandDownListener( Document project, String type )
            {
                this.project = project;
                this.type = type;
            }

            @Override
            public void actionPerformed( ActionEvent actionEvent ) throws Exception
            {
                View view = (View) actionEvent.getSource();
                Application application = view.getApplication();
                if ( actionEvent.getActionCommand().equals( "OK" ) ) {

                    String property = "";
                    // BDD1 types use CopyBDD1 and BDD2 types use CopyBDD2. Any other type leaves
                    // an empty property name.
                    if ( this.type.equals( "BDD1HandDown" ) || this.type.equals( "BDD1Take" ) ) {
                        property = "CopyBDD1";
                    }
                    else {
                        if ( this.type.equals( "BDD2HandDown" ) || this.type.equals( "BDD2Take" ) ) {
                            property = "CopyBDD2";
                        }
                    }

                    if ( this.type.equals( "BDD2Take" ) || this.type.equals( "BDD1Take" ) ) {
                        // A take without a parent closes the dialog without change.
                        if ( J.notNull( project.getValue( "ParentProject" ) ) ) {
                            List<String> fields = takeAllFieldsWithCertainProperty( project, property );
                            Document parentProject = project.followLink( "ParentProject", false );
                            for ( String field : fields ) {
                                project.setValue( field, parentProject.getValue( field ) );
                            }

                            // Each copied field is taken from the parent, then the project is
                            // saved once.
                            project.save( true, false );
                        }
                    }
                    else {
                        Document viewDoc = view.getDocument();
                        if ( J.notNull( viewDoc.getValue( "Projects" ) ) ) { //hat Projekte unter + gibt Felder her
                            // The field list comes from the source project, and each listed child
                            // receives those values and is saved.
                            List<String> fields = takeAllFieldsWithCertainProperty( project, property );
                            for ( Value subValue : viewDoc.collectionValue( "Projects" ) ) {
                                Document subProject = application.load( subValue.documentLinkValue() );
                                for ( String field : fields ) {
                                    subProject.setValue( field, project.getValue( field ) );
                                }
                                subProject.save( true, false );
                            }
                        }
                    }
                    // Closes the dialog after either branch.
                    application.close( view );
                }
                else {
                    application.close( view );
                }
            }

        }

        application.show( new SimpleInputDialog( application.getCaption( "Action", type + "Text" ), dialogData, new TakeAndHandDownListener( project, type ) ) );
    }//takeAnd..



    /**
     * Wrappers: checkSaved must pass, then the dialog opens with the matching type string.
     */
    public void bDD2Take( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD2Take" );
        }
    }



    /**
     * Opens the hand-down dialog for BDD2 fields.
     */
    public void bDD2HandDown( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD2HandDown" );
        }
    }



    /**
     * Opens the take dialog for BDD1 fields.
     */
    public void bDD1Take( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD1Take" );
        }
    }



    /**
     * Opens the hand-down dialog for BDD1 fields.
     */
    public void bDD1HandDown( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            takeAndHandDownDialog( view.getApplication(), view.getDocument(), "BDD1HandDown" );
        }
    }



    private List<String> takeAllFieldsWithCertainProperty( Document project, String property )
    {
        List<String> fields = new ArrayList<String>();
        int size = project.size();

        for ( int i = 0; i < size; i++ ) {
            // The default false leaves out fields without the property. The result keeps field
            // order.
            if ( project.getProperty( i, property, new Value( false ) ).booleanValue() ) {
                fields.add( project.getName( i ) );
            }
        }
        return fields;
    }



    public void sFGMShipping( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            // The action command serves as both the print command and the template name.
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    public void sFGMShipping_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            // J.beforeFirst cuts at the first '_'. For example, "SFGMShipping_DesignTemplate"
            // gives "SFGMShipping", so design and print use the same template.
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    /**
     * Prints with the action command as command and template name.
     */
    public void prototypeShipping( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    /**
     * Cuts the command at the first '_' to reach the print template of the same base name.
     */
    public void prototypeShipping_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    public void cancelInvoices( ActionEvent actionEvent, View view ) throws Exception
    {
        Application application = view.getApplication();
        Document data = new Document( application );
        Document project = view.getDocument();
        try {
            // Start and End stay empty dates, and Projects holds only this project, so
            // findInvoices selects by project alone.
            data.addValue( "Start", new Value( Value.TYPE_DATE ), false );
            data.addValue( "End", new Value( Value.TYPE_DATE ), false );
            data.addValue( "Projects", new Value( new ValueListImpl( application ) ), false );
            data.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
            data.collectionValue( "Projects" ).add( new Value( project.createDocumentLink() ) );

            // The invoices found here and the same selection data go into the billing view.
            CollectionDocument invoices = InvoiceBillingView.findInvoices(
                application, data, false
            );

            application.show( new InvoiceBillingView( application, data, invoices, false ) );
        }
        catch ( DuplicateValueException ex ) {
        }
    }



    public void xLSImport( ActionEvent actionEvent, View view ) throws IOException
    {
        Application application = view.getApplication();
        Document project = view.getDocument();
        // XLSJobsImport reads jobs into the project.
        XLSJobsImport.importJobs( project );
    }



    public void masterDataTransferToOtherProjects( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            // SelectedDocumentsDialog receives the view and the action command.
            SelectedDocumentsDialog.show( view, actionEvent.getActionCommand() );
        }
    }



    public void detailDataTransferToOtherProjects( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            // Same dialog as the master-data transfer, told apart only by the action command.
            SelectedDocumentsDialog.show( view, actionEvent.getActionCommand() );
        }
    }



    public void createFollowUpProject( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( ! checkSaved( view ) ) return;
        // FollowUpProject builds a new project from this one using the view.
        FollowUpProject.createProjectFromOriginal( view );
    }



    public void measureProtocolPrototype( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            // Prints with the action command as command and template name.
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    public void measureProtocolPrototype_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            // Cuts the command at the first '_' for the template name.
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    //maessprotokoll
    public void measureProtocol( ActionEvent actionEvent, View view ) throws Exception
    {
        // Prints with the action command as command and template name.
        if ( checkSaved( view ) ) {
            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( actionEvent.getActionCommand() );
            printUtil.setOOTemplateName( actionEvent.getActionCommand() );
            printUtil.print();
        }
    }



    public void measureProtocol_DesignTemplate( ActionEvent actionEvent, View view ) throws Exception
    {
        if ( checkSaved( view ) ) {
            // Cuts the command at the first '_' for the template name.
            String designActionCommand = J.beforeFirst( actionEvent.getActionCommand(), "_" );

            PrintSelectedDocuments printUtil = new PrintSelectedDocuments( view );
            printUtil.setActionCommand( designActionCommand );
            printUtil.setOOTemplateName( designActionCommand );
            printUtil.designTemplate();
        }
    }



    //FIXME: make this a rule and not an action listener
    public void projectTable( ActionEvent actionEvent, View view ) throws Exception
    {
        Application application = view.getApplication();

        Document projectDocument = view.getDocument();

        // write access is needed for the project planning
        if ( application.getAccessManager().getAccess( projectDocument ) < 3 ) {
            view.showError( "Access", "Access denied" /* fixme: localize */ );
            return;
        }

        // Access is checked before the saved check, the reverse of projectPlanning.
        if ( ! checkSaved( view ) ) return;
        // gui5 front ends reuse an open planning view keyed by the project, or create one. Other
        // front ends are treated as web-based.
        if ( application instanceof Gui5Application ) {
            Gui5Application       app    = (Gui5Application) application;
            Gui5Ref         ref    = new Gui5Ref(
                Gui5ProjectPlanning.REF.getEntity(),
                projectDocument /* this is the reference key */
            );
            Gui5EnabledView ppView = app.getView( ref, false );
            if ( ppView == null ) {
                ppView = new Gui5ProjectPlanning( app, projectDocument );
            }
            app.show( ppView );
        }
        else {
            BrowserInfo browser = ( (WebBasedApplication) application ).getBrowserInfo();
            // When getIE6 reports true, the older projectPlanning runs and an info message
            // follows. Otherwise the project is reloaded and GanttObjectView opens.
            if ( browser.getIE6() ) {
                this.projectPlanning( actionEvent, view );
                application.getCurrentView().showInfo( "ProjectPlanning", "New project planning does not support IE6." );
            }
            else {
                projectDocument.reload();
                application.show( new GanttObjectView( projectDocument ) );
            }
        }
    }



    public void createStatusReport( ActionEvent actionEvent, View view ) throws Exception
    {
        ProjectReportDialog.showDialog( view.getDocument() );
    }



    /**
     * This method is called to export a Project to ELO.
     */
    public void exportToELO(final ActionEvent actionEvent, final View view) {
        Application application = view.getApplication();
        Document project = view.getDocument();
        Projectile projectile = application.getComponentOfType( Projectile.class );
        try {
            PrintingSettings settings = projectile.getPrintingSettings();
            // Writes an XML export into the invoice folder from the printing settings, created
            // with mkdirs when missing.
            String invoicePath = settings.getInvoiceFolder();
            String xmlPathName = application.fullname(invoicePath);
            File file = new File(xmlPathName);
            file.mkdirs();
            String number = "";
            if (project.hasValue("Number") && !project.getValue("Number").isNull()) {
                number = project.stringValue("Number");
            }
            // The file is "Projekt" plus the Number, for example Number 123 gives
            // "Projekt123.xml". An empty Number gives "Projekt.xml".
            file = new File(file.getPath() + File.separator + "Projekt" + number + ".xml");
            // Written in UTF-8. The exporter returns the writer, which is then closed.
            Writer writer = Encodings.createWriter(file, Encodings.UTF_8);
            EloExport projectExport = new EloExport(project, application);
            if (writer != null) {
                writer = projectExport.getContent(writer, false);
            }
            writer.close();
            // A fixed link text is set on EloLink when the field exists. The project is not saved
            // here.
            if(project.hasValue("EloLink")){
                project.set("EloLink", "connect.do?cmd=showDocument&uid=ADMINISTRATOR&archive=DSK&mask=ProjektDokumente&index=FAKREN;4779");
            }
        }
        catch (UnsupportedEncodingException ex) {
            application.log(ex);
        }
        catch (IOException ex) {
            application.log(ex);
        }
    }





	public void alterEarningsAccountVAT (ActionEvent event, View view) throws Exception {
		Document project = view.getDocument ();
		// The dialog opens only when the project has both EarningsAccount and ValueAddedTax.
		if (project != null  &&  project.hasValue ("EarningsAccount")  &&  project.hasValue ("ValueAddedTax")) {
			Application application = project.getApplication ();
			Document dialogData = new Document (application);
			try {
				dialogData.addValue ("ValueAddedTax", project.get ("ValueAddedTax"), false);
				dialogData.setProperty ("ValueAddedTax", "Query", new Value ("Taxes"));
				// Confirming the tax posts OnConfirm_ValueAddedTax, which the listener below
				// answers with a redraw.
				dialogData.setProperty ("ValueAddedTax", "OnConfirm", new Value ("actionEvent:OnConfirm_ValueAddedTax"));
				dialogData.addValue ("EarningsAccount", project.get ("EarningsAccount"), false);
				dialogData.setProperty ("EarningsAccount", "Collection", new Value ("bshclass:Collection_yes_EarningsAccounts.java"));
			}
			catch (DuplicateValueException e) {
				// Will not reach here
			}

			// Create listener class
			class EarningsAccountListener implements ExtendedActionListener {
				private Document project;
				public EarningsAccountListener (Document project) {
					this.project = project;
				}

				public void actionPerformed (ActionEvent event) throws Exception {
					View view = (View)event.getSource ();
					Application application = view.getApplication ();
					if (event.getActionCommand ().equals ("OK")) {
						Document dialogData = view.getDocument ();
						Value earningsAccount = dialogData.getValue ("EarningsAccount");
						Value vat = dialogData.getValue ("ValueAddedTax");

						// apply value
						if (!earningsAccount.isNull ()  ||  !vat.isNull ()) {
							// Runs when at least one value is set. Both are written, so an empty
							// one clears its field on the project, the subprojects and the jobs.
							this.project.setValue ("EarningsAccount", earningsAccount);
							this.project.setValue ("ValueAddedTax", vat);
							this.project.save (true);

							Project projectUtil = new Project (this.project);

							// Subprojects
							CollectionDocument subs = projectUtil.getSubprojects (true, false);
							// Subprojects get both values. Failures are skipped without logging.
							for (int s=0; s<subs.getDocumentCount (); s++) {
								try {
									Document sub = subs.getDocument (s);
									sub.setValue ("EarningsAccount", earningsAccount);
									sub.setValue ("ValueAddedTax", vat);
									sub.save (true, false);
								}
								catch (Exception e) {
									// Skip documents that cannot be saved
								}
							}

							// Project jobs
							CollectionDocument jobs = projectUtil.getJobs (true, false);
							// Jobs get only EarningsAccount. Failures are skipped.
							for (int j=0; j<jobs.getDocumentCount (); j++) {
								try {
									Document job = jobs.getDocument (j);
									job.setValue ("EarningsAccount", earningsAccount);
									job.save (true, false);
								}
								catch (Exception e) {
									// Skip documents that cannot be saved
								}
							}

							application.close (view);

							// A summary of both values follows on the current view after the
							// dialog closes.
							application.getCurrentView ().showMessage
								(application.getCaption ("Document", "EarningsAccount") + " = "
									+ application.getCaption (earningsAccount.documentLinkValue ()) + "<br>"
									+ application.getCaption ("Document", "ValueAddedTax") + " = "
									+ application.getCaption (vat.documentLinkValue ()));
						}
					}
					else if (event.getActionCommand ().equals ("OnConfirm_ValueAddedTax")) {
					 // Tax was confirmed; refresh the dialog
						view.redisplay ();
					}
					else {
						application.close (view);
					}
				}
			}
			application.show
				(new SimpleInputDialog
					(application.getCaption ("Document", "EarningsAccount") + " / "
						+ application.getCaption ("Document", "ValueAddedTax"),
						dialogData,
						new EarningsAccountListener (project)));
		}
	}


	/**
	 * Toggle the flag "KeepProjectPlannings" on the current project,
	 * its jobs and its subprojects.
	 */
	public void toggleFlagKeepProjectPlannings (ActionEvent event, View view) throws Exception {
		// A null view ends at once, and checkSaved must pass.
		if (view == null) 
			return;
	    	if ( checkSaved ( view ) ) {
	    		Application application = view.getApplication ();
	    		Document project = view.getDocument ();
			Project projectUtil = new Project( project );
	    		if (project != null && project.hasValue("KeepProjectPlannings")) {
	    			// Set new value to the opposite of the current value
	    			boolean flag = ! project.booleanValue("KeepProjectPlannings");
	    			// The project's flag is flipped and saved first.
	    			project.setValue("KeepProjectPlannings", flag);
				project.save(true, false); // save changes
				// Update all Project jobs
				CollectionDocument jobs = projectUtil.getJobs( true, false );
				// Jobs and subprojects get the project's new value, not a flip of their own. For
				// example, project true with a job already false ends with both false.
				for (int i = 0; i < jobs.getDocumentCount(); i++) {
				    Document job = jobs.getDocument( i );
				    try {
    					job.setValue("KeepProjectPlannings", flag);
    					job.save(true);
				    }
				    catch (DatastoreException ex) {
				    	application.log(ex);
				    }
				}
				// Now update all subprojects
				CollectionDocument subprojects = projectUtil.getSubprojects( true, false );
				for (int i = 0; i < subprojects.getDocumentCount(); i++) {
				    Document subproject = subprojects.getDocument( i );
				    try {
    					subproject.setValue("KeepProjectPlannings", flag);
    					subproject.save(true);
				    }
				    catch (DatastoreException ex) {
				    	application.log(ex);
				    }
				}
	    		} // if project != null
	    	} // if checkSaved	    	
	}


	public void handDownThemes(ActionEvent event, View view){
		Document project = view.getDocument();
		Application application = project.getApplication();

		// Needs Themes and at least one direct subproject.
		if (project.hasValue("Themes") && project.collectionValue("Subprojects").size() > 0){
			try {
				ValueList themeNames = new ValueList();
				ValueList themePerc = new ValueList();
				int countThe = 0;
				ValueList themes = null;
				// Each theme's name and Percentage go into two lists at the same index. Missing
				// values become "" and 0.
				if (!project.getValue("Themes").isNull()){
					themes = project.collectionValue("Themes");
					countThe = themes.size();
					for (int i=0; i<countThe; i++){
						DocumentLink themeLink = themes.get(i).documentLinkValue();
						Document theme = application.getDocument(themeLink);
						if (theme.hasValue("Themes") && !theme.getValue("Themes").isNull()){
							themeNames.add(i, theme.getValue("Themes"));
						} else {
							themeNames.add(i, new Value(""));
						}
						if (theme.hasValue("Percentage") && !theme.getValue("Percentage").isNull()){
							themePerc.add(i, theme.getValue("Percentage"));
						} else {
							themePerc.add(i, new Value(0));
						}
					}
				}
				// Passes themes as null when the project's Themes is empty. Subprojects without
				// themes then stay unchanged.
				setValuesThemes(application, project, themes, themeNames, themePerc);
			}
			catch (AccessException e) {
				application.log(e);
			}
			catch (DatastoreException e) {
				application.log(e);	
			}
		}
	}

	// Copies the given themes into all subprojects, recursively, and deletes themes not in the list
	private void setValuesThemes(Application application, Document project, ValueList themes, ValueList themeNames, ValueList themePerc){
		int countThe = 0;
		if (themes != null && !themes.isNull()){
			countThe = themes.size();
		}
		int namesSize = 0;
		if (themeNames != null && !themeNames.isNull()){
			namesSize = themeNames.size();
		}
		DocumentTemplate themeTemplate = application.getTemplate("Default", "Theme");
		Datastore datast = application.getDatastore("Default");
		ValueList subprojects = project.collectionValue("Subprojects");
		// For each direct subproject, theme names are matched ignoring case. For example, source
		// Alpha 60 and Beta 40 with subproject alpha 50 and Gamma 10 gives alpha 60, a new Beta
		// 40, and Gamma deleted.
		for (int isubs=0; isubs < subprojects.size(); isubs++){
			try{
				DocumentLink subLink = subprojects.get(isubs).documentLinkValue();
				Document sub = application.getDocument(subLink);
				ValueList subThemes = new ValueList();
				// A subproject without themes gets one new Theme document per source entry.
				if (sub.getValue("Themes").isNull()){
					if (themes != null){
						subThemes = new ValueList();
						for (int i=0; i < countThe; i++){
							Document subTheme = new Document(themeTemplate, application, datast, false, false);
							subTheme.autoNumber("Id");
							subTheme.set("Project", sub.createDocumentLink());
							subTheme.set("Themes", themeNames.get(i));
							subTheme.set("Percentage", themePerc.get(i));
							subTheme.save(true);
							subThemes.add(subTheme);
						}
						sub.set("Themes", subThemes);
					}
				}
				else {
					subThemes = sub.collectionValue("Themes");
					for (int i=0; i < namesSize; i++){
						boolean inSub = false;
						Iterator itSubTh = subThemes.iterator();
						while (itSubTh.hasNext()){
							DocumentLink subThLink = ((Value) itSubTh.next()).documentLinkValue();
							Document subTheme = application.getDocument(subThLink);
							if (subTheme.hasValue("Themes") && !subTheme.getValue("Themes").isNull()){
								String subThemeName = subTheme.stringValue("Themes");
								// A name match updates Percentage and saves that theme.
								if (subThemeName.equalsIgnoreCase(themeNames.get(i).stringValue())){
									subTheme.set("Percentage", themePerc.get(i));
									inSub = true;
									subTheme.save(true);
								}
							}
						}
						// A source name with no match becomes a new Theme on the subproject.
						if (!inSub){
							Document subTheme = new Document(themeTemplate, application, datast, false, false);
							subTheme.autoNumber("Id");
							subTheme.set("Project", sub.createDocumentLink());
							subTheme.set("Themes", themeNames.get(i).stringValue());
							subTheme.set("Percentage", themePerc.get(i));
							subTheme.save(true);
							subThemes.add(subTheme);
						}
					}
				}
				sub.save(true);
				int themesize = 0;
				if (themes != null && !themes.isNull()){
					themesize = themes.size();
				}
				// Deletion runs only when the subproject holds more themes than the source.
				if (subThemes.size() > themesize){
					for (int ico=0; ico < subThemes.size(); ico++){	
						DocumentLink subThemeLink = subThemes.get(ico).documentLinkValue();
						Document subTheme = application.getDocument(subThemeLink);
						String subThemeName = subTheme.stringValue("Themes");
						boolean del = true;
						for (int inu=0; inu < namesSize; inu++){
							if (subThemeName.equalsIgnoreCase(themeNames.get(inu).stringValue())){
								del = false;	
							}
						}
						if (del){
							subTheme.delete(ArchiveManagerContainer.DEFAULT);
						}	
					}
					sub.save(true);
				}
				// Recurses into each subproject, so grandchildren get the same values.
				setValuesThemes(application, sub, themes, themeNames, themePerc);
			} catch (AccessException e) {
				application.log(e);
			} catch (DatastoreException e) {
				application.log(e);
			} catch (AutoNumberException e) {
				application.log(e);
			} catch (NumberExceededException e) {
				application.log(e);
			} catch (ApplicationException e) {
				application.log(e);
			}
		}
	}

	public void handDownTechnologies(ActionEvent event, View view){
		Document project = view.getDocument();
		Application application = project.getApplication();

		// Needs Technologies and at least one direct subproject.
		if (project.hasValue("Technologies") && project.collectionValue("Subprojects").size() > 0){
			try {
				ValueList techNames = new ValueList();
				ValueList techPerc = new ValueList();
				int countTech = 0;
				ValueList technologies = null;
				if (!project.getValue("Technologies").isNull()){
					technologies = project.collectionValue("Technologies");
					countTech = technologies.size();
					for (int i=0; i<countTech; i++){
						DocumentLink technologyLink = technologies.get(i).documentLinkValue();
						Document tech = application.getDocument(technologyLink);
						if (tech.hasValue("Technology") && !tech.getValue("Technology").isNull()){
							techNames.add(i, tech.getValue("Technology"));
						} else {
							techNames.add(i, new Value(""));
						}
						if (tech.hasValue("Percentage") && !tech.getValue("Percentage").isNull()){
							techPerc.add(i, tech.getValue("Percentage"));
						} else {
							techPerc.add(i, new Value(0));
						}
					}
				}
				// Same path as handDownThemes, with Technology as the name field.
				setValuesTechnologies(application, project, technologies, techNames, techPerc);
			} catch (AccessException e) {
				application.log(e);
			} catch (DatastoreException e) {
				application.log(e);
			}
		}
	}
		
	// Copies the given technologies into all subprojects, recursively, and deletes technologies not in the list
	private void setValuesTechnologies(Application application, Document project, ValueList technologies, ValueList techNames, ValueList techPerc){
		int countTech = 0;
		if (technologies != null && !technologies.isNull()){
			countTech = technologies.size();
		}
		int namesSize = 0;
		if (techNames != null && !techNames.isNull()){
			namesSize = techNames.size();
		}
		DocumentTemplate technologyTemplate = application.getTemplate("Default", "Technology");
		Datastore datast = application.getDatastore("Default");
		ValueList subprojects = project.collectionValue("Subprojects");
		for (int isubs=0; isubs < subprojects.size(); isubs++){
			try{
				DocumentLink subLink = subprojects.get(isubs).documentLinkValue();
				Document sub = application.getDocument(subLink);
				ValueList subTechnologies = new ValueList();
				// Without technologies the subproject gets one new Technology per source entry.
				if (sub.getValue("Technologies").isNull()){
					if (technologies != null){
						for (int i=0; i < countTech; i++){
							Document subTech = new Document(technologyTemplate, application, datast, false, false);
							subTech.autoNumber("Id");
							subTech.set("Project", sub.createDocumentLink());
							subTech.set("Technology", techNames.get(i));
							subTech.set("Percentage", techPerc.get(i));
							subTech.save(true);
							subTechnologies.add(subTech);
						}
						sub.set("Technologies", subTechnologies);
					}
				}
				else {
					subTechnologies = sub.collectionValue("Technologies");
					for (int i=0; i < namesSize; i++){
						boolean inSub = false;
						Iterator itSubTech = subTechnologies.iterator();
						while (itSubTech.hasNext()){
							DocumentLink subTechLink = ((Value) itSubTech.next()).documentLinkValue();
							Document subTech = application.getDocument(subTechLink);
							if (subTech.hasValue("Technology") && !subTech.getValue("Technology").isNull()){
								String subTechName = subTech.stringValue("Technology");
								// Matches ignore case and update Percentage.
								if (subTechName.equalsIgnoreCase(techNames.get(i).stringValue())){
									subTech.set("Percentage", techPerc.get(i));
									inSub = true;
									subTech.save(true);
								}
							}
						}
						if (!inSub){
							Document subTech = new Document(technologyTemplate, application, datast, false, false);
							subTech.autoNumber("Id");
							subTech.set("Project", sub.createDocumentLink());
							subTech.set("Technology", techNames.get(i).stringValue());
							subTech.set("Percentage", techPerc.get(i));
							subTech.save(true);
							subTechnologies.add(subTech);
						}
					}
				}
				sub.save(true);
				int tecsize = 0;
				if (technologies != null && !technologies.isNull()){
					tecsize = technologies.size();
				}
				// Extra technologies are deleted only when there are more than in the source.
				if (subTechnologies.size() > tecsize){
					for (int ico=0; ico < subTechnologies.size(); ico++){	
						DocumentLink subTechLink = subTechnologies.get(ico).documentLinkValue();
						Document subTech = application.getDocument(subTechLink);
						String subTechName = subTech.stringValue("Technology");
						boolean del = true;
						for (int inu=0; inu < namesSize; inu++){
							if (subTechName.equalsIgnoreCase(techNames.get(inu).stringValue())){
								del = false;	
							}
						}
						if (del){
							subTech.delete(ArchiveManagerContainer.DEFAULT);
						}	
					}
					sub.save(true);
				}
				// Recurses into each subproject.
				setValuesTechnologies(application, sub, technologies, techNames, techPerc);
			} catch (AccessException ex) {
				application.log(ex);
			} catch (DatastoreException ex) {
				application.log(ex);
			} catch (AutoNumberException ex) {
				application.log(ex);
			} catch (NumberExceededException ex) {
				application.log(ex);
			} catch (ApplicationException ex) {
				application.log(ex);
			}
		}
	}

	public void projectInvoiceForecast (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document project = view.getDocument ();
		Application application = view.getApplication ();

    	// The dialog gets the planned period and the project link.
    	Document parameterData = new Document (application);
    	parameterData.addValue ("Start", project.getValue ("ProjectBeginDatePlanning"), false);
    	parameterData.addValue ("End", project.getValue ("ProjectEndDatePlanning"), false);
    	parameterData.addValue ("Project", new Value (project.createDocumentLink ()), false);
    	application.show (new InvoiceForecastDialog (application, parameterData));
	}
	
	public void billingPreparation (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document project = view.getDocument ();
		Application application = view.getApplication ();

    	// BillingPreparationSelect receives the saved project.
    	application.show (new BillingPreparationSelect (application, project));
	}
	
	public void setInitialAssetAmount(ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document project = view.getDocument ();
		if(project.hasValue ("InitialAssetAmount")){
			Application application = project.getApplication ();
			Document dialogData = new Document (application);
	    		// The currency source and the MONEY subtype are set on the dialog document.
	    		dialogData.setProperty("CurrencySource", "Project.ProjectCurrency");
			try {
				dialogData.addValue ("InitialAssetAmount", project.get ("InitialAssetAmount"), false);
				dialogData.setProperty("InitialAssetAmount", "SubType", new Value("MONEY"));
				dialogData.addValue("Project", new Value(project.createDocumentLink()), false);
				dialogData.setProperty("Project", "Visible", new Value("0"));
			}
			catch (DuplicateValueException e) {
				// Will not reach here
			}

			// Create listener class
			class InitialAssetAmountListener implements ExtendedActionListener {
				private Document project;
				public InitialAssetAmountListener (Document project) {
					this.project = project;
				}

				public void actionPerformed (ActionEvent event) throws Exception {
					View view = (View)event.getSource ();
					Application application = view.getApplication ();
					if (event.getActionCommand ().equals ("OK")) {
						Document dialogData = view.getDocument ();
						Value initialAssetAmount = dialogData.getValue ("InitialAssetAmount");

						// On OK the amount is written and saved, then shown with two decimals.
						this.project.setValue("InitialAssetAmount", initialAssetAmount);
						this.project.save (true);
						application.close (view);
						application.getCurrentView ().showMessage
							(application.getCaption ("Document", "InitialAssetAmount") + " = "
								+ StringUtils.printPrecision (initialAssetAmount.doubleValue(), 2));
					}
					else {
						application.close (view);
					}
				}
			}
			application.show
				(new SimpleInputDialog
					(application.getCaption ("Document", "InitialAssetAmount"),
						dialogData,
						new InitialAssetAmountListener (project)));
		}
	}
	
	public void performEmployeeTrackingRestriction (ActionEvent event, View view) throws Exception {
		Application application = view.getApplication ();
		Document project = view.getDocument ();
		Document parameters = application.createDocument ("EmployeeChart");
		parameters.setValue ("ChartAction", "EmployeeTrackingRestriction");
		// The project itself is the only chart input.
		parameters.collectionValue ("Inputdata").add (new Value (project));
		EmployeeTrackingRestriction chart = new EmployeeTrackingRestriction (application);
		ProjectUtils.performChart (chart, parameters, view);
	}
	
	public void resetCostsToBeBilled (ActionEvent event, View view) throws Exception {
		Application application = view.getApplication ();
		view.getDocument ();
		
		String message = application.getCaption
			("Application", "Do you really want to reset all unbilled costs?");
		// Yes posts ResetCostsToBeBilledYes. The empty second option posts nothing.
		String[] options = new String[2];
		options[0] = "actionEvent:ResetCostsToBeBilledYes";
		options[1] = "";
		view.showDialog (new ViewDialog ((byte)4, message, null,
			options,
			ViewDialog.yesNoCaptions (application)));
	}
	/**
	 * BillingUtils clears the project's billed costs.
	 */
	public void resetCostsToBeBilledYes (ActionEvent event, View view) throws Exception {
		Document project = view.getDocument ();
		BillingUtils.resetBilledCosts (project);
	}
	
	public void planMilestoneTargetDates (ActionEvent event, View view) throws Exception {
		Application application = view.getApplication ();
		ProjectWorkflowConfig projectWorkflowConfig
 = application.getComponentOfType (ProjectWorkflowConfig.class);
 Collection activeStates = projectWorkflowConfig.getActiveStates ();
	    		Document project = view.getDocument ();
	    		// An empty Active does nothing, with no message.
	    		if (project != null  &&  !project.getValue ("Active").isNull ()) {	    			
	    		Value active = project.getValue ("Active");
	    		// Only states in the workflow's active list move milestones.
	    		if (activeStates.contains (active)) {
	    		
			MilestoneMatrixUtils.moveMilestones (project);
	    		} else {
	    			view.showError ("Error", "Action is only applicable for active projects");
	    		}
	    }
	}

	public void budgetingOverYears (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();

		application.show (new BudgetingOverYearsStarter (application, document));
	}

	public void createBaseline (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();
		
		Document topProject = document;
		// The TopProject link is used when set. Otherwise it is this document.
		if ( ! document.getValue ("TopProject").isNull ()
				&&  document.getValue ("TopProject") != null )
			topProject = document.load ("TopProject");
		
		// Only the dialog constructor is called. Nothing is shown here.
		new BaselineDialog ( application, topProject );
	}

	public void openBaseline (ActionEvent event, View view) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();
		
		Document topProject = document;
		if ( ! document.getValue ("TopProject").isNull ()
				&&  document.getValue ("TopProject") != null )
			topProject = document.load ("TopProject");
		
		// Opens the stored baseline, or shows a message when there is none.
		if ( topProject.hasValue ( "CreatedBaseline" )  &&
			 ! topProject.getValue ( "CreatedBaseline" ).isNull() ) {
			DocumentLink baseline = topProject.documentLinkValue ( "CreatedBaseline" );
			application.show ( application.load ( baseline ) ); 
		} else {
			String message = application.getCaption
					("Baseline", "This project has no baseline");
			view.showDialog (new ViewDialog ((byte)0, message, null));
		}
	}

	public void recalculateProjectsDialog ( ActionEvent event, View view ) throws Exception {
		if ( ! checkSaved ( view ) )
			return;
		Document document = view.getDocument ();
		Application application = document.getApplication ();
		
		// RecalculateProjectsDialog gets only the application, not the project.
		application.show (new RecalculateProjectsDialog ( application ) );
	}


  

     public void fillCustomer( ActionEvent e, View v ) throws Exception {

        Application app = v.getApplication();

        if ( ! checkSaved( v ) ) return;
        Document proj = v.getDocument();
        // Without a Customer field nothing happens.
        if ( proj.hasValue( "Customer" )) {
            Document meeting = app.createDocument( "Meeting" );
            DocumentLink customerDocumentLink = proj.documentLinkValue( "Customer" );
            DocumentLink projectDocumentLink = proj.createDocumentLink();
            // Customers is filled only when the Meeting has that field and the project's customer
            // is set.
            if (meeting.hasValue("Customers") && ! proj.getValue( "Customer").isNull() ) {
                ValueList customers = new ValueList();
                ValueList projects = new ValueList();
                customers.add(customerDocumentLink);
                projects.add(projectDocumentLink);
                meeting.setValue("Customers", customers);
                meeting.setValue("Projects", projects);
                app.show(meeting);
            } else {
                ValueList projects = new ValueList();
                projects.add(projectDocumentLink);
                meeting.setValue("Projects", projects);
                app.show(meeting);
            }
        }

    }

    public void createMaintenanceInvoice( ActionEvent e, View v ) throws Exception {

        Application app = v.getApplication();

        if ( ! checkSaved( v ) ) return;
        Document doc = v.getDocument();
        String document_category = "";
        if (doc.hasValue("Category") && ! doc.getValue( "Category").isNull()) {
            document_category = doc.stringValue("Category" );
        }

        // The category must match "Externe - Wartungsprojekt (WP)" exactly.
        if (! document_category.equals ( "Externe - Wartungsprojekt (WP)"))
        {  v.showError("Error","Action is only applicable for maintenance projects");} else {
            MaintenanceInvoice.maintenanceInvoiceDialog(app, doc);
        }
    }

    public void adjustAssessableTimeForce( ActionEvent e, View v ) throws Exception {

        Document doc = v.getDocument();
        // Passes true as the force flag.
        AdjustUtils.adjustDocumentTimes(doc, true);
    }
    

    public void pasteProject( ActionEvent e, View v ) throws Exception {

        Document project = v.getDocument();
        Application app = v.getApplication();
        Projectile projectile = app.getComponentOfType( Projectile.class );

        Project pr = new Project( project );
        CollectionDocument jobs = pr.getJobs(true,false);


        // Collects every job link for the query.
        Vector jobVector = new Vector () ;
        for ( int i = 0; i < jobs.getDocumentCount(); i++ ) jobVector.addElement( jobs.getDocument( i ).createDocumentLink() );

        Query ttQuery = new Query();
        ttQuery.setAccessControl( false );
        ttQuery.setDocumentType( DocumentType.TIME_BIT );
        ttQuery.setAccessControl( false );
        // One billed time entry is enough, so results are limited to 1.
        ttQuery.add( "InvoiceHeader", "!=", new Value( "" ) );
        ttQuery.setSpecialProperty( "MaxResultSize", new Value( 1 ) );
        CollectionDocument billedTTs = projectile.bulkLoad( ttQuery, projectile.getQueryPackages( "Job", "=", jobVector ) );

        // Billed time entries block the paste.
        if ( billedTTs.getDocumentCount() > 0 ) {

            ViewDialog dialog = new ViewDialog( ( byte ) 2, app.getCaption("Validity", "Project must not be pasted to another hierarchy, times have already been billed"), null );
            v.showDialog( dialog );
            return;
        }
        Project projectobject = new Project( project );
        projectobject.pasteProject( v );

    }

    public void offerLost( ActionEvent e, View v ) throws Exception {

        Application app = v.getApplication();
        Document p = v.getDocument();
        Document sp = p.followLink("SalesPipeline" );

        if ( sp != null ) {
            // Nothing happens without a pipeline or a sheet.
            Document cs = sp.followLink("ControllingSheet" );

            if ( cs != null ) {
                // Saves the project, the pipeline and the sheet in that order, then sends mail N1.
                p.setValue("Active", "No Commission" );
                p.save(true,false);
                sp.setValue("SalesPhase", "5 - Closed" );
                sp.save(true,false);
                cs.setValue("ClosedAt", new DateTime(app.getLocalTime().now()));
                cs.setValue("FinalState", "OFFER LOST" );
                cs.setValue("Status", "Z3" );
                cs.save(true,false);

                ControllingSheetUtils.createAndSendMail(cs, "N1");
            }
        }
    }

    public void projectHandover( ActionEvent e, View v ) throws Exception {

        if ( ! checkSaved( v ) ) return;
        Application app = v.getApplication();
        Document p = v.getDocument();
        Document sp =  p.followLink("SalesPipeline" );

        if ( sp == null ) {
            v.showInfo( Phrase.mustNotBeEmpty( Loc.name( "SalesPipeline" ).toString( app ) ).toString( app ) );
            return;
        }

        String msg = "";

        // Both problems go into one message.
        if ( sp.getValue( "OfferProjectLeader" ).isNull() ) {
            msg += Phrase.mustNotBeEmpty( Loc.name( "OfferProjectLeader" ).toString( app ) ).toString( app ) + " in " + sp.getDisplayName() + "\n";
        }

        if ( ! sp.stringValue( "SalesPhase" ).equals( "5 - Closed" ) ) {
            msg += Phrase.wrong( Loc.name( "SalesPhase" ).toString( app ), new LocalizedString( "Value.SalesPhase", "5 - Closed" ).toString( app ), new LocalizedString( "Value.SalesPhase", sp.stringValue( "SalesPhase" ) ).toString( app ) ).toString( app )
                        + " in " + sp.getDisplayName() + "\n";
        }

        if ( !msg.isEmpty()) {
            v.showInfo( msg );
            return;
        }

        Document cs =  sp.followLink("ControllingSheet" );
        if ( cs == null ) {
            v.showInfo( "Workflow has not been started" );
            return;
        }

        // Links the project and starts the handover.
        cs.setValue("Project", new Value(p));
        cs.save(true, false );
        ControllingSheetUtils.startProjectHandover(p, cs);
    }

        public void onConfirm_Contact4( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        ProjectUtils.setContactAddress(v, "Contact4", doc);

        // Runs when the SetSAPFields property is set.
        if ( doc.getProperty("Customer", "SetSAPFields", new Value( "0" )).booleanValue() )
        ProjectUtils.setSAPFields( v , doc );
    }

    public void onConfirm_Contact5( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        ProjectUtils.setContactAddress(v, "Contact5", doc);

        if ( doc.getProperty("Customer", "SetSAPFields", new Value( "0" )).booleanValue() )
        ProjectUtils.setSAPFields( v , doc );
    }

    public void onConfirm_SumOfPoints( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        Application app = doc.getApplication();
        // Runs only with the HOAIModule.
        if (app.hasModule( HOAIModule.MODULE_NAME )== false)
            return;
        HOAIProjectUtils.calculateFeeRateAndZone( app, doc );
    }

    /**
     * Clears the percentage field.
     */
    public void onConfirm_SurchargeFixedPriceAbs( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        doc.setValue("SurchargeFixedPrice", new Value( Value.TYPE_DOUBLE ) );
    }

    /**
     * Clears SurchargeRisk.
     */
    public void onConfirm_SurchargeRiskAbs( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        doc.setValue("SurchargeRisk", new Value( Value.TYPE_DOUBLE ) );
    }

    /**
     * Clears SurchargeProjectManagement.
     */
    public void onConfirm_SurchargeManagementAbs( ActionEvent e, View v ) {

        Document doc = v.getDocument();
        doc.setValue("SurchargeProjectManagement", new Value( Value.TYPE_DOUBLE ) );
    }

    public void onConfirm_ProjectLeader( ActionEvent e, View v ) {

        Document project = v.getDocument();
        if (project.hasValue("ProjectLeader") == false || project.hasValue("ProjectManagers") == false)
            return;
        if (J.notNull( project.getValue( "ProjectLeader" ) )) {
            ValueList projectmanagers = project.collectionValue( "ProjectManagers" );
            Value pl = project.getValue( "ProjectLeader" );
            // Adds the leader to ProjectManagers with no setValue.
            projectmanagers.add( pl, ( byte ) 1 );
        }
    }

    public void executeReportChangeRequest( ActionEvent e, View v ) {

        Document project = v.getDocument();
        if ( project == null )
        return;
        Application app = v.getApplication();
        // Lists the change requests.
        Query q = Query.create( false, "ChangeRequest" );
        q.add( "Project", "=", new Value( project.createDocumentLink() ) );
        try {
            CollectionDocument changerequests = app.performQuery( q );
            app.show( new ReportMaker( changerequests ) );
        } catch ( Exception ex ) {
            app.log( ex );
        }
    }

    public void addToCalculationQueue( ActionEvent e, View v ) {


        if ( ! checkSaved( v ) ) return;
        Application app = v.getApplication();
        Document project = v.getDocument();
        try {
            Query query = Query.create( false, "TimedProjectPlanning" );
            query.add( Query.exp( "Project", "=", new Value( project ) ) );
            query.add( Query.exp( "Calculated", "=", new Value( false ) ) );

            // A pending entry for this project means nothing is added.
            if ( app.perform(query).getDocumentCount()>0) return;

            query = Query.create( false, "TimedProjectPlanning" );
            query.add( Query.exp( "Calculated", "=", new Value( false ) ) );

            int size = app.perform(query).getDocumentCount();
            // For example, 3 pending entries give priority 40.
            int priority = size * 10 + 10;

            Document doc = app.create("TimedProjectPlanning");
            doc.setValue("Project", new Value(project));
            doc.setValue("Priority", priority);
            doc.save(true,false);

        } catch ( Exception ex ) {
            app.log( ex );
        }

    }

    public void performChartOK( ActionEvent e, View v ) throws Exception {

        Document dialog = v.getDocument();
        Application app = dialog.getApplication();
        // The dialog document is passed on.
        ProjectUtils.performChartNow( app, v, dialog );

    }

    public void reportDesigner( ActionEvent e, View v ) throws Exception {

       Document dialog = v.getDocument();
       Application app = dialog.getApplication();
       ReportBasedChart chart = null;

       if ( dialog.hasValue( "Project" ) ) {
       Document project = dialog.followLink( "Project");
       // Reads parameters stored under CurrentChart_ plus the project's Project value.
       Document input = (Document) app.getData( "CurrentChart_" + project.stringValue( "Project") );
       if (input != null) {

           input.setValue("ReportSelection", dialog.getValue( "ReportSelection" ));

            String chartname = "";
            if ( dialog.hasValue( "ChartName" ) && ! dialog.getValue( "ChartName" ).isNull() )
            chartname = dialog.stringValue( "ChartName" );

            // ChartName picks one of four charts.
            if (chartname.equals("DailyTrackedTime")) {
                chart = new Report_DailyTrackedTime(app);
            } else if (chartname.equals("JobDelta")) {
                chart = new JobDelta(app);
            } else if (chartname.equals("ProjectDelta")) {
                chart = new ProjectDelta(app);
            } else if (chartname.equals("ProjectOverview2")) {
                chart = new ProjectOverview2(app);
            }

            DocumentTemplate[] temps = chart.createReportSamples();

            CollectionDocument temp = new CollectionDocument(app);
            for ( int i = 0; i < temps.length; i++ )
            temp.addDocument( temps[ i ].createQuietly(app, null));

            try {
                if ( chart == null || ! ( chart instanceof ReportBasedChart )) return;
                ReportBasedChart reportbasedchart = chart;
                ReportSelection sel = reportbasedchart.getReportSelection( input );
                ReportManager manager = app.getComponentOfType( ReportManager.class );
                app.show( manager.createReportSelectionView( sel, temp ) );
            } catch (Exception ex) {
                app.log(ex);
                app.show(ex);
            }
       }
       }
    }

    public void confirmChartPeriod( ActionEvent e, View v ) throws Exception {

       Document dialog = v.getDocument();
       Application app = dialog.getApplication();
       String period = dialog.stringValue( "ChartPeriod" );
       if ( period != null ) {
       // Turns the period into Start and End.
       TimePeriod timeperiod = DateUtils.createPeriod( period );
       dialog.setValue( "Start", timeperiod.getStart() );
       dialog.setValue( "End", timeperiod.getEnd() );

       if ( dialog.hasValue( "Project" ) ) {
           Document project = dialog.followLink( "Project");
           // The same period goes into the stored parameters.
           Document input = (Document) app.getData( "CurrentChart_" + project.stringValue( "Project") );
           if ( input != null ) {
               input.setValue( "Start", timeperiod.getStart() );
               input.setValue( "End", timeperiod.getEnd() );
           }
       }
       }
       v.redisplay();
    }

    public void performBackground( ActionEvent e, View v ) throws Exception {

        Document dialog = v.getDocument();
        Application app = dialog.getApplication();

        if ( dialog.hasValue( "Project" ) ) {
            Document project = dialog.followLink( "Project");
            Document input = (Document) app.getData( "CurrentChart_" + project.stringValue( "Project") );
            if ( input != null ) {

                try {
                    // Saved, then queued.
                    input.save(true, false);
                    Server.getServer().getTimedActionManager().addTransientAction(new ChartBackgroundAction(input));
                    v.showMessage(app.getCaption( "System", "Your action will be performed in background" ));
                } catch ( Exception ex) {
                    app.log( ex );
                }
            }
        }
    }

    public void executeReportProjectJobCosts( ActionEvent e, View v ) {

        Application app = v.getApplication();
        Document doc = v.getDocument();

        Document dummy = app.createDocument( "AssessmentChart");
        dummy.setValue("ChartAction", "dummy");

        dummy.collectionValue( "Inputdata").add(new Value( doc));

        dummy.setValue( "Start", new DateTime( doc.dateValue("ProjectBeginDatePlanning")));
        dummy.setValue( "End", new DateTime( doc.dateValue("ProjectEndDatePlanning")));
        // Display is XLS.
        dummy.setValue( "Display", new Value( "XLS" ) );

        ReportProjectJobCosts chart = new ReportProjectJobCosts(app);
        ProjectUtils.performChart(chart, dummy, v );
    }

    public void performReportDetailedCapacity( ActionEvent e, View v ) {

        Application app = v.getApplication();
        Document p = v.getDocument();

        Document dummy = app.createDocument( "CapacityChart");
        dummy.setValue("ChartAction", "PerformReportDetailedCapacity");

        // ProjectTeam is added as one element.
        dummy.collectionValue( "Inputdata").add(p.getValue("ProjectTeam"));

        dummy.setValue( "Start", new DateTime( p.dateValue("ProjectBeginDatePlanning")));
        dummy.setValue( "End", new DateTime( p.dateValue("ProjectEndDatePlanning")));
        dummy.setValue( "DisplayCapacity", "h" );

        String [] visible = {"ChartPeriod","Start","End","RelevantProjectActivities","DisplayCapacity","Display","Period"};
        List visibles = Arrays.asList(visible);
        // Hides every field not in the list.
        for ( DocumentField field : dummy.getFields() ) {
            if ( ! visibles.contains(field.getName())) {
                dummy.setProperty( field.getName(), FieldProperty.Visible, false );
            }
        }

        app.show(new SimpleInputDialog(null, dummy, new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception {

                View v = ( View ) e.getSource();
                Document dialog = v.getDocument();

                // Turns the confirmed period into Start and End.
                if ( e.getActionCommand().equals( "OnConfirm_ChartPeriod" ) ) {
                    String period = dialog.stringValue( "ChartPeriod" );
                    if ( period != null ) {
                        TimePeriod timeperiod = DateUtils.createPeriod( period );
                        dialog.setValue( "Start", timeperiod.getStart() );
                        dialog.setValue( "End", timeperiod.getEnd() );
                       v.redisplay();
                    }
                } else if ( e.getActionCommand().equals( "OK" ) ) {

                       // Runs the chart with the dialog document as its parameters.
                       ReportDetailedEmployeeCapacity chart = new ReportDetailedEmployeeCapacity(v.getApplication());
                       ProjectUtils.performChart(chart, dialog, v );
                    
                } else if ( e.getActionCommand().equals( "Cancel" ) ) {
                    // Closes on Cancel.
                    v.close();
                }
            }
        }, "DetailedEmployeeCapacity"));

    }

}
