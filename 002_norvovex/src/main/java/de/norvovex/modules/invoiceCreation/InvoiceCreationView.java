/*
 * Turns the user's parameter document into invoices and opens them for editing: the constructor
 * calls createInvoices and shows the result in an InvoiceEditView. createInvoices reads Start, End
 * and Projects, loads the chosen projects, and when none were chosen runs the stored query named
 * by PROJECT_QUERY. It then passes the projects to InvoiceCreationUtils.createInvoices.
 */
package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;

public class InvoiceCreationView
{
	/**
	 * The starter also sets this name as the Projects field's Query property, so the selection box
	 * and the default fall-back use the same query.
	 */
	public static String PROJECT_QUERY = "TopProjectsInvoiceCreation";
	
	
	/** Creates the invoices and shows them in an <I>InvoiceEditView</I>.
	 */
	public InvoiceCreationView( Application application, Document data )
	{
		application.show(new InvoiceEditView(application, data, createInvoices(application, data)));
	}
	
	
	/** Collects the selected projects and creates the invoices for the given period.
	 */
	public static CollectionDocument createInvoices( Application application, Document data )
	{
		// This collection is replaced by the utility's result at the end.
		CollectionDocument invoices = new CollectionDocument (application);
		DateTime start = data.dateValue("Start");
		DateTime end = data.dateValue("End");
		
		CollectionDocument projects = new CollectionDocument (application);
		ValueList projectsList = data.collectionValue("Projects");

		if( projectsList.size() > 0 )
		{
			for (int p = 0; p < projectsList.size(); p++)
			{
				DocumentLink link = projectsList.get(p).documentLinkValue();
				// Access control is turned off on each link before the project is loaded.
				link.setAccessControl(false);
				try
				{
					Document project = application.getDocument(link);
					// Projects that fail to load are skipped; a datastore error is logged and an
					// access error is ignored.
					if( project != null )
						projects.addDocument(project);
				}
				catch (DatastoreException ex) {application.log(ex);}
				catch (AccessException ex) {}
			}
		}
		else // Use default
		{
			// Query for the default projects
			Query query = application.getQueryManager().getQuery
			              (application.getClientId(), PROJECT_QUERY);
			if( query != null )
			{
				// The query's result is used only when its type is Project. A missing query or
				// another type leaves the project list empty, and then no invoices are created.
				if( query.getType().equals ("Project") )
					projects = application.performQuery(query);
			}
		} // else (Use default)
		
		invoices = InvoiceCreationUtils.createInvoices (application, projects, start, end);
		
		return( invoices );
	}
	
}
