/*
 * Checks one day's time entries against break rules read per weekday from BreaksConfig, and splits
 * a single long entry around an inserted break. validate picks validateStrict or validateClassic
 * from the config's strict flag. Both get their rules through getAsgConfig, which caches them per
 * weekday in the shared weekdays map. Both then collect either PRESENT presence periods or
 * non-travel job periods from the DayManager and branch on how many they found. With one period
 * they rewrite the day and add a warning; with several they only add error messages and return
 * false to refuse saving.
 */
package de.norvovex.tracking_2.breaks.impl;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimePeriods;

import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.breaks.BreaksConfig;
import de.norvovex.tracking_2.breaks.BreaksManager;
import de.norvovex.tracking_2.breaks.DayManager;
import de.norvovex.tracking_2.config.AssessableTimeMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Check the breaks as defined by Arbeitsgesetz ASG 
 */
public class BreaksManagerImpl implements BreaksManager, ApplicationComponent
{

  /**
   * Logger named "bsm"; only getAsgConfig writes to it, when the rule string cannot be read.
   */
  private static final Logger logger = Logger.getLogger( "bsm" );

  /**
   * Cache of rule maps keyed by the value date.get(Calendar.DAY_OF_WEEK) returns. Entries are
   * never removed, so the first date seen for a weekday fixes the rules used for that weekday from
   * then on.
   */
  private Map weekdays = new HashMap();
  /**
   * Supplies the rule string for a date, the strict-checking switch and the minimum break length
   * used by validateStrict.
   */
  private BreaksConfig config = null;
  /**
   * Translates the captions of messages that are built as plain strings before they reach the
   * DayManager.
   */
  private Translator translator = null;

  /**
   * config is used on every validate call, so it must not be null; translator is only used when a
   * message is built.
   */
  public BreaksManagerImpl( BreaksConfig config, Translator translator )
  {
    this.config = config;
    this.translator = translator;
  }


  /**
   * Validates given data of the BreaksManager
   */
  public boolean validate( DateTime date, 
      DayManager dayManager, 
      Application application,
      String mode,
      boolean checkPresences,
      boolean useIndustrialMinutes )
  {
    // Only the chosen validation method can turn this to false.
    boolean savingIsAllowed = true;
    
    // Fills the weekday cache before the mode switch; both validation methods fetch the same map
    // again from the cache.
    getAsgConfig( date );
    
    // check if strict mode is enabled
    if ( config.getStrictChecking() )
    {
      // Strict mode differs from classic only when several periods are found: it rounds gaps,
      // ignores gaps shorter than the configured minimum, and applies the rules once for the whole
      // day instead of after each period.
      savingIsAllowed = validateStrict( date, dayManager, application, mode, checkPresences, useIndustrialMinutes );
    }
    else
    {
      savingIsAllowed = validateClassic( date, dayManager, application, mode, checkPresences, useIndustrialMinutes );
    }
    
    return savingIsAllowed;
  }

  /**
   * Returns the rule map for the weekday of date, building it on first use. "BreakTime" and
   * "MaxTime" hold Double hours and "Intervals" holds a TreeMap from work hours to required break
   * hours. The map stays empty when getBreaks returns null or blank text, and callers treat an
   * empty map as having no rules for that day.
   */
  private Map getAsgConfig( DateTime date )
  {
    Integer weekday = new Integer( date.get( Calendar.DAY_OF_WEEK ) );
    
    Map asgConfig = (Map)weekdays.get( weekday );
    if ( asgConfig == null )
    {
      asgConfig = new HashMap();
      // The map is cached before parsing, so after a parse failure the partly filled map stays
      // cached and the string is not read again for that weekday.
      weekdays.put( weekday, asgConfig );
      
      try
      {
        String asgSpecification = config.getBreaks( date );
        if ( asgSpecification != null && asgSpecification.trim().length() > 0 )
        {
          TreeMap intervals = new TreeMap();
          // These defaults hold when the string omits BreakTime or MaxTime. A MaxTime of -1 in the
          // string turns the daily maximum check off in both validation methods.
          asgConfig.put( "BreakTime" , new Double( 6.0 ) );
          asgConfig.put( "MaxTime" , new Double( 10.0 ) );
          asgConfig.put( "Intervals" , intervals );
          
          // The string holds semicolon-separated name=value pairs, for example
          // "BreakTime=6;MaxTime=10;Interval=6:0.5;Interval=9:0.75", which gives intervals
          // {6.0=0.5, 9.0=0.75}. Tokens are not trimmed, so a name with surrounding spaces counts
          // as unknown, and unknown names are ignored. A repeated Interval with the same hours
          // replaces the earlier break.
          StringTokenizer parameters = new StringTokenizer( asgSpecification, ";" );
          while( parameters.hasMoreTokens() )
          {
            String line = parameters.nextToken();
            // In a token without '=', indexOf returns -1 and substring throws, which ends parsing
            // through the catch below.
            String parameter = line.substring( 0, line.indexOf( '=' ) );
            String value = line.substring( line.indexOf( '=' ) + 1 );
            
            if ( parameter.equals( "BreakTime" ) )
            {
              asgConfig.put( "BreakTime", new Double( Value.toDouble( value ) ) );
            }
            else if ( parameter.equals( "MaxTime" ) )
            {
              asgConfig.put( "MaxTime", new Double( Value.toDouble( value ) ) );
            }
            else if ( parameter.equals( "Interval" ) )
            {
              // Interval values have the form hours:breakHours; a missing ':' throws the same way
              // a missing '=' does.
              String hours = value.substring( 0, value.indexOf( ':' ) );
              String breakTime = value.substring( value.indexOf( ':' ) + 1 );
              intervals.put( new Double( Value.toDouble( hours ) ), 
                  new Double( Value.toDouble( breakTime ) ) );
            }
          }
        }
      }
      catch ( Exception ex )
      {
        // If getBreaks itself throws, the cached map stays empty and both validators skip the day.
        // If a later token fails, the defaults and the entries read so far remain in use.
        logger.fatal( "Error parsing AsgConfig string (Arbeitsschutzgesetz)", ex );
      }
    }
    return asgConfig;
  }

  /**
   * Walks the interval limits in ascending order and keeps the last one that time strictly
   * exceeds, returning {limit, break hours}. With {6=0.5, 9=0.75}, 7.0 gives {6, 0.5}, 9.5 gives
   * {9, 0.75}, and 6.0 or less gives {0, 0}, which never demands a break.
   */
  private double[] getASGRuleForTime( TreeMap intervals, double time )
  {
    double[] times = new double[ 2 ];
    Iterator t = intervals.keySet().iterator();
    while ( t.hasNext() )
    {
      Double intervalLimit = (Double)t.next();
      Double intervalTime = (Double)intervals.get( intervalLimit);
      // This is a strict comparison, so working exactly the limit does not trigger that limit's
      // rule.
      if ( time > intervalLimit.doubleValue() )
      {
        times[ 0 ] = intervalLimit.doubleValue();
        times[ 1 ] = intervalTime.doubleValue();
      }
    }
    return times;
  }

  /**
   * Checks, if the job of a period is a travel or on-call duty job.
   *
   * @param dtp
   *   the dependent time period to be checked
   * @return boolean
   *   true, if job is a travel or on-call duty job, else false
   */
  private boolean isTravelTime( Application application, 
                                DependentTimePeriod dtp )
  {
    // The result stays false for a null period, a missing job, an unset occupation link or a
    // failed lookup, so such periods are checked like normal work.
    boolean isTravelTime = false;
    
    // check the travel and on-call flags of the job's occupation
    if ( dtp != null )
    {
      // The period's name serves as the key of the Job document in the "Default" store.
      String jobKey = dtp.getName();
      try
      {
        DocumentLink jobLink = new DocumentLink( "Default", "Job",
            new Value( jobKey ) );
        // Access checks are turned off for this lookup, as for the job lookups in the validators.
        jobLink.setAccessControl( false );
        Document jobDoc = application.getDocument( jobLink );
        
        if ( jobDoc != null )
        {
          // check on occupation in job (if available)
          if ( !jobDoc.getValue( "Occupation" ).isNull() )
          {
            Document occupation =
              jobDoc.followLink( "Occupation", false );
            if ( occupation != null )
            {
              // Either flag alone gives true; the OnCallDuty assignment only runs when that flag
              // is set, so it cannot reset a true taken from TravelOccupation.
              if ( occupation.hasValue( "TravelOccupation" ) && 
                  occupation.booleanValue( "TravelOccupation" ) )
              {
                isTravelTime = occupation.booleanValue( "TravelOccupation" );
              }
              if ( occupation.hasValue( "OnCallDuty" ) && 
                  occupation.booleanValue( "OnCallDuty" ) )
              {
                isTravelTime = occupation.booleanValue( "OnCallDuty" );
              }
            }
          }
        }
      }
      catch ( DatastoreException ex )
      {
        // Datastore errors are logged through the application; access errors are dropped silently.
        // Both leave the result false.
        application.log( ex );
      }
      catch ( AccessException ex )
      {
      }
    }
    
    return isTravelTime;
  }
  
  /**
   * Collects the day's relevant periods, then either inserts a break into a lone long period or
   * checks several periods one by one, as a day total and in pairs around each gap. Returns false
   * exactly when an error message was added, so the single-period path always returns true because
   * it corrects the day instead of rejecting it.
   */
  private boolean validateClassic( DateTime date, 
      DayManager dayManager, 
      Application application,
      String mode,
      boolean checkPresences,
      boolean useIndustrialMinutes )
  {
    Map asgConfig = getAsgConfig( date );
    boolean savingIsAllowed = true;
    
    // An empty rule map accepts the day unchanged.
    if ( asgConfig.size() > 0 )
    {
      double configBreakTime = ((Double)asgConfig.get( "BreakTime" )).doubleValue();
      double configMaxTime = ((Double)asgConfig.get( "MaxTime" )).doubleValue();
      TreeMap intervals = (TreeMap)asgConfig.get( "Intervals" );
      List presencePeriods = new ArrayList();
      Double assessableTimeSum = null;
      int index = 0;
      // Periods are read by increasing index until getPeriod returns null, with the same flag
      // arguments as every other read in this class.
      DependentTimePeriod dtmp = dayManager.getPeriod(index, -2, true, true);
      while( dtmp != null )
      {
        index++;
        // check if to validate presence periods or other stuff
        if( checkPresences )
        {
          // In presence mode only PRESENCE periods named like WorkingTimeType.PRESENT count; job
          // periods are ignored.
          if ( dtmp.getType() == TTType.PRESENCE && 
               dtmp.getName().equals( WorkingTimeType.PRESENT.toString() ) )
          {
            presencePeriods.add( dtmp );
          }
        }
        else
        {
          // collect job periods
          if ( !checkPresences &&
               dtmp.getType() == TTType.JOB )
          {
            // check if entry's job is not a time traveling job
            if ( !isTravelTime( application, dtmp ) && !dtmp.isHoursOnly() )
            {
              presencePeriods.add( dtmp );
            }
            
            // Travel or on-call jobs and hours-only entries are kept out of presencePeriods, but
            // the assessable time of every job period is summed here. assessableTimeSum stays null
            // when no job period has any; the pieces then keep the per-mode assessable time
            // unchanged.
            Value asv = dtmp.getAssessableTime();
            if ( asv != null && !asv.isNull() )
            {
              if ( assessableTimeSum == null )
              {
                assessableTimeSum = asv.doubleValue();
              }
              else
              {
                assessableTimeSum = new Double( 
                    assessableTimeSum.doubleValue() + asv.doubleValue() );
              }
            }
          }
        }
        dtmp = dayManager.getPeriod(index, -2, true, true);
      }

      // validate breaks ASG
      if ( presencePeriods.size() == 0 ) 
      {
        // nothing to validate
      }
      else if ( presencePeriods.size() == 1 )
      {
        // Handling if only one presence time was entered = Insert break
        // inside the entry if necessary
        DependentTimePeriod originalPeriod = (DependentTimePeriod)presencePeriods.get( 0 );
        // percentage is fixed at 1.0, so the effective hours of each piece equal its real hours in
        // everything below.
        double percentage = 1.0;
        double time = originalPeriod.getHours( false );
        double lastTime = 0.0;
        double breakTime = 0.0;
        // Finds the break to insert. For each interval passed, take its break, trimmed so that the
        // remaining work does not drop below that interval's limit, but never below the previous
        // interval's break. With {6=0.5, 9=0.75}: 10h gives 0.75; 9.6h gives 0.6, because
        // 9.6-0.75=8.85 is under 9 and so the break becomes 9.6-9; 6.2h gives 0.2; 9.2h stays at
        // 0.5, because 9.2-0.5 does not exceed 9.
        Iterator t2 = intervals.keySet().iterator();
        while ( t2.hasNext() )
        {
          Double intervalLimit = (Double)t2.next();
          Double intervalTime  = (Double)intervals.get( intervalLimit);
          // The next limit is compared with the work left after the previous interval's break, not
          // with the raw time.
          double lastModifiedTime = (time - lastTime );
          if ( lastModifiedTime > intervalLimit.doubleValue() )
          {
            breakTime = intervalTime.doubleValue();
            // Check if the ASG rule for the next interval is violated
            // -> cut the maximal possible break time
            if ( ( time - breakTime ) < intervalLimit.doubleValue() )
            {
              breakTime = time - intervalLimit.doubleValue();
              // Trimming never goes below the previous interval's break.
              if ( breakTime < lastTime )
              {
                breakTime = lastTime;
              }
            }
            if ( breakTime > intervalTime.doubleValue() )
            {
              breakTime = intervalTime.doubleValue();
            }
          }
          // lastTime holds the previous interval's break hours, not its limit, and is updated
          // whether or not this interval applied.
          lastTime = intervalTime.doubleValue();
        }
        
        // MaxTime caps the work left after the break: 11h with MaxTime 10 and a computed break of
        // 0.75 becomes a 1.0h break. A MaxTime of -1 turns the cap off.
        if ( ( configMaxTime != -1.0 ) && 
             ( ( time - breakTime ) > configMaxTime ) )
        {
          breakTime = time - configMaxTime;
        }
        
        // A zero break, meaning the time is not above the first limit and within MaxTime, leaves
        // the day untouched.
        if ( breakTime > 0.0 )
        {
          // change the originally entered presence
          TimePeriod breakPeriod = new TimePeriod( originalPeriod );
          // A copy of the period is resized to breakTime hours and shifted by BreakTime hours
          // before it is cut out of the original. cutOut returns the pieces that remain.
          breakPeriod.setTimeInHours( breakTime );
          breakPeriod.shiftByHours( configBreakTime );
          TimePeriods newPeriods = originalPeriod.cutOut( breakPeriod );
          // The reported break is the time actually removed, measured from the pieces cutOut
          // returned and rounded to whole minutes, not taken from breakTime.
          Value effectiveBreakTime = new Value( (time - newPeriods.getTimeInHours()) * 60.0);
          effectiveBreakTime.round( 0 );
          
          // decompose current period
          DependentTimePeriod temp = dayManager.getPeriod( dayManager.getPeriodIndex( originalPeriod ), -2, true, true );
          TTType ttType = TTType.PRESENCE;
          // Descriptive fields are copied from the period stored at the original's index, so the
          // pieces keep its note, links, location, colors, travel data, export state and checked
          // flag.
          String periodName = originalPeriod.getName();
          String periodNote = temp.getNote();
          String periodIntNote = temp.getInternalNote();
          String location = temp.getLocation();
          String color = temp.getColor();
          String bgColor = temp.getBGColor();
          DocumentLink occLink = temp.getOccupation();
          DocumentLink custLink = temp.getCustomer();
          DocumentLink contractLink = temp.getContract();
          DocumentLink costUnitLink = temp.getCostUnit();
          DocumentLink ticketLink = temp.getTicket();
          String networkSection = temp.getNetworkSection();
          String travelType = temp.getTravelType();
          String travelResource = temp.getTravelResource();
          String clearance = temp.getClearance();
          Integer kilometers = temp.getKilometers();
          String diamantExportState = temp.getDiamantExportState();
          boolean checked = temp.getChecked();
          // Part and plan percentages are not carried over; the pieces are added with null for
          // both.
          Double partPercent = null;
          Double planPercent = null;

          // In job mode the pieces keep the JOB type; otherwise they are PRESENCE entries.
          if( !checkPresences )
          {
            ttType = TTType.JOB;
          }

          // toDelete repeats the original's start, end, type and name and serves only to look up
          // its index. If no index is found, the day's first period is removed instead.
          DependentTimePeriod toDelete =
            new DependentTimePeriod(
                new DateTime( date ), 
                originalPeriod.getStart(),
                originalPeriod.getEnd(),
                null,
                ttType,
                periodName,
                periodNote,
                periodIntNote, // internal note
                color,
                bgColor,
                custLink,
                occLink,
                location,
                contractLink,
                costUnitLink,
                ticketLink,
                networkSection,
                travelType,
                travelResource,
                clearance,
                kilometers,
                partPercent,
                null,
                (byte)0,
                null,
                null,
                false,
                diamantExportState );
          int periodIndex = dayManager.getPeriodIndex( toDelete );
          if ( periodIndex >= 0 )
          {
            // The original goes before its pieces are added, otherwise the day would hold both the
            // whole entry and its pieces.
            dayManager.remove( periodIndex );
          }
          else
          {
            dayManager.remove( 0 );            
          }

          // actualTimeSum is the total of the remaining pieces, which is the base for weighting
          // assessable time.
          double actualTimeSum = 0.0;
          for ( int i=0; i<newPeriods.size(); i++ ) 
          {
            TimePeriod newPeriod = (TimePeriod) newPeriods.get( i );
            actualTimeSum += newPeriod.getHours();
          }
          actualTimeSum *= percentage;
          
          for ( int i=0; i<newPeriods.size(); i++ ) 
          {
            TimePeriod newPeriod = (TimePeriod)newPeriods.get( i );
            double periodEffectiveTime = newPeriod.getHours() * percentage;
            Double industrialHours = null;
            // Industrial hours are the piece's decimal hours rounded to two places, so 3.2667
            // becomes 3.27; they stay null when the flag is off.
            if ( useIndustrialMinutes )
            {
              industrialHours = new Double( Value.round( periodEffectiveTime, 2 ) );
            }
            Value assessableTime = null;

            // Presence pieces never get assessable time. A job piece gets its own hours in mode
            // ALL, in EXTERNAL_JOB when the job is External, and in EXTERNAL_PROJECT when its
            // linked project is External; no other mode value sets it.
            if( checkPresences == false )
            {
              // retrieve external flag either from given project or given job
              // depending on the mode that was given
              // access checking for retrieving job document is ignored

              DocumentLink jobLink = new DocumentLink( "Default", "Job",
                  new Value( periodName ) );
              jobLink.setAccessControl( false );
              Document jobDoc = null;
              try
              {
                jobDoc = application.getDocument( jobLink );
              }
              catch ( DatastoreException ex )
              {
                application.log( ex );
              }
              catch ( AccessException ex )
              {
              }
              // A failed or denied job lookup leaves the piece without assessable time.
              if ( jobDoc != null )
              {
                // assess external time for all jobs
                if ( mode.equals(AssessableTimeMode.ALL.toString()) )
                {
                  assessableTime = new Value( periodEffectiveTime );
                }
                // assess external time for all jobs that were marked as
                // external
                else if ( mode.equals(AssessableTimeMode.EXTERNAL_JOB.toString()) )
                {
                  if ( jobDoc.booleanValue( "External" ) )
                  {
                    assessableTime = new Value( periodEffectiveTime );
                  }
                }
                // assess external time for all jobs whose projects were marked
                // as external
                else if ( mode.equals(AssessableTimeMode.EXTERNAL_PROJECT.toString()) )
                {
                  if ( !jobDoc.getValue( "Project" ).isNull() )
                  {
                    try
                    {
                      Document projectDoc = jobDoc.followLink( "Project", false );
                      if ( projectDoc != null )
                      {
                        if ( projectDoc.booleanValue( "External" ) )
                        {
                          assessableTime = new Value( periodEffectiveTime );
                        }
                      }
                    }
                    catch ( DatastoreException ex )
                    {
                      application.log( ex );
                    }
                    catch ( AccessException ex )
                    {
                    }
                  }
                }
              }
            } //if( checkPresences == false )...

            double assessableTimeWeight = 1.0;
            // A zero total keeps the weight at 1.0 instead of dividing by zero.
            if ( actualTimeSum != 0.0 )
            {
              assessableTimeWeight = periodEffectiveTime / actualTimeSum;
            }
            // When the day already had assessable time, that sum is capped at the pieces' total
            // and shared out by weight. A sum of 4.625 over pieces of 6 and 3.25 hours (total
            // 9.25) gives 3.0 and 1.625, while a sum of 10 is first cut to 9.25. The cap is
            // stored, so later pieces see the capped sum.
            if ( assessableTimeSum != null && assessableTime != null )
            {
              if ( actualTimeSum < assessableTimeSum.doubleValue() )
              {
                assessableTimeSum = new Double( actualTimeSum );
              }
              assessableTime = 
                new Value( assessableTimeSum.doubleValue() * assessableTimeWeight );
            }

            // add the new period to the day
            dayManager.add( ttType, 
                            periodName, 
                            periodNote,
                            periodIntNote, // internal note
                            assessableTime, // assessable time
                            null,
                            newPeriod, 
                            null,
                            custLink,
                            occLink,
                            location, 
                            contractLink,
                            costUnitLink,
                            ticketLink,
                            (byte)0,
                            true,
                            null,
                            industrialHours,
                            networkSection,
                            travelType,
                            travelResource,
                            clearance,
                            kilometers,
                            partPercent,
                            planPercent,
                            diamantExportState,
                            checked );
          }
          // The warning is shown whenever some of the entry's time was removed.
          if ( effectiveBreakTime.doubleValue() > 0.0 )
          {
            // The xxx placeholder becomes the rounded break minutes, for example 45 for a 0.75h
            // break. The message is a WARNING, so saving stays allowed.
            String message =  
              translator.getCaption( "TimeTracker", "A break of xxx minutes was inserted" );
            message = StringUtils.change( "xxx", effectiveBreakTime.stringValue(), message );
            dayManager.addMessage( date, LogLevel.WARNING, new LocalizedString( (String)null, message ) );
          }
        }
      }
      else
      {
        // sum up periods and check the interval rules
        double time = 0.0;
        // Any single period longer than BreakTime hours is an error on its own. With BreakTime 6
        // and {6=0.5, 9=0.75}, a 7h period asks for a 30-minute break.
        Iterator presences = presencePeriods.iterator();
        while( presences.hasNext() )
        {
          DependentTimePeriod tmp = (DependentTimePeriod) presences.next();
          double hours = tmp.getHours( false );
          time += hours;
          if ( hours > configBreakTime )
          {
            double[] currentRule = getASGRuleForTime( intervals, hours );
            Value breakMinutes = new Value( currentRule[ 1 ] * 60.0 );
            breakMinutes.round( 0 );
            String message = 
              new LocalizedString( "TimeTracker", "Maximum limit of $0 is violated, please insert break of $1 minutes", "" + configBreakTime, "" + breakMinutes ).toString( translator );
            dayManager.addMessage( date, LogLevel.ERROR, new LocalizedString( (String)null, date.getDateString() + ", " + message ) );
            savingIsAllowed = false;
          }
        }
        // correct rounding errors -> round to millihours
        time = Value.round( time, 3 );
        // breakTime here only acts as a gate: it is the break of the last limit the day total
        // exceeds, and a day within the first limit skips the gap checks.
        double breakTime = 0.0;
        Iterator t2 = intervals.keySet().iterator();
        while ( t2.hasNext() )
        {
          Double intervalLimit = (Double)t2.next();
          Double intervalTime  = (Double)intervals.get( intervalLimit);
          if ( time > intervalLimit.doubleValue() )
          {
            breakTime = intervalTime.doubleValue();
          }
        }
        // The MaxTime error replaces the gap checks: 10.5h in total with MaxTime 10 reports 30
        // surplus minutes.
        if ( ( configMaxTime != -1.0 ) && ( time > configMaxTime ) )
        {
          // exceeding the maximum -> insert an error message
          Value surplusMinutes = new Value( (time - configMaxTime) * 60.0 );
          surplusMinutes.round( 0 );
          String message = translator.getCaption( "TimeTracker", "Maximum limit of xxx is violated, please extend break by yyy minutes" );
          message = StringUtils.change( "xxx", "" + configMaxTime, message );
          message = StringUtils.change( "yyy", "" + surplusMinutes.intValue(), message );
          dayManager.addMessage( date, LogLevel.ERROR, new LocalizedString( (String)null, date.getDateString() + ", " + message ) );
          savingIsAllowed = false;
        }
        else if ( breakTime > 0.0 )
        {
          double presenceTimeBeforeBreak = 0.0;
          double totalTimeBeforeBreak = 0.0;
          double periodBreakTime = 0.0;
          double totalBreakTime = 0.0;
          TimePeriod lastPeriod = null;
          // Walks the periods in the order they were collected and treats the time from the
          // previous period's end to the current start as a break. presenceTimeBeforeBreak is the
          // work in the pair around the latest gap, and totalTimeBeforeBreak is the running total.
          for ( int i=0; i<presencePeriods.size(); i++ )
          {
            TimePeriod currentPeriod = (TimePeriod)presencePeriods.get( i );
            presenceTimeBeforeBreak = ((DependentTimePeriod)currentPeriod).getHours( false );
            totalTimeBeforeBreak += ((DependentTimePeriod)currentPeriod).getHours( false );
            if ( lastPeriod != null )
            {
              presenceTimeBeforeBreak += ((DependentTimePeriod)lastPeriod).getHours( false );
              double currentBreakTime = 
                new TimePeriod( lastPeriod.getEnd(), currentPeriod.getStart() ).getHours();
              // periodBreakTime holds only the gap before the current entry, while
              // totalBreakTime adds up every gap so far.
              periodBreakTime = currentBreakTime;
              totalBreakTime += currentBreakTime;
            }
            lastPeriod = currentPeriod;
            // Cumulative check: the breaks so far must cover the rule for all work so far. It
            // still runs after saving was refused, so one shortfall can add a message for each
            // later period; 4h and 4.75h with a 15-minute gap need 0.5h for 8.75h and fail.
            double[] currentRule = getASGRuleForTime( intervals, totalTimeBeforeBreak );
            if ( currentRule[ 1 ] > totalBreakTime )
            {
              savingIsAllowed = false;
              Value breakMinutes = new Value( currentRule[ 1 ] * 60.0 );
              breakMinutes.round( 0 );
              Value workTimeForRule = new Value( currentRule[ 0 ] );
              
              LocalizedString ls = 
                new LocalizedString( "TimeTracker", 
                                     "Entered Times violate ASG-Rules: require $0 minutes of break after $1 hours of work",
                                     breakMinutes,
                                     workTimeForRule );
              dayManager.addMessage( date, LogLevel.ERROR, ls );
            }
            // Pair check, skipped once any error exists: the gap before the current period must
            // cover the rule for it plus its predecessor. Periods of 3h, 3.5h and 3h with gaps of
            // 1h and 0.1h pass the cumulative check (1.1h against 0.75h for 9.5h) but fail here,
            // because the last pair of 6.5h needs 0.5h.
            if ( savingIsAllowed )
            {
              // check the rule for the time around the last break
              currentRule = getASGRuleForTime( intervals, presenceTimeBeforeBreak );
              if ( currentRule[ 1 ] > periodBreakTime  )
              {
                savingIsAllowed = false;
                Value breakMinutes = new Value( currentRule[ 1 ] * 60.0 );
                breakMinutes.round( 0 );
                Value workTimeForRule = new Value( currentRule[ 0 ] );

                LocalizedString ls = 
                  new LocalizedString( "TimeTracker", 
                                       "Entered Times violate ASG-Rules: require $0 minutes of break after $1 hours of work",
                                       breakMinutes,
                                       workTimeForRule );
                dayManager.addMessage( date, LogLevel.ERROR, ls );
              }
            }
          }
        }
      }
    }
    return savingIsAllowed;
  }
  
  /**
   * Follows validateClassic except when several periods are found. Gaps are rounded to hundredths
   * of an hour and gaps shorter than the minimum break are not counted. The cumulative and pair
   * rules run once after all periods, against the whole day and against the last two periods.
   */
  private boolean validateStrict( DateTime date, 
      DayManager dayManager, 
      Application application,
      String mode,
      boolean checkPresences,
      boolean useIndustrialMinutes )
  {
    Map asgConfig = getAsgConfig( date );
    boolean savingIsAllowed = true;
    
    // An empty rule map accepts the day unchanged.
    if ( asgConfig.size() > 0 )
    {
      double configBreakTime = ((Double)asgConfig.get( "BreakTime" )).doubleValue();
      double configMaxTime = ((Double)asgConfig.get( "MaxTime" )).doubleValue();
      // Minimum break length in minutes; zero or less turns the length test off.
      double minimumBreakMinutes = 
        config.getMinimumBreakMinutes();
      TreeMap intervals = (TreeMap)asgConfig.get( "Intervals" );
      List presencePeriods = new ArrayList();
      Double assessableTimeSum = null;
      int index = 0;
      
      DependentTimePeriod dtmp = dayManager.getPeriod(index, -2, true, true);
      while( dtmp != null )
      {
        index++;

        // check if to validate presence periods or other stuff
        if( checkPresences )
        {
          if ( dtmp.getType() == TTType.PRESENCE && 
               dtmp.getName().equals( WorkingTimeType.PRESENT.toString() ) )
          {
            presencePeriods.add( dtmp );
          }
        }
        else
        {
          // collect job periods
          if ( !checkPresences && dtmp.getType() == TTType.JOB )
          {
            // check if entry's job is not a time traveling job
            if ( !isTravelTime( application, dtmp ) && !dtmp.isHoursOnly() )
            {
              presencePeriods.add( dtmp );
            }
            // Assessable time is summed for every job period, including travel and hours-only ones
            // that are excluded from the check.
            Value asv = dtmp.getAssessableTime();
            if ( asv != null && !asv.isNull() )
            {
              if ( assessableTimeSum == null )
              {
                assessableTimeSum = asv.doubleValue();
              }
              else
              {
                assessableTimeSum = new Double( 
                    assessableTimeSum.doubleValue() + asv.doubleValue() );
              }
            }
          }
        }
        dtmp = dayManager.getPeriod( index, -2, true, true );
      }

      // validate breaks ASG
      if ( presencePeriods.size() == 0 ) 
      {
        // nothing to validate
      }
      else if ( presencePeriods.size() == 1 )
      {
        // Handling if only one presence time was entered = Insert break
        // inside the entry if necessary
        DependentTimePeriod originalPeriod = (DependentTimePeriod)presencePeriods.get( 0 );
        // Break sizing, removal of the original and re-adding of the pieces match the classic
        // single-period path, and this path always returns true.
        double percentage = 1.0;
        double time = originalPeriod.getHours( false );
        double lastTime = 0.0;
        double breakTime = 0.0;
        Iterator t2 = intervals.keySet().iterator();
        while ( t2.hasNext() )
        {
          Double intervalLimit = (Double)t2.next();
          Double intervalTime  = (Double)intervals.get( intervalLimit);
          double lastModifiedTime = (time - lastTime);
          if ( lastModifiedTime > intervalLimit.doubleValue() )
          {
            breakTime = intervalTime.doubleValue();
            // Check if the ASG rule for the next interval is violated
            // -> cut the maximal possible break time
            if ( ( time - breakTime ) < intervalLimit.doubleValue() )
            {
              breakTime = time - intervalLimit.doubleValue();
              if ( breakTime < lastTime )
              {
                breakTime = lastTime;
              }
            }
            if ( breakTime > intervalTime.doubleValue() )
            {
              breakTime = intervalTime.doubleValue();
            }
          }
          lastTime = intervalTime.doubleValue();
        }
        // Caps the work left after the break at MaxTime; -1 turns the cap off.
        if ( ( configMaxTime != -1.0 ) && ( ( time - breakTime ) > configMaxTime ) )
        {
          breakTime = time - configMaxTime;
        }
        // A zero break leaves the day untouched and adds no message.
        if ( breakTime > 0.0 )
        {
          // change the originally entered presence
          TimePeriod breakPeriod = new TimePeriod( originalPeriod );
          // The resized copy is shifted by BreakTime hours before cutOut removes it from the
          // original.
          breakPeriod.setTimeInHours( breakTime );
          breakPeriod.shiftByHours( configBreakTime );
          TimePeriods newPeriods = originalPeriod.cutOut( breakPeriod );
          // The minutes reported come from the pieces actually left, rounded to whole minutes.
          Value effectiveBreakTime = new Value( (time - newPeriods.getTimeInHours()) * 60.0);
          effectiveBreakTime.round( 0 );

          // decompose current period
          DependentTimePeriod temp = dayManager.getPeriod( dayManager.getPeriodIndex( originalPeriod ), -2, true, true );
          TTType ttType = TTType.PRESENCE;
          // The pieces take these fields from the period stored at the original's index.
          String periodName = originalPeriod.getName();
          String periodNote = temp.getNote();
          String periodIntNote = temp.getInternalNote();
          String location = temp.getLocation();
          String color = temp.getColor();
          String bgColor = temp.getBGColor();
          DocumentLink occLink = temp.getOccupation();
          DocumentLink custLink = temp.getCustomer();
          DocumentLink contractLink = temp.getContract();
          DocumentLink costUnitLink = temp.getCostUnit();
          DocumentLink ticketLink = temp.getTicket();
          String networkSection = temp.getNetworkSection();
          String travelType = temp.getTravelType();
          String travelResource = temp.getTravelResource();
          String clearance = temp.getClearance();
          Integer kilometers = temp.getKilometers();
          String diamantExportState = temp.getDiamantExportState();
          boolean checked = temp.getChecked();
          Double partPercent = null;
          Double planPercent = null;

          if( !checkPresences )
          {
            ttType = TTType.JOB;
          }

          DependentTimePeriod toDelete =
            new DependentTimePeriod(
                new DateTime( date ), 
                originalPeriod.getStart(),
                originalPeriod.getEnd(),
                null,
                ttType,
                periodName,
                periodNote,
                periodIntNote, // internal note
                color,
                bgColor,
                custLink,
                occLink,
                location,
                contractLink,
                costUnitLink,
                ticketLink,
                networkSection,
                travelType,
                travelResource,
                clearance,
                kilometers,
                partPercent,
                null,
                (byte)0,
                null,
                null,
                false,
                diamantExportState );
          // The index is looked up through the rebuilt toDelete period; if none is found, the
          // day's first period is removed.
          int periodIndex = dayManager.getPeriodIndex( toDelete );
          if ( periodIndex >= 0 )
          {
            dayManager.remove( periodIndex );
          }
          else
          {
            dayManager.remove( 0 );            
          }

          // Total of the remaining pieces, used as the base for weighting assessable time.
          double actualTimeSum = 0.0;
          for ( int i=0; i<newPeriods.size(); i++ ) 
          {
            TimePeriod newPeriod = (TimePeriod) newPeriods.get( i );
            actualTimeSum += newPeriod.getHours();
          }
          actualTimeSum *= percentage;
          for ( int i=0; i<newPeriods.size(); i++ ) 
          {
            TimePeriod newPeriod = (TimePeriod)newPeriods.get( i );
            double periodEffectiveTime = newPeriod.getHours() * percentage;
            Double industrialHours = null;
            if ( useIndustrialMinutes )
            {
              industrialHours = new Double( Value.round( periodEffectiveTime, 2 ) );
            }
            Value assessableTime = null;

            // Only job pieces get assessable time, chosen by mode as in the classic path.
            if( checkPresences == false )
            {
              // retrieve external flag either from given project or given job
              // depending on the mode that was given
              // access checking for retrieving job document is ignored

              DocumentLink jobLink = new DocumentLink( "Default", "Job",
                  new Value( periodName ) );
              jobLink.setAccessControl( false );
              Document jobDoc = null;
              try
              {
                jobDoc = application.getDocument( jobLink );
              }
              catch ( DatastoreException ex )
              {
                application.log( ex );
              }
              catch ( AccessException ex )
              {
              }
              // A failed or denied lookup leaves the piece without assessable time.
              if ( jobDoc != null )
              {
                // assess external time for all jobs
                if ( mode.equals(AssessableTimeMode.ALL.toString()) )
                {
                  assessableTime = new Value( periodEffectiveTime );
                }
                // assess external time for all jobs that were marked as
                // external
                else if ( mode.equals(AssessableTimeMode.EXTERNAL_JOB.toString()) )
                {
                  if ( jobDoc.booleanValue( "External" ) )
                  {
                    assessableTime = new Value( periodEffectiveTime );
                  }
                }
                // assess external time for all jobs whose projects were marked
                // as external
                else if ( mode.equals(AssessableTimeMode.EXTERNAL_PROJECT.toString()) )
                {
                  if ( !jobDoc.getValue( "Project" ).isNull() )
                  {
                    try
                    {
                      Document projectDoc = jobDoc.followLink( "Project", false );
                      if ( projectDoc != null )
                      {
                        if ( projectDoc.booleanValue( "External" ) )
                        {
                          assessableTime = new Value( periodEffectiveTime );
                        }
                      }
                    }
                    catch ( DatastoreException ex )
                    {
                      application.log( ex );
                    }
                    catch ( AccessException ex )
                    {
                    }
                  }
                }
              }
            } //if( checkPresences == false )...

            double assessableTimeWeight = 1.0;
            // A zero total keeps the weight at 1.0 instead of dividing by zero.
            if ( actualTimeSum != 0.0 )
            {
              assessableTimeWeight = periodEffectiveTime / actualTimeSum;
            }
            // The existing sum is capped at the pieces' total and shared out by piece hours; the
            // cap stays in effect for later pieces.
            if ( assessableTimeSum != null && assessableTime != null )
            {
              if ( actualTimeSum < assessableTimeSum.doubleValue() )
              {
                assessableTimeSum = new Double( actualTimeSum );
              }
              assessableTime = 
                new Value( assessableTimeSum.doubleValue() * assessableTimeWeight );
            }

            // add the new period to the day
            dayManager.add( ttType, 
                            periodName, 
                            periodNote,
                            periodIntNote, // internal note
                            assessableTime, // assessable time
                            null,
                            newPeriod, 
                            null,
                            custLink,
                            occLink,
                            location, 
                            contractLink,
                            costUnitLink,
                            ticketLink,
                            (byte)0,
                            true,
                            null,
                            industrialHours,
                            networkSection,
                            travelType,
                            travelResource,
                            clearance,
                            kilometers,
                            partPercent,
                            planPercent,
                            diamantExportState,
                            checked );
          }
          // Added as a WARNING only, so saving stays allowed.
          if ( effectiveBreakTime.doubleValue() > 0.0 )
          {
            String message =  
              translator.getCaption( "TimeTracker", "A break of xxx minutes was inserted" );
            message = StringUtils.change( "xxx", effectiveBreakTime.stringValue(), message );
            dayManager.addMessage( date, LogLevel.WARNING, new LocalizedString( (String)null, message ) );
          }
        }
      }
      else
      {
        // sum up periods and check the interval rules
        double time = 0.0;
        // A single period longer than BreakTime hours is an error regardless of the gaps.
        Iterator presences = presencePeriods.iterator();
        while( presences.hasNext() )
        {
          DependentTimePeriod tmp = (DependentTimePeriod) presences.next();
          double hours = tmp.getHours( false );
          time += hours;
          if ( hours > configBreakTime )
          {
            double[] currentRule = getASGRuleForTime( intervals, hours );
            Value breakMinutes = new Value( currentRule[ 1 ] * 60.0 );
            breakMinutes.round( 0 );
            String message = 
              new LocalizedString( "TimeTracker", "Maximum limit of $0 is violated, please insert break of $1 minutes", "" + configBreakTime, "" + breakMinutes ).toString( translator );
            dayManager.addMessage( date, LogLevel.ERROR, new LocalizedString( (String)null, date.getDateString() + ", " + message ) );
            savingIsAllowed = false;
          }
        }
        // correct rounding errors -> round to millihours
        time = Value.round( time, 3 );
        // Break of the last limit the day total exceeds; zero skips the gap checks.
        double breakTime = 0.0;
        Iterator t2 = intervals.keySet().iterator();
        while ( t2.hasNext() )
        {
          Double intervalLimit = (Double)t2.next();
          Double intervalTime  = (Double)intervals.get( intervalLimit);
          if ( time > intervalLimit.doubleValue() )
          {
            breakTime = intervalTime.doubleValue();
          }
        }
        // Exceeding MaxTime reports the surplus in minutes and skips the gap checks.
        if ( ( configMaxTime != -1.0 ) && ( time > configMaxTime )  )
        {
          // exceeding the maximum -> insert an error message
          Value surplusMinutes = new Value( (time - configMaxTime) * 60.0 );
          surplusMinutes.round( 0 );
          String message = translator.getCaption( "TimeTracker", "Maximum limit of xxx is violated, please extend break by yyy minutes" );
          message = StringUtils.change( "xxx", "" + configMaxTime, message );
          message = StringUtils.change( "yyy", "" + surplusMinutes.intValue(), message );
          dayManager.addMessage( date, LogLevel.ERROR, new LocalizedString( (String)null, date.getDateString() + ", " + message ) );
          savingIsAllowed = false;
        }
        else if ( breakTime > 0.0 )
        {
          double presenceTimeBeforeBreak = 0.0;
          double totalTimeBeforeBreak = 0.0;
          double periodBreakTime = 0.0;
          double totalBreakTime = 0.0;
          TimePeriod lastPeriod = null;
          
          // Hint about breaks that are too short. It is built once and added only together with a
          // rule violation, so short gaps alone never refuse saving.
          LocalizedString addMessage = null;
          
          for ( int i=0; i<presencePeriods.size(); i++ )
          {
            TimePeriod currentPeriod = (TimePeriod)presencePeriods.get( i );
            // Work in the pair around the latest gap; after the loop it covers only the last two
            // periods.
            presenceTimeBeforeBreak = ((DependentTimePeriod)currentPeriod).getHours( false );
            totalTimeBeforeBreak += ((DependentTimePeriod)currentPeriod).getHours( false );
            if ( lastPeriod != null )
            {
              presenceTimeBeforeBreak += ((DependentTimePeriod)lastPeriod).getHours( false );
              double currentBreakTime = 
                new TimePeriod( lastPeriod.getEnd(), currentPeriod.getStart() ).getHours();
              // Rounding to hundredths of an hour turns a 10-minute gap into 0.17h, which the test
              // below reads as 10.2 minutes.
              currentBreakTime = Value.round( currentBreakTime, 2 );

              // check if break duration is large enough
              boolean considerBreak = true;
              // Only positive gaps are tested, so with a 15-minute minimum a 10-minute gap is
              // ignored. Zero or negative gaps, and every gap when the minimum is zero or less,
              // count as they are.
              if( currentBreakTime > 0.0 && minimumBreakMinutes > 0.0 )
              {
                double minutesBreak = Value.round( currentBreakTime * 60.0, 2 );
                if( minutesBreak < minimumBreakMinutes )
                {
                  considerBreak = false;
                }
              }

              // Reset on every step, so after the loop this holds only the gap before the last
              // period, or 0 if that gap was too short.
              periodBreakTime = 0.0;
              if( considerBreak == true )
              {
                periodBreakTime = currentBreakTime;
                totalBreakTime += currentBreakTime;
              }
              else
              {
                if( addMessage == null )
                {
                  addMessage = new LocalizedString( "TimeTracker", "Breaks have to be at least $0 minutes long", new Value( minimumBreakMinutes ) );
                }
              }
            }
            lastPeriod = currentPeriod;
          }
          // Cumulative check over the whole day: 4h and 4.5h with a 10-minute gap and a 15-minute
          // minimum give a counted break of 0, below the 0.5h required for 8.5h, so the rule error
          // and the short-break hint are both added.
          double[] currentRule = getASGRuleForTime( intervals, totalTimeBeforeBreak );
          if ( currentRule[ 1 ] > totalBreakTime )
          {
            savingIsAllowed = false;
            Value breakMinutes = new Value( currentRule[ 1 ] * 60.0 );
            breakMinutes.round( 0 );
            Value workTimeForRule = new Value( currentRule[ 0 ] );

            LocalizedString ls =
              new LocalizedString( "TimeTracker",
                  "Entered Times violate ASG-Rules: require $0 minutes of break after $1 hours of work",
                  breakMinutes,
                  workTimeForRule );

            dayManager.addMessage( date, LogLevel.ERROR, ls );

            if( addMessage != null )
            {
              dayManager.addMessage( date, LogLevel.ERROR, addMessage );
            }
          }
          // The pair check only looks at the last two periods and the gap between them; earlier
          // pairs are not checked in strict mode.
          if ( savingIsAllowed )
          {
            // check the rule for the time around the last break
            currentRule = getASGRuleForTime( intervals, presenceTimeBeforeBreak );
            if ( currentRule[ 1 ] > periodBreakTime  )
            {
              savingIsAllowed = false;
              Value breakMinutes = new Value( currentRule[ 1 ] * 60.0 );
              breakMinutes.round( 0 );
              Value workTimeForRule = new Value( currentRule[ 0 ] );

              LocalizedString ls = 
                new LocalizedString( "TimeTracker", 
                                     "Entered Times violate ASG-Rules: require $0 minutes of break after $1 hours of work",
                                     breakMinutes,
                                     workTimeForRule );
              dayManager.addMessage( date, LogLevel.ERROR, ls );

              if( addMessage != null )
              {
                dayManager.addMessage( date, LogLevel.ERROR, addMessage );
              }
            }
          }
        }
      }
    }
    // Only the multi-period path can return false.
    return savingIsAllowed;
  }
}
