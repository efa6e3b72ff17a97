package de.norvovex.pmkernel.model;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateListImpl;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.MathUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PersonDayTime;
import com.cyteto.v20.workflow.ContextData;

import de.norvovex.entity.entities.Employees;
import de.norvovex.modules.staffTransfer.StaffTransferUtils;
import de.norvovex.pmkernel.Calendar;
import de.norvovex.pmkernel.DayMode;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EmployeeContract;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeMode;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.data.EmployeeData;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel.util.CalendarUtils;
import de.norvovex.pmkernel.util.EmployeeUtils;
import de.norvovex.pmkernel.util.EntityUtils;
import de.norvovex.projectile.Projectile;
import de.norvovex.util.InvalidDateException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public abstract class EmployeeModel extends EmployeeData implements Container {

	@Override
	public EmployeeContract getContract( Date date, Employee.FindContract findContractStrategy ) {

		EntityList contracts = getContracts();
		EmployeeContract contractBefore = null;
		EmployeeContract contractAfter = null;

		for( int i = 0; i < contracts.size(); i++ ) {

			EmployeeContract contract = (EmployeeContract) contracts.getEntity( i );

			if( contract != null ) {

				// A contract without begin date is treated as beginning now
				Date contractBegin = contract.getBegin();
				if( contractBegin == null )
					contractBegin = new Date();

				// The contract covers the date
				if( ! contractBegin.after( date )
						&& ( contract.getEnd() == null || ! contract.getEnd().before( date ) ) )
					return contract;

				// Remember the closest contracts before and after the date
				if( contractBegin.before( date ) ) {
					if( contractBefore == null || contractBegin.after( contractBefore.getBegin() ) )
						contractBefore = contract;
				} else if( contractBegin.after( date )
						&& ( contractAfter == null || contractBegin.before( contractAfter.getBegin() ) ) ) {
					contractAfter = contract;
				}

			}

		}

		if( contracts.size() != 0 && findContractStrategy != Employee.FindContract.ONLY_SUITABLE ) {

			if( findContractStrategy == Employee.FindContract.FIRST_AFTER ) {
				if( contractBefore == null && contractAfter != null )
					return contractAfter;
			} else if( findContractStrategy == Employee.FindContract.LAST_BEFORE && contractBefore != null
					&& contractAfter == null ) {
				return contractBefore;
			}

			return null;

		}

		return null;

	}

	
	@Override
	public void notifyAdd( EntityList list, int pos, Entity nw ) {
	}

	
	@Override
	public void notifyRemove( EntityList list, int pos, Entity old ) {
	}

	

	@Override
	public DocumentValidity checkValid() {
		return null;
	}

	
	@Override
	public DateList<Double> findPlannedWorkingTimes(
			Projectile projectile,
			Date start,
			Date end,
			ComputationCache computationCache,
			Employee.FindContract findContractStrategy) {
		
		return findPlannedWorkingTimes( projectile, start, end, computationCache, false, false, findContractStrategy );
		
	}
	

	@Override
	public DateList<Double> findPlannedWorkingTimes(
			Projectile projectile,
			PersonDayTime start,
			PersonDayTime end,
			ComputationCache computationCache,
			Employee.FindContract findContractStrategy) {
		
		return findPlannedWorkingTimes( projectile, start, end, computationCache, false, false, findContractStrategy );

	}
	

	@Override
	public DateList<Double> findPlannedWorkingTimes(
			Projectile projectile,
			PersonDayTime start,
			PersonDayTime end,
			ComputationCache computationCache,
			boolean usePassiveEmployees, // TODO Why is this used?
			boolean considerAbsences,
			Employee.FindContract findContractStrategy) {
		
		// A null bound is passed on as a null date, which the Date overload rejects with a
		// RuntimeException.
		Date startDate = start != null ? start.getDay() : null;
		Date endDate = end != null ? end.getDay() : null;
		
		DateList<Double> result = findPlannedWorkingTimes( projectile, startDate, endDate, computationCache, usePassiveEmployees, considerAbsences, findContractStrategy );

		// The day-based lookup below works on whole days, so the result is trimmed afterwards to
		// the exact start and end given as PersonDayTime.
		return CollectionUtils.getAll( result, start, end );
		
	}
	
	
	@Override
	public DateList<Double> findPlannedWorkingTimes(
			Projectile projectile,
			Date start,
			Date end,
			ComputationCache computationCache,
			boolean usePassiveEmployees,
			boolean considerAbsences,
			Employee.FindContract findContractStrategy) {
				
		if (start == null || end == null )
			throw new RuntimeException( "Start and end must not be null in findPlannedWorkingTimes(Date, Date)." +
					" Start=" + start + ", end=" + end );
		
		// One map is shared by all days of the range so that StaffTransferUtils can reuse what it
		// loaded for earlier days instead of reloading it for every date.
		SortedMap<DateTime, Document> projectsCache = new TreeMap<DateTime, Document>();
		DateList<Double> result = new DateListImpl( start, end );
		
		// Both start and end are included; every day of the range gets an entry, including days
		// with 0.0 planned time.
		for( Date date : DateUtils.dates( start, end ) ) {
			
			Double plannedWorkingTime =
					new Double( findPlannedWorkingTime(
							projectile, date, computationCache, 
							usePassiveEmployees, considerAbsences,
							findContractStrategy,
							projectsCache
							) );
			
			result.put( date, plannedWorkingTime );

		}

		return result;
		
	}
	
	@Override
	public double findPlannedWorkingTime(
			Projectile projectile,
			Date date,
			ComputationCache computationCache, 
			Employee.FindContract findContractStrategy, 
			SortedMap<DateTime, Document> projectsCache) {
		
		return findPlannedWorkingTime( projectile, date, computationCache, false, false, findContractStrategy, projectsCache );
		
	}
	
	
	@Override
	public double findPlannedWorkingTime(
			Projectile projectile,
			Date date,
			ComputationCache computationCache, 
			boolean usePassiveEmployees, // TODO: Why is this used?
			boolean considerAbsences,
			Employee.FindContract findContractStrategy,
			SortedMap<DateTime, Document> projectsCache) {
		
		// Inactive, non-abstract employees have no planned working time
		// unless passive employees are requested
		
		if (
				!getActive()
				&& !Employees.isAbstract( getStatus() )
				&& ! usePassiveEmployees ) {
			return 0.0;
		}
		
		double result = 0;
		
		// The cache key includes considerAbsences, so values computed with and without absences
		// never mix.
		Double cachedResult = null;
		if( computationCache != null )
			cachedResult = computationCache.getPlannedWorkingTime( this, date, considerAbsences );

		if( cachedResult != null ) {

			result = cachedResult.doubleValue();
			
		} else {
			
		    EmployeeDocument empDocEntity = (EmployeeDocument) this;
		    Document empDoc = empDocEntity.getDocument();
						
			// Check if this day has a transfer to a new filiale. If not use the default one.
			DateTime dateTime = new DateTime( date );
			
			// The filiale for the day can differ from the employee's own filiale when a staff
			// transfer covers the date. This call dereferences computationCache, so the null
			// checks further down do not make the cache optional.
			String currentFiliale = StaffTransferUtils.getProjectFiliale(
					empDoc, dateTime,
					computationCache.getEmployeeContractsCache(),
					projectsCache
					);
			
			String filiale = getFiliale();
			if (currentFiliale != null) {
				filiale = currentFiliale;
			}
			
			
			// Calendars are cached per filiale, so a transferred day is looked up in the calendar
			// of the filiale it belongs to.
			Calendar calendar = null;
			if (computationCache != null) {
				calendar = computationCache.getCalendar( filiale );
			}


			if (calendar == null) {
				// If no calendar exists in the cache, we create a new one
				calendar = CalendarUtils.getCalendar( filiale, projectile.getApplication(), true );

				if( computationCache != null )
					computationCache.putCalendar( filiale, calendar );
			}

			DayMode dayMode = calendar.getDayMode( projectile, date );
			double dayModePercentage = DayMode.getWorkingTime( dayMode );
			// An employee with contracts is given a full-day percentage on weekends. Whether the
			// weekend then counts is decided further down, either by the contract's weekday
			// capacities or by zeroing Saturday and Sunday.
			if( dayMode == DayMode.WEEKEND && getHasContracts() )
				dayModePercentage = 100.0;

			if (dayModePercentage > 0) {

				WorkingTime absence = null;
				if( considerAbsences ) {

					// The absence lookup is given a window of ten days on each side of the date as
					// a hint for the range to load.
					DateTime startHint = new DateTime(date);
					startHint.add(java.util.Calendar.DATE, -10);
					DateTime endHint = new DateTime(date);
					endHint.add(java.util.Calendar.DATE, 10);

					absence = EmployeeUtils.getAbsence(date, this,
							startHint.getTime(), endHint.getTime(),
							computationCache
							);

				}


				// A full-day absence leaves the result at 0. Half-day and hour absences are
				// applied after the base value has been computed.
				if( absence == null
						|| absence.getMode() != WorkingTimeMode.FULL_DAY ) {


					if (getHasContracts()) {

						EmployeeContract contract = getContract( date, findContractStrategy );

						// When no contract suits the date under the chosen strategy, the result
						// stays 0 even though the employee has contracts.
						if (contract != null) {

							double workingHoursDay = calendar.getWorkingHoursDay();
							
							
							// With weekday capacities the hours come straight from the contract
							// for that weekday (a Calendar.DAY_OF_WEEK value, 1 = Sunday to 7 =
							// Saturday). Without them only Saturday and Sunday are set to zero.
							if( contract.getHasWeekdayCapacities() ) {
								workingHoursDay = contract.getWeekdayCapacity( new DateTime( date ).get( java.util.Calendar.DAY_OF_WEEK ) );
							} else {
								if( dateTime.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SATURDAY
										|| dateTime.get( java.util.Calendar.DAY_OF_WEEK ) == java.util.Calendar.SUNDAY )
									workingHoursDay = 0;
								
							}
							
							// Example: a half working day (50) with 8 reference hours and an 80 %
							// contract gives 0.5 * 8 * 0.8 = 3.2 hours.
							result = ( dayModePercentage / 100 )
									// Reference working time per day, e.g. 6 hours
									* workingHoursDay 
									// For how much of his/her time is an employee working acoording to this contract?
									* ( contract.getWorkTime() / 100.0 )
									;

						}


					} else {

						// Employee does not know any contracts yet, use the old method

						result = ( dayModePercentage / 100 )
								* calendar.getWorkingHoursDay()
								* ( getWorkTime() / 100.0 )
								;

					}

					if( absence != null ) {
						
						// A half day absence halves the planned working time
						if( absence.getMode() == WorkingTimeMode.HALF_DAY )
							result /= 2;
						
						// An absence in hours reduces the planned working time, but not below zero
						if( absence.getMode() == WorkingTimeMode.HOURS ) {
							
							// Example: 6 planned hours with a 2-hour absence leave 4. An 8-hour
							// absence on the same day is clamped to 0, not -2.
							result -= absence.getDuration();
							
							if( result < 0 )
								result = 0;

						}
						
					}

				}

			}	// End if day mode is working time

			// The value is stored even when it is 0, so days off are not recomputed either.
			if( computationCache != null )
				computationCache.putPlannedWorkingTime( this, date, result, considerAbsences );


		}


		return result;

	}

	
	
	@Override
	public boolean getHasContracts() {
		return getContracts().size() > 0;
	}
	


	@Override
	public boolean isWorkingAfter( Date date ) {
		return isWorkingBeforeOrAfter( date, true );
	}
	
	
	@Override
	public boolean isWorkingBefore( Date date ) {
		return isWorkingBeforeOrAfter( date, false );
	}

	private boolean isWorkingBeforeOrAfter( Date date, boolean after ) {
		
		// Inactive and abstract employees are never reported as working, which is stricter than
		// findPlannedWorkingTime.
		if( ! getActive() || Employees.isAbstract( getStatus() ) )
			return false;
		
		Calendar calendar = getCalendar();
		
		if( getHasContracts() ) {

			// For each contracts: If this is after date, what is the working time?
			List<EmployeeContract> contracts =
					getContractsBeforeOrAfter( date, after );
			
			for( EmployeeContract contract : contracts ) {

				// Sum up values without considering holidays etc.
				if( calendar.getWorkingHoursDay() * ( contract.getWorkTime() / 100d ) * ( contract.getMaxCapability() / 100d ) > 0 )
					return true;
				
				
			}
			
			return false;
			
			
		} else {
		
			return calendar.getWorkingHoursDay() * ( getWorkTime() / 100d ) * ( getMaxCapability() / 100d ) > 0;
			
		}
		
	}
	
	/**
	 * Returns all contracts that are after or before date. Includes the contract 
	 * if the date is within begin and end date.
	 */
	protected List<EmployeeContract> getContractsBeforeOrAfter(
			Date date, boolean after ) {
		
		List<EmployeeContract> result =
				new ArrayList<EmployeeContract>();

		EntityList contracts = getContracts();
		for( int i = 0; i < contracts.size(); i++ ) {
			
			EmployeeContract contract = (EmployeeContract) contracts.getEntity( i );
			
			// For after, a contract qualifies when it starts after the date, ends after it, or has
			// already started and has no end. For before, it qualifies when it started or ended
			// before the date. Contracts spanning the date can therefore appear in both lists. The
			// begin date is dereferenced without a null check here.
			if(
					after && (
							contract.getBegin().after( date )
							|| contract.getEnd() != null && contract.getEnd().after( date )
							|| ! contract.getBegin().after( date ) && contract.getEnd() == null
							)
					||
					! after && (
							contract.getBegin().before( date )
							|| contract.getEnd() != null && contract.getEnd().before( date )
							)
					) {
				result.add( contract );
			}

			
		}
		
		return result;
		

		
	}
	

	
	
	/**
	 * Find working day between start (midnight) and end (midnight of the day)
	 * if start = 1. Jan 8:00 and end = 3. Jan 8:00, the result would be
	 * 1.5 if the employee is planned 1 day on Jan 2 and half his time on
	 * Jan 3.
	 */
	@Override
	public double findWorkingDays(
			Projectile projectile,
			Date start, Date end, ComputationCache computationCache ) {
		
		// Person time 0 on the start day and 1 on the end day makes both boundary days count in
		// full.
		return findWorkingDays(projectile,
				new PersonDayTime(start, 0), new PersonDayTime(end, 1),
				computationCache);
		
		
	}

	
	@Override
	public double findWorkingDays(
			Projectile projectile,
			PersonDayTime start, PersonDayTime end, ComputationCache computationCache ) {

		
		
		double result = 0; 
		
		Date startDate = start != null ? start.getDay() : null;
		Date endDate = end != null ? end.getDay() : null;

		// Find the planned working times for all days between start and end
		DateList<Double> plannedWorkingTimes =
			findPlannedWorkingTimes(projectile, startDate, endDate,
					computationCache, Employee.FindContract.ONLY_SUITABLE);
		
		
		// Some absences mean only half working time
		DateList<WorkingTime> vacations = findVacations( startDate, endDate );

		// Each day is first turned into a fraction of a working day (1, 0.5, 0 or an hour ratio).
		// The start and end days are then scaled by the covered share of their person time.
		for(
				Iterator<Date>
				i = DateUtils.iterator( startDate, endDate, java.util.Calendar.DATE, 1 );
				i.hasNext();
		) {

			Date date = i.next();
			
			// Get the planned working time for this day
			Double plannedWorkingTimeDouble =
					plannedWorkingTimes.get( date );

			// And get the pure value as a double
			double plannedWorkingTime =
					plannedWorkingTimeDouble == null? 0 :
							plannedWorkingTimeDouble.doubleValue(); 
					
			
			// Skip the day if the employee is not planned at all this day
			if( plannedWorkingTime > 0 ) {

				// Check if there is an absence registered that entials less than a full working day
				WorkingTime workingTime = vacations.get( date );
				
				if( workingTime != null ) {

					if( workingTime.getMode() == WorkingTimeMode.FULL_DAY ) {
						
						// If he is on vacation for a full day
						plannedWorkingTime = 0;
						
					} else if( workingTime.getMode() == WorkingTimeMode.HALF_DAY ) {
						
						// If he is on vacation for half a day, make it half a day!!
						plannedWorkingTime = 0.5;
						
					} else {

						// Example: a 2-hour vacation entry on an 8-hour day gives 2 / 8 = 0.25 for
						// that day.
						plannedWorkingTime =
								// working time - maybe a vacation day has shorter hours
								workingTime.getDuration()
								// Divided by the planned workign time
								/ plannedWorkingTime;
						
					}

					
				} else {
					
					// If there are no vacation this is a full day
					plannedWorkingTime = 1;
					
				}

				
				// Example: start and end on the same day at person times 0.25 and 0.75 give 1 *
				// (0.75 - 0.25) = 0.5. A reversed pair would be negative and is clamped to 0.
				if( startDate != null && date.equals( startDate ) ) {
					
					if( endDate != null && date.equals( endDate ) ) {

						// Start and end on the same day: regard only the part between start and end time
						plannedWorkingTime *= end.getPersonTime() - start.getPersonTime();
						if( plannedWorkingTime < 0 )
							plannedWorkingTime = 0;
						
					} else {
						
						// For the start date, regard only the working time part after the start time
						plannedWorkingTime *= 1 - start.getPersonTime();
						
					}

				} else if( endDate != null && date.equals( endDate ) ){
					
					
					// For the end date, regard only the working time part before the end time
					plannedWorkingTime *= end.getPersonTime();
					
				}
				
				
				result += plannedWorkingTime;
				
			}
			
		}
		
		return result;
		
	}
	
	
	
	
	@Override
	public double findDailyHoliday(
			Date date,
			TimeAccountingSystem timeAccountingSystem,
			ComputationCache computationCache,
			Projectile projectile
	) {

		if( getHasContracts() ) {

			// (New) contract approach
			
			DateTime dateTime = new DateTime( date );
			
			// Is there a cached value for this period? The interval stores the begin and end of the
			// period in which the users remaining holiday balance is constant.
			// TODO: Write a listenr and throw out the cache if the holiday balance changes because someone booked new holiday
			TimePeriod interval = computationCache.getHolidayInterval( date );

			Double dailyHoliday = null;
			
			if (interval != null) {
				
				// We don't have to compute the daily holiday once more
				dailyHoliday = computationCache.getDailyHoliday( interval );
				
			} else {
				
				// We now check, how many holiday the user got which does not have not expired yet.
				
				// Daily holiday may vary from one year to the next
				EmployeeContract currentContract =
						getContract( date, Employee.FindContract.ONLY_SUITABLE );
				
				// If the user is currently not working, the daily holiday is 0 until there is
				// a new contract active again. Find the end of the previous and the beginning
				// of the next contract.
				// If there is no previous contract, the epoch is used as start date. If there
				// is no next contract, the maximum date is used as end date.
				
				if( currentContract == null ) {
					
					// Between contracts the daily holiday is 0 for the whole gap, from the latest
					// contract end before the date to the earliest contract begin after it.
					EntityList contracts = getContracts();
					
					Date nextBegin = null; // null means that we don't know the date
					Date previousEnd = null; // null means that we don't know the date
					
					// Find the end of the previous and beginning of the next contract
					for( int i = 0 ;i < contracts.size(); i++ ) {
						
						EmployeeContract contract = (EmployeeContract)
								contracts.getEntity( i );
						
						// The contract is in the future
						if( contract.getBegin().after( date ) ) {
							
							if( nextBegin == null || contract.getBegin().before( nextBegin ) )
								nextBegin = contract.getBegin();
							
							
						} else if( contract.getEnd() != null ) {
							
							if( previousEnd == null || contract.getEnd().after( previousEnd ) )
								previousEnd = contract.getEnd();
							
						}
						
					}
					
					
					// Is this the first contract? Then there is no contract before this.
					if( previousEnd == null )
						previousEnd = new Date( 0 );
					
					if( nextBegin == null )
						nextBegin = new Date( Long.MAX_VALUE );
					

					dailyHoliday = new Double( 0.0 );
					interval = new TimePeriod( previousEnd, nextBegin );
					
					
				} else if( currentContract.getHasTotalVacation() ) {
					
					// There is a fixed total number of holiday

					// If the contract term is not fixed, we use all previous holiday, therefore this is
					// the most limited perspective.
					if( currentContract.getEnd() == null ) {

						// No end date: Implicitly 0 holiday days are planned into the future
						// No interruption of contract period
						dailyHoliday = new Double( 0.0 );

						interval = new TimePeriod( currentContract.getBegin(), new Date( Long.MAX_VALUE ) );
						
					} else {
						
						// A fixed-term contract spreads its total vacation over its own
						// begin-to-end period.
						interval = new TimePeriod( currentContract.getBegin(), currentContract.getEnd() );
						dailyHoliday = new Double(
								calculateDailyHoliday( projectile,
										interval, currentContract.getTotalVacation(), computationCache
								));
						
					}
					
				} else if( dateTime.get( java.util.Calendar.YEAR ) == new DateTime().get( java.util.Calendar.YEAR ) ) {
					
					
					// User has an opening balance of holiday that is declared as valid until the next
					// expiry date or until the end of the current year. We choose that information
					// from the main configuration. Remark: Calendar isn't the well known Java
					// class but a BSM class for general date information like holiday.
					
					// First lets use the grand total approach -> get the total holiday days and calculate how many are working
					// at the working days of the year the user has planned in his contract.
					Calendar calendar = computationCache.getCalendar( getFiliale() );
					if( calendar == null ) {
						calendar = getCalendar();
						computationCache.putCalendar( calendar );
					}
						
					// A balance that expires before the year end is spread only up to the expiry
					// date. Otherwise it runs to December 31.
					Date expiryDate = calendar.findHolidayExpiryDate( date );
					
					if( expiryDate != null && date.before( expiryDate ) ) {
						
						// There is an expiry date for the holidays:
						
						double holidayUntilExpiry =
								timeAccountingSystem.getRemainingHolidayUntil( this, expiryDate );

						interval = new TimePeriod( date, expiryDate );
						dailyHoliday = new Double(
								calculateDailyHoliday( projectile,
										interval, holidayUntilExpiry, computationCache
								));
						
						
					} else {
						
						// The holiday are valid until the end of the year
						
						DateTime yearEnd = new DateTime( date );
						// DateTime.setMidnight(false) is used here before the month and day are
						// moved to December 31; its exact effect is defined by DateTime.
						yearEnd.setMidnight( false );
						yearEnd.set( java.util.Calendar.MONTH, java.util.Calendar.DECEMBER );
						yearEnd.set( java.util.Calendar.DATE, 31 );
						
						double holidayUntilEndOfYear =
								timeAccountingSystem.getRemainingHolidayUntil( this,
										yearEnd.getTime() );
						
						// TODO May it be that the period has a length != year according to the contract?
						// This would conflict with the assumptions we need here...
						interval = new TimePeriod( date, yearEnd.getTime() );
						dailyHoliday = new Double( 
								calculateDailyHoliday( projectile,
										interval, holidayUntilEndOfYear, computationCache
								));
						
						
					}
					
					
				} else {
					
					// VERY SIMPLE APPROACH:
					// IMPLICIT USING OF CURRENT CONTRACT BUT QUITE SIMPLE TO CALCULATE IF
					// PRECONDITIONS ARE MET
					
					// If the user has a valid contract it is for the whole period
					// 1 contract per employee
					// No holiday at the start of the employment
					// No non-working time
					// Same working time over the whole year
					
					
					DateTime yearStart = new DateTime( date );
					// With java.util.Calendar leniency, day 0 of January rolls back to December 31
					// of the previous year, so the period starts one day before January 1.
					yearStart.setMidnight( false );
					yearStart.set( java.util.Calendar.MONTH, java.util.Calendar.JANUARY );
					yearStart.set( java.util.Calendar.DATE, 0 );
					
					DateTime yearEnd = new DateTime( date );
					yearEnd.setMidnight( false );
					yearEnd.set( java.util.Calendar.MONTH, java.util.Calendar.DECEMBER );
					yearEnd.set( java.util.Calendar.DATE, 31 );
					
					interval = new TimePeriod( yearStart, yearEnd );
					dailyHoliday = new Double( 
							calculateDailyHoliday( projectile,
									interval,
									currentContract.getYearlyVacation(),
									computationCache
							));
					
				}
				
				// The value is cached for the whole period, so later dates inside it skip the
				// computation. Changes to the booked holiday are not seen until the cache is
				// cleared.
				computationCache.putDailyHoliday( interval, dailyHoliday );
				
			}
				
			return dailyHoliday;
			
		} else {
		
			return 0.0;
			
		}
		
	}
	
	
	/**
	 * Spreads a holiday amount in days over the planned hours of a period and returns hours of
	 * holiday per planned working day.
	 */
	private double calculateDailyHoliday( Projectile projectile, TimePeriod interval, double holiday, ComputationCache computationCache ) {
		
		// Find  all planned working days for this interval:
		DateList<Double> plannedWorkingTimes =
			findPlannedWorkingTimes(
					projectile,
					interval.getStart().getTime(),
					interval.getEnd().getTime(),
					computationCache,
					Employee.FindContract.ONLY_SUITABLE
			);
		
		
		Calendar calendar = computationCache.getCalendar( getFiliale() );
		if( calendar == null ) {
			calendar = getCalendar();
			computationCache.putCalendar( calendar );
		}
		
		
		double workingHoursDay = calendar.getWorkingHoursDay();
		// Days are converted to hours here so that they can be compared with planned hours.
		holiday *= workingHoursDay;
		
			
		double workingTime =
				CollectionUtils.sumDouble( plannedWorkingTimes.values() );
		
		// With no planned time at all the share would divide by zero, so the result is 0.
		if( workingTime == 0 )
			// This may happen if the employee has a 0h per week yet 
			return 0;
		else
			return workingHoursDay * ( holiday / workingTime );
		
		
	}


	@Override
	public void restrictTimeTracking( Date date ) {
		
		// The restriction only ever moves forward. The previous value is kept so that one step can
		// be undone.
		if( getTrackingRestriction() == null || date.after( getTrackingRestriction() ) ) {
			
			setTrackingRestrictionPrev(getTrackingRestriction());
			setTrackingRestriction(date);
		
		}
		
	}


	@Override
	public void unrestrictTimeTracking() {

		// Only one level of undo exists. A second call restores the same previous value again.
		setTrackingRestriction( getTrackingRestrictionPrev() );

	}


	@Override
	public void applyForHoliday(
			Projectile projectile,
			Date startDate, Date endDate, EntityFactory entityFactory )
			throws ApplicationException, DatastoreException {

		DateList<WorkingTime> allWorkingTimes =
				findAllWorkingTimes( startDate, endDate );

		// Copies are used because the loop changes the dates in place. The end is moved one day
		// later so the loop includes endDate.
		Date loopDate = new Date( startDate.getTime() );
		Date endInclusive = new Date( endDate.getTime() );
		endInclusive.setDate( endInclusive.getDate() + 1 );
		Calendar calendar = getCalendar();
		
		ComputationCache computationCache =
				ComputationCache.getInstance( EntityUtils.getApplication( this ) );
		
		SortedMap<DateTime, Document> employeeContractsCache =
				new TreeMap<DateTime, Document>();
				
		// Date.setDate with an out-of-range day rolls into the next month, so the loop crosses
		// month and year ends.
		while( loopDate.before( endInclusive ) ) {

			
			double estimatedWorkTime =
					findPlannedWorkingTime( projectile,
							loopDate, computationCache, 
							Employee.FindContract.ONLY_SUITABLE,
							employeeContractsCache
					);

			// Only days with planned time get an application. Weekends, holidays and full-day
			// absences are skipped.
			if( estimatedWorkTime > 0 ) {

				WorkingTime otherWorkingTime =
						allWorkingTimes.get( loopDate );

				if( otherWorkingTime != null ) {

					String presence = otherWorkingTime.getPresence();
					// Denied and scheduled vacations are replaced by the new application. Any
					// other existing entry on the day blocks it.
					if(
							presence.equals( WorkingTimeType.DENIED_HOLIDAY.toString() )
							|| presence.equals( WorkingTimeType.SCHEDULED_VACATION.toString() )
							|| presence.equals( WorkingTimeType.HALF_SCHEDULED_VACATION.toString() )
						) {

						// If he was denied remove this object
						otherWorkingTime.remove();
						otherWorkingTime = null;

					}

				}

				if( otherWorkingTime == null ) {

					// Not yet denied, add new absence
					WorkingTime workingTime =
							(WorkingTime) entityFactory.create( EntityType.WORKING_TIME );

					workingTime.setDate( new Date( loopDate.getTime() ) );
					workingTime.setEmployee( this );
					workingTime.setPresence( WorkingTimeType.APPLIED_FOR_HOLIDAY.toString() );
					workingTime.setDuration( estimatedWorkTime );

					// A half holiday in the calendar turns the application into a half day. The
					// duration stays at the planned time, which on such a day is already reduced
					// by the day mode.
					DayMode mode = calendar.getDayMode( projectile, loopDate );
					if( mode == DayMode.HALF_HOLIDAY )
						workingTime.setMode( WorkingTimeMode.HALF_DAY );
					else
						workingTime.setMode( WorkingTimeMode.FULL_DAY );
							
					workingTime.save();

				}

			}

			// Increase day
			loopDate.setDate( loopDate.getDate() + 1 );

		}

	}

	
	// TODO: startDate, endDate should be PersonDayTime objects
	@Override
	public double applyForAbsence(
			Projectile projectile,
			Date startDate, Date endDate, EntityFactory entityFactory,
			WorkingTimeType absenceType, String note, ContextData contextData )
					throws ApplicationException, DatastoreException {

		return applyApproveInInterval( projectile,
				startDate, endDate,
				entityFactory,
				absenceType,
				note,
				contextData,
				true // apply
				);

	}
	
	
	/**
	 * Shared by applying (apply = true, stores the applied-for type) and approving (apply = false,
	 * stores the absence type itself). Returns the number of days created, counting half days as
	 * 0.5.
	 */
	public double applyApproveInInterval(
			Projectile projectile,
			Date startDate, Date endDate,
			EntityFactory entityFactory,
			WorkingTimeType absenceType,
			String note, ContextData contextData,
			boolean apply ) throws ApplicationException, DatastoreException {


		double days = 0;
		
		WorkingTimeType appliedForType =
				WorkingTimeType.getAppliedForType( absenceType );
		
		WorkingTimeType deniedType =
				WorkingTimeType.getDeniedType( absenceType );
		
		// Scheduled vacation types are allowed through even without applied-for or denied types.
		if( ( appliedForType == null || deniedType == null ) &&
				// TODO nach IT sind die beiden folgenden Typen nicht enthalten
				absenceType != WorkingTimeType.SCHEDULED_VACATION &&
				absenceType != WorkingTimeType.HALF_SCHEDULED_VACATION)
			throw new ApplicationException( "Absence type '" + absenceType.getName() + "' is not supported" );

		
		// Load all working times from the database
		DateList<WorkingTime> allWorkingTimes =
				findAllWorkingTimes( startDate, endDate );

		
		Date loopDate = new Date( startDate.getTime() );
		Date endInclusive = new Date( endDate.getTime() );
		endInclusive.setDate( endInclusive.getDate() + 1 );
		Calendar calendar = getCalendar();
		
		ComputationCache computationCache =
				ComputationCache.getInstance( EntityUtils.getApplication( this ) );
		
		SortedMap<DateTime, Document> employeeContractsCache =
				new TreeMap<DateTime, Document>();
				
		while( loopDate.before( endInclusive ) ) {			
			
			double estimatedWorkTime =
					findPlannedWorkingTime( projectile,
							loopDate, computationCache, 
							Employee.FindContract.ONLY_SUITABLE,
							employeeContractsCache
					);

			if( estimatedWorkTime > 0 ) {
					
					/**
					 * If an employee got denied for an absence and is
					 * not working this day and demands this absence again,
					 * the denied one will be removed and a new one will be
					 * set.
					 */
					WorkingTime otherWorkingTime =
								allWorkingTimes.get( loopDate );
					
						// If there is another working time
					if( otherWorkingTime != null ) {
							
							String presence =
									otherWorkingTime.getPresence();
							
							
							WorkingTimeType wtType = null;
							// Presence values that are not WorkingTimeType names leave wtType
							// null; such entries are then handled only by the string comparisons
							// below.
							try {
							wtType = WorkingTimeType.forName( presence );
							} catch( Exception ex ) {
							}
							
							
							// A corresponding applied date has been marked for an Absence ->
							// undo the mark
							
							if( wtType != null
									&& (
										wtType.equals( appliedForType )
										||
										wtType.equals( absenceType )
									)
									&& otherWorkingTime.getAppliedForRemoval() ) {

								otherWorkingTime.setAppliedForRemoval( false );
								otherWorkingTime.save();
								
							}
							
							
							// A denied or scheduled absence will be replaced
							if( deniedType != null && presence.equals( deniedType.getName() )
									|| wtType != null && wtType.isDenied()
									|| wtType != null && wtType.isScheduled() ) {
								
								otherWorkingTime.remove();
								
								otherWorkingTime = null;
								
							} else if(! otherWorkingTime.getPresence().equals( absenceType.toString() ) ) {

								// Now that we know that he wasn't demanded a day off
								// for this absence, we can apply in half days
								// up to absence
								if( absenceType.isHalf() ) {

									// Check if the half vacation pays less
									// than a day
									
									double otherDuration =
											otherWorkingTime.getDuration();
									
									// The 0.05 tolerance keeps rounding noise from deciding the
									// case. An existing entry longer than half the planned time,
									// or a full-day one, is kept and blocks the half-day absence.
									if(
											MathUtils.greater( otherDuration, estimatedWorkTime / 2, 0.05 ) ||
											otherWorkingTime.getMode() ==
											WorkingTimeMode.FULL_DAY ) {
										
										// We only keep the marked half day
										// in two cases:
										// 1. The absence is configured to
										// need a full day or 2. The
										// half day absence costs 1 work day or more
										
									} else {
										
										// So we use this internal day
										// leave time
										// to apply for the half leave time
										
										otherWorkingTime = null;
										
									}
									
								}
								

								
						}
							
						
					}
					
					
					// An entry that stays non-null here blocks creation for the day, so no second
					// entry is written for it.
					if( otherWorkingTime == null ) {
	
						// Not yet denied, add new absence
						WorkingTime workingTime =
								(WorkingTime) entityFactory.create( EntityType.WORKING_TIME );
	
						workingTime.setWorkflowId( contextData.getWorkflowId() );
						workingTime.setDate( new Date( loopDate.getTime() ) );
						workingTime.setEmployee( this );
						
						if ( apply ) {
							
							workingTime.setPresence( appliedForType != null ? appliedForType.getName() : absenceType.getName() );
						
						} else {
													
							workingTime.setPresence( absenceType.getName() );
							
							// On approval, half-day types are stored under their full-day names.
							// The half is carried by HALF_DAY mode further down.
							if ( absenceType == WorkingTimeType.HALF_SPARE_TIME_COMPENSATION ) {
								
								workingTime.setPresence( WorkingTimeType.SPARE_TIME_COMPENSATION.getName() );
							
							} else if ( absenceType == WorkingTimeType.HALF_SICKNESS ) {
								
								workingTime.setPresence( WorkingTimeType.SICKNESS.getName() );
								
							} else if ( absenceType == WorkingTimeType.HALF_MILITARY_SERVICE ) {
								
								workingTime.setPresence( WorkingTimeType.MILITARY_SERVICE.getName() );
								
							} else if ( absenceType == WorkingTimeType.HALF_MISC_PAID ) {
								
								workingTime.setPresence( WorkingTimeType.MISC_PAID.getName() );
								
							} else if ( absenceType == WorkingTimeType.HALF_ACCIDENT ) {
								
								workingTime.setPresence( WorkingTimeType.ACCIDENT.getName() );
								
							} else if ( absenceType == WorkingTimeType.HALF_VACATION ) {
								
								workingTime.setPresence( WorkingTimeType.HOLIDAY.getName() );
									
							}
							
						}
						
						workingTime.setDuration( estimatedWorkTime );
	
						// Holiday takes its mode from the calendar. Half-holiday days count as 0.5
						// days; all others count as 1.
						if ( absenceType == WorkingTimeType.HOLIDAY ) { 
						
							DayMode mode = calendar.getDayMode( projectile, loopDate );
							
							if( mode == DayMode.HALF_HOLIDAY ) {
								
								workingTime.setMode( WorkingTimeMode.HALF_DAY );
								
								days += 0.5;
								
							} else {
								
								workingTime.setMode( WorkingTimeMode.FULL_DAY );
								
								days += 1.0;
								
							}
							
						} else if (
								absenceType == WorkingTimeType.HALF_VACATION
								|| absenceType == WorkingTimeType.HALF_SPARE_TIME_COMPENSATION
								|| absenceType == WorkingTimeType.HALF_SPECIAL_TIME
								|| absenceType == WorkingTimeType.HALF_SICKNESS
								|| absenceType == WorkingTimeType.HALF_ACCIDENT
								|| absenceType == WorkingTimeType.HALF_MILITARY_SERVICE
								|| absenceType == WorkingTimeType.HALF_MISC_PAID
								|| absenceType == WorkingTimeType.HALF_SPECIAL_TIME_COMPENSATION
								|| absenceType == WorkingTimeType.HALF_SCHEDULED_VACATION
								) {

							workingTime.setMode( WorkingTimeMode.HALF_DAY );
							
							DayMode mode = calendar.getDayMode( projectile, loopDate );
							
							// On a half-holiday day the planned time is already reduced, so it is
							// not halved a second time.
							if( mode != DayMode.HALF_HOLIDAY )
								workingTime.setDuration( estimatedWorkTime / 2 );
							
							days += 0.5;
							
						} else {
							workingTime.setMode( WorkingTimeMode.FULL_DAY );
							days += 1.0;
						}
						
						workingTime.setNote( note );
						
						workingTime.save();
	
					}
				
			}	// If estimatedWorkingTime > 0

			// Increase day
			loopDate.setDate( loopDate.getDate() + 1 );

		}

		return days;
				
	}


	
	@Override
	public void applyForAbsenceRemoval(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory,
			WorkingTimeType absenceType)
	throws ApplicationException, DatastoreException {
		
		WorkingTimeType appliedForType =
			WorkingTimeType.getAppliedForType(absenceType);
		WorkingTimeType deniedType =
			WorkingTimeType.getDeniedType(absenceType);
		
		if (appliedForType == null || deniedType == null) {
			throw new ApplicationException("Absence type '" + absenceType.getName() + "' is not supported");
		}
		
		
		DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(startDate, endDate, absenceType);
		DateList<WorkingTime> absences = findAbsences(startDate, endDate, absenceType);
		DateList<WorkingTime> deniedAbsences = findDeniedAbsences(startDate, endDate, absenceType);
		
		// Applying for removal only flags applied and approved entries. Denied ones are deleted at
		// once because there is nothing to take back.
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			
			// If a historical applied absence exists, applied for removal, else ignore
			WorkingTime absence = appliedForAbsences.get(date);
			if (absence != null) {
				absence.setAppliedForRemoval(true);
				absence.save();
			}
			
			// If the user applied for an absence in the past and got it approved,
			// do set the applied for removal flag
			absence = absences.get( date );
			if( absence != null ) {
				absence.setAppliedForRemoval(true);
				absence.save();
			}

			
			// If an absence denied exists, remove, else ignore
			absence = deniedAbsences.get(date);
			if (absence != null) {
				absence.remove();
			}
			

		}
		
	}

	
	@Override
	public void applyForHolidayRemoval(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory)
	throws ApplicationException, DatastoreException {
		
		// Load all working times from the database
		DateList<WorkingTime> appliedForVacations = findAppliedForVacations(startDate, endDate);
		DateList<WorkingTime> approvedVacations = findVacations(startDate, endDate);
		DateList<WorkingTime> deniedVacations = findDeniedVacations(startDate, endDate);
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			// If a historical applied absence exists, applied for removal, else ignore
			WorkingTime appliedHoliday = appliedForVacations.get(date);
			if (appliedHoliday != null) {
				appliedHoliday.setAppliedForRemoval(true);
				appliedHoliday.save();
			}
			
			// holiday is already approved and there is no application
			// for vacation removal
			WorkingTime approvedHoliday = approvedVacations.get(date);
			if (approvedHoliday != null) {
				approvedHoliday.setAppliedForRemoval(true);
				approvedHoliday.save();
			}
			

			// If an absence denied exists, remove, else ignore
			WorkingTime deniedHoliday = deniedVacations.get(date);
			if (deniedHoliday != null) {
				deniedHoliday.remove();
			}
			
		}
	
		
	}

	
	@Override
	public void approveAbsenceRemoval(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory,
			WorkingTimeType absenceType)
	throws ApplicationException, DatastoreException {
		
		DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(startDate, endDate, absenceType);
		DateList<WorkingTime> absences = findAbsences(startDate, endDate, absenceType);
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			// If a historical applied absence exists, it must have the applied for removal flag
			// and will be removed
			WorkingTime absence = appliedForAbsences.get(date);
			// Only entries flagged for removal are deleted. Unflagged entries in the range stay.
			if (absence != null && absence.getAppliedForRemoval()) {
				absence.remove();
			}
			
			// If a historical absence exists, it must have the applied for removal flag and will
			// be removed
			absence = absences.get(date);
			if (absence != null && absence.getAppliedForRemoval()) {
				absence.remove();
			}
			
		}
		
	}

	
	@Override
	public void approveHolidayRemoval(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory)
	throws ApplicationException, DatastoreException {
		
		// Load all working times from the database
		DateList<WorkingTime> appliedForVacations = findAppliedForVacations(startDate, endDate);
		DateList<WorkingTime> approvedVacations = findVacations(startDate, endDate);
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			// If a historical applied absence exists, and has the applied for removal tag, remove
			WorkingTime appliedHoliday = appliedForVacations.get(date);
			if (appliedHoliday != null && appliedHoliday.getAppliedForRemoval()) {
				appliedHoliday.remove();
			}
			
			// If an approved holiday exists and has the applied for removel tag, remove
			WorkingTime approvedHoliday = approvedVacations.get(date);
			if (approvedHoliday != null && approvedHoliday.getAppliedForRemoval()) {
				approvedHoliday.remove();
			}
			
		}
		
	}

	
	@Override
	public void denyAbsenceRemoval(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory,
			WorkingTimeType absenceType)
	throws ApplicationException, DatastoreException {
		
		DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(startDate, endDate, absenceType);
		DateList<WorkingTime> absences = findAbsences(startDate, endDate, absenceType);
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			// If a historical applied absence exists, remove the applied for removal flag
			WorkingTime absence = appliedForAbsences.get(date);
			// Denying the removal clears the flag on every matching entry, flagged or not.
			if (absence != null) {
				absence.setAppliedForRemoval(false);
				absence.save();
			}
			
			// If a historical absence exists, remove the applied for removal flag
			absence = absences.get(date);
			if (absence != null) {
				absence.setAppliedForRemoval(false);
				absence.save();
			}
			
		}
		
	}

	
	@Override
	public void denyHolidayRemoval(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory)
	throws ApplicationException, DatastoreException {
		
		// Load all working times from the database
		DateList<WorkingTime> appliedForVacations = findAppliedForVacations(startDate, endDate);
		DateList<WorkingTime> approvedVacations = findVacations(startDate, endDate);
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			// If a historical applied absence exists, remove the applied for removel flag
			WorkingTime appliedHoliday = appliedForVacations.get(date);
			if (appliedHoliday != null) {
				appliedHoliday.setAppliedForRemoval(false);
				appliedHoliday.save();
			}
			
			// If an approved holiday exists, remove the applied for removal flag
			WorkingTime approvedHoliday = approvedVacations.get(date);
			if (approvedHoliday != null) {
				approvedHoliday.setAppliedForRemoval(false);
				approvedHoliday.save();
			}
			
		}
	
		
	}

	
	@Override
	public void approveAbsence(
			Projectile projectile,
			Date startDate,
			Date endDate,
			EntityFactory entityFactory,
			WorkingTimeType absenceType,
			String note,
			ContextData contextData)
	throws ApplicationException, DatastoreException {

		// If an applied absence exists, remove, else ignore
		DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(startDate, endDate, absenceType);
		// Applied and denied entries are cleared before the approved ones are written, so
		// applyApproveInInterval does not find them as existing entries. Entries flagged for
		// removal are kept.
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		while (i.hasNext()) {
			Date date = (Date)i.next();
			WorkingTime appliedAbsence = appliedForAbsences.get(date);
			if (appliedAbsence != null) {
				if (! appliedAbsence.getAppliedForRemoval()) {
					appliedAbsence.remove();
				}
			}
		}

		
		// If a denied absence exists, remove, else ignore
		DateList<WorkingTime> deniedForAbsences = findDeniedAbsences(startDate, endDate, absenceType);
		i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		while (i.hasNext()) {
			Date date = (Date)i.next();
			WorkingTime deniedAbsence = deniedForAbsences.get(date);
			if (deniedAbsence != null) {
				if (! deniedAbsence.getAppliedForRemoval()) {
					deniedAbsence.remove();
				}
			}
		}

		// With apply = false the absence type itself is stored, not the applied-for type.
		applyApproveInInterval( projectile,
				startDate, endDate,
				entityFactory,
				absenceType,
				note,
				contextData,
				false // approve
				);
		
	}
	
	@Override
	public void approveHoliday(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory)
	throws ApplicationException, DatastoreException {
		
		DateList<WorkingTime> appliedForVacations = findAppliedForVacations(startDate, endDate);
		DateList<WorkingTime> scheduledVacations = findAbsences(startDate, endDate, WorkingTimeType.SCHEDULED_VACATION);
		DateList<WorkingTime> halfScheduledVacations = findAbsences(startDate, endDate, WorkingTimeType.HALF_SCHEDULED_VACATION);
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		while (i.hasNext()) {
			Date date = (Date)i.next();
			WorkingTime appliedHoliday = appliedForVacations.get(date);
			// If there is an applied holiday at this date the employee gets the holiday
			if (appliedHoliday != null) {
				// Create the approved holiday and remove the application
				WorkingTime approvedHoliday = (WorkingTime) entityFactory.create(EntityType.WORKING_TIME);
				approvedHoliday.setEmployee(this);
				approvedHoliday.setDate(date);
				approvedHoliday.setPresence(WorkingTimeType.HOLIDAY.toString());
				approvedHoliday.setMode(appliedHoliday.getMode());
				approvedHoliday.setDuration(appliedHoliday.getDuration());
				approvedHoliday.save();
				appliedHoliday.remove();
			}
			// If there is a scheduled vacation, remove it
			WorkingTime scheduledHoliday = scheduledVacations.get(date);
			if (scheduledHoliday != null) {
			    scheduledHoliday.remove();
			}
			// If there is a scheduled half vacation, remove it
			WorkingTime halfScheduledHoliday = halfScheduledVacations.get(date);
			if (halfScheduledHoliday != null) {
			    halfScheduledHoliday.remove();
			}
		}
	}

	
	@Override
	public void denyAbsence(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory,
			WorkingTimeType absenceType)
	throws ApplicationException, DatastoreException {
		
		
		WorkingTimeType deniedType = WorkingTimeType.getDeniedType(absenceType);
		if (deniedType == null) {
			throw new ApplicationException("Absence type '" + absenceType.getName() + "' is not supported");
		}
		
		
		DateList<WorkingTime> appliedForAbsences = findAppliedForAbsences(startDate, endDate, absenceType);

		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			// If there is an applied absence, it will get denied at this date
			WorkingTime appliedAbsence = appliedForAbsences.get(date);
			// Only applied entries turn into denied ones; days without an application are left
			// alone.
			if (appliedAbsence != null) {
				WorkingTime deniedAbsence = (WorkingTime)entityFactory.create(EntityType.WORKING_TIME);
				deniedAbsence.setEmployee(this);
				deniedAbsence.setDate(date);
				deniedAbsence.setPresence(deniedType.getName());
				deniedAbsence.setMode(appliedAbsence.getMode());
				deniedAbsence.setDuration(appliedAbsence.getDuration());
				deniedAbsence.save();
				appliedAbsence.remove();
			}
			
		}
		
	}

	
	@Override
	public void denyHoliday(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory)
	throws ApplicationException, DatastoreException {
		
		
		DateList<WorkingTime> appliedForVacations = findAppliedForVacations(startDate, endDate);
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			// If there is an applied absence, it will get denied at this date
			WorkingTime appliedHoliday = appliedForVacations.get(date);
			if (appliedHoliday != null) {
				WorkingTime deniedHoliday = (WorkingTime)entityFactory.create(EntityType.WORKING_TIME);
				deniedHoliday.setEmployee(this);
				deniedHoliday.setDate(date);
				deniedHoliday.setPresence(WorkingTimeType.DENIED_HOLIDAY.toString());
				deniedHoliday.setMode(appliedHoliday.getMode());
				deniedHoliday.setDuration(appliedHoliday.getDuration());
				deniedHoliday.save();
				appliedHoliday.remove();
			}
			
		}
		
	}

	
	@Override
	public void removeHoliday(
			Date startDate,
			Date endDate)
	throws ApplicationException, DatastoreException {

		
		DateList<WorkingTime> appliedForVacations = findAppliedForVacations(startDate, endDate);
		DateList<WorkingTime> approvedVacations = findVacations(startDate, endDate);
		DateList<WorkingTime> deniedVacations = findDeniedVacations(startDate, endDate);
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			WorkingTime appliedHoliday = appliedForVacations.get(date);
			if (appliedHoliday != null) {
				appliedHoliday.remove();
			}

			WorkingTime approvedHoliday = approvedVacations.get(date);
			if (approvedHoliday != null) {
				approvedHoliday.remove();
			}
			
			WorkingTime deniedHoliday = deniedVacations.get(date);
			if (deniedHoliday != null) {
				deniedHoliday.remove();
			}
					
		}
		
	}
	
	
	@Override
	public void removeAbsence(
			Date startDate,
			Date endDate,
			WorkingTimeType absenceType)
	throws ApplicationException, DatastoreException {
		
		
		WorkingTimeType appliedForType = WorkingTimeType.getAppliedForType(absenceType);
		WorkingTimeType deniedType = WorkingTimeType.getDeniedType(absenceType);
		// Each related type is optional. When a type is missing, an empty list stands in, so the
		// loop needs no extra checks.
		WorkingTimeType scheduledType = WorkingTimeType.getScheduledType(absenceType);
		
		
		DateList<WorkingTime> appliedForAbsences = new DateListImpl();
		if (appliedForType != null) {
			appliedForAbsences = findAppliedForAbsences(startDate, endDate, absenceType);
		}
		DateList<WorkingTime> absences = findAbsences(startDate, endDate, absenceType);
		DateList<WorkingTime> deniedAbsences = new DateListImpl();
		if (deniedType != null) {
			deniedAbsences = findDeniedAbsences(startDate, endDate, absenceType);
		}
		DateList<WorkingTime> scheduledAbsences = new DateListImpl();
		if (scheduledType != null) {
			scheduledAbsences = findAbsences(startDate, endDate, scheduledType);
		}
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			WorkingTime absence = appliedForAbsences.get(date);
			if (absence != null) {
				absence.remove();
			}

			absence = absences.get(date);
			if (absence != null) {
				absence.remove();
			}
			
			absence = deniedAbsences.get(date);
			if (absence != null) {
				absence.remove();
			}
			
			absence = scheduledAbsences.get(date);
			if (absence != null) {
				absence.remove();
			}
			
		}
		
	}

	
	@Override
	public void createAbsences(
			Projectile projectile,
			Date startDate,
			Date endDate,
			WorkingTimeType absenceType,
			String comment,
			EntityFactory entityFactory
	)
	throws ApplicationException, DatastoreException {
		
		// TODO The code is to big. Clean up before you continue to write the above.
		
		WorkingTimeType approvedType = WorkingTimeType.getApprovedType(absenceType);
		
		Date loopDate = new Date( startDate.getTime() );
		Date endInclusive = new Date( endDate.getTime() );
		endInclusive.setDate( endInclusive.getDate() + 1 );

		// Load all working times from the database
		DateList<WorkingTime> priorAbsences =
				findAbsences(startDate, endDate, absenceType);

		DateList<WorkingTime> appliedForAbsences =
				findAppliedForAbsences(startDate, endDate, approvedType);
		DateList<WorkingTime> absences =
				findAbsences(startDate, endDate, approvedType);
		
		// loopDate is shared by both branches; only one of them runs, so it is consumed at most
		// once.
		if( approvedType != null && approvedType.equals( WorkingTimeType.HALF_VACATION ) ) {

			// For half vacation, full holidays also count as existing absences and block new half
			// days.
			absences.addAll( findAbsences(startDate, endDate, WorkingTimeType.HOLIDAY ) );
			
			DateList<WorkingTime> removeAbsences =
					findAbsences(startDate, endDate, 
							WorkingTimeType.SCHEDULED_VACATION );
			if( removeAbsences != null && ! removeAbsences.isEmpty() ) {
				while( loopDate.before( endInclusive ) ) {
					WorkingTime removeAbsence = removeAbsences.get( loopDate );
					if( removeAbsence != null )
						removeAbsence.remove();
					loopDate.setDate( loopDate.getDate() + 1 );
				}
			}
			
		} else if ( approvedType != null && approvedType.equals( WorkingTimeType.HOLIDAY ) ) {
			
			DateList<WorkingTime> removeAbsences =
					findAbsences(startDate, endDate, 
							WorkingTimeType.HALF_SCHEDULED_VACATION );
			if( removeAbsences != null && ! removeAbsences.isEmpty() ) {
				while( loopDate.before( endInclusive ) ) {
					WorkingTime removeAbsence = removeAbsences.get( loopDate );
					if( removeAbsence != null )
						removeAbsence.remove();
					loopDate.setDate( loopDate.getDate() + 1 );
				}
			}
			
		}
		
		ComputationCache computationCache =
				ComputationCache.getInstance( EntityUtils.getApplication( this ) );
		
		SortedMap<DateTime, Document> employeeContractsCache =
				new TreeMap<DateTime, Document>();
		
		
		for(
				Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
				i.hasNext();
		) {

			Date date = (Date) i.next();

			boolean skipDay = false;

			double estimatedWorkTime =
					findPlannedWorkingTime(projectile,
							date, computationCache, 
							Employee.FindContract.ONLY_SUITABLE,
							employeeContractsCache
					);

			// Skip days where this employee does not work
			if( estimatedWorkTime <= 0 )
				skipDay = true;
			
			// Skip days with an applied for or approved absence
			WorkingTime absence =
					appliedForAbsences.get( date );
			if (absence != null) {
				skipDay = true;
			}
			
			absence = absences.get( date );
			if (absence != null) {
				skipDay = true;
			}
			

			// add new absence
			if (!skipDay) {
				
				// Skip days that already have an absence of this type
				WorkingTime priorCreated =
						priorAbsences.get( date );

				// A day that already has an absence of the requested type gets no second one.
				if( priorCreated == null ) {

					WorkingTime workingTime =
							(WorkingTime) entityFactory.create( EntityType.WORKING_TIME );

					workingTime.setDate( new Date( date.getTime() ) );
					workingTime.setEmployee( this );
					workingTime.setPresence( absenceType.getName() );
					workingTime.setDuration( estimatedWorkTime );
					workingTime.setNote( comment );

					
					if( approvedType == WorkingTimeType.HOLIDAY ) {
						
						DayMode mode = getCalendar().getDayMode( projectile, date );
						
						if( mode == DayMode.HALF_HOLIDAY )
							workingTime.setMode( WorkingTimeMode.HALF_DAY );
						else
							workingTime.setMode( WorkingTimeMode.FULL_DAY );
						
					} else if( approvedType == WorkingTimeType.HALF_VACATION ) {

						workingTime.setMode( WorkingTimeMode.HALF_DAY );
						// A half-vacation day records half the planned time.
						workingTime.setDuration( estimatedWorkTime / 2 );
						
					} else {
						
						workingTime.setMode( WorkingTimeMode.FULL_DAY );
						
					}

					workingTime.save();

				}
				
				
			}
			
			
		}
		
	}

	

	@Override
	public void applyForSparetimeCompensation(
			Projectile projectile,
			Date startDate, Date endDate, EntityFactory entityFactory )
			throws ApplicationException, DatastoreException {

		DateList<WorkingTime> allWorkingTimes =
				findAllWorkingTimes( startDate, endDate );

		Date loopDate = new Date( startDate.getTime() );
		Date endInclusive = new Date( endDate.getTime() );
		endInclusive.setDate( endInclusive.getDate() + 1 );
		
		ComputationCache computationCache =
				ComputationCache.getInstance( EntityUtils.getApplication( this ) );
		
		SortedMap<DateTime, Document> employeeContractsCache =
				new TreeMap<DateTime, Document>();
				
		while( loopDate.before( endInclusive ) ) {
			
			double estimatedWorkTime =
					findPlannedWorkingTime( projectile, loopDate, computationCache, Employee.FindContract.ONLY_SUITABLE, employeeContractsCache );

			if( estimatedWorkTime > 0 ) {

				WorkingTime otherWorkingTime =
						allWorkingTimes.get( loopDate );

				if( otherWorkingTime != null ) {

					String presence = otherWorkingTime.getPresence();
					// Only a denied spare time compensation is replaced; any other existing entry
					// blocks the application.
					if(
							presence.equals( WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION.toString() )
						) {

						// If he was denied remove this object
						otherWorkingTime.remove();
						otherWorkingTime = null;

					}

				}

				if( otherWorkingTime == null ) {

					// Not yet denied, add new absence
					WorkingTime workingTime =
							(WorkingTime) entityFactory.create( EntityType.WORKING_TIME );

					workingTime.setDate( new Date( loopDate.getTime() ) );
					workingTime.setEmployee( this );
					workingTime.setPresence( WorkingTimeType.APPLIED_FOR_SPARE_TIME_COMPENSATION.toString() );
					workingTime.setDuration( estimatedWorkTime );

					// Spare time compensation is always applied for as a full day at the planned
					// duration.
					workingTime.setMode( WorkingTimeMode.FULL_DAY );
							
					workingTime.save();

				}

			}

			// Increase day
			loopDate.setDate( loopDate.getDate() + 1 );

		}

	}
	
	
	@Override
	public void approveSparetimeCompensation(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory)
	throws ApplicationException, DatastoreException {
		
		DateList<WorkingTime> appliedForSparetimeCompensations =
				findAppliedForSparetimeCompensations( startDate, endDate );
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			WorkingTime appliedSparetimeCompensation =
					appliedForSparetimeCompensations.get( date );
			// If there is an applied Sparetime Compensation at this date the employee gets the Sparetime Compensation
			if (appliedSparetimeCompensation != null) {
				// Approval copies mode and duration from the application and then removes the
				// application.
				WorkingTime approvedSparetimeCompensation =
						(WorkingTime) entityFactory.create( EntityType.WORKING_TIME );
				approvedSparetimeCompensation.setEmployee(this);
				approvedSparetimeCompensation.setDate(date);
				approvedSparetimeCompensation.setPresence( WorkingTimeType.SPARE_TIME_COMPENSATION.toString() );
				approvedSparetimeCompensation.setMode(appliedSparetimeCompensation.getMode());
				approvedSparetimeCompensation.setDuration(appliedSparetimeCompensation.getDuration());
				approvedSparetimeCompensation.save();
				appliedSparetimeCompensation.remove();
			}
		}
		
	}

	
	@Override
	public void denySparetimeCompensation(
			Date startDate,
			Date endDate,
			EntityFactory entityFactory)
	throws ApplicationException, DatastoreException {
		
		DateList<WorkingTime> appliedForSparetimeCompensations =
				findAppliedForSparetimeCompensations( startDate, endDate );
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		
		while (i.hasNext()) {
			Date date = (Date)i.next();
			WorkingTime appliedSparetimeCompensation =
					appliedForSparetimeCompensations.get( date );
			// If there is an applied Sparetime Compensation at this date, it will get denied
			if (appliedSparetimeCompensation != null) {
				WorkingTime deniedSparetimeCompensation =
						(WorkingTime) entityFactory.create( EntityType.WORKING_TIME );
				deniedSparetimeCompensation.setEmployee(this);
				deniedSparetimeCompensation.setDate(date);
				deniedSparetimeCompensation.setPresence( WorkingTimeType.DENIED_SPARE_TIME_COMPENSATION.toString() );
				deniedSparetimeCompensation.setMode( appliedSparetimeCompensation.getMode() );
				deniedSparetimeCompensation.setDuration( appliedSparetimeCompensation.getDuration() );
				deniedSparetimeCompensation.save();
				appliedSparetimeCompensation.remove();
			}
		}
	
		
	}


	
	@Override
	public void removeSparetimeCompensation(
			Date startDate,
			Date endDate)
	throws ApplicationException, DatastoreException {
		
		DateList<WorkingTime> appliedForSparetimeCompensations =
				findAppliedForSparetimeCompensations( startDate, endDate );
		DateList<WorkingTime> approvedSparetimeCompensations =
				findSparetimeCompensations( startDate, endDate );
		DateList<WorkingTime> deniedSparetimeCompensations =
				findDeniedSparetimeCompensations( startDate, endDate );
		
		Iterator i = DateUtils.iterator(startDate, endDate, java.util.Calendar.DATE, 1);
		while (i.hasNext()) {
			Date date = (Date)i.next();
			
			WorkingTime appliedSparetimeCompensation =
					appliedForSparetimeCompensations.get( date );
			if (appliedSparetimeCompensation != null) {
				appliedSparetimeCompensation.remove();
			}

			WorkingTime approvedSparetimeCompensation =
					approvedSparetimeCompensations.get( date );
			if (approvedSparetimeCompensation != null) {
				approvedSparetimeCompensation.remove();
			}
			
			WorkingTime deniedSparetimeCompensation =
					deniedSparetimeCompensations.get( date );
			if (deniedSparetimeCompensation != null) {
				deniedSparetimeCompensation.remove();
			}
					
		}
		
	}



	@Override
	public double calculateRemainingHoliday( DateTime calculationDate , boolean includingAppliedForHoliday, boolean forCurrentYearOnly ) {

	    double days = 0;

	    EmployeeDocument empDocEntity = (EmployeeDocument) this;
	    Document empDoc = empDocEntity.getDocument();

	    de.norvovex.project.Employee employeeUtil = new de.norvovex.project.Employee(empDoc);

	    // With forCurrentYearOnly the balance is taken as of the current time; otherwise as of
	    // calculationDate.
	    DateTime today = empDoc.getApplication().getLocalTime().now();
	    if (! forCurrentYearOnly) 
	    	today = new DateTime( calculationDate );

	    today.setMidnight( true );

	    try {

	        // Invalid dates are ignored and datastore errors are only logged, so either returns
	        // the amount summed so far (0 if nothing was read).
	        Vector taChanges = employeeUtil.calculateHoliday(today, true);

	        for (int i = 0; i < taChanges.size(); i++) {
	            days += ((Document) taChanges.elementAt(i)).doubleValue("Amount");
	        }

	    } catch (InvalidDateException ex) {
	        // ignored
	    } catch (DatastoreException ex) {
	    	BsmLogger.logger.error( "Error while calculating remaining holiday", ex );
	    }

	    // Applied-for holidays from calculationDate through December 31 of that year are
	    // subtracted: half days as 0.5, all others as 1.
	    if( includingAppliedForHoliday ) {

	    	// Step backward all applied for days
	    	
	    	DateTime start = new DateTime( calculationDate );
	    	start.setMidnight( false );
	    	DateTime endOfYear = new DateTime( calculationDate );
	    	endOfYear.set( java.util.Calendar.MONTH, java.util.Calendar.DECEMBER );
	    	endOfYear.set( java.util.Calendar.DATE, 31 );
	    	endOfYear.setMidnight( true );
	    	
	    	DateList<WorkingTime> dateList =
	    			findAppliedForAbsences( start.getTime(), endOfYear.getTime(), WorkingTimeType.HOLIDAY );
	    	
	    	for(
	    			Iterator<Date>
	    			i = DateUtils.iterator(
	    					start.getTime(), endOfYear.getTime(), java.util.Calendar.DATE, 1 );
	    			i.hasNext();
	    	) {
	    		
	    		Date date = i.next();
	    		WorkingTime appliedAbsence = dateList.get( date );
	    		
	    		if( appliedAbsence != null ) {
	    			
	    			if( appliedAbsence.getMode() == WorkingTimeMode.HALF_DAY )
	    				days -= 0.5;
	    			else
	    				days -= 1;
	    			
	    		}
	    		
	    	}
	    	
	    }

	    return days;

	}
	
	@Override
	public List<TimePeriod> findAbsencePeriods(
			Projectile projectile,
			WorkingTimeType type,
			ComputationCache computationCache) {

		DateList<WorkingTime> absences =
				findAbsences( null, null, type );

		// Null bounds load absences of the type over all dates. The periods are formed by
		// DateUtils with IncludeWorkingTimes deciding which days join a period.
		return DateUtils.findPeriods( absences, new IncludeWorkingTimes( projectile, this, absences, computationCache ) );
		
	}
	

}
