/*
 * A selection of one document. The constructor puts the document into exactly one of two lists,
 * chosen by cancel, leaves the other list empty and keeps the given context.
 */
package de.norvovex.modules.billex;

import com.cyteto.v20.document.Document;

import de.norvovex.modules.export.ExportContext;

import java.util.ArrayList;
import java.util.List;

public class BillexGuiSelectionImpl implements BillexGuiSelection {

	private List<Document> exportList;
	private List<Document> stornoList;
	private ExportContext context;
	
	public BillexGuiSelectionImpl(Document document, boolean cancel, ExportContext context) {
		super();
		this.exportList = new ArrayList<Document>();
		this.stornoList = new ArrayList<Document>();
		if(cancel)
			this.stornoList.add(document);
		else
			this.exportList.add(document);
		this.context = context;
	}

	/**
	 * Returns the field itself, so a caller that adds to the list changes this selection.
	 */
	@Override
	public List<Document> getSelectedForExport() {
		return exportList;
	}

	@Override
	public List<Document> getSelectedForStorno() {
		return stornoList;
	}
	
	@Override
	public ExportContext getContext() {
		return context;
	}

}
