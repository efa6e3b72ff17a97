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

    Document projectDocument = null;

    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {
        String actionCommand = actionEvent.getActionCommand();
        View view = (View)actionEvent.getSource();
        Application application = view.getApplication();
        Document document = view.getDocument();

        boolean accessForProjectRequired = false;
        // A linear scan over the array; a new write-requiring command must be added to
        // projectAlteringActions or it skips the access check.
        for (int i=0; i < projectAlteringActions.length;i++){
            String action = projectAlteringActions[i];
            if(actionCommand.equals(action)){
                accessForProjectRequired = true;
                break;
            }
        }
        if(accessForProjectRequired){
            // Access levels below 3 are refused for every command in projectAlteringActions; the
            // check runs before any handler or the superclass dispatch, so a denied command never
            // reaches them.
            if(application.getAccessManager().getAccess(document)<3){
                view.showError("Access", "Access denied");
                return;
            }
        }

        // Creating a process needs the "Processes" field to be enabled on this document as well as
        // write access to the project.
        if(actionCommand.equals("CreateProcess")) {
            if(!document.isEnabled(document.getIndex("Processes"))) {
                view.showError("Access", "Access denied");
                return;
            }
        }

        // These prefix checks are not exclusive and do not return, so after the handler runs the
        // command still goes to super.actionPerformed.
        if (actionCommand.startsWith("OverwriteTemplateYes")) {
            overwriteTemplateYes(actionCommand, view);
        }

        if (actionCommand.startsWith("ConfirmNumberChange_")) {
            confirmNumberChange(actionCommand, view);
        }

        if (actionCommand.startsWith("ConfirmNumberReset_")) {
            confirmNumberReset(actionCommand, view);
        }

        // The superclass dispatch runs for every command that was not denied, including the
        // prefixed confirmation commands handled above.
        super.actionPerformed(actionEvent);

    } // of actionPerformed()


    public void findJobsFP(ActionEvent actionEvent, View view) {
        FunctionPointUtils.findJobs(view.getDocument());
    }


    public void afterViewCreation(ActionEvent actionEvent, View view) throws Exception {
        customerPartnerConfirmed(view,
                false);
        copyToolingDatas(view);

        Document project = view.getDocument();
        if (project!=null) {
            if (project.hasValue("ChargeableTime")) {
                // The figure is recalculated only when the field's RecalculateAfterViewCreation
                // property is true; a missing property falls back to "0", which means no
                // recalculation.
                if (project.getProperty ("ChargeableTime", "RecalculateAfterViewCreation", new Value ("0")).booleanValue()) {
                    project.recalculateFigure ("ChargeableTime", new FigureAgeDefinition (0.0), false, true, true);
                }
            }

            if (project.hasValue("NumberEmployeesWorking")) {
                if (project.getProperty ("NumberEmployeesWorking", "RecalculateAfterViewCreation", new Value ("0")).booleanValue()) {
                    project.recalculateFigure ("NumberEmployeesWorking", new FigureAgeDefinition (0.0), false, true, true);
                }
            }

            // CalculatedTime is recalculated on every view creation when present, with no property
            // guard.
            if (project.hasValue("CalculatedTime")) {
                project.recalculateFigure ("CalculatedTime", new FigureAgeDefinition (0.0), false, true, true);
            }
        }
    } // of afterViewCreation()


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

        customerPartnerConfirmed(view,
                true);

        // SAP fields are set only when the Customer field carries SetSAPFields; the default "0"
        // skips them.
        if(project.getProperty("Customer", "SetSAPFields", new Value("0")).booleanValue()){
            ProjectUtils.setSAPFields(view, project);
            // The Contact4 address is refreshed only after the SAP fields are set, and only when
            // the project has a Contact4 value.
            if(project.hasValue("Contact4")) {
                ProjectUtils.setContactAddress(view,"Contact4", project);
            }
        }

    } // of onConfirm_Customer()


    public void onConfirm_Contact(ActionEvent actionEvent, View view) {
        Application application = view.getApplication();
        // Dropdown reloading is specific to the gui5 front end; other front ends only get the
        // Contact4 address update below.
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
        if(project.hasValue("Contact4")) {
            ProjectUtils.setContactAddress(view,"Contact4", project);
        }
    } // of onConfirm_Contact()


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



    public void onConfirm_Customer2(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "Customer2", "ContactTech");
        view.redisplay();
    } // of onConfirm_Customer2()


    public void onConfirm_Customer4(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "Customer4", "Contact4");
        view.redisplay();
    }


    public void onConfirm_Customer5(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "Customer5", "Contact5");
        view.redisplay();
    }


    public void onConfirm_CustomerAltern(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "CustomerAltern", "Contact4");
        view.redisplay();
    }


    public void onConfirm_ValueAddedTax(ActionEvent actionEvent, View view) {
        view.redisplay();
    } // of onConfirm_ValueAddedTax()


    public void onConfirm_ProductGroup(ActionEvent actionEvent, View view) {
        view.redisplay();
    } // of onConfirm_ProductGroup()


    public void onConfirm_RedisplayView(ActionEvent actionEvent, View view) {
        view.redisplay();
    } // of onConfirm_RedisplayView()


    public void onConfirm_ProjectClassification(ActionEvent actionEvent, View view) {
        Document document = view.getDocument();
        Application application = view.getApplication();
        Projectile projectile = (Projectile)application.getComponentOfType(Projectile.class);

        // A null classification leaves every field unchanged and only redisplays the view.
        if(document.hasValue("ProjectClassification") && !document.getValue("ProjectClassification").isNull()) {
            String projectClassification = document.stringValue("ProjectClassification");
            if(projectClassification.equals("Intern ORG")) {
                if(document.hasValue("ProjectType")) {
                    document.setValue("ProjectType", "ECS Intern project");
                }
                if(document.hasValue("InnovationField")) {
                    document.setValue("InnovationField", "NoInnovationField");
                }
                // External is set without a hasValue check, unlike the neighbouring fields.
                document.setValue("External", false);
                if(document.hasValue("ProductGroup")) {
                    // This fallback product group is overwritten just below when the customization
                    // provides ProductGroupInternOrg.
                    document.setValue("ProductGroup", "Mics./Others");
                }

                Document config = projectile.getCustomization("Projectile");
                if(config!=null) {
                    if(config.hasValue("ProductGroupInternOrg") && !config.getValue("ProductGroupInternOrg").isNull()) {
                        document.setValue("ProductGroup", config.getValue("ProductGroupInternOrg"));
                    }
                    if(config.hasValue("ProductInternOrg") && !config.getValue("ProductInternOrg").isNull()) {
                        document.setValue("Category2_2", config.getValue("ProductInternOrg"));
                    }
                }

                // Internal organisation projects are treated as certain, so the probability is
                // fixed at 100.
                document.setValue("Probability", 100.0);

            } else if(projectClassification.equals("Innovation")) {
                if(document.hasValue("ProjectType")) {
                    document.setValue("ProjectType", "ECS Intern project");
                }
            }
        }

        view.redisplay();

    } // of onConfirm_ProjectClassification()


    public void onConfirm_ExportPermit(ActionEvent actionEvent, View view) {
        Document document = view.getDocument();
        if(document.hasValue("ExportPermit") && document.hasValue("ExportPermitStatus")
            && !document.getValue("ExportPermit").isNull()) {
            // Values other than "Yes" and "No" after trimming leave ExportPermitStatus unchanged.
            String exportPermit = document.stringValue("ExportPermit").trim();
            if(exportPermit.equals("Yes")) {
                document.setValue("ExportPermitStatus", "2");
            } else if(exportPermit.equals("No")) {
                document.setValue("ExportPermitStatus", "1");
            }
        }
    } // of onConfirm_ExportPermit()



    public void onConfirm_Partner(ActionEvent actionEvent, View view) {
        customerPartnerConfirmed(view,
                true);
    } // onConfirm_Partner()


    public void onConfirm_EndCustomer(ActionEvent actionEvent, View view) {
        customerPartnerConfirmed(view,
                false);
    } // onConfirm_EndCustomer()



    public void onConfirm_ResponsibleCustomer(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "ResponsibleCustomer", "ResponsibleContact");
        view.redisplay();
    } // of onConfirm_ResponsibleCustomer()


    public void onConfirm_TechnicalCustomer(ActionEvent actionEvent, View view) {
        Customer.loadContacts(view, "TechnicalCustomer", "TechnicalContact");
        view.redisplay();
    } // of onConfirm_TechnicalCustomer()


    /**
     * Reloads dependent partner, end-customer and technical contacts. When setDiscount is true it
     * also copies the trade discount from the linked customer and, only if the project has none
     * yet, the payment period.
     */
    private void customerPartnerConfirmed(View view,
                                          boolean setDiscount) {
        Document document = view.getDocument();
        Application application = document.getApplication();

        // Redisplays first so the loaders below see the current field values; each loader is
        // followed by another redisplay to show the contacts it loaded.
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

        Document customer = null;
        try {
            // A customer that cannot be found leaves customer null, which turns off the discount
            // and payment-period takeover below.
            customer = application.load (document.getValue ("Customer").documentLinkValue ());
        } catch (DataNotFoundException ex) {
        }

        if (setDiscount) {
            // The trade discount is always overwritten with the customer's value, even when the
            // project already has one.
            if (customer != null && document.hasValue ("TradeDiscount") &&
                    customer.hasValue ("TradeDiscount")) {
                document.setValue ("TradeDiscount",
                        customer.getValue ("TradeDiscount"));
            }

            // The payment period is taken over only when the project's own value is still null, so
            // a period entered by hand is kept.
            if (document.hasValue ("PaymentPeriod") &&
                    document.getValue ("PaymentPeriod").isNull () &&
                    customer != null && customer.hasValue ("PaymentPeriod") &&
                    !customer.getValue ("PaymentPeriod").isNull ()) {
                document.setValue ("PaymentPeriod",
                        customer.getValue ("PaymentPeriod"));
            }
        }

    } // customerPartnerConfirmed()


    public void subprojectsInheritCustomer(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        Application application = view.getApplication();

        ValueList projectHierarchyDocuments = new ValueList();
        projectHierarchyDocuments.add("OrdersInAdvance");

        ProjectUtils.inheritCustomer(project);
        ProjectUtils.inheritCustomerInProjectDokuments(
                projectHierarchyDocuments, project);
        // Clears the pending marker so the customer change is not offered for inheritance again.
        view.getApplication().removeData("ProjectChangedCustomer");

        // After the customer is handed down, a still-pending external-flag change is offered as a
        // follow-up yes/no dialog. On "yes" it fires SubprojectsInheritExternal; the empty option
        // does nothing.
        if (application.getData("ProjectChangedExternal")!=null) {
            String message = application.getCaption("Application", "Shall the change of the external flag be handed down to all sub projects and jobs?");
            String[] options = new String[] {"actionEvent:SubprojectsInheritExternal",
                                                ""};
            view.showDialog (new ViewDialog ((byte)4,
                            message, null, options,
                            ViewDialog.yesNoCaptions (application)));
        }
    } // subprojectsInheritCustomer()


    public void subprojectsInheritCurrency(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        ProjectUtils.inheritCurrency(project);
        view.getApplication().removeData("ProjectChangedCurrency");
    } // subprojectsInheritCurrency()


    public void subprojectsInheritExternal(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        ProjectUtils.inheritExternalFlag(project, view);
        view.getApplication().removeData("ProjectChangedExternal");
    } // subprojectsInheritExternal()


    public void subprojectsInheritExternalDayRate(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        Application application = project.getApplication();

        // Jobs are updated before subprojects; each document is reloaded first so the save does
        // not overwrite fresh changes with stale data.
        Project projectUtil = new Project(project);
        CollectionDocument subprojects = projectUtil.getSubprojects(true, false);
        CollectionDocument jobs = projectUtil.getJobs(true, false);
        for (int i=0;i<jobs.getDocumentCount();i++){
            Document job = jobs.getDocument(i);
            job.reload();
            try {
                job.setValue("ExternalDayRateType", project.getValue("ExternalDayRateType"));
                job.setValue("ExternalDayRate", project.getValue("ExternalDayRate"));
                job.setValue("ExternalDayRateHours", project.getValue("ExternalDayRateHours"));
                // A null or empty hourly price is not copied to the jobs, so their existing
                // ExternalPrice is kept.
                if((project.getValue("HourlyPrice") != null) && !project.getValue("HourlyPrice").isNull()) {
                    job.setValue("ExternalPrice", project.getValue("HourlyPrice"));
                }
                // Datastore actions are turned off only around the save. If save throws, the
                // re-enable line is skipped and actions stay off for the rest of the loop and
                // afterwards.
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
                // Unlike the jobs, subprojects receive HourlyPrice unconditionally, including a
                // null value.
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
     * Copies every field whose InheritSubProjects property is true to all jobs and subprojects
     * that have that field, and saves only the documents that actually changed.
     */
    public void subProjectsInheritValues(ActionEvent actionEvent, View view) throws Exception {
        Application application = view.getApplication();
        Document document = view.getDocument();
        List<String> fields = new ArrayList<>();
        for(int i=0;i<document.size();i++) {
            // The property defaults to false, so fields without it are never inherited.
            if(document.getProperty(i, "InheritSubProjects", new Value(false)).booleanValue()){
                fields.add(document.getName(i));
            }
        }

        Project project = new Project(document);
        CollectionDocument subProjects = project.getSubprojects(true, false);
        CollectionDocument jobs = project.getJobs(true, false);

        for (Document job : jobs) {
            job.reload();
            for (String field : fields) {
                if(job.hasValue(field)) {
                    job.setValue(field, document.getValue(field));
                }
            }
            if(job.needSave()){
                // Actions are suspended around the save in the same way as in
                // subprojectsInheritExternalDayRate; here a failing save propagates out of the
                // method.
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


    public void beforeViewCreation(ActionEvent actionEvent, View view) {
        evaluateDocumentStatus(view.getDocument());

        Document project = view.getDocument();
        // Only new top-level projects (state 0, no parent) get today as the planning begin date;
        // subprojects and existing projects keep theirs.
        if(project.getState()==0 && project.getValue("ParentProject").isNull()) {
            project.setValue("ProjectBeginDatePlanning", new DateTime());
        }
    }


    public void afterToolbarAction(ActionEvent actionEvent, View view) throws Exception {
        Document project = view.getDocument();
        if (project!=null) {
            evaluateDocumentStatus(project);
        }
        copyToolingDatas(view);
    } // afterToolbarAction()



    /**
     * Recomputes UI state that depends on the document: the SAP order numbers are editable only
     * for passive projects, and the invoice limit period offers every period except "Daily".
     */
    private void evaluateDocumentStatus(Document document) {
        Application application = document.getApplication();

        // The check tests for SAP_OrderNo0010 but also sets SAP_OrderNo0050, so both fields are
        // expected together.
        if(document.hasValue("SAP_OrderNo0010") && !document.getValue("Active").isNull()) {
            if (!document.stringValue("Active").equals(ProjectActivity.PASSIVE.toString())) {
                document.setProperty("SAP_OrderNo0010", "Enabled", new Value(0));
                document.setProperty("SAP_OrderNo0050", "Enabled", new Value(0));
            } else {
                document.setProperty("SAP_OrderNo0010", "Enabled", new Value(1));
                document.setProperty("SAP_OrderNo0050", "Enabled", new Value(1));
            }
        }

        if(document.hasValue("InvoiceLimitPeriod")){
            // Builds a filtered copy in the shared "PeriodNew" collection rather than changing
            // "Period", which other fields may still use unfiltered.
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
            application.getCollectionManager().setCollection("PeriodNew", periodsNew);
            document.setProperty("InvoiceLimitPeriod", "Collection", new Value("PeriodNew"));
        }
    } // of evaluateDocumentStatus


    public void activateAll(ActionEvent actionEvent, View view) throws Exception {
        if (!checkSaved(view)) {
            return;
        }

        ChangeStateDialog changeStateDialog =    new ChangeStateDialog(view);
        changeStateDialog.changeState(null, ProjectActivity.ACTIVE.toString());
    } // of activateAll()


    public void showBilled(ActionEvent actionEvent, View view) throws Exception {
        if (!checkNotNew(view)) {
            return;
        }

        final Document document = view.getDocument();
        Application application = document.getApplication();

        // Collects every billed document of the project: invoices that are billed or on a delivery
        // note, included offers, billed foreign invoices, billed or signed delivery notes and,
        // where that template exists, billed credit notes.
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
        // The false flag combines the two status expressions with OR; the other criteria added
        // with q.add are ANDed.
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
        // Foreign invoices are found through their lines, because the project is stored on
        // ForeignInvoiceLine and not on the header.
        q.add(Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice"));
        q.add(Query.exp("ForeignInvoiceLine.Project", "=", new Value(new DocumentLink(document))));
        q.add(Query.exp("InvoiceStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
        // This query is added with mode 1, unlike the others, which use 3.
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
        // Credit notes are queried only when the CreditNoteHeader template is installed.
        if (creditNoteHeaderTemp!=null) {
            q = new Query();
            q.setDocumentType("CreditNoteHeader");
            q.add(Query.exp("Project", "=", new Value(new DocumentLink(document))));
            q.add(Query.exp("CreditStatus", "=", new Value(InvoiceStatus.BILLED.toString())));
            allBilled.add(application.performQuery(q), false, (byte) 3);
        }

        application.show(allBilled);
    } // of showBilled()


    public void confirmNumberChange(String actionCommand, View view) throws Exception {
        String offset = "ConfirmNumberChange_";
        // The project key is everything after the prefix; for example "ConfirmNumberChange_4711"
        // yields "4711".
        String projectKey = actionCommand.substring(offset.length());
        confirmNumberChange(projectKey, view, true);
    } // of confirmNumberChange()


    public void confirmNumberReset(String actionCommand, View view) throws Exception {
        String offset = "ConfirmNumberReset_";
        String projectKey = actionCommand.substring(offset.length());
        confirmNumberChange(projectKey, view, false);
        view.redisplay();
    } // of confirmNumberReset()


    /**
     * Renumbers the confirmed project and every project listed in the view's "UpdateNumbers" data.
     * changeTopNumber is true for a number change and false for a reset.
     */
    private void confirmNumberChange(String projectKey, View view, boolean changeTopNumber) throws Exception {
        Application application = view.getApplication();

        DocumentLink projectLink = new DocumentLink("Default", "Project", new Value(projectKey));
        // Access control is turned off for loading; write access (level 3) is checked by hand just
        // below instead.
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

            if (view.getData("UpdateNumbers") != null && J.notNull(view.getData("UpdateNumbers"))) {
                // Update all numbers
                Value temp = ((Value) view.getData("UpdateNumbers"));
                for (int p = 0; p < temp.collectionValue().size(); p++) {
                    // Listed projects are loaded without access control and renumbered without the
                    // level-3 check applied to the main project.
                    DocumentLink pl = temp.collectionValue().get(p).documentLinkValue();
                    pl.setAccessControl(false);
                    try {
                        String key = Links.getFirstKey(application, pl);
                        // The confirmed project is skipped here because it was already renumbered
                        // above. If projectDoc was null, this line throws a NullPointerException.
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
            application.log(ex);
        } catch(AccessException ex) {
        }

    } // of confirmNumberChange()


    public void resetNumbers(ActionEvent actionEvent, View view) throws Exception {
        Document document = view.getDocument();
        new Project(document).changeHierarchy(document, false);
        view.redisplay();
    }


}
