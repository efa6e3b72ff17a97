package de.norvovex.modules.hoai;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.State;

import java.awt.event.ActionEvent;

/**
 * Creates the states (percentage reached) of several projects at once: one field per project,
 * preset with its newest state, and the report date. On OK each project whose state was changed
 * gets a new State document of that date (State.createState: in its States, its PerformanceLevel
 * set); Cancel closes the view.
 */
public class StateCreationView extends SimpleInputDialog implements ExtendedActionListener {

	private final Application application;

	private final ValueList projects;

	public StateCreationView( Application application, ValueList projects ) throws Exception {
		super( application.getCaption( "Application", "Create project states" ), new Document( application ), null,
			"StateCreationView" );
		this.application = application;
		this.projects = projects;
		Document data = getDocument();
		data.addValue( "ReportDate", new Value( new DateTime() ) );
		// Field State_i belongs to the project at index i of projects; actionPerformed relies on
		// the same order.
		for ( int i = 0; i < projects.size(); i++ ) {
			Document project = application.load( projects.get( i ).documentLinkValue() );
			data.addValue( "State_" + i, new Value( State.getNewestState( application, project ) ) );
			data.setProperty( "State_" + i, "Caption", new Value( project.getDisplayName() ) );
		}
		setActionListener( this );
	}

	public void actionPerformed( ActionEvent event ) throws Exception {
		if ( "OK".equals( event.getActionCommand() ) ) {
			Document data = getDocument();
			for ( int i = 0; i < projects.size(); i++ ) {
				// Loaded again, so the comparison below uses the newest state at the time of OK.
				Document project = application.load( projects.get( i ).documentLinkValue() );
				double state = data.doubleValue( "State_" + i );
				// A field left at its preset equals the newest state exactly and creates nothing.
				if ( state == State.getNewestState( application, project ) ) {
					continue;
				}
				Document stateDoc = State.createState( application, project, state, false );
				stateDoc.setValue( "ReportDate", data.getValue( "ReportDate" ) );
				stateDoc.setValue( "CreateDateTime", new Value( new DateTime() ) );
				stateDoc.save( true, false );
				// The project is saved as well because createState changes its States and
				// PerformanceLevel.
				project.save( true, false );
			}
		}
		// Closes on every command, OK or any other.
		application.close( this );
	}

}
