package de.norvovex.modules.invoiceCreation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.config.ProjectileSettings;
import de.norvovex.figures.project.TurnoverChargeableProject;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.projectile.Projectile;

/**
 * Shows a list of all suitable projects in the desired time frame. The user can check some information and
 * finally create invoices for them which will be inserted into open invoice headers.
 *
 * The initial creation sequence leads here to a {@link UnfinishedProjectsView}.
 *
 * <BR><BR><IMG SRC="doc-files/UnfinishedProjects.gif" BORDER="1">
 */
public class UnfinishedProjects {

	/**
	 * Constructor
	 * @param application The application context
	 * @param data Chosen timespan and list of projects
	 */
	public UnfinishedProjects( Application application, Document data ){

		// Create CollectionDoc with all projects that have relevant costs
		CollectionDocument invoices = createInvoices( application, data );

		// The view opens even when no project qualifies, showing an empty list.
		application.show( new UnfinishedProjectsView( application, data, invoices  ) );

	}

	/** <p>Returns a {@link CollectionDocument} including all relevant projects from the input.</p>
	 *
	 * @param application The application context
	 * @param data Document including the user input. This method needs "Start", "End" and "Projects"
	 * @return A {@link CollectionDocument} with projects from the list
	 */
	private CollectionDocument createInvoices( Application application, Document data ){

		CollectionDocument projects = new CollectionDocument(application);

		// Both dates are read without null checks; the starter dialog rejects an empty Start or
		// End before this is called.
		DateTime start = data.dateValue("Start");
		DateTime end   = data.dateValue("End");

		for( Value projectValue : data.collectionValue("Projects") ){

			Document project = null;
			try{
	
				// Any failure to load a project is logged and that project is skipped, so one bad
				// link does not abort the list.
				project = application.getDocument( projectValue.documentLinkValue(), false );
	
			}
			catch( Exception ex ){
				application.log(ex);
			}

			if( project != null ){

				boolean projectIsRelevant = includeAllCosts( application, project, start, end );
				if( projectIsRelevant )
					projects.addDocument( project );

			}
		}

		return projects;
	}


	/** <p>Whether there are relevant costs to handle by invoice creation management project.</p>
	 *
	 * @param application The application context
	 * @param project Project to be checked
	 * @param start Start of relevant time frame
	 * @param end End of relevant time frame
	 * @return True if chargeable costs exist in this project
	 */
	public static boolean includeAllCosts( Application application, Document project,
	                                        DateTime start, DateTime end ){

		Projectile projectile = application.getComponentOfType( Projectile.class );
		ComputationCache computationCache = ComputationCache.getInstance(application);
		ProjectileSettings projectileSettings = projectile.getSettings();

		// The invoice header is created only as a carrier for project and dates so
		// findInvoiceableJobs can run; this method never stores it.
		Document dummyInvoice = application.create( "InvoiceHeader" );
		dummyInvoice.setValue( "Project", project.createDocumentLink() );
		dummyInvoice.setValue( "DateBegin", start );
		dummyInvoice.setValue( "DateEnd", end );

		// Find all invoicable jobs, without subtracting invoiced costs
		CollectionDocument jobs = InvoiceHeader.findInvoiceableJobs( dummyInvoice, false, true, null, null );

		double jobCosts = 0.0d;
		for( int j=0; j< jobs.getDocumentCount(); j++ ){

			Document job = jobs.getDocument( j );

			try {
				// A job whose pricing fails is logged and counts as zero, which can leave a
				// project out when its other costs are also zero.
				jobCosts += ExternalJobPricing.getExternalCost(job, projectileSettings, start, end, computationCache, false, ExternalJobPricing.PricingMode.ASSESSABLE_TIME_TT );
			} catch (DatastoreException ex) {
				application.log( ex );
			}
		}

		// Except booked costs which refer to the whole project, no date span
		double otherCosts = TurnoverChargeableProject.getChargeableCost( project, start, end ); 
		
		// Rounding to two places keeps tiny floating leftovers from making a project relevant;
		// e.g. 0.004 rounds to 0.00 and returns false.
		double sum = Value.round( jobCosts + otherCosts, 2 );
		if( sum > 0.0d ){

			// Insert non-zero amount into caches
			if( project.hasValue( "CurrentInvoiceAmountNettoJob" ) )
				project.setValue( "CurrentInvoiceAmountNettoJob", jobCosts );

			// The amounts are cached on the project only when it defines these fields; the rounded
			// sum is never stored, only the two raw parts.
			if( project.hasValue( "CurrentInvoiceAmountNettoOthers" ) )
				project.setValue( "CurrentInvoiceAmountNettoOthers", otherCosts );

			return true;
		}
		else
			return false;
	}

}
