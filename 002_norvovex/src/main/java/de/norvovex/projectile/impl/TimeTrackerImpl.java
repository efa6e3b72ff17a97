/*
 * Implements the time tracker configuration on top of a NamedDataSupport: each getter reads the
 * field of the same name, and each of the two setters writes it. The constructors differ only in
 * where that data comes from: a supplied store, a Document wrapped in DocumentNamedDataSupport, an
 * empty SimpleNamedDataSupport, or a LayeredData over two existing configurations. LayeredData
 * decides per field whether the overlay or the master answers and sends every write to the
 * overlay, so a role configuration can override single fields of its master while the rest stay
 * shared.
 */
package de.norvovex.projectile.impl;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.entity.Entity;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import de.norvovex.projectile.ProjectileConfigRealmType;
import de.norvovex.projectile.TimeTracker;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Time tracker configuration stored in a NamedDataSupport; each field is read and written under its
 * name, and "Name" is the key field. A configuration laid over a master reads every field it does
 * not set itself from the master.
 */
public class TimeTrackerImpl extends AbstractEntityImpl implements TimeTracker {

	/**
	 * Uses the given store as is; reads and writes go straight to it.
	 */
	public TimeTrackerImpl( EntityRealm realm, NamedDataSupport data ) {
		super( realm, ProjectileConfigRealmType.TIME_TRACKER, data, "Name" );
	}

	/**
	 * The realm must be an AbstractEntityRealm, because it is cast to one for
	 * DocumentNamedDataSupport; another realm type fails with ClassCastException.
	 */
	public TimeTrackerImpl( EntityRealm realm, Document document ) {
		super( realm, ProjectileConfigRealmType.TIME_TRACKER, new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ), "Name" );
	}

	/**
	 * Starts from an empty SimpleNamedDataSupport, so each field reads as whatever that store
	 * returns for a missing name until it is set.
	 */
	public TimeTrackerImpl( EntityRealm realm ) {
		super( realm, ProjectileConfigRealmType.TIME_TRACKER, new SimpleNamedDataSupport(), "Name" );
	}

	/**
	 * The overlay's fields over the master's; changes go to the overlay.
	 */
	public TimeTrackerImpl( TimeTracker master, TimeTracker overlay ) {
		// The realm comes from the master, and both arguments must be AbstractEntityImpl
		// instances, since they are cast to reach getData; any other TimeTracker fails with
		// ClassCastException.
		super( master.getRealm(), ProjectileConfigRealmType.TIME_TRACKER,
			new LayeredData( ( (AbstractEntityImpl) master ).getData(), ( (AbstractEntityImpl) overlay ).getData() ), "Name" );
	}

	/**
	 * Every getter below looks its field up by a literal name, so renaming a stored field means
	 * changing the matching string here as well.
	 */
	public boolean getAddFromTo() {
		return data.booleanValue( "AddFromTo" );
	}

	public boolean getAllSubOccupations() {
		return data.booleanValue( "AllSubOccupations" );
	}

	public boolean getAllowFutureTracking() {
		return data.booleanValue( "AllowFutureTracking" );
	}

	public boolean getCostUnits() {
		return data.booleanValue( "CostUnits" );
	}

	public boolean getCreateJob_DefaultOccupation() {
		return data.booleanValue( "CreateJob_DefaultOccupation" );
	}

	public boolean getCreateJob_HideOccupation() {
		return data.booleanValue( "CreateJob_HideOccupation" );
	}

	public boolean getCreateJob_JobDescriptionIncludesSkill() {
		return data.booleanValue( "CreateJob_JobDescriptionIncludesSkill" );
	}

	public boolean getCreateJob_JobPriority0() {
		return data.booleanValue( "CreateJob_JobPriority0" );
	}

	public boolean getCreateJob_OnlyActiveProjects() {
		return data.booleanValue( "CreateJob_OnlyActiveProjects" );
	}

	public boolean getCreateJob_ProjectCaptionIncludeTopProject() {
		return data.booleanValue( "CreateJob_ProjectCaptionIncludeTopProject" );
	}

	public boolean getCreateJob_ProjectRestriction() {
		return data.booleanValue( "CreateJob_ProjectRestriction" );
	}

	public boolean getCreateJob_ShowAllFields() {
		return data.booleanValue( "CreateJob_ShowAllFields" );
	}

	public boolean getCreateJob_SubProjectsOnly() {
		return data.booleanValue( "CreateJob_SubProjectsOnly" );
	}

	public boolean getCustomerwiseTimeEntries() {
		return data.booleanValue( "CustomerwiseTimeEntries" );
	}

	public boolean getDisableTimeColumn() {
		return data.booleanValue( "DisableTimeColumn" );
	}

	public boolean getEnablePartField() {
		return data.booleanValue( "EnablePartField" );
	}

	public boolean getExtraContract() {
		return data.booleanValue( "ExtraContract" );
	}

	public boolean getIndependentStateAndTimeToCompletion() {
		return data.booleanValue( "IndependentStateAndTimeToCompletion" );
	}

	public boolean getJobTimesOverlap() {
		return data.booleanValue( "JobTimesOverlap" );
	}

	/**
	 * The boolean is boxed and handed to setValue; in a layered configuration it lands in the
	 * overlay only, and the master keeps its own value.
	 */
	public void setJobTimesOverlap( boolean value ) {
		data.setValue( "JobTimesOverlap", value );
	}

	public boolean getLocationOnTimeEntries() {
		return data.booleanValue( "LocationOnTimeEntries" );
	}

	public boolean getNormalizeTimes() {
		return data.booleanValue( "NormalizeTimes" );
	}

	public boolean getOccupations() {
		return data.booleanValue( "Occupations" );
	}

	public boolean getOnlyOccupationsUsedInProject() {
		return data.booleanValue( "OnlyOccupationsUsedInProject" );
	}

	public boolean getOnlySubOccupationsJob() {
		return data.booleanValue( "OnlySubOccupationsJob" );
	}

	public boolean getPresetLocation() {
		return data.booleanValue( "PresetLocation" );
	}

	public boolean getPresetOccupation() {
		return data.booleanValue( "PresetOccupation" );
	}

	public boolean getShiftPeriods() {
		return data.booleanValue( "ShiftPeriods" );
	}

	public void setShiftPeriods( boolean value ) {
		data.setValue( "ShiftPeriods", value );
	}

	public boolean getShowFavoriteSelector() {
		return data.booleanValue( "ShowFavoriteSelector" );
	}

	public boolean getShowInternalNoteField() {
		return data.booleanValue( "ShowInternalNoteField" );
	}

	public boolean getShowInternalNoteFirst() {
		return data.booleanValue( "ShowInternalNoteFirst" );
	}

	public boolean getStrictBreaksCheck() {
		return data.booleanValue( "StrictBreaksCheck" );
	}

	public boolean getTickets() {
		return data.booleanValue( "Tickets" );
	}

	public int getAddMinutesToStopWatch() {
		return data.intValue( "AddMinutesToStopWatch" );
	}

	public int getDayListHeight() {
		return data.intValue( "DayListHeight" );
	}

	public int getDurationFormat() {
		return data.intValue( "DurationFormat" );
	}

	public int getDurationFormatTimeToCompletion() {
		return data.intValue( "DurationFormatTimeToCompletion" );
	}

	public int getJobBoxWidth() {
		return data.intValue( "JobBoxWidth" );
	}

	public int getJobDropWidth() {
		return data.intValue( "JobDropWidth" );
	}

	public int getMaxDescriptionLength() {
		return data.intValue( "MaxDescriptionLength" );
	}

	public int getMinimumBreakMinutes() {
		return data.intValue( "MinimumBreakMinutes" );
	}

	/**
	 * Reports whether the stored field is null; in a layered configuration this is the answer of
	 * whichever layer source picks, so an overlay null that was not set through that LayeredData
	 * reports the master's state.
	 */
	public boolean getNull_MinimumBreakMinutes() {
		return data.getNull( "MinimumBreakMinutes" );
	}

	public double getMaxOverTime() {
		return data.doubleValue( "MaxOverTime" );
	}

	public double getMaxActualTime() {
		return data.doubleValue( "MaxActualTime" );
	}

	public boolean getNull_MaxActualTime() {
		return data.getNull( "MaxActualTime" );
	}

	public double getMaxActualTimeExternalProject() {
		return data.doubleValue( "MaxActualTimeExternalProject" );
	}

	public boolean getNull_MaxActualTimeExternalProject() {
		return data.getNull( "MaxActualTimeExternalProject" );
	}

	public double getMaxActualTimeExternalEmployee() {
		return data.doubleValue( "MaxActualTimeExternalEmployee" );
	}

	public boolean getNull_MaxActualTimeExternalEmployee() {
		return data.getNull( "MaxActualTimeExternalEmployee" );
	}

	public double getMaxAssessableTime() {
		return data.doubleValue( "MaxAssessableTime" );
	}

	public boolean getNull_MaxAssessableTime() {
		return data.getNull( "MaxAssessableTime" );
	}

	public boolean getButton_DuplicateFreeJob() {
		return data.booleanValue( "Button_DuplicateFreeJob" );
	}

	public boolean getButton_DirectlyCopyFreeJob() {
		return data.booleanValue( "Button_DirectlyCopyFreeJob" );
	}

	public boolean getFilterFreeJobsAbstract() {
		return data.booleanValue( "FilterFreeJobsAbstract" );
	}

	public boolean getFilterFreeJobsOccupation() {
		return data.booleanValue( "FilterFreeJobsOccupation" );
	}

	public boolean getFilterFreeJobsOnlyReleased() {
		return data.booleanValue( "FilterFreeJobsOnlyReleased" );
	}

	public boolean getFilterFreeJobsProject() {
		return data.booleanValue( "FilterFreeJobsProject" );
	}

	public boolean getFilterFreeJobsUnit() {
		return data.booleanValue( "FilterFreeJobsUnit" );
	}

	public boolean getOldGUIFreeJobs() {
		return data.booleanValue( "OldGUIFreeJobs" );
	}

	public boolean getOpenFreeJobRow() {
		return data.booleanValue( "OpenFreeJobRow" );
	}

	/**
	 * Asks about the same field getFilterFreeJobsProject reads, so callers can tell an unset flag
	 * from false.
	 */
	public boolean getNull_FilterFreeJobsProject() {
		return data.getNull( "FilterFreeJobsProject" );
	}

	public boolean getCombineFreeJobsToProcess() {
		return data.booleanValue( "CombineFreeJobsToProcess" );
	}

	public boolean getAllowTrackingOnFreeJobs() {
		return data.booleanValue( "AllowTrackingOnFreeJobs" );
	}

	public boolean getAutomatedReleaseForCopiedJobs() {
		return data.booleanValue( "AutomatedReleaseForCopiedJobs" );
	}

	public String getAddMinutesToStopWatchGroup() {
		return data.stringValue( "AddMinutesToStopWatchGroup" );
	}

	public String getAssessableTimeMode() {
		return data.stringValue( "AssessableTimeMode" );
	}

	public String getCustomerPlausiCheck() {
		return data.stringValue( "CustomerPlausiCheck" );
	}

	public String getBreaksMonday() {
		return data.stringValue( "BreaksMonday" );
	}

	public String getBreaksTuesday() {
		return data.stringValue( "BreaksTuesday" );
	}

	public String getBreaksWednesday() {
		return data.stringValue( "BreaksWednesday" );
	}

	public String getBreaksThursday() {
		return data.stringValue( "BreaksThursday" );
	}

	public String getBreaksFriday() {
		return data.stringValue( "BreaksFriday" );
	}

	public String getBreaksSaturday() {
		return data.stringValue( "BreaksSaturday" );
	}

	public String getBreaksSunday() {
		return data.stringValue( "BreaksSunday" );
	}

	public String getCaptionsCategoryInternalNote() {
		return data.stringValue( "CaptionsCategoryInternalNote" );
	}

	public String getDefaultSortingJobListView() {
		return data.stringValue( "DefaultSortingJobListView" );
	}

	public boolean getNull_DefaultSortingJobListView() {
		return data.getNull( "DefaultSortingJobListView" );
	}

	public String getInternalNoteCollection() {
		return data.stringValue( "InternalNoteCollection" );
	}

	public String getName() {
		return data.stringValue( "Name" );
	}

	public String getRole() {
		return data.stringValue( "Role" );
	}

	/**
	 * The cast is unchecked; in a layered configuration the whole collection comes from one layer,
	 * overlay or master, and the two are never merged.
	 */
	public Collection<Value> getExcludePresenceFromFlexTime() {
		return (Collection<Value>) data.collectionValue( "ExcludePresenceFromFlexTime" );
	}

	public Collection<Value> getJobListOrder() {
		return (Collection<Value>) data.collectionValue( "JobListOrder" );
	}

	public Collection<Value> getOrderOfColumns() {
		return (Collection<Value>) data.collectionValue( "OrderOfColumns" );
	}

	public Collection getGeneralGroupTrackingAccess() {
		return (Collection) data.collectionValue( "GeneralGroupTrackingAccess" );
	}
	/**
	 * The id is the Name field, the key of the configuration.
	 */
	public String getId() {
		return getName();
	}

	/**
	 * Reads a field from the overlay where it is set there, else from the master.
	 */
	private static class LayeredData implements NamedDataSupport {

		private final NamedDataSupport master;
		private final NamedDataSupport overlay;
		/**
		 * Names set to null through this object; they make the overlay win even though its value
		 * is null, which source would otherwise skip. The set lives only here and is not written
		 * to either store, so a LayeredData built later over the same overlay starts empty and
		 * reads a stored null through to the master.
		 */
		private final Set<String> nulled = new HashSet<String>();

		LayeredData( NamedDataSupport master, NamedDataSupport overlay ) {
			this.master = master;
			this.overlay = overlay;
		}

		/**
		 * && binds tighter than ||, so the overlay answers when the name was nulled here or when
		 * the overlay holds a non-null value; otherwise the master does. Example: master
		 * MaxActualTime 10 and an overlay without it gives 10; after setValue("MaxActualTime", 8)
		 * it gives 8; after setNull it reads the overlay's null instead of falling back to 10.
		 */
		private NamedDataSupport source( String name ) {
			return nulled.contains( name ) || overlay.has( name ) && !overlay.getNull( name ) ? overlay : master;
		}

		public String stringValue( String name ) {
			return source( name ).stringValue( name );
		}

		public double doubleValue( String name ) {
			return source( name ).doubleValue( name );
		}

		public int intValue( String name ) {
			return source( name ).intValue( name );
		}

		public boolean booleanValue( String name ) {
			return source( name ).booleanValue( name );
		}

		public Date dateValue( String name ) {
			return source( name ).dateValue( name );
		}

		public Date dateTimeValue( String name ) {
			return source( name ).dateTimeValue( name );
		}

		public Entity entityValue( String name ) throws DataNotFoundException {
			return source( name ).entityValue( name );
		}

		public Collection collectionValue( String name ) {
			return source( name ).collectionValue( name );
		}

		/**
		 * True if either layer has the field, so has can be true while the master is the layer
		 * that answers.
		 */
		public boolean has( String name ) {
			return overlay.has( name ) || master.has( name );
		}

		public boolean getNull( String name ) {
			return source( name ).getNull( name );
		}

		/**
		 * Records the name so later reads keep the overlay's null rather than falling through to
		 * the master.
		 */
		public void setNull( String name ) {
			overlay.setNull( name );
			nulled.add( name );
		}

		/**
		 * Clears any recorded null; reads then prefer the overlay's new value, unless that value
		 * is itself null, in which case they fall back to the master.
		 */
		public void setValue( String name, Object value ) {
			overlay.setValue( name, value );
			nulled.remove( name );
		}

	}

}
