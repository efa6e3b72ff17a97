/*
 * Builds an editable table with one row per budget that has an item, and turns the quantities
 * entered there into item sheets. The constructor has install fill the budget lookup map and the
 * view data, then attaches the listener and runs recalculate once, so prices and totals are shown
 * before the first display. Row fields carry a numeric suffix from 0 to maxIndex minus one, and
 * both recalculate and the Apply handler walk that same range, so install must have set maxIndex
 * before either runs. Recalculate prices each row from its item, or from a matching budget found
 * through itemBudgetProjectMap. Apply saves an item sheet for each row with a positive number and
 * stores the item's key on that row's project.
 */
package de.norvovex.views.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.project.Project;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.HashMap;

/**
 * Dialog to create item sheets for the item budgets of a project and its
 * subprojects.
 *
 */
@SuppressWarnings("serial")
public class CreateItemSheetsDialog extends View {

    /**
     * Project whose budgets fill the table and whose display name goes into the caption; install
     * builds a Project helper around it on each call.
     */
    protected Document topProject;

    /**
     * Number of table rows, which is also the exclusive upper bound of every row suffix; it stays
     * 0 until install finishes, so recalculate and Apply do nothing before then.
     */
    protected int maxIndex = 0;


    /**
     * Maps a (project link, item link) pair to the first actual budget seen for that pair;
     * fillBudgetsMap writes it and recalculate only reads it.
     */
    protected HashMap<SimpleCompoundKey, Document> itemBudgetProjectMap = new HashMap<SimpleCompoundKey, Document>();


    public CreateItemSheetsDialog(Application application,
                                  Document project) throws DatastoreException {
        super(application);
        this.topProject = project;
        // The same view document is passed to recalculate below, so the values install writes are
        // the ones it reprices.
        Document data = getDocument(true);
        install();
        setActionListener();
        // Must follow install, because install sets maxIndex and fills the map that recalculate
        // reads.
        recalculate(data);
        setCaption(application.getCaption("Application", "Create item sheets for") + " "
                   + project.getDisplayName());
        redisplay();
    }

    protected void install() {
        // Clearing both the layout and the data lets install rebuild from nothing without leftover
        // rows or fields.
        clear();

        Document data = getDocument(true);
        data.clear();
        Project projectUtil = new Project(topProject);

        // Filled before any row exists, so the first recalculate already finds the override
        // budgets.
        fillBudgetsMap(projectUtil);

        try {
            int column;
            int row;
            ViewComponent component;

            //  Buttons: Recalculate, Apply
            component = createViewComponent((byte) 2,
                                            "Button_Recalculate", 2, 0, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "TopDownPlanning", "Recalculate"));
            ((ButtonComponent) component).setOnAction("actionEvent:Recalculate");

            component = createViewComponent((byte) 2,
                                            "Button_Apply", 4, 0, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption("Application",
                "Apply and close"));
            ((ButtonComponent) component).setOnAction("actionEvent:Apply");

            // Header
            data.addValue("Date", new Value(new DateTime(),
                                            Value.TYPE_DATE), false);
            component = createViewComponent((byte) 3, "Date", 0, 0, 1,
                                            1);

            // Header labels sit on row 2 and advance by two columns, giving columns 0, 2, 4 up to
            // 16, which the data fields below reuse so each value lines up under its heading.
            int rowStart = 2;
            column = 0;
            component = createViewComponent((byte) 1,
                                            "Label_Project", column, rowStart, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "Project"));
            column += 2;

            component = createViewComponent((byte) 1,
                                            "Label_Budget", column, rowStart, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "Budget"));
            column += 2;

            component = createViewComponent((byte) 1,
                                            "Label_Unit", column, rowStart, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "Unit"));
            column += 2;

            component = createViewComponent((byte) 1,
                                            "Label_EstUnits", column, rowStart, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "Estimated Units"));
            column += 2;

            component = createViewComponent((byte) 1,
                                            "Label_Amount", column, rowStart, 1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "NumberItem"));
            column += 2;
            component = createViewComponent((byte) 1,
                                            "Label_SellingPrice", column, rowStart,
                                            1, 1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "Price"));
            column += 2;
            component = createViewComponent((byte) 1,
                                            "Label_AmountTotal", column, rowStart, 1,
                                            1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "MailMerge", "TotalAmount"));
            column += 2;
            component = createViewComponent((byte) 1,
                                            "Label_PerfUnits", column, rowStart, 1,
                                            1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "Units performed"));
            column += 2;
            component = createViewComponent((byte) 1,
                                            "Label_Delta", column, rowStart, 1,
                                            1);
            ((LabelComponent) component).setCaption(application.getCaption(
                "Document", "Delta"));
            column += 2;

            // Stays false when the customization document or the key is absent, which keeps an
            // existing item fixed in its row.
            boolean enableItems = false;
            Document config = application.getComponentOfType(
                    Projectile.class).getCustomization("Projectile");
            if (config != null && config.hasValue("Paketerfassung_ErlaubeAuswahl")) {
                enableItems = config.booleanValue(
                        "Paketerfassung_ErlaubeAuswahl");
            }

            // Get subprojects
            CollectionDocument allProjects = new CollectionDocument(application,
                    false);
            allProjects.addDocument(topProject);
            allProjects.add(projectUtil.getSubprojects(true, false), false,
                            (byte) 1);
            allProjects.sort(application.getDescriptiveSorting());

            // Fill table
            int maxIndex = 0;
            // The local counter numbers the rows as they are built and is copied into the field
            // only after the loop.
            row = rowStart;
            Document budget;
            CollectionDocument budgets;
            DocumentLink item;
            int i;
            double budgetAmount;
            double amount;
            double total;
            double price;
            
            // Loads the project's actual item sheets and sorts them ascending by their Project
            // value.
            CollectionDocument itemSheets = projectUtil.getActualItemSheets(true, false);
            Sorting s = new Sorting();
            s.sort("Project", true);
            itemSheets.sort(s.getComparator(application));

            // With rowStart 2, this and the increment per budget put the first data row at 5 (2 +
            // 2 + 1), with each later budget one row lower.
            row += 2;
            budgets = projectUtil.getBudgets(true, true);
            for (i = 0; i < budgets.getDocumentCount(); i++) {
                budget = budgets.getDocument(i);
                // Budgets without an item are skipped without using an index, so the suffixes stay
                // contiguous from 0.
                if (!budget.getValue("Item").isNull()) {
                    row++;
                    column = 0;
                    item = budget.documentLinkValue("Item");
                    amount = 0;
                    budgetAmount = budget.doubleValue("Amount");
                    price = 0;
                    total = 0;
                    data.addValue("Project_" + maxIndex, // Name
                                  new Value(budget.getValue("Project")), false); // Value
                    // The project cell is display only; Apply reads this link to set the item
                    // sheet's project and to find the additional information it updates.
                    data.setProperty("Project_" + maxIndex, "Enabled",
                                     new Value(false));
                    component = createViewComponent((byte) 3,
                                                    "Project_" + maxIndex, column, row, 1, 1);
                    column += 2;
                    data.addValue("Item_" + maxIndex, // Name
                    new Value(item), // Value
                    false);
                    // A present item is locked unless selection is allowed by the customization;
                    // otherwise the field gets the "Items" query so a choice can be offered.
                    if (item != null && !enableItems) {
                        data.setProperty("Item_" + maxIndex, "Enabled",
                                         new Value(false));
                    } else {
                        data.setProperty("Item_" + maxIndex, "Query", new Value(
                                "Items"));
                    }
                    // No component is created for the item, so it is only a hidden value that
                    // recalculate and Apply read.
                    data.setProperty("Item_" + maxIndex, "Visible", new Value("0"));
                    // Holds a link to this row's own budget; recalculate may replace it with the
                    // budget found in the map for the same project and item.
                    data.addValue("Budget_" + maxIndex, // Name
                    new Value(budget.createDocumentLink()), // Value
                    false);
                    data.setProperty("Budget_" + maxIndex, "Enabled",
                                     new Value(false));
                    component = createViewComponent((byte) 3,
                                                    "Budget_" + maxIndex, column, row, 1, 1);
                    column += 2;
                    data.addValue("Unit_" + maxIndex, // Name
                    new Value(budget.getValue("Unit")), // Value
                    false);
                    data.setProperty("Unit_" + maxIndex, "Enabled", new Value(false));
                    data.setProperty("Unit_" + maxIndex, "Collection",
                                     new Value("Unit"));
                    data.setProperty("Unit_" + maxIndex, "CaptionsCategory",
                                     new Value("Value.Unit"));
                    component = createViewComponent((byte) 3,
                                                    "Unit_" + maxIndex, column, row, 1, 1);
                    column += 2;
                    data.addValue("EstUnits_" + maxIndex, // Name
                    budget.getValue("Amount"), // Value
                    false);
                    data.setProperty("EstUnits_" + maxIndex, "Enabled",
                                     new Value(false));
                    component = createViewComponent((byte) 3,
                                                    "EstUnits_" + maxIndex, column, row, 1, 1);
                    ((FieldComponent) component).setTextColumns(8);
                    column += 2;
                    // The number starts at 0 and is the only cell in the row left enabled; Apply
                    // skips the row unless a value above 0 is entered.
                    data.addValue("Number_" + maxIndex, // Name
                                  new Value(amount), false);
                    component = createViewComponent((byte) 3,
                                                    "Number_" + maxIndex, column, row, 1, 1);
                    ((FieldComponent) component).setTextColumns(8);
                    column += 2;
                    // Price and total start at 0 here and get their real values from recalculate.
                    data.addValue("SellingPrice_" + maxIndex, // Name
                                  new Value(price), false);
                    data.setProperty("SellingPrice_" + maxIndex, "Enabled",
                                     new Value(false));
                    component = createViewComponent((byte) 3,
                            "SellingPrice_" + maxIndex, column, row,
                            1, 1);
                    ((FieldComponent) component).setTextColumns(8);
                    column += 2;
                    data.addValue("AmountTotal_" + maxIndex, // Name
                                  new Value(total), false);
                    data.setProperty("AmountTotal_" + maxIndex, "Enabled",
                                     new Value(false));
                    component = createViewComponent((byte) 3,
                            "AmountTotal_" + maxIndex, column, row,
                            1, 1);
                    ((FieldComponent) component).setTextColumns(8);
                    column += 2;
                    
                    // Ermitteln wieviele Einheiten davon geleistet wurden
                    budget.recalculateFigure("NumberTrackedItem",
                                             new FigureAgeDefinition(0.0), false, true, true);
                    double trackedItems = budget.doubleValue("NumberTrackedItem");
                    data.addValue("PerfUnits_" + maxIndex, // Name
                                  new Value(trackedItems), false);
                    data.setProperty("PerfUnits_" + maxIndex, "Enabled",
                                     new Value(false));
                    component = createViewComponent((byte) 3,
                                                    "PerfUnits_" + maxIndex, column, row, 1,
                                                    1);
                    ((FieldComponent) component).setTextColumns(8);
                    column += 2;
                    
                    // Ermitteln der Differenz zum ursprünglichen Budget
                    data.addValue("Delta_" + maxIndex, // Name
                                  new Value(budgetAmount - trackedItems), false);
                    data.setProperty("Delta_" + maxIndex, "Enabled",
                                     new Value(false));
                    component = createViewComponent((byte) 3,
                                                    "Delta_" + maxIndex, column, row, 1, 1);
                    ((FieldComponent) component).setTextColumns(8);
                    column += 2;
                    maxIndex++;
                }
            }

            // Only reached when every row was built; after a DuplicateValueException the field
            // keeps its earlier value.
            this.maxIndex = maxIndex;
        } catch (DuplicateValueException ex) {
            // The exception stops building further rows and is logged, so the dialog still opens
            // with the rows added so far.
            application.log(ex);
        }
    }

    /**
     * Action listener for the apply, recalculate and close actions
     */
    protected void setActionListener() {
        // Handles Apply, Recalculate and Close; any other command does nothing.
        setActionListener(new ExtendedActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) throws Exception {
                Projectile projectile = application.getComponentOfType(
                        Projectile.class);
                View view = (View) e.getSource();
                // The data is taken from the view that fired the event, the same document install
                // filled.
                Document Data = view.getDocument();

                if (e.getActionCommand().equals("Apply")) {
                    // This cost is used for each sheet unless a row's budget supplies its own
                    // Cost, which then replaces it.
                    DocumentLink cost = CostManager.getInstance().getProjectCost(
                            application);
                    for (int i = 0; i < maxIndex; i++) {
                        // A row is saved only when it has a non-null item and a number above 0;
                        // for example a number of 0 or -2 leaves that row untouched.
                        if (Data.hasValue("Item_" + i) &&
                            !Data.getValue("Item_" + i).isNull() &&
                            !Data.getValue("Number_" + i).isNull() &&
                            !(Data.doubleValue("Number_" + i) <= 0)) {
                            double n = Data.doubleValue("Number_" + i);
                            DocumentLink subLink = Data.documentLinkValue(
                                    "Project_" + i);
                            Document is = null;
                            if (Data.hasValue("Budget_" + i) && !Data.getValue(
                                    "Budget_" + i).isNull()) {
                                // Loading the linked budget lets its Cost value be used for the
                                // sheet being built.
                                Document budget = Data.followLink("Budget_" + i);
                                if (budget != null) {
                                    cost = budget.documentLinkValue("Cost");
                                }
                            }
                            is = application.createDocument("ItemSheet");
                            is.setValue("Item", Data.getValue("Item_" + i));
                            is.setValue("Employee", new Value(new DocumentLink(
                                    projectile.getUser())));
                            is.setValue("Project", subLink);
                            is.setValue("Date", Data.getValue("Date"));
                            is.setValue("Cost", cost);
                            is.setValue("Number", n);
                            // NumberPerformed is written only when the new document already has
                            // that value.
                            if (is.hasValue("NumberPerformed")) {
                                is.setValue("NumberPerformed", n);
                            }
                            is.setValue("SellingPrice",
                                        Data.getValue("SellingPrice_" + i));
                            is.setValue("AmountTotal",
                                        Data.getValue("AmountTotal_" + i));
                            // The sheet is saved before the project's additional information is
                            // changed.
                            is.save(true);

                            subLink.setAccessControl(false);
                            // Loads the additional information of the row's project, passing true
                            // to getAdditionalInformation.
                            Document addInfo =
                                    application.getDocument(subLink).
                                    getAdditionalInformation(true);

                            try {
                                String key;
                                // The item's first key is stored in Text10, the same value getItem
                                // later reads as an item name; a DataNotFoundException is only
                                // logged, and the additional information is saved either way.
                                key = Links.getFirstKey(application,
                                                        Data.documentLinkValue(
                                        "Item_" + i));
                                addInfo.setValue("Text10", key);
                            } catch (DataNotFoundException ex) {
                                application.log(ex);
                            }
                            addInfo.save(true);
                        }
                    }

                    // Closes only after every row is processed; an exception thrown while saving
                    // ends the handler before this line and the view stays open.
                    application.close((View) e.getSource());
                } else if (e.getActionCommand().equals("Recalculate")) {
                    // Reprices every row from the current item and number values without saving
                    // anything.
                    recalculate(Data);
                } else if (e.getActionCommand().equals("Close")) {
                    application.close((View) e.getSource());
                }
            }
        });
    }

    /**
     * Reads Text10 from the subproject's additional information and queries Item documents on
     * their Item value with that text, returning the first match's link; null comes back when
     * there is no additional information or no match.
     */
    protected DocumentLink getItem(Document subProject) {
        Document addInfo = subProject.getAdditionalInformation(false);
        if (addInfo != null) {
            String itemName = addInfo.stringValue("Text10");
            Query itemQuery = new Query();
            itemQuery.setDocumentType("Item");
            itemQuery.addQueryExpression(new QueryExpression("Item",
                    (byte) 0, new Value(itemName)));
            CollectionDocument items = application.performQuery(itemQuery);
            if (items.getDocumentCount() == 0) {
                // no matching item was found
                return null;
            }
            return items.getDocumentLink(0);
        }
        return null;
    }

    /**
     * Recalculates the prices.
     *
     * @param Data the dialog data
     */
    protected void recalculate(Document Data)
            throws com.cyteto.v20.datastore.DatastoreException {
        // Rows are matched by suffix from 0 to maxIndex minus one, the same numbering install
        // used.
        for (int i = 0; i < maxIndex; i++) {
            if (Data.hasValue("Item_" + i)) {
                DocumentLink projectLink = Data.documentLinkValue("Project_" + i);
                DocumentLink itemLink = Data.documentLinkValue("Item_" + i);

                // The item's own selling price is the default, and a budget found for the same
                // project and item overrides it when that budget's price is set.
                if (itemLink != null) {
                    // Preis ermitteln
                    itemLink.setAccessControl(false);
                    // If loading the item throws AccessException, the row keeps its previous price
                    // and total.
                    try {
                        Document item = application.getDocument(itemLink);
                        double sellingPrice = item.doubleValue("SellingPrice");

                        SimpleCompoundKey sck;
                        sck = new SimpleCompoundKey(projectLink, itemLink);
                        // The key pairs the row's project with its item; a hit also points the
                        // row's Budget cell at the mapped budget.
                        if (itemBudgetProjectMap.containsKey(sck)) {
                            Document budget = itemBudgetProjectMap.get(sck);
                            if (budget != null) {
                                Data.setValue("Budget_" + i,
                                              budget.createDocumentLink());

                                if (budget.hasValue("SellingPrice") &&
                                    !budget.getValue("SellingPrice").isNull()) {
                                    sellingPrice = budget.doubleValue(
                                            "SellingPrice");
                                }
                            }
                        }

                        // Total is price times number; an item price of 12.5 and a number of 4
                        // give 50.
                        Data.setValue("SellingPrice_" + i, sellingPrice);
                        Data.setValue("AmountTotal_" + i,
                                      sellingPrice * Data.doubleValue("Number_" + i));
                    } catch (AccessException ex) {

                    }
                } else {
                    // A row without an item gets empty double values for price and total, not
                    // zero.
                    Data.setValue("SellingPrice_" + i, new Value(Value.TYPE_DOUBLE));
                    Data.setValue("AmountTotal_" + i, new Value(Value.TYPE_DOUBLE));
                }
            }
        }
    }

    /**
     * Only budgets with an item are entered, and for a repeated project and item pair the first
     * budget found is kept; entries from earlier calls stay in the map.
     */
    private void fillBudgetsMap(Project projectUtil) {
        CollectionDocument budgets = projectUtil.getActualBudgets(true, false);
        for (int b = 0; b < budgets.getDocumentCount(); b++) {
            Document budget = budgets.getDocument(b);
            if (!budget.getValue("Item").isNull()) {
                DocumentLink proLink = budget.documentLinkValue("Project");
                DocumentLink itemLink = budget.documentLinkValue("Item");
                SimpleCompoundKey sck = new SimpleCompoundKey(proLink, itemLink);
                if (!itemBudgetProjectMap.containsKey(sck)) {
                    itemBudgetProjectMap.put(sck, budget);
                }
            }
        }
    }
}
