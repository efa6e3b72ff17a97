/*
 * Keeps the amount, description and remaining hours of a receipt-of-goods line in step with its
 * inputs. The onConfirm handlers fill AmountInternal in one of three ways: as a PercentCompleted
 * share of a budget's BudgetIntern, as a copy of the entered Amount, or as an item's purchase
 * price times NumberItemDbl. The item path is skipped whenever a Budget is set. When the view
 * opens, the ForeignInvoiceLine field is pointed at a per-supplier collection of the project's
 * invoice lines. RemainingHours is recomputed from the order line and the sibling lines after
 * creation and after toolbar actions, and each time a redisplay follows.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.modules.receiptOfGoods.ReceiptOfGoodsModule;
import de.norvovex.project.Item;
import de.norvovex.project.Project;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public class FrontendListener_ReceiptOfGoodsLine extends DefaultTemplateActionListener {

    /**
     * Defaults PercentCompleted to 100 when it is empty. With a Budget set, it writes that share
     * of the budget's BudgetIntern to AmountInternal; for example, 40 percent of 2500 gives 1000.
     */
    public void onConfirm_Budget(ActionEvent actionEvent, View aView) {
        Application app = aView.getApplication();
        Document doc = aView.getDocument();
        Document budgetDoc = null;

        double percentCompleted = 100;

        if (doc.getValue("PercentCompleted").isNull()) {
            doc.setValue("PercentCompleted", new Value(percentCompleted));
        } else {
            percentCompleted = doc.doubleValue("PercentCompleted");
        }

        if (!doc.getValue("Budget").isNull()) {
            DocumentLink budgetLink = doc.documentLinkValue("Budget");
            budgetLink.setAccessControl(false);
            try {
                budgetDoc = app.getDocument(budgetLink);
            } catch (DatastoreException e) {
                app.handleException(e);
            } catch (AccessException e) {
                app.handleException(e);
            }

            doc.setValue("AmountInternal", percentCompleted / 100.0d * budgetDoc.doubleValue("BudgetIntern"));
            String desc = budgetDoc.stringValue("Description");
            // The line's Description is only overwritten when the budget has a non-empty one.
            if (!StringUtils.isEmpty(desc)) {
                doc.setValue("Description", budgetDoc.stringValue("Description"));
            }
        }
    }

    /**
     * Copies Amount into AmountInternal unchanged, with no conversion or percentage applied.
     */
    public void onConfirm_Amount(ActionEvent actionEvent, View aView) {
        Document doc = aView.getDocument();
        doc.setValue("AmountInternal", doc.getValue("Amount"));
    }

    /**
     * Item and NumberItemDbl confirmations share one calculation.
     */
    public void onConfirm_Item(ActionEvent actionEvent, View aView) throws Exception {
        onConfirm_NumberItem(actionEvent, aView);
    }

    /**
     * Acts only when no Budget is linked, so a budget-based AmountInternal is never replaced by an
     * item price; NumberItemDbl defaults to 1 when empty.
     */
    public void onConfirm_NumberItem(ActionEvent actionEvent, View aView) throws Exception {
        Application app = aView.getApplication();
        Document doc = aView.getDocument();

        Document item = null;
        double numberItem = 1;
        if (doc.getValue("Budget").isNull()) {
            if (doc.getValue("NumberItemDbl").isNull()) {
                doc.setValue("NumberItemDbl", new Value(numberItem));
            } else {
                numberItem = doc.doubleValue("NumberItemDbl");
            }

            // Without an Item, nothing further changes apart from the NumberItemDbl default.
            if (!doc.getValue("Item").isNull() && doc.getValue("Budget").isNull()) {

                DocumentLink itemLink = doc.documentLinkValue("Item");
                itemLink.setAccessControl(false);
                try {
                    item = app.getDocument(itemLink);
                } catch (DatastoreException e) {
                    app.handleException(e);
                } catch (AccessException e) {
                    app.handleException(e);
                }

                /**
                 * Price search must be according to receipt of goods date.
                 */
                DateTime lDate = app.getLocalTime().now();
                // The current local time is the fallback when the line has no ReceiptOfGoods or
                // that document has no Date.
                if (!doc.getValue("ReceiptOfGoods").isNull()) {
                    Document rog = doc.followLink("ReceiptOfGoods", false);
                    if (rog != null && !rog.getValue("Date").isNull()) {
                        lDate = rog.dateValue("Date");
                    }
                }

                // The price is looked up for the chosen date; for example, 3 units at a purchase
                // price of 12.50 give an AmountInternal of 37.5.
                Item.ItemPriceUtil ipu = Item.getItemPrice(item, lDate);

                doc.setValue("AmountInternal", numberItem * ipu.getPurchasePrice());

                String desc = item.stringValue("Description");
                if (!StringUtils.isEmpty(desc)) {
                    doc.setValue("Description", item.stringValue("Description"));
                }
            }
        }
    }

    /**
     * The invoice lines are loaded before the hours update, so one redisplay shows both.
     */
    public void afterViewCreation(ActionEvent actionEvent, View aDialog) throws Exception {
        loadForeignInvoiceLines(aDialog);
        updateRemainingHours(aDialog);
        aDialog.redisplay();
    }

    /**
     * Toolbar actions only refresh RemainingHours and leave the invoice line collection as it was
     * loaded.
     */
    public void afterToolbarAction(ActionEvent actionEvent, View aDialog) throws Exception {
        updateRemainingHours(aDialog);
        aDialog.redisplay();
    }

    /**
     * Does nothing unless the view has a ForeignInvoiceLine field and the receipt of goods has a
     * Supplier.
     */
    private void loadForeignInvoiceLines(View aView) throws Exception {
        Document rogLineDoc = aView.getDocument();
        Application app = rogLineDoc.getApplication();
        Document rogDoc = rogLineDoc.followLink("ReceiptOfGoods");
        Document projectDoc = rogLineDoc.followLink("Project");

        if (aView.get("ForeignInvoiceLine") != null) {
            if ((!rogDoc.getValue("Supplier").isNull())) {
                DocumentLink supplier = rogDoc.getValue("Supplier").documentLinkValue();
                FieldComponent fil = (FieldComponent) aView.get("ForeignInvoiceLine");
                if (supplier != null && projectDoc != null) {

                    // The name includes the supplier link's text, so each supplier gets its own
                    // named collection in the collection manager.
                    String collectionName = "ForeignInvoiceLines_Of_" + supplier.toString();

                    Project projectUtil = new Project(projectDoc);

                    // The query is cleared so the field's choices come only from the named
                    // collection.
                    fil.setQuery(null);
                    fil.setCollection(collectionName);

                    // These expressions join each invoice line to its ForeignInvoice and keep only
                    // invoices of this supplier; the project's getActualOfType applies them.
                    List queryExpressions = new ArrayList();
                    queryExpressions.add(Query.exp("ForeignInvoiceLine.Invoice", "->", "ForeignInvoice"));
                    queryExpressions.add(new QueryExpression("ForeignInvoice.Supplier", (byte) 0, new Value(supplier)));

                    CollectionDocument fils = projectUtil.getActualOfType(true, false, "ForeignInvoiceLine", new ArrayList(),
                            queryExpressions);

                    CollectionManager cm = app.getCollectionManager();
                    // Registered under the same name that was set on the field above, which is how
                    // the field gets its choices.
                    cm.setCollection(collectionName, fils.getCollection());
                } else {
                    // Without a supplier link or a project, the field is pointed at the collection
                    // named Empty, which is cleared first, and the line's ForeignInvoiceLine is
                    // reset to an empty link value.
                    CollectionManager cm = app.getCollectionManager();
                    ValueList coll = cm.getCollection("Empty");
                    coll.clear();
                    fil.setQuery(null);
                    fil.setCollection("Empty");
                    rogLineDoc.setValue("ForeignInvoiceLine", new Value(Value.TYPE_DOCUMENT_LINK));
                }
            }
        }

    }

    /**
     * Runs only when the receipt of goods module is present and the line has a non-null Job.
     */
    private void updateRemainingHours(View aView) throws DataNotFoundException, AccessException {
        Document lReceiptOfGoodsLine = aView.getDocument();
        Application app = lReceiptOfGoodsLine.getApplication();

        Value lJob = lReceiptOfGoodsLine.getValue("Job");
        if (app.hasModule(ReceiptOfGoodsModule.MODULE_NAME) && lJob != null && !lJob.isNull()) {

            Query lRemainingHoursQuery = new Query();
            lRemainingHoursQuery.setDocumentType("ReceiptOfGoodsLine");
            lRemainingHoursQuery.setAccessControl(false);

            // Selects every other line on the same OrderLine: either one on a different receipt of
            // goods, or one on the same receipt at a different Position. This keeps the current
            // line out of the sum.
            lRemainingHoursQuery.add(Query.exp("OrderLine", "=", lReceiptOfGoodsLine.getValue("OrderLine")));
            lRemainingHoursQuery.add(Query.or(Query.exp("ReceiptOfGoods", "!=", lReceiptOfGoodsLine.getValue("ReceiptOfGoods")), Query
                    .and(Query.exp("ReceiptOfGoods", "=", lReceiptOfGoodsLine.getValue("ReceiptOfGoods")), Query.exp("Position", "!=",
                            lReceiptOfGoodsLine.getValue("Position")))));

            /**
             * Sum the hours of the other receipt of goods lines for the same
             * order line.
             */
            double lSumHours = 0.0;
            CollectionDocument lReceiptOfGoodsLines = app.performQuery(lRemainingHoursQuery);
            for (int i = 0; i < lReceiptOfGoodsLines.getDocumentCount(); i++) {
                Document lTempReceiptOfGoodsLine = lReceiptOfGoodsLines.getDocument(i);
                lSumHours += lTempReceiptOfGoodsLine.doubleValue("Hours");
            }

            double lOrderedHours = 0.0;

            // A missing order line is logged and an access failure is ignored; in both cases the
            // ordered hours stay 0.
            try {
                Document lOrderLine = lReceiptOfGoodsLine.followLink("OrderLine");
                lOrderedHours = lOrderLine.doubleValue("Hours");
            } catch (DataNotFoundException e) {
                app.log(e);
            } catch (AccessException e) {

            }

            double lHours = lReceiptOfGoodsLine.doubleValue("Hours");

            // Remaining hours are ordered hours minus this line's hours minus the other lines'
            // hours; for example, 40 ordered, 8 here and 20 elsewhere give 12.
            lReceiptOfGoodsLine.setValue("RemainingHours", new Value(lOrderedHours - lHours - lSumHours));
        }
    }
}
