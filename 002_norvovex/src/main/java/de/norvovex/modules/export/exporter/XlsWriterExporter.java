/*
 * Supplies an HSSFWriter over the file stream, so IOWriterBasedExporter's header and value rows go
 * through it. File choice, the header rule and cell formatting stay in the base classes.
 */
package de.norvovex.modules.export.exporter;

import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.poi.HSSFWriter;
import com.cyteto.v20.util.BaseException;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;

import java.io.OutputStream;

public class XlsWriterExporter extends IOWriterBasedExporter {

	public XlsWriterExporter(ExportConfig exportConfig) throws ExportException {
		super(exportConfig);
	}

	/**
	 * @see de.norvovex.modules.export.exporter.IOWriterBasedExporter#getWriter(OutputStream)
	 */
	public IOWriter getWriter(OutputStream stream) throws BaseException {
		return new HSSFWriter(stream);
	}


}
