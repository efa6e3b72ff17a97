/*
 * Holds every chart option in a plain field, and each getter returns whatever its setter last
 * stored. The flags, width and line height start at the DEFAULT_ constants of GanttConfiguration.
 * The column list, comparator and config link start null. Nothing is checked or derived: each
 * setter just assigns its field.
 */
package de.norvovex.gantt.impl;

import com.cyteto.v20.document.DocumentLink;

import de.norvovex.gantt.GanttColumn;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.pmkernel.Entity;

import java.util.Comparator;
import java.util.List;

/**
 * A Gantt configuration held in memory, starting with the defaults of GanttConfiguration.
 */
public class SimpleGanttConfiguration implements GanttConfiguration {

	/**
	 * Each flag starts at the matching DEFAULT_ constant from GanttConfiguration and changes only
	 * through its own setter.
	 */
	private boolean showPlanned = DEFAULT_SHOW_PLANNED;
	private boolean showTracked = DEFAULT_SHOW_TRACKED;
	private boolean showProjects = DEFAULT_SHOW_PROJECTS;
	private boolean showJobs = DEFAULT_SHOW_JOBS;
	private boolean showProcesses = DEFAULT_SHOW_PROCESSES;
	private boolean showMilestones = DEFAULT_SHOW_MILESTONES;
	private boolean showEmployees = DEFAULT_SHOW_EMPLOYEES;
	private boolean showLinks = DEFAULT_SHOW_LINKS;
	private boolean showDates = DEFAULT_SHOW_DATES;
	private boolean showTopProjectsOnly = DEFAULT_SHOW_TOPPROJECTS_ONLY;
	private boolean showStates = DEFAULT_SHOW_STATES;
	private boolean sortDescriptive = DEFAULT_SORT_DESCRIPTIVE;
	private boolean showAbsences = DEFAULT_SHOW_ABSENCES;
	private boolean showCriticalPath = DEFAULT_SHOW_CRITICAL_PATH;
	/**
	 * Width and line height are kept as given, with no range check, so a zero or negative value is
	 * stored and returned as it is.
	 */
	private int width = DEFAULT_WIDTH;
	private int lineHeight = DEFAULT_LINE_HEIGHT;
	/**
	 * No default, so this stays null until setChartColumns is called. The setter keeps the
	 * caller's list itself, so later changes the caller makes to that list show through
	 * getChartColumns.
	 */
	private List<GanttColumn> chartColumns;
	/**
	 * Null until setComparator is called. After that the getter returns the same comparator
	 * instance.
	 */
	private Comparator<Entity> comparator;
	/**
	 * Null until setConfig is called. This class only stores the link and never reads the document
	 * behind it.
	 */
	private DocumentLink config;

	@Override
	public boolean getShowMilestones() {
		return showMilestones;
	}

	@Override
	public boolean getShowProjects() {
		return showProjects;
	}

	@Override
	public boolean getShowProcesses() {
		return showProcesses;
	}

	@Override
	public boolean getShowJobs() {
		return showJobs;
	}

	@Override
	public boolean getShowPlanned() {
		return showPlanned;
	}

	@Override
	public boolean getShowTracked() {
		return showTracked;
	}

	@Override
	public boolean getShowDates() {
		return showDates;
	}

	@Override
	public boolean getShowEmployees() {
		return showEmployees;
	}

	@Override
	public boolean getShowLinks() {
		return showLinks;
	}

	@Override
	public boolean getShowTopProjectsOnly() {
		return showTopProjectsOnly;
	}

	@Override
	public boolean getShowAbsences() {
		return showAbsences;
	}

	@Override
	public boolean getShowCriticalPath() {
		return showCriticalPath;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getLineHeight() {
		return lineHeight;
	}

	/**
	 * The setters only assign the field and send no change event, so code holding this object must
	 * call the getters again to see a new value.
	 */
	@Override
	public void setShowMilestones( boolean value ) {
		showMilestones = value;
	}

	@Override
	public void setShowProjects( boolean value ) {
		showProjects = value;
	}

	@Override
	public void setShowProcesses( boolean value ) {
		showProcesses = value;
	}

	@Override
	public void setShowJobs( boolean value ) {
		showJobs = value;
	}

	@Override
	public void setShowPlanned( boolean value ) {
		showPlanned = value;
	}

	@Override
	public void setShowTracked( boolean value ) {
		showTracked = value;
	}

	@Override
	public void setShowDates( boolean value ) {
		showDates = value;
	}

	@Override
	public void setShowEmployees( boolean value ) {
		showEmployees = value;
	}

	@Override
	public void setShowLinks( boolean value ) {
		showLinks = value;
	}

	@Override
	public void setShowTopProjectsOnly( boolean value ) {
		showTopProjectsOnly = value;
	}

	@Override
	public void setShowAbsences( boolean value ) {
		showAbsences = value;
	}

	@Override
	public void setShowCriticalPath( boolean value ) {
		showCriticalPath = value;
	}

	/**
	 * For example, after setWidth( 1200 ), getWidth returns 1200 until the next call, whatever the
	 * chart's current size.
	 */
	@Override
	public void setWidth( int value ) {
		width = value;
	}

	@Override
	public void setLineHeight( int value ) {
		lineHeight = value;
	}

	@Override
	public boolean getShowStates() {
		return showStates;
	}

	@Override
	public void setShowStates( boolean value ) {
		showStates = value;
	}

	@Override
	public boolean getSortDescriptive() {
		return sortDescriptive;
	}

	public void setSortDescriptive( boolean value ) {
		sortDescriptive = value;
	}

	@Override
	public List<GanttColumn> getChartColumns() {
		return chartColumns;
	}

	@Override
	public void setChartColumns( List<GanttColumn> value ) {
		chartColumns = value;
	}

	@Override
	public Comparator<Entity> getComparator() {
		return comparator;
	}

	@Override
	public void setComparator( Comparator<Entity> value ) {
		comparator = value;
	}

	@Override
	public DocumentLink getConfig() {
		return config;
	}

	@Override
	public void setConfig( DocumentLink value ) {
		config = value;
	}

}
