/*
 * Checks the date range of a sales promotion chart before drawing it. actionPerformed first lets
 * ActionListener_ChartBase handle every command; for PerformChart it then reads Start and End,
 * shows an error dialog when the start lies after the end, and otherwise draws the chart named
 * "SalesPromotionChart" through doChart.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * ActionListener for the sales promotion chart.
 *
 * @see "de.norvovex.views.ActionListener_ChartBase"
 */
public class ActionListener_SalesPromotionChart

    extends ActionListener_ChartBase {
        
    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        
        // The base class handles every command, PerformChart included, before the date check runs.
        super.actionPerformed( e );
        
        View view = ( View ) e.getSource();
        final Application application = view.getApplication();
        
        if( e.getActionCommand().equals( "PerformChart" ) ) {
            
            Document doc = view.getDocument();
            
            String errorMessage = application.getCaption( "Error", "Dates of start and end in wrong order" );
            DateTime begin = null;
            DateTime ende = null;
            
            // A missing or empty date skips the order check, so a range with only one end is
            // charted without it.
            if( doc.getValue( "Start" ) != null && !doc.getValue( "Start" ).isNull() ) {
                begin = doc.dateValue( "Start" );
            }

            if( doc.getValue( "End" ) != null && !doc.getValue( "End" ).isNull() ) {
                ende = doc.dateValue( "End" );
            }

            if( begin != null && ende != null ) {
                if( begin.compare( ende ) > 0 ) {
                    view.showDialog( new ViewDialog
                        ( ( byte ) 2,
                        errorMessage,
                        ( String ) null ) );
                    // A reversed range stops here and no chart is drawn; equal dates pass on to
                    // doChart.
                    return;
                }
            }
            
            super.doChart( "SalesPromotionChart", e );
        }
    }
}
