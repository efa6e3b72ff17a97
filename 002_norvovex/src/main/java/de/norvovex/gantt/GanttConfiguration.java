package de.norvovex.gantt;

import com.cyteto.v20.document.DocumentLink;

import de.norvovex.pmkernel.Entity;

import java.util.Comparator;
import java.util.List;

/**
 * Interface for a Gantt configuration.
 */
public interface GanttConfiguration {

	/**
	 * Defaults for the flags below: planned data, projects, processes, milestones, links, dates,
	 * states, descriptive sorting and absences are shown. Tracked data, jobs, employees, the
	 * critical path and the top-projects-only filter are off.
	 */
	boolean DEFAULT_SHOW_PLANNED = true;
	boolean DEFAULT_SHOW_TRACKED = false;
	boolean DEFAULT_SHOW_PROJECTS = true;
	boolean DEFAULT_SHOW_JOBS = false;
	boolean DEFAULT_SHOW_PROCESSES = true;
	boolean DEFAULT_SHOW_MILESTONES = true;
	boolean DEFAULT_SHOW_EMPLOYEES = false;
	boolean DEFAULT_SHOW_LINKS = true;
	boolean DEFAULT_SHOW_DATES = true;
	boolean DEFAULT_SHOW_TOPPROJECTS_ONLY = false;
	boolean DEFAULT_SHOW_STATES = true;
	boolean DEFAULT_SORT_DESCRIPTIVE = true;
	boolean DEFAULT_SHOW_ABSENCES = true;
	boolean DEFAULT_SHOW_CRITICAL_PATH = false;
	/**
	 * The default image width is 800 and the default line height is 12. Every row uses the same
	 * line height.
	 */
	int DEFAULT_WIDTH = 800;
	int DEFAULT_LINE_HEIGHT = 12;
	
	/**
	 * Return true in order to indicate that the chart shall display milestones.
	 */
	boolean getShowMilestones();

	/**
	 * Return true in order to indicate that the chart shall display projects.
	 */
	boolean getShowProjects();
	
	/**
	 * Return true in order to indicate that the chart shall display processes.
	 */
	boolean getShowProcesses();
	
	/**
	 * Return true in order to indicate that the chart shall display jobs.
	 */
	boolean getShowJobs();

	/**
	 * Return true in order to indicate that the chart shall display planned data.
	 */
	boolean getShowPlanned();

	/**
	 * Return true in order to indicate that the chart shall display tracked data.
	 */
	boolean getShowTracked();
	
	/**
	 * Return true if dates shall be displayed.
	 */
	boolean getShowDates();

	/**
	 * Return true if employees shall be displayed.
	 */
	boolean getShowEmployees();
	
	/**
	 * Return true if links between entities shall be displayed.
	 */
	boolean getShowLinks();
	
	/**
	 * Return true if top projects only shall be displayed.
	 */
	boolean getShowTopProjectsOnly();

	/**
	 * Return true if absences shall be displayed.
	 */
	boolean getShowAbsences();

	/**
	 * Return true if the critical path shall be displayed.
	 */
	public boolean getShowCriticalPath();

	/**
	 * Return the width of the generated image.
	 */
	int getWidth();

	/**
	 * Return the height of a line. All lines will have this height.
	 */
	int getLineHeight();
	
	/**
	 * Set whether the chart shall display milestones.
	 */
	void setShowMilestones( boolean value );

	/**
	 * Set whether the chart shall display projects.
	 */
	void setShowProjects( boolean value );
	
	/**
	 * Set whether the chart shall display processes.
	 */
	void setShowProcesses( boolean value );
	
	/**
	 * Set whether the chart shall display jobs.
	 */
	void setShowJobs( boolean value );

	/**
	 * Set whether the chart shall display planned data.
	 */
	void setShowPlanned( boolean value );

	/**
	 * Set whether the chart shall display tracked data.
	 */
	void setShowTracked( boolean value );
	
	/**
	 * Set whether dates shall be displayed.
	 */
	void setShowDates( boolean value );
	
	/**
	 * Set whether employees shall be displayed.
	 */
	void setShowEmployees( boolean value );
	
	/**
	 * Set whether links between entities shall be displayed.
	 */
	void setShowLinks( boolean value );
	
	/**
	 * Set whether top projects only shall be displayed.
	 */
	void setShowTopProjectsOnly( boolean value );
	
	/**
	 * Set whether absences shall be displayed.
	 */
	void setShowAbsences( boolean value );

	/**
	 * Set whether the critical path shall be displayed.
	 */
	public void setShowCriticalPath( boolean value );
	
	/**
	 * Set the width of the generated image.
	 */
	void setWidth( int value );

	/**
	 * Set the height of a line. All lines will have this height.
	 */
	void setLineHeight( int value );

	
	/**
	 * Return true in order to indicate that states shall be displayed.
	 */
	boolean getShowStates();
	
	/**
	 * Set whether to show states or not.
	 */
	void setShowStates( boolean value );

	
	/**
	 * Return true in order to indicate that the chart shall be sorted in a
	 * descriptive way, i.e. with projects having their children following
	 * immediately, etc.
	 */
	boolean getSortDescriptive();
	
	/**
	 * Return the columns to be used for the chart.
	 */
	List<GanttColumn> getChartColumns();
	
	/**
	 * Set columns to be used for the chart.
	 */
	void setChartColumns( List<GanttColumn> value );
	
	/**
	 * Return the comparator which is used to sort entities in
	 * the chart.
	 */
	Comparator<Entity> getComparator();
	
	/**
	 * The comparator orders entities, while GanttChart.sort orders rows.
	 */
	void setComparator( Comparator<Entity> value );
	
	/**
	 * Return the configuration which shall be used.
	 */
	DocumentLink getConfig();
	
	/**
	 * This is a link to a configuration document, kept separate from the flags set here.
	 */
	void setConfig( DocumentLink value );
	
}
