/*
 * Wraps one configured export gateway. The constructor loads the gateway class named in the config
 * document, creates an instance and initializes it with this module and that document. export
 * passes a selection to the gateway and keeps the returned failure map for getFailedDocuments.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.modules.billex.gateway.BillexGateway;

import java.util.List;
import java.util.Map;

public final class BillexModule extends SimpleModule {
	
    private BillexGateway gateway = null;

    private DocumentBasedBillexConfig config;
    private Document configDocument;
	
        /**
         * Null until export returns; a BillexException from the gateway leaves the field
         * unchanged.
         */
        private Map<Document, List<LocalizeableObject>> failedDocuments;

	public BillexModule (Application application, 
	    DocumentBasedBillexConfig config) {
		
		super(application, config);
		this.config = config;
		this.configDocument = config.getDocument ();
		// The config holds a simple class name that is appended to the gateway package; the class
		// is created through its no-argument constructor.
		String classname = "de.norvovex.modules.billex.gateway." + config.getDocument().stringValue("ExportGatewayClass");
		try {
			gateway = (BillexGateway) Class.forName(classname).newInstance();
		} catch (Exception e) {
			application.log(e);
		}
		// A BillexException from init is logged and not thrown.
		try {
			gateway.init(this, configDocument);
		} catch (BillexException e) {
			application.log(e);
		}
	}
	
	public void export(BillexGuiSelection guiSelection) throws BillexException {
		
		failedDocuments = gateway.export(guiSelection);
	}
	
	public Map<Document, List<LocalizeableObject>> getFailedDocuments() {
		return failedDocuments;
	}
	
	public BillexGateway getGateway() {
		return gateway;
	}
	
	public DocumentBasedBillexConfig getBillexConfig() {
		return config;
	}

}
