/*
 * Chart and report actions for a view whose document holds a Start/End range and an Inputdata list
 * of linked documents. Each handler, directly or through startUnitEffortChart, reads the view's
 * document and its application, runs the checks it needs, then calls the inherited doChart with
 * the chart name "AssessmentChart" and the triggering event. A BaseException from doChart is
 * passed to application.show rather than propagated. Most handlers rely only on the inherited
 * checkDatesSet, whose false result stops the action. Others add their own tests on the selection
 * or the range, and on failure show a ViewDialog and return without charting.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * checkDatesSet and doChart are not declared here and there are no static imports, so every
 * handler depends on ActionListener_ChartBase for both the date validation and the chart
 * generation.
 */
public class ActionListener_AssessmentChart extends ActionListener_ChartBase {


	private ActionListenerHelper	actionHelper = new ActionListenerHelper( this );



	/**
	 * The guard calls checkDatesSet with false as its last argument, and a false result returns
	 * before doChart, so no chart is built. The try/catch covers only doChart, so a BaseException
	 * raised while charting is reported through the application and does not escape to the event
	 * dispatcher.
	 */
	public void performChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	/**
	 * The body matches performChart line for line, including the chart name. Any difference in
	 * output between these handlers must therefore come from the document or from the event e
	 * passed to doChart.
	 */
	public void performCostChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performFakturaDetailChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performChartCostDetailQMC( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performCostChartDetail( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This follows the same guard-then-chart sequence, with checkDatesSet called with false.
	 */
	public void performBilledTimeChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performBonusChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performProjectDetailChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performProjectDetailChart_Projectwise( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performProjectDetailChart_Customerwise( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	/**
	 * A request passes when at least one selected input links to a Project, or when both Start and
	 * End are filled. Otherwise the localized message is shown and the action stops.
	 */
	public void performResultChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		// The caption is looked up before the test, so it is fetched even when the request passes
		// and the message is never shown.
		String message = application.getCaption("Chart", "Start and End must be set, or at least one Project must be selected");

		ValueList inputData = document.collectionValue( "Inputdata" );  // selected input documents
		boolean hasProject = false;
		// The loop stops at the first Project link. An empty Inputdata leaves hasProject false, so
		// both dates are then required. Every entry is read through documentLinkValue, so each
		// item in Inputdata is expected to be a document link.
		for( int i=0; i<inputData.size(); i++ ) {
			if(inputData.get(i).documentLinkValue().getType().equals("Project")) {
				hasProject = true;
				break;
			}
		}
		// Worked case: with Start set, End empty and no project, the test is !false && (true ||
		// false), which is true, so the dialog appears. With a project selected, the whole test is
		// false whatever the dates are.
		if(!hasProject && (document.getValue("End").isNull() || document.getValue("Start").isNull())){
			view.showDialog( new ViewDialog( (byte) 1, message, null) );
			return;
		}


		// checkDatesSet runs only after the project/date test has passed, so with a project
		// selected and no dates the outcome still depends on checkDatesSet.
		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * Both Start and End must be non-null before checkDatesSet is even consulted. If either is
	 * empty, the user sees the "Start and End must be set" dialog instead.
	 */
	public void performUsageStatement( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		String message = application.getCaption("Chart", "Start and End must be set");

		// The chart path sits inside the positive branch, so the else branch always ends the
		// action with the dialog and never charts.
		if(!(document.getValue("End").isNull()) && !(document.getValue("Start").isNull())) {
			if( !checkDatesSet( application, document, view, false ) ) return;

			try {
				doChart( "AssessmentChart", e );
			}
			catch( BaseException ex ) {
				application.show( ex );
			}
		}
		else {
			view.showDialog( new ViewDialog( (byte) 1, message, null) );
		}
	}
	/**
	 * This uses the same sequence as performChart.
	 */
	public void accountPaymentChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performBudgetChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performCostCentreMatrix( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;


		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectFinishedChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();			

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performProjectUnfinishedChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectInternalChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * The chart runs only when DocumentType is exactly "Customer" and Inputdata holds at least one
	 * entry. Any other document type, a null type or an empty selection leads to the "Please
	 * select the Customers" dialog.
	 */
	public void aventisInvoiceChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		String documentType 	= document.stringValue("DocumentType");
		ValueList inputData	= document.collectionValue("Inputdata");

		// The null test comes first, so a missing DocumentType short-circuits before equals is
		// called on it. For example, type "Customer" with an empty Inputdata gives size 0, so the
		// else branch runs.
		if(documentType != null && documentType.equals("Customer") && inputData.size()  != 0) {

			// Among the flagged calls, this is the only handler that passes true as the last
			// argument of checkDatesSet.
			if( !checkDatesSet( application, document, view, true ) ) return;

			try {

				doChart( "AssessmentChart", e );

			}
			catch( BaseException ex ) {
				application.show( ex );
			}
		}
		else {
			// This caption uses the single-argument getCaption, unlike the two-argument calls that
			// pass a "Chart" or "Error" group.
			view.showDialog( new ViewDialog( (byte) 1, application.getCaption( "Please select the Customers" ), null ) );
		}
	}

	/**
	 * This is the plain date-checked sequence, without the customer selection test that
	 * aventisInvoiceChart applies.
	 */
	public void aventisRechnungsreport( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performPeriodCostChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectBilledTimeChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performReport_BilledEfforts( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performCost( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performFaktura( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performFakturaDetail( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performBilledTime( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performProjectBilledTime( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	/**
	 * This handler applies the same Project-or-both-dates test as performResultChart but never
	 * calls checkDatesSet. Once the test passes, it goes straight to doChart.
	 */
	public void performResult( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		String message = application.getCaption("Chart", "Start and End must be set, or at least one Project must be selected");

		ValueList inputData = document.collectionValue( "Inputdata" );  // selected input documents
		boolean hasProject = false;
		for( int i=0; i<inputData.size(); i++ ) {
			// Only the type of each link is compared. The first link of type "Project" is enough
			// and ends the scan.
			if(inputData.get(i).documentLinkValue().getType().equals("Project")) {
				hasProject = true;
				break;
			}
		}

		// With no project selected, a single missing date is enough to stop the action, because
		// the two null tests are joined with ||.
		if(!hasProject && (document.getValue("End").isNull() || document.getValue("Start").isNull())){
			view.showDialog( new ViewDialog( (byte) 1, message, null) );
			return;
		}

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This follows the usual sequence with checkDatesSet called with false.
	 */
	public void performAccountPayment( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectDetail_Projectwise( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectDetail_Customerwise( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This is the same guard-then-chart sequence. Any grouping must come from doChart reading the
	 * document or the event.
	 */
	public void performProjectDetail_GroupedEmployeeProject( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectDetail_GroupedProject( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectFinished( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	public void performProjectUnfinished( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectInternal( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This is the standard sequence: checkDatesSet with false, then doChart.
	 */
	public void performInvoicesOverview_Detail( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performTravelCosts( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	/**
	 * Unlike performResult, this handler requires both an Employee link and both dates. Failing
	 * either one shows the same message and stops.
	 */
	public void performEmployeeOccupation_Overview( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		String message = application.getCaption("Chart", "Start and End must be set, and one Employee must be selected");

		ValueList inputData = document.collectionValue( "Inputdata" );  // selected input documents
		boolean hasEmployee = false;
		// The scan stops at the first Employee link. The test needs at least one such link, and
		// any further selections are not rejected.
		for( int i=0; i<inputData.size(); i++ ) {
			if(inputData.get(i).documentLinkValue().getType().equals("Employee")) {
				hasEmployee = true;
				break;
			}
		}

		// Worked case: with an Employee selected, Start set and End empty, the test is false ||
		// true || false, which is true, so the dialog appears. All three parts must be false for
		// the chart to run.
		if(!hasEmployee || document.getValue("End").isNull() || document.getValue("Start").isNull()){
			view.showDialog( new ViewDialog( (byte) 1, message, null) );
			return;
		}
		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This carries the same employee-and-dates test as performEmployeeOccupation_Overview, then
	 * charts without calling checkDatesSet.
	 */
	public void performEmployeeOccupation_Reduced( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		String message = application.getCaption("Chart", "Start and End must be set, and one Employee must be selected");

		ValueList inputData = document.collectionValue( "Inputdata" );  // selected input documents
		boolean hasEmployee = false;
		for( int i=0; i<inputData.size(); i++ ) {
			if(inputData.get(i).documentLinkValue().getType().equals("Employee")) {
				hasEmployee = true;
				break;
			}
		}

		if(!hasEmployee || document.getValue("End").isNull() || document.getValue("Start").isNull()){
			view.showDialog( new ViewDialog( (byte) 1, message, null) );
			return;
		}
		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}

	/**
	 * The dialog appears only when both dates are empty, since the tests are joined with &&. With
	 * only one date set, the request moves on and checkDatesSet decides.
	 */
	public void performInvoiceEmployeeAmountDistribution( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		// Worked case: Start set and End empty gives false && true, which is false, so no dialog
		// appears here.
		if( document.getValue( "Start" ).isNull() && document.getValue( "End" ).isNull() ) {
			String message = application.getCaption("Chart", "Start and End must be set");
			view.showDialog( new ViewDialog( (byte) 1, message, null) );
			return;
		}
		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This is the usual sequence with the flagged checkDatesSet.
	 */
	public void performInvoicesCreditsChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectCompletionAndBudget_Periodic( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performProjectCompletionAndBudget_Grouped( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {

			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This is the usual sequence with the flagged checkDatesSet.
	 */
	public void performCostChartDetailGroupedCosts( ActionEvent e, View view) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view, false ) ) return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * No date check runs here. Start is overwritten with a freshly constructed DateTime before
	 * charting, and that value remains in the document after the call.
	 */
	public void performOrderPositionChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		// Start is written before doChart so that the chart sees the new value. Any Start the user
		// entered is replaced.
		document.setValue("Start", new DateTime());
		Application application	= document.getApplication();

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performInvoiceChart( ActionEvent e, View view ) {

		Document document	= view.getDocument();
		Application application	= document.getApplication();

		// This uses the three-argument checkDatesSet overload rather than the one that takes a
		// boolean flag.
		if(!checkDatesSet(application, document, view))
			return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * No validation of any kind runs. The document is read only to reach the application for error
	 * display.
	 */
	public void performCustomerTimeSheet( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}

	}
	/**
	 * This handler validates with the three-argument checkDatesSet overload before charting.
	 */
	public void performReportRevenueForecast( ActionEvent e, View view ) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view) )	return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performReportDetailedRevenueForecast( ActionEvent e, View view ) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view) )	return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}	public void performReportAssessableTimeDifference( ActionEvent e, View view ) {
		// This follows the same sequence as the two revenue forecast handlers, using the
		// three-argument checkDatesSet.
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view) )	return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This is the three-argument checkDatesSet guard followed by the chart.
	 */
	public void performInvoiceListILV( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if(!checkDatesSet(application, document, view))
			return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This handler requires a range made of whole calendar years. When both dates are empty, it
	 * first fills them with a period from DateUtils.createPeriod and then tests that period.
	 */
	public void performReportGroupedInvoiceExport( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		DateTime start = document.dateValue("Start");
		DateTime end = document.dateValue("End");
		boolean firstOfYear = false;
		boolean lastOfYear = false;

		// The default is applied only when both dates are null. It is written into the document so
		// that checkDatesSet and doChart see it, and into the locals so the year tests below use
		// it.
		if(start == null && end == null) {

			TimePeriod period = DateUtils.createPeriod((byte) 1);
			document.setValue("Start", period.getStart());
			document.setValue("End", period.getEnd());
			start = period.getStart();
			end = period.getEnd();
		}
		// This check runs after the default has been filled in, so an empty form does not fail
		// here just because the dates were missing.
		if( !checkDatesSet( application, document, view ) )	return;

		// The start qualifies only on day 1 of its year.
		if(start.get(Calendar.DAY_OF_YEAR) == 1 ) {
			firstOfYear = true;
		}

		// Both year tests read one field each, so Start and End are judged separately. A range
		// running from the first day of one year to the last day of a later year also passes.
		DateTime endCheck = new DateTime(end);

		// day 365 or later counts as the last day of the year
		if(endCheck.get(Calendar.DAY_OF_YEAR)  >= 365 ) {
			// 31 December is day 365 in a common year and day 366 in a leap year, and both meet
			// the >= 365 test.
			lastOfYear = true;
		}

		if(firstOfYear && lastOfYear) {
			try {
				doChart( "AssessmentChart", e );
			}
			catch( BaseException ex ) {
				application.show( ex );
			}

		}
		else {
			// This error dialog uses kind 2, as the other interval errors do, while the
			// missing-input dialogs use kind 1.
			String message = application.getCaption("Error", "Only full years may be selected as chart interval");
			view.showDialog( new ViewDialog( (byte) 2, message, null) );
		}
	}
	/**
	 * This is a plain three-argument checkDatesSet guard followed by the chart.
	 */
	public void performReportCRMExportOffers( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view) )	return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performReportCRMExportConfirmations( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view) )	return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	public void performReportProjectExport( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if( !checkDatesSet( application, document, view) )	return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * Both unit effort reports share one routine, so they apply identical range and currency
	 * rules.
	 */
	public void performReportUnitEffortMatrix( ActionEvent e, View view) {
		startUnitEffortChart(e, view);
	}
	public void performReportUnitEffortList( ActionEvent e, View view) {
		startUnitEffortChart(e, view);
	}
	/**
	 * The range must start on the first day of a month and end on the last day of a month. When
	 * the document has a Currency field, that field must also be filled.
	 */
	private void startUnitEffortChart(ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();
		// The dates are read only after checkDatesSet has accepted the document.
		if( !checkDatesSet( application, document, view ) )	return;

		DateTime start = document.dateValue("Start");
		DateTime end = document.dateValue("End");
		boolean firstOfMonth = false;
		boolean lastOfMonth = false;

		// The start qualifies only when its day of month is 1.
		if(start.get(Calendar.DAY_OF_MONTH) == 1 ) {
			firstOfMonth = true;
		}

		// the end is the last day of a month if the following day is the 1st
		DateTime endCheck = new DateTime(end);
		// The day is added to endCheck, which is built from end, so end itself is never passed to
		// add. Adding one day crosses into the next month exactly when end is a month's last day.
		endCheck.add(Calendar.DAY_OF_MONTH, 1);

		// Worked case: 30 April plus one day is 1 May, so day 1 qualifies. 29 April plus one day
		// is 30 April, which fails.
		if(endCheck.get(Calendar.DAY_OF_MONTH)  == 1 ) {
			lastOfMonth = true;
		}

		if(firstOfMonth && lastOfMonth) {
			// Documents without a Currency field skip this test. Only a present but empty Currency
			// blocks the chart, with a "must not be empty" message built from the field's caption.
			if(document.hasValue("Currency") && document.getValue("Currency").isNull()) {
				String message = Phrase.mustNotBeEmpty(document.getCaption("Currency")).toString(application);
				view.showDialog( new ViewDialog( (byte) 2, message, null) );
				return;
			}

			try {
				doChart( "AssessmentChart", e );
			}
			catch( BaseException ex ) {
				application.show( ex );
			}

		}
		else {
			// This is reached whenever either month boundary test fails. The range may cover
			// several whole months.
			String message = application.getCaption("Error", "Only full months can be selected as chart interval");
			view.showDialog( new ViewDialog( (byte) 2, message, null) );
		}
	}
	/**
	 * No date check runs before charting.
	 */
	public void performReportProjectJobCosts( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();
		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This handler applies the same month boundary tests as startUnitEffortChart. It then also
	 * requires Start and End to fall in the same month, so exactly one full month is accepted.
	 */
	public void performLostRevenue( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if(!checkDatesSet(application, document, view))
			return;

		// As in startUnitEffortChart, the dates are read only after checkDatesSet has returned
		// true.
		DateTime start = document.dateValue("Start");
		DateTime end = document.dateValue("End");
		boolean firstOfMonth = false;
		boolean lastOfMonth = false;

		if(start.get(Calendar.DAY_OF_MONTH) == 1 ) {
			firstOfMonth = true;
		}

		DateTime endCheck = new DateTime(end);
		// One day is added to a DateTime built from end. Landing on the 1st of a month means end
		// was the last day of its month.
		endCheck.add(Calendar.DAY_OF_MONTH, 1);

		if(endCheck.get(Calendar.DAY_OF_MONTH)  == 1 ) {
			lastOfMonth = true;
		}

		if(firstOfMonth && lastOfMonth) {
			// Worked case: 1 March to 31 March passes both boundary tests and has equal months, so
			// it charts. 1 March to 30 April passes the boundary tests, but the months differ, so
			// it is rejected.
			if(start.get(Calendar.MONTH) != end.get(Calendar.MONTH) ) {
				String message = application.getCaption("Error", "Only one full month may be selected as chart interval");
				view.showDialog( new ViewDialog( (byte) 2, message, null) );
				return;
			}
			try {
				doChart( "AssessmentChart", e );
			}
			catch( BaseException ex ) {
				application.show( ex );
			}

		}
		else {
			// The same message is used as for a month mismatch, so the user sees one rule for both
			// kinds of failure.
			String message = application.getCaption("Error", "Only one full month may be selected as chart interval");
			view.showDialog( new ViewDialog( (byte) 2, message, null) );
		}
	}
	/**
	 * This is the three-argument checkDatesSet guard followed by the chart.
	 */
	public void performReportILVCostcenterMatrix( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if(!checkDatesSet(application, document, view))
			return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
	/**
	 * This is the three-argument checkDatesSet guard followed by the chart.
	 */
	public void performReportILVCostcenterList( ActionEvent e, View view) {
		Document document	= view.getDocument();
		Application application	= document.getApplication();

		if(!checkDatesSet(application, document, view))
			return;

		try {
			doChart( "AssessmentChart", e );
		}
		catch( BaseException ex ) {
			application.show( ex );
		}
	}
}
