package de.norvovex.tracking_2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.DocumentType;

import java.util.Calendar;
import java.util.Date;

/**
 * One tracked period of a day with everything booked on it (job or presence name, notes,
 * customer, occupation ...). Its start and end are times of day that depend on the period's
 * day: moving the day (getDay().add( ... ), setDay) moves the period; an end not after the start
 * lies on the following day (22:00 - 00:00 ends at midnight). A period without start and end
 * holds just a number of hours (isHoursOnly).
 */
public class DependentTimePeriod extends TimePeriod {

   /**
    * 86,400,000 ms; wrapped ends are taken modulo it.
    */
   private static final long DAY = 24L * 60 * 60 * 1000;

   /** The day at midnight. */
   private DateTime day;

   /** Start and end as milliseconds after midnight; null for an hours-only period. */
   private Long startTime;
   /**
    * Null together with startTime; both are set at once when a start or an end is given.
    */
   private Long endTime;

   /** The length of an hours-only period. */
   private Double hours;

   private TTType type;
   private String name;
   private String note;
   private String internalNote;
   private String color;
   private String bgColor;
   private DocumentLink customer;
   private DocumentLink occupation;
   private String location;
   private DocumentLink contract;
   private DocumentLink costUnit;
   private DocumentLink ticket;
   private String networkSection;
   private String travelType;
   private String travelResource;
   private String clearance;
   private Integer kilometers;
   private Double partPercent;
   private Double planPercent;
   private byte mode;
   private Value assessableTime;
   private Value normalizedTime;
   private boolean checked;
   private String diamantExportState;
   private DocumentLink invoice;
   private DocumentLink invoiceLine;
   private boolean billed;
   private Boolean toBeBilled;
   private Value itsmRecord;
   private DocumentLink confirmationLine;

   /** Running: started, not yet stopped. */
   private boolean open;

   /**
    * A period on date from start to end (times of day of those values), or, without start and
    * end, of time hours.
    */
   public DependentTimePeriod( DateTime date, DateTime start, DateTime end, Double time, TTType type, String name,
         String note, String internalNote, String color, String bgColor, DocumentLink customer,
         DocumentLink occupation, String location, DocumentLink contract, DocumentLink costUnit, DocumentLink ticket,
         String networkSection, String travelType, String travelResource, String clearance, Integer kilometers,
         Double partPercent, Double planPercent, byte mode, Value assessableTime, Double industrialHours,
         boolean checked, String diamantExportState ) {
      // Start and end live in startTime and endTime relative to the day, not in the TimePeriod
      // fields; getStart and getEnd compute them.
      super( (DateTime) null, (DateTime) null );
      this.day = new DateTime( date );
      this.day.setMidnight( false );
      // Given only one of start and end, both take its time, so the period has length zero.
      if( start != null || end != null ) {
         this.startTime = Long.valueOf( timeOfDay( start != null ? start : end ) );
         this.endTime = Long.valueOf( timeOfDay( end != null ? end : start ) );
      }
      else {
         // Without start and end the period is hours-only; a null time makes it 0 hours.
         this.hours = time == null ? Double.valueOf( 0.0 ) : time;
      }
      // A null type makes a job.
      this.type = type == null ? TTType.JOB : type;
      this.name = name;
      this.note = note;
      this.internalNote = internalNote;
      this.color = color;
      this.bgColor = bgColor;
      this.customer = customer;
      this.occupation = occupation;
      this.location = location;
      this.contract = contract;
      this.costUnit = costUnit;
      this.ticket = ticket;
      this.networkSection = networkSection;
      this.travelType = travelType;
      this.travelResource = travelResource;
      this.clearance = clearance;
      this.kilometers = kilometers;
      this.partPercent = partPercent;
      this.planPercent = planPercent;
      this.mode = mode;
      this.assessableTime = assessableTime;
      // Industrial hours are held by the superclass, not in a field of this class.
      setIndustrialHours( industrialHours );
      // The normalized time, the billing values and the running state are not set here; only their
      // setters set them.
      this.checked = checked;
      this.diamantExportState = diamantExportState;
   }

   /**
    * As the constructor above, without a planned percentage.
    */
   public DependentTimePeriod( DateTime date, DateTime start, DateTime end, Double time, TTType type, String name,
         String note, String internalNote, String color, String bgColor, DocumentLink customer,
         DocumentLink occupation, String location, DocumentLink contract, DocumentLink costUnit, DocumentLink ticket,
         String networkSection, String travelType, String travelResource, String clearance, Integer kilometers,
         Double partPercent, byte mode, Value assessableTime, Double industrialHours, boolean checked,
         String diamantExportState ) {
      this( date, start, end, time, type, name, note, internalNote, color, bgColor, customer, occupation, location,
            contract, costUnit, ticket, networkSection, travelType, travelResource, clearance, kilometers, partPercent,
            null, mode, assessableTime, industrialHours, checked, diamantExportState );
   }

   /**
    * A copy of the period with its own day.
    */
   public DependentTimePeriod( DependentTimePeriod other ) {
      super( (DateTime) null, (DateTime) null );
      // The copy gets a day of its own, so moving it leaves the original in place. Links and
      // values are shared.
      day = new DateTime( other.day );
      startTime = other.startTime;
      endTime = other.endTime;
      hours = other.hours;
      type = other.type;
      name = other.name;
      note = other.note;
      internalNote = other.internalNote;
      color = other.color;
      bgColor = other.bgColor;
      customer = other.customer;
      occupation = other.occupation;
      location = other.location;
      contract = other.contract;
      costUnit = other.costUnit;
      ticket = other.ticket;
      networkSection = other.networkSection;
      travelType = other.travelType;
      travelResource = other.travelResource;
      clearance = other.clearance;
      kilometers = other.kilometers;
      partPercent = other.partPercent;
      planPercent = other.planPercent;
      mode = other.mode;
      assessableTime = other.assessableTime;
      normalizedTime = other.normalizedTime;
      setIndustrialHours( other.getIndustrialHours() );
      checked = other.checked;
      diamantExportState = other.diamantExportState;
      invoice = other.invoice;
      invoiceLine = other.invoiceLine;
      billed = other.billed;
      toBeBilled = other.toBeBilled;
      itsmRecord = other.itsmRecord;
      confirmationLine = other.confirmationLine;
      open = other.open;
   }

   private static long timeOfDay( DateTime time ) {
      Calendar calendar = Calendar.getInstance();
      // The date part is dropped and the default time zone applies. For example, 13:45:10.250
      // gives 49,510,250.
      calendar.setTime( time.getTime() );
      return ( ( calendar.get( Calendar.HOUR_OF_DAY ) * 60L + calendar.get( Calendar.MINUTE ) ) * 60
            + calendar.get( Calendar.SECOND ) ) * 1000 + calendar.get( Calendar.MILLISECOND );
   }

   private DateTime at( long millisAfterMidnight ) {
      DateTime result = new DateTime( day );
      result.setMidnight( false );
      // At most two days of milliseconds (172,800,000), which fits an int.
      result.add( Calendar.MILLISECOND, (int) millisAfterMidnight );
      return result;
   }

   // - Day, start and end ------------------------------------------------------------------------

   /**
    * The day of the period; changing it moves the period.
    */
   public DateTime getDay() {
      // The field itself, not a copy, so changing it moves the period.
      return day;
   }

   /**
    * Moves the period to that day of that year.
    */
   public void setDay( int year, int dayOfYear ) {
      // Year first, then the day of that year; the time of day stays at midnight.
      day.set( Calendar.YEAR, year );
      day.set( Calendar.DAY_OF_YEAR, dayOfYear );
   }

   public boolean isHoursOnly() {
      // An hours-only period has neither a start time nor an end time.
      return startTime == null;
   }

   /**
    * The start on the period's day (midnight for an hours-only period).
    */
   public DateTime getStart() {
      return at( isHoursOnly() ? 0 : startTime.longValue() );
   }

   /**
    * The end: on the period's day, or on the next one where it is not after the start. For an
    * hours-only period the start plus its hours.
    */
   public DateTime getEnd() {
      if( isHoursOnly() ) {
         // Midnight plus the hours, so 7.5 hours end at 07:30.
         return new DateTime( getStart().getTime().getTime() + Math.round( hours.doubleValue() * 3600000.0 ) );
      }
      long end = endTime.longValue();
      // Only an end before the start moves to the next day. 22:00 - 06:00 ends at 06:00 of the
      // next day and lasts 8 hours; equal times give length zero.
      return at( end < startTime.longValue() ? end + DAY : end );
   }

   /**
    * Sets the start to the time of day of start (the day stays).
    */
   public void setStart( DateTime start ) {
      if( isHoursOnly() ) {
         // Turning an hours-only period into a timed one makes its hours the end's time of day
         // (7.5 hours: 07:30). So the length is kept only where the new start is midnight, and 24
         // hours wrap to 00:00.
         endTime = Long.valueOf( Math.round( hours.doubleValue() * 3600000.0 ) % DAY );
         hours = null;
      }
      startTime = Long.valueOf( timeOfDay( start ) );
   }

   /**
    * Sets the end to the time of day of end (the day stays).
    */
   public void setEnd( DateTime end ) {
      if( isHoursOnly() ) {
         // The hours are dropped and the start becomes midnight.
         startTime = Long.valueOf( 0 );
         hours = null;
      }
      endTime = Long.valueOf( timeOfDay( end ) );
   }

   public long getMsecs() {
      return getEnd().getTime().getTime() - getStart().getTime().getTime();
   }

   public double getHours() {
      // For example, 22:00 - 06:00 gives 8.0.
      return isHoursOnly() ? hours.doubleValue() : getMsecs() / 3600000.0;
   }

   /**
    * The industrial hours with industrial, else the hours.
    */
   public double getHours( boolean industrial ) {
      // Industrial hours replace the real length only where they are set.
      if( industrial && getIndustrialHours() != null ) {
         return getIndustrialHours().doubleValue();
      }
      return getHours();
   }

   /**
    * For an hours-only period sets its hours, else moves the end.
    */
   public void setTimeInHours( double time ) {
      if( isHoursOnly() ) {
         hours = Double.valueOf( time );
      }
      else {
         // The end wraps around midnight: start 20:00 plus 6 hours ends at 02:00 the next day. 24
         // hours make the end equal to the start, which gives length zero.
         endTime = Long.valueOf( ( startTime.longValue() + Math.round( time * 3600000.0 ) ) % DAY );
      }
   }

   /**
    * The length as a period from the start: for an hours-only period only, else null.
    */
   public TimePeriod getDuration() {
      // A timed period gives null here, unlike getDuration( false ).
      return isHoursOnly() ? getDuration( false ) : null;
   }

   /**
    * The length (industrial hours with industrial) as a period from the start.
    */
   public TimePeriod getDuration( boolean industrial ) {
      DateTime start = getStart();
      // Even for a timed period the length is laid from the start, so with industrial hours it may
      // end elsewhere than getEnd.
      return new TimePeriod( start, new DateTime( start.getTime().getTime() + Math.round( getHours( industrial ) * 3600000.0 ) ) );
   }

   public boolean isInside( Date date ) {
      // Both ends belong to the period.
      return !date.before( getStart().getTime() ) && !date.after( getEnd().getTime() );
   }

   /**
    * The two periods share a point in time (touching counts).
    */
   public boolean overlaps( TimePeriod other ) {
      // 08:00 - 10:00 and 10:00 - 12:00 overlap here, but not in trueOverlap.
      return !other.getEnd().getTime().before( getStart().getTime() ) && !other.getStart().getTime().after( getEnd().getTime() );
   }

   /**
    * The two periods share more than a point in time.
    */
   public boolean trueOverlap( TimePeriod other ) {
      return other.getEnd().getTime().after( getStart().getTime() ) && other.getStart().getTime().before( getEnd().getTime() );
   }

   /**
    * Both periods book the same thing (type, name, notes, customer ...) so that they could be
    * joined into one.
    */
   public boolean isUniteAble( DependentTimePeriod other ) {
      // Times, travel values, kilometers, percentages, checked and billing values are not
      // compared.
      return type == other.type && equal( name, other.name ) && equal( note, other.note )
            && equal( internalNote, other.internalNote ) && equal( customer, other.customer )
            && equal( occupation, other.occupation ) && equal( location, other.location )
            && equal( contract, other.contract ) && equal( costUnit, other.costUnit ) && equal( ticket, other.ticket )
            && mode == other.mode;
   }

   private static boolean equal( Object a, Object b ) {
      return a == null ? b == null : a.equals( b );
   }

   public int compareTo( TimePeriod other ) {
      int result = getStart().getTime().compareTo( other.getStart().getTime() );
      // With the same start, the shorter period comes first.
      return result != 0 ? result : getEnd().getTime().compareTo( other.getEnd().getTime() );
   }

   /**
    * The same period of its day: of the same type at the same times, whatever is booked on it (a
    * period whose job or note changed is still found on its day).
    */
   public boolean equals( Object o ) {
      // Equal periods have equal starts and types, which keeps hashCode consistent with equals.
      return o instanceof DependentTimePeriod && compareTo( (DependentTimePeriod) o ) == 0
            && type == ( (DependentTimePeriod) o ).type;
   }

   public int hashCode() {
      // The hash changes when the period or its day moves, so a period must not be moved while it
      // is in a hash set or is a map key.
      return getStart().getTime().hashCode() * 31 + type.ordinal();
   }

   // - Running -----------------------------------------------------------------------------------

   /**
    * Marks the period as running.
    */
   public void open() {
      open = true;
   }

   public boolean isOpen() {
      return open;
   }

   /**
    * Stops a running period at that time.
    */
   public void close( DateTime end ) {
      // On an hours-only period this makes it a timed one from midnight (setEnd).
      setEnd( end );
      open = false;
   }

   /**
    * How the day list shows the period's time: 2 for a running period, whose time still counts
    * (the row keeps the time it shows; no assessable time or share of the day is written), else
    * 0, a period of fixed time.
    */
   public int getTimeMode() {
      return open ? 2 : 0;
   }

   // - Booked values -----------------------------------------------------------------------------

   public TTType getType() {
      return type;
   }

   public String getName() {
      return name;
   }

   public void setName( String name ) {
      this.name = name;
   }

   public String getNote() {
      return note;
   }

   public void setNote( String note ) {
      this.note = note;
   }

   public String getInternalNote() {
      return internalNote;
   }

   public void setInternalNote( String internalNote ) {
      this.internalNote = internalNote;
   }

   public String getColor() {
      return color;
   }

   public String getBGColor() {
      return bgColor;
   }

   public DocumentLink getCustomer() {
      return customer;
   }

   public void setCustomer( DocumentLink customer ) {
      this.customer = customer;
   }

   public DocumentLink getOccupation() {
      return occupation;
   }

   public void setOccupation( DocumentLink occupation ) {
      this.occupation = occupation;
   }

   public String getLocation() {
      return location;
   }

   public void setLocation( String location ) {
      this.location = location;
   }

   public DocumentLink getContract() {
      return contract;
   }

   public void setContract( DocumentLink contract ) {
      this.contract = contract;
   }

   public DocumentLink getCostUnit() {
      return costUnit;
   }

   public void setCostUnit( DocumentLink costUnit ) {
      this.costUnit = costUnit;
   }

   public DocumentLink getTicket() {
      return ticket;
   }

   public void setTicket( DocumentLink ticket ) {
      this.ticket = ticket;
   }

   public String getNetworkSection() {
      return networkSection;
   }

   public String getTravelType() {
      return travelType;
   }

   public String getTravelResource() {
      return travelResource;
   }

   public String getClearance() {
      return clearance;
   }

   public Integer getKilometers() {
      return kilometers;
   }

   public Double getPercentagePlan() {
      return planPercent;
   }

   public byte getMode() {
      return mode;
   }

   /**
    * The assessable time in hours (a null value where none is set).
    */
   public Value getAssessableTime() {
      // Never null: where unset, each call gives a new null double Value.
      return assessableTime == null ? new Value( Value.TYPE_DOUBLE ) : assessableTime;
   }

   public void setAssessableTime( Value assessableTime ) {
      this.assessableTime = assessableTime;
   }

   /**
    * The normalized time in hours (a null value where none is set).
    */
   public Value getNormalizedTime() {
      return normalizedTime == null ? new Value( Value.TYPE_DOUBLE ) : normalizedTime;
   }

   public void setNormalizedTime( Value normalizedTime ) {
      this.normalizedTime = normalizedTime;
   }

   public void setIndustrialHours( double industrialHours ) {
      setIndustrialHours( Double.valueOf( industrialHours ) );
   }

   public boolean getChecked() {
      return checked;
   }

   public String getDiamantExportState() {
      return diamantExportState;
   }

   public DocumentLink getInvoice() {
      return invoice;
   }

   public void setInvoice( DocumentLink invoice ) {
      this.invoice = invoice;
   }

   public DocumentLink getInvoiceLine() {
      return invoiceLine;
   }

   public void setInvoiceLine( DocumentLink invoiceLine ) {
      this.invoiceLine = invoiceLine;
   }

   public boolean getBilled() {
      return billed;
   }

   public void setBilled( boolean billed ) {
      this.billed = billed;
   }

   public boolean getToBeBilled() {
      // Unset reads as false; createTimeBit writes the field only once it was set.
      return toBeBilled != null && toBeBilled.booleanValue();
   }

   public void setToBeBilled( boolean toBeBilled ) {
      this.toBeBilled = Boolean.valueOf( toBeBilled );
   }

   public void setITSMRecord( Value itsmRecord ) {
      this.itsmRecord = itsmRecord;
   }

   public void setConfirmationLine( DocumentLink confirmationLine ) {
      this.confirmationLine = confirmationLine;
   }

   /**
    * The booked value of that field of the day list row (and the "TimeBit"): "Note",
    * "InternalNote", "Location", "Customer", "Occupation", "Contract", "CostUnit" or "Ticket"; a
    * null value of the field's type where none is booked.
    */
   public Value get( String field ) {
      Object value = null;
      if( field.equals( "Note" ) ) {
         value = note;
      }
      else if( field.equals( "InternalNote" ) ) {
         value = internalNote;
      }
      else if( field.equals( "Location" ) ) {
         value = location;
      }
      else if( field.equals( "Customer" ) ) {
         value = customer;
      }
      else if( field.equals( "Occupation" ) ) {
         value = occupation;
      }
      else if( field.equals( "Contract" ) ) {
         value = contract;
      }
      else if( field.equals( "CostUnit" ) ) {
         value = costUnit;
      }
      else if( field.equals( "Ticket" ) ) {
         value = ticket;
      }
      else {
         // Any other field throws, even one the "TimeBit" holds, such as "TravelType".
         throw new IllegalArgumentException( "No booked field " + field );
      }
      if( value instanceof DocumentLink ) {
         return new Value( (DocumentLink) value );
      }
      // An unset link field and an unset text field give null values of different types.
      boolean link = !field.equals( "Note" ) && !field.equals( "InternalNote" ) && !field.equals( "Location" );
      return value == null ? new Value( link ? (byte) 8 : (byte) 0 ) : new Value( (String) value );
   }

   // - Time bits ---------------------------------------------------------------------------------

   /**
    * A new, unsaved "TimeBit" document for the period on the job: date, start and end ("HHMM";
    * none for an hours-only period), time in hours and every value booked on the period.
    */
   public Document createTimeBit( Application application, DocumentLink jobLink ) {
      Document timeBit = application.createDocument( DocumentType.TIME_BIT );
      // The date is the day at midnight; the times go into "Start" and "End".
      timeBit.setValue( "Date", new Value( new DateTime( day ) ) );
      if( !isHoursOnly() ) {
         // A period past midnight writes its end's time of day: 22:00 - 06:00 gives "2200" and
         // "0600".
         timeBit.setValue( "Start", new Value( hhmm( getStart() ) ) );
         timeBit.setValue( "End", new Value( hhmm( getEnd() ) ) );
      }
      // The hours are written for hours-only and timed periods alike.
      timeBit.setValue( "Time", new Value( getHours() ) );
      timeBit.setValue( "Job", new Value( jobLink ) );
      set( timeBit, "Note", note );
      set( timeBit, "InternalNote", internalNote );
      set( timeBit, "Customer", customer );
      set( timeBit, "Occupation", occupation );
      set( timeBit, "Location", location );
      set( timeBit, "Contract", contract );
      set( timeBit, "CostUnit", costUnit );
      set( timeBit, "Ticket", ticket );
      set( timeBit, "NetworkSection", networkSection );
      set( timeBit, "TravelType", travelType );
      set( timeBit, "TravelResource", travelResource );
      set( timeBit, "Clearance", clearance );
      set( timeBit, "Kilometers", kilometers );
      set( timeBit, "PlanPercent", planPercent );
      set( timeBit, "DiamantExportState", diamantExportState );
      set( timeBit, "AssessableTime", assessableTime );
      set( timeBit, "NormalizedTime", normalizedTime );
      set( timeBit, "IndustrialTime", getIndustrialHours() );
      set( timeBit, "InvoiceHeader", invoice );
      set( timeBit, "InvoiceLine", invoiceLine );
      set( timeBit, "ToBeBilled", toBeBilled );
      set( timeBit, "ITSMRecord", itsmRecord );
      set( timeBit, "ConfirmationLine", confirmationLine );
      // These three are always written, even when false.
      timeBit.setValue( "Billed", new Value( billed ) );
      timeBit.setValue( "Checked", new Value( checked ) );
      timeBit.setValue( "Running", new Value( open ) );
      return timeBit;
   }

   private static void set( Document document, String field, Object value ) {
      if( value instanceof Value ) {
         // Null Values and nulls leave the field unset rather than writing an empty value.
         if( !( (Value) value ).isNull() ) {
            document.setValue( field, (Value) value );
         }
      }
      else if( value != null ) {
         document.setValue( field, value );
      }
   }

   private static String hhmm( DateTime time ) {
      // Seconds are dropped: 08:05:59 gives "0805".
      return String.format( "%02d%02d", time.get( Calendar.HOUR_OF_DAY ), time.get( Calendar.MINUTE ) );
   }

   /**
    * "HH:mm-HH:mm name" or "h name" for an hours-only period.
    */
   public String toString() {
      // For example, "7.5h name"; a null name prints "null".
      return ( isHoursOnly() ? hours + "h" : super.toString() ) + " " + name;
   }

}
