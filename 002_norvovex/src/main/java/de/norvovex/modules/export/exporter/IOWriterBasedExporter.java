/*
 * Writes one document per export call as a row through a format-specific IOWriter. getFile chooses
 * the stream from the document's Filename property, and the subclass's getWriter wraps it. If the
 * config asks for a header and getFile reports a new file, a header row comes first. Otherwise
 * only the value row is written.
 */
package de.norvovex.modules.export.exporter;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.Writer;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.util.BaseException;

import de.norvovex.modules.export.ExportConfig;
import de.norvovex.modules.export.ExportException;

import java.io.IOException;
import java.io.OutputStream;

public abstract class IOWriterBasedExporter extends IOBasedExporter {

	public IOWriterBasedExporter(ExportConfig exportConfig) throws ExportException {
		super(exportConfig);
	}

	
	public void export(Document target) throws ExportException {
		Output output = null;
		try {
			output = getFile(target);
		} catch (IOException e) {
			throw new ExportException(e);
		}

		IOWriter writer = null;
		try {
			writer = getWriter(output.getOutputStream());
			if (writer == null) {
				throw new ExportException("null writer");
			}

			boolean writeHeader = getExportConfig().getWriteHeader();
			// getNewFile is false when the stream was already open in this run, or when append
			// mode found an existing file, so a header is written at most once per file.
			if (writeHeader == true && output.getNewFile() == true) {
				writeHeader(target, writer);
			}

			writeTable(target, writer);
			// The writer is not kept between calls, so each document's row is flushed to the
			// stream here.
			writer.flush();
		} catch (BaseException e) {
			throw new ExportException(e);
		}
	}


	/**
	 * prints the header (filed names) to the cvs document
	 * @param target
	 * @param writer
	 * @throws FormatterException 
	 */
	private void writeHeader(Document target, Writer writer) throws FormatterException {
		// Header and value rows each open a Table sized to the field count and write one cell per
		// field, so names and values line up by index.
		Table table = new Table(target.size());
		writer.write(table);
		for (int i = 0; i < target.size(); i++) {
			String header = target.getName(i);
			if (target.getProperty(i, "Header") != null) {
				header = target.getProperty(i, "Header").stringValue();
			}
			SimpleCell cell = new SimpleCell(header);
			writer.write(cell);
		}
		writer.close(table);
	}


	/**
	 * prints all fields of the target into the cvs document
	 * 
	 * @param target
	 * @param writer
	 * @throws FormatterException 
	 */
	private void writeTable(Document target, Writer writer) throws FormatterException {
		Table table = new Table(target.size());
		writer.write(table);
		for (int i = 0; i < target.size(); i++) {
			Value value = target.getValue(i);
			String formatedText = "";
			formatedText = getFormatUtils().formatValue(value, null);
			formatedText = getFormatUtils().replace(formatedText, getReplacementTable());		
			if (target.getProperty(i, "Size") != null) {
				int size = target.getProperty(i, "Size").intValue();
				// With a Size of 3, "abcdef" becomes "abc". A negative Size leaves the text whole.
				if (formatedText.length() > size && size >= 0) {
					formatedText = formatedText.substring(0, size);
				}				
			}			
			writer.write(new SimpleCell(formatedText));
		}
		writer.close(table);
	}
	
	
	public abstract IOWriter getWriter(OutputStream stream) throws BaseException;

	
}
