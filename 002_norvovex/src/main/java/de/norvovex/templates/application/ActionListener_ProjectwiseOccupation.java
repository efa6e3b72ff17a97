/*
 * Keeps a project-wise occupation's access rights in line with its linked Project on every insert
 * and update, and passes its HourlyPrice field to ExternalJobPricing.convertChangedPrice before
 * each insert and update. After an insert it redisplays the first open view of the linked project
 * so the new entry appears there.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;

import de.norvovex.project.ProjectwiseOccupation;
import de.norvovex.project.pricing.ExternalJobPricing;

import java.awt.event.ActionEvent;
import java.util.Set;

public class ActionListener_ProjectwiseOccupation extends DefaultActionListener
{

	public void beforeInsert( ActionEvent ae, Document document )
	{

		inheritRights( document );
		ExternalJobPricing.convertChangedPrice( document, "HourlyPrice" );
	}


	public void afterInsert( ActionEvent ae, Document document )
	{

		inheritRights( document );

		DocumentLink link = document.documentLinkValue( "Project" );
		Application application = document.getApplication();

		Set<View> views = application.getViewManager().getViewsForDocument( link );

		// With no open view of the project nothing is refreshed; with several, only the first one
		// the set yields is redisplayed.
		if ( views.size() > 0 )
		{
			View projectView = views.iterator().next();
			projectView.redisplay( true );
		}

	}


	public void beforeUpdate( ActionEvent ae, Document document )
	{

		inheritRights( document );
		ExternalJobPricing.convertChangedPrice( document, "HourlyPrice" );
	}


	private void inheritRights( Document document )
	{

		if ( document.getValue( "Project" ).documentLinkValue() != null )
		{
			// A failure while creating rights is logged and does not stop the save.
			try
			{
				ProjectwiseOccupation occupation =
						new ProjectwiseOccupation( document );
				occupation.createRights( false );
			}
			catch( Exception ex )
			{

				Application application = document.getApplication();

				application.log( ex );
			}
		}

	}

}
