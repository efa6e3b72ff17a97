/*
 * Dispatches chart commands from a view. Each action command is matched in a fixed if/else chain,
 * and the view document's Start and End fields are checked by that chart's rules. Only a document
 * that passes reaches the inherited doChart under the name "CapacityChart"; invalid input ends the
 * handler after a dialog or error, so nothing is drawn. The init and toolbar commands instead
 * narrow the activity choices offered for the periodic chart. Some utilization branches swap the
 * event's command and the document's ChartAction field to a more specific variant before charting,
 * then set ChartAction back so the document keeps the command the user picked.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * View action listener for the capacity and utilization charts.
 *
 */
public class ActionListener_CapacityChart extends ActionListener_ChartBase {

  /**
   * Performs the action-specific event handling: validates the chart input of
   * the view's document and then renders the requested chart.
   * 
   * @param e
   *          the event; its action command names the chart to perform
   */
  @Override
  public void actionPerformed( ActionEvent e ) throws Exception {
    // The base handling runs first for every command, including the init and toolbar ones that
    // return early below.
    super.actionPerformed( e );
    // The source of every event handled here must be a View, since the cast throws a
    // ClassCastException otherwise.
    View view = ( View ) e.getSource();
    Application application = view.getApplication();
    // OnInit and AfterToolbarAction only prepare the document; they return without validating
    // dates or drawing a chart.
    if (e.getActionCommand().equals("OnInit") || e.getActionCommand().equals("AfterToolbarAction")) {
      // for the periodic capacity chart, offer only activities that are neither closed nor archived
      Document document = view.getDocument();
      // Only documents with a RelevantProjectActivities field get the filtered list; for any
      // ChartAction other than PerformPeriodicCapacityChart, the field's Collection property is
      // left as it was.
      if (document.hasValue("RelevantProjectActivities")) {
        ValueList activities = application.getCollectionManager().getCollection( "Activity" );
        ValueList activitiesNew = new ValueListImpl(application);
        // Starting from an empty string keeps a null ChartAction from matching the periodic chart
        // below.
        String action = "";
        if(!document.getValue("ChartAction").isNull()){
          action = document.stringValue("ChartAction");
        }
        if (action.equals("PerformPeriodicCapacityChart")) {
          for (int i = 0; i < activities.size(); i++) {
            Value entry = activities.get(i);
            // Entries that are null, hold no value, start with "Closed" or equal exactly
            // "Archived" are dropped; for example "Closed" and "ClosedLate" go, while "Open" and
            // "Archived2" stay.
            if (entry != null && !entry.isNull() && !entry.stringValue().startsWith("Closed") && !entry.stringValue().equals("Archived") ) { 
              activitiesNew.add(entry);   
            }
          }        
          // The filtered list is registered under its own collection name, so the Activity
          // collection is not modified here, and the field is then pointed at that name.
          application.getCollectionManager().setCollection("ActivityNew", activitiesNew);
          document.setProperty("RelevantProjectActivities", "Collection", new Value("ActivityNew"));
        }
      }
      return;
    }
    if ( e.getActionCommand().equals( "PerformCapacityChart" ) ) {
      Document document = view.getDocument();
      String message = application.getCaption("Chart", "Start day must be present day or future, End day must be future, End > Start");
      // Rejected when either date is missing, when Start lies before today's date (now wrapped as
      // a TYPE_DATE value), or when Start is after End; Start equal to End passes.
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()
          || document.dateTimeValue("Start").compare(new Value(application.now(), Value.TYPE_DATE).dateValue()) == -1
          || document.dateTimeValue("Start").compare(document.dateTimeValue("End")) == 1) {
        view.showDialog(new ViewDialog((byte) 1, message, (String) null));
        return;
      }
      doChart( "CapacityChart", e );
    } 
    else if ( e.getActionCommand().equals( "PerformProducingChart" ) ) {
      Document document = view.getDocument();
      String message = application.getCaption("Chart", "Producing_EndFieldMustBeFuture");
      // A missing or past Start is moved to the current time instead of being reported, so in this
      // branch only End can stop the chart.
      if (document.getValue("Start").isNull() || (document.dateTimeValue("Start").compare(application.getLocalTime().now()) < 0)) {
        document.setValue("Start", application.now());
      }
      
      DateTime actual = application.now();
      Value temp = document.getValue("End");
      DateTime end  = temp.dateTimeValue();
      // End must not be earlier than the current time; an End equal to now still passes, since
      // only a compare result of -1 is refused.
      if ((temp == null) || (temp.isNull())  ||(end.compare(actual) == -1))  {
        view.showDialog(new ViewDialog((byte) 1, message, (String) null));
        return;  
      }
      doChart( "CapacityChart", e );     
    } else if ( e.getActionCommand().equals( "PerformProducingChartWithTimes" ) ) {
      Document document = view.getDocument();
      String message = application.getCaption("Chart", "Producing_EndFieldMustBeFuture");
      // Same Start correction and End rule as the producing chart; only the command handed on to
      // doChart differs.
      if (document.getValue("Start").isNull() || (document.dateTimeValue("Start").compare(application.getLocalTime().now()) < 0)) {
        document.setValue("Start", application.now());
      }
      DateTime actual = application.now();
      Value temp = document.getValue("End");
      DateTime end  = temp.dateTimeValue();
      if ((temp == null) || (temp.isNull())  || (end.compare(actual) == -1) )  {
        view.showDialog(new ViewDialog((byte) 1, message, (String) null));
        return;  
      }
      doChart( "CapacityChart", e );
    } 
    else if ( e.getActionCommand().equals( "PerformCalendarOverviewChart" ) ) {
      Document document = view.getDocument();
      String message = application.getCaption("Chart", "Start and End must be set");
      // Both dates are required; a missing one gives the first dialog before any ordering check
      // runs.
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()) {
        view.showDialog(new ViewDialog((byte) 1, message, (String) null));
        return;
      }
      message = application.getCaption("Error", "Dates of start and end in wrong order");
      DateTime start = null;
      DateTime end = null;
      if (document.getValue("Start") != null && !document.getValue("Start").isNull()) {
        start = document.dateValue("Start");
      }
      if (document.getValue("End") != null && !document.getValue("End").isNull()) {
        end = document.dateValue("End");
      }
      // Only a Start strictly after End is refused, so a single-day range passes; both sides are
      // read through dateValue here.
      if (start != null && end != null && start.compare(end) > 0) {
        view.showDialog(new ViewDialog((byte) 2, message, (String) null));
        return;
      }
      doChart( "CapacityChart", e );
    }
    else if ( e.getActionCommand().equals( "PerformCalendarOverviewChart_CombinedAbsences" ) ) {
      Document document = view.getDocument();
      String message = application.getCaption("Chart", "Start and End must be set");
      // Same presence and ordering rules as the calendar overview chart above.
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()) {
        view.showDialog(new ViewDialog((byte) 1, message, (String) null));
        return;
      }
      message = application.getCaption("Error", "Dates of start and end in wrong order");
      DateTime start = null;
      DateTime end = null;
      if (document.getValue("Start") != null && !document.getValue("Start").isNull()) {
        start = document.dateValue("Start");
      }
      if (document.getValue("End") != null && !document.getValue("End").isNull()) {
         end = document.dateValue("End");
      }
      if (start != null && end != null && start.compare(end) > 0) {
        view.showDialog(new ViewDialog((byte) 2, message, (String) null));
        return;
      }
      doChart( "CapacityChart", e );
    }
    else if ( e.getActionCommand().equals( "PerformDetailedCapacityChart" ) ) {
      Document document = view.getDocument();
      // Start is not tied to today here: a past range such as Start one month ago and End
      // yesterday is accepted; only missing dates or Start after End stop the chart.
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()
          || document.dateTimeValue("Start").compare(document.dateTimeValue("End")) == 1) {
        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Chart", "Start and End must be set and End > Start"), (String) null));
        return;
      }
      doChart( "CapacityChart", e );
    } else if ( e.getActionCommand().equals( "PerformDetailedCapacityChart_Project" ) ) {
      Document document = view.getDocument();
      String message = application.getCaption("Chart", "Start day must be present day or future, End day must be future, End > Start");
      // The project and employee variants add the not-before-today rule used by the plain capacity
      // chart.
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()
          || document.dateTimeValue("Start").compare(new Value(application.now(), Value.TYPE_DATE).dateValue()) == -1
          || document.dateTimeValue("Start").compare(document.dateTimeValue("End")) == 1) {
        view.showDialog(new ViewDialog((byte) 1, message, (String) null));
        return;
      }
      doChart( "CapacityChart", e );
    } else if ( e.getActionCommand().equals( "PerformDetailedCapacityChart_Employee" ) ) {
      Document document = view.getDocument();
      String message = application.getCaption("Chart", "Start day must be present day or future, End day must be future, End > Start");
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()
          || document.dateTimeValue("Start").compare(new Value(application.now(), Value.TYPE_DATE).dateValue()) == -1
          || document.dateTimeValue("Start").compare(document.dateTimeValue("End")) == 1) {
        view.showDialog(new ViewDialog((byte) 1, message, (String) null));
        return;
      }
      doChart( "CapacityChart", e );
    } else if ( e.getActionCommand().equals( "PerformUtilizationChart" ) || e.getActionCommand().equals( "PerformProjectUtilizationChart" ) || e.getActionCommand().equals( "PerformEmployeeUtilizationChart" ) ) {
      String viewAction = e.getActionCommand();
      Document document = view.getDocument();
      // A missing Start is filled with the current time before checkDatesSet runs; when that check
      // returns false, the handler stops without charting.
      if(document.getValue("Start").isNull()){
        document.setValue("Start",application.now());          
      }
      if (!checkDatesSet(application, document, view, true)) {
        return;
      }
      try {
      // The rewrites below run in order on the current command: with ProjectUtilization and
      // UseValueBasedFormats both true, PerformUtilizationChart first becomes
      // PerformProjectUtilizationChart, fails the next test, and then becomes
      // PerformProjectUtilizationValueBasedChart.
      if ( e.getActionCommand().equals( "PerformUtilizationChart" ) && document.hasValue("ProjectUtilization") ){
        boolean projectUtilization = document.booleanValue("ProjectUtilization");
        if (projectUtilization){
          String action = "PerformProjectUtilizationChart";
          // A new event with the same source and id carries the substituted command to doChart,
          // and ChartAction is set to match it.
          e = new ActionEvent(view, e.getID(), action);
          document.setValue("ChartAction","PerformProjectUtilizationChart" );
        }
      }
      if ( e.getActionCommand().equals( "PerformUtilizationChart" ) && document.hasValue("UseValueBasedFormats") ){
        boolean useValueBasedFormats = document.booleanValue("UseValueBasedFormats");
        if (useValueBasedFormats){
          String action = "PerformUtilizationValueBasedChart";
          e = new ActionEvent(view, e.getID(), action);
          document.setValue("ChartAction","PerformUtilizationValueBasedChart" );
        }
      }
      if ( e.getActionCommand().equals( "PerformProjectUtilizationChart" ) && document.hasValue("UseValueBasedFormats") ){
        boolean useValueBasedFormats = document.booleanValue("UseValueBasedFormats");
        if (useValueBasedFormats){
          String action = "PerformProjectUtilizationValueBasedChart";
          e = new ActionEvent(view, e.getID(), action);
          document.setValue("ChartAction","PerformProjectUtilizationValueBasedChart" );
        }
      }
      doChart( "CapacityChart", e );
      // restore the chart action chosen in the view
      if(viewAction.equals("PerformUtilizationChart")){
        document.setValue("ChartAction","PerformUtilizationChart" );
      }else if(viewAction.equals("PerformProjectUtilizationChart")){
        document.setValue("ChartAction","PerformProjectUtilizationChart" );
      }
      }
      catch (Exception ex) {
        // Failures in this branch are logged rather than thrown on, and on this path only
        // PerformUtilizationChart has its ChartAction restored.
        application.log( ex );  
        if(viewAction.equals("PerformUtilizationChart")){
          document.setValue("ChartAction","PerformUtilizationChart" );
        }
      }
    } else if ( e.getActionCommand().equals( "PerformPeriodicCapacityChart" ) ) {
      Document document = view.getDocument();
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()
          || document.dateTimeValue("Start").compare(document.dateTimeValue("End")) == 1) {
        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Chart", "Start and End must be set and End > Start"), (String) null));
        return;
      }
      // The periodic chart uses the same date rule as the detailed chart; its activity filtering
      // happened earlier, during OnInit or AfterToolbarAction.
      doChart( "CapacityChart", e );
    } else if ( e.getActionCommand().equals( "PerformDetailedUtilizationChart" ) || e.getActionCommand().equals( "PerformReportDetailedUtilization" ) || e.getActionCommand().equals( "PerformReportDetailedCapacity" ) ) {
      Document document = view.getDocument();
      // Detailed utilization and both detailed reports share one check and render through the same
      // chart name.
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()
          || document.dateTimeValue("Start").compare(document.dateTimeValue("End")) == 1) {
        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Chart", "Start and End must be set and End > Start"), (String) null));
        return;
      }
      doChart( "CapacityChart", e );
    } else if ( e.getActionCommand().equals( "PerformUtilizationChartTrackingDetailed" ) || e.getActionCommand().equals( "PerformUtilizationChartTracking" ) || e.getActionCommand().equals( "PerformReportUtilizationDelta" ) || e.getActionCommand().equals( "PerformInfoCapacityChart" ) || e.getActionCommand().equals( "PerformUnitPeriodicCapacityChart" )  ) {
      Document document = view.getDocument();
      String viewAction = e.getActionCommand();
      // These five commands share the presence and Start-not-after-End rule; only
      // PerformInfoCapacityChart may be rewritten to its project variant below.
      if (document.getValue("End").isNull() || document.getValue("Start").isNull()
            || document.dateTimeValue("Start").compare(document.dateTimeValue("End")) == 1) {
        view.showDialog(new ViewDialog((byte) 1, application.getCaption("Chart", "Start and End must be set and End > Start"), (String) null));
        return;
      }
      try {
        // With ProjectUtilization set, the info chart is drawn as PerformInfoCapacityChartProject,
        // and ChartAction goes back to PerformInfoCapacityChart afterwards, even when doChart
        // throws.
        if ( e.getActionCommand().equals( "PerformInfoCapacityChart" ) && document.hasValue("ProjectUtilization")){
          boolean projectUtilization = document.booleanValue("ProjectUtilization");
          if (projectUtilization){
            String action = "PerformInfoCapacityChartProject";
            e = new ActionEvent(view, e.getID(), action);
            document.setValue("ChartAction","PerformInfoCapacityChartProject" );
          }
        }
        doChart( "CapacityChart", e );
        // restore the chart action chosen in the view
        if(viewAction.equals("PerformInfoCapacityChart")){
          document.setValue("ChartAction","PerformInfoCapacityChart" );
        }
      } catch (Exception ex) {
        application.log( ex );   
        if(viewAction.equals("PerformInfoCapacityChart")){
            document.setValue("ChartAction","PerformInfoCapacityChart" );
          }
      }
     
    } else if ( e.getActionCommand().equals( "PerformEmployeeUtilizationAndCapacityChart" ) || e.getActionCommand().equals( "PerformEmployeeUtilizationAndCapacityChartYear" ) ) {
      Document document = view.getDocument();
      // No Start default is applied here, unlike the utilization charts; whether to go on depends
      // only on checkDatesSet.
      if (!checkDatesSet(application, document, view, true)) {
        return;
      }
      try {
        doChart( "CapacityChart", e );
      } catch (Exception ex) {
        application.log( ex );   
      }
    } else if ( e.getActionCommand().equals( "PerformCostCenterUtilizationChart" ) ) {
      // The cost center chart goes straight to doChart with no date checks and no catch, so its
      // exceptions leave this method.
      doChart( "CapacityChart", e );
    } else if ( e.getActionCommand().equals( "PerformPeriodicTeamCapacity" ) || e.getActionCommand().equals( "PerformPeriodicTeamCapacityGrouped" ) ) {
      Document document = view.getDocument();
      if (!checkDatesSet(application, document, view, true)) {
        return;
      }
      // At least one Inputdata entry must link to a document of type Unit; the scan stops at the
      // first such entry, and an empty list leads straight to the error.
      ValueList inputData = document.collectionValue("Inputdata");
      boolean unitSelected = false;
      if (inputData.size() > 0) {
        Iterator iterator = inputData.iterator();
        while (iterator.hasNext()) {
          Value value = (Value) iterator
          .next();
          if ( value.documentLinkValue().getType().equals( "Unit" ) ) {
            unitSelected = true;
            break;
          }
        }
      }
      if (!unitSelected) {
        // This branch reports through showError instead of a ViewDialog, then returns before any
        // chart is drawn.
        view.showError(application.getCaption("Chart", "At least one unit must be selected"));
        return;
      }
      try {
        doChart( "CapacityChart", e );
      } catch (Exception ex) {
        application.log( ex );   
      }
    }
  }

}
