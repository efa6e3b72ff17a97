/*
 * Holds the settings of a planning view in memory, so one object can be passed wherever a view
 * configuration, a chart configuration or a planning strategy is expected. The view's own settings
 * live in fields here; each chart setting is read and written through the held Gantt
 * configuration, and each scheduling setting through the held planning strategy. The strategy
 * accessors need an instance built with a strategy, since nothing else sets it. Replacing the
 * Gantt configuration redirects every chart setting at once, and values set earlier stay with the
 * old object.
 */
package de.norvovex.projectPlanning.config;

import com.cyteto.v20.document.DocumentLink;

import de.norvovex.gantt.GanttColumn;
import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.impl.SimpleGanttConfiguration;
import de.norvovex.pmkernel.ConsumptionMode;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.PriorityMode;
import de.norvovex.pmkernel.ProjectPlanningStrategy;
import de.norvovex.projectPlanning.PlanViewColumn;
import de.norvovex.projectPlanning.PlanViewConfiguration;
import de.norvovex.projectPlanning.TimingColorMode;
import de.norvovex.projectPlanning.TimingEditMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A planning view configuration held in memory. The Gantt settings are those of its Gantt
 * configuration, the scheduling settings those of its planning strategy.
 */
public class SimpleConfiguration implements PlanViewConfiguration, GanttConfiguration, ProjectPlanningStrategy, Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The list is handed out and replaced as is, not copied, so a caller changing the returned list
    * changes this configuration.
    */
   private List<PlanViewColumn> columns = new ArrayList<PlanViewColumn>();
   /**
    * Defaults: detail level 3, order key "EndStart", 10 rows for new entities and a date range of
    * 14; durationFormat, viewMode, jobMode and sortDescriptive start at zero or false.
    */
   private byte detailLevel = 3;
   private String order = "EndStart";
   private int newEntityRows = 10;
   private byte durationFormat;
   private byte viewMode;
   private byte dateRange = 14;
   private boolean jobMode;
   /**
    * Timing edits start in the checkbox mode and timings start with the NONE color mode.
    */
   private TimingEditMode timingEditMode = TimingEditMode.CHECKBOXES;
   private TimingColorMode timingColorMode = TimingColorMode.NONE;
   private boolean sortDescriptive;
   /**
    * Each instance gets its own chart configuration, so chart settings are shared between two
    * configurations only if setGanttConfiguration puts the same object into both.
    */
   private GanttConfiguration ganttConfiguration = new SimpleGanttConfiguration();
   /**
    * Has no default and no setter; it stays null unless given to the second constructor.
    */
   private ProjectPlanningStrategy projectPlanningStrategy;


   /**
    * Leaves the strategy null, so only view and chart settings are usable; a strategy method such
    * as getConsumptionMode would dereference null.
    */
   public SimpleConfiguration() {
   }


   /**
    * The strategy is kept, not copied, so changes made through addPriorityMode or
    * setApplyEmployeeRestrictions reach the passed object and anyone else holding it.
    */
   public SimpleConfiguration( ProjectPlanningStrategy projectPlanningStrategy ) {
      this.projectPlanningStrategy = projectPlanningStrategy;
   }


   public GanttConfiguration getGanttConfiguration() {
      return ganttConfiguration;
   }

   /**
    * Swapping this object changes what every forwarded chart getter and setter below reads and
    * writes; with null they all throw a NullPointerException.
    */
   public void setGanttConfiguration( GanttConfiguration ganttConfiguration ) {
      this.ganttConfiguration = ganttConfiguration;
   }

   public ProjectPlanningStrategy getProjectPlanningStrategy() {
      return projectPlanningStrategy;
   }

   public List<PlanViewColumn> getColumns() {
      return columns;
   }

   public void setColumns( List<PlanViewColumn> columns ) {
      this.columns = columns;
   }

   public byte getDetailLevel() {
      return detailLevel;
   }

   public void setDetailLevel( byte level ) {
      detailLevel = level;
   }

   public String getOrder() {
      return order;
   }

   public void setOrder( String order ) {
      this.order = order;
   }

   /**
    * Read as getNewEntityRowsCount but written with setNewEntityRows; both use the same field.
    */
   public int getNewEntityRowsCount() {
      return newEntityRows;
   }

   public void setNewEntityRows( int newEntityRows ) {
      this.newEntityRows = newEntityRows;
   }

   public byte getDurationFormat() {
      return durationFormat;
   }

   public void setDurationFormat( byte durationFormat ) {
      this.durationFormat = durationFormat;
   }

   public byte getViewMode() {
      return viewMode;
   }

   public void setViewMode( byte viewMode ) {
      this.viewMode = viewMode;
   }

   public byte getDateRange() {
      return dateRange;
   }

   public void setDateRange( byte dateRange ) {
      this.dateRange = dateRange;
   }

   public boolean getJobMode() {
      return jobMode;
   }

   public void setJobMode( boolean onlyJobs ) {
      jobMode = onlyJobs;
   }

   public TimingEditMode getTimingEditMode() {
      return timingEditMode;
   }

   public void setTimingEditMode( TimingEditMode mode ) {
      timingEditMode = mode;
   }

   public TimingColorMode getTimingColorMode() {
      return timingColorMode;
   }

   public void setTimingColorMode( TimingColorMode mode ) {
      timingColorMode = mode;
   }

   public boolean getSortDescriptive() {
      return sortDescriptive;
   }

   public void setSortDescriptive( boolean sortDescriptive ) {
      this.sortDescriptive = sortDescriptive;
   }

   /**
    * From here on each show flag is forwarded to the chart configuration without a copy here, so a
    * value set through this class is visible through getGanttConfiguration and the reverse.
    */
   public boolean getShowMilestones() {
      return ganttConfiguration.getShowMilestones();
   }

   public void setShowMilestones( boolean value ) {
      ganttConfiguration.setShowMilestones( value );
   }

   public boolean getShowProjects() {
      return ganttConfiguration.getShowProjects();
   }

   public void setShowProjects( boolean value ) {
      ganttConfiguration.setShowProjects( value );
   }

   public boolean getShowProcesses() {
      return ganttConfiguration.getShowProcesses();
   }

   public void setShowProcesses( boolean value ) {
      ganttConfiguration.setShowProcesses( value );
   }

   public boolean getShowJobs() {
      return ganttConfiguration.getShowJobs();
   }

   public void setShowJobs( boolean value ) {
      ganttConfiguration.setShowJobs( value );
   }

   public boolean getShowPlanned() {
      return ganttConfiguration.getShowPlanned();
   }

   public void setShowPlanned( boolean value ) {
      ganttConfiguration.setShowPlanned( value );
   }

   public boolean getShowTracked() {
      return ganttConfiguration.getShowTracked();
   }

   public void setShowTracked( boolean value ) {
      ganttConfiguration.setShowTracked( value );
   }

   public boolean getShowDates() {
      return ganttConfiguration.getShowDates();
   }

   public void setShowDates( boolean value ) {
      ganttConfiguration.setShowDates( value );
   }

   public boolean getShowEmployees() {
      return ganttConfiguration.getShowEmployees();
   }

   public void setShowEmployees( boolean value ) {
      ganttConfiguration.setShowEmployees( value );
   }

   public boolean getShowLinks() {
      return ganttConfiguration.getShowLinks();
   }

   public void setShowLinks( boolean value ) {
      ganttConfiguration.setShowLinks( value );
   }

   public boolean getShowTopProjectsOnly() {
      return ganttConfiguration.getShowTopProjectsOnly();
   }

   public void setShowTopProjectsOnly( boolean value ) {
      ganttConfiguration.setShowTopProjectsOnly( value );
   }

   public boolean getShowAbsences() {
      return ganttConfiguration.getShowAbsences();
   }

   public void setShowAbsences( boolean value ) {
      ganttConfiguration.setShowAbsences( value );
   }

   public boolean getShowCriticalPath() {
      return ganttConfiguration.getShowCriticalPath();
   }

   public void setShowCriticalPath( boolean value ) {
      ganttConfiguration.setShowCriticalPath( value );
   }

   public boolean getShowStates() {
      return ganttConfiguration.getShowStates();
   }

   public void setShowStates( boolean value ) {
      ganttConfiguration.setShowStates( value );
   }

   /**
    * Width and line height belong to the chart configuration as well; this class keeps no size of
    * its own.
    */
   public int getWidth() {
      return ganttConfiguration.getWidth();
   }

   public void setWidth( int value ) {
      ganttConfiguration.setWidth( value );
   }

   public int getLineHeight() {
      return ganttConfiguration.getLineHeight();
   }

   public void setLineHeight( int value ) {
      ganttConfiguration.setLineHeight( value );
   }

   /**
    * Chart columns, comparator and config link are forwarded like the flags; the list and
    * comparator are whatever objects the chart configuration holds.
    */
   public List<GanttColumn> getChartColumns() {
      return ganttConfiguration.getChartColumns();
   }

   public void setChartColumns( List<GanttColumn> value ) {
      ganttConfiguration.setChartColumns( value );
   }

   public Comparator<Entity> getComparator() {
      return ganttConfiguration.getComparator();
   }

   public void setComparator( Comparator<Entity> value ) {
      ganttConfiguration.setComparator( value );
   }

   public DocumentLink getConfig() {
      return ganttConfiguration.getConfig();
   }

   public void setConfig( DocumentLink value ) {
      ganttConfiguration.setConfig( value );
   }

   /**
    * From here on the scheduling settings belong to the strategy; only the priority modes and the
    * employee restriction flag can be changed through this class, the rest are read-only here.
    */
   public void clearPriorityModes() {
      projectPlanningStrategy.clearPriorityModes();
   }

   /**
    * Returns whatever collection the strategy returns; whether it may be changed is up to the
    * strategy.
    */
   public Collection<PriorityMode> getPriorityModes() {
      return projectPlanningStrategy.getPriorityModes();
   }

   public void addPriorityMode( PriorityMode priorityMode ) {
      projectPlanningStrategy.addPriorityMode( priorityMode );
   }

   public ConsumptionMode getConsumptionMode() {
      return projectPlanningStrategy.getConsumptionMode();
   }

   public int getMaxJobsPerDay() {
      return projectPlanningStrategy.getMaxJobsPerDay();
   }

   public double getMinHoursPerJob() {
      return projectPlanningStrategy.getMinHoursPerJob();
   }

   public double getCooperativeDecreaseFactor() {
      return projectPlanningStrategy.getCooperativeDecreaseFactor();
   }

   public boolean getApplyEmployeeRestrictions() {
      return projectPlanningStrategy.getApplyEmployeeRestrictions();
   }

   public void setApplyEmployeeRestrictions( boolean value ) {
      projectPlanningStrategy.setApplyEmployeeRestrictions( value );
   }

   public boolean getConsiderTrackedTime() {
      return projectPlanningStrategy.getConsiderTrackedTime();
   }

   public boolean getClosedJobsAsTracked() {
      return projectPlanningStrategy.getClosedJobsAsTracked();
   }

   public boolean getNoPlanningInThePast() {
      return projectPlanningStrategy.getNoPlanningInThePast();
   }

   public boolean getFixJobStartsInThePast() {
      return projectPlanningStrategy.getFixJobStartsInThePast();
   }

}
