/*
 * Collects the settings for building a flat entity list: include flags, an ordered list of entity
 * types and one comparator per type. Each add method appends its type to the order and stores its
 * comparator in the same field the matching setter writes, so whichever of the two is called last
 * wins. The no-argument add methods pass null, which replaces any comparator set before. Nothing
 * here reads the settings; they are only stored and handed out through getters.
 */
package de.norvovex.pmkernel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FlatListConfiguration {

	/**
	 * Root, deadlines and projects start out included; a caller must use the setters to turn them
	 * off.
	 */
	private boolean includeRoot = true;
		
	private boolean includeDeadlines = true;
	
	/**
	 * Types appear in the order their add methods were called, and a type appears more than once
	 * if its add method is called more than once.
	 */
	private List<EntityType> order = new ArrayList<EntityType>();
	
	private boolean includeProjects = true;
	
	
	public void addProcesses() { addProcesses( null ); }
	
	public void addProcesses( Comparator processComparator ) {
		
		order.add( EntityType.PROCESS );
		
		this.processComparator = processComparator;
	}
	
	public void addProjects() { addProjects( null ); }

	public void addProjects( Comparator<Entity> projectComparator ) {
		
		order.add( EntityType.PROJECT );
		
		this.projectComparator = projectComparator;
	}

	
	public void addJobs() { addJobs( null ); }

	public void addJobs( Comparator jobComparator ) {
		
		order.add( EntityType.JOB );
		
		this.jobComparator = jobComparator;
	}
	
	
	public void addMilestones() { addMilestones( null ); }
	
	public void addMilestones( Comparator milestoneComparator ) {
		
		order.add( EntityType.MILESTONE );
		
		this.milestoneComparator = milestoneComparator;
	}


	public boolean getIncludeRoot() {
		
		return includeRoot;
	}


	public void setIncludeRoot( boolean includeRoot ) {
		
		this.includeRoot = includeRoot;
	}


	/**
	 * Returns the live list rather than a copy, so a caller that changes it changes this
	 * configuration's order.
	 */
	public List<EntityType> getOrder() {
		
		return order;
	}


	public boolean getIncludeDeadlines() {
		
		return includeDeadlines;
	}


	public void setIncludeDeadlines( boolean includeDeadlines ) {
		
		this.includeDeadlines = includeDeadlines;
	}


	public boolean getIncludeProjects() {
		
		return includeProjects;
	}


	public void setIncludeProjects( boolean includeProjects ) {
		
		this.includeProjects = includeProjects;
	}


	private boolean sortDepth = false;
	
	public boolean getSortDepth() {
		
		return sortDepth;
	}


	public void setSortDepth( boolean sortDepth ) {
		
		this.sortDepth = sortDepth;
	}
	

	private boolean showProjectAbove = false;
	
	public boolean getShowProjectAbove() {
		
		return showProjectAbove;
	}


	public void setShowProjectAbove( boolean showProjectAbove ) {
		
		this.showProjectAbove = showProjectAbove;
	}


	private Comparator<Entity> projectComparator;
	private Comparator<Entity> jobComparator;
	private Comparator<Entity> processComparator;
	private Comparator<Entity> milestoneComparator;
	/**
	 * No add method exists for deadlines, so this comparator is set only through
	 * setDeadlineCompator, and DEADLINE enters the order only if a caller adds it to the list
	 * returned by getOrder.
	 */
	private Comparator<Entity> deadlineCompator;
	/**
	 * Unlike the per-type comparators, no add method sets this one; only setComparator does.
	 */
	private Comparator<Entity> comparator;
	
	
	public Comparator<Entity> getProjectComparator() {
		
		return projectComparator;
	}


	public void setProjectComparator( Comparator<Entity> projectComparator ) {
		
		this.projectComparator = projectComparator;
	}


	public Comparator<Entity> getJobComparator() {
		
		return jobComparator;
	}


	public void setJobComparator( Comparator<Entity> jobComparator ) {
		
		this.jobComparator = jobComparator;
	}


	public Comparator<Entity> getProcessComparator() {
		
		return processComparator;
	}


	public void setProcessComparator( Comparator<Entity> processComparator ) {
		
		this.processComparator = processComparator;
	}


	public Comparator<Entity> getMilestoneComparator() {
		
		return milestoneComparator;
	}


	public void setMilestoneComparator( Comparator<Entity> milestoneComparator ) {
		
		this.milestoneComparator = milestoneComparator;
	}


	public Comparator<Entity> getDeadlineCompator() {
		
		return deadlineCompator;
	}


	public void setDeadlineCompator( Comparator<Entity> deadlineCompator ) {
		
		this.deadlineCompator = deadlineCompator;
	}


	public Comparator<Entity> getComparator() {
		
		return comparator;
	}


	public void setComparator( Comparator<Entity> comparator ) {
		
		this.comparator = comparator;
	}


	private boolean showJobsInsideProcesses = true;
	
	
	public boolean getShowJobsInsideProcesses() {
		
		return showJobsInsideProcesses;
	}


	public void setShowJobsInsideProcesses( boolean showJobsInsideProcesses ) {
		
		this.showJobsInsideProcesses = showJobsInsideProcesses;
	}
	
	
}
