package de.norvovex.projectile;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;

import java.util.Collection;

/**
 * The time tracker configuration of a client (the master "Default" or one for a role): what the
 * time tracker shows and allows.
 */
public interface TimeTracker extends Entity {

	public boolean getAddFromTo();
	public boolean getAllSubOccupations();
	public boolean getAllowFutureTracking();
	public boolean getCostUnits();
	public boolean getCreateJob_DefaultOccupation();
	public boolean getCreateJob_HideOccupation();
	public boolean getCreateJob_JobDescriptionIncludesSkill();
	public boolean getCreateJob_JobPriority0();
	public boolean getCreateJob_OnlyActiveProjects();
	public boolean getCreateJob_ProjectCaptionIncludeTopProject();
	public boolean getCreateJob_ProjectRestriction();
	public boolean getCreateJob_ShowAllFields();
	public boolean getCreateJob_SubProjectsOnly();
	public boolean getCustomerwiseTimeEntries();
	public boolean getDisableTimeColumn();
	public boolean getEnablePartField();
	public boolean getExtraContract();
	public boolean getIndependentStateAndTimeToCompletion();
	public boolean getJobTimesOverlap();
	public void setJobTimesOverlap( boolean value );
	public boolean getLocationOnTimeEntries();
	public boolean getNormalizeTimes();
	public boolean getOccupations();
	public boolean getOnlyOccupationsUsedInProject();
	public boolean getOnlySubOccupationsJob();
	public boolean getPresetLocation();
	public boolean getPresetOccupation();
	public boolean getShiftPeriods();
	public void setShiftPeriods( boolean value );
	public boolean getShowFavoriteSelector();
	public boolean getShowInternalNoteField();
	public boolean getShowInternalNoteFirst();
	public boolean getStrictBreaksCheck();
	public boolean getTickets();
	public int getAddMinutesToStopWatch();
	public int getDayListHeight();
	public int getDurationFormat();
	public int getDurationFormatTimeToCompletion();
	public int getJobBoxWidth();
	public int getJobDropWidth();
	public int getMaxDescriptionLength();
	public int getMinimumBreakMinutes();
	public boolean getNull_MinimumBreakMinutes();
	public double getMaxOverTime();
	public double getMaxActualTime();
	public boolean getNull_MaxActualTime();
	public double getMaxActualTimeExternalProject();
	public boolean getNull_MaxActualTimeExternalProject();
	public double getMaxActualTimeExternalEmployee();
	public boolean getNull_MaxActualTimeExternalEmployee();
	public double getMaxAssessableTime();
	public boolean getNull_MaxAssessableTime();
	public boolean getButton_DuplicateFreeJob();
	public boolean getCombineFreeJobsToProcess();
	public boolean getAllowTrackingOnFreeJobs();
	public boolean getAutomatedReleaseForCopiedJobs();
	public String getAddMinutesToStopWatchGroup();
	public String getAssessableTimeMode();
	/** The customer plausibility check: a class name, or "bshclass:" and a script; null for none. */
	public String getCustomerPlausiCheck();
	public String getBreaksMonday();
	public String getBreaksTuesday();
	public String getBreaksWednesday();
	public String getBreaksThursday();
	public String getBreaksFriday();
	public String getBreaksSaturday();
	public String getBreaksSunday();
	public String getCaptionsCategoryInternalNote();
	public String getDefaultSortingJobListView();
	public boolean getNull_DefaultSortingJobListView();
	public String getInternalNoteCollection();
	public String getName();
	public String getRole();
	public Collection<Value> getExcludePresenceFromFlexTime();
	public Collection<Value> getJobListOrder();
	public Collection<Value> getOrderOfColumns();
	public Collection getGeneralGroupTrackingAccess();

}
