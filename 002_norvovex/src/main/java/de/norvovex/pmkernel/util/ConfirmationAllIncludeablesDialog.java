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
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.StringList;

import de.norvovex.project.ConfirmationHeader;
import de.norvovex.project.ConfirmationLine;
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

/**
 * works with CombinedSelectAndIncludeConf.rav
 *
 * Displays the Jobs, Budgets and Contracts found for the confirmation header
 * document which are not included yet as confirmation lines. Shows the project
 * budget, the billing sum of the listed documents, the confirmation amount and
 * the remaining sum. Selected documents are added as confirmation lines.
 *
 * Additional there are two more options - SelectAll to show the dialog again
 * with all entries selected and Refresh which rebuilds the dialog without a
 * selection.
 */
public class ConfirmationAllIncludeablesDialog {

    public final static String JOB = "Job";
    public final static String BUDGET = "Budget";
    public final static String ITEM = "Item";
    public final static String CONTRACT = "Contract";
    /**
     * Static state shared between both show methods and the action listener. Every call of the
     * first show rebuilds it, so the listener sees the maps of the most recent dialog.
     */
    public static Map<String, Byte> positionTypMap;
    // fields of the dialog document which only show information and are no include lists
    public static List<String> infoFields;

    /**
     * Generate Include Dialog
     *
     * @param application
     * @param view View of the user
     * @param confirmationHeader for this confirmation
     * @param select if all entries are to be selected or not
     */
    public static void show(Application application, View view, Document confirmationHeader, boolean select) {
        // Stays 0 when the confirmation has no project or the lookup throws. The dialog is still
        // built and RemainingSum then equals minus the billing sum.
        double projectBudget = 0.0;

        Document project = null;
        try {
            project = confirmationHeader.followLink("Project", false);
            if (project != null) {
                projectBudget = Project.getProjectFixPrice(project);
            }
        } catch (Exception ex) {
            application.log(ex);
        }

        //--------------------------
        // 1. Find Jobs, Budgets, Items and Contracts which may be added to the confirmation
        //--------------------------
        CollectionDocument allJobs = ConfirmationHeader.findJobs(confirmationHeader, application);
        CollectionDocument allBudgets = ConfirmationHeader.findBudgets(confirmationHeader, application);
        CollectionDocument allItems = ConfirmationHeader.findItems(application);
        CollectionDocument allContracts = ConfirmationHeader.findContracts(confirmationHeader, application);

        //--------------------------
        // 2. Remove all which are already included in the confirmation
        //--------------------------
        CollectionDocument jobs = filterExistingLines(confirmationHeader, allJobs);
        CollectionDocument budgets = filterExistingLines(confirmationHeader, allBudgets);
        CollectionDocument items = filterExistingLines(confirmationHeader, allItems);
        CollectionDocument contracts = filterExistingLines(confirmationHeader, allContracts);

        //--------------------------
        // 3. Prepare data model and set up menu
        //--------------------------
        // but only if the list of documents to select from is not empty
        Map<String, CollectionDocument> includeablesForType = new HashMap<String, CollectionDocument>();

        // Field summed per type for BillingSum. Contracts use the same field as Jobs. A type
        // without an entry here adds nothing to the sum.
        Map<String, String> sumFieldMap = new HashMap<String, String>();
        sumFieldMap.put(JOB, "CurrentAssessableCost");
        sumFieldMap.put(BUDGET, "BudgetExtern");
        sumFieldMap.put(ITEM, "AmountTotal");
        sumFieldMap.put(CONTRACT, "CurrentAssessableCost");

        // Shown for information only. It does not enter the remaining-sum calculation below.
        double confAmount = confirmationHeader.doubleValue("Amount");
        double toBeBilledSum = 0;
        if (jobs.getDocumentCount() > 0) {
            includeablesForType.put(JOB, jobs);
            toBeBilledSum += getSum(jobs, JOB, sumFieldMap);
        }

        if (budgets.getDocumentCount() > 0) {
            includeablesForType.put(BUDGET, budgets);
            toBeBilledSum += getSum(budgets, BUDGET, sumFieldMap);
        }

        if (items.getDocumentCount() > 0) {
        }

        if (contracts.getDocumentCount() > 0) {
            includeablesForType.put(CONTRACT, contracts);
            toBeBilledSum += getSum(contracts, CONTRACT, sumFieldMap);
        }

        // Order of this array is the order in which the list fields are added to the dialog
        // document.
        String[] types = new String[]{JOB, BUDGET, ITEM, CONTRACT};

        // position type of the confirmation line for each include type
        positionTypMap = new HashMap<String, Byte>();
        // These byte codes are handed to ConfirmationLine as the position type of the new line.
        // The listener looks them up by the AllowedDocumentType string, so the keys must equal the
        // type names.
        positionTypMap.put(JOB, new Byte((byte) 0));
        positionTypMap.put(BUDGET, new Byte((byte) 1));
        positionTypMap.put(ITEM, new Byte((byte) 2));
        positionTypMap.put(CONTRACT, new Byte((byte) 3));

        Map<String, Value> listProperties = new HashMap<String, Value>();
        Document container = new Document(application);
        // With MultiCurrency2 the money fields take their currency from the project of the linked
        // confirmation.
        boolean multiCurrency2 = application.hasModule("MultiCurrency2");
        if (multiCurrency2) {
            container.setProperty("CurrencySource", new Value("Confirmation.Project.ProjectCurrency"));
        }
        container.addValue("ProjectBudget", new Value(projectBudget), false);
        container.setProperty("ProjectBudget", "SubType", new Value("MONEY"));
        container.setProperty("ProjectBudget", "Enabled", new Value("0"));
        container.addValue("Confirmation", new Value(confirmationHeader.createDocumentLink()), false);
        container.addValue("Project", confirmationHeader.getValue("Project"), false);
        container.addValue("BillingSum", new Value(toBeBilledSum), false);
        container.setProperty("BillingSum", "SubType", new Value("MONEY"));
        container.setProperty("BillingSum", "Enabled", new Value("0"));
        container.addValue("ConfAmount", new Value(confAmount), false);
        container.setProperty("ConfAmount", "SubType", new Value("MONEY"));
        container.setProperty("ConfAmount", "Enabled", new Value("0"));
        // Remaining sum is budget minus billing sum. For example, 10000.00 - 7250.50 = 2749.50.
        // The confirmation amount is not subtracted.
        container.addValue("RemainingSum", new Value(projectBudget - toBeBilledSum), false);
        container.setProperty("RemainingSum", "SubType", new Value("MONEY"));
        container.setProperty("RemainingSum", "Enabled", new Value("0"));
        // Every field not in this list is treated as an include list by the second show and by the
        // listener. A new info field must be added here, or it gets list properties and an include
        // action.
        infoFields = new ArrayList<String>();
        infoFields.add("Confirmation");
        infoFields.add("Project");
        infoFields.add("ProjectBudget");
        infoFields.add("BillingSum");
        infoFields.add("ConfAmount");
        infoFields.add("RemainingSum");

        // for all types to be included
        for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
            String type = types[typeIndex];

            // if there are documents of this type to be selected
            if (includeablesForType.containsKey(type)) {
                // AllowedDocumentType is only set when the header carries a
                // ColumnConfig_Include<Type>s property. The listener skips lists without an
                // AllowedDocumentType, so their selections are never turned into lines.
                final Value columnConfig = confirmationHeader.getProperty("ColumnConfig_Include" + type + "s");
                if (columnConfig != null) {
                    listProperties.put("AllowedDocumentType_" + type + "s", new Value(type));
                    listProperties.put("ColumnConfig_" + type + "s", columnConfig);
                }

                CollectionDocument includeables = includeablesForType.get(type);
                // The field name is type plus "s", for example "Jobs". It must match the
                // "ColumnConfig_Jobs" and "AllowedDocumentType_Jobs" keys above, the
                // "SHOW_LIST_Jobs" definition and the "IncludeJobs" action.
                String fieldName = type + "s";
                container.addValue(fieldName, new Value(includeables.getCollection()), false);
                if (application.gui5()) {
                    // Only the gui5 client gets full-width, read-only lists.
                    container.setProperty(fieldName, "FullWidth", true);
                    container.setProperty(fieldName, FieldProperty.ForceReadOnlyList, true);
                }
            }
        }

        show(application, container, listProperties, select, new Gui5Ref("ConfirmationAllIncludeablesDialog", confirmationHeader));
    }

    /**
     * Generate Include Dialog
     *
     * @param application
     * @param selection document with the info fields and the lists of documents to be included
     * @param listFieldProperties Additional properties for the list fields of the types to
     * be included
     * @param select if all entries are to be selected or not
     * @param ref reference of the view
     */
    public static void show(Application application, Document selection, Map listFieldProperties, boolean select, final Gui5Ref ref) {

//      Prepare Document and set up Rapid View
        HashSet<String> ravDefinitions = new HashSet<String>();
        // Iterate over the fields of the Include Document, these fields are the job, budget,... fields
        // and added additional data of the list fields
        for (int fieldIndex = 0; fieldIndex < selection.size(); fieldIndex++) {
            // Relies on infoFields having been filled by the first show, so this overload must not
            // run before it.
            String fieldName = selection.getName(fieldIndex);
            if (!infoFields.contains(fieldName)) {
                selection.setProperty(fieldName, "Action_Include" + fieldName, new Value("actionEvent:Include" + fieldName));
                selection.setProperty(fieldName, "ShowQuickSearch", new Value(false));
                selection.setProperty(fieldName, "ShowListTag", new Value(true));
                selection.setProperty(fieldName, "ShowFind", new Value(false));
                selection.setProperty(fieldName, "ShowPaste", new Value(false));
                selection.setProperty(fieldName, "ShowCut", new Value(false));
                selection.setProperty(fieldName, "ShowNew", new Value(false));
                ravDefinitions.add("SHOW_LIST_" + fieldName);
                if (listFieldProperties != null) {
                    for (Iterator i = listFieldProperties.entrySet().iterator(); i.hasNext();) {
                        java.util.Map.Entry entry = (java.util.Map.Entry) i.next();
                        String propertyName = (String) entry.getKey();
                        Value propertyValue = (Value) entry.getValue();
                        if (propertyName.equals("ColumnConfig_" + fieldName)) {
                            selection.setProperty(fieldName, "ColumnConfig", propertyValue);
                        }
                        if (propertyName.equals("AllowedDocumentType_" + fieldName)) {
                            // A Resource type is stored as ResourceItem on the list field.
                            if (propertyValue.stringValue().equals("Resource")) {
                                propertyValue = new Value("ResourceItem");
                            }
                            selection.setProperty(fieldName, "AllowedDocumentType", propertyValue);
                        }
                    }
                }
                // Marks every entry as selected. This is how the SelectAll command reopens the
                // dialog fully selected.
                if (select) {
                    selection.collectionValue(fieldName).selectAll(true);
                }
            }
        }

        View view = new View(application);
        view.setDocument(selection);
        view.setRef(ref);

        try {
            // If the view definition cannot be read, the error is only logged and the view is
            // still shown.
            RapidView rapidView = new RapidView(application, Fullname.fullname("config/views/CombinedSelectAndIncludeConf.rav"), ravDefinitions);
            rapidView.install(view);
        } catch (IOException ex) {
            application.log(ex);
        }

        application.show(view);

//      Prepare action listener for user interaction
        view.setActionListener(new ExtendedActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) throws Exception {
                // Created fresh for each action, so nothing carries over between clicks.
                Set<Value> warnedJobsSet = new HashSet<Value>();

                View view = (View) e.getSource();
                Document containerDocument = view.getDocument();
                Application application = containerDocument.getApplication();
                Projectile projectile = application.getComponentOfType(Projectile.class);
                Document confirmationDocument = containerDocument.followLink("Confirmation", false);

                containerDocument.followLink("Project", false);

                if (e.getActionCommand().equals("Include")) {
                    StringList errorMsg = new StringList("\n");

                    // Iterate over the fields of the main document, these fields are the job, budget,... fields
                    for (int fieldIndex = 0; fieldIndex < containerDocument.size(); fieldIndex++) {
                        String fieldName = containerDocument.getName(fieldIndex);
                        if (!infoFields.contains(fieldName)) {
                            // A field that are not info fields is a list field
                            // containing the to be added documents
                            Value type = containerDocument.getProperty(fieldName, "AllowedDocumentType");
                            // Lists whose type is unknown to positionTypMap are ignored, even when
                            // entries are selected.
                            if (type != null && positionTypMap.containsKey(type.stringValue())) {
                                ValueList includeables = containerDocument.collectionValue(fieldName);
                                for (int includeIndex = 0; includeIndex < includeables.size(); includeIndex++) {
                                    // add selected documents
                                    if (includeables.isSelected(includeIndex)) {
                                        Value selectedValue = includeables.get(includeIndex);
                                        // Checks against the header's current lines, not the state
                                        // when the dialog opened. Each new line is appended to
                                        // ConfirmationLines before the next check, so a source
                                        // selected twice in one run gets only one line.
                                        if (checkExistingLines(selectedValue, confirmationDocument, errorMsg, warnedJobsSet)) {
                                            // already included, skip
                                        } else {
                                            // Determine the position type of the line from the map
                                            byte positionType = positionTypMap.get(type.stringValue()).byteValue();
                                            Document sourceDoc = application.getDocument(selectedValue.documentLinkValue());
                                            ConfirmationLine newLine = new ConfirmationLine(confirmationDocument, sourceDoc, positionType, projectile.getComputationCache());
                                            // The line is saved before its link is added, so the
                                            // header never links an unsaved line.
                                            newLine.getDocument().save(true);
                                            confirmationDocument.collectionValue("ConfirmationLines").add(new Value(newLine.getDocument().createDocumentLink()));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Reload, show and save happen once after all selected lines are created, not
                    // per line.
                    confirmationDocument.reload();
                    application.show(confirmationDocument);
                    application.show(view);
                    confirmationDocument.save(true);
                    // show collected messages in a dialog, otherwise close the view
                    if (errorMsg.size() > 0) {
                        view.showDialog(new ViewDialog((byte) 1, errorMsg.toString(), ""));
                    } else {
                        application.close(view);
                    }

                } else if (e.getActionCommand().equals("SelectAll")) {
                    // Reopening runs the full search and filter again, so documents already
                    // included are gone from the lists. The view argument is not used by that
                    // method.
                    application.close(view);
                    ConfirmationAllIncludeablesDialog.show(application, view, confirmationDocument, true);
                } else if (e.getActionCommand().equals("Refresh")) {
                    application.close(view);
                    ConfirmationAllIncludeablesDialog.show(application, view, confirmationDocument, false);
                }
            }
        });
    }

    /**
     * Check if new Value is already used as source of a line in headerDocument
     * and return true in that case.
     *
     * @param sourceLink as new confirmation line source value
     * @param headerDocument as confirmation header document
     * @param errorMsg stringlist for messages
     * @param warnedJobsSet set of already warned jobs
     * @return true if a line with this source already exists
     */
    public static boolean checkExistingLines(Value sourceLink, Document headerDocument, StringList errorMsg, Set<Value> warnedJobsSet) {
        // Returns true if any existing line has the same Source value, compared with mode 0 of
        // Value.compareTo.
        boolean doesExist = false;
        Application application = headerDocument.getApplication();
        ValueList lines = headerDocument.collectionValue("ConfirmationLines");
        Set<Value> includedJobsSet = new HashSet<Value>();
        if (sourceLink.documentLinkValue().getType().equals("Job")) {
            includedJobsSet.add(sourceLink);
        }
        // Check if there does exist a line with the same source document
        for (int positionIndex = 0; positionIndex < lines.size(); positionIndex++) {
            DocumentLink oldLineLink = lines.get(positionIndex).documentLinkValue();
            // Access control is switched off on the link, so lines the user cannot open are still
            // compared.
            oldLineLink.setAccessControl(false);
            try {
                Document oldLine = application.getDocument(oldLineLink);
                Value oldSource = oldLine.getValue("Source");
                if (sourceLink.compareTo((byte) 0, oldSource)) {
                    doesExist = true;
                }
            } catch (Exception ex) {
                // A line that cannot be loaded is reported and treated as no match. The loop
                // continues with the next line.
                application.handleException(ex);
            }
        }
        return doesExist;
    }

    /**
     * Excludes the documents which are already the source of a line in the
     * confirmation header document.
     *
     * @param headerDocument confirmation header document with the existing lines
     * @param addDocuments documents which may be added
     * @return reduced selection (only not existing added ones)
     */
    public static CollectionDocument filterExistingLines(Document headerDocument, CollectionDocument addDocuments) {
        // The result is a new collection. Candidates keep their order, and the input is not
        // changed.
        Application application = headerDocument.getApplication();
        CollectionDocument temp = new CollectionDocument(application);
        ValueList lines = headerDocument.collectionValue("ConfirmationLines");
        // Every existing line is loaded once per candidate. The cost grows with candidates times
        // lines.
        for (int add = 0; add < addDocuments.getDocumentCount(); add++) {
            Document addDoc = addDocuments.getDocument(add);
            Value newSource = new Value(addDoc.createDocumentLink());
            boolean alreadyExists = false;
            for (int positionIndex = 0; positionIndex < lines.size(); positionIndex++) {
                DocumentLink oldLineLink = lines.get(positionIndex).documentLinkValue();
                // Same as in checkExistingLines: lines are loaded without access control so no
                // existing source is missed.
                oldLineLink.setAccessControl(false);
                try {
                    Document oldLine = application.getDocument(oldLineLink);
                    Value oldSource = oldLine.getValue("Source");
                    // A candidate stays excluded once any line matches. Failed loads do not
                    // exclude it.
                    if (oldSource.compareTo((byte) 0, newSource)) {
                        alreadyExists = true;
                    }
                } catch (Exception ex) {
                    application.handleException(ex);
                }
            }
            if (!alreadyExists) {
                temp.addDocument(addDoc, (byte) 1);
            }
        }
        return temp;
    }

    /**
     * Sums the type's field over all documents. Documents without the field are skipped, and an
     * empty collection gives 0.
     */
    static private double getSum(CollectionDocument cd, String type, Map sumFieldMap) {
        double sum = 0;
        for (int i = 0; i < cd.getDocumentCount(); i++) {
            Document doc = cd.getDocument(i);

            if (sumFieldMap.containsKey(type)) {
                String sumField = (String) sumFieldMap.get(type);
                if (doc.hasValue(sumField)) {
                    // Each value is rounded to two decimals before adding. For example, 12.344 +
                    // 3.331 becomes 12.34 + 3.33 = 15.67.
                    sum += Value.round(doc.doubleValue(sumField), 2);
                }
            }
        }
        return sum;
    }
}
