/*
 * Keeps a chart's rows in the order they are added, along with the configuration and translator a
 * subclass reads while drawing.
 */
package de.norvovex.gantt.impl;

import com.cyteto.v20.locale.Translator;

import de.norvovex.gantt.Gantt;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttRow;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rows, the configuration and the translator of a Gantt chart; the drawing is left to
 * the subclass.
 */
public abstract class AbstractGantt implements Gantt {

	/**
	 * The list starts empty, and add appends without checking for null or duplicates, so the same
	 * row can be added twice.
	 */
	protected List<GanttRow> rows = new ArrayList<GanttRow>();

	/**
	 * Starts with a new in-memory configuration holding the defaults, so getConfiguration has a
	 * value before any setter runs.
	 */
	protected GanttConfiguration configuration = new SimpleGanttConfiguration();

	/**
	 * Null until setTranslator is called.
	 */
	protected Translator translator;

	@Override
	public void add( GanttRow ganttRow ) {
		rows.add( ganttRow );
	}

	@Override
	public GanttConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration( GanttConfiguration configuration ) {
		this.configuration = configuration;
	}

	@Override
	public Translator getTranslator() {
		return translator;
	}

	@Override
	public void setTranslator( Translator translator ) {
		this.translator = translator;
	}

}
