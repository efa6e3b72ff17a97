/*
 * Handles the confirm action of a data generator dialog, whose view is the event source. It reads
 * the project link and prefix from the dialog's document, loads and reloads the linked project
 * document, wraps it in a Project helper and saves it, then closes the dialog.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class ActionListener_CostUnitGenerator implements ExtendedActionListener
{
	
	@Override
	public void actionPerformed(ActionEvent e) throws Exception
	{
		// Datengenerator-Dialog holen:
		View view = (View)e.getSource();

		// Applikation holen:
		Application application = view.getApplication();

		// Generator-Dokument holen:
		Document generator = view.getDocument();
		
		// Vorgaben aus Generator-Dokument herauslesen:
		DocumentLink projectLink = generator.documentLinkValue("Project");
		String prefix = generator.stringValue("Prefix");
		
		// Projectile holen:
		Projectile projectile = application.getComponentOfType(Projectile.class);

		// Projekt-Dokument holen:
		Document project = projectLink.getDocument();
		project.reload();
		
		// Projekt-Verwaltung anlegen:
		Project projekt = new Project(project);
		
		// Projekt speichern:
		try
		{
			project.save(true);
		}
		catch (DatastoreException ex)
		{
			// Only a DatastoreException from the save is handled here, so the dialog still closes;
			// any other exception leaves actionPerformed before the close.
			application.handleException(ex);
		}
		
		// Dialogbox weg:
		application.close(view);
	}
	
}
