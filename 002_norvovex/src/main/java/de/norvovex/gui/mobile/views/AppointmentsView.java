/*
 * Builds a mobile menu of the user's calendar entries for the next few days, grouped by day.
 * fetchContext computes the time window from the days value, clears the day map and loads entries
 * through TeamCalendarData. Each entry goes to addEntry, which splits multi-day entries into
 * per-day pieces and files them under a date-and-weekday label. sortByDate then puts the day map
 * in calendar order and publishes it to the template, together with a toolbar for changing the
 * number of days. The start and end fields are shared state, so calculateTimes must run before
 * entries are fetched or sorted.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.time.Time;

import de.norvovex.calendar.TeamCalendar2Config;
import de.norvovex.calendar.TeamCalendarData;
import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;
import de.norvovex.gui.mobile.MobileGuiUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Appointments view.
 */
public class AppointmentsView extends MView {

  
  private TeamCalendarData data = null;
  private DateTime start = new DateTime();
  private DateTime end = new DateTime();
  /**
   * Keyed by day label, then by a time label plus counter; the outer TreeMap orders by string, so
   * sortByDate re-sorts it by calendar date.
   */
  private Map<String, Map<String, Map<String, Object>>> menus = new TreeMap<String, Map<String,Map<String,Object>>>();
  /**
   * Appended to every item key so entries with the same time label never overwrite each other; it
   * is not reset between fetches.
   */
  private int entryCount = 0;
  
  
  public AppointmentsView( MServletApplication application ) {
    super( application );
  }
  
  
  @Override
  protected void init() {
    
    setTemplate( "menu" );
    setCaption( application.name( "TimeEntries" ) );
    setName( "appointments" );

  }

  
  @Override
  protected boolean fetchContext() {
 
    contextMap.put( "tbar", dummyTbar() );

    calculateTimes();
    // Cleared before fetching so a repeated fetch does not keep items from the previous window.
    menus.clear();
    fetchEntries();
    contextMap.put( "menus", sortByDate( menus ) );

    return true;
    
  }
  
  
  private Map<String, ?> sortByDate( Map<String, ?> map ) {
   
    Map<String, Object> sorted = new LinkedHashMap<String, Object>();
    // Walks the window day by day and rebuilds each day label exactly as addEntry does;
    // Date.getDay is 0 for Sunday, so adding 1 matches the Calendar.DAY_OF_WEEK value used there.
    // Days without entries are skipped.
    for( Date current : DateUtils.dates( start.getTime(), end.getTime() ) ){
      String day = new DateTime( current ).getDateString()
            + ", " + new LocalizedString( "Value.Weekday", "" + ( current.getDay() + 1 ) ).toString( application );
      Object value = map.get( day );
      if( value != null ) sorted.put( day, value );
    }
    
    return sorted;
    
  }
  
  
  private void calculateTimes() {
    
    start = application.getLocalTime().now();
    end = application.getLocalTime().now();
    String days = get( "days", true, "14", true );
    // A non-numeric days value makes new Integer throw NumberFormatException.
    end.add( Calendar.DAY_OF_MONTH, new Integer( days ) );
    setValue( "days", days );
    // Widens the window to whole days: with days 14 it runs from the start of today to the end of
    // the day fourteen days ahead.
    start.setTime( Time.MIN_TIME );
    end.setTime( Time.MAX_TIME );
    
  }
  
  
  private TeamCalendarData getData() {
    
    // Created on first use and reused for later fetches of this view.
    if( data == null ) {
      data = new TeamCalendarData( application ); 
    }
    return data;
    
  }
  
  
  public static int getCount( MServletApplication application ) {
    
    return TeamCalendarData.getCount( application, application.getUserDocument() );
  }

  
  private void fetchEntries() {
    
    for( TeamCalendarData.Entry entry : getData().get( application.getUserLink(), start, end ) ) {
    
      final DateTime start = entry.getStart();
      final DateTime end = entry.getEnd();
      final String caption = entry.getCaption();
      final String cmd = "document-" + entry.getLink().toString();
      final String icon = TeamCalendar2Config.getIcon( entry.getConfig() );
      addEntry( start, end, caption, cmd, icon );
    }
    
  }

  
  /**
   * Adds an entry, split into one entry per day if it spans several days.
   */
  private void addEntry( DateTime start, DateTime end, String caption, String cmd, 
      String icon ) {
    
    // Encoded once here, before any splitting, because the six-argument overload prefixes time
    // text without encoding.
    caption = MobileGuiUtils.encode( caption );
    if( start.dateOnly().compare( end.dateOnly() ) == -1 ) {
      // entry spans several days. Iterate through the days and create several entries
      DateTime current = start.dateOnly();
      // Example: Mon 22:00 to Wed 02:00 gives Mon 22:00 to day end, all of Tue, and Wed from day
      // start to 02:00. If the entry ends exactly at Wed 00:00, Wed's midnight is not earlier than
      // the end, so no empty Wed piece is made.
      while( ( current.dateOnly().getTimeMillis() < end.getTimeMillis() ) ) {
        DateTime currentEnd = new DateTime( current );
        if( !( start.dateOnly().compare( current.dateOnly() ) == 0 ) ) {
          current.setTime( Time.MIN_TIME );
        } else {
          current.setTime( start.getTimeOnly() );
        }
        if( !( end.dateOnly().compare( current.dateOnly() ) == 0 ) ) {
          currentEnd.setTime( Time.MAX_TIME );
        } else {
          currentEnd.setTime( end.getTimeOnly() );
        }
        addEntry( current, currentEnd, caption, cmd, icon, true );
        current.add( Calendar.DAY_OF_YEAR, 1 );
      }
    } else {
      addEntry( start, end, caption, cmd, icon, false );
    }
    
  }
  
  
  /**
   * @param showZeroTimes determines if time is shown when it is exactly 00:00.
   */
  private void addEntry( DateTime start, DateTime end, String caption, String cmd, 
      String icon, boolean showZeroTimes ) {

    // Pieces outside the window are dropped, so a multi-day entry that began before today still
    // shows its remaining days.
    if( start.getTimeMillis() < this.start.getTimeMillis() ) return;
    if( start.getTimeMillis() > this.end.getTimeMillis() ) return;
    
    String day = start.getDateString()
         + ", " + new LocalizedString( "Value.Weekday", "" + ( start.get( Calendar.DAY_OF_WEEK ) ) )
                  .toString( application );
    String startTime = J.onEmpty( start.getManualDateTimeString( false, true, false ), "00:00" );
    String endTime = J.onEmpty( end.getManualDateTimeString( false, true, false ), "00:00" );

    Map<String, Map<String, Object>> dayMap = menus.get( day );
    if( dayMap == null ) {
      dayMap = new TreeMap<String, Map<String, Object>>();
      menus.put( day, dayMap );
    }
    
    // The start time is shown only if it differs from the end, and a 00:00 time is hidden unless
    // showZeroTimes is set. Example: 09:00 to 10:00 gives 09:00-10:00, while 00:00 to 10:00 gives
    // just 10:00.
    String time = "";
    if( showZeroTimes || !"00:00".equals( startTime ) ) {
      if( !startTime.equals( endTime ) ) {
        time = startTime;
      }
    }
    if( showZeroTimes || !"00:00".equals( endTime ) ) {
      time = ( J.isEmpty( time ) ? "" : time + "-" ) + endTime;
    }
    // When no time is shown, the caption stays bare and the key uses 00:00-00:00, which sorts
    // before clock times in the day's TreeMap.
    if( J.isEmpty( time ) ) {
      time = "00:00-00:00";
    } else {
      caption = time + " " + caption;
    }
    Map<String, Object> item = new HashMap<String, Object>();
    item.put( "caption", caption );
    item.put( "cmd", cmd );
    item.put( "icon", icon );
    dayMap.put( time + "_" + entryCount++, item );
    
  }
  
  
  @Override
  protected boolean beforeClose() {
    return true;
  }

  
  @Override
  protected boolean beforeSave() {
    return false;
  }

  
  @Override
  protected void storeValues() {
    
    storeValues( new String[] { "days" } );
    
  }
  

  /**
   * Builds one center group: a Next label, a narrow number field bound to days, a Days label, and
   * a setdays image whose parameter is the context's arrowUrl.
   */
  private Map<String, List> dummyTbar() {
    
    Map<String, List> tbar = new HashMap<String, List>();
    List<Map> group = new Vector<Map>();
    Map<String, Object> item = new HashMap<String, Object>();
    item.put( "type", "text" );
    item.put( "value", new LocalizedString( "System", "Next" ).toString( application ) );
    group.add( item );
    Map<String, Object> item1 = new HashMap<String, Object>();
    item1.put( "type", "number" );
    item1.put( "name", "days" );
    item1.put( "cssClass", "narrow" );
    group.add( item1 );
    Map<String, Object> item2 = new HashMap<String, Object>();
    item2.put( "type", "text" );
    item2.put( "value", application.name( "Days" ) );
    group.add( item2 );
    Map<String, Object> item3 = new HashMap<String, Object>();
    item3.put( "type", "image" );
    item3.put( "name", "setdays" );
    item3.put( "param", contextMap.get( "arrowUrl" ) );
    group.add( item3 );
    tbar.put( "center", group );
    
    return tbar;
    
  }
  
  
}
