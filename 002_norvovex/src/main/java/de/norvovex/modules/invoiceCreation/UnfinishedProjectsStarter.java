/*
 * Collects a time frame and a project selection in an input dialog and hands the form to
 * UnfinishedProjects once the dates are valid. perform prefills ChartPeriod with the last calendar
 * month's name and Start and End from a period. The project choices come from a property of the
 * Default Project template if it is set, otherwise from a named query. The listener either refills
 * the dates from a chosen named period or validates them and constructs UnfinishedProjects, which
 * reads Start, End and Projects from the form.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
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

/**
 * Opens a parameter view and hands these parameters over to a follow-up view to adequately narrow down unfinished
 * projects.
 *
 * <BR><BR><IMG SRC="doc-files/UnfinishedProjectsStarter.gif" BORDER="1">
 */
public class UnfinishedProjectsStarter extends GeneralAction{

	/**
	 * Action Listener
	 * @param source Event source
	 */
	public void perform( Object source ){

		Document data = new Document(application);

		// Start and End are prefilled from this period, separately from the ChartPeriod name set
		// below.
		TimePeriod period = DateUtils.createPeriod( (byte) 12 );
		try{

			data.addValue( "ChartPeriod", new Value(NamedPeriod.LAST_CALENDAR_MONTH.toString()), false );
			data.setProperty( "ChartPeriod", "Collection", new Value("ChartPeriods") );
			data.setProperty( "ChartPeriod", "Caption", Loc.name("Time frame").toString(application) );
			data.setProperty( "ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod") );
			data.addValue( "Start", new Value(period.getStart(), Value.TYPE_DATE), false );
			data.addValue( "End", new Value(period.getEnd(), Value.TYPE_DATE), false );

			// Add empty ValueList
			data.addValue( "Projects", new Value(new ValueList(application)), false );

			// get Mask project's standard collection. Default is a query
			DocumentTemplate projectTemplate = application.getTemplate( "Default", "Project" );
			// If the template property is present, it supplies the project choices as a
			// collection; only otherwise does the field use the query TopProjects_AssessableTime.
			if( projectTemplate != null && projectTemplate.getProperty( "Collection_Projects_UnfinishedProjectsViewStarter" ) != null)
				data.setProperty( "Projects", "Collection", projectTemplate.getProperty( "Collection_Projects_UnfinishedProjectsViewStarter" ) );
			else
				data.setProperty( "Projects", "Query", new Value("TopProjects_AssessableTime") );

			data.setProperty( "Projects", "DefaultType", new Value("DOCUMENT_LINK") );
			data.setProperty( "Projects", "IsSelectBox", new Value("1") );
		}
		catch( DuplicateValueException ex ){}

		String title = Phrase.pleaseSelect( Phrase.and( Loc.name("Time frame"), Loc.name("Projects") ) ).toString(application);
		SimpleInputDialog dialog = new SimpleInputDialog( "<STRONG>" + title, data, new ExtendedActionListener(){

			public void actionPerformed( ActionEvent e ) throws Exception{

				View     view = (View)e.getSource();
				Document data = view.getDocument();

				// Choosing a named period only updates the dates and redisplays the form; any
				// other command is a submit.
				if( e.getActionCommand().equals("ConfirmChartPeriod") ){

					View view2 = (View)e.getSource();
					Document data2 = view2.getDocument();

					String name = data2.stringValue("ChartPeriod");
					if( name != null ){

						TimePeriod period = DateUtils.createPeriod( name );
						data2.setValue( "Start", period.getStart() );
						data2.setValue( "End",   period.getEnd() );

					}

					view2.redisplay();

				}
				else{

					DateTime start = null;
					if(! data.getValue("Start").isNull() )
						start = data.dateValue("Start");

					DateTime end = null;
					if(! data.getValue("End").isNull() )
						end = data.dateValue("End");

					// Later checks overwrite earlier ones. An empty Start replaces the empty-End
					// message, so with both empty the Start message is shown. The order check runs
					// only when both dates are set.
					LocalizeableObject error = null;
					if(end == null)
						error = Phrase.mustNotBeEmpty( Loc.name("End") );
					if(start == null)
						error = Phrase.mustNotBeEmpty( Loc.name("Start") );
					else  if( start != null && end != null && end.compare(start) < 0 )
						error = Phrase.wrongDateSpanOrder( Loc.name("Date") );

					// UnfinishedProjects is created only when there is no error; its constructor
					// shows the follow-up view itself, so the object is not kept.
					if( error != null )
						view.showDialog( new ViewDialog((byte) 2, error.toString(application), null) );
					else
						new UnfinishedProjects( application, data );

				}
			}

		} );

		// Nothing further happens until the listener receives an action from this dialog.
		application.show( dialog );
	}

}
