package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.WebBasedApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.FileServlet;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DownloadableFileset;
import com.cyteto.v20.util.FilesetView;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TemplateReplacer;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.project.Status;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to print a report for a project and its subprojects to
 * rtf-file(s)
 * 
 */
public class ProjectDocumentationRTF
{

    /**
     * @param view view
     * @param project project
     * @throws ApplicationException ex
     */
    public static void drawDocumentation(View view, Document project)
            throws ApplicationException
    {
        Application application = view.getApplication();

        // Get template for TemplateReplacer
        String template = (Fullname.fullname(".") + File.separatorChar + application
                .getSystemProperty("ProjectDocumentationTemplate").stringValue());

        TemplateReplacer docuTemplate = new TemplateReplacer(template);


        // Get name of project for RTF-filename
        String printName = StringUtils.purifyFileName(project.stringValue("Project"));

        // as we print the top-project first, we need the correct page-number
        // of the page a print out belongs to:
        // eg. "page 1/2" to indicate it's the first of two
        Project projectUtil = new Project(project);

        // Create collection of subprojects plus top-project
        CollectionDocument subprojectQuery = projectUtil.getSubprojects(true, true);

        // Create a download-fileset
        String userName = application.getComponentOfType(Projectile.class)
                .getUser().stringValue("Employee");
        // Spaces become underscores before purifying, e.g. "First Last" becomes "First_Last".
        if (userName.indexOf(" ") > -1)
        {
            userName = userName.replace(' ', '_');
        }

        userName = StringUtils.purifyFileName(userName);
        String pathName = Fullname.fullname(".") + File.separatorChar + "charts"
                + File.separatorChar + userName;
        // The directory must exist before print writes into it; an existing directory is left as
        // it is.
        new File(pathName).mkdirs();

        // Names added to this fileset are relative to the directory created above, so the names
        // added in collateProjectData must match the files printed there.
        DownloadableFileset fileset = new DownloadableFileset("$charts/" + userName, application,
                false);


        // Collate all data for top-project
        ProjectDocumentationRTF.collateProjectData(view, project, docuTemplate, printName, 0,
                subprojectQuery.getCollection().size(), fileset);

        // Collate all data for each subproject
        for (int projectIndex = 0; projectIndex < subprojectQuery.getCollection().size(); projectIndex++)
        {
            // has to use Document objects because of different types

            Value subprojectKey = subprojectQuery.getCollection().get(projectIndex);
            DocumentLink link = subprojectKey.documentLinkValue();

            Document subprojectDoc = null;

            try
            {
                subprojectDoc = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.log(ex);
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }

            // Subprojects that cannot be read are skipped, but the index still advances, so the
            // page numbers in the file names can have gaps.
            if (subprojectDoc != null)
            {
                ProjectDocumentationRTF.collateProjectData(view, subprojectDoc, docuTemplate,
                        printName, projectIndex + 1, subprojectQuery.getCollection().size(),
                        fileset);
            }
        } // end for all subprojects

        // Finalized only after every project has been printed, because all prints share this one
        // replacer.
        docuTemplate.finalize();

        // Show the download fileset to the user

        FilesetView filesetView = new FilesetView(application, application.getCaption(
                "Application", "ProjectReport"), fileset, "_new");

        // Lists every report file written above for download, in a new window.
        application.show(filesetView);

    }


    /**
     * This method contains the bulk of the work of this class <br>
     * It computes all the information about the project and its subprojects,
     * gathers them in the template doc and then generates the printable file
     * 
     * @param view - View-Object for current session
     * @param project - toplevel or subproject to be collated
     * @param docuTemplate - TemplateReplacer object
     * @param printName - name of project to be printed
     * @param projectIndex - index of project to be printed
     * @param subprojectsSize - number of subprojects to be printed
     * @param fileset - the DownloadableFileset
     */
    private static void collateProjectData(View view, Document project,
            TemplateReplacer docuTemplate, String printName, int projectIndex,
            int subprojectsSize, DownloadableFileset fileset)
    {
        // Clear all tables in template
        docuTemplate.clearTables();

        Application application = view.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);

        Project projectUtil = new Project(project);

        AccessManager accessManager = application.getAccessManager();

        // The count falls as projects are printed: with 3 subprojects the top project (index 0)
        // passes 3 and the last subproject (index 3) passes 0.
        docuTemplate.forceNewPage(subprojectsSize - projectIndex);


        // initialise the variables that get their content from the toplevel
        // project
        String projectNr = "";
        String projectName = "";
        String projektLeiter = "";
        String vertreter = "";
        String anlage = "";

        User owner = accessManager.getOwner(project);

        if (owner != null)
        {
            Employee ownerEmployee = projectile.getEmployeeForUser(owner);
            if (ownerEmployee != null)
            {
                anlage = ownerEmployee.getCaption(false);
            }
        }

        DateTime anlageDatum = new DateTime();
        DateTime sollStart = new DateTime();
        DateTime sollEnde = new DateTime();

        sollStart = new DateTime(project.dateValue("ProjectBeginDatePlanning"));
        sollEnde = new DateTime(project.dateValue("ProjectEndDatePlanning"));

        DateTime istStart = null;
        DateTime istEnde = null;

        Value projectActivity = new Value(ProjectActivity.PASSIVE.toString());

        // A missing or null Active value falls back to PASSIVE.
        if (project.getValue("Active") != null && !project.getValue("Active").isNull())
        {
            projectActivity = project.getValue("Active");
        }

        DateTime[] temp = projectUtil.getActualStartAndEnd();
        if (temp[0] != null)
        {
            // i.e. if the project starts, temp[0] is a DateTime-object if the
            // project starts, else null
            istStart = new DateTime(temp[0]);

            ProjectWorkflowConfig projectWorkflowConfig = application
                    .getComponentOfType(ProjectWorkflowConfig.class);
            Collection closedStates = projectWorkflowConfig.getClosedStates();

            // The actual end date is written only for closed states; otherwise only the actual
            // start appears.
            if (closedStates.contains(projectActivity))
            {
                // only if the project is closed, do we write the end date
                // (to report it's closed)
                istEnde = new DateTime(temp[1]);
            }
        }

        // intialise the variables that get their content from the current
        // project
        String mitarbeiter = "";

        // and fill all these variables

        // the Number is often the same as the pointer to it (until we develop
        // another scheme)
        projectNr = project.stringValue("Project");
        projectName = project.stringValue("Description");

        // Managers, team and hourly price come from the top project, so every subproject report
        // shows the top project's staff. A project with no top project is its own top project.
        Document topProject = projectUtil.getTopProject();
        if (topProject == null)
        {
            topProject = project;
        }

        ValueList managers = topProject.collectionValue("ProjectManagers");

        // The first manager is the project leader and the second is the deputy; any further
        // managers are not shown.
        if (managers.size() > 0)
        {
            if (managers.size() >= 1)
            {
                // Tackle Project Manager
                // first convert the Object in the ArrayList to a Value-object
                // there might be a better way to do this,
                // but for now we'll have to do it like this
                Value employeeKey = new Value((managers.get(0)).documentLinkValue());

                DocumentLink link = employeeKey.documentLinkValue();

                Document employeeDoc = null;

                try
                {
                    employeeDoc = application.getDocument(link);
                }
                catch(DatastoreException ex)
                {
                    application.log(ex);
                }
                catch(AccessException ex)
                {
                    application.log(ex);
                }

                if (employeeDoc != null)
                {
                    String firstName = "";
                    String name = "";

                    // Null name parts are skipped; the first name carries its own trailing space.
                    if (!employeeDoc.getValue("FirstName").isNull())
                    {
                        firstName = employeeDoc.stringValue("FirstName") + " ";
                    }
                    if (!employeeDoc.getValue("Name").isNull())
                    {
                        name = employeeDoc.stringValue("Name");
                    }
                    projektLeiter = firstName + name;
                }
            }

            if (managers.size() >= 2)
            {
                // Tackle Second Manager as hack Stellvertreter
                Value employeeKey = new Value((managers.get(1)).documentLinkValue());

                DocumentLink link = employeeKey.documentLinkValue();

                Document employeeDoc = null;

                try
                {
                    employeeDoc = application.getDocument(link);
                }
                catch(DatastoreException ex)
                {
                    application.log(ex);
                }
                catch(AccessException ex)
                {
                    application.log(ex);
                }

                if (employeeDoc != null)
                {
                    String firstName = "";
                    String name = "";

                    if (!employeeDoc.getValue("FirstName").isNull())
                    {
                        firstName = employeeDoc.stringValue("FirstName") + " ";
                    }
                    if (!employeeDoc.getValue("Name").isNull())
                    {
                        name = employeeDoc.stringValue("Name");
                    }
                    vertreter = firstName + name;
                }
            }
        }

        // Tackle ProjectTeam:
        // basically the same, but need to be listed one after the other
        // (also need to put commas between names)

        ValueList employees = topProject.collectionValue("ProjectTeam");

        // Team members whose document cannot be read are left out of the list.
        for (int i = 0; i < employees.size(); i++)
        {
            // first convert the Object in the ArrayList to a Value-object
            // there might be a better way to do this,
            // but for now we'll have to do it like this
            Value employeeKey = new Value((employees.get(i)).documentLinkValue());

            DocumentLink link = employeeKey.documentLinkValue();

            Document employeeDoc = null;

            try
            {
                employeeDoc = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.log(ex);
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }

            String separator = "";

            if (i > 0)
            {
                separator = ", ";
            }

            if (employeeDoc != null)
            {
                String firstName = "";
                String name = "";

                if (!employeeDoc.getValue("FirstName").isNull())
                {
                    firstName = employeeDoc.stringValue("FirstName") + " ";
                }
                if (!employeeDoc.getValue("Name").isNull())
                {
                    name = employeeDoc.stringValue("Name");
                }
                mitarbeiter = mitarbeiter + separator + firstName + name;
            }
        }


        // WORK ON SUBPROJECT-TABLE FIRST

        ValueList subProjects = project.collectionValue("Subprojects");

        for (int i = 0; i < subProjects.size(); i++)
        {
            // first convert the Object in the ArrayList to a Value-object
            // there might be a better way to do this,
            // but for now we'll have to do it like this

            Value projectKey = new Value((subProjects.get(i)).documentLinkValue());

            DocumentLink link = projectKey.documentLinkValue();

            Document projectDoc = null;


            try
            {
                projectDoc = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.log(ex);
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }


            // Unreadable subprojects add no row; the others are added in list order.
            if (projectDoc != null)
            {
                docuTemplate.replacePosition("Projekte", "Projekt", projectDoc.stringValue("Number"));
                docuTemplate
                        .replacePosition("Projekte", "Desc", projectDoc.stringValue("Description"));
            }
        }

        // if there are no subprojects we still have to delete the placeholders
        if (subProjects.size() < 1)
        {
            docuTemplate.replacePosition("Projekte", "Projekt", " ");
            docuTemplate.replacePosition("Projekte", "Desc", " ");
        }


        // NOW DO JOB-TABLE

        ValueList jobs = project.collectionValue("Jobs");

        for (int i = 0; i < jobs.size(); i++)
        {
            // first convert the Object in the ArrayList to a Value-object
            // there might be a better way to do this,
            // but for now we'll have to do it like this
            Value jobKey = new Value((jobs.get(i)).documentLinkValue());

            DocumentLink link = jobKey.documentLinkValue();

            Document jobDoc = null;

            try
            {
                jobDoc = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.log(ex);
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }

            if (jobDoc != null)
            {

                docuTemplate.replacePosition("Jobs", "Job", jobDoc.stringValue("Number"));
                docuTemplate.replacePosition("Jobs", "Desc", jobDoc.stringValue("Description"));

            }
        }

        // if there are no jobs, we still have to delete the placeholders
        if (jobs.size() < 1)
        {
            docuTemplate.replacePosition("Jobs", "Job", " ");
            docuTemplate.replacePosition("Jobs", "Desc", " ");

        }

        // NOW WRITE ALL THE INITIALISED VARIABLES INTO THE REPLACER OBJECT
        docuTemplate.replace("Projekt", projectNr);
        docuTemplate.replace("Beschreibung", projectName);
        docuTemplate.replace("Projektleiter", projektLeiter);
        docuTemplate.replace("Stellvertreter", vertreter);
        docuTemplate.replace("Mitarbeiter", mitarbeiter);
        docuTemplate.replace("Anlage", anlage);
        docuTemplate.replace("Anlagedatum", anlageDatum.getDateString());
        docuTemplate.replace("Soll-Beginn", sollStart.getDateString());
        docuTemplate.replace("Soll-Ende", sollEnde.getDateString());

        // If there is no actual start or end, this method leaves those placeholders untouched.
        if (istStart != null)
        {
            docuTemplate.replace("Ist-Beginn", istStart.getDateString());
        }

        if (istEnde != null)
        {
            docuTemplate.replace("Ist-Ende", istEnde.getDateString());
        }


        // get customer- and contact-data

        String auftragGeber = "";
        String ansprechPartner = "";
        String anschrift = "";
        String postLeitZahl = "";
        String ort = "";
        String land = "";


        Document customer = null;

        // All customer fields stay empty when there is no customer link or the customer cannot be
        // read.
        if (project.hasValue("Customer") && project.getValue("Customer").documentLinkValue() != null)
        {
            try
            {
                customer = application.getDocument(project.getValue("Customer").documentLinkValue());

                auftragGeber = customer.stringValue("ContactNumber") + " "
                        + customer.stringValue("Customer1");

                anschrift = customer.stringValue("Address");
                postLeitZahl = customer.stringValue("PostalCode");
                ort = customer.stringValue("City");
                land = customer.stringValue("Country");
            }
            catch(DataNotFoundException ex)
            {
                application.log(ex);
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }
        }

        Document contact = null;

        if (project.hasValue("Contact") && project.getValue("Contact").documentLinkValue() != null)
        {
            try
            {
                contact = application.getDocument(project.getValue("Contact").documentLinkValue());

                String firstName = contact.stringValue("ContactFirstName");

                // The first name is skipped when it is null, empty or the literal text "null".
                if (firstName != null && !firstName.equals("")
                        && !firstName.equals("null"))
                {
                    ansprechPartner += firstName + " ";
                }

                ansprechPartner += contact.stringValue("ContactName");

            }
            catch(DataNotFoundException ex)
            {
                // if there is no contact then contact will just remain null
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }
        }

        // NOW WRITE THE FETCHED VALUES INTO THE TEMPLATE
        docuTemplate.replace("Kunde", auftragGeber);
        docuTemplate.replace("Kontaktperson", ansprechPartner);
        docuTemplate.replace("Adresse", anschrift);
        docuTemplate.replace("PLZ", postLeitZahl);
        docuTemplate.replace("Ort", ort);
        docuTemplate.replace("Land", land);

        // Cost and time placeholders
        double budgets = 0.0;
        double offers = 0.0;

        Vector queryExpressions = new Vector();

        QueryExpression queryExpression = new QueryExpression("OfferStatus", (byte) 0, new Value(
                "Offer Included"));

        queryExpressions.addElement(queryExpression);

        Vector queryProjectExpressions = new Vector();

        CollectionDocument offerCollection = projectUtil.getActualOfType(true, true, "OfferHeader",
                queryProjectExpressions, queryExpressions);

        // Sums the Amount of the matching offer documents across the project tree.
        offers = ProjectDocumentationRTF.getCollectionSum(view, offerCollection.getCollection(),
                "Amount");

        if (project.hasValue("Budget"))
        {
            budgets = project.doubleValue("Budget");

            // Budget wins; ProjectBudget is used only when Budget is zero or negative, e.g. Budget
            // 0 and ProjectBudget 5000 give 5000.
            if (budgets <= 0 && project.hasValue("ProjectBudget"))
            {
                budgets = project.doubleValue("ProjectBudget");
            }
        }

        // prepare percentage-key for budgets
        String budPercent = "; ( " + ProjectDocumentationRTF.toString(offers / budgets * 100, 2)
                + "% )";

        docuTemplate.replace("Projektbudget", ProjectDocumentationRTF.toString(budgets, 2));
        docuTemplate.replace("Angebotspreis", ProjectDocumentationRTF.toString(offers, 2));
        docuTemplate.replace("BudgetProzent", budPercent);

        // arbeitskosten
        double arbKostenGesamt = 0.0;
        double arbIstKostenGesamt = 0.0;

        ComputationCache recalculateCache = projectile.getComputationCache();

        Hashtable jobTimes = new Hashtable();

        try
        {
            // TODO (also at other places): should the internal job prices be
            // checked?
            arbKostenGesamt = projectUtil.getJobCost(true, null, null, recalculateCache);


            // arbeitskosten
            arbIstKostenGesamt = projectUtil.getActualJobCost(true, "Salary", null, null,
                    recalculateCache, jobTimes, null, false)[0];
        }
        catch(DatastoreException ex)
        {
            application.log(ex);
        }

        // prepare percentage-key for arbeitskosten
        String arbPercent = "; ( "
                + ProjectDocumentationRTF.toString((arbIstKostenGesamt / arbKostenGesamt * 100), 2) + "% )";

        docuTemplate.replace("ArbKostenGesamt", ProjectDocumentationRTF.toString(arbKostenGesamt, 2));
        docuTemplate.replace("ArbIstKostenGesamt",
                ProjectDocumentationRTF.toString(arbIstKostenGesamt, 2));
        docuTemplate.replace("ArbProzent", arbPercent);


        // Sachkosten, Reisekosten, Beschaffungskosten, fremdleistungen
        double sollKostenGesamt = 0.0;
        double istKostenGesamt = 0.0;

        try
        {
            // TODO (also for isCosts): should the internal job prices be
            // checked?
            sollKostenGesamt = projectUtil.getEstimatedCost(true, recalculateCache).getInternalEstimated()
                    .doubleValue();

            // istKosten (TODO: requests are not counted twice?
            istKostenGesamt = projectUtil.getTrackedCost(true, recalculateCache, jobTimes).getInternalActual()
                    .doubleValue();
        }
        catch(DatastoreException ex)
        {
            application.log(ex);
        }

        // prepare percentage-key for project
        String projPercent = "; ( "
                + ProjectDocumentationRTF.toString((istKostenGesamt / sollKostenGesamt * 100), 2) + "% )";

        docuTemplate.replace("SollKostenGesamt", ProjectDocumentationRTF.toString(sollKostenGesamt, 2));
        docuTemplate.replace("IstKostenGesamt", ProjectDocumentationRTF.toString(istKostenGesamt, 2));
        docuTemplate.replace("ProjProzent", projPercent);

        double sollStundenGesamt = 0.0;
        double istStundenGesamt = 0.0;

        // The totals come from the returned Status: estimated hours and booked hours.
        Status status = projectUtil.getTime(true, true, new Hashtable(), false);
        sollStundenGesamt = status.getEstimatedTime().doubleValue();
        istStundenGesamt = status.getTime().doubleValue();

        // Prepare percentage-key
        String hourPercent = "; ( "
                + ProjectDocumentationRTF.toString((istStundenGesamt / sollStundenGesamt * 100), 2) + "% )";

        docuTemplate.replace("SollStundenGesamt", ProjectDocumentationRTF.toString(sollStundenGesamt, 2));
        docuTemplate.replace("IstStundenGesamt", ProjectDocumentationRTF.toString(istStundenGesamt, 2));
        docuTemplate.replace("StundenProzent", hourPercent);


        double invoices = 0.0;

        queryExpressions = new Vector();

        queryExpression = new QueryExpression("InvoiceStatus", (byte) 0, new Value(
                InvoiceStatus.BILLED.toString()));

        queryExpressions.addElement(queryExpression);

        queryProjectExpressions = new Vector();

        CollectionDocument invoiceCollection = projectUtil.getActualOfType(true, true,
                "InvoiceHeader", queryProjectExpressions, queryExpressions);

        invoices = ProjectDocumentationRTF.getCollectionSum(view, invoiceCollection.getCollection(),
                "InvoiceTotal");

        docuTemplate.replace("RechnungenGesamt", ProjectDocumentationRTF.toString(invoices, 2));

        queryExpressions = new Vector();

        queryProjectExpressions = new Vector();

        CollectionDocument paymentCollection = projectUtil.getActualOfType(true, true, "Payment",
                queryProjectExpressions, queryExpressions);

        double payments = 0.0;

        payments = ProjectDocumentationRTF.getCollectionSum(view,
                paymentCollection.getCollection(), "Receipt");

        docuTemplate.replace("ZahlungenGesamt", ProjectDocumentationRTF.toString(payments, 2));

        // Open amount = billed invoices minus all payments, e.g. 8000 billed and 5000 received
        // give 3000.
        docuTemplate.replace("OffeneRechnungenGesamt",
                ProjectDocumentationRTF.toString(invoices - payments, 2));

        // TODO: Quality and quantity stuff
        double quantit = istStundenGesamt / sollStundenGesamt * 100;
        double qualit = 0.0;

        // qualit = Factor 0 to 100

        // Get closest/newest ReportDate

        // It should be the dev's decision what constitutes a quantitative/
        // qualitative measure and thus complain about any missing value

        queryExpressions = new Vector();
        queryProjectExpressions = new Vector();

        CollectionDocument stateCollection = projectUtil.getActualOfType(true, true, "State",
                queryProjectExpressions, queryExpressions);

        Document state = null;

        ValueList states = stateCollection.getCollection();

        Sorting sorting = new Sorting(application);
        // Sorted descending, so the first entry is the newest report and the one whose State is
        // used.
        sorting.sort("ReportDate", false);
        states.sort(sorting.getComparator(application));

        // With no State documents, the qualitative grade stays 0.
        if (states.size() > 0)
        {
            Value stateKey = new Value((states.get(0)).documentLinkValue());
            DocumentLink stateLink = stateKey.documentLinkValue();

            try
            {
                state = application.getDocument(stateLink);
            }
            catch(DatastoreException ex)
            {
                application.log(ex);
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }

            if (state != null)
            {
                qualit = state.doubleValue("State");
            }
        }

        docuTemplate.replace("FertigGradQuant", ProjectDocumentationRTF.toString(quantit, 2));
        docuTemplate.replace("FertigGradQual", ProjectDocumentationRTF.toString(qualit, 2));

        // Compute billable amounts from the hourly price of the top project

        double stundenpreis = 0.0;
        double verrechSoll = 0.0;
        double verrechIst = 0.0;

        // topProject is never null here because of the fallback above; only a missing HourlyPrice
        // leaves the price at 0.
        if (topProject != null && topProject.hasValue("HourlyPrice"))
        {
            stundenpreis = topProject.doubleValue("HourlyPrice");
        }

        // E.g. an hourly price of 80 and 120 planned hours give 9600.
        verrechSoll = stundenpreis * sollStundenGesamt;
        verrechIst = stundenpreis * istStundenGesamt;

        docuTemplate.replace("VerrechSoll", ProjectDocumentationRTF.toString(verrechSoll, 2));
        docuTemplate.replace("VerrechIst", ProjectDocumentationRTF.toString(verrechIst, 2));

        // -------------------------------------------------------------------
        // Compute the file name in the user's chart directory and print

        String printFileName = "";

        // This must build the same user name as drawDocumentation, or the file lands outside the
        // directory it created and outside the fileset's "$charts/" folder.
        String userName = application.getComponentOfType(Projectile.class)
                .getUser().stringValue("Employee");
        if (userName.indexOf(" ") > -1)
        {
            userName = userName.replace(' ', '_');
        }

        userName = StringUtils.purifyFileName(userName);

        // Index 0 is the top project and gets the plain name; others get the index plus one, e.g.
        // index 2 writes "ProjectReport_X_page3.rtf". drawDocumentation passes subproject
        // positions plus one, so the first subproject becomes "_page2".
        if (projectIndex < 1)
        {
            printFileName = Fullname.fullname(".") + "/charts/" + userName + "/ProjectReport_"
                    + printName + ".rtf";

            fileset.add("ProjectReport_" + printName + ".rtf");


        }
        else
        {
            printFileName = Fullname.fullname(".") + "/charts/" + userName + "/ProjectReport_"
                    + printName + "_page" + (projectIndex + 1) + ".rtf";

            fileset.add("ProjectReport_" + printName + "_page" + (projectIndex + 1) + ".rtf");

        }

        // The download path is derived from the project's print name, not from the user directory.
        String path = FileServlet.getChartDownloadPath((WebBasedApplication) application,
                printName);

        docuTemplate.print(printFileName, path);

    }// end of collateProjectData

    /**
     * Sums one numeric field over linked documents. Documents that cannot be read are skipped, and
     * an empty list gives 0.
     */
    protected static double getCollectionSum(View view, ValueList collection, String valueName)
    {
        double sum = 0.0;

        Application application = view.getApplication();

        for (int i = 0; i < collection.size(); i++)
        {
            // first convert the Object in the ArrayList to a Value-object
            // there might be a better way to do this,
            // but for now we'll have to do it like this
            Value documentKey = new Value((collection.get(i)).documentLinkValue());

            DocumentLink link = documentKey.documentLinkValue();

            Document document = null;

            try
            {
                document = application.getDocument(link);
            }
            catch(DatastoreException ex)
            {
                application.log(ex);
            }
            catch(AccessException ex)
            {
                application.log(ex);
            }

            if (document != null)
            {

                sum += document.doubleValue(valueName);
            }

        }

        return sum;
    }


    /**
     * @param dbl
     * @param precision
     * @return String
     */
    protected static String toString(double dbl, int precision)
    {
        // Formats with the given number of decimals; all amounts in the report use 2.
        String result;
        result = StringUtils.printPrecision(dbl, precision);

        return result;
    }
} // end of class ProjectDocumentationRTF
