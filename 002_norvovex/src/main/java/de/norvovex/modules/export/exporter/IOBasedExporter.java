package de.norvovex.modules.export.exporter;

import com.cyteto.v20.document.Document;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;
import de.norvovex.modules.export.gateway.FormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Base for file exporters; keeps one open stream per file path so rows of many documents land in
 * the same file until closed.
 */
public abstract class IOBasedExporter extends AbstractExporter {

	
	private Map<String, OutputStream> openFiles;
	private FormatUtils formatUtils;


	public IOBasedExporter(ExportConfig exportConfig) throws ExportException {
		super(exportConfig);
		openFiles = new HashMap<String, OutputStream>();
		String dir = getExportConfig().getExportDir();
		if (dir == null) {
			throw new ExportException("No export dir is defined");
		}
		(new File(dir)).mkdir();
		this.formatUtils = new FormatUtils(exportConfig);
	}


	/**
	 * Does nothing here; subclasses do the actual writing.
	 */
	public void export(Document target) throws ExportException {
	}


	/**
	 * returns the replacement table for export formating
	 * @return Hashtable<String, String>
	 */
	protected Hashtable<String, String> getReplacementTable() {
		Hashtable<String, String> ret = new Hashtable<String, String>();
		// Line breaks become spaces and double quotes become single quotes, so a value stays on
		// one line and cannot end a quoted cell.
		ret.put("\r", " ");
		ret.put("\n", " ");
		ret.put("\"", "'");
		return ret;
	}


	/**
	 * opens the file for the output
	 * @param target
	 * @return
	 * @throws IOException 
	 * @throws ExportException 
	 */
	protected Output getFile(Document target) throws IOException, ExportException {
		Output result = null;
		String dir = getExportConfig().getExportDir();
		String fileName = null;
		if (target.getProperty("Filename") != null) {
			fileName = target.getProperty("Filename").stringValue();
		}
		
		// A document without a non-blank Filename property cannot be exported; the message names
		// its DocumentType and type to help find it.
		if (fileName == null || fileName.trim().length() < 1) {
			String docType = null;
			if (target.hasValue("DocumentType") == true && target.getValue("DocumentType").isNull() == false) {
				docType = target.stringValue("DocumentType");
			}
			throw new ExportException("can not create file name for " +
					"document type '" + docType + "' and target type '" + target.getType() + "'");
		}		
		
		if (dir != null && dir.trim().length() > 0) {
			fileName = dir + "/" + fileName;
		}
		OutputStream fout = openFiles.get(fileName);
		boolean newFile = false;

		// A stream is reopened if it is missing or its file descriptor is no longer valid; the
		// cast assumes every stored stream is a FileOutputStream.
		if (fileName != null && (fout == null || !((FileOutputStream)fout).getFD().valid())) {
		    File file = new File(fileName);
		    if (!file.exists()) {
		    	File tmpDirectory = file.getParentFile();
		    	if(tmpDirectory != null && tmpDirectory.mkdirs()) {
		    	}
		    }
		    // Checked before opening, since opening creates the file; this tells the caller
		    // whether a header row is still needed.
		    // Only the value 2 appends; any other value truncates the file on first open in a run.
		    boolean append = getExportConfig().getAppend() == 2;
		    newFile = !append || !file.exists();
			fout = new FileOutputStream(file, append);
			openFiles.put(fileName, fout);
		}
		result = new Output(fout, newFile);
		return result;
	}


	public void finishExport(boolean errorsOccured) throws ExportException {
    	closeOpenFiles();
	}


	public void startExport() throws ExportException {
    	// Closing at start too drops streams left open by a run that did not finish.
    	closeOpenFiles();
	}


	/**
	 * closes all open files
	 * @throws ExportException 
	 */
	private void closeOpenFiles() throws ExportException {
		try {
			for (OutputStream out : openFiles.values()) {
				try {
					out.flush();
					out.close();
				} catch (IOException ex) {}
			}
			openFiles.clear();
		} catch (Exception ex) {
			throw new ExportException(ex);
		}
	}


	/**
	 * Sets the formatUtils property
	 * 
	 * @param formatUtils The value to set.
	 */
	public void setFormatUtils(FormatUtils formatUtils) {
		this.formatUtils = formatUtils;
	}


	/**
	 * Gets the formatUtils property
	 * 
	 * @return Returns the formatUtils.
	 */
	public FormatUtils getFormatUtils() {
		return formatUtils;
	}
	

}
