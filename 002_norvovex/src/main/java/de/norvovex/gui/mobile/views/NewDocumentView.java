/*
 * Builds the menu for creating a new document. Each item maps an icon, a localized caption and a
 * command of the form "document-new-<type>". The items are grouped and stored under "menus" in
 * contextMap for the "menu" template. Group keys are "_" plus a counter that advances only when a
 * group is added, so keys stay contiguous from "_0". With at most three groups, the TreeMap
 * returns them in insertion order.
 */
package de.norvovex.gui.mobile.views;

import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.gui.mobile.MServletApplication;
import de.norvovex.gui.mobile.MView;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class NewDocumentView extends MView {



  public NewDocumentView( MServletApplication application ) {
    super( application );
  }

  @Override
  protected void init() {

    setTemplate( "menu" );
    setCaption( new LocalizedString( "ACL", "Create new document" ).toString( application ) );
    setName( "newdocument" );

  }

  @Override
  protected boolean fetchContext() {

    Map<String, List<Map<String, Object>>> menus = new TreeMap<String, List<Map<String,Object>>>();

    // Without the Appointments module the CRM group becomes "_0", and Travel, if present, becomes
    // "_1".
    int i = 0;

    //Tasks
    if ( application.hasModule( "Appointments" ) ) {

      List<Map<String,Object>> appointmentGroup = new Vector<Map<String,Object>>();

      // Items are TreeMaps, so iterating one yields caption, cmd and icon in that order.
      Map<String,Object> timeEntryItem = new TreeMap<String, Object>();
      timeEntryItem.put( "icon", "images/calendar_b1_blue_22.gif" );
      timeEntryItem.put( "caption", application.name( "TimeEntry" ) );
      timeEntryItem.put( "cmd", "document-new-TimeEntry" );

      appointmentGroup.add( timeEntryItem );


      Map<String,Object> actionItem = new TreeMap<String, Object>();
      actionItem.put( "icon", "images/phone_i1_16.gif" );
      actionItem.put( "caption", application.name( "Action" ) );
      actionItem.put( "cmd", "document-new-Action" );

      appointmentGroup.add( actionItem );

      menus.put( "_" + i++, appointmentGroup );

    }


    // CRM
    List<Map<String,Object>> documentGroup = new Vector<Map<String,Object>>();

    Map<String,Object> customerItem = new TreeMap<String, Object>();
    customerItem.put( "icon", "images/handshake_b1_lightgray_22.gif" );
    customerItem.put( "caption", application.name( "Customer" ) );
    customerItem.put( "cmd", "document-new-Customer" );

    documentGroup.add( customerItem );

    Map<String,Object> contactItem = new TreeMap<String, Object>();
    contactItem.put( "icon", "images/person_red_b1_lightgray_22.gif" );
    contactItem.put( "caption", application.name( "Contact" ) );
    contactItem.put( "cmd", "document-new-Contact" );

    documentGroup.add( contactItem );

    Map<String,Object> salesPipelineItem = new TreeMap<String, Object>();
    salesPipelineItem.put( "icon", "images/handshake_b1_lightgray_22.gif" );
    salesPipelineItem.put( "caption", application.name( "SalesPipeline" ) );
    salesPipelineItem.put( "cmd", "document-new-SalesPipeline" );

    documentGroup.add( salesPipelineItem );

    menus.put( "_" + i++, documentGroup );



    // Travel
    if ( application.hasTemplate( "Travel" ) ) {

      List<Map<String,Object>> travelGroup = new Vector<Map<String,Object>>();

      Map<String,Object> travelItem = new TreeMap<String, Object>();
      travelItem.put( "icon", "images/travel_b1_lightgray_22.gif" );
      travelItem.put( "caption", application.name( "Travel" ) );
      travelItem.put( "cmd", "document-new-Travel" );

      travelGroup.add( travelItem );


      menus.put( "_" + i++, travelGroup );

    }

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
   * Nothing is written back, because fetchContext reads no request input and only checks modules
   * and templates.
   */
  @Override
  protected void storeValues() {

  }

}
