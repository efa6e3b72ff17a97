package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.project.Customer;

import java.awt.event.ActionEvent;

/**
 * Calculates the SalesProbability from the selected SalesPhase
 */
public class FrontendListener_SalesPhase extends DefaultViewActionListener {

    /**
     * onConfirm_SalesPhase.
     * <p>
     * Updates the SalesProbability according to the selected SalesPhase
     */
    public void onConfirm_SalesPhase(ActionEvent ae, View v) throws Exception {
        Document iDoc = v.getDocument();
        Application iApp = iDoc.getApplication();
        // Documents without a probability field are left alone.
        if (iDoc.hasValue("SalesProbability")) {
            if (!iDoc.getValue("SalesPhase").isNull()) {
                String salesPh = iDoc.stringValue("SalesPhase");
                // The probability per phase comes from the caption table of that category, keyed
                // by phase name, and is parsed as a number.
                String str_probability = iApp.getCaption("SalesProbabilityDependenceSalesPhase", salesPh);
                double probability = new Value(str_probability).doubleValue();
                iDoc.setValue("SalesProbability", probability);
            } else {
                // Clearing the phase resets the probability to an empty TYPE_DOUBLE value rather than
                // leaving the old number.
                iDoc.setValue("SalesProbability", new Value(Value.TYPE_DOUBLE));
            }
        }
    }

    /**
     * Initialize contacts list.
     */
    @Override
    public void afterViewCreation(ActionEvent ae, View v) {
        // Contacts are loaded both on creation and on each tab change so the list follows the
        // current customer.
        Customer.loadContacts(v);
    }

    /**
     * Fill contacts list.
     */
    @Override
    public void afterTabChange(ActionEvent ae, View v) {
        Customer.loadContacts(v);
    }
}
