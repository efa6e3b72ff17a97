/*
 * Sets the Enabled property of the AddressType field before the view is built. The field is always
 * enabled when the document's state is 0; otherwise it is enabled only if the document property
 * EnableAddressType exists and is true.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_Address extends DefaultViewActionListener {

    @Override
    public void beforeViewCreation(ActionEvent type, View view) {
        Document doc = view.getDocument();

        if (doc.getState() == 0) {
            doc.setProperty("AddressType", "Enabled", new Value("1"));
        } else {
            Value p = doc.getProperty("EnableAddressType");
            if (p != null && p.booleanValue()) {
                doc.setProperty("AddressType", "Enabled", new Value("1"));
            } else {
                doc.setProperty("AddressType", "Enabled", new Value("0"));
            }
        }
    }

}
