/*
 * Runs a free-text search over Call, Issue and Message documents and shows the result. As an
 * action it reads the term from the hypergrid field named after it. As a listener on a view, the
 * OK command reads the term from the view document's Search field, and any other command closes
 * the view.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.hypergrid.HypergridModel;

import java.awt.event.ActionEvent;

public class TextSearchAction extends Action implements ExtendedActionListener {
	
	
	public TextSearchAction() {
		super( null, null, null, true, true, null, null, null, null, null, null, (byte)5 );
	}
	
	
	public void perform(Application application)
	throws Exception {
		perform(application, null);
	}
	
	
	public void perform(Application application, Object context)
	throws Exception {

		HypergridModel model = (HypergridModel)context;
		String search = model.getValue( getName() );		

		Query query = new Query();
		query.addType( "Call" );
		query.addType( "Issue" );
		query.addType( "Message" );
		query.setFreetext( search );
		application.show( application.perform( query ) );
		
	}

	
	public void actionPerformed(ActionEvent e) throws Exception {
		
		View view = (View)e.getSource();
		
		Application application = view.getApplication();
		
		// Only OK runs the search; the view stays open afterwards, because this branch does not
		// close it.
		if( e.getActionCommand().equals( "OK" ) ) {

			Document data = view.getDocument();
			
			String search = data.stringValue( "Search" );
			
			Query query = new Query();
			query.addType( "Call" );
			query.addType( "Issue" );
			query.addType( "Message" );
			query.setFreetext( search );
			
			
			
			application.show( application.perform( query ) );
				
		}
		else {
			application.close( view );			
		}
		
	}
	
	
}
