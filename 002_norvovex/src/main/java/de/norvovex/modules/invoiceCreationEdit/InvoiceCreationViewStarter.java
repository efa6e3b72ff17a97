/*
 * Collects the billing frame and project choice in an input dialog and, on confirmation, starts
 * invoice creation. perform fills a fresh parameter document with ChartPeriod, Start, End and
 * Projects plus their display properties, then shows the dialog with a listener. Choosing a named
 * period fires ConfirmChartPeriod, which rewrites Start and End. Any other action validates the
 * dates and hands the document to InvoiceCreationView, which always runs with creation on.
 */
package de.norvovex.modules.invoiceCreationEdit;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.event.ActionEvent;

public class InvoiceCreationViewStarter extends GeneralAction
{

    @Override
    public void perform( Object source )
    {

        Document data = new Document( application );
        // Start and End are prefilled from this period, set apart from the ChartPeriod preset
        // below.
        TimePeriod period = DateUtils.createPeriod( (byte) 12 );

        // The document is new, so a duplicate is not expected; if one occurred, the values after
        // it in this block would be missing.
        try {
            data.addValue( "ChartPeriod", new Value( NamedPeriod.LAST_CALENDAR_MONTH.toString( ) ), false );
            data.setProperty( "ChartPeriod", "Caption", new Value( application.getCaption( "InvoiceCreation", "Billing time frame" ) ) );
            data.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
            // Selecting a period sends the action command ConfirmChartPeriod, which the listener
            // checks for.
            data.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );

            data.addValue( "Start", new Value( period.getStart( ), Value.TYPE_DATE ), false);
            data.addValue( "End", new Value( period.getEnd( ), Value.TYPE_DATE ), false);
            data.addValue( "Projects", new Value( new ValueListImpl( application ) ), false);
            // The project picker uses the same query as createInvoices, which treats an empty
            // selection as all projects from it.
            data.setProperty( "Projects", "Query", new Value( InvoiceCreationView.PROJECT_QUERY) );
            data.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty( "Projects", "IsSelectBox", new Value( "1") );
        }
        catch( DuplicateValueException ex ) {
            // Irrelevant
        }

        String header =  application.getCaption( "InvoiceCreation", "Create invoices" );
        String caption = application.getCaption( "InvoiceCreation", "Please state the time in question and narrow down the choice of projects" );

        SimpleInputDialog dialog = new SimpleInputDialog(
                "<STRONG>" + header + "</STRONG><BR>" + caption, data,
                new ExtendedActionListener(){

                    @Override
                    public void actionPerformed( ActionEvent e )
                        throws Exception
                    {

                        View view = (View) e.getSource();

                        Document data = view.getDocument();

                        // Period change recomputes both dates from the chosen named period. With
                        // no period the dates stay as they are, and the view is redisplayed either
                        // way.
                        if( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {

                            View parameterView = (View) e.getSource();
                            Document parameterData = parameterView.getDocument();

                            String periodName = parameterData.stringValue( "ChartPeriod" );

                            if( periodName != null ) {
                                TimePeriod period = DateUtils.createPeriod( periodName );

                                parameterData.setValue( "Start", period.getStart( ) );
                                parameterData.setValue( "End", period.getEnd( ) );
                            }

                            parameterView.redisplay( );
                        }
                        else {
                            // Dates are read only when set, leaving null for empty fields.
                            DateTime start = null;
                            if( !data.getValue( "Start" ).isNull() )
                                start = data.dateValue( "Start" );
                            DateTime end = null;
                            if( !data.getValue( "End" ).isNull() )
                                end = data.dateValue( "End" );


                            LocalizeableObject error = null;

                            // Only one error is shown. The Start check runs last and wins, so with
                            // both dates empty the message names Start. End equal to Start is
                            // allowed, since only a compare result below zero is rejected.
                            if( end == null ) {
                                error = Phrase.mustNotBeEmpty( Loc.name( "End") );
                            }
                            if( start == null ) {
                                error = Phrase.mustNotBeEmpty( Loc.name( "Start") );
                            }
                            else if( start != null && end != null && end.compare( start )  < 0 ) {
                                error = Phrase.wrongDateSpanOrder( Loc.name( "Date") );
                            }

                            if( error != null ) {
                                // Inform the user
                                view.showDialog( new ViewDialog( (byte) 2, error.toString( application ), null ) );
                            }
                            else {

                                // The instance is not kept; its constructor does the work and
                                // shows any empty-result message on this dialog view.
                                new InvoiceCreationView( application, data, view );
                            }
                        }
                    }
                }
        );

        // Nothing else happens here; all further work runs in the listener once the user acts in
        // the dialog.
        application.show( dialog );

    }

}
