package de.norvovex.project.pricing;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Employee;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Internal pricing of a job: the hourly salary (net cost) and the hourly internal price (full
 * cost) of the job's employee, as step functions over the job's span.
 * <p>
 * An hourly price on a date comes from, in this order: the job's own InternalPrice (where asked
 * for), the internal price of the job's occupation (where asked for), the employee contract valid
 * on the date, the employee. Contracts and employees hold the salary in "Salary" and the full
 * cost in "InternalPrice".
 */
public class JobPricing {

    private Document job;
    private List<PricingPeriod> salaryPeriods;
    private List<PricingPeriod> fullCostPeriods;
    private ComputationCache cache;

    /**
     * The pricing periods of the job between start and end (each null for the job's planned
     * begin or end). With tracked, the time of each period is the time tracked on the job in it,
     * otherwise the share of the job's estimated time that the period's days have of the job's
     * days. With considerJobPrice the job's own internal price counts.
     */
    public JobPricing( Document job, ComputationCache cache, boolean tracked, DateTime start, DateTime end,
                       boolean considerJobPrice ) throws DatastoreException {
        this.job = job;
        this.cache = cache;
        // Both lists are built up front. Each does its own price lookups and, when tracked, its
        // own tracked-time queries.
        salaryPeriods = createPeriods( true, tracked, start, end, considerJobPrice );
        fullCostPeriods = createPeriods( false, tracked, start, end, considerJobPrice );
    }

    public Document getJob() {
        return job;
    }

    public int getSalaryPeriodsSize() {
        return salaryPeriods.size();
    }

    public PricingPeriod getSalaryPeriod( int index ) {
        return salaryPeriods.get( index );
    }

    public int getFullCostPeriodsSize() {
        return fullCostPeriods.size();
    }

    public PricingPeriod getFullCostPeriod( int index ) {
        return fullCostPeriods.get( index );
    }

    /**
     * The hourly salary of the job's employee on the date. Planned costs count the job's own
     * internal price and its occupation's, tracked costs only what the employee is paid.
     */
    public static Value getHourlySalary( Application application, Document job, DateTime date,
                                         ComputationCache cache, boolean planned ) throws DatastoreException {
        // Planned turns on both the job price and the occupation. Tracked costs (planned false) go
        // straight to contract and employee.
        return getHourlyPrice( application, job, date, true, cache, planned, planned );
    }

    /**
     * The hourly salary of the job's employee on the date, the job's own internal price and its
     * occupation's counting as asked.
     */
    public static Value getHourlySalary( Application application, Document job, DateTime date,
                                         ComputationCache cache, boolean considerJobPrice,
                                         boolean considerOccupation ) throws DatastoreException {
        return getHourlyPrice( application, job, date, true, cache, considerJobPrice, considerOccupation );
    }

    /**
     * The hourly salary (salary) or hourly full cost of the job's employee on the date.
     */
    public static Value getHourlyPrice( Application application, Document job, DateTime date, boolean salary,
                                        ComputationCache cache, boolean considerJobPrice,
                                        boolean considerOccupation ) throws DatastoreException {
        Document employee = new de.norvovex.project.Job( job ).getEmployee( false );
        return getHourlyPriceClassic( application, job, employee, date, salary, cache, considerJobPrice,
                considerOccupation, false );
    }

    /**
     * The hourly salary (salary) or hourly full cost of the employee for the job on the date;
     * with ignoreContracts the contracts are passed over for the employee's own price. Where no
     * source holds a price, 0.
     */
    public static Value getHourlyPriceClassic( Application application, Document job, Document employee,
                                               DateTime date, boolean salary, ComputationCache cache,
                                               boolean considerJobPrice, boolean considerOccupation,
                                               boolean ignoreContracts ) throws DatastoreException {
        // The first source that is set wins, for salary and full cost alike. A job's
        // InternalPrice, or its occupation's HourlyPriceInternal, is returned whichever of the two
        // is asked.
        if ( considerJobPrice && isSet( job, "InternalPrice" ) ) {
            return new Value( job.doubleValue( "InternalPrice" ) );
        }
        if ( considerOccupation && isSet( job, "Occupation" ) ) {
            DocumentLink link = job.documentLinkValue( "Occupation" );
            link.setAccessControl( false );
            Document occupation = application.load( link );
            if ( isSet( occupation, "HourlyPriceInternal" ) ) {
                return new Value( occupation.doubleValue( "HourlyPriceInternal" ) );
            }
        }
        String field = salary ? "Salary" : "InternalPrice";
        if ( employee != null ) {
            if ( !ignoreContracts ) {
                // getContract may give no contract for the date. isSet then fails and the
                // employee's own field is read.
                Document contract = new Employee( employee ).getContract( date );
                if ( isSet( contract, field ) ) {
                    return new Value( contract.doubleValue( field ) );
                }
            }
            if ( isSet( employee, field ) ) {
                return new Value( employee.doubleValue( field ) );
            }
        }
        // With no source the price is 0, so such time costs 0 rather than failing.
        return new Value( 0.0 );
    }

    /**
     * The salary of the time tracked on the job from start to end (both days included), each
     * entry priced by the salary period it falls in.
     */
    public double getSalary( DateTime start, DateTime end, Document employee, ComputationCache cache ) {
        double salary = 0.0;
        for ( Document timeBit : findTrackedTimes( start, end ) ) {
            // Entries outside every period add nothing, for example entries before the window the
            // periods were built for.
            PricingPeriod period = findPeriod( salaryPeriods, timeBit.dateValue( "Date" ) );
            if ( period != null ) {
                salary += timeBit.doubleValue( "NormalizedTime" ) * period.getHourlyPrice().doubleValue();
            }
        }
        return salary;
    }

    /**
     * The full cost of the time tracked on the job from start to end (both days included), each
     * entry priced by the full cost period it falls in.
     */
    public double getFullCost( DateTime start, DateTime end, Document employee, ComputationCache cache ) {
        double cost = 0.0;
        for ( Document timeBit : findTrackedTimes( start, end ) ) {
            PricingPeriod period = findPeriod( fullCostPeriods, timeBit.dateValue( "Date" ) );
            if ( period != null ) {
                cost += timeBit.doubleValue( "NormalizedTime" ) * period.getHourlyPrice().doubleValue();
            }
        }
        return cost;
    }

    /**
     * The salary of the job's estimated time within the periods.
     */
    public double getEstimatedSalary() {
        return getEstimatedCost( salaryPeriods );
    }

    /**
     * The full cost of the job's estimated time within the periods.
     */
    public double getEstimatedFullCost() {
        return getEstimatedCost( fullCostPeriods );
    }

    private double getEstimatedCost( List<PricingPeriod> periods ) {
        double estimatedTime = job.doubleValue( "EstimatedTime" );
        double cost = 0.0;
        for ( PricingPeriod period : periods ) {
            // Example: EstimatedTime 40, a job planned over 10 days, and a 5-day period at 50 an
            // hour give 40 × 0.5 × 50 = 1000.
            cost += estimatedTime * period.getTimeFactor() * period.getHourlyPrice().doubleValue();
        }
        return cost;
    }

    /**
     * The days from the window's begin to its end, cut where the price can change (a contract
     * begins or ends), priced, and joined again where neighbours have the same price.
     */
    private List<PricingPeriod> createPeriods( boolean salary, boolean tracked, DateTime start, DateTime end,
                                               boolean considerJobPrice ) throws DatastoreException {
        List<PricingPeriod> periods = new ArrayList<PricingPeriod>();
        DateTime jobBegin = job.dateValue( "BeginDatePlanning" );
        DateTime jobEnd = job.dateValue( "EndDatePlanning" );
        DateTime begin = start != null ? day( start ) : jobBegin == null ? null : day( jobBegin );
        DateTime last = end != null ? day( end ) : jobEnd == null ? null : day( jobEnd );
        // There are no periods without a window (no start and no planned begin, or no end and no
        // planned end), or when the end lies before the begin. All estimates and tracked costs are
        // then 0.
        if ( begin == null || last == null || last.compareTo( begin ) < 0 ) {
            return periods;
        }
        // Planned days count both ends: 1 Mar to 10 Mar is 9 + 1 = 10 days. Without a planned
        // begin or end, jobDays is 0, so every timeFactor and estimated time is 0.
        double jobDays = jobBegin == null || jobEnd == null ? 0 : day( jobBegin ).daysTill( day( jobEnd ) ) + 1;

        Application application = job.getApplication();
        Document employee = new de.norvovex.project.Job( job ).getEmployee( false );
        // The days are kept in a sorted set, so cuts on the same day, such as one contract's end
        // and the next one's begin, count once.
        SortedSet<DateTime> cuts = new TreeSet<DateTime>( new java.util.Comparator<DateTime>() {
            public int compare( DateTime a, DateTime b ) {
                return a.compareTo( b );
            }
        } );
        if ( employee != null ) {
            for ( Document contract : new Employee( employee ).getContracts() ) {
                // A contract is valid on its end day, so the cut for its end lies one day on.
                addCut( cuts, contract.dateValue( "ContractBegin" ), 0, begin, last );
                addCut( cuts, contract.dateValue( "ContractEnd" ), 1, begin, last );
            }
        }

        DateTime from = begin;
        // The day after last closes the final period. Each cut is the first day of the next
        // period.
        cuts.add( nextDay( last ) );
        for ( DateTime cut : cuts ) {
            // This is a copy, because to is moved back a day, while the cut itself is still needed
            // for from and must stay unchanged inside the sorted set.
            DateTime to = new DateTime( cut );
            to.add( Calendar.DAY_OF_MONTH, -1 );
            // The whole piece takes the price of its first day, and occupation prices are never
            // looked at here. Example: window 1–31 Mar and a contract ending 14 Mar give pieces
            // 1–14 and 15–31, priced by 1 and 15 Mar.
            Value price = getHourlyPriceClassic( application, job, employee, from, salary, cache,
                    considerJobPrice, false, false );
            double days = from.daysTill( to ) + 1;
            double timeFactor = jobDays > 0 ? days / jobDays : 0.0;
            double time = tracked ? getTrackedTime( from, to ) : job.doubleValue( "EstimatedTime" ) * timeFactor;
            PricingPeriod period = new PricingPeriod( from, to, price, time, timeFactor,
                    source( employee, from, salary ) );
            PricingPeriod previous = periods.isEmpty() ? null : periods.get( periods.size() - 1 );
            // Neighbours are joined only at exactly equal prices, even where the prices come from
            // different documents.
            if ( previous != null && previous.getHourlyPrice().doubleValue() == price.doubleValue() ) {
                previous.add( period );
            }
            else {
                periods.add( period );
            }
            from = cut;
        }
        return periods;
    }

    /** The document the price of the day comes from: the contract valid then, else the employee. */
    private DocumentLink source( Document employee, DateTime date, boolean salary ) {
        if ( employee == null ) {
            return job.createDocumentLink();
        }
        Document contract = new Employee( employee ).getContract( date );
        // Same contract-before-employee order as getHourlyPriceClassic, leaving out the job and
        // occupation steps.
        return isSet( contract, salary ? "Salary" : "InternalPrice" ) ? contract.createDocumentLink()
                : employee.createDocumentLink();
    }

    /** Adds the day (moved on by days) where it lies after begin and not after last. */
    private static void addCut( SortedSet<DateTime> cuts, DateTime date, int days, DateTime begin, DateTime last ) {
        if ( date == null ) {
            return;
        }
        DateTime cut = day( date );
        cut.add( Calendar.DAY_OF_MONTH, days );
        // Only cuts after begin and up to last are kept. A cut on begin would open a piece of no
        // days, and one further on than the closing cut would add a piece outside the window.
        if ( cut.compareTo( begin ) > 0 && cut.compareTo( last ) <= 0 ) {
            cuts.add( cut );
        }
    }

    private double getTrackedTime( DateTime from, DateTime to ) {
        double time = 0.0;
        for ( Document timeBit : findTrackedTimes( from, to ) ) {
            time += timeBit.doubleValue( "NormalizedTime" );
        }
        return time;
    }

    /** The tracked times of the job from the day of start to the day of end (null is open). */
    private CollectionDocument findTrackedTimes( DateTime start, DateTime end ) {
        Query query = Query.create( false, DocumentType.TIME_TRACKING_DONE );
        query.add( Query.exp( "Job", "=", new Value( job.createDocumentLink() ) ) );
        if ( start != null ) {
            // From the start of start's day up to before the day after end, so both days count
            // whole.
            query.add( Query.exp( "Date", ">=", new Value( day( start ) ) ) );
        }
        if ( end != null ) {
            query.add( Query.exp( "Date", "<", new Value( nextDay( end ) ) ) );
        }
        return job.getApplication().performQuery( query );
    }

    private static PricingPeriod findPeriod( List<PricingPeriod> periods, DateTime date ) {
        for ( PricingPeriod period : periods ) {
            // Compared by day, so an entry at any time on a period's last day belongs to it.
            if ( day( date ).compareTo( period.getBeginDate() ) >= 0
                    && day( date ).compareTo( period.getEndDate() ) <= 0 ) {
                return period;
            }
        }
        return null;
    }

    private static boolean isSet( Document document, String field ) {
        // A field held with a null value counts as unset, as does a missing document.
        return document != null && document.hasValue( field ) && !document.getValue( field ).isNull();
    }

    private static DateTime day( DateTime date ) {
        return date.dateOnly();
    }

    private static DateTime nextDay( DateTime date ) {
        DateTime next = day( date );
        next.add( Calendar.DAY_OF_MONTH, 1 );
        return next;
    }

    /**
     * A price valid from a day on (up to a day, where given), with the document it comes from.
     */
    public static class DatedPriceInfo {

        private Value price;
        private Document source;
        private DateTime validFrom;
        private DateTime validUntil;

        public DatedPriceInfo( Value price, Document source, DateTime validFrom, DateTime validUntil ) {
            this.price = price;
            this.source = source;
            this.validFrom = validFrom;
            this.validUntil = validUntil;
        }

        public DateTime getValidFrom() {
            return validFrom;
        }

    }

}
