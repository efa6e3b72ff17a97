package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.budget.BudgetUtils;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Nachkalkulation/Angebotserstellung.<br>
 * Die tabellenartige Auflistung von Artikelpositionen zur Bildung eines
 * Gesamtpreises für ein Produkt.
 */
public class ActionListener_Budget extends AbstractFrontendListener {

    /**
     * Recalculates the budget totals from its lines.
     */
    public void recalculate_Budget(ActionEvent actionEvt, View view) {
        Document doc = view.getDocument();
        BudgetUtils.recalculateBudget(doc);
    }

    public void confirm_Item(ActionEvent actionEvt, View view) {
    	Document doc = view.getDocument();
    	
    	// Recalculates before confirming the item, so confirmItem works on current totals.
    	BudgetUtils.recalculateBudget(doc);
    	BudgetUtils.confirmItem(doc);
    }

    /**
     * Produkttyp wurde geändert, Auswahlbox muss neu gefüllt werden.
     * @param actionEvt
     * @param view
     */
    public void confirm_ProductType(ActionEvent actionEvt, View view) {
    	view.redisplay();
    }

    /**
     * Produktkategorie wurde geändert, Auswahlbox muss neu gefüllt werden.
     * @param actionEvt
     * @param view
     */
    public void confirm_ProductCategory(ActionEvent actionEvt, View view) {
    	view.redisplay();
    }

    /**
     * Produkt wurde geändert, die Preise müssen neu geladen werden.
     * @param actionEvt
     * @param view
     */
    public void confirm_Product(ActionEvent actionEvt, View view) {
        // true marks a product change. confirm_Amount passes false for an amount change.
        BudgetUtils.confirmProduct(view.getDocument(), true);
    }

    /**
     * Amount wurde geändert, die Preise müssen neu geladen werden.
     * @param actionEvt
     * @param view
     */
    public void confirm_Amount(ActionEvent actionEvt, View view) {
        BudgetUtils.confirmProduct(view.getDocument(), false);
    }

    /**
     * Hier wird aus einem Budget eine Bestellung mit einer Bestellposition erstellt.
     * @param actionEvt
     * @param view
     */
    public void createOrder(ActionEvent actionEvt, View view) throws ApplicationException, DatastoreException {
        // Creates one OrderHeader with one OrderLine from the budget. The header is saved first so
        // the line can link to it, then saved again after the line is added to OrderLines.
        Document doc = view.getDocument();
        Application app = view.getApplication();

        Projectile pro = app.getComponentOfType(Projectile.class);
        ProjectileDefault projectileSettings = pro.getSettings();

        Document order = app.create("OrderHeader");
        order.setValue("Description", doc.getValue("Description"));
        order.setValue("Supplier", doc.getValue("Supplier"));
        order.setValue("DateBegin", doc.getValue("DateBegin"));
        order.setValue("DateEnd", doc.getValue("DateEnd"));
        // Contact is copied only when both document types have that field.
        if (doc.hasValue("Contact") && order.hasValue("Contact"))
        	order.setValue("Contact", doc.getValue("Contact"));
        order.save(true, true);

        Document orderLine = app.create("OrderLine");
        orderLine.setValue("Order", order.createDocumentLink());
        orderLine.setValue("Project", doc.getValue("Project"));
        orderLine.setValue("Description", doc.getValue("Description"));
        // The settings decide whether the external or internal budget becomes the line's
        // AmountInternal.
        if (projectileSettings.getUseExternBudgetForOrder())
        	orderLine.setValue("AmountInternal", doc.getValue("BudgetExtern"));
        else
        	orderLine.setValue("AmountInternal", doc.getValue("BudgetIntern"));
        orderLine.setValue("Cost", doc.getValue("Cost"));
        orderLine.save(true, true);

        order.collectionValue("OrderLines").add(new Value(orderLine.createDocumentLink()));
        order.save(true, true);

        // The back-link is set only for budget types that have an OrderPosition field.
        if (doc.hasValue("OrderPosition")) {
	        doc.setValue("OrderPosition", orderLine.createDocumentLink());
			doc.save(true, false);
        }
        app.show(order);
    }

    /**
     * Erzeugt Tätigkeiten im Projekt für die Positionen im Budget.
     * @param actionEvt
     * @param view
     * @throws Exception
     */
    public void createJob(ActionEvent actionEvt, View view) throws Exception {
        // Job creation is left entirely to BudgetUtils.createJobs.
        Document budget = view.getDocument();

        BudgetUtils.createJobs(budget);
    }

}
