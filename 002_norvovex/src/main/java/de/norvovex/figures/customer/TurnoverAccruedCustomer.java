/*
 * Computes a customer's accrued turnover in two parts and adds both into one result that starts at
 * zero. The first part is, for each project of the customer, the billed amount without time
 * trackings, taken from AccruedTurnover. The second part is a single sum over time-tracking
 * documents. It is found by running a query over all of them, optionally bounded by date, through
 * the inner iterator TimeTrackingsAccrued. For each billed tracking that belongs to this customer,
 * the iterator multiplies its hours by an hourly rate. The rate is taken from that invoice's job
 * lines and cached per invoice and job key.
 */
package de.norvovex.figures.customer;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.UserApplication;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundKey;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmkernel.Customer;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.CustomerDocument;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.TimeTracking;
import de.norvovex.project.pricing.AccruedTurnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TurnoverAccruedCustomer
        extends AbstractProjectFigure
{

	public final static FigureType TYPE = ProjectileFigureType.TURNOVER;
	public final static FigureSource SOURCE = ProjectileFigureSource.ACCRUED;
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Customer" );

	@SuppressWarnings ( "deprecation" )
	@Override
	public Result create( String clientId, FigureParam param, FiguresManager figuresManager,
			FigureAgeDefinition maxAge )
	{

		Document customer = param.getDocument();
		DocumentLink customerLink = customer.createDocumentLink();
		
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		// Every part added below uses this same result id, so the customer total is the zero start
		// plus one value per project plus one time-tracking value.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

		Application application = customer.getApplication();
		
		DateTime start = null;
		DateTime end = null;

		// Dates bound the range only when the request is not a total. Either bound may stay null,
		// which leaves that side of the range open, for example a set date1 with no date2 counts
		// everything from date1 on.
		if ( !param.isTotal() )
		{
			if ( param.getDate1() != null )
			{
				start = new DateTime( param.getDate1() );
			}

			if ( param.getDate2() != null )
			{
				end = new DateTime( param.getDate2() );
			}
		}
		
		Customer customerDoc = new CustomerDocument( customer );
		EntityList<Project> projects = customerDoc.findProjects( !param.isFlat() );

		for ( Project projectDoc : projects )
		{
			FigureParam projectParam = param.forDocument( ( ( ProjectDocument ) projectDoc ).getDocument() );
			// The project parameter is built and set flat, but only the project document and the
			// date bounds are passed to AccruedTurnover.
			projectParam.setFlat( true );

			double costAmount =
					AccruedTurnover.getBilledAmountWithoutTimeTrackings( ( ( ProjectDocument ) projectDoc ).getDocument(),
							start, end,
							application );
			BasicResult res = new BasicResult( resultId, new SimpleDatedValue( new Value( costAmount ), new Date() ) );
			result.add( res );
		}
		
		// The customer's time trackings are summed once, not per project, because a tracking is
		// matched to the customer through its own or its project's Customer link.
		double ttAmmount = getAmountForTimeTrackings( customer,
				start, end, application, customerLink );
		BasicResult res = new BasicResult( resultId, new SimpleDatedValue( new Value( ttAmmount ), new Date() ) );
		result.add( res );

		return result;
	}
	

	@Override
	public FigureId getFigureId()
	{
		return ID;
	}

	@Override
	public Result createInitialTotal( DocumentId documentId, Document query )
	{
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
	
	private double getAmountForTimeTrackings( Document project, DateTime start, DateTime end, Application application, DocumentLink customer )
	{
		// The query itself is not filtered by customer: every time-tracking document in the date
		// range is read, and the iterator decides which ones count.
		Query q = Query.create( false, DocumentType.TIME_BIT );
		 
		if ( start != null )
		{
			q.add( Query.exp( "Date", ">=", new Value( start ) ) );
		}

		if ( end != null )
		{
			q.add( Query.exp( "Date", "<=", new Value( end ) ) );
		}

		// The InvoiceHeader link is requested for early loading, since the iterator reads it for
		// every billed tracking.
		SQLDatastore.earlyLoad( q, "InvoiceHeader" );
		
		Application apl = new UserApplication( application.getUser() );
		
		TimeTrackingsAccrued tta = new TimeTrackingsAccrued( apl, q, customer );

		// The datastore calls the iterator for each matching document, and the iterator adds into
		// its running amount, which is read only after the query has finished.
		apl.getDefaultDatastore().query( q, tta );
		
		return tta.getAmount();
	}
	
	private class TimeTrackingsAccrued
				extends QueryResultIterator
	{
	
		/**
		 * This cache maps an (invoice key, job key) pair to the rate taken from that invoice's
		 * lines. It lives as long as one iterator, so it serves one query.
		 */
		private Map<SimpleCompoundKey, Double> hourlyRates;
		private Application newApplication;
		private DocumentLink customer;
		/**
		 * This cache is passed to TimeTracking.getProject, so trackings on the same project share
		 * one lookup.
		 */
		private Map projectCache = new HashMap();
		
		private double amount = 0.0;
		
		public TimeTrackingsAccrued( Application application, Query query, DocumentLink customerLink)
		{
			super( application, query );
			customer = customerLink;
			
			hourlyRates = new HashMap<SimpleCompoundKey, Double>();
			newApplication = new UserApplication( application.getUser() );
			
		}
		
		
		public double getAmount()
		{
			return amount;
		}
		
		@Override
		public boolean iterateImpl( Document o )
		{
			
			Document tt = o;
			// Each tracking is moved onto the iterator's own user application and its current
			// datastore before its links are followed.
			tt.setApplication( newApplication );
			tt.setDatastore( newApplication.getCurrentDatastore() );

			Application ttApplication = new UserApplication( newApplication.getUser() );
			
			DocumentLink ttCustomer = null;
			
			// A Customer set directly on the tracking takes precedence. Only when it is null is
			// the customer read from the tracking's project, and a project without a customer
			// leaves the tracking out.
			if ( !tt.getValue( "Customer" ).isNull() )
			{
				ttCustomer = tt.documentLinkValue( "Customer" );
			}
			else
			{
				Document project = TimeTracking.getProject( tt, projectCache );

				if ( project != null
						&& project.hasValue( "Customer" ) )
				{
					ttCustomer = project.documentLinkValue( "Customer" );
				}
			}
			
			if ( ttCustomer != null
					&& ttCustomer.equals( customer ) )
			{
				DocumentLink invoice = null;
				/* only work with billed time trackings */
				if ( tt.booleanValue( "Billed" ) )
				{
					invoice = tt.documentLinkValue( "InvoiceHeader" );
				}

				if ( invoice != null )
				{
					double hours = tt.doubleValue( "Time" );

					String jobKey = null;
					try
					{
						// If the job link cannot be resolved, the error is logged and the lookup
						// goes on with a null job key, which then matches only lines whose own job
						// key also failed to resolve.
						jobKey = Links.getFirstKey( ttApplication, tt.documentLinkValue( "Job" ) );
					}
					catch( DataNotFoundException ex )
					{
						ttApplication.log( ex );
					}

					Double rate = getJobTimesForInvoceLines( invoice, jobKey, ttApplication );
					
					if ( rate != null)
					{
						// For example, 2 tracked hours at a rate of 125.0 add 250.0; a tracking
						// with no rate for its invoice and job adds nothing.
						amount += hours * rate;
					}
				}
			}
			// Returning true tells the iterator to go on with the next document, so no tracking
			// stops the run.
			return true;
		}
		
		
		/* hourly rate per invoice and job, cached from the invoice's billed lines */
		private Double getJobTimesForInvoceLines( DocumentLink invoice, String job,
												  Application application )
		{

			String invoiceKey = null;
			try
			{
				invoiceKey = Links.getFirstKey( application, invoice );
			}
			catch( DataNotFoundException ex )
			{
				application.log( ex );
			}

			SimpleCompoundKey key = new SimpleCompoundKey( invoiceKey, job );
			// Only a missing key triggers the query. A key for which the query produced no line is
			// still missing afterwards, so the query runs again for the next tracking with that
			// key.
			if ( !hourlyRates.containsKey( key ) )
			{
				Query q = Query.create( false, "InvoiceLine" );
				q.add( Query.exp( "InvoiceLine.Source", "!=", new Value( ( byte ) 0x08 ) ) );
				q.add( Query.exp( "InvoiceLine.Invoice", "=", new Value( invoice ) ) );
				q.add( Query.exp( "InvoiceLine.Invoice", "->", "InvoiceHeader" ) );
				q.add( Query.exp( "InvoiceHeader.InvoiceStatus", "=",
								  new Value( InvoiceStatus.BILLED.toString() ) ) );
				q.setDistinct( true );

				// All matching lines of the invoice are read in one query, and each line whose
				// Source links to a Job fills the cache for its own job key, not only for the key
				// asked for.
				CollectionDocument invoiceLines = application.perform( q );

				for ( Document invoiceLine : invoiceLines )
				{
					DocumentLink sourceLink = invoiceLine.documentLinkValue( "Source" );

					if ( sourceLink != null
							&& sourceLink.getType().equals( "Job" ) )
					{
						String jobKey = null;
						try
						{
							jobKey = Links.getFirstKey( application, sourceLink );
						}
						catch( DataNotFoundException ex )
						{
							application.log( ex );
						}

						double hours = 0.00;
						if ( !invoiceLine.getValue( "Hours" ).isNull() )
						{
							hours = invoiceLine.floatValue( "Hours" );
						}
						double amount = 0.0;
						if ( !invoiceLine.getValue( "AmountExternal" ).isNull() )
						{
							amount = invoiceLine.doubleValue( "AmountExternal" );
						}
						
						SimpleCompoundKey sck = new SimpleCompoundKey( invoiceKey, jobKey );
						// The rate is the line amount divided by its hours, for example
						// AmountExternal 500.0 over Hours 4 gives 125.0; when hours are null or
						// zero the amount itself is stored. Two lines with the same job key
						// overwrite each other, so the last one read wins.
						if ( hours != 0.0 )
						{
							hourlyRates.put( sck, new Double( amount / hours ) );
						}
						else
						{
							hourlyRates.put( sck, new Double( amount ) );
						}
					}
				}
			}
			// A null here means no billed Job line of this invoice matched the key. This is
			// logged, and the caller then skips the tracking.
			if ( hourlyRates.get( key ) == null )
			{
				application.log( "no billing informations found for the job" );
				return null;
			}

			return hourlyRates.get( key );
		}
	}
}
