/*
 * Handles the cost-centre chart commands. Each event first goes to ActionListener_ChartBase, and
 * the recognised commands then run the CostCenterChart through doChart. The two employee
 * accounting commands and PerformProjectDetailByUnits first require Start and End. The units
 * detail chart also requires at least one selected project, which it finds by passing the view
 * document through a filter with an empty chart definition. When a requirement is missing, a
 * message dialog is shown instead of the chart.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;

import java.awt.event.ActionEvent;
import java.util.Map;

public class ActionListener_CostCenterChart extends ActionListener_ChartBase {

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        // The base class handles every event first, including those matched below.
        super.actionPerformed( e );

        View view = (View) e.getSource();
        Application application = view.getApplication();
        if( e.getActionCommand()
                .equals( "PerformProjectAccountingChart" ) ) {

            doChart( "CostCenterChart", e );

        } else if( e.getActionCommand()
                .equals( "PerformEmployeeAccountingChart" ) ) {

            Document document = view.getDocument();
            String message = application.getCaption( "Chart", "Start and End must be set" );
            // If either Start or End is empty, the message is shown and no chart is drawn.
            if( document.getValue( "End" )
                    .isNull() || document.getValue( "Start" )
                            .isNull() ) {
                view.showDialog( new ViewDialog(
                        (byte) 1,
                        message,
                        ( String ) null
                ) );

            } else {
                doChart( "CostCenterChart", e );
            }

        } else if( e.getActionCommand()
                .equals( "PerformEmployeeAccountingChartSum" ) ) {

            Document document = view.getDocument();
            String message = application.getCaption( "Chart", "Start and End must be set" );
            // Same Start and End requirement as PerformEmployeeAccountingChart.
            if( document.getValue( "End" )
                    .isNull() || document.getValue( "Start" )
                            .isNull() ) {
                view.showDialog( new ViewDialog(
                        (byte) 1,
                        message,
                        ( String ) null
                ) );

            } else {
                doChart( "CostCenterChart", e );
            }

        } else if( e.getActionCommand()
                .equals( "PerformProjectSumAccountingChart" ) ) {
            doChart( "CostCenterChart", e );

        } else if( e.getActionCommand()
                .equals( "PerformTransferedHours" ) ) {
            doChart( "CostCenterChart", e );

        } else if( e.getActionCommand()
                .equals( "PerformOpenJobsChart" ) ) {
            doChart( "CostCenterChart", e );

        } else if( e.getActionCommand()
                .equals( "PerformCostCentreMatrix" ) ) {
            doChart( "CostCenterChart", e );

        } else if( e.getActionCommand()
                .equals( "PerformProjectDetailByUnits" ) ) {
            Document document = view.getDocument();

            // Use a filter object on an empty chart definition to extract the source data (project)
            ChartInputDataFilter filter = new ChartInputDataFilter( application, new Filter( application ),
                    Fullname.fullname( "config/charts/Empty.xml" ) );
            Map<String, CollectionDocument> data = filter.getSourceData( document );

            // A null Project entry means no project was selected, which blocks the chart.
            CollectionDocument projects = data.get( "Project" );

            String message = "";

            if( document.getValue( "End" )
                    .isNull() || document.getValue( "Start" )
                            .isNull() ) {
                message = application.getCaption( "Chart", "Start and End must be set" );
                view.showDialog( new ViewDialog(
                        (byte) 1,
                        message,
                        ( String ) null
                ) );
                return;
            } else if( projects == null ) {
                message = application.getCaption(
                        "Error",
                        "At least one project must be selected"
                );
                view.showDialog( new ViewDialog(
                        (byte) 1,
                        message,
                        ( String ) null
                ) );
                return;
            } else {
                // The chart runs only after both dates are set and at least one project is
                // selected.
                doChart( "CostCenterChart", e );

            }

        }

    }

}
