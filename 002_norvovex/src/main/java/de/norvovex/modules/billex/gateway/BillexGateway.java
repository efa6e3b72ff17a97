package de.norvovex.modules.billex.gateway;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;

import java.util.List;
import java.util.Map;

/**
 * Common contract for billing export gateways created from a configuration document.
 */
public interface BillexGateway {

	/**
	 * @param billexModule
	 * @param configDocument
	 * @throws BillexException
	 */
	public abstract void init( BillexModule billexModule, Document configDocument ) throws BillexException ;

	/**
	 * @param billexGuiSelection
	 * @return a map with the documents that could not exported (document/error list)
	 * @throws BillexException 
	 */
	public Map<Document,List<LocalizeableObject>> export( BillexGuiSelection billexGuiSelection ) throws BillexException;

	/**
	 * Archives previously exported documents; the datastore gateway does nothing here.
	 */
	public void archive() throws BillexException;

	/**
	 * setup document used to create the gateway instance
	 * @return config document
	 */
	public Document getConfigDocument();
}
