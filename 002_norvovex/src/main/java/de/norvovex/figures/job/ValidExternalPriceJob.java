/*
 * Determines a job's valid external price together with the document that the price comes from. It
 * fetches the job's pricing entries for a period and derives the price from them in one of two
 * ways. For totals, it takes the last entry's total price and work-price source. For a period, it
 * averages the daily prices, counting only days on which the job's employee has planned working
 * time, and leaves the source empty. Results are returned as a compound: the price goes under this
 * figure's id and the source under ValidSourceExternalPriceJob.ID. create stores the document,
 * application and Projectile component in public fields that isWeighted reads, so create must set
 * them before isWeighted runs.
 */
package de.norvovex.figures.job;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicCompoundResult;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricings;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Valid external price of a job, together with its price source.
 */
public class ValidExternalPriceJob extends AbstractProjectFigure {

	private static final FigureType TYPE = ProjectileFigureType.EXTERNAL_PRICE;

	private static final FigureSource SOURCE = ProjectileFigureSource.VALID;

	private static final FigureId ID = new SimpleFigureId( TYPE,
			SOURCE,
			"Job" );

	/**
	 * Static access to the id, which is private and otherwise only reachable through an instance's
	 * getFigureId.
	 */
	public static FigureId getId() {
		return ID;
	}

	/**
	 * Filled by each call to create and read by isWeighted, so one instance holds only the state
	 * of its latest create call.
	 */
	public Application application;

	public Projectile projectile;

	public Document document;

	@Override
	public Result create( String clientId,
			FigureParam param,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		document = param.getDocument();
		application = document.getApplication();
		projectile = application.getComponentOfType( Projectile.class );
		ComputationCache computationCache = ComputationCache.getInstance( application );

		boolean isTotal = param.isTotal();

		DateTime start = null;
		DateTime end = null;
		if( !isTotal ) {
			if( param.getDate1() != null ) {
				start = new DateTime( param.getDate1() );
			}
			if( param.getDate2() != null ) {
				end = new DateTime( param.getDate2() );
			}
		}

		// Missing bounds default to today's date without time. Totals therefore fetch pricings for
		// today only, and a period without dates covers a single day.
		DateTime today = application.now().dateOnly();
		if( start == null ) {
			start = today;
		}
		if( end == null ) {
			end = today;
		}

		boolean considerResourceCost = true;

		DocumentLink ressourceItem = null;
		ValueList/* of DocumentLinks */ ressourceItems = null;
		if( considerResourceCost ) {
			// Resource links are read only when present; otherwise null goes to the pricing lookup
			// for that slot.
			if( document.hasValue( "ResourceItem" ) ) {
				ressourceItem = document.documentLinkValue( "ResourceItem" );
			}
			if( document.hasValue( "ResourceItems" ) ) {
				ressourceItems = document.collectionValue( "ResourceItems" );
			}
		}

		JobPricings jobPricings = null;
		try {
			jobPricings = ExternalJobPricing.getExternalJobPricings( application,
					projectile.getSettings(),
					document,
					document.documentLinkValue( "Project" ),
					document.documentLinkValue( "Occupation" ),
					document.documentLinkValue( "Employee" ),
					ressourceItem,
					ressourceItems,
					start,
					end,
					null,
					computationCache );
		}
		catch( DatastoreException e ) {
			// After a failure jobPricings stays null, and the result carries an empty price and an
			// empty source.
			application.log( e );
		}

		Double externalPrice = null;
		DocumentLink source = null;
		if( jobPricings != null ) {
			// List order is treated as date order: totals take the last entry, and getPriceForDate
			// lets later matching entries overwrite earlier ones.
			List<PricingInformation> pricingInformations = jobPricings.asOldStyleList();
			int size = pricingInformations.size();
			if( size > 0 ) {
				if( isTotal ) {
					PricingInformation latestPricing = pricingInformations.get( size - 1 );
					externalPrice = latestPricing.getTotalPrice();
					source = latestPricing.getWorkPriceSource( true );
				} else {
					// Keyed by distinct price, so days sharing a price pool their weights in one
					// entry.
					Map< /*price*/Double, /*weightings*/Double> priceWeightingMap = new HashMap<Double, Double>();
					Iterator<Date> i = DateUtils.iterator( start.getTime(), end.getTime() );
					while( i.hasNext() ) {
						Date date = i.next();
						// Days with no planned working time for the job's employee do not count
						// toward the average at all.
						if( isWeighted( date ) ) {
							Double priceForDate = getPriceForDate( new DateTime( date ), pricingInformations );
							double priceWeighting = getPriceWeighting( date );
							if( priceWeightingMap.containsKey( priceForDate ) ) {
								priceWeighting += priceWeightingMap.get( priceForDate );
							}
							priceWeightingMap.put( priceForDate, priceWeighting );
						}
					}
					// Declared double, so fractional weights are summed exactly.
					double sumPriceWeightings = 0;
					double weighted = 0;
					// Forms the weighted mean of the prices. For example, three working days at
					// 100 and one at 130, each weighted 1.0, give (300 + 130) / 4 = 107.5.
					for( Double totalPrice : priceWeightingMap.keySet() ) {
						double priceWeightings = priceWeightingMap.get( totalPrice );
						sumPriceWeightings += priceWeightings;
						weighted += priceWeightings * totalPrice;
					}
					// When no day in the range had planned work, the sum stays 0, externalPrice
					// stays null and the result holds an empty double.
					if( sumPriceWeightings > 0 ) {
						externalPrice = weighted / sumPriceWeightings;
					}
				}
			}
		}

		// Typed empty values keep the result's value types even when no price or source was found.
		Value resultExternal = ( externalPrice != null ) ? new Value( externalPrice.doubleValue() ) : new Value( Value.TYPE_DOUBLE );
		Value resultSource = ( source != null ) ? new Value( source ) : new Value( Value.TYPE_DOCUMENT_LINK );

		ResultId externalResultId = new SimpleResultId( getFigureId(), param.getId() );
		BasicCompoundResult result = new BasicCompoundResult( externalResultId, new SimpleDatedValue( resultExternal, new Date() ) );
		// The source result rides along inside the price result; it is filled only for totals.
		ResultId sourceResultId = new SimpleResultId( ValidSourceExternalPriceJob.ID, param.getId() );
		Result sourceResult = new BasicResult( sourceResultId, new SimpleDatedValue( resultSource, new Date() ) );
		result.addOther( sourceResult );

		return result;
	}

	/**
	 * Shall we consider this date?
	 * If there is no planned work, then we shall ignore the date.
	 * @param date
	 * @return: if we shall consider this date
	 */
	protected boolean isWeighted( Date date ) {
		// Builds the employee from the stored document on every call, so create must have set
		// document before this runs.
		Employee emp = new Job( document ).getEmployee();
		// Queries planned working time for the single day, restricted to suitable contracts, and
		// sums all returned values.
		DateList dates = emp.findPlannedWorkingTimes( projectile, date, date, projectile.getComputationCache(), Employee.FindContract.ONLY_SUITABLE );
		double plannedWorkingTime = CollectionUtils.sumDouble( dates.values() );
		return ( plannedWorkingTime > 0.0 );
	}

	/**
	 * Weight of the given date; every date counts equally.
	 */
	protected double getPriceWeighting( Date date ) {
		// A constant weight makes the period price a plain mean over working days; subclasses can
		// override this to weight days differently.
		return 1.0;
	}

	private double getPriceForDate( DateTime date, List<PricingInformation> pricingInformations ) {
		// A day that no pricing entry covers keeps 0, and that 0 is averaged in like any other
		// price.
		double ret = 0.0f;
		for( PricingInformation pricingInformation : pricingInformations ) {
			DateTime priceDate = pricingInformation.getDate();
			Double totalPrice = pricingInformation.getTotalPrice();
			// Wenn das Datum, auf das sich der Preis bezieht 'vor' dem Betrachtungsdatum liegt,
			// dann werden die Tage im Sinne des aktuellen Preises mit diesem Betrachtungsdatum abgerechnet
			if( priceDate == null || priceDate.compare( date ) < 1 ) {
				ret = totalPrice;
			}
		}
		return ret;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		// The zero total carries the id reported by getFigureId().
		return new InitialTotalResult( getFigureId(), documentId, new Value( 0 ) );
	}



}
