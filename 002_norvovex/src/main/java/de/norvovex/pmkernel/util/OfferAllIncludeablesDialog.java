/*
 * Builds a selection dialog listing the jobs, budgets, items, resource items, resource usages,
 * contracts and tickets that OfferHeader finds for an offer, and creates offer lines from the rows
 * the user selects. The offer-based show gathers candidates per type and uses filterExistingLines
 * to drop those already named as the Source of an offer line. It totals them with getSum and puts
 * each non-empty list, plus read-only money summary fields, into a container document. The second
 * show turns the list fields into include lists, installs the view layout and attaches the
 * listener for Include, SelectAll and Refresh. The static positionTypMap and infoFields are filled
 * by the offer-based show and read later by the second show and its listener, so the offer-based
 * show must run first.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.StringList;

import de.norvovex.modules.profitFields.ProjectProfitFields;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.OfferLine;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OfferAllIncludeablesDialog {

    /**
     * Type keys used throughout: each one keys includeablesForType and positionTypMap. With "s"
     * appended, it names the dialog's list field and forms part of the ColumnConfig_Include…s
     * property read from the offer.
     */
    public static final String JOB = "Job";
    public static final String BUDGET = "Budget";
    public static final String ITEM = "Item";
    public static final String RESOURCE = "ResourceItem";
    public static final String RESOURCE_USAGE = "ResourceUsage";
    public static final String CONTRACT = "Contract";
    public static final String TICKET = "Ticket";

    /**
     * Static and shared by every dialog, it is rebuilt on each call of the offer-based show. The
     * Include handler reads it to turn a list's AllowedDocumentType into the position type passed
     * to OfferLine.
     */
    public static Map<String, Byte> positionTypMap;
    /**
     * Names of the container's summary fields. The second show and the Include handler skip these
     * and treat every other container field as a selectable list.
     */
    public static List<String> infoFields;

    public static void show(final Application application, View view, Document offerHeader, boolean select) {

        DocumentTemplate ticketTemplate = application.getTemplate("Ticket");

        // The budget stays 0.0 when the offer has no Project link or following the link fails. A
        // failure is only logged, so the dialog still opens and RemainingSum then becomes the
        // negated billing sum.
        double projectBudget = 0.0;
        Document project = null;
        try {
            project = offerHeader.followLink("Project", false);
            if (project != null) {
                projectBudget = Project.getProjectFixPrice(project);
            }
        } catch (Exception ex) {
            application.log(ex);
        }

        CollectionDocument allJobs = OfferHeader.findJobs(offerHeader, application);
        CollectionDocument allBudgets = OfferHeader.findBudgets(offerHeader, application);
        CollectionDocument allItems = OfferHeader.findItems(offerHeader, application);
        CollectionDocument allResources = OfferHeader.findResourceItems(offerHeader, application);
        CollectionDocument allResourceUsages = OfferHeader.findResourceUsages(offerHeader, application);
        CollectionDocument allContracts = OfferHeader.findContracts(offerHeader, application);
        CollectionDocument allTickets = OfferHeader.findTickets(offerHeader, application);

        // Each candidate collection keeps only documents that no existing offer line has as its
        // Source, so documents already in the offer are neither listed nor summed.
        CollectionDocument jobs = filterExistingLines(offerHeader, allJobs);
        CollectionDocument budgets = filterExistingLines(offerHeader, allBudgets);
        CollectionDocument items = filterExistingLines(offerHeader, allItems);
        CollectionDocument resources = filterExistingLines(offerHeader, allResources);
        CollectionDocument resourceUsages = filterExistingLines(offerHeader, allResourceUsages);
        CollectionDocument contracts = filterExistingLines(offerHeader, allContracts);
        CollectionDocument tickets = filterExistingLines(offerHeader, allTickets);

        Map<String, CollectionDocument> includeablesForType = new HashMap<String, CollectionDocument>();

        // Sets the numeric field getSum adds for each type. ResourceUsage has no entry, so
        // resource usages are listed but add nothing to BillingSum. Tickets use ActualCosts, which
        // TotalTime replaces when the ticket template has that field; without a ticket template,
        // tickets add nothing.
        Map<String, String> sumFieldMap = new HashMap<String, String>();
        sumFieldMap.put(JOB, "CurrentAssessableCost");
        sumFieldMap.put(BUDGET, "BudgetExtern");
        sumFieldMap.put(ITEM, "AmountTotal");
        sumFieldMap.put(RESOURCE, "CurrentAssessableCost");
        sumFieldMap.put(CONTRACT, "CurrentAssessableCost");
        if (ticketTemplate != null) {
            sumFieldMap.put(TICKET, "ActualCosts");
            if (ticketTemplate.hasValue("TotalTime")) {
                sumFieldMap.put(TICKET, "TotalTime");
            }
        }

        double offerAmount = offerHeader.doubleValue("Amount");
        double toBeBilledSum = 0.0;

        // Only non-empty types get a list field, and each adds its total to toBeBilledSum.
        // Example: two jobs with CurrentAssessableCost 100.00 and 50.25 plus one item with
        // AmountTotal 20 give a BillingSum of 170.25.
        if (jobs.getDocumentCount() > 0) {
            includeablesForType.put(JOB, jobs);
            toBeBilledSum += getSum(jobs, JOB, sumFieldMap);
        }
        if (budgets.getDocumentCount() > 0) {
            includeablesForType.put(BUDGET, budgets);
            toBeBilledSum += getSum(budgets, BUDGET, sumFieldMap);
        }
        if (items.getDocumentCount() > 0) {
            includeablesForType.put(ITEM, items);
            toBeBilledSum += getSum(items, ITEM, sumFieldMap);
        }
        if (resources.getDocumentCount() > 0) {
            includeablesForType.put(RESOURCE, resources);
            toBeBilledSum += getSum(resources, RESOURCE, sumFieldMap);
        }
        if (resourceUsages.getDocumentCount() > 0) {
            includeablesForType.put(RESOURCE_USAGE, resourceUsages);
            toBeBilledSum += getSum(resourceUsages, RESOURCE_USAGE, sumFieldMap);
        }
        if (contracts.getDocumentCount() > 0) {
            includeablesForType.put(CONTRACT, contracts);
            toBeBilledSum += getSum(contracts, CONTRACT, sumFieldMap);
        }
        if (tickets.getDocumentCount() > 0) {
            includeablesForType.put(TICKET, tickets);
            toBeBilledSum += getSum(tickets, TICKET, sumFieldMap);
        }

        // Fixed order in which list fields are added to the container, which is therefore also the
        // order the Include handler walks them.
        String[] types = {JOB, BUDGET, ITEM, RESOURCE, RESOURCE_USAGE, CONTRACT, TICKET};
        positionTypMap = new HashMap<String, Byte>();
        // Zugehöriger Typ zur PositionVorlageID -> PositionVorlageID = positionTypMap.get( POSITION_TYPE )
        positionTypMap.put(JOB, new Byte((byte) 0));
        positionTypMap.put(BUDGET, new Byte((byte) 1));
        positionTypMap.put(ITEM, new Byte((byte) 2));
        positionTypMap.put(RESOURCE, new Byte((byte) 4));
        positionTypMap.put(RESOURCE_USAGE, new Byte((byte) 3));
        positionTypMap.put(CONTRACT, new Byte((byte) 6));
        positionTypMap.put(TICKET, new Byte((byte) 5));

        Map<String, Value> listProperties = new HashMap<String, Value>();

        // In-memory document backing the dialog: its values are the summary fields plus one
        // collection field per non-empty type.
        Document container = new Document(application);

        boolean multiCurrency2 = application.hasModule("MultiCurrency2");
        // With the MultiCurrency2 module, the container's money fields take their currency from
        // the project of the linked offer.
        if (multiCurrency2 == true) {
            container.setProperty("CurrencySource", new Value("Offer.Project.ProjectCurrency"));
        }

        // Each summary field gets SubType MONEY and Enabled "0", so it is shown for information
        // only.
        container.addValue("ProjectBudget", new Value(projectBudget), false);
        container.setProperty("ProjectBudget", "SubType", new Value("MONEY"));
        container.setProperty("ProjectBudget", "Enabled", new Value("0"));

        // The listener follows this Offer link to find the offer again; the copied Project value
        // is followed there to total job times for ResourceItem lines.
        container.addValue("Offer", new Value(offerHeader.createDocumentLink()), false);
        // copy Project from Offer
        container.addValue("Project", offerHeader.getValue("Project"), false);

        container.addValue("BillingSum", new Value(toBeBilledSum), false);
        container.setProperty("BillingSum", "SubType", new Value("MONEY"));
        container.setProperty("BillingSum", "Enabled", new Value("0"));

        container.addValue("OfferAmount", new Value(offerAmount), false);
        container.setProperty("OfferAmount", "SubType", new Value("MONEY"));
        container.setProperty("OfferAmount", "Enabled", new Value("0"));

        // The remaining amount is measured against the project fix price, not the offer amount.
        // Example: a budget of 1000 and a billing sum of 170.25 give 829.75.
        container.addValue("RemainingSum", new Value(projectBudget - toBeBilledSum), false);
        container.setProperty("RemainingSum", "SubType", new Value("MONEY"));
        container.setProperty("RemainingSum", "Enabled", new Value("0"));


        infoFields = new ArrayList<String>();
        infoFields.add("Offer");
        infoFields.add("Project");
        infoFields.add("ProjectBudget");
        infoFields.add("BillingSum");
        infoFields.add("OfferAmount");
        infoFields.add("RemainingSum");

        for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {

            String type = types[typeIndex];

            if (includeablesForType.containsKey(type)) {

                // Reads the offer property named like ColumnConfig_IncludeJobs. Only when it is
                // present are a column layout and an AllowedDocumentType recorded for the list.
                // The Include handler skips lists without AllowedDocumentType.
                Value columnConfig = offerHeader.getProperty("ColumnConfig_Include" + type + "s");
                if (columnConfig != null) {
                    listProperties.put("AllowedDocumentType_" + type + "s", new Value(type));
                    listProperties.put("ColumnConfig_" + type + "s", columnConfig);
                }

                CollectionDocument includeables = includeablesForType.get(type);

                String fieldName = type + "s";
                // The field name is the type plus "s" (for example Jobs or ResourceItems),
                // matching the key suffix used in listProperties.
                container.addValue(fieldName, new Value(includeables.getCollection()), false);

                // Under gui5 the list spans the full width and is forced read-only, so rows can
                // only be selected, not edited.
                if (application.gui5() == true) {
                    container.setProperty(fieldName, "FullWidth", true);
                    container.setProperty(fieldName, FieldProperty.ForceReadOnlyList, true);
                }
            }
        }

        show(application, container, listProperties, select, new Gui5Ref("OfferAllIncludeablesDialog", offerHeader));
    }


    /**
     * Turns every container field that is not an info field into an include list, then opens the
     * view. listFieldProperties maps names such as ColumnConfig_Jobs and AllowedDocumentType_Jobs
     * to values; when it is null, no list gets a column layout or an allowed type.
     */
    public static void show(final Application application, Document selection, Map listFieldProperties, boolean select,
            Gui5Ref ref) {


        HashSet<String> ravDefinitions = new HashSet<String>();
        for (int fieldIndex = 0; fieldIndex < selection.size(); fieldIndex++) {

            String fieldName = selection.getName(fieldIndex);

            // infoFields must have been filled by the offer-based show before this runs.
            if (!infoFields.contains(fieldName)) {

                // Each list gets its own Include action command. Quick search, find, paste, cut
                // and new are switched off, and only the list tag stays on.
                selection.setProperty(fieldName, "Action_Include" + fieldName, new Value("actionEvent:Include" + fieldName));
                selection.setProperty(fieldName, "ShowQuickSearch", new Value(false));
                selection.setProperty(fieldName, "ShowListTag", new Value(true));
                selection.setProperty(fieldName, "ShowFind", new Value(false));
                selection.setProperty(fieldName, "ShowPaste", new Value(false));
                selection.setProperty(fieldName, "ShowCut", new Value(false));
                selection.setProperty(fieldName, "ShowNew", new Value(false));

                // Collects one SHOW_LIST_<field> definition per list; these are handed to
                // RapidView below when the layout is installed.
                ravDefinitions.add("SHOW_LIST_" + fieldName);

                if (listFieldProperties != null) {
                    // Scans every property for each field and applies only the two whose names end
                    // with this field's name. An AllowedDocumentType value of "Resource" is stored
                    // as "ResourceItem".
                    Iterator i = listFieldProperties.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry entry = (Map.Entry) i.next();
                        String propertyName = (String) entry.getKey();
                        Value propertyValue = (Value) entry.getValue();

                        if (propertyName.equals("ColumnConfig_" + fieldName)) {
                            selection.setProperty(fieldName, "ColumnConfig", propertyValue);
                        }

                        if (propertyName.equals("AllowedDocumentType_" + fieldName)) {
                            if (propertyValue.stringValue().equals("Resource")) {
                                propertyValue = new Value("ResourceItem");
                            }
                            selection.setProperty(fieldName, "AllowedDocumentType", propertyValue);
                        }
                    }
                }

                // When select is true every row of each list is marked selected, which is how
                // SelectAll reopens the dialog with everything chosen.
                if (select) {
                    ValueList vl = selection.collectionValue(fieldName);

                    vl.selectAll(true);
                }
            }
        }

        final View view = new View(application);
        view.setDocument(selection);
        view.setRef(ref);

        // A layout file that cannot be read is only logged; the view is still shown with its
        // document.
        try {

            RapidView rapidView = new RapidView(application, Fullname.fullname("config/views/CombinedSelectAndIncludeOffer.rav"), ravDefinitions);
            rapidView.install(view);
        } catch (IOException ex) {
            application.log(ex);
        }

        application.show(view);

        // The listener is attached after the view is shown. It rebuilds its state from the event's
        // view and the container's Offer and Project links, not from the locals above.
        view.setActionListener(new ExtendedActionListener() {
            public void actionPerformed(ActionEvent e) throws Exception {

                Set<Value> warnedJobsSet = new HashSet<Value>();

                View view = (View) e.getSource();
                Document containerDocument = view.getDocument();
                Application application = containerDocument.getApplication();
                Projectile projectile = application.getComponentOfType(Projectile.class);

                final Document offerDocument = containerDocument.followLink("Offer", false);
                final Document project = containerDocument.followLink("Project", false);

                // Include: for each list whose AllowedDocumentType is a key of positionTypMap,
                // every selected row becomes a new saved OfferLine whose link is appended to
                // OfferLines. Rows already used as a line Source are skipped. The view then closes
                // unless errorMsg holds messages.
                if (e.getActionCommand().equals("Include")) {

                    StringList errorMsg = new StringList("\n");

                    for (int fieldIndex = 0; fieldIndex < containerDocument.size(); fieldIndex++) {

                        String fieldName = containerDocument.getName(fieldIndex);

                        if (!infoFields.contains(fieldName)) {

                            Value type = containerDocument.getProperty(fieldName, "AllowedDocumentType");

                            if (type != null && positionTypMap.containsKey(type.stringValue())) {

                                ValueList includeables = containerDocument.collectionValue(fieldName);

                                for (int includeIndex = 0; includeIndex < includeables.size(); includeIndex++) {

                                    if (includeables.isSelected(includeIndex)) {

                                        Value selectedValue = includeables.get(includeIndex);

                                        // A row whose document is already the Source of a line of
                                        // the offer at this moment is skipped.
                                        if (!checkExistingLines(selectedValue, offerDocument, errorMsg, warnedJobsSet)) {
                                            byte positionType = positionTypMap.get(type.stringValue() ).byteValue();

                                            // Sources other than ResourceItem use the constructor
                                            // taking the position type and the Projectile
                                            // component's computation cache.
                                            Document sourceDoc = application.getDocument(selectedValue.documentLinkValue());

                                            if (!sourceDoc.getType().equals("ResourceItem")) {
                                                OfferLine newLine = new OfferLine(offerDocument, sourceDoc, positionType, projectile.getComputationCache());

                                                newLine.getDocument().save(true);

                                                offerDocument.collectionValue("OfferLines").add(new Value(newLine.getDocument().createDocumentLink()));
                                            } else {

                                                // Sum of the estimated job times per resource
                                                Map resourceMap = new HashMap();

                                                // Example: two project jobs linked to resource R
                                                // with EstimatedTime 3 and 5 give R → 8.0. Without a
                                                // project the map stays empty and the line is built
                                                // from the resource alone.
                                                if (project != null) {
                                                    Project projectUtil = new Project(project);

                                                    CollectionDocument jobs = projectUtil.getJobs(true, true);
                                                    for (int j = 0; j < jobs.getDocumentCount(); j++) {

                                                        Document job = jobs.getDocument(j);

                                                        if (job.hasValue("ResourceItem") && !job.getValue("ResourceItem").isNull()) {

                                                            DocumentLink resourceLink = job.documentLinkValue("ResourceItem");
                                                            double estimatedTime = job.doubleValue("EstimatedTime");

                                                            if (resourceMap.containsKey(resourceLink)) {

                                                                double estimatedSum = ((Double) resourceMap.get(resourceLink)).doubleValue();

                                                                estimatedSum += estimatedTime;

                                                                resourceMap.put(resourceLink, new Double(estimatedSum));
                                                            } else {

                                                                resourceMap.put(resourceLink, new Double(estimatedTime));
                                                            }
                                                        }
                                                    }
                                                }

                                                OfferLine newLine = new OfferLine(offerDocument, sourceDoc, resourceMap );

                                                newLine.getDocument().save(true);

                                                offerDocument.collectionValue("OfferLines").add(new Value(newLine.getDocument().createDocumentLink()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }


                    // After all lines are added, project surcharges are applied to the offer. The
                    // offer is then reloaded and shown, the dialog is shown again, and the offer
                    // is saved.
                    ProjectProfitFields.addProjectSurchargesOffer(offerDocument);

                    offerDocument.reload();

                    application.show(offerDocument);
                    application.show(view);

                    offerDocument.save(true);

                    // If errorMsg holds messages they are shown in a dialog and the view stays
                    // open; otherwise the view closes.
                    if (errorMsg.size() > 0) {
                        view.showDialog(new ViewDialog( (byte)1,
                                                        errorMsg.toString(),
                                                        ""));
                    } else {
                        application.close(view);
                    }

                } else if (e.getActionCommand().equals("SelectAll")) {

                    // SelectAll and Refresh both close this view and build a fresh dialog from the
                    // offer, so candidates are filtered again against the current lines. SelectAll
                    // additionally preselects every row.
                    application.close(view);

                    OfferAllIncludeablesDialog.show(application, view, offerDocument, true);
                } else if (e.getActionCommand().equals("Refresh")) {

                    application.close(view);

                    OfferAllIncludeablesDialog.show(application, view, offerDocument, false);
                }
            }
        });
    }


    /**
     * Returns true when any line in the header's OfferLines has a Source equal to sourceLink under
     * Value.compareTo. Every line is checked even after a match. A line that fails to load is
     * passed to handleException and counts as no match.
     */
    public static boolean checkExistingLines(Value sourceLink, Document headerDocument, StringList errorMsg, Set<Value> warnedJobsSet) {

        boolean doesExist = false;

        Application application = headerDocument.getApplication();

        ValueList lines = headerDocument.collectionValue("OfferLines");

        Set<Value> includedJobsSet = new HashSet<Value>();

        if (sourceLink.documentLinkValue().getType().equals("Job")) {
            includedJobsSet.add(sourceLink);
        }

        for (int positionIndex = 0; positionIndex < lines.size(); positionIndex++) {

            DocumentLink oldLineLink = lines.get(positionIndex).documentLinkValue();
            // Access control is switched off on each line link before the line is loaded.
            oldLineLink.setAccessControl(false);
            try {
                Document oldLine = application.getDocument(oldLineLink);

                Value oldSource = oldLine.getValue("Source");

                if (sourceLink.compareTo((byte) 0, oldSource)) {
                    doesExist = true;
                }
            } catch (Exception ex) {
                application.handleException(ex);
            }
        }

        return doesExist;
    }

    /**
     * Returns a new collection holding the documents of addDocuments that are not the Source of
     * any line in OfferLines; with no lines, every candidate is kept. Each line is reloaded for
     * every candidate, so the cost grows with candidates times lines. Lines that fail to load go
     * to handleException and do not count as matches.
     */
    public static CollectionDocument filterExistingLines(Document headerDocument, CollectionDocument addDocuments) {

        Application application = headerDocument.getApplication();

        CollectionDocument temp = new CollectionDocument(application);

        ValueList lines = headerDocument.collectionValue("OfferLines");

        for (int addIndex = 0; addIndex < addDocuments.getDocumentCount(); addIndex++) {

            Document addDoc = addDocuments.getDocument(addIndex);

            Value newSource = new Value(addDoc.createDocumentLink());

            boolean alreadyExists = false;

            for (int positionIndex = 0; positionIndex < lines.size(); positionIndex++) {

                DocumentLink oldLineLink = lines.get(positionIndex).documentLinkValue();
                oldLineLink.setAccessControl(false);
                try {
                    Document oldLine = application.getDocument(oldLineLink);

                    Value oldSource = oldLine.getValue("Source");

                    // The comparison runs from the old source to the new link, the reverse
                    // direction of checkExistingLines.
                    if (oldSource.compareTo((byte) 0, newSource)) {
                        alreadyExists = true;
                    }
                } catch (Exception ex) {
                    application.handleException(ex);
                }
            }

            if (alreadyExists == false) {
                temp.addDocument(addDoc, (byte) 1);
            }
        }

        return temp;
    }


    /**
     * Adds the type's sum field across cd, rounding each value to two decimals first, so the
     * result is a sum of rounded amounts. Documents without the field, and types without an entry,
     * contribute 0. Example: 10.004 and 5.004 add as 10.00 + 5.00 = 15.00.
     */
    private static double getSum(CollectionDocument cd, String type, Map sumFieldMap) {

        double sum = 0;

        for (int i = 0; i < cd.getDocumentCount(); i++) {

            Document doc = cd.getDocument(i);

            if (sumFieldMap.containsKey(type)) {

                String sumField = (String) sumFieldMap.get(type);

                if (doc.hasValue(sumField)) {

                    sum += Value.round(doc.doubleValue(sumField), 2);
                }
            }
        }
        return sum;
    }
}
