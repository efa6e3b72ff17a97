/*
 * Root mdclist element holding a version number, 1.0 as EloExport builds it, and one mdc record.
 */
package de.norvovex.util.eloexport;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("mdclist")
public class MDCList {

	private double version;
	MDC mdc;

	public MDCList(final double version) {
		this.version = version;
	}	
		
	public void setVersion(final double version) {
		this.version=version;
	}	
	
	public double getVersion() {
		return this.version;
	}
	
}
