/*
 * Builds the start menu of the mobile interface: fetchContext assembles up to three groups of menu
 * items and stores them under "menus" in contextMap for the "menu" template. Each item is a map of
 * icon path, localized caption, an optional counter and the command it triggers. Which items
 * appear depends on the installed modules and on counts fetched from other views. Group keys are
 * "_" plus a running number, and with at most three groups the TreeMap returns them in the order
 * they were added; a tenth key "_10" would sort before "_2".
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class IntroView extends MView {

  Map<String, List<Map<String,Object>>> menus;


  public IntroView( MServletApplication application ) {
    super( application );
  }

  @Override
  protected void init() {

    setTemplate( "menu" );
    setCaption( application.name( "Intro" ) );
    setName( "intro" );

  }

  @Override
  protected boolean fetchContext() {

    Map<String, List<Map<String, Object>>> menus = new TreeMap<String, List<Map<String,Object>>>();

    // i numbers the groups, so the main menu gets "_0", tracking "_1" and new-document "_2".
    int i = 0;

    // MainMenu - Tasks
    List<Map<String,Object>> mainMenu = new Vector<Map<String,Object>>();
    // Time entries are offered only when the Appointments module is present, with
    // AppointmentsView's count as the item's counter.
    if ( application.hasModule( "Appointments" ) ) {

      Map<String,Object> item = new HashMap<String, Object>();
      item.put( "icon", "images/calendar_b1_blue_22.gif" );
      item.put( "caption", application.name( "TimeEntries" ) );
      item.put( "counter", AppointmentsView.getCount( application ) );
      item.put( "cmd", "appointments" );

      mainMenu.add( item );

    }

    Map<String,Object> item = new HashMap<String, Object>();
    int count = WorkflowsView.getCount( application );
    item.put( "icon", "images/ballot_b1_lightgray_22.gif" );
    item.put( "caption", application.name( "Ballots" ) );
    item.put( "counter", count );
    // The ballots item is always listed with its count, but it gets a command only when the count
    // is above zero, so with a count of 0 it is shown without anything to open.
    if ( count > 0 ) {

      item.put( "cmd", "workflows" );

    }

    mainMenu.add( item );

    if ( application.hasModule( "Report" ) ) {

      // Charts need both the Report module and at least one chart; otherwise no item is added at
      // all, unlike ballots.
      if ( ChartsView.getCount( application ) > 0 ) {

        Map<String,Object> chartItem = new HashMap<String, Object>();
        chartItem.put( "icon", "images/chart_b1_lightgray_22.gif" );
        chartItem.put( "caption", application.name( "Charts" ) );
        chartItem.put( "cmd", "charts" );

        mainMenu.add( chartItem );

      }

    }

    Map<String, Object> searchItem = new HashMap<String, Object>();
    searchItem.put( "icon", "images/find_b1_lightgray_22.gif" );
    searchItem.put( "caption", new LocalizedString( "Application", "Searching" ).toString( application ) );
    searchItem.put( "cmd", "search" );

    mainMenu.add( searchItem );

    // Ballots and search are always present and the other two are conditional, so the main menu
    // holds two to four items.
    menus.put( "_" + i++, mainMenu );


    // Tracking
    List<Map<String,Object>> trackingMenu = new Vector<Map<String,Object>>();

    Map<String,Object> timeTrackerItem = new HashMap<String, Object>();
    timeTrackerItem.put( "icon", "images/clock_b1_lightgray_22.gif" );
    timeTrackerItem.put( "caption", new LocalizedString( "Intro", "TimeTracker" ).toString( application ) );
    timeTrackerItem.put( "cmd", "timetracker" );

    trackingMenu.add( timeTrackerItem );

    Map<String,Object> absenceItem = new HashMap<String, Object>();
    absenceItem.put( "icon", "images/windmill_b1_lightgray_22.gif" );
    absenceItem.put( "caption", application.name( "Absence application" ) );
    absenceItem.put( "cmd", "absence" );

    trackingMenu.add( absenceItem );

    // The tracking group always holds exactly the time tracker and the absence item, with no
    // module checks.
    menus.put( "_" + i++, trackingMenu );


    // Create new
    List<Map<String,Object>> newDocumentMenu = new Vector<Map<String,Object>>();

    Map<String,Object> newDocumentItem = new HashMap<String, Object>();
    newDocumentItem.put( "icon", "images/new_i1_16.gif" );
    newDocumentItem.put( "caption", new LocalizedString( "ACL", "Create new document" ).toString( application ) );
    newDocumentItem.put( "cmd", "newdocument" );

    newDocumentMenu.add( newDocumentItem );

    menus.put( "_" + i++, newDocumentMenu );


    contextMap.put( "menus", menus );


    return true;


  }

  @Override
  protected boolean beforeClose() {
    return true;
  }

  @Override
  protected boolean beforeSave() {

    return false;

  }

  /**
   * Nothing is written back, because fetchContext builds the menus without reading any request
   * input.
   */
  @Override
  protected void storeValues() {

  }

}
