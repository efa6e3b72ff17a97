/*
 * Adapts the export module's IM3Gateway to BillexGateway. init wraps the config document in an
 * ExportConfig for the delegate. export calls the delegate once for export and once for
 * cancellation, with the same context, and merges the two failure maps. Every ExportException is
 * rethrown wrapped in a BillexException.
 */
package de.norvovex.modules.billex.gateway;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.modules.billex.BillexException;
import de.norvovex.modules.billex.BillexGuiSelection;
import de.norvovex.modules.billex.BillexModule;
import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the export module gateway.
 * 
 */
public class IM3Gateway implements BillexGateway {

	/**
	 * Created together with this instance; init later configures it.
	 */
	private de.norvovex.modules.export.gateway.IM3Gateway im3GateWay =
		new de.norvovex.modules.export.gateway.IM3Gateway();

	public Document getConfigDocument() {
		return im3GateWay.getExportConfig().getConfigDocument();
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.norvovex.modules.billex.gateway.BillexGateway#init(de.norvovex.modules.billex.BillexModule, com.cyteto.v20.document.Document)
	 */
	public void init( BillexModule billexModule, Document configDocument ) throws BillexException {
		try {
			im3GateWay.init(new ExportConfig( configDocument ));
		} catch (ExportException e) {
			throw new BillexException( e );
		}
	}

	public void archive() throws BillexException {
		try {
			im3GateWay.archive();
		} catch (ExportException e) {
			throw new BillexException( e );
		}
	}

	public Map<Document, List<LocalizeableObject>> export( BillexGuiSelection billexGuiSelection ) 
		throws BillexException {
		Map<Document,List<LocalizeableObject>> exportFailed = new HashMap<Document,List<LocalizeableObject>>();
		try {
			exportFailed.putAll( im3GateWay.export( 
				billexGuiSelection.getSelectedForExport(), billexGuiSelection.getContext(), true ));
			// putAll replaces entries, so a document that fails in both passes keeps only the
			// cancellation pass's error list.
			exportFailed.putAll( im3GateWay.export( 
				billexGuiSelection.getSelectedForStorno(), billexGuiSelection.getContext(), false ));
		} catch (ExportException e) {
			throw new BillexException( e );
		}
		return exportFailed;
	}
}
