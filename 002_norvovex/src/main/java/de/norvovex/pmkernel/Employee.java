package de.norvovex.pmkernel;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.workflow.ContextData;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.projectile.Projectile;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * High-level interface to the Projectile System Employee document
 */
public interface Employee extends Entity {

	
	/**
	 * How to pick a contract for a date: only one covering it, the last one before, or the first
	 * one after.
	 */
	public enum FindContract {
		ONLY_SUITABLE,
		LAST_BEFORE,
		FIRST_AFTER
	};
	
	
	public boolean getHasContracts ();
	
	/**
	 * Result with ONLY_SUITABLE may be null when no contract covers the date.
	 */
	public EmployeeContract getContract (Date date, FindContract findContract);
	
	public EntityList<EmployeeContract> getContracts ();
	
	/**
	 * Returns the personnel number
	 */
	public String getPersonalNumber ();
	
	/**
	 * Returns the maximum capability of this employee
	 */
	public double getMaxCapability ();

	/**
	 * Returns the working time in hours per day
	 */
	public double getWorkTime ();

	/**
	 * Returns the planned working time of this employee on the given day.
	 * 
	 * @param projectile the connection to access projectile entities
	 * @param day date to check the contract for.
	 * @param defaultContracts applies the default contract, if no contract exists at the given day
	 */
	public double findPlannedWorkingTime (Projectile projectile, Date day,
			ComputationCache computationCache, boolean strict,
			boolean defaultContracts, FindContract findContract,
			SortedMap<DateTime, Document> workingTimes);
	
	/**
	 * Shorter form of the lookup without strict and default contract flags.
	 */
	public double findPlannedWorkingTime (
			Projectile projectile, Date day,
			ComputationCache computationCache,
			FindContract findContract,
			SortedMap<DateTime, Document> workingTimes);
	
	/**
	 * Working hours per day over the range, as a date indexed list.
	 */
	public DateList<Double> findPlannedWorkingTimes (
			Projectile projectile, Date begin, Date end,
			ComputationCache computationCache,
			FindContract findContract);
	
	public DateList<Double> findPlannedWorkingTimes (
			Projectile projectile, PersonDayTime begin, PersonDayTime end,
			ComputationCache computationCache,
			FindContract findContract);

	public DateList<Double> findPlannedWorkingTimes (
			Projectile projectile, Date begin, Date end,
			ComputationCache computationCache, boolean strict,
			boolean defaultContracts, FindContract findContract);
	
	public DateList<Double> findPlannedWorkingTimes (
			Projectile projectile, PersonDayTime begin, PersonDayTime end,
			ComputationCache computationCache, boolean strict,
			boolean defaultContracts, FindContract findContract);

	public boolean getActive ();
	
	/**
	 * Returns the calendar for this employee
	 */
	public Calendar getCalendar ();
	
	public String getFiliale ();
	
	/**
	 * Returns all vacations
	 */
	public DateList<WorkingTime> findVacations ();
	
	/**
	 * Returns all vacations in the given range
	 */
	public DateList<WorkingTime> findVacations (Date begin, Date end);
	
	/**
	 * Returns all absences that were just applied for in the given range
	 */
	public DateList<WorkingTime> findAppliedForAbsences (Date begin, Date end, WorkingTimeType workingTimeType);

	/**
	 * Returns all absences that were denied in the given range
	 */
	public DateList<WorkingTime> findDeniedAbsences (Date begin, Date end, WorkingTimeType workingTimeType);
	
	/**
	 * Returns all absences in the given range
	 */
	public DateList<WorkingTime> findAbsences (Date begin, Date end, WorkingTimeType workingTimeType);

	/**
	 * Returns all vacations that were just applied for in the given range
	 */
	public DateList<WorkingTime> findAppliedForVacations (Date begin, Date end);

	/**
	 * Returns all vacations that were denied in the given range
	 */
	public DateList<WorkingTime> findDeniedVacations (Date begin, Date end);
	
	/**
	 * Returns all sparetime compensations
	 */
	public DateList<WorkingTime> findSparetimeCompensations ();
	
	/**
	 * Returns all sparetime compensations in a given range
	 */
	public DateList<WorkingTime> findSparetimeCompensations (Date begin, Date end);

	/**
	 * Returns all sparetime compensations that were just applied for in the range given
	 */
	public DateList<WorkingTime> findAppliedForSparetimeCompensations (Date begin, Date end);

	/**
	 * Returns all sparetime compensations that were denied in the range given
	 */
	public DateList<WorkingTime> findDeniedSparetimeCompensations (Date begin, Date end);
	
	/**
	 * Returns all jobs that are assigned to this employee
	 */
	public Set<Job> getJobs ();
	
	/**
	 * Returns all jobs that overlap with the given time span and are assigned to this employee
	 */
	public Set<Job> getJobs (PureDate begin, PureDate end);
	
	/**
	 * Checks if the employee is working after the given date
	 */
	public boolean isWorkingAfter (Date date);
	
	/**
	 * Checks, if the employee is working before the given date
	 */
	public boolean isWorkingBefore (Date date);

	/**
	 * Returns the number of working days in the given period
	 */
	public double findWorkingDays (
		Projectile projectile, Date begin, Date end,
		ComputationCache computationCache
		);

	/**
	 * Returns the number of working days in the given period
	 */
	public double findWorkingDays (
		Projectile projectile, PersonDayTime begin, PersonDayTime end,
		ComputationCache computationCache
		);
	
	/**
	 * Returns all absences
	 */
	public DateList<WorkingTime> findAbsences ();

	/**
	 * Returns all absences in the given period
	 */
	public DateList<WorkingTime> findAbsences (Date begin, Date end);	

	/**
	 * Returns all working times in the given period
	 */
	public DateList<WorkingTime> findAllWorkingTimes (Date begin, Date end);	

	/**
	 * Returns all working times in the given period that have a type that is on the filter list
	 */
	public DateList<Double> findWorkingTimesInDays (Projectile projectile, Date begin, Date end, String filter);	

	/**
	 * Finds the daily holiday resulting from time accounting
	 */
	public double findDailyHoliday (
			Date day, TimeAccountingSystem timeAccountingSystem,
			ComputationCache computationCache, Projectile projectile
	);	

	/**
	 * Basic personal and contact data of the employee document.
	 */
	public String getName ();
	
	public String getFirstName ();
	
	public String getAddress ();
	
	public String getPostalCode ();
	
	public String getCity ();
	
	public String getCountry ();
	
	public String getWorkPhone ();
	
	public String getHomePhone ();
	
	public String getHandy ();
	
	public String getEmail ();
	
	public String getDepartment ();
	
	public String getFunction ();
	
	public String getCostCenter ();
	
	public CostCenter getCostCenterDocument ();
	
	/**
	 * Several employees may share a personnel number, hence a set.
	 */
	public Set<Employee> findByPersonalNumber (String pn);
	
	/**
	 * Blocks time tracking up to the given date; unrestrict removes the block.
	 */
	public void restrictTimeTracking (Date restriction);
	
	public void unrestrictTimeTracking ();
	
	public Date getTrackingRestriction ();
	
	public void setTrackingRestriction (Date date);
	
	/**
	 * Previous restriction date, kept alongside the current one.
	 */
	public Date getTrackingRestrictionPrev ();
	
	public void setTrackingRestrictionPrev (Date date);
	
	public Date getLastHolidayBookingDate ();
	
	public String getStatus ();
	
	/**
	 * True when the employee can be planned without capacity limit.
	 */
	public boolean getUnlimitedPlanable ();

	/**
	 * Applies for a series of absences for this employee
	 */
	public double applyForAbsence (
			Projectile projectile,
			Date begin, Date end, EntityFactory entityFactory,
			WorkingTimeType workingTimeType,
			String comment, ContextData context)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Applies for a series of absences for this employee
	 */
	public void applyForHoliday (
			Projectile projectile,
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;

	/**
	 * Applies for a series of absences for this employee
	 */
	public void applyForHolidayRemoval (
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;

	/**
	 * Applies for a series of absences for this employee
	 */
	public void applyForAbsenceRemoval (
			Date begin, Date end, EntityFactory entityFactory,
			WorkingTimeType workingTimeType)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Approves a series of absences for this employee
	 */
	public void approveAbsence (
			Projectile projectile,
			Date begin, Date end, EntityFactory entityFactory,
			WorkingTimeType workingTimeType,
			String addComment, ContextData contextData
	)
			throws ApplicationException, DatastoreException;

	/**
	 * Approves a series of absences for this employee
	 */
	public void approveHoliday (
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;

	/**
	 * Approves a series of absences for this employee
	 */
	public void approveAbsenceRemoval (
			Date begin, Date end, EntityFactory entityFactory,
			WorkingTimeType workingTimeType)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Approves a series of absences for this employee
	 */
	public void approveHolidayRemoval (
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Denies a series of absences for this employee
	 */
	public void denyAbsence (
			Date begin, Date end, EntityFactory entityFactory,
			WorkingTimeType workingTimeType)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Denies a series of absences for this employee
	 */
	public void denyHoliday (
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Denies a series of absences for this employee
	 */
	public void denyAbsenceRemoval (
			Date begin, Date end, EntityFactory entityFactory,
			WorkingTimeType workingTimeType)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Denies a series of absences for this employee
	 */
	public void denyHolidayRemoval (
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;

	/**
	 * Removes a series of absences for this employee
	 */
	public void removeHoliday (Date begin, Date end)
			throws ApplicationException, DatastoreException;

	/**
	 * Removes a series of absences for this employee
	 */
	public void removeAbsence (Date begin, Date end, WorkingTimeType workingTimeType)
			throws ApplicationException, DatastoreException;

	/**
	 * Creates a block of absences for this employee
	 */
	public void createAbsences (
			Projectile projectile,
			Date begin, Date end,
			WorkingTimeType workingTimeType,
			String comment, EntityFactory entityFactory
	)
		throws ApplicationException, DatastoreException;

	/**
	 * Applies for a block of sparetime compensation
	 */
	public void applyForSparetimeCompensation (
			Projectile projectile,
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Approves a block of sparetime compensation
	 */
	public void approveSparetimeCompensation (
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;

	/**
	 * Denies a block of sparetime compensation
	 */
	public void denySparetimeCompensation (
			Date begin, Date end, EntityFactory entityFactory)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Removes a block of sparetime compensation
	 */
	public void removeSparetimeCompensation (Date begin, Date end)
			throws ApplicationException, DatastoreException;
	
	/**
	 * Returns all units that this member belongs to
	 */
	public EntityList<Unit> getUnits ();
	
	/**
	 * Calculate the remaining vacation for the given day.
	 */
	public double calculateRemainingHoliday (
			DateTime day, boolean unapprovedAbsences,
			boolean includeDailyHoliday);
	
	/**
	 * Finds all periods at which the employee had absences of the given type.
	 * <b>NOTE</b>: using this method may impose a huge computational complexity on the system,
	 * since all absences are loaded and checked for the given type (possibly over a range of
	 * days set by the computation cache and actually also the cache might not be used bacause
	 * the absences can not be linked by job)!
	 */
	public List<TimePeriod> findAbsencePeriods (
			Projectile projectile, WorkingTimeType type,
			ComputationCache computationCache
	);
	
}
