/*
 * Divides one day's available hours among a set of jobs and returns, per job, the hours scheduled,
 * without changing any entity. plan sorts the jobs with the inner JobOrder comparator, which
 * builds a priority per job from its absolute priority, a value from calculatePriority driven by
 * the strategy's priority modes, and a caption-and-hash tie breaker, and caches it. The strategy's
 * consumption mode picks the algorithm: GREEDY fills jobs one after another in priority order
 * until the day is used up, while COOPERATIVE hands all jobs to a LimitedProportionalDistribution
 * with shares that shrink as priority drops. A strategy must be set before plan is called.
 */
package de.norvovex.pmkernel;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.LimitedProportionalDistribution;
import com.cyteto.v20.util.ReverseComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.WrappedComparable;

import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.entity.entities.JobSnapshot;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Performs the daily planning.
 */
public class DayPlan {
	
	/**
	 * Shared by all instances; when set, each assignment is also logged at fatal level, so it
	 * shows up even where debug output is filtered out.
	 */
	private static boolean devMode = false;

	private static Logger
		_logger = Logger.getLogger ("bsm.application.Application");
	
	private
	ProjectPlanningStrategy strategy;

	/**
	 * Returns the planning strategy being used
	 */
	public ProjectPlanningStrategy getStrategy () {
		return strategy;
	}
	
	public void setStrategy (ProjectPlanningStrategy strategy) {
		this.strategy = strategy;
	}
	
	/**
	 * Plans the jobs.
	 * @param jobs a map containing all jobs that should be planned along
	 *        with their amount of time that is still unplanned
	 * @param time the time that is at disposition for the planning
	 * @param computationCache entity cache used to speed up processing
	 * @param workingDayHours the number of hours a full working day
	 *        consists of
	 * @return a map containing for each Job a time value listing the amount
	 *         of time that was scheduled for that job. This method only
	 *         creates a temporary result, no entities are modified by this
	 */
	public SortedMap<Job, Double>
		plan (
			Map<Job, Double> jobs,
			Map<Job, Double> jobStartTimes,
			double time,
			ComputationCache computationCache,
			boolean forward,
			double workingDayHours
		) {
		
		// One comparator instance serves the job order, the result map and the cooperative
		// branch's getPrio calls, so each job's priority is computed once per call of plan.
		JobOrder comparator =
			new JobOrder (jobs, computationCache);
		
		SortedSet<Job> jobOrder =
			new TreeSet<Job> (comparator);
		
		jobOrder.addAll (jobs.keySet ());

		// Keyed by the same descending priority order, so iterating the result yields the
		// highest-priority job first.
		SortedMap<Job, Double> result = new TreeMap<Job, Double> (comparator);

		// Taken from the first job's document and reused for every later employee snapshot.
		Application application = null;
		
		if (strategy.getConsumptionMode () == ConsumptionMode.GREEDY) {
			
			Iterator<Job> i = jobOrder.iterator ();
			
			// The small epsilon ends the loop once the remaining time is effectively zero, so
			// floating point leftovers are not handed out; jobs reached after that get no entry in
			// the result.
			while (time > 0.0000001 && i.hasNext ()) {
				
				Job job = i.next ();

				JobSnapshot jobSnapshot =
					computationCache.getSnapshot (
						new JobDocument (job.getDocument())
					);

				double jobTime = jobs.get (job).doubleValue ();

				if (application == null) {
					application = job.getDocument ().getApplication ();
				}
				
				EmployeeSnapshot employeeSnapshot =
					jobSnapshot.getEmployee ().snapshot (application);
				
				// Example: with 3 hours left in the day and a job needing 5, the job gets 3.
				if (jobTime > time) {
					jobTime = time;
				}
				
				// Only individual employees are limited by the start-time fraction; for a unit the
				// job is capped only by the day's remaining time.
				if (!employeeSnapshot.representsUnit ()) {

					// The start time is a fraction of the working day: with 8 working hours and a
					// start of 0.25 this gives 2 hours.
					double restrictedTime =
						jobStartTimes.get (job).doubleValue () *
						workingDayHours;
					
					// Planning forward, the usable time is what lies after the start point, 8 - 2
					// = 6 hours in the example; planning backward, the 2 hours before it are used.
					if (forward) { 
						restrictedTime = workingDayHours - restrictedTime;
					}
					
					if (jobTime > restrictedTime) {
						jobTime = restrictedTime;
					}
					
				}

				// Each job's granted time comes out of the shared pool before the next job is
				// considered.
				time -= jobTime;
				result.put (job, new Double (jobTime));
				
				_logger.debug (
					"GREEDY: Set '" + job + "' to: " + 
					result.get (job) + ". Remaining time for day: " + time 
				);
				
				if (devMode) {
					_logger.fatal (
						"GREEDY: Set '" + job + "' to: " + 
						result.get (job) + ". Remaining time for day: " + time 
					);
				}
				
			}
			
		} else if (strategy.getConsumptionMode () == ConsumptionMode.COOPERATIVE) {

			int maxJobsPerDay = strategy.getMaxJobsPerDay ();
			if (maxJobsPerDay <= 0) {
				maxJobsPerDay = Integer.MAX_VALUE;
			}
			
			// Starts at 100 for the top-priority jobs and is multiplied by the decrease factor
			// each time a job ranks strictly lower than the one before; with a factor of 0.5,
			// three falling priority levels get 100, 50 and 25.
			double share = 100.0;
			CompoundComparable lastPrio = null;
			LimitedProportionalDistribution lp =
				new LimitedProportionalDistribution ();

			for (Iterator<Job> i = jobOrder.iterator (); i.hasNext ();) {

				Job job = i.next ();
				CompoundComparable prio = comparator.getPrio (job);
				Comparable absolutePriority = prio.getComparable (0);
				Comparable calculatedPriority = prio.getComparable (1);
				// Only the absolute and calculated parts are compared here, leaving out the tie
				// breaker, so jobs that differ only in caption or hash keep the same share.
				CompoundComparable compoundPrio = new SimpleCompoundComparable (
					absolutePriority, calculatedPriority
				);
		
				if (lastPrio != null) {
					
					// Jobs arrive in descending order, so this is below zero only when the
					// priority level actually drops.
					if (compoundPrio.compareTo (lastPrio) < 0) {
						share *= strategy.getCooperativeDecreaseFactor ();
					}
					
				}
				
				double jobTime = jobs.get (job).doubleValue ();

				// Same start-time cap as in the greedy branch, but applied to every employee,
				// units included.
				double restrictedTime =
					jobStartTimes.get (job).doubleValue () * 
					workingDayHours;
				
				if (forward) { 
					restrictedTime = workingDayHours - restrictedTime;
				}
				
				if (jobTime > restrictedTime) {
					jobTime = restrictedTime;
				}
				
				// The minimum fill never exceeds the job's capped time: a minimum of 2 hours with
				// only 1.5 hours available becomes 1.5.
				double minFilling = strategy.getMinHoursPerJob ();

				if (jobTime < minFilling) {
					minFilling = jobTime;
				}

				lp.addBucket (job, share, jobTime, minFilling);
				lastPrio = compoundPrio;

			}
			
			lp.setMaxResultSize (strategy.getMaxJobsPerDay ());
			// The day's time is distributed in one call after all buckets are registered; only
			// afterwards does getBucket return each job's share.
			lp.distribute (time);
			
			// Every input job gets an entry here, whereas the greedy branch leaves out jobs
			// reached after the time ran out.
			for (Iterator<Job> i = jobs.keySet ().iterator (); i.hasNext ();) {

				Job job = i.next ();
				result.put (job, new Double (lp.getBucket (job)));

				_logger.debug (
						"COOPERATIVE: Set '" + job + "' to: " + 
						result.get (job)
					);
				
				if (devMode) {
					_logger.fatal (
						"COOPERATIVE: Set '" + job + "' to: " + 
						result.get (job)
					);
				}

			}
			
		} else {
			// Any mode other than the two handled above aborts planning.
			throw new RuntimeException ("Unknonw consumption mode in strategy: " +
				strategy.getConsumptionMode ());
		}
		
		return result;
		
	}
	

	/**
	 * Orders jobs by descending priority and memoises each job's priority; entries are never
	 * evicted, so a priority reflects the remaining time seen at its first lookup.
	 */
	private class JobOrder implements Comparator<Job> {
		
		private
		Map<Job, Double>
			jobs;
		
		private
		ComputationCache
			computationCache;
		
		public JobOrder (Map<Job, Double> jobs, ComputationCache computationCache) {
			this.jobs = jobs;
			this.computationCache = computationCache;
		}
		
		private
		Map<Job, CompoundComparable> cache =
			new HashMap<Job, CompoundComparable> ();
		
		/**
		 * Negated so the sorted set and the result map put the highest priority first.
		 */
		public int compare (Job o1, Job o2) {
			return -1 * getPrio (o1).compareTo (getPrio (o2));
		}	
		
		/**
		 * The fallback makes distinct jobs compare unequal unless caption and hash both match,
		 * which matters because a TreeSet silently drops elements that compare as equal.
		 */
		public CompoundComparable getPrio (Job o) {

			CompoundComparable prio =
				cache.get (o);
			
			if (prio == null) {

				Double remainingTime = jobs.get (o);
				
				Comparable absolutePriority =
					o.getAbsolutePriority ();

				Comparable calculatedPriority =
					calculatePriority (
						o,
						remainingTime,
						computationCache.getWaitingMilestonesCache ()
					);

				// just some fallback priority so sorting can always be done
				Comparable finalFallbackPriority =
					new ReverseComparable (
						new SimpleCompoundComparable (
							o.getCaption (false),
							new Integer (o.hashCode ())
						)
					);

				prio =
					new SimpleCompoundComparable (
						absolutePriority,
						calculatedPriority,
						finalFallbackPriority
					);
				
				cache.put (o, prio);
				
			}
			
			return prio;
			
		}
		
	}

	/**
	 * Appends one element per configured priority mode in the strategy's order, so earlier modes
	 * dominate later ones; each pair of opposite modes uses the same value and differs only in the
	 * revert flag given to WrappedComparable. For the advanced modes, an estimate of 10 hours with
	 * 4 remaining gives (10 - 4) / 10 = 0.6. Modes not listed here add nothing.
	 */
	public Comparable calculatePriority (
			Job job,
			Double remainingTime,
			Map waitingMilestones
	) {

		SimpleCompoundComparable result =
			new SimpleCompoundComparable ();

		for (Iterator i = strategy.getPriorityModes ().iterator (); i.hasNext ();) {
			
			PriorityMode pm = (PriorityMode) i.next ();

			Comparable prio = null;
			boolean revert = false;
			
			if (pm == PriorityMode.MORE_ADVANCED_FIRST) {
				
				double total = job.getEstimatedTime ();
				prio =
					new Double ((total - remainingTime.doubleValue ()) / total);
				revert = false;

				result.add (new WrappedComparable (prio, revert));

			} else if (pm == PriorityMode.LESS_ADVANCED_FIRST) {
				
				double total = job.getEstimatedTime ();
				prio =
					new Double ((total - remainingTime.doubleValue ()) / total);
				revert = true;

				result.add (new WrappedComparable (prio, revert));

			} else if (pm == PriorityMode.BIGGER_FIRST) {
				
				prio = new Double (job.getEstimatedTime ());
				revert = false;

				result.add (new WrappedComparable (prio, revert));

			} else if (pm == PriorityMode.SMALLER_FIRST) {
				
				prio = new Double (job.getEstimatedTime ());
				revert = true;

				result.add (new WrappedComparable (prio, revert));

			} else if (pm == PriorityMode.HIGH_MILESTONE_DEPENDENCY_FIRST) {

				prio =
					new Double (
						job.getProcess ().findNumberOfWaitingMilestones (
							waitingMilestones
						)
					);
				
				revert = false;
				
				result.add (new WrappedComparable (prio, revert));

			} else if (pm == PriorityMode.LOW_MILESTONE_DEPENDENCY_FIRST) {

				prio =
					new Double (
						job.getProcess ().findNumberOfWaitingMilestones (
							waitingMilestones
						)
					);
				
				revert = true;
		
				result.add (new WrappedComparable (prio, revert));

			}
			
		}
		
		return result;
	}
	
	
	/**
	 * Scales, rounds and scales back: 1.234 with precision 2 becomes 123.4, then 123, then 1.23.
	 */
	private static double round (double d, int precision) {
		
		d *= Math.pow (10, precision);
		d = Math.round (d);
		return d / Math.pow (10, precision);
		
	}

	/**
	 * Returns true, if the day planning is in dev. mode
	 */
	public static boolean getDevMode () {
		return devMode;
	}
	
	/**
	 * Set this on to enable development mode, which in particular 
	 * causes many log messages to be sent to the application server log
	 */
	public static void setDevMode (boolean devMode) {
		DayPlan.devMode = devMode;
	}

}
