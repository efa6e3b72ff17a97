/*
 * Asks the user for a begin and an end date in a simple input dialog, then draws an invoice chart
 * from them. When the dialog reports OK with both dates filled, the listener builds an
 * "AssessmentChart" parameter document and hands it, together with the dialog's view, to
 * InvoiceChart.doChart; any other command closes the view.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.assessmentCharts.InvoiceChart;

import java.awt.event.ActionEvent;

public class InvoiceChartStarter extends GeneralAction {


	public InvoiceChartStarter() {
	}


	public void perform( Object event ) {

		// The document backs the dialog's two date fields, so the listener later reads the user's
		// entries back from the view's document under the same names.
		Document data = new Document( application );

		data.addValue( "DateBegin", new Value( Value.TYPE_DATE ), false );
		data.setProperty( "DateBegin", "Null", new Value( "0" ) );

		data.addValue( "DateEnd", new Value( Value.TYPE_DATE ), false );
		data.setProperty( "DateEnd", "Null", new Value( "0" ) );

		String title = application.getCaption( "InvoiceChart", "InvoiceChart" );

		SimpleInputDialog dialog = new SimpleInputDialog( title, data, new ExtendedActionListener() {


				public void actionPerformed( ActionEvent ev ) throws Exception {

					View view = (View) ev.getSource();
					Document doc = view.getDocument();

					if ( ev.getActionCommand().equals( "OK" ) ) {
						// Either date absent or null makes OK do nothing further: no chart is
						// drawn and no error is shown.
						if ( doc.getValue( "DateBegin" ) == null || doc.getValue( "DateEnd" ) == null || doc.getValue( "DateBegin" ).isNull() || doc.getValue( "DateEnd" ).isNull() ) {
							return;
						}

						DateTime begin = doc.dateValue( "DateBegin" );
						DateTime end = doc.dateValue( "DateEnd" );

						Document document = view.getDocument();

						Document parameters = application.createDocument( "AssessmentChart" );
						parameters.setValue( "ChartAction", "dummy" );
						parameters.setValue( "Start", begin );
						parameters.setValue( "End", end );
						parameters.setValue( "Display", document.getValue( "Display" ) );

						InvoiceChart chart = new InvoiceChart( application );
						// The dialog's own view is passed along with the parameters, so the chart
						// is produced in the context of the input dialog.
						chart.doChart( new DocumentBasedChartParameters( parameters ), view );
					} else {
						// Every command other than "OK" closes the dialog's view.
						application.close( view );
					}

				}
			} );

		application.show( dialog );
	}
}
