package de.norvovex.pmkernel.util;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.datastore.caching.Precaching;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.consolidator.LastEstimation;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanning;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.cache.TimeTrackingCache;
import de.norvovex.pmkernel.simple.ProjectPlanningSimple;
import de.norvovex.project.Employee;
import de.norvovex.project.SurchargeInternalCostCache;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.PricingPeriod;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Some useful calculations with respect to jobs
 */
public class JobUtils {

    /**
     * Calculate the state from a time to completion
     */
    public static double calculateStateFromTimeToCompletion( Job job, Date date, double timeToCompletion, TimeTrackingCache timeTrackingCache ) {

        // A negative remaining time is treated as nothing left, so the state can never exceed 1.
        if( timeToCompletion < 0 ) {
            timeToCompletion = 0;
        }

        double trackedTime = job.findTrackedTime( null, date, timeTrackingCache );

        double totalTime = trackedTime + timeToCompletion;

        // With no tracked and no remaining time the state is 0, which avoids dividing zero by
        // zero.
        if( totalTime == 0 ) {
            return 0;
        } else {
            // State is tracked/(tracked+remaining): 30 h tracked and 10 h remaining gives 0.75.
            return trackedTime / totalTime;
        }

    }

    /**
     * Variant taking the tracked hours directly; same clamping and zero handling as above.
     */
    public static double calculateStateFromTimeToCompletion( double timeToCompletion, double trackedTime ) {

        if( timeToCompletion < 0 ) {
            timeToCompletion = 0;
        }

        double totalTime = trackedTime + timeToCompletion;

        if( totalTime == 0 ) {
            return 0;
        } else {
            return trackedTime / totalTime;
        }

    }


    /**
     * Calculate the time to completion from a state
     */
    public static double calculateTimeToCompletionFromState( Job job, Date date, double state, TimeTrackingCache timeTrackingCache ) {

        double trackedTime = job.findTrackedTime( null, date, timeTrackingCache );

        return calculateTimeToCompletionFromState( state, trackedTime, job.getEstimatedTime() );

    }

    /**
     * Calculate a time to completion from a state
     * @param state                      estimated state in the range 0...1
     * @param trackedTimeUptoEstimation  number of hours up to the state estimation
     * @param estimatedJobTime           number of planned hours of the job
     */
    public static double calculateTimeToCompletionFromState( double state, double trackedTimeUptoEstimation, double estimatedJobTime ) {

        // The state is clamped to 0..1 first, so state 1 gives 0 remaining hours, and the state ==
        // 0 branches below also catch negative input.
        if( state < 0 ) { state = 0; }
        if( state > 1 ) { state = 1; }


        // With no tracked hours, any state above zero yields 0 remaining hours, while state 0
        // yields the full estimated job time; no ratio is computed, so the division below never
        // divides zero by a state.
        if( trackedTimeUptoEstimation == 0 ) {
            // no tracked time
            if( state == 0 ) {
                // no completion yet, return estimated job time
                return estimatedJobTime;
            } else {
                // assume that all is completed
                return 0;
            }
        }
        else {
            // tracked time is present
            if( state == 0 ) {
                // no progress estimated yet: return estimated job time
                return estimatedJobTime;
            } else {
                // Progress is treated as linear in tracked hours: if 20 h were tracked at state
                // 0.4, the whole job is 20/0.4 = 50 h, so 30 h remain. The result ignores
                // estimatedJobTime entirely.
                double remainingHoursFromEstimation = (trackedTimeUptoEstimation / state) - trackedTimeUptoEstimation;
                return remainingHoursFromEstimation;
            }
        }

    }


    /**
     * Calculate a time to completion from the state of the last estimation
     * @param lastEstimation    last estimation, state in percent
     * @param estimatedJobTime  number of planned hours of the job
     */
    public static double calculateTimeToCompletionFromState( LastEstimation lastEstimation, double estimatedJobTime, Job job, TimeTrackingCache timeTrackingCache ) {

        // The estimation stores percent, so 40 becomes 0.4 here; the clamp afterwards keeps values
        // below 0 or above 100 inside 0..1.
        double state = lastEstimation.getState() / 100.0;
        if( state < 0 ) { state = 0; }
        if( state > 1 ) { state = 1; }

        // Tracked hours are counted only up to the estimation date, which matches how the state
        // was judged then; hours tracked later are not part of the ratio.
        double trackedUptoEstimation = job.findTrackedTime( null, lastEstimation.getDate(), timeTrackingCache );

        if( trackedUptoEstimation == 0 ) {
            // no tracked time
            if( state == 0 ) {
                // no completion yet, return estimated job time
                return estimatedJobTime;
            } else {
                // assume that all is completed
                return 0;
            }
        }
        else {
            // tracked time is present
            if( state == 0 ) {
                // no progress estimated yet: return estimated job time
                return estimatedJobTime;
            } else {
                // Same linear extrapolation as the state-based overload: 20 h at 40 % gives 20/0.4
                // − 20 = 30 h remaining.
                double remainingHoursFromEstimation = (trackedUptoEstimation / state) - trackedUptoEstimation;
                return remainingHoursFromEstimation;
            }
        }

    }


    /**
     * State from estimation
     */
    public static double calculateStateFromTimeToCompletion( de.norvovex.pmkernel.Process process, Date date, double timeToCompletion, TimeTrackingCache timeTrackingCache ) {

        // Negative remaining time is clamped so the process state stays within 0..1.
        if( timeToCompletion < 0 ) {
            timeToCompletion = 0;
        }

        // count hours of active jobs (not closed on state date)
        double trackedTime = 0;
        EntityList jobs = process.getJobs();

        for( int i = 0; i < jobs.size(); i++ ) {

            Job job = (Job) jobs.getEntity( i );

            Date closed = job.getClosed();

            // A job counts only while open on the given date: no close date, or closed strictly
            // after it. A job closed exactly on that date is left out.
            if( closed == null || date.before( closed ) ) {
                trackedTime += job.findTrackedTime( null, date, timeTrackingCache );
            }

        }

        // The process state is the tracked share of all active jobs: 60 h tracked plus 20 h
        // remaining gives 0.75.
        double totalTime = trackedTime + timeToCompletion;

        if( totalTime == 0 ) {
            return 0;
        } else {
            return trackedTime / totalTime;
        }

    }


    /**
     * Estimation from state
     */
    public static double calculateTimeToCompletionFromState( de.norvovex.pmkernel.Process process, Date date, double state, TimeTrackingCache timeTrackingCache ) {

        double timeToCompletion = 0;
        EntityList jobs = process.getJobs();

        for( int i = 0; i < jobs.size(); i++ ) {

            Job job = (Job) jobs.getEntity( i );
            Date closed = job.getClosed();

            if( closed == null || date.before( closed ) ) {
                // The same process-wide state is applied to each active job in turn, and each
                // job's remaining time is summed; closed jobs add nothing.
                timeToCompletion += calculateTimeToCompletionFromState( job, date, state, timeTrackingCache );
            }

        }

        return timeToCompletion;

    }



    /**
     * The vital function to calculate the estimated time to completion.
     * Depending on what values have been input by the user, the result may depend on
     * other values, that need to be provided.
     */
    public static double calculateTimeToCompletion( Double estimatedTimeToCompletion, Double estimatedState, double trackedUptoLastEstimation, double estimatedJobTime, double totalTrackedTime ) {

        double timeToCompletion = 0;

        // did we measure the time todo?
        if( estimatedTimeToCompletion != null ) {
            // yes, so this value is used
            timeToCompletion = estimatedTimeToCompletion;
        }
        else if( estimatedState != null ) {

            // calculate time todo from state
            timeToCompletion = JobUtils.calculateTimeToCompletionFromState( estimatedState, trackedUptoLastEstimation, estimatedJobTime );
        }
        else {
            // no measured to-do time nor estimated state: estimated jobtime minus all tracked hours
            timeToCompletion = estimatedJobTime - totalTrackedTime;
        }

        // Whatever branch was taken, the result is never negative.
        if( timeToCompletion < 0 ) {
            timeToCompletion = 0;
        }

        return timeToCompletion;

    }


    /**
     * Convenience overload that takes the application's shared computation cache.
     */
    public static  double[] getPeriodicEstimatedTime( Projectile projectile, Job job, List<TimePeriod> periods, boolean considerAbsences, boolean useProjectEnd, boolean usePassive, TimeTrackingCache timeTrackingCache, boolean useProjectProbability) {

        ComputationCache computationCache = ComputationCache.getInstance( projectile.getApplication() );

        return getPeriodicEstimatedTime(projectile, job, periods, considerAbsences, useProjectEnd, usePassive, computationCache, timeTrackingCache, useProjectProbability);

    }



    /**
     * Returns one estimated value per period, in the order of the list; an empty list gives an
     * empty array.
     */
    public static double[] getPeriodicEstimatedTime( Projectile projectile, Job job, List<TimePeriod> periods, boolean considerAbsences, boolean useProjectEnd, boolean usePassive, ComputationCache computationCache, TimeTrackingCache timeTrackingCache, boolean useProjectProbability ) {

        double[] estimedTimes = new double[ periods.size() ];

        int i = 0;
        for( TimePeriod period : periods ) {

            // The NO_CACHE marker is swapped for a fresh cache once, on the first period, and that
            // cache is reused for the remaining periods.
            if (timeTrackingCache == TimeTrackingCache.NO_CACHE) {
                timeTrackingCache = new TimeTrackingCache();
            }

            // Periods are passed by their start and end times; the job computes the planned time
            // between them.
            double periodEstTime = calculateEstimatedRemainingTime( job, projectile, period.getStart().getTime(), period.getEnd().getTime(), computationCache, timeTrackingCache, considerAbsences, useProjectEnd, usePassive, useProjectProbability );

            estimedTimes[ i++] = periodEstTime;

        }

        return estimedTimes;

    }



    /**
     * One tracked-hours value per period, in list order; a NO_CACHE marker is replaced by one new
     * cache shared by all periods.
     */
    public static double[] getPeriodicTrackedTime( Job job, List<TimePeriod> periods, TimeTrackingCache timeTrackingCache ) {

        double[] trackedTimes = new double[ periods.size() ];

        int i = 0;
        for( TimePeriod period : periods ) {

            if (timeTrackingCache == TimeTrackingCache.NO_CACHE) {
                timeTrackingCache = new TimeTrackingCache();
            }

            trackedTimes[i++] = job.findTrackedTime( period.getStart().getTime(), period.getEnd().getTime(), timeTrackingCache );
        }

        return trackedTimes;
    }




    /**
     * Basic method to provide estimated remaining time
     */
    public static double calculateEstimatedRemainingTime( Job job, Projectile projectile, Date begin, Date end, ComputationCache computationCache, TimeTrackingCache timeTrackingCache, boolean considerAbsences, boolean useProjectEnd, boolean usePassive, boolean useProjectProbability ) {

        // whether tracked time is subtracted from the plan
        boolean considerTrackedTime = projectile.getDefault().getEstimatedRemainingTimeInChart();

        // let the job return it's planned time
        double estimatedRemainingTime = job.getPlannedTime( projectile, begin, end, computationCache, considerAbsences, considerTrackedTime, timeTrackingCache, useProjectEnd, usePassive, false );

        // Probability is taken as percent: 20 h planned at 60 % gives 12 h. Jobs with no project
        // keep 100 %.
        if( useProjectProbability ) {
            double probability = 100;
            if( job.getProject() != null ) {
                probability = job.getProject().getProbability();
            }
            estimatedRemainingTime = (estimatedRemainingTime * probability)/100.0;
        }

        // The result is never negative, even if tracked hours exceed the plan.
        if( estimatedRemainingTime < 0 ) {
            estimatedRemainingTime = 0;
        }

        return estimatedRemainingTime;

    }


    /**
     * Return normalized times and costs of tracked times
     * @return normalized time and costs
     */
    public static double[] getNormalizedCosts( Document jobDoc, DateTime begin, DateTime end ) {

        // find normalized time in period
        double normTime = 0;
        double normCost = 0;

        Application application = jobDoc.getApplication();

        Projectile projectile = application.getComponentOfType( Projectile.class );

        ComputationCache computationCache = projectile.getComputationCache();

        Query query = new Query();

        // Access control is off so every tracked time of the job is counted, whatever the current
        // user may see.
        query.setAccessControl( false );

        query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
        query.add( Query.exp( "Job", "=", new Value( jobDoc.createDocumentLink() ) ) );

        if( begin != null ) {
            query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
        }
        if( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }

        CollectionDocument tts = application.performQuery( query );

        for( int i = 0; i < tts.getDocumentCount(); i++ ) {

            Document ttDoc = tts.getDocument( i );

            DateTime date = ttDoc.dateValue( "Date" );

            try {
                // normalized time of this tracked time
                double jobNormTime = ttDoc.doubleValue( "NormalizedTime" );

                // find internal hourly price at the given date
                Value hourlyPriceInternal = JobPricing.getHourlySalary( application, jobDoc, date, computationCache, false );

                // Entries with no internal hourly price at their date add neither hours nor cost,
                // so time and cost stay consistent with each other.
                if( hourlyPriceInternal != null ) {

                    // add up normalized cost
                    normCost += hourlyPriceInternal.doubleValue() * jobNormTime;

                    // add up normalized time
                    normTime += jobNormTime;
                }

            } catch( DatastoreException ex ) {
                application.log( ex );
            }

        }

        return new double[]{ normTime, normCost };

    }


    /**
     * Spreads the estimated hours estTime over the job's planning interval, cut to the chart
     * window, and prices them. Zero hours, or a job lying wholly outside the window, gives 0.
     */
    public static double getEstimatedCost( Document jobDoc, DateTime chartBegin, DateTime chartEnd, double estTime, boolean salary, ComputationCache recalculateCache ) {

        Application application = jobDoc.getApplication();

        Projectile projectile = application.getComponentOfType( Projectile.class );

        double estCost = 0;

        if( estTime == 0 ) {
            return estCost;
        }

        DateTime begin = jobDoc.dateValue( "BeginDatePlanning" );
        DateTime end = jobDoc.dateValue( "EndDatePlanning" );

        // check if job is within scope of chart
        if( chartBegin != null || chartEnd != null ) {

            if( chartBegin != null ) {
                // Job ends before the window starts: nothing to cost. Otherwise the begin date is
                // moved up to the window start.
                if( end.compare( chartBegin ) < 0 ) {
                    return 0;
                }
                if( begin.compare( chartBegin ) < 0 ) {
                    begin = chartBegin;
                }
            }
            if( chartEnd != null ) {
                // Job starts after the window ends: nothing to cost. Otherwise the end date is
                // pulled back to the window end.
                if( chartEnd.compare( begin ) < 0 ) {
                    return 0;
                }
                if( chartEnd.compare( end ) < 0 ) {
                    end = new DateTime( chartEnd );
                }
            }

        }

        de.norvovex.project.Job jobUtil = new de.norvovex.project.Job( jobDoc );

        Document employeeDoc = jobUtil.getEmployee( false );

        Employee employeeUtil = new Employee( employeeDoc );

        Calendar calendar = employeeUtil.getCalendar();

        // The end is made exclusive by moving it one day on, so a one-day job counts that day as a
        // working day. A copy is moved, so the job document's date object stays as it is.
        end = new DateTime( end.getTime() );
        end.add( java.util.Calendar.DAY_OF_MONTH, 1 );

        // intervalDays is the denominator for all part factors below: each price slice gets the
        // share slice days / intervalDays of estTime.
        double intervalDays = calendar.getWorkingDays( projectile, employeeDoc, begin, end );

        // Jobs without the contract-occupation property use contract or price-detail slicing; the
        // others use the pricing periods of JobPricing.
        if( jobDoc.getProperty( "InternalPriceUseContractOccupation" ) == null ) {
            return getJobCostClassic( application, projectile, recalculateCache, calendar, jobDoc, employeeDoc, begin, end, estTime, intervalDays, salary );
        }
        else {
            return getJobCostContractOccupation( application, projectile, recalculateCache, calendar, jobDoc, employeeDoc, begin, end, estTime, intervalDays );
        }
    }


    /**
     * Works through the price sources in order: the price with no contracts, the job's own
     * internal price, then each employee contract. If all of these produce 0, the employee's
     * internal job price table is used.
     */
    private static double getJobCostClassic( Application application, Projectile projectile, ComputationCache recalculateCache, Calendar calendar, Document jobDoc, Document employeeDoc, DateTime begin, DateTime end, double estTime, double intervalDays, boolean salary ) {

        double internalPrice;

        double estCost = 0.0;

        DocumentTemplate surchargeTemplate = application.getTemplate("SurchargeInternalCost");

        if( employeeDoc != null ) {

            ValueList contracts = employeeDoc.collectionValue( "Contracts" );

            // Without contracts the current date's hourly price is used for all hours; the salary
            // flag chooses between salary and price.
            if( contracts.size() < 1 ) {

                // no contract, take job internal price, if present, otherwise use employee base price
                internalPrice = 0.0;

                try {
                    if( salary ) {
                        internalPrice = JobPricing.getHourlyPrice( application, jobDoc, new DateTime(), true, recalculateCache, true, false ).doubleValue();
                    }
                    else {
                        internalPrice = JobPricing.getHourlyPrice( application, jobDoc, new DateTime(), false, recalculateCache, true, false ).doubleValue();
                    }

                    // With a surcharge template, cost comes from the surcharge cache for the whole
                    // interval at factor 1.0 instead of price times hours.
                    if( surchargeTemplate == null ) {
                        estCost = estTime * internalPrice;
                    } else {
                        estCost += SurchargeInternalCostCache.getSurchargedCost( application, jobDoc, employeeDoc, begin, end, estTime, 1.0, recalculateCache );
                    }

                } catch( DatastoreException ex ) {
                    application.log( ex );
                }

            }
            else if( jobDoc.hasValue( "InternalPrice" ) && !jobDoc.getValue( "InternalPrice" ).isNull() ) {

                // job internal price present
                internalPrice = jobDoc.doubleValue( "InternalPrice" );

                if( surchargeTemplate == null ) {
                    estCost = estTime * internalPrice;
                } else {
                    estCost += SurchargeInternalCostCache.getSurchargedCost( application, jobDoc, employeeDoc, begin, end, estTime, 1.0, recalculateCache );
                }

            }
            else {
                // use employee contract prices

                int maxContract = contracts.size();
                int numberRelevantContracts = 0;

                // for each employee contract: compute cost in intersection with job
                for( int i = 0; i < maxContract; i++ ) {

                    Document contractDoc = null;
                    DocumentLink link = contracts.get( i ).documentLinkValue();
                    link.setAccessControl( false );
                    try {
                        contractDoc = application.getDocument( link );

                    } catch (DatastoreException ex) {
                        application.log( ex );
                    } catch (AccessException ex) {
                        // whatever this is, should not occur here
                    }

                    if( contractDoc != null ) {

                        // Contracts are assumed to be in date order: the first one may be extended
                        // back to the job begin, and the last one is always treated as open-ended.
                        boolean firstContract = i == 0;
                        boolean lastContract = i == maxContract - 1;

                        internalPrice = 0.0;
                        double partFactor = 0.0;
                        DateTime contractBegin = contractDoc.dateValue( "ContractBegin" );

                        if( firstContract && begin.compare( contractBegin ) < 0 ) {
                            // consider contract not before ts
                            contractBegin = new DateTime( begin );
                        }

                        DateTime contractEnd = null;

                        if( !contractDoc.getValue( "ContractEnd" ).isNull() ) {
                            contractEnd = contractDoc.dateValue( "ContractEnd" );
                        }

                        if( lastContract ) {
                            // ignore contract end date on last contract
                            contractEnd = null;
                        }

                        // A contract ending before the job begins adds nothing; its partFactor
                        // stays 0.
                        if( contractEnd != null && contractEnd.compare( begin ) < 0 ) {
                            // contract ends before ts
                            // no price applied at all for this contract

                        }
                        else {
                            // next cases: contract is relevant for this ts but we need to find the length of the intersection

                            if( contractEnd == null ) {
                                // open contract: handle at end of loop
                                if( contractBegin.compare( begin ) <= 0 ) {
                                    // contract valid before or at the beginning of the tracked time: take full cost value
                                    partFactor = 1.0;
                                } else {
                                    // find days between (contract begin,begin)
                                    if( i > 0 ) {
                                        // find last contract end and use contract begin as the next day of it
                                        DocumentLink cl = contracts.get( i - 1 ).documentLinkValue();
                                        cl.setAccessControl( false );
                                        try {
                                            Document previousContractDoc = application.getDocument( cl );

                                            if( previousContractDoc != null && !previousContractDoc.getValue( "ContractEnd" ).isNull() ) {
                                                contractBegin = previousContractDoc.dateTimeValue( "ContractEnd" );
                                                contractBegin.setMidnight( true );
                                            }

                                        } catch (DatastoreException ex) {
                                            application.log( ex );
                                        } catch (AccessException ex) {
                                            // not relevant
                                        }
                                    }

                                    // Share of the open contract: working days from its start to
                                    // the job end over all job days, e.g. 5 of 20 days gives 0.25.
                                    // A share above 1 is capped at 1.
                                    double contractDays = calendar.getWorkingDays( projectile, employeeDoc, contractBegin, end );
                                    if( contractDays <= intervalDays ) {
                                        partFactor = (contractDays * 1.0)/(intervalDays * 1.0);
                                    } else {
                                        // error case: should not occur
                                        partFactor = 1.0;
                                    }
                                }
                            }
                            else {
                                // closed contract: handle iterative way
                                numberRelevantContracts++;

                                if( begin.compareTo( contractBegin ) < 0 && begin.compareTo( contractEnd ) < 0 && numberRelevantContracts == 1 ) {
                                    // no payed contract found before tracked time
                                    contractBegin = new DateTime( begin );
                                }

                                if( i > 0 ) {
                                    // find last contract end and use the next day of it
                                    DocumentLink cl = contracts.get( i - 1 ).documentLinkValue();
                                    cl.setAccessControl( false );
                                    try {
                                        Document previousContractDoc = application.getDocument( cl );

                                        if( previousContractDoc != null && !previousContractDoc.getValue( "ContractEnd" ).isNull() ) {
                                            contractBegin = previousContractDoc.dateTimeValue( "ContractEnd" );
                                            contractBegin.setMidnight( true );
                                        }

                                    } catch (DatastoreException ex) {
                                        application.log( ex );
                                    } catch (AccessException ex) {
                                        // not relevant
                                    }
                                }

                                // A contract whose derived start lies after the job end adds
                                // nothing.
                                if( end.compare( contractBegin ) < 0 ) {
                                    // next contract starts after end of job, so we do not apply any normal resource cost
                                }
                                else {
                                    // adjust to intersection
                                    DateTime localBegin = new DateTime( DateUtils.getMax( begin.getTime(), contractBegin.getTime() ) );
                                    DateTime localEnd = new DateTime( DateUtils.getMin( end.getTime(), contractEnd.getTime() ) );

                                    // When the contract end cuts the interval, the end day is made
                                    // exclusive by adding a day, to match the exclusive job end.
                                    if( localEnd.compareTo( end ) != 0 ) {
                                        // day end of ts is not equal to midnight, therefore subtraction was performed and days are "during"
                                        localEnd.add( java.util.Calendar.DAY_OF_MONTH, 1 );
                                    }

                                    double localIntervalDays = calendar.getWorkingDays( projectile, employeeDoc, localBegin, localEnd );

                                    if( localIntervalDays <= intervalDays ) {
                                        partFactor = (localIntervalDays * 1.0)/(intervalDays * 1.0);
                                    }else {
                                        // error case: should not occur
                                        partFactor = 1.0;
                                    }
                                }
                            }

                            // compute the cost of thr resource in the intersection period, if exists
                            if( partFactor > 0.0 ) {

                                if( surchargeTemplate == null ) {
                                    try {
                                        if( salary ) {
                                            // The hourly price is read at the contract's derived
                                            // start date, so each contract slice is priced at its
                                            // own rate.
                                            internalPrice = JobPricing.getHourlyPrice( application, jobDoc, contractBegin, true, recalculateCache, true, false ).doubleValue();
                                        } else {
                                            internalPrice = JobPricing.getHourlyPrice( application, jobDoc, contractBegin, false, recalculateCache, true, false ).doubleValue();
                                        }
                                    } catch( DatastoreException ex ) {
                                        application.log( ex );
                                    }

                                    // Example: 40 h at 80 per hour with a factor of 0.25 adds 800.
                                    estCost += internalPrice * partFactor * estTime;
                                } else {
                                    DateTime localBegin = new DateTime( DateUtils.getMax( begin.getTime(), contractBegin.getTime() ) );
                                    DateTime localEnd = new DateTime( end );
                                    if(contractEnd != null ) {
                                        localEnd = new DateTime( DateUtils.getMin( end.getTime(), contractEnd.getTime() ) );
                                    }
                                    if( localEnd.compareTo( end ) != 0 ) {
                                        // day end of ts is not equal to midnight, therefore subtraction was performed and days are "during"
                                        localEnd.add( java.util.Calendar.DAY_OF_MONTH, 1 );
                                    }

                                    // The surcharge path gets the exact intersection dates and the
                                    // part factor instead of a single hourly price.
                                    estCost += SurchargeInternalCostCache.getSurchargedCost( application, jobDoc, employeeDoc, localBegin, localEnd, estTime, partFactor, recalculateCache );
                                }
                            }
                        }
                    }
                }
            }
        }

        // fallback when no cost was found: resource-related inner job price calculation
        if( estCost == 0 ) {

            if( employeeDoc != null && employeeDoc.hasValue( "JobPriceInternal" ) ) { // employee may have no internal job price

                try {
                    if( !employeeDoc.getValue( "JobPriceInternal" ).isNull() ) {

                        DocumentLink priceLink = employeeDoc.documentLinkValue( "JobPriceInternal" );
                        priceLink.setAccessControl( false );

                        Document priceHeader = application.getDocument( priceLink );

                        if( priceHeader != null ) {

                            ValueList details = priceHeader.collectionValue( "JobPriceDetails" );

                            // Price details are keyed by date, so they end up sorted in ascending
                            // order; two details with the same date keep only the one read last.
                            SortedMap<DateTime, Document> sortMap = new TreeMap<>();
                            for( int i = 0; i < details.size(); i++ ) {
                                DocumentLink detailLink = details.get( i ).documentLinkValue();
                                detailLink.setAccessControl( false );

                                Document detailDoc = application.getDocument( detailLink );

                                if( detailDoc != null ) {
                                    DateTime detailDate = detailDoc.dateValue( "Date" );
                                    sortMap.put( detailDate, detailDoc );
                                }

                            }

                            List<JobPricing.DatedPriceInfo> sortedInfos = new ArrayList<>();
                            for( DateTime sortDate : sortMap.keySet() ) {
                                Document priceDetail = sortMap.get( sortDate );

                                JobPricing.DatedPriceInfo info = new JobPricing.DatedPriceInfo( priceDetail.getValue( "Price" ), priceHeader, priceDetail.dateValue( "Date" ), null);

                                sortedInfos.add( info );
                            }

                            int max = sortedInfos.size();

                            // evaluate all price details present, choose those with price valid in some part of tracked time ts
                            for( int i = 0; i < max; i++ ) {
                                JobPricing.DatedPriceInfo info = sortedInfos.get( i );
                                DateTime validFrom = info.getValidFrom();
                                DateTime validUntil = null;

                                // Each price is valid up to the day before the next one starts;
                                // the last one has no end.
                                if( i < max - 1 ) {
                                    validUntil = new DateTime( sortedInfos.get( i + 1 ).getValidFrom() );
                                    validUntil.add( java.util.Calendar.DAY_OF_MONTH, -1 );
                                }

                                internalPrice = 0.0;
                                double partFactor = 0.0;

                                // Prices wholly before the job begin or after the job end are
                                // skipped.
                                if( end.compare( validFrom ) < 0 || ( validUntil != null && validUntil.compare( begin ) < 0 )) {
                                    // validUntil < begin -- no relevant price, use previous one
                                    // validFrom > end -- no relevant price, use next one
                                }
                                else {
                                    // first variant: no validUntil -- last price entry
                                    if( validUntil == null ) {

                                        if( validFrom.compare( begin ) <= 0 ) {
                                            // validFrom before or at begin: take full intervalDays (in word: just take estimated time)
                                            partFactor = 1.0;
                                        } else {
                                            // compute number of contract days between contract begin and end of ts
                                            double priceDetailDays = calendar.getWorkingDays( projectile, employeeDoc, validFrom, end );
                                            if( priceDetailDays <= intervalDays ) {
                                                // if valid days are exceeding intervalDays, take full intervalDays
                                                partFactor = (priceDetailDays * 1.0)/(intervalDays * 1.0);
                                            } else {
                                                // error case: does ot occur
                                                partFactor = 1.0;
                                            }
                                        }
                                    }
                                    else {
                                        // last version: properly calculate intersection

                                        DateTime localBegin = new DateTime( DateUtils.getMax( begin.getTime(), validFrom.getTime() ) );
                                        DateTime localEnd = new DateTime( DateUtils.getMin( end.getTime(), validUntil.getTime() ) );
                                        // validUntil is inclusive, so one day is added to make the
                                        // end exclusive like intervalDays; the job end already is.
                                        if( localEnd.compareTo( end ) != 0 ) {
                                            localEnd.add( java.util.Calendar.DAY_OF_MONTH, 1 );
                                        }

                                        double localIntervalDays = calendar.getWorkingDays( projectile, employeeDoc, localBegin, localEnd );

                                        if( localIntervalDays <= intervalDays ) {
                                            partFactor = (localIntervalDays * 1.0)/(intervalDays * 1.0);
                                        }else {
                                            // error case: should not occur
                                            partFactor = 1.0;
                                        }
                                    }


                                    // compute the cost of the resource in the intersection period, if exists
                                    if( partFactor > 0.0 ) {
                                        try {
                                            if( salary ) {
                                                internalPrice = JobPricing.getHourlyPrice( application, jobDoc, validFrom, true, recalculateCache, true, false ).doubleValue();
                                            } else {
                                                internalPrice = JobPricing.getHourlyPrice( application, jobDoc, validFrom, false, recalculateCache, true, false ).doubleValue();
                                            }

                                        } catch( DatastoreException ex ) {
                                            application.log( ex );
                                        }

                                        estCost += internalPrice * partFactor * estTime;
                                    }
                                }

                            }

                        }
                    }

                }
                catch( Exception ex ) {
                    application.log( ex );
                }

            }

        }

        return estCost;
    }


    /**
     * Cost from the JobPricing salary periods: each period overlapping the job adds price × share
     * × estTime. Without an employee or without contracts the result is 0.
     */
    private static double getJobCostContractOccupation( Application application, Projectile projectile, ComputationCache recalculateCache, Calendar calendar, Document jobDoc, Document employeeDoc, DateTime begin, DateTime end, double estTime, double intervalDays ) {

        double estCost = 0.0;

        if( employeeDoc != null ) {

            ValueList contracts = employeeDoc.collectionValue( "Contracts" );

            if( contracts.size() > 0 ) {

                try {
                    JobPricing jobPricing = new JobPricing( jobDoc, recalculateCache, true, null, null, false );

                    // evaluate all price periods, choose those with price valid in some part of tracked time ts
                    for( int i = 0; i < jobPricing.getSalaryPeriodsSize(); i++ ) {

                        PricingPeriod element = jobPricing.getSalaryPeriod( i );

                        DateTime priceBegin = element.getBeginDate();
                        DateTime priceEnd = element.getEndDate();
                        double internalPrice = element.getHourlyPrice().doubleValue();
                        
                        // The period must start strictly before the job end and end on or after
                        // the job begin; a null bound is open.
                        if( (priceBegin == null || end.compare( priceBegin ) > 0)
                                && ( priceEnd == null || priceEnd.compare( begin ) >= 0 ) ) {

                            // job period intersects pricing period, we need the relevant part of the step function

                            double partFactor = 0.0;

                            if( priceEnd == null ) {

                                // An open-ended period with a null begin would fail here; the
                                // begin is expected to be set whenever the end is missing.
                                if( priceBegin.compare( begin ) <= 0 ) {
                                    // contract valid before or at the beginning of the tracked time: take full cost value
                                    partFactor = 1.0;
                                } else {
                                    // compute number of contract days between contract begin and end of ts
                                    double contractDays = calendar.getWorkingDays( projectile, employeeDoc, priceBegin, end );
                                    if( contractDays <= intervalDays ) {
                                        partFactor = (contractDays * 1.0)/(intervalDays * 1.0);
                                    } else {
                                        // error case: does ot occur
                                        partFactor = 1.0;
                                    }
                                }
                            }
                            else {

                                DateTime localBegin = new DateTime( DateUtils.getMax( begin.getTime(), priceBegin.getTime() ) );
                                DateTime localEnd = new DateTime( DateUtils.getMin( end.getTime(), priceEnd.getTime() ) );

                                if( localEnd.compareTo( end ) != 0 ) {
                                    // day end of ts is not equal to midnight, therefore subtraction was performed and days are "during"
                                    localEnd.add( java.util.Calendar.DAY_OF_MONTH, 1 );
                                }

                                double localIntervalDays = calendar.getWorkingDays( projectile, employeeDoc, localBegin, localEnd );

                                if( localIntervalDays <= intervalDays ) {
                                    partFactor = (localIntervalDays * 1.0)/(intervalDays * 1.0);
                                }else {
                                    // error case: should not occur
                                    partFactor = 1.0;
                                }
                            }

                            estCost += internalPrice * partFactor * estTime;
                        }
                    }

                } catch( DatastoreException ex ) {
                    application.log( ex );
                }



            }
        }
        return estCost;
    }




    /**
     * Returns the share of the job field value that falls inside start..end, weighted by the
     * employee's working hours. Both bounds null returns the full value.
     */
    public static double calculateTimePart( String field, Document job, DateTime start, DateTime end ) throws DatastoreException {
        double totalTime = job.doubleValue( field );

        Application application = job.getApplication();

        Projectile projectile = application.getComponentOfType( Projectile.class );

        if( start == null && end == null ) {
            return totalTime;
        }

        Document employee = null;

        try {
            DocumentLink employeeLink = job.documentLinkValue( "Employee" );
            if( employeeLink != null ) {
                employeeLink.setAccessControl( false );
            }
            employee = application.getDocument( employeeLink );
        } catch( AccessException ex ) {
            // ignore at this point
        }

        if( employee != null ) {

            // get calendar
            String filiale = employee.stringValue( "Filiale" );
            Calendar calendar = application.getComponentOfType( Projectile.class ).getCalendar( filiale );

            DateTime start1 = job.dateTimeValue( "BeginDatePlanning" );
            DateTime end1 = job.dateTimeValue( "EndDatePlanning" );

            if( start1 == null )
                throw new DatastoreException( new LocalizedString( "Error", "Begin date of job was not set: $0", job.getDisplayName() ) );
            if( end1 == null )
                throw new DatastoreException( new LocalizedString( "Error", "End date of job was not set: $0", job.getDisplayName() ) );

            // The planning end is made exclusive so the last planned day counts.
            end1.add( java.util.Calendar.DAY_OF_YEAR, 1 );

            double maxTime = calendar.getWorkingDays( projectile, employee, start1, end1 ) * calendar.getWorkingHoursDay();

            // No working hours in the whole job means no share can be formed, so 0 is returned.
            if( maxTime == 0 ) {
                // there were no working hours for this employee, so... ignore the inner time of the job
                return 0;
            }

            // The interval is cut to the given bounds; the given end also becomes exclusive by
            // adding one day.
            if( start != null && start1.compare( start ) == -1 ) {
                start1 = new DateTime( start );
            }

            if( end != null && end1.compare( end ) == 1 ) {
                end1 = new DateTime( end );
                end1.add( java.util.Calendar.DAY_OF_YEAR, 1 );
            }

            double maxTimeDuring = calendar.getWorkingDays( projectile, employee, start1, end1 ) * calendar.getWorkingHoursDay();

            if( maxTimeDuring == 0 ) {
                // there were no working hours during the given interval for this employee, so... ignore the inner time of the job for this interval
                return 0;
            }

            // Example: 10 of 40 working hours inside the range with a field value of 80 gives 20.
            return ( maxTimeDuring / maxTime ) * totalTime;

        } else {
            // there is no responsible employee anymore, so... ignore the inner time of the job
            return 0;
        }

    }


    /**
     * Sums the Hours of billed foreign invoice lines for the job, filtered by invoice date when
     * bounds are given.
     */
    public static double findPurchasedTime( Document job, DateTime start, DateTime end ) {

        Application application = job.getApplication();

        double purchasedTime = 0.0;

        DocumentTemplate forInvTemplate = application.getTemplate( "ForeignInvoiceLine" );
        boolean useJobs = true;

        // When the single-valued Job field exists and is not hidden, lines are matched by Job;
        // otherwise the Jobs collection is searched.
        if( forInvTemplate.hasValue( "Job" ) ) {
            Value visible = forInvTemplate.getField( "Job" ).getProperty( "Visible" );
            if( visible == null || visible.booleanValue() ) {
                useJobs = false;
            }
        }

        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "ForeignInvoiceLine" );

        if( useJobs ) {
            query.add( Query.exp( "ForeignInvoiceLine.Jobs", "contains", new Value( job.createDocumentLink() ) ) );
        }
        else {
            query.add( Query.exp( "ForeignInvoiceLine.Job", "=", new Value( job.createDocumentLink() ) ) );
        }
        query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
        query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

        if( start != null ) {
            query.add( Query.exp( "ForeignInvoice.InvoiceDate", ">=", new Value( start ) ) );
        }
        if( end != null ) {
            query.add( Query.exp( "ForeignInvoice.InvoiceDate", "<=", new Value( end ) ) );
        }

        CollectionDocument lines = application.performQuery( query );

        for( int l = 0; l < lines.getDocumentCount(); l++ ) {
            purchasedTime += lines.getDocument( l ).doubleValue( "Hours" );
        }

        return purchasedTime;

    }

    /**
     * Returns the invoice date of the earliest billed foreign invoice line for the job, or null
     * when there is none.
     */
    public static DateTime findFirstPurchasedTime( Document job ) {

        Application application = job.getApplication();

        DateTime first = null;

        DocumentTemplate forInvTemplate = application.getTemplate( "ForeignInvoiceLine" );
        boolean useJobs = true;

        if( forInvTemplate.hasValue( "Job" ) ) {
            Value visible = forInvTemplate.getField( "Job" ).getProperty( "Visible" );
            if( visible == null || visible.booleanValue() ) {
                useJobs = false;
            }
        }

        Query query = new Query();
        query.setAccessControl( false );
        query.setDocumentType( "ForeignInvoiceLine" );

        if( useJobs ) {
            query.add( Query.exp( "ForeignInvoiceLine.Jobs", "contains", new Value( job.createDocumentLink() ) ) );
        }
        else {
            query.add( Query.exp( "ForeignInvoiceLine.Job", "=", new Value( job.createDocumentLink() ) ) );
        }
        query.add( Query.exp( "ForeignInvoiceLine.Invoice", "->", "ForeignInvoice" ) );
        query.add( Query.exp( "ForeignInvoice.InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
        // Sorted by invoice date, so the first line belongs to the earliest invoice.
        query.sort( "ForeignInvoice.InvoiceDate", true );

        CollectionDocument lines = application.performQuery( query );

        if( lines.getDocumentCount() > 0 ) {

            Document line = lines.getDocument( 0 );

            Document forInvoice = null;

            try {
                forInvoice = line.followLink( "Invoice", false );
            } catch( DatastoreException ex ) {
                application.log( ex );
            } catch( AccessException ex ) {
            }

            if( forInvoice != null ) {
                first = forInvoice.dateValue( "InvoiceDate" );
            }

        }

        return first;

    }


    /**
     * Continue job to a given end date
     * @param jobDocument
     * @param endDate
     * @throws DatastoreException
     */
    public static void extendJob( Document jobDocument, DateTime endDate ) throws ApplicationException, DatastoreException {

        // Only jobs planned through project plannings are changed; jobs with job plannings are
        // left untouched.
        Job job = new Job( jobDocument );

        if( !job.getUseJobPlannings() ) {


            List<ProjectPlanning> plannings = new ArrayList<>();

            Application application = jobDocument.getApplication();

            for (ProjectPlanning planning : job.getProjectPlannings().getPlannings(null, application)) {
                plannings.add(planning);
            }

            ProjectPlanning newPlanning = null;

            if( plannings.size() > 0 ) {

                // get last planning
                ProjectPlanning planning = plannings.get( plannings.size() - 1 );

                PersonDayTime lastPlanning = planning.getEnd();

                // If the last planning ends before the new end, a zero-hour planning fills the
                // gap; if it ends after, it is cut back to the new end with its hours kept.
                if( lastPlanning.before( new PersonDayTime( endDate, 1.0 ) ) ) {
                    // add a zero last planning
                    newPlanning = new ProjectPlanningSimple();
                    newPlanning.setStart( planning.getEnd() );
                    newPlanning.setEnd( new PersonDayTime( endDate, 1.0 ) );
                    newPlanning.setTime( 0 );
                }
                else if( lastPlanning.after( new PersonDayTime( endDate, 1.0 ) ) ) {
                    // correct prolonged last planning to edndate
                    plannings.remove( plannings.size() - 1 );
                    newPlanning = new ProjectPlanningSimple();
                    newPlanning.setStart( planning.getStart() );
                    newPlanning.setEnd( new PersonDayTime( endDate, 1.0 ) );
                    newPlanning.setTime( planning.getTime() );
                }
            }

            // The end date is saved before the plannings are written again.
            job.setEndDatePlanning( endDate.getTime() );
            job.save();

            if( newPlanning != null ) {
                plannings.add( newPlanning );
            }

            if( plannings.size() > 0 ) {

                // save planning document
                Projectile projectile = ProjectileImpl.getInstance( application );
                ComputationCache computationCache = ComputationCache.getInstance( application );

                // reset times
                job.setPlannedTime( 0 );

                for (ProjectPlanning planning : plannings) {
                    job.setPlannedTime(projectile, planning.getStart(), planning.getEnd(), planning.getTime(), computationCache, false);
                }

                job.getProjectPlannings().save(application);

            }

        }


    }

    /**
     * Reads the project's Active value through the precache; a job without a project, or a project
     * that cannot be found, gives null.
     */
    public static Value getProjectState( Application application, Job job ) {
        DocumentLink link = job.getProjectLink();
        if( link == null ) {
            return null;
        }
        try {
            return Precaching.getValue( application, link, "Active", true );
        } catch( DataNotFoundException ex ) {
            return null;
        }
     }

    /**
     * Same lookup for the project's Probability.
     */
    public static Value getProjectProbability( Application application, Job job ) {
        DocumentLink link = job.getProjectLink();
        if( link == null ) {
            return null;
        }
        try {
            return Precaching.getValue( application, link, "Probability", true );
        } catch( DataNotFoundException ex ) {
            return null;
        }
    }

    /**
     * Returns the enddate for the capacity view.
     * If there is an enddate from jobEndDate in the past and the job is not closed then
     * the parent project enddate is used (if it exists and it is not in the past too).
     * If the parent project has a parent project, then its enddate must be taken into account too.
     */
    public static Date getProjectEndForCapacity( Job job, Projectile projectile ) {
        // Closed jobs, and jobs ending today or later, keep their own planning end.
        Date jobEndPlanning = job.getEndDatePlanning();
        if( job.getClosed() == null ) {
            DateTime now = projectile.getApplication().getLocalTime().now();
            now.setMidnight( false );
            if( jobEndPlanning.compareTo( now.getTime() ) < 0 ) {
                // open job ending in the past: use the project end
                Project project = job.getProject();
                if( project != null ) {
                    Date projectEnd = project.getProjectEndDatePlanning();
                    // The end is only ever moved later: first to the project end, then, if still
                    // in the past, to the top project's end.
                    if( jobEndPlanning.compareTo( projectEnd ) < 0 ) {
                        jobEndPlanning = projectEnd;
                    }
                    // still in the past: use the top project end
                    if( jobEndPlanning.compareTo( now.getTime() ) < 0 ) {
                        Project topProject = project.getTopProject();
                        projectEnd = topProject.getProjectEndDatePlanning();
                        if( jobEndPlanning.compareTo( projectEnd ) < 0 ) {
                            jobEndPlanning = projectEnd;
                        }
                    }
                }
            }
        }
        return jobEndPlanning;
    }


    /**
     * Returns employees matching the given occupation of the job.
     * If occupation is null then all employees are returned.
     */
    public static CollectionDocument getSuitableEmployees( Application application, Set plannableStates, Document occupation, Date date ) {
        // If the Occupation field for contracts is available
        // and a job planning start date has been selected
        // find contracts which are valid at the start date
        // and are for employees with a of state from the plannable employees list.
        // AND have a suitable occupation.
        DocumentTemplate contracttemplate = application.getTemplate( "EmployeeContract" );
        DocumentTemplate employeetemplate = application.getTemplate( "Employee" );
        // The contract path applies only when both templates have Occupation and a date is given;
        // otherwise employees are searched by skill.
        if( contracttemplate != null && contracttemplate.hasValue( "Occupation" ) && employeetemplate != null && employeetemplate.hasValue( "Occupation" )
                && date != null ) {
            Query q = Query.create( false, "EmployeeContract" );
            q.add( Query.exp( "Occupation", "=", new Value( occupation ) ) );
            q.add( Query.exp( "ContractBegin", "<=", new Value( date ) ) );
            // An open contract end is matched by the byte-4 operand alongside contracts ending on
            // or after the date.
            q.add( Query.or( Query.exp( "ContractEnd", "=", new Value( Value.TYPE_DATE ) ),
                             Query.exp( "ContractEnd", ">=", new Value( date ) ) ) );
            CollectionDocument result = new CollectionDocument( application );
            for( Document contract : application.perform( q ) ) {
                try {
                    Document employee = application.load( contract.documentLinkValue( "Employee" ) );
                    if (employee.booleanValue("Active")) {
                        // A null or empty state set admits every status.
                        if( plannableStates == null || plannableStates.isEmpty() || plannableStates.contains( employee.stringValue( "Status" ) ) ) {
                            result.addDocument( employee, (byte) 1 );
                        }
                    }
                } catch (Exception ex) {
                    application.log( ex );
                }
            }
            result.sort(application.getDescriptiveSorting());
            return result;

        } else {
            // find active employees with a of state from plannable
            // employees list AND with skill equals with the
            // occupation of the job.
            Query q = Query.create( false, "Employee" );
            q.add( Query.exp( "Active", "=", Value.create( true ) ) );
            if( plannableStates != null && plannableStates.size() > 0 ) {
                List<QueryExpression> expressions = new ArrayList<>();
                for (Iterator i = plannableStates.iterator(); i.hasNext(); ) {
                    expressions.add( Query.exp( "Status", "=", Value.create( (String)i.next() ) ) );
                }
                q.add( Query.or( expressions.toArray( new QueryExpression[ expressions.size() ] ) ) );
            }
            if( occupation != null ) {
                q.add( Query.exp( "Skills", "contains", new Value( occupation ) ) );
            }

            // hint to load the complete employee data with this query
            q.setSpecialProperty( "SQL_LoadAll", Value.create( true ) );
            // sort according to descriptive row
            q.setSorting( new DescriptiveSorting( application ) );
            return application.perform( q );
        }
    }


    /**
     * Keeps only suitable employees that the Job.Employee field also offers as a selectable value;
     * the order of the suitable list is kept.
     */
    public static CollectionDocument getSuitableAndAvailableEmployees( Application application, Set plannableStates, Document occupation, Date date ) {
        CollectionDocument suitables = getSuitableEmployees( application, plannableStates, occupation, date );
        ValueList availables = application.getTemplate( "Job" ).getField( "Employee" ).getAvailableValues( application );
        CollectionDocument result = new CollectionDocument( application );
        for( Document suitable : suitables ) {
            if( availables.contains( new Value( suitable ) ) ) {
                result.addDocument( suitable, (byte) 1 );
            }
        }
        return result;
    }


    /**
     * Decides if a tracked time with the given job is allowed to be booked as a stored time of the chosen type.
     * @param job to be checked
     * @param trackedTimeField the stored property to define which time should be booked
     * @return true, if booking is allowed; false, else
     */
    public static boolean checkTrackedTimeFlags( Document job, String trackedTimeField ) {

        boolean valid = false;

        // read the flags from the job
        Value typeCommisionV = job.getLinked( "Project.TypeCommision", false );
        // A job with no project gives an empty type, which is handled like the type without
        // billing.
        String typeCommision = J.notNull( typeCommisionV ) ? typeCommisionV.stringValue() : "";
        boolean acquisitionJob = job.getValueForView( job.getIndex( "AcquisitionJob" ) ).booleanValue();
        boolean containedInFlatRate = job.booleanValue( "ContainedInFlatRate" );
        boolean external = job.booleanValue( "External" );

        // check the flags according to the property name
        if( typeCommision.equalsIgnoreCase( "Festpreis" ) ) {

            // flat rate
            if( trackedTimeField.equals( "BillableProjectHours" ) ) {

                if( !acquisitionJob && containedInFlatRate && external ) {
                    valid = true;
                }
            }
            else if( trackedTimeField.equals( "NotBillableProjectHours" ) ) {

                if( !acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }
            }
            else if( trackedTimeField.equals( "AcquisitionProjectHours" ) ) {

                if( acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }
            }


        } else if( typeCommision.equalsIgnoreCase( "Aufwand" ) ) {

            // effort
            if( trackedTimeField.equals( "BillableProjectHours" ) ) {

                if( !acquisitionJob && !containedInFlatRate && external ) {
                    valid = true;
                }
            }
            else if( trackedTimeField.equals( "NotBillableProjectHours" ) ) {

                if( !acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }
            }
            else if( trackedTimeField.equals( "AcquisitionProjectHours" ) ) {

                if( acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }
            }


        } else if( typeCommision.equalsIgnoreCase( "Aufwand & Festpreis" ) ) {

            // effort & flat rate
            if( trackedTimeField.equals( "BillableProjectHours" ) ) {

                if( (!acquisitionJob && !containedInFlatRate && external)
                        || (!acquisitionJob && containedInFlatRate && external) ) {

                    valid = true;
                }

            }
            else if( trackedTimeField.equals( "NotBillableProjectHours" ) ) {

                if( !acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }

            }
            else if( trackedTimeField.equals( "AcquisitionProjectHours" ) ) {

                if( acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }

            }


        } else if( typeCommision.equalsIgnoreCase( "ohne Abrechnungsart" ) || typeCommision.equals( "" ) ) {
            // without billing type or no project

            if( trackedTimeField.equals( "AcquisitionProjectHours" ) ) {

                if( acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }

            }
            else if( trackedTimeField.equals( "InternalHours" ) ) {

                if( !acquisitionJob && !containedInFlatRate && !external ) {
                    valid = true;
                }

            }

        }

        return valid;

    }

    /**
     * Retrieve the estimation document that has the latest date in the interval
     */
    public static Document getLastEstimation( Document job, DateTime start, DateTime end ) {

        Document ret = null;

        Query query = Query.create( false, DocumentType.ESTIMATION);

        // we need only the latest one
        query.setSpecialProperty( "MaxResultSize", new Value( 1 ));

        // load job and date together with the query
        SQLDatastore.earlyLoad( query, "Job");
        SQLDatastore.earlyLoad( query, "Date");

        query.add( Query.exp( "Job", "=", new Value( job ) ) );
        if( start != null ) {
            query.add( Query.exp( "Date", ">=", new Value( start ) ) );
        }
        if( end != null ) {
            query.add( Query.exp( "Date", "<=", new Value( end ) ) );
        }

        query.sort( "Date", false );

        CollectionDocument result = job.getApplication().perform( query );

        if ( result.getDocumentCount() > 0 ) {
            ret = result.getDocument( 0 );
        }

        return ret;

    }

    /**
     * The flag is set around the save so save logic can tell this copy apart, and it is cleared
     * afterwards; it stays set if the save throws.
     */
    public static void copyEstimatedTimeToTargetTime( Document job ) throws DatastoreException, ApplicationException {
        Application application = job.getApplication();
        application.putData("CopyEstimatedTimeToTargetTime", true);
        job.setValue("TargetTime", job.getValue("EstimatedTime"));
        job.save(true, false);
        application.putData("CopyEstimatedTimeToTargetTime", null);
    }

    /**
     * True only when the KeepOfferedJob template property is set and the job is a source of an
     * offer line whose offer is neither cancelled nor lost.
     */
    public static boolean keepJobOffered( Application application, Document job ) {
        boolean keep = false;
        DocumentTemplate jt = application.getTemplate( "Job" );
        Value prop = jt.getProperty( "KeepOfferedJob" );
        if ( prop != null && !prop.isNull() && prop.booleanValue() ) {
            Query query = Query.create( false, "OfferLine" );
            query.add( Query.exp( "Source", "=", new Value( job.createDocumentLink() ) ) );
            query.add( "OfferLine.Offer", "->", "OfferHeader" );
            query.add( "OfferHeader.OfferStatus", "!=", new Value( OfferStatus.CANCELLED.toString() ) );
            query.add( "OfferHeader.OfferStatus", "!=", new Value( OfferStatus.LOST.toString() ) );
            if ( application.getDefaultDatastore().hasResult( query ) ) {
                keep = true;
            }
        }
        return keep;
    }

    /**
     * Add planning to job, this is either distributed among the calendar days or put as
     * one planning
     * @param jobDocument
     * @param start
     * @param end
     * @param additionalPlan
     * @param addDaily
     * @return false, if there was nothing to add
     * @throws ApplicationException
     * @throws DatastoreException
     */
    public static boolean addPlanToInterval( Document jobDocument, DateTime start, DateTime end, double additionalPlan, boolean addDaily ) throws ApplicationException, DatastoreException {

        if( additionalPlan == 0 ) {
            // nothing to do
            return false;
        }

        Application application = jobDocument.getApplication();

        Projectile projectile = application.getComponentOfType(Projectile.class);

        ComputationCache cache = ComputationCache.getInstance(application);

        // apply changes
        double oldTime = jobDocument.doubleValue("EstimatedTime");
        double newTime = oldTime + additionalPlan;

        // The estimated time never drops below zero; it is written directly only in job-planning
        // mode.
        if (newTime < 0) {
            newTime = 0.0D;
        }

        if (Job.getUseJobPlannings(application)) {
            jobDocument.setValue("EstimatedTime", newTime);
        }

        DateTime jobBegin = jobDocument.dateValue("BeginDatePlanning");

        // planning should be within job
        if ((start == null) || (start.compare(jobBegin) < 0)) {
            start = jobBegin;
        }

        DateTime jobEnd = jobDocument.dateValue("EndDatePlanning");
        if( ( end == null ) || ( end.compare( jobEnd ) > 0 ) ) {
            end = jobEnd;
        }

        Job job = new Job(jobDocument);

        // Existing unplanned hours are first turned into a planning so that adding to it does not
        // lose them.
        if (!job.hasPlannings(cache)) {
            // if we have no plannings we add the old planning first
            job.setPlannedTime(oldTime, false);
        }

        if (addDaily) {

            List<Date> dates = new ArrayList<>();

            // collect working days
            for (Date date : DateUtils.dates(start.getTime(), end.getTime())) {

                // evaluate the planned working times to decide whether this is considered as working time or not
                double plannedWT = job.getEmployee().findPlannedWorkingTime(projectile, date, cache, false, true,  de.norvovex.pmkernel.Employee.FindContract.ONLY_SUITABLE, cache.getProjectsCache());

                // Only days with planned working time from a suitable contract get a share.
                if (plannedWT > 0) {
                    // day is in fact a day with fixed working hours according to the calendar
                    dates.add(date);

                }
            }

            if (dates.size() > 0) {

                // on each working day: add planning

                double additionalPlanDay = additionalPlan / dates.size();

                for (Date date : dates) {

                    PersonDayTime startPoint = new PersonDayTime(date, 0.0D);
                    PersonDayTime endPoint = new PersonDayTime(date, 1.0D);

                    double oldPlan = job.getPlannedTime(projectile, startPoint, endPoint, cache, true);
                    double newPlan = oldPlan + additionalPlanDay;

                    if (newPlan < 0) {
                        newPlan = 0.0D;
                    }

                    job.setPlannedTime(projectile, startPoint, endPoint, newPlan, cache, true);
                }

                // round estimated time to 6 decimals
                job.setEstimatedTime( Value.round( job.getEstimatedTime(), 6) );

            }
        } else {
            // add planning to whole interval

            PersonDayTime startPoint = new PersonDayTime(start, 0.0D);

            PersonDayTime endPoint = new PersonDayTime(end, 1.0D);

            double oldPlan = job.getPlannedTime(projectile, startPoint, endPoint, cache, true);
            double newPlan = oldPlan + additionalPlan;

            if (newPlan < 0) {
                newPlan = 0.0D;
            }

            job.setPlannedTime(projectile, startPoint, endPoint, newPlan, cache, true);
        }

        job.save();
        return true;
    }

}
