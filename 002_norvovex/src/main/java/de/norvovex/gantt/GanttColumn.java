/*
 * Holds a chart column's name, fixed at construction, plus an optional caption and maximum width.
 */
package de.norvovex.gantt;

import com.cyteto.v20.locale.LocalizedString;

public class GanttColumn {
	
	private String name;

	private LocalizedString caption;
	
	/**
	 * Stays 0 until setMaxWidth is called.
	 */
	private int maxWidth = 0;
	
	public GanttColumn( String name ) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth( int maxWidth ) {
		this.maxWidth = maxWidth;
	}

	public LocalizedString getCaption() {
		return caption;
	}

	public void setCaption( LocalizedString caption ) {
		this.caption = caption;
	}

}
