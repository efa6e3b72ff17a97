package de.norvovex.modules.export.exporter;

import java.io.OutputStream;

/**
 * Pairs a stream with whether its file was newly created in this call, which decides header
 * writing.
 */
public class Output {
	
	private OutputStream outputStream;
	private boolean newFile;

	
	public Output(OutputStream outputStream, boolean newFile) {
		this.outputStream = outputStream;
		this.newFile = newFile;
	}
	

	/**
	 * Gets the outputStream property
	 * @return Returns the outputStream.
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}
	/**
	 * Gets the newFile property
	 * @return Returns the newFile.
	 */
	public boolean getNewFile() {
		return newFile;
	}

	
}
