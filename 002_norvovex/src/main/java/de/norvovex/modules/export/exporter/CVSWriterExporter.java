/*
 * Builds the CSV writer that IOWriterBasedExporter writes each document's header and value rows
 * through. File selection and row content come from the base classes. This class only sets up the
 * character encoding, the column separator and quoting.
 */
package de.norvovex.modules.export.exporter;

import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.view.CsvWriter;
import com.cyteto.v20.util.BaseException;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class CVSWriterExporter extends IOWriterBasedExporter {

	
	public CVSWriterExporter(ExportConfig exportConfig) throws ExportException {
		super(exportConfig);
	}


	/* (non-Javadoc)
	 * @see de.norvovex.modules.export.exporter.IOWriterBasedExporter#getWriter(java.io.OutputStream)
	 */
	public IOWriter getWriter(OutputStream stream) throws BaseException {
		CsvWriter writer = null;
		ExportConfig config = getExportConfig();
		String encoding = config.getEncoding();
		try {
			// A new character writer with the config's encoding is made on every call, but it sits
			// over the stream getFile returned, which may be reused for the same file.
			Writer outputWriter = new OutputStreamWriter(stream, encoding);
			writer = new CsvWriter(outputWriter); 
			writer.setColSep(config.getItemSeparator());
			writer.setUseAlwaysQuots(true);
		} catch (UnsupportedEncodingException e) {
			// An unknown encoding is rethrown unchecked, so it bypasses the
			// BaseException-to-ExportException mapping in export.
			throw new RuntimeException("Unsupported encoding in config document " + config.getConfigDocument() + ": " + encoding);
		}
	    return writer;
	}

	
}
