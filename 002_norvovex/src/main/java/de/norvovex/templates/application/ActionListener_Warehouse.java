/*
 * Validates Warehouse documents: besides the generic validator and the document's own validity, it
 * requires Capacity to be at least the summed Capacity of the linked stock locations. Only
 * validity checking is overridden; all other events go to DefaultTemplateActionListener.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;

/**
 * Handler für Template <TT>Warehouse</TT>.
 */
public class ActionListener_Warehouse extends DefaultTemplateActionListener {

	/** 
	 * @see com.cyteto.v20.action.listener.DefaultTemplateActionListener#validityChecking(java.awt.event.ActionEvent, com.cyteto.v20.document.Document)
	 */
	public boolean validityChecking(ActionEvent actionEvent, Document document) {
		// The base class's validityChecking is not called; the result is built only from the
		// validator, the document's validity and the capacity rule.
		Application app = document.getApplication();
		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);
		
		acceptChange(document);
		if(validity == null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}

		// The capacity rule is skipped entirely when Capacity is null.
		if(!document.getValue("Capacity").isNull()) {
		
			double warehouseCapacity = document.doubleValue("Capacity");
			double stockLocationsCapacity = 0;
			
			
			
			ValueList stockLocations = document.collectionValue("StockLocations");
			for(int i=0;i<stockLocations.size();i++) {
				try {
					// Locations that cannot be loaded add nothing to the sum: datastore errors are
					// logged and access errors are ignored.
					Document stl = app.getDocument(stockLocations.get(i).documentLinkValue(),false);
					if(stl != null) {
						stockLocationsCapacity += stl.doubleValue("Capacity");
					}
				} catch (DatastoreException e) {
					app.log(e);
				} catch (AccessException e) {
					// Silent
				}
			}
			// For example, a Capacity of 100 with locations of 40 and 70 gives a sum of 110, which
			// is an error. Equal totals pass.
			if(warehouseCapacity < stockLocationsCapacity) {
				if(validity == null) {
				    validity = new DocumentValidity(document,(byte) 2,null);
				} else {
					validity.add(document.getValidity());
				} 

				// The sum is printed with zero decimals and inserted for $0 in the localized
				// message.
				String message = new LocalizedString(
						"Validity",
						"Capacity of warehouse must not fall beneath the combined capacities of the stock locations: $0", 
						StringUtils.printPrecision(stockLocationsCapacity, 0)
				).toString(app);
				
				validity.invalidateField("Capacity", (byte) 2, message);
				
			}
		}
		
		if(validity != null) {
		    document.setValidity(validity);
		    return false;
		}
	    return true;
	}

	protected boolean acceptChange(Document document) {
	    DocumentValidity validity = null;
	    if(validity != null) {
		document.setValidity(validity);
		return false;
	    }
	    return true;
	}
}
