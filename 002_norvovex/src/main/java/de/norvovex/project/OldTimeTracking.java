/*
 * Wraps one time tracking document (bobData) and exposes its day's periods by index, along with
 * the values that belong to each period. On first use, loadPeriods parses "Times" into an ordered
 * list that mixes TimePeriod entries and plain hour counts, and splits the assessable, normalized,
 * industrial and plan percent texts into lists that run in parallel to it; a '>' suffix in "Times"
 * marks the running period. Other per-period values are read at the same index from the numbered
 * collections of the additional information document, and notes are read line by line from
 * newline-separated note text. getDependentPeriod combines all of these into one
 * DependentTimePeriod. Static helpers resolve the job, employee and project with optional caches,
 * write single values on time bit documents, set access rights from the job or its project, and
 * keep Estimation documents per date and job.
 */
package de.norvovex.project;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DataTokenizer;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A wrapper for a document of type <code>TimeTracking</code>. The times are
 * stored as listings of time periods and plain hour values, separated by
 * <code>;</code> or <code>,</code>, like
 * <code>5:00-10:00,12:00-15:00;5:00</code>. Further values per period are kept
 * in the collection values of the additional information document.
 **/
public class OldTimeTracking extends BusinessObjectImpl implements TimeTrackerConstants, OldOrNewTimeTracking {
   
  /**
   * A number of private periods which belong to a time tracking 
   */
  private class Periods {
    
    /**
     * Parsed "Times" entries in document order: a TimePeriod for each "start-end" token and a
     * Double for each plain hour count. The position in this list is the period index that every
     * per-period getter uses.
     */
    protected List<Object> periods;
    
    /**
     * Tokens of "AssessableTime" after its first ':', split on ';'. This stays null when the value
     * is missing or tokenizing fails, and the getters then fall back. The normalized and
     * industrial lists below are built the same way.
     */
    protected List<String> assessableTimes;
    
    protected List<String> normalizedTimes;
    
    protected List<String> industrialTimes;
    
    /**
     * Tokens of "PlanPercents" split on ';'. Unlike the three lists above, no ':' prefix is
     * removed before splitting.
     */
    protected List<String> percentagePlans;
    
    /**
     * Index of the open period, read from the text after '>' in "Times", or -1 when no period
     * runs. getDependentPeriod may reset it to -1 for this instance only.
     */
    private int running = -1;
    
  }
  
  /**
   * The periods which consist here of <code>Double</code> values for the number 
   * of hours and <code>TimePeriod</code> values for the more detailled variant
   */
  private Periods periods;
  
  /**
   * Lines of the note text, filled by the first call to getNote(int) and reused after that; null
   * until then.
   */
  protected List<String> notes;
  /**
   * Lines of the internal note text, filled by the first getInternalNote(int) call in the same way
   * as notes.
   */
  private List<String> internalNotes;
  
  /**
   * Use {@link #noAssessableTimeIsZero()} instead.
   */
  private Boolean noAssessableTimeIsZero;
  
  
  /* The time bits that form the time tracking.
   * A time bit is a collection element
   */
  private List<Document> timeBits;
  
  
  /**
   * Only stores the document. Periods, notes and the default flag are read later, on first use.
   */
  public OldTimeTracking (Document timeTracking) {
    
    super(timeTracking);
    
  }
  /**
   * Returns null if index >= number of time bits. 0 based.
   * @param index
   * @return timeBit
   */
  public Document getTimeBit(int index) {
    // Returns null both when no time bits are held and when index is at or past the end of the
    // list.
    Document timeBit = null;
    if(timeBits != null) {
      if(index < timeBits.size()) {
        timeBit = timeBits.get(index);
      }
    }
    return timeBit;
  }
  
  /**
   * Returns the job id
   * @return job id
   */
  @Override
  public String getJobId () {
    // Returns the raw "Job" value as a string; getJob builds a document link from the same value.
    return bobData.stringValue("Job");
  }
  
  /**
   * Runs once per instance because every period getter calls it first. The cached Periods
   * therefore show bobData as it was at the first call, and later edits to the document are not
   * picked up.
   */
  private void loadPeriods () {
    
    if (periods == null) {
  
      periods = new Periods();
    
      String times = bobData.stringValue("Times");
      // parse returns an empty list for null or unparsable text, so periods.periods is non-null
      // from here on.
      periods.periods = parse(times, bobData.dateTimeValue("Date"));
      if (times != null) {
        // The text after the first '>' is read as the running index; for example, a "Times" value
        // ending in ">1" gives running = 1.
        if (times.indexOf(">") != -1) {
          String openIndex = times.substring(times.indexOf(">") + 1);
          periods.running = new Value(openIndex).intValue();
        }
        else {
          periods.running = -1;
        }
      }
      else {
        // Without "Times", the day becomes a single hours-only period holding "Time", so
        // getPeriodCount returns 1 in that case.
        periods.periods.add(new Double(bobData.doubleValue("Time")));
      }
      
      String assessableTime = bobData.stringValue("AssessableTime");
      try {
        if (assessableTime != null) {
          // Everything up to and including the first ':' is a total and is dropped; for example,
          // "7.5:4;3.5" leaves the per-period tokens "4" and "3.5".
          if (assessableTime.indexOf(":") != -1) {
            assessableTime = assessableTime.substring(assessableTime.indexOf(":") + 1);
          }
          periods.assessableTimes = DataTokenizer.tokenize(assessableTime, ";");
        }
      }
      catch (Exception ex) {
        // A tokenizer failure is only logged. The list stays null, and getAssessableTime then uses
        // its fallback for every period.
        getApplication().log(ex);
      }
  
      
      String normalizedTime = bobData.stringValue("NormalizedTime");
      try {
        if (normalizedTime != null) {
          // Same "total:per;per" layout as the assessable time. getNormalizedTime() reads the part
          // before ':' and getNormalizedTime(int) reads these tokens.
          if (normalizedTime.indexOf(":") != -1) {
            normalizedTime = normalizedTime.substring(normalizedTime.indexOf(":") + 1);
          }
          periods.normalizedTimes = DataTokenizer.tokenize(normalizedTime, ";");
        }
      }
      catch (Exception ex) {
        getApplication().log(ex);
      }
      
      
      String industrialTime = bobData.stringValue("IndustrialTimes");
      try {
        if (industrialTime != null) {
          // Same prefix stripping as above. getDependentPeriod uses these tokens as per-period
          // industrial hours.
          if (industrialTime.indexOf(":") != -1) {
            industrialTime = industrialTime.substring(industrialTime.indexOf(":") + 1);
          }
          periods.industrialTimes = DataTokenizer.tokenize(industrialTime, ";");
        }
      }
      catch (Exception ex) {
        getApplication().log(ex);
      }
      
      // Plan percents are only tokenized when the document has the value at all.
      if (bobData.hasValue("PlanPercents")) {
        String planPercents = bobData.stringValue("PlanPercents");
        try {
          if (planPercents != null) {
            periods.percentagePlans = DataTokenizer.tokenize(planPercents, ";");
          }
        }
        catch (Exception ex) {
          getApplication().log(ex);
        }
      }

    }
    
  }
  
  /**
   * For the case that there is no assessable time set, returns whether to return 0 or to use the
   * normal time for the assessable time.
   * 
   * @return whether to return 0 for the assessable time in that case
   */
  private boolean noAssessableTimeIsZero() {
    // The default is looked up once and cached in the Boolean field, so later changes to the
    // default are not seen by this instance.
    if(noAssessableTimeIsZero == null) {
      noAssessableTimeIsZero = ProjectileDefault.getInstance().getNoAssessableTimeIsZero();
    }
    return noAssessableTimeIsZero;
  }
  
  @Override
  public int getPeriodCount () {
    // This counts both timed and hours-only entries.
    loadPeriods();
    return periods.periods.size();
  }
  
  public TimePeriod getPeriod (int index) {
    loadPeriods();
    
    // Timed entries are returned as stored, so callers get the same shared TimePeriod object on
    // each call.
    if (periods.periods.get(index) instanceof TimePeriod) {
      return (TimePeriod)periods.periods.get(index);
    }
    else {
      
      // Create a temporary period to compute the hours from a number
      
      DateTime start = new DateTime();
      // Hours-only entries become a temporary period whose start and end are built from the
      // current time; setTimeInHours then sets its length, so only its hours are meaningful to
      // callers.
      start.setMidnight(false);
      DateTime end = new DateTime (start);
      TimePeriod tmp = new TimePeriod (start, end);
      tmp.setTimeInHours((Double)periods.periods.get(index));
      
      return tmp;
      
    }
  }
  
  /**
   * True for Double entries, which have no start or end, and false for TimePeriod entries. The
   * index must be below getPeriodCount.
   */
  public boolean isHoursOnly (int periodIndex) {
    loadPeriods();
    return !(periods.periods.get(periodIndex) instanceof TimePeriod);
  }
  
  /**
   * Reads the hours directly from either kind of entry without building a temporary period.
   */
  public double getPeriodTime (int periodIndex) {
    
    loadPeriods();
    
    if (periods.periods.get(periodIndex) instanceof TimePeriod) {
      return ((TimePeriod)periods.periods.get(periodIndex)).getHours();
    }
    else {
      return (Double)periods.periods.get(periodIndex);
    }
    
  }
  
  public DateTime getDate () {
    return bobData.dateTimeValue("Date");
  }
  
  @Override
  public DependentTimePeriod getDependentPeriod (int index) {
    
    loadPeriods();
    
    // The index must be below getPeriodCount; a larger index makes List.get throw.
    Object time = periods.periods.get(index);
    DependentTimePeriod period = null;
    
    // The additional information document is fetched once here and passed to every per-period
    // getter below, instead of each getter loading it again.
    Document additionalInformation = bobData.getAdditionalInformation(false);
    
    // Timed entry: start and end come from the period, the hour count and mode are null and 0, and
    // industrial hours are taken from the TimePeriod.
    if (time instanceof TimePeriod) {
      period = new DependentTimePeriod (
        bobData.dateTimeValue("Date"),
        ((TimePeriod)time).getStart(),
        ((TimePeriod)time).getEnd(),
        null,
        TTType.JOB,
        bobData.stringValue("Job"),
        getNote(index),
        getInternalNote(index),
        null,
        null,
        getCustomer(index, additionalInformation),
        getOccupation(index, additionalInformation),
        getLocation(index, additionalInformation),
        getContract(index, additionalInformation),
        getCostUnit(index, additionalInformation),
        getTicket(index, additionalInformation),
        getNetworkSection(index, additionalInformation), 
        getTravelType(index, additionalInformation), 
        getTravelResource(index, additionalInformation), 
        getClearance(index, additionalInformation), 
        getKilometers(index, additionalInformation),
        null,
        getPlanPercent(index),
        (byte)0,
        null,
        ((TimePeriod)time).getIndustrialHours(),
        getChecked(index, additionalInformation),
        null
     );
    }
    else {
      // Hours-only entry: start and end are null, the hours are passed as a Double, and the mode
      // is read from "Mode" (0 when absent) and narrowed to a byte.
      period = new DependentTimePeriod (
        bobData.dateTimeValue("Date"),
        null,
        null,
        new Double(((Double)time).doubleValue()),
        TTType.JOB, 
        bobData.stringValue("Job"),
        getNote(index),
        getInternalNote(index),
        null,
        null,
        getCustomer(index, additionalInformation),
        getOccupation(index, additionalInformation),
        getLocation(index, additionalInformation),
        getContract(index, additionalInformation),
        getCostUnit(index, additionalInformation),
        getTicket(index, additionalInformation),
        getNetworkSection(index, additionalInformation),
        getTravelType(index, additionalInformation), 
        getTravelResource(index, additionalInformation), 
        getClearance(index, additionalInformation), 
        getKilometers(index, additionalInformation),
        null,
        getPlanPercent(index),
        (byte)(bobData.hasValue("Mode") ? bobData.intValue("Mode") : 0),
        null,
        null,
        getChecked(index, additionalInformation),
        null
     );
   
    }
    
    // Per-period overrides are applied after construction. A missing list, a shorter list or a
    // null token leaves the constructor's value in place.
    if (periods.assessableTimes != null && periods.assessableTimes.size() > index) {
      String timeString = periods.assessableTimes.get(index);
      if (timeString != null) {
        period.setAssessableTime(new Value(timeString));
      }
    }
    
    if (periods.normalizedTimes != null && periods.normalizedTimes.size() > index) {
      String timeString = periods.normalizedTimes.get(index);
      if (timeString != null) {
        period.setNormalizedTime(new Value(timeString));
      }
    }
    
    // Industrial hours: a token sets the value. Without a token, the period's own hours are used,
    // and for timed periods this replaces the value given to the constructor.
    if (periods.industrialTimes != null && periods.industrialTimes.size() > index) {
      String timeString = periods.industrialTimes.get(index);
      if (timeString != null) {
        Value temp = new Value(timeString);
        period.setIndustrialHours(new Double(temp.doubleValue()));
      }
      else {
        period.setIndustrialHours(new Double(period.getHours()));
      }
    }
    else {
      period.setIndustrialHours(new Double(period.getHours()));
    }
    
    // Only the period marked by '>' can be opened.
    if (index == periods.running) {
      
      DateTime today = new DateTime();
      today.setMidnight(false);

      // A running period from an earlier day whose start lies before its end counts as a leftover.
      // It is not opened, and running is cleared in memory, so isRunning() returns false
      // afterwards. For example, yesterday's 9:00-11:00 marked as running ends up closed.
      if (
            period.getDay().compare(today) < 0 
              && J.notNull(period.getStart()) 
              && J.notNull(period.getEnd())
              && period.getStart().compare(period.getEnd()) < 0
          ) {
        
        // OK... this is coming from the past and has start and end times. So this
        // must be a leftover. Just ignore it...
        
        periods.running = -1;
        
        application.log("open period with start and end fixed " + period.getDay() + " - " + period.getName());
        
      }
      
      else {  
      
        // This applies to today's running period, or to an earlier one that lacks a start, an end,
        // or a start before its end.
        period.open();

      }  
      
    }
    
    // The invoice, billed flag and invoice line are read last. Each of their getters loads the
    // additional information document again.
    period.setInvoice(getInvoice(index));
    period.setBilled(getBilled(index));
    
    period.setInvoiceLine(getInvoiceLine(index));

    return period;
      
  }
  
  
  /**
   * Return true if this time tracking has a "Times" value.
   * @return boolean
   */
  public boolean hasTimes() {
    // True whenever "Times" has a value, even if parse could read no periods from it.
    if(bobData.stringValue("Times") != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Get value of assessable time for given period.
   * If a period has no assessable time, either 0 or the normal time for this period
   * is returned, depending on the default setting.
   * @param index
   * @return double
   */
  @Override
  public double getAssessableTime(int index) {

    // Parsed lists are needed for the per-period tokens.
    loadPeriods();
    
    // A non-empty token gives its value. A missing list, a list that is too short, or an empty
    // token falls back to 0 or to the period's hours, depending on the default. Example: tokens
    // ["2", ""], index 1, default false, period 1 lasting 3.5 h gives 3.5.
    if (periods.assessableTimes != null && periods.assessableTimes.size() > index) {
      
      String assessableTimeString = periods.assessableTimes.get(index);
    
      if(assessableTimeString != null && !assessableTimeString.isEmpty()) {
        return new Value(assessableTimeString).doubleValue();
      }
      
      if(noAssessableTimeIsZero() == true) {
        return 0d;
      }
      else {
        return getPeriod(index).getHours();
      }
    }
    
    // Reached when no token exists for this index at all; the fallback is the same as for an empty
    // token.
    if(noAssessableTimeIsZero() == true) {
      return 0d;
    }
    else {
      return getPeriod(index).getHours();
    }
    
  }

  
  @Override
  public DocumentLink getCustomer(int index) {
    // The one-argument forms pass null, so the two-argument form loads the additional information
    // itself. Callers reading many values should pass the document once, as getDependentPeriod
    // does.
    return getCustomer(index, null);
  }
  
  public DocumentLink getCustomer(int index, Document detail) {

    // A null detail is replaced by the time tracking's own additional information; if there is
    // none, the result is null.
    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Each numbered collection runs in parallel to the periods, so element i belongs to period i.
    // A shorter collection means "no value" for the later periods.
    ValueList customers = detail.collectionValue("Collection01");
    if(customers != null && customers.size() > index) {
      return customers.get(index).documentLinkValue();
    }
    return null;
  }

  @Override
  public DocumentLink getOccupation(int index) {
    return getOccupation(index, null);
  }
  
  public DocumentLink getOccupation(int index, Document detail) {
    
    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Same lookup as for customers, using the second collection.
    ValueList occupations = detail.collectionValue("Collection02");
    if(occupations != null && occupations.size() > index) {
      return occupations.get(index).documentLinkValue();
    }
    return null;
  }
  
  @Override
  public String getLocation(int index) {
    return getLocation(index, null);
  }

  public String getLocation(int index, Document detail) {
    
    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Locations are plain strings rather than document links.
    ValueList locations = detail.collectionValue("Collection03");
    if(locations != null && locations.size() > index) {
      return locations.get(index).stringValue();
    }
    return null;
  }
  
  @Override
  public DocumentLink getContract(int index) {
    return getContract(index, null);
  }

  public DocumentLink getContract(int index, Document detail) {
    
    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Contracts come from the fourth collection as document links.
    ValueList contracts = detail.collectionValue("Collection04");
    if(contracts != null && contracts.size() > index) {
      return contracts.get(index).documentLinkValue();
    }
    return null;
  }

  
  @Override
  public DocumentLink getCostUnit(int index) {
    return getCostUnit(index, null);
  }

  public DocumentLink getCostUnit(int index, Document detail) {
    
    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Cost units come from the fifth collection as document links.
    ValueList costUnits = detail.collectionValue("Collection05");
    if(costUnits != null && costUnits.size() > index) {
      return costUnits.get(index).documentLinkValue();
    }
    return null;
  }
  
  @Override
  public DocumentLink getTicket(int index) {
    return getTicket(index, null);
  }
  
  public DocumentLink getTicket(int index, Document detail) {
    
    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Within Collection09 the tickets are stored.
    if(detail.hasValue("Collection09")) {
      ValueList tickets = detail.collectionValue("Collection09");
      if(tickets != null && tickets.size() > index) {
        return tickets.get(index).documentLinkValue();
      }
      return null;
    }
    return null;
  }


  @Override
  public String getNetworkSection(int index) {

    return getNetworkSection(index, null);
    
  }
  
  public String getNetworkSection(int index, Document detail) {

    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Within Collection10 the network sections are stored.
    if(detail.hasValue("Collection10")) {
      ValueList networkSections = detail.collectionValue("Collection10");
      if(networkSections != null && networkSections.size() > index) {
        Value value = networkSections.get(index);
        // Null elements give null rather than being converted with stringValue.
        if(value != null && value.isNull() == false) {
          return value.stringValue();
        }
        return null;
      }
      return null;
    }
    return null;
    
  }
  
  @Override
  public String getTravelType(int index) {

    return getTravelType(index, null);
    
  }
  
  public String getTravelType(int index, Document detail) {

    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return null;
    }
    
    // Within Collection11 the travel types are stored.
    if(detail.hasValue("Collection11")) {
      // Same guarded read as for network sections, using the eleventh collection.
      ValueList travelTypes = detail.collectionValue("Collection11");
      if(travelTypes != null && travelTypes.size() > index) {
        Value value = travelTypes.get(index);
        if(value != null && value.isNull() == false) {
          return value.stringValue();
        }
        return null;
      }
      return null;
    }
    return null;
    
  }

  @Override
  public String getTravelResource(int index) {

    return getTravelResource(index, null);
    
  }
  
  public String getTravelResource(int index, Document detail) {

	    if(detail == null) {
	      detail = bobData.getAdditionalInformation(false);  
	    }
	    
	    if(detail == null) {
	      return null;
	    }
	    
	    // Same guarded read, using the twelfth collection.
	    if(detail.hasValue("Collection12")) {
	      ValueList travelResources = detail.collectionValue("Collection12");
	      if(travelResources != null && travelResources.size() > index) {
	        Value value = travelResources.get(index);
	        if(value != null && value.isNull() == false) {
	          return value.stringValue();
	        }
	        return null;
	      }
	      return null;
	    }
	    return null;
	    
	  }
  
  @Override
  public String getClearance(int index) {

    return getClearance(index, null);
    
  }
  
  public String getClearance(int index, Document detail) {

	    if(detail == null) {
	      detail = bobData.getAdditionalInformation(false);  
	    }
	    
	    if(detail == null) {
	      return null;
	    }
	    
	    // Same guarded read, using the thirteenth collection.
	    if(detail.hasValue("Collection13")) {
	      ValueList clearances = detail.collectionValue("Collection13");
	      if(clearances != null && clearances.size() > index) {
	        Value value = clearances.get(index);
	        if(value != null && value.isNull() == false) {
	          return value.stringValue();
	        }
	        return null;
	      }
	      return null;
	    }
	    return null;
	    
	  }
  
  @Override
  public Integer getKilometers(int index) {

    return getKilometers(index, null);
    
  }
  
  public Integer getKilometers(int index, Document detail) {

	    if(detail == null) {
	      detail = bobData.getAdditionalInformation(false);  
	    }
	    
	    if(detail == null) {
	      return null;
	    }
	    
	    if(detail.hasValue("Collection14")) {
	      ValueList kilometers = detail.collectionValue("Collection14");
	      if(kilometers != null && kilometers.size() > index) {
	        Value value = kilometers.get(index);
	        if(value != null && value.isNull() == false) {
	          // The number is read with intValue and boxed to Integer. A null element gives null
	          // instead of a number.
	          return value.intValue();
	        }
	        return null;
	      }
	      return null;
	    }
	    return null;
	    
	  }
  
  public boolean isRunning () {
    loadPeriods();
    // True when the '>' marker was present in "Times" and no leftover check has reset it since.
    return periods.running != -1;
  }

  
  public int getRunning () {
    loadPeriods();
    // Gives -1 when no period is running.
    return periods.running;
  }

  /**
   * Returns a single string to represent all of the notes, one line per period.
   * 
   * @return notes
   */
  public String getNote () {
    // Joins the period notes with '\n' and writes an empty line for each missing note. The result
    // has one line per period, so its line count equals getPeriodCount.
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < getPeriodCount(); i++) {
      if (i > 0) {
        result.append('\n');
      }
      String note = getNote(i);
      if (note != null) {
        result.append(note);
      }
    }
    return result.toString();
  }
  
  /**
   * Get value of the note for given period.
   * The notes are stored one line per period.
   * If there is no note or an empty note for this period, null is returned.
   * @param index
   * @return note
   */
  @Override
  public String getNote(int index) {
    
    // The note text is built and split only once per instance.
    if (notes == null) {
      
      String noteString = bobData.stringValue("Note");
      Value furtherNote = bobData.getValue("FurtherNote");
      // If "FurtherNote" is set, the note text is replaced by what ExtendedNote.getNote builds
      // from it together with the linked document.
      if (!furtherNote.isNull()) {
        noteString = ExtendedNote.getNote(noteString, bobData.getApplication(), furtherNote.documentLinkValue(), "FurtherNote");
      }
      if (noteString == null) {
        noteString = "";
      }
      
      // Replace double backslash with single backslash
      noteString = StringUtils.change("\\\\","\\", noteString);
      
      try {
        // A failure is swallowed, and the empty-list fallback below then makes every period's note
        // null.
        notes = DataTokenizer.tokenize(noteString, "\n");
      }
      catch (Exception ex) {
        // Ignore this one
      }
      
      if (notes == null) {
        notes = new ArrayList<String>();
      }
      
    }
    
    // An index past the last line gives null, and so does an empty line; for example, "a\n\nc"
    // gives null for period 1.
    if (notes.size() <= index) {
      return null;
    }
    else {
      String note = notes.get(index);
      if (note != null && note.length() == 0) {
        return null;
      }
      else {
        return note;
      }
    }

  }
  
  public String getInternalNote() {
    StringBuffer result = new StringBuffer();
    // Same line-per-period join as getNote(), using the internal notes.
    for (int i = 0; i < getPeriodCount(); i++) {
      if (i > 0) {
        result.append('\n');
      }
      String internalNote = getInternalNote(i);
      if (internalNote != null) {
        result.append(internalNote);
      }
    }
    return result.toString();
  }
  
  /**
   * Get value of the internal note for given period.
   * The internal notes are stored one line per period.
   * If there is no internal note or an empty one for this period, null is returned.
   * @param index
   * @return internal note
   */
  @Override
  public String getInternalNote(int index) {
    
    // Built once per instance, following the same steps as the notes, but from "InternalNote" and
    // "FurtherInternalNote".
    if (internalNotes == null) {
      
      String internalNoteString = bobData.stringValue("InternalNote");
      Value furtherInternalNote = bobData.getValue("FurtherInternalNote");
      if (!furtherInternalNote.isNull()) {
        internalNoteString = ExtendedNote.getNote(internalNoteString, bobData.getApplication(), furtherInternalNote.documentLinkValue(), "FurtherInternalNote");
      }
      if (internalNoteString == null) {
        internalNoteString = "";
      }
      
      // Replace double backslash with single backslash
      internalNoteString = StringUtils.change("\\\\","\\", internalNoteString);
      
      try {
        internalNotes = DataTokenizer.tokenize(internalNoteString, "\n");
      }
      catch (Exception ex) {
        // Ignore this one
      }
      
      if (internalNotes == null) {
        internalNotes = new ArrayList<String>();
      }
      
    }
    
    // An index past the last line or an empty line gives null.
    if (internalNotes.size() <= index) {
      return null;
    }
    else {
      String internalNote = internalNotes.get(index);
      if (internalNote != null && internalNote.length() == 0) {
        return null;
      }
      else {
        return internalNote;
      }
    }

  }
  
  public Document getJob () {
    
    Document job = null;
    DocumentLink jobLink = null;
    Datastore datastore = bobData.getDatastore();
    // The link points to a "Job" document in the same datastore as this time tracking, or in
    // "Default" when there is none, and uses the "Job" value as its key.
    jobLink = new DocumentLink((datastore != null) ? datastore.getName() : "Default",
                               "Job",
                               Value.create(bobData.stringValue("Job")));
    // Access control is turned off on this link before the job is loaded.
    jobLink.setAccessControl(false);
    
    // Denied access gives null silently; a job that cannot be found is logged and also gives null.
    try {
      job = getApplication().getDocument(jobLink);
    }
    catch (AccessException ex) {
      // Access denied: no job is returned
    }
    catch (DataNotFoundException ex) {
      getApplication().log(ex);
    }

    return job;
    
  }
  
  @Override
  public boolean getChecked(int index) {
    return getChecked(index, null);
  }

  public boolean getChecked(int index, Document detail) {
    
    if(detail == null) {
      detail = bobData.getAdditionalInformation(false);  
    }
    
    if(detail == null) {
      return false;
    }
    
    // Within Collection06 the checked flags are stored.
    ValueList list = detail.collectionValue("Collection06");
    if(list != null && list.size() > index) {
      Value value = list.get(index);
      if(value != null && value.isNull() == false) {
        return value.booleanValue();
      }
      return false;
    }
    return false;
  }
  
  public static void setChecked(Document timeBit, int index, boolean checked) throws AccessException, DatastoreException, ApplicationException {
    
    if(timeBit == null) {
      return;
    }
    
    // Sets "Checked" on the time bit document itself and saves it straight away. A null time bit
    // does nothing.
    timeBit.setValue("Checked", checked);
    timeBit.save(true);
    
  }
  
  /**
   * Get the employee document that is responsible for this time tracking.
   * @return employee
   */
  public Document getEmployee() {
    
    Document employee = null;
    
    try {
      // If getJob() returns null, no employee is returned.
      Document job = getJob();
      if (job != null) {
        // The employee is followed from the loaded job's "Employee" link.
        employee = job.followLink("Employee",false);
      }
    }
    catch (AccessException ex) {
      // Access denied: no employee is returned
    }
    catch (DataNotFoundException ex) {
      getApplication().log(ex);
    }

    return employee;
  }
  
  
  /**
   * Get the employee document that is responsible for this time tracking.
   * To minimize loads, the internally loaded employees are cached.
   * @param timeTracking 
   * @param cache
   * @return employee
   */
  public static Document getEmployee(OldTimeTracking timeTracking, Map<DocumentLink, Document> cache) {
    
    // The cache is keyed by the job link. A cache hit with a non-null value returns at once;
    // otherwise the job and then its employee are loaded with access control off. Only successful
    // lookups are cached, so misses are looked up again on the next call.
    Document employeeDoc = null;
    
    // The job link is read from the wrapped time tracking document.
    DocumentLink jobLink = timeTracking.bobData.getValue("Job").isNull() ? null : timeTracking.bobData.documentLinkValue("Job");
    
    Application application = timeTracking.getApplication();
    
    // A key mapped to null in the cache is treated like a miss.
    if(jobLink != null && cache != null && cache.containsKey(jobLink)) {
      employeeDoc = cache.get(jobLink);
    }
    if(employeeDoc != null) {
      return employeeDoc;
    }
    
    if(jobLink == null) {
      return employeeDoc;
    }
    
    // This turns off access control on the link object read from the document.
    jobLink.setAccessControl(false);

    Document jobDoc = null;
    
    try {
      jobDoc = application.getDocument(jobLink);
    }
    catch (AccessException ex) {
      // Access denied: no employee is returned
    }
    catch (DataNotFoundException ex) {
      application.log(ex);
    }

    // Without a job, or when the job has no "Employee" value, the result stays null and nothing is
    // cached.
    if(jobDoc != null && jobDoc.getValue("Employee").isNull() == false) {

      DocumentLink empLink = jobDoc.documentLinkValue("Employee");
      
      empLink.setAccessControl(false);

      try {
        employeeDoc  = application.getDocument(empLink);
      }
      catch (AccessException ex) {
        // Access denied: no employee is returned
      }
      catch (DataNotFoundException ex) {
        application.log(ex);
      }
      
      if(employeeDoc != null && cache != null) {
        cache.put(jobLink, employeeDoc);
      }

    }
    
    return employeeDoc;
    
  }
  
  /**
   * Get the employee document that is responsible for this time tracking.
   * To minimize loads, the internally loaded employees are cached.
   * @param timeTracking 
   * @param cache
   * @return employee
   */
  public static Document getEmployee(Document timeTracking, Map<DocumentLink, Document> cache) {
    
    // Follows the same steps as the overload above, but reads the job link from a raw document and
    // returns null for a null document.
    Document employeeDoc = null;

    if(timeTracking == null) {
      return employeeDoc;
    }
    
    Application application = timeTracking.getApplication();
    
    DocumentLink jobLink = null;
    if(timeTracking.getValue("Job").isNull() == false) {
      jobLink = timeTracking.documentLinkValue("Job");  
    }
    
    if(jobLink != null && cache != null && cache.containsKey(jobLink)) {
      employeeDoc = cache.get(jobLink);
    }
    if(employeeDoc != null) {
      return employeeDoc;
    }
    
    if(jobLink == null) {
      return employeeDoc;
    }
    
    jobLink.setAccessControl(false);

    Document jobDoc = null;
    
    try {
      jobDoc = application.getDocument(jobLink);
    }
    catch (AccessException ex) {
      // Access denied: no employee is returned
    }
    catch (DataNotFoundException ex) {
      application.log(ex);
    }

    if(jobDoc != null && jobDoc.getValue("Employee").isNull() == false) {

      DocumentLink empLink = jobDoc.documentLinkValue("Employee");
      
      empLink.setAccessControl(false);

      try {
        employeeDoc  = application.getDocument(empLink);
      }
      catch (AccessException ex) {
        // Access denied: no employee is returned
      }
      catch (DataNotFoundException ex) {
        application.log(ex);
      }
      
      if(employeeDoc != null && cache != null) {
        cache.put(jobLink, employeeDoc);
      }

    }
    
    return employeeDoc;
    
  }
  
  /**
   * Get the project document that is the base of this time tracking.
   * To minimize loads, the internally loaded projects are cached.
   * @param timeTracking 
   * @param cache
   * @return project
   */
  public static Document getProject(OldTimeTracking timeTracking, Map<DocumentLink, Document> cache) {
    
    // This cache is also keyed by the job link. Passing the same map to getEmployee and getProject
    // would make one return the other's cached document, so the two caches must be separate maps.
    Document projectDoc = null;
    
    Application application = timeTracking.getApplication();
    
    DocumentLink jobLink = timeTracking.bobData.getValue("Job").isNull() ? null : timeTracking.bobData.documentLinkValue("Job");
    
    
    if(jobLink != null && cache != null && cache.containsKey(jobLink)) {
      projectDoc = cache.get(jobLink);
    }
    if(projectDoc != null) {
      return projectDoc;
    }
    
    if(jobLink == null) {
      return projectDoc;
    }
    
    jobLink.setAccessControl(false);

    Document jobDoc = null;
    
    try {
      jobDoc = application.getDocument(jobLink);
    }
    catch (AccessException ex) {
      // Access denied: no project is returned
    }
    catch (DataNotFoundException ex) {
      application.log(ex);
    }

    // The project link is read from the job's "Project" value; the variable name empLink is reused
    // from the employee lookup.
    if(jobDoc != null && jobDoc.getValue("Project").isNull() == false) {

      DocumentLink empLink = jobDoc.documentLinkValue("Project");
      
      empLink.setAccessControl(false);

      try {
        projectDoc  = application.getDocument(empLink);
      }
      catch (AccessException ex) {
        // Access denied: no project is returned
      }
      catch (DataNotFoundException ex) {
        application.log(ex);
      }
      
      if(projectDoc != null && cache != null) {
        cache.put(jobLink, projectDoc);
      }

    }
    
    return projectDoc;
    
  }
  
  /**
   * Get the project document that is the base of this time tracking.
   * To minimize loads, the internally loaded projects are cached.
   * @param timeTracking 
   * @param cache
   * @return project
   */
  public static Document getProject(Document timeTracking, Map<DocumentLink, Document> cache) {
    
    // Same steps as the overload above, for a raw time tracking document; a null document gives
    // null.
    Document projectDoc = null;
    
    if(timeTracking == null) {
      return projectDoc;
    }
    
    Application application = timeTracking.getApplication();
    
    DocumentLink jobLink = null;
    if(timeTracking.getValue("Job").isNull() == false) {
      jobLink = timeTracking.documentLinkValue("Job");  
    }
    
    
    if(jobLink != null && cache != null && cache.containsKey(jobLink)) {
      projectDoc = cache.get(jobLink);
    }
    if(projectDoc != null) {
      return projectDoc;
    }
    
    if(jobLink == null) {
      return projectDoc;
    }
    
    jobLink.setAccessControl(false);

    Document jobDoc = null;
    
    try {
      jobDoc = application.getDocument(jobLink);
    }
    catch (AccessException ex) {
      // Access denied: no project is returned
    }
    catch (DataNotFoundException ex) {
      application.log(ex);
    }

    if(jobDoc != null && jobDoc.getValue("Project").isNull() == false) {

      DocumentLink empLink = jobDoc.documentLinkValue("Project");
      
      empLink.setAccessControl(false);

      try {
        projectDoc  = application.getDocument(empLink);
      }
      catch (AccessException ex) {
        // Access denied: no project is returned
      }
      catch (DataNotFoundException ex) {
        application.log(ex);
      }
      
      if(projectDoc != null && cache != null) {
        cache.put(jobLink, projectDoc);
      }

    }
    
    return projectDoc;
    
  }
  
  public static String getJobId (Document timeBit) {
    Application application = timeBit.getApplication();
    try {
      // Returns the first key of the job link as resolved by Links.getFirstKey; a job that cannot
      // be found is logged and gives null.
      return Links.getFirstKey(application, timeBit.documentLinkValue("Job"));
    }
    catch (DataNotFoundException ex) {
      application.log(ex);
      return null;
    }
  }
  
  /**
   * Splits the text on ';' or ','. A token containing '-' is parsed as a TimePeriod on the given
   * date, and a null result is skipped; any other token becomes a Double of hours. Example:
   * "8:00-12:00,4" gives [period, 4.0].
   */
  public static List<Object> parse(String text, DateTime date) {
    
    List<Object> periods = new ArrayList<Object>();
    
    try {
      
      if (text != null) {

        // Surrounding whitespace is trimmed from the whole text and from each token, so
        // "8:00-12:00 , 4" parses the same way.
        StringTokenizer tokenizer = new StringTokenizer(text.trim(), ";,");
        
        while (tokenizer.hasMoreTokens()) {
    
          String token = tokenizer.nextToken().trim();
          
          if (token.indexOf("-") != -1) {
            
            // A time period
            
            TimePeriod period = TimePeriod.parse(token, date);
            if (period != null) {
              periods.add(period);
            }
    
          }
          else {
            
            // A number of hours only   
            
            Double time = new Double (token);
            periods.add(time);
            
          }
          
        }
      
      }
      
      return periods;
      
    }
    catch (Exception ex) {
      
      // Any exception, such as a token "x", is logged as a warning and discards every period, not
      // only the bad token; "8:00-12:00,x" gives an empty list.
      Server.getServer().log(
        new ApplicationException(
          ex,
          new LocalizedString(
            "Error",
            "Warning: could not parse \"" + text + "\": times ignored"
          )
        )
      );
      
      return new ArrayList<Object>();
      
    }
    
  }
  
  public static void createRights(Document timeTracking, Document job, boolean save) 
    throws DatastoreException, ApplicationException
  {
    
    Application application = timeTracking.getApplication();
    String clientId = application.getClientId();
    AccessManager accessManager = application.getAccessManager();
    
    // The access ids are supplied by the application's Projectile component.
    Projectile projectile = application.getComponentOfType(Projectile.class);
    
    Integer[] access = null;
    
    // When the job has a project, the project's manager and team groups are made to exist, and the
    // access ids come from the project document; otherwise they come from the job.
    if (job.documentLinkValue("Project") != null) {
     
      Project project = new Job(job).getProject();
      AccessUtils.assureGroup(accessManager, clientId, project.getProjectManagerGroupName());
      AccessUtils.assureGroup(accessManager, clientId, project.getProjectTeamGroupName());

      access = projectile.getAccessIDs(project.getBobData());

    }
    else {
      
      access = projectile.getAccessIDs(job);
            
    }
    
    // Now, update timetracking's rights as needed
    
    IndividualAccessRights accessRights = AccessManager.getRights(timeTracking, true);
    
    // Tracks whether any right differs, so the document is saved only when something actually
    // changed.
    boolean changes = false;
    
    // Element 0 of the access ids becomes the relatives right and element 1 the friends right.
    if (!accessRights.getRelatives().equals(access[0])) {
      accessRights.setRelatives(access[0]);
      changes = true;
    }
    
    if (!accessRights.getFriends().equals(access[1])) {
      accessRights.setFriends(access[1]);
      changes = true;
    }
    
    DocumentLink employee = job.documentLinkValue("Employee");
    String employeeKey = null;
    try {
      employeeKey = Links.getFirstKey(application, employee);
    }
    catch (DataNotFoundException ex) {
      application.log(ex);
    }
    // The owner is the user whose name equals the first key of the job's "Employee" link.
    User user = accessManager.getUserByName(clientId, employeeKey);
    if (!accessRights.getOwner().equals(user.getId())) {
      accessRights.setOwner(user.getId());
      changes = true;
    }
    
    // Saving needs both a change and save == true. A failed save is logged and not rethrown, so
    // callers cannot tell that it failed.
    if (changes && save) {
      try {
        timeTracking.save(true);
      }
      catch (ApplicationException ex) {
        application.log(ex);
      }
    }

    
  }
  
  /**
   * Get value of normalized time for given period.
   * If a period has no normalized time, zero is returned.
   * @param index
   * @return double
   */
  @Override
  public double getNormalizedTime(int index) {

    // Unlike getAssessableTime, there is no fallback to the period hours: a missing list or index
    // gives 0.
    loadPeriods();
    
    if (periods.normalizedTimes != null && periods.normalizedTimes.size() > index) {
      return new Value(periods.normalizedTimes.get(index)).doubleValue();
    }
      
    return 0;
  }
  
  /**
   * Get the normalized time for the OldTimeTracking object.
   * @return normalized time
   */
  public double getNormalizedTime() {
    
    // Returns the total: the part of "NormalizedTime" before the first ':', or the whole text when
    // there is no ':'. "7.5:4;3.5" gives 7.5, and a missing value falls back to "Time".
    loadPeriods();
    
    if(bobData.hasValue("NormalizedTime")) {
      String time = bobData.stringValue("NormalizedTime");
      if(time != null) {
        if (time.indexOf(":") != -1) {
          time = time.substring(0, time.indexOf(":"));
        }
        return new Value(time).doubleValue();
      }
      else {
        return bobData.doubleValue("Time");  
      }
    }
    else {
      return bobData.doubleValue("Time");
    }
  }
  
  public double getTime() {
    loadPeriods();
    // Returns the document's "Time" value as it is.
    return bobData.doubleValue("Time");
  }
  
  public String getTimes() {
    return bobData.stringValue("Times");
  }
  
  /**
   * Get the normalized time of the given time tracking document, read directly
   * from the document value at the given index. Falls back to the "Time" value.
   * @param timeTracking
   * @param normalizedTimeIndex
   * @return normalizedTime
   */
  public static double getNormalizedTime(Document timeTracking, int normalizedTimeIndex) {
    // Once "NormalizedTime" exists, the text comes from
    // timeTracking.stringValue(normalizedTimeIndex). A ':' cut keeps the total part, and null
    // falls back to "Time".
    if(timeTracking.hasValue("NormalizedTime")) {
      String time = timeTracking.stringValue(normalizedTimeIndex);
      if(time != null) {
        if (time.indexOf(":") != -1) {
          time = time.substring(0, time.indexOf(":"));
        }
        return Value.create(time).doubleValue();
      }
      else {
        return timeTracking.doubleValue("Time");  
      }
    }
    else {
      return timeTracking.doubleValue("Time");
    }
  }
  
  /**
   * Get value of the plan percent for given period.
   * If a period has no value, null is returned.
   * @param index
   * @return planPercent
   */
  @Override
  public Double getPlanPercent(int index) {
    loadPeriods();
    // A blank or whitespace-only token gives null rather than 0.
    if(periods.percentagePlans != null && periods.percentagePlans.size() > index) {
      String p = periods.percentagePlans.get(index);
      if (p == null || p.trim().equals("")) {
        return null;
      }
      else {
        return new Value(p).doubleValue();
      }
    }
    return null;
  }
  
  
  /**
   * Get the plan percent for the OldTimeTracking object.
   * @return plan percent
   */
  public Double getPlanPercent() {
    loadPeriods();
    // Takes the part of "PlanPercents" before the first ':', or the whole text, as a number.
    // Without the value, the result is null.
    if(bobData.hasValue("PlanPercents")) {
      String time = bobData.stringValue("PlanPercents");
      if(time != null) {
        if (time.indexOf(":") != -1) {
          time = time.substring(0, time.indexOf(":"));
        }
        return new Value(time).doubleValue();
      }
    }
    return null;
  }

  public static void setInvoice(Document timeBit, int index, DocumentLink invoiceLink) throws AccessException, DatastoreException, ApplicationException {
    
    if(timeBit == null) {
      return;
    }
    
    // Writes "InvoiceHeader" on the time bit and saves it at once. A null time bit does nothing.
    timeBit.setValue("InvoiceHeader", invoiceLink);
    timeBit.save(true);
  }
  
  public static void setOccupation(Document timeBit, int index, DocumentLink occupationLink) throws AccessException, DatastoreException, ApplicationException {
    
    if(timeBit == null) {
      return;
    }
    
    // Writes "Occupation" on the time bit and saves it at once.
    timeBit.setValue("Occupation", occupationLink);
    timeBit.save(true);
  }

  
  
  @Override
  public DocumentLink getInvoice(int index) {
    // Loads the additional information on every call; invoices are stored as links in the seventh
    // collection.
    Document detail = bobData.getAdditionalInformation(false);
    
    if(detail == null) {
      return null;
    }
    
    // Within Collection07 only invoice information is stored.
    ValueList invoices = detail.collectionValue("Collection07");
    if(invoices != null && invoices.size() > index) {
      return invoices.get(index).documentLinkValue();
    }
    return null;
  }

  public static void setInvoiceLine(Document timeBit, int index, DocumentLink invoiceLineLink) throws AccessException, DatastoreException, ApplicationException {
    
    if(timeBit == null) {
      return;
    }
    
    // Writes "InvoiceLine" on the time bit and saves it at once.
    timeBit.setValue("InvoiceLine", invoiceLineLink);
    timeBit.save(true);
  }
  
  
  
  @Override
  public DocumentLink getInvoiceLine(int index) {
    // Invoice lines are read from the fifteenth collection only when that collection exists.
    Document detail = bobData.getAdditionalInformation(false);
    
    if(detail == null) {
      return null;
    }
    
    // Within Collection15 the invoice lines are stored.
    if(detail.hasValue("Collection15")) {
      ValueList invoiceLines = detail.collectionValue("Collection15");
      if(invoiceLines != null && invoiceLines.size() > index) {
        return invoiceLines.get(index).documentLinkValue();
      }
      return null;
    }
    return null;
  }
  
  
  @Override
  public boolean getBilled(int index) {
    // Billed flags are stored as booleans in the eighth collection. A missing list, a list that is
    // too short, or a null element all give false.
    Document detail = bobData.getAdditionalInformation(false);
    
    if(detail == null) {
      return false;
    }
    
    // Within Collection08 the billed flags are stored.
    ValueList list = detail.collectionValue("Collection08");
    if(list != null && list.size() > index) {
      Value value = list.get(index);
      if(value != null && value.isNull() == false) {
        return value.booleanValue();
      }
      return false;
    }
    return false;
  }
  
  public static void setBilled(Document timeBit, int index, boolean billed) throws AccessException, DatastoreException, ApplicationException {
    
    if(timeBit == null) {
      return;
    }
    
    // Writes "Billed" on the time bit and saves it at once.
    timeBit.setValue("Billed", billed);
    timeBit.save(true);
  }
  

  public static Document getEstimation(Application application, DateTime date, DocumentLink jobLink) {
    Document estimation = null;
    // Queries "Estimation" documents matching both the date and the job link.
    Query query = Query.create(false, "Estimation");
    SQLDatastore.loadAll(query);
    query.add(Query.exp("Date", "=", new Value(date)));
    query.add(Query.exp("Job", "=", new Value(jobLink)));
    CollectionDocument estimations = application.performQuery(query);
    // Only a unique match is returned; zero matches, or more than one, give null.
    if(estimations.getDocumentCount() == 1) {
      estimation = estimations.get(0);
    }
    return estimation;
  }
  
  public static void updateEstimation(Application application, DateTime date, DocumentLink jobLink, Value state, Value timeToCompletion) throws DatastoreException, ApplicationException {
    Document estimation = getEstimation(application, date, jobLink);
    // If both state and timeToCompletion are null, an existing estimation is deleted, and denied
    // access keeps it. If there is no estimation and both values are null, nothing happens.
    if (estimation != null && J.isNull(state) && J.isNull(timeToCompletion)) {
      try {
			estimation.delete(true, true, null);
		} catch (AccessException e) {
			// Access denied: the estimation is kept
		}
    }
    else {
    	// An estimation is created only when at least one value is set. Then both values are
    	// written, including a null one, and saved; for example, state set with timeToCompletion
    	// null clears the stored time to completion.
    	if(estimation == null && 
    			(J.notNull(state) || J.notNull(timeToCompletion))
    		) {
    		estimation = application.createDocument("Estimation");
    		estimation.setValue("Date", new Value(date));
    		estimation.setValue("Job", jobLink);
    	}
    	if(estimation != null) {
    		estimation.setValue("State", state);
    	      estimation.setValue("TimeToCompletion", timeToCompletion);
    	      estimation.save(false);
    	}
    }
    
  }
  
}
