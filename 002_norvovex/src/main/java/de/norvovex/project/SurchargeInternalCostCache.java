/*
 * Prices a job's internal cost with time-weighted internal surcharges, and looks up the
 * SurchargeInternalCost document covering a given date. Each transaction keeps one cache object
 * per thread, created on first request. get reloads every SurchargeInternalCost document on each
 * call into date ranges that include both ends, and returns the first range in map order that
 * holds the date. getSurchargedCost works without the cache: it queries the surcharges overlapping
 * the period directly and weights each one by its share of the period's days.
 */
package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.util.QueryUtils;

import java.util.Calendar;
import java.util.SortedMap;
import java.util.TreeMap;

public class SurchargeInternalCostCache {

  public static SurchargeInternalCostCache createInstance() {
    return new SurchargeInternalCostCache();
  }

  /**
   * Stores the instance in the transaction under the current thread and this class, so repeated
   * calls on one thread within one transaction share it, while each other thread gets its own.
   */
  public static SurchargeInternalCostCache getSurchargeCache( Transaction transaction ) {
    SurchargeInternalCostCache surchargeCache =
        ( SurchargeInternalCostCache ) transaction.get( Thread.currentThread(), SurchargeInternalCostCache.class );

    if ( surchargeCache == null ) {
      surchargeCache = createInstance();
      transaction.put( Thread.currentThread(), SurchargeInternalCostCache.class, surchargeCache );
    }

    return surchargeCache;
  }

  private SortedMap<Range<PureDate>, Document> surcharges = new TreeMap<Range<PureDate>,Document>();

  /**
   * Replaces the stored map with a fresh load on every call. Returns null when the template is
   * missing or no range holds the date.
   */
  public Document get( PureDate date, Application application ) {
    surcharges = load( application );

    if ( surcharges != null ) {
      for ( Range<PureDate> range : surcharges.keySet() ) {
        if ( range.isInside( date ) ) {
          return surcharges.get( range );
        }
      }
    }

    return null;
  }

  /**
   * The local map starts null, so the check reduces to whether the SurchargeInternalCost template
   * exists; without it, null is returned. The query runs with access control off.
   */
  private SortedMap<Range<PureDate>,Document> load( Application application ) {
    DocumentTemplate surchargeTemplate = application.getTemplate( "SurchargeInternalCost" );
    SortedMap<Range<PureDate>, Document> surcharges = null;

    if ( surchargeTemplate != null && surcharges == null ) {
      surcharges = new TreeMap<Range<PureDate>, Document>();

      Query query = new Query();

      query.setDocumentType( "SurchargeInternalCost" );
      query.setAccessControl( false );

      CollectionDocument surchargesCD = application.performQuery( query );

      for ( int i = 0; i < surchargesCD.getDocumentCount(); i++ ) {
        Document surcharge = surchargesCD.getDocument( i );
        PureDate start = new PureDate( surcharge.dateValue( "DateBegin" ) );
        PureDate end = new PureDate( surcharge.dateValue( "DateEnd" ) );
        Range<PureDate> range = new SimpleRange<PureDate>( start, true, end, true );
        surcharges.put( range, surcharge );
      }
    }

    return surcharges;
  }



  /**
   * Computes the internal cost of a job including the internal surcharges
   * valid within the given period.
   *
   * @param employee The employee who should have provided the service for this cost.
   */
  public static double getSurchargedCost(
      Application application,
      Document job,
      Document employee,
      DateTime start,
      DateTime end,
      double estTime,
      double partFactor,
      ComputationCache recalculateCache) {

    // The base cost is the hourly price times estTime times partFactor. Each surcharge overlapping
    // the period then adds that base times its percentage times its share of the days. Any
    // exception is logged and the cost computed so far is returned.
    double costs = 0.0;

    try {
      double price = JobPricing
          .getHourlyPriceClassic(
              application,
              job,
              employee,
              start,
              true,
              recalculateCache,
              true,
              false,
              false)
          .doubleValue();

      costs = price * estTime * partFactor;

      //now find all internal surcharges for this pricing period
      Query query = new Query();

      query.setDocumentType( "SurchargeInternalCost" );
      query.setAccessControl( false );

      // When no interval expression is produced, the query has no condition and every surcharge
      // document is considered.
      QueryExpression exp = QueryUtils.getIntervalQuery( start, end, "DateBegin", "DateEnd" );

      if ( exp != null ) {
        query.add( exp );
      }
      query.sort("DateBegin", true);

      CollectionDocument surchargesCD = application.performQuery( query );

      if ( surchargesCD.getDocumentCount() > 0 ) {
        // A zero-day period is covered entirely by each surcharge found for it.
        long daysTotal = start.daysTill( end );

        for ( int i = 0; i < surchargesCD.getDocumentCount(); i++ ) {
          Document surchargeDoc = surchargesCD.getDocument( i );
          double surcharge = surchargeDoc.doubleValue( "Surcharge" ) / 100.0;
          DateTime surchargeStart = surchargeDoc.dateValue( "DateBegin" );
          DateTime surchargeEnd = surchargeDoc.dateValue( "DateEnd" );

          // The surcharge's span is clipped to the period. Its end then moves one day later unless
          // it equals the period end, so the surcharge's last day is counted.
          if ( surchargeStart.compareTo( start ) < 0 ) {
            surchargeStart = new DateTime( start );
          }

          if ( end.compareTo( surchargeEnd ) < 0 ) {
            surchargeEnd = new DateTime( end );
          }

          if ( surchargeEnd.compareTo( end ) != 0 ) {
            surchargeEnd.add( Calendar.DAY_OF_MONTH, 1 );
          }

          // For example, if daysTill yields 30 for the period and 15 for the clipped span, the
          // factor is 0.5, and a 10 percent surcharge on a base of 1000 adds 50.
          long overlapDays = surchargeStart.daysTill( surchargeEnd );
          double surchargeFactor = daysTotal == 0 ? 1.0 :
              (overlapDays * 1.0) / (daysTotal * 1.0);

          costs += price * estTime * partFactor * surcharge * surchargeFactor;
        }
      }
    } catch ( Exception ex ) {
      application.log( ex );
    }
    
    return costs;
  }
}
