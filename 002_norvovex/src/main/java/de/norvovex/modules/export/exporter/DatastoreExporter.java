package de.norvovex.modules.export.exporter;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;

import java.util.HashSet;

/**
 * Saves exported documents to the datastore, either one at a time or all together in finishExport
 * when the config asks for collecting.
 */
public class DatastoreExporter extends AbstractExporter  {

	private HashSet<Document> targets;
	
	
	public DatastoreExporter(ExportConfig exportConfig) {
		super(exportConfig);
	}

	
	/**
	 * saves the target immediately or collects it for saving at the end of the export
	 */
	public void export(Document target) throws ExportException {
		// The set only exists after startExport, so with collecting on, calling export first
		// throws NullPointerException.
		if (getExportConfig().isCollectTragetsForExport() == true) {
			targets.add(target);
		} else {
			try {
				// Without collecting, each document is saved immediately and a later error leaves
				// earlier saves in place.
				target.save(true);
			} catch (DatastoreException e) {
				throw new ExportException(e);
			} catch (ApplicationException e) {
				throw new ExportException(e);
			}
		}
	}

	
	/**
	 * writes all exportet documents into the datastore
	 */
	public synchronized void finishExport(boolean errorsOccured) throws ExportException {
		//write all documents into the database
		if (getExportConfig().isCollectTragetsForExport() == true && errorsOccured == false) {
			// Saving stops at the first failure; documents already saved stay saved, and iteration
			// order of the HashSet is unspecified.
			for (Document target : targets) {
				try {
					target.save(true);
				} catch (DatastoreException e) {
					throw new ExportException(e);
				} catch (ApplicationException e) {
					throw new ExportException(e);
				}
			}
		}
	}

	
	/**
	 * initialize the target hash set if documents are collected
	 */
	public synchronized void startExport() throws ExportException {
		if (getExportConfig().isCollectTragetsForExport() == true) {
			// A fresh set per run drops documents collected by an earlier run.
			targets = new HashSet<Document>();
		}
	}


}
