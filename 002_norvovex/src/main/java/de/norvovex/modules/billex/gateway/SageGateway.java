/*
 * Sets up a datastore-based gateway when init runs. It makes sure two server-wide collections
 * exist, one for export timings and one for the document types allowed for export. The type list
 * is then handed to the base gateway.
 */
package de.norvovex.modules.billex.gateway;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexModule;

/**
 * Datastore based billex gateway for Sage. Registers the export timings and
 * the document types that may be exported.
 */
public class SageGateway extends BaseBillexDatastoreGateway {

	@Override
	public void init(BillexModule billexModule, Document configDocument)
			throws BillexException {
		super.init(billexModule, configDocument);
		// When no timing list is found, a new one is registered under the name Billex.ExportTiming
		// and then filled with 1, 2 and 3.
		ServerCollectionManager collectionManager = Server
				.getServerCollectionManager();
		ValueList collection = collectionManager.getCollection(null,
				"Billex.Sage.ExportTiming");
		if (collection == null) {
			collection = new ValueListImpl();
			collectionManager.setCollection("Billex.ExportTiming",
					collection);
			collection.add(new Value(1));
			collection.add(new Value(2));
			collection.add(new Value(3));

		}

		ValueList validTypes = collectionManager.getCollection(null,
				"Billex.Sage.ExportTypes");

		// An existing type list is used as found. Otherwise InvoiceHeader and CreditNote become
		// the defaults, and in both cases the list goes to setValidTypes.
		if (validTypes == null) {
			validTypes = new ValueListImpl();
			collectionManager.setCollection("Billex.Sage.ExportTypes",
					validTypes);
			validTypes.add(new Value("InvoiceHeader"));
			validTypes.add(new Value("CreditNote"));
		}

		setValidTypes(validTypes);
	}

}
