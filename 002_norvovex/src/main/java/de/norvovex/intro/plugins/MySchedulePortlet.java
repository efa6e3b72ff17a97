/*
 * List portlet that collects the current user's dated items from now through the next seven days.
 * The items are actions, time entries, non-present working times, open milestones and holidays at
 * the user's branch. Each query result goes into a TreeMap keyed by SortKey, which is date plus
 * document type, so items sharing a key are grouped. The map is then flattened into the cached
 * list in key order. The cache is built on first access and rebuilt on each reloadPortlet call.
 */
package de.norvovex.intro.plugins;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.portal.PortalView;
import com.cyteto.v20.gui.portal.PortletConfig;
import com.cyteto.v20.intro.my.impl.ListPortlet;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.calendar.Holiday;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.projectile.Projectile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class MySchedulePortlet extends ListPortlet {

  private ValueList listData;


  public MySchedulePortlet( Application application, PortalView portalView, PortletConfig portletConfig ) {

    super( application, portalView, portletConfig );

  }


  @Override
  protected ValueList getListData() {

    // Built lazily. Later calls return the same list until reloadPortlet runs.
    if ( listData == null ) { reloadPortlet(); }

    return listData;

  }


  @Override
  public void reloadPortlet()
  {
    Projectile projectile = application.getComponentOfType( Projectile.class );
    Document employee = projectile.getUser();
    // today is the lower bound of every query, and also the first day checked for holidays.
    DateTime today = application.now();
    today.setMidnight( false );

    // The upper bound is a separate now() value set with setMidnight(true) and moved forward seven
    // days. Every query uses <= on it, so the bound is inclusive.
    DateTime sevenDays = application.now();
    sevenDays.setMidnight( true );
    sevenDays.add( Calendar.DATE, 7 );

    // Use time-sorted map
    SortedMap<SortKey, List<DocumentLink>> sortDateMap = new TreeMap<>();

    // Actions
    Query query = Query.create( false, "Action" );
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() )));
    query.add( Query.exp( "Date", ">=", new Value( today )));
    query.add( Query.exp( "Date", "<=", new Value( sevenDays )));
    // Documents sharing the same date and type are appended to one list under a single key.
    for( Document actionDocument : application.perform( query, "Default" )) {

      addEntry( sortDateMap, new SortKey( actionDocument ), new DocumentLink( actionDocument ));

    }

    // Time-Entries
    query = Query.create( false, "TimeEntry" );
    query.add( Query.exp( "Date", ">=", new Value( today )));
    query.add( Query.exp( "Date", "<=", new Value( sevenDays )));
    // Time entries are matched when their Users field contains the employee, not through an
    // Employee field.
    query.add( Query.exp( "Users", "contains", new Value( employee.createDocumentLink())));
    for( Document timeEntryDocument : application.perform( query, "Default" ))
    {
      addEntry( sortDateMap, new SortKey( timeEntryDocument ), new DocumentLink( timeEntryDocument ));
    }

    // Presences
    query = Query.create( false, "WorkingTime" );
    query.add( Query.exp( "Date", ">=", new Value( today )));
    query.add( Query.exp( "Date", "<=", new Value( sevenDays )));
    // Only working times that are neither PRESENT nor PRESENT_PLANNED are kept. Both conditions
    // are added to the same query, so entries of either kind are excluded.
    query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT.toString())));
    query.add( Query.exp( "Presence", "!=", new Value( WorkingTimeType.PRESENT_PLANNED.toString())));
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink())));
    for( Document presenceDocument : application.perform( query, "Default" )) {

      addEntry( sortDateMap, new SortKey( presenceDocument ), new DocumentLink( presenceDocument ));

    }

    // Milestones
    query = Query.create( false, "Milestone" );
    query.add( Query.exp( "Date", ">=", new Value( today )));
    query.add( Query.exp( "Date", "<=", new Value( sevenDays )));
    query.add( Query.exp( "Employee", "=", new Value( employee.createDocumentLink() )));
    // Only milestones that are not closed are listed.
    query.add( Query.exp( "MilestoneClosed", "=", new Value( false )));
    for( Document presenceDocument : application.perform( query, "Default" )) {

      addEntry( sortDateMap, new SortKey( presenceDocument ), new DocumentLink( presenceDocument ));

    }


    // Holidays/Holyday
    String filiale = employee.stringValue( "Filiale" );
    Iterator<Date> i =
        DateUtils.iterator( today.getTime(), sevenDays.getTime() );

    while( i.hasNext() ) {

      // A PureDate is built from each day in the range from today to sevenDays, and a holiday is
      // looked up for that day.
      Holiday holiday = projectile.getHoliday( filiale, new PureDate( i.next()));

      if( holiday != null ) {

        Iterator<Date> d = holiday.getAllDates();

        while( d.hasNext() ) {

          // put is used here rather than addEntry. A multi-day holiday found on several days then
          // replaces its own singleton entry instead of adding the link again. Each date of the
          // holiday gets its own key.
          sortDateMap.put( new SortKey( new DateTime( d.next()), "Holyday" ), Collections.singletonList( holiday.createLink()));

        }

      }

    }


    // Copy sorted schedule-entries to valueList
    listData = new ValueListImpl();

    // TreeMap iteration yields the entries in ascending key order, so the list is ordered by date
    // and then by type name.
    for( List<DocumentLink> links : sortDateMap.values()) {

      for( DocumentLink link : links ) {

        listData.add( new Value( link ) );

      }

    }

  }


  /**
   * Orders keys by their two parts: date first, then type name.
   */
  private class SortKey extends SimpleCompoundComparable {


    public SortKey( DateTime date, String type ) {

      super( date, type );

    }


    public SortKey( Document document ) {

      // Picks the date field that suits the document's type, through getDate.
      this( getDate( document ), document.getType() );

    }


  }


  /**
   * Creates the list for a new key on first use, then appends, so links with equal keys keep their
   * insertion order.
   */
  private static void addEntry( SortedMap<SortKey, List<DocumentLink>> map, SortKey key, DocumentLink link ) {

    List<DocumentLink> links = map.get( key );

    if ( links == null ) {

      links = new ArrayList<>();
      map.put( key, links );

    }

    links.add( link );

  }


  private static DateTime getDate( Document document ) {

    // "Holyday" documents keep their date in DateBegin. Every other type uses Date.
    if ( document.getType().equals( "Holyday" ) ) {

      return document.dateTimeValue("DateBegin");

    } else {

      return document.dateTimeValue( "Date" );

    }


  }


  @Override
  public String getTitle() {

    // The title comes from the application's caption lookup under the "Intro" group.
    return application.getCaption( "Intro", "My schedule" );

  }


  @Override
  public String getExtraConfig() {

    // Null: this portlet offers no extra configuration.
    return null;

  }


}
