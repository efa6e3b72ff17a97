/*
 * Computes a project's contract turnover from Contract documents: either every contract found
 * below the project (deep) or only those linked directly to it (flat), filtered by the requested
 * date window. For a total figure, each contract adds its per-payment share times the count from
 * Contract.calculatePeriods. For a dated figure, each contract adds its yearly amount weighted by
 * how much of the window it covers, as worked out by calculateOverlapPart. Accumulated figures
 * also add the same figure for the previous period, fetched through the FiguresManager, when a
 * contract began before the window.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.ResultId;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.project.Contract;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.QueryUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Sums up turnover of project contracts.
 */
public class TurnoverContractTrackedProject

	extends AbstractProjectFigure {

	public static final FigureType TYPE =
		ProjectileFigureType.TURNOVER_CONTRACT;
	public static final FigureSource SOURCE =
		ProjectileFigureSource.TRACKED;
	/**
	 * The same type, source and "Project" key are rebuilt for the previous-period lookup in
	 * create, so both refer to this one figure.
	 */
	public static final FigureId ID =
		new SimpleFigureId ( TYPE, SOURCE, "Project" );
	
	
	
	@Override
	public Result create(
		String clientId,
		FigureParam param,
		FiguresManager figuresManager,
		FigureAgeDefinition maxAge ) {

		Document document = param.getDocument ( );
		Application application = document.getApplication ( );
		
		
		ResultId resultId =
			new SimpleResultId ( ID, param.getId ( ) );
		
		// Both stay null for a total figure. A dated figure needs both bounds set before any
		// contract can add turnover.
		DateTime start = null;
		DateTime end = null;
		
		if ( !param.isTotal ( ) ) {
			
			if ( param.getDate1 ( ) != null )
				start = new DateTime ( param.getDate1 ( ) );
			
			if ( param.getDate2 ( ) != null )
				end = new DateTime ( param.getDate2 ( ) );
		}
		
		boolean deep = !param.isFlat ( );
		
		double turnover = 0;

		CollectionDocument contracts = new CollectionDocument ( application );
		
		if ( deep ) {
			
			Project projectUtil = new Project ( document );
			
			List <QueryExpression> queryExpressions =
				new ArrayList <QueryExpression> ( );
			
			// Matches the contract's DateBegin and DateEnd against the window. When
			// getIntervalQuery returns null, no date condition is added and contracts of any date
			// are read.
			QueryExpression datesExp = QueryUtils.getIntervalQuery (
				start, end, "DateBegin", "DateEnd" );
			if ( datesExp != null )
				queryExpressions.add ( datesExp );

			// Deep mode: the Project helper collects Contract documents for the project, with the
			// date condition passed as an extra expression.
			contracts = projectUtil.getActualOfType (
				true,
				false,
				"Contract",
				new ArrayList ( ),
				queryExpressions );
		}
		else {
			
			Query query = new Query ( );
			query.setAccessControl ( false );
			query.setDocumentType ( "Contract" );
			
			QueryExpression datesExp =
				QueryUtils.getIntervalQuery (
					start, end, "DateBegin", "DateEnd" );
			if ( datesExp != null )
				query.add ( datesExp );
			
			// Flat mode: only contracts whose Project field links to this project document itself.
			query.add ( Query.exp (
				"Project",
				"=",
				new Value ( document.createDocumentLink ( ) ) ) );

			contracts = application.performQuery ( query );
		}
		
		// Number of querying periods per year
		int periods = 1;
		
		// Payments per year for the requested interval; with no interval it stays 1. DAILY and
		// WEEKLY give 0, which makes calculateOverlapPart return 0, so those intervals add nothing
		// in the non-monthly branch below.
		if ( param.getInterval ( ) != null ) {
			
			if ( param.getInterval ( ) == TimeInterval.DAILY )
				periods = 0;
			else
			if ( param.getInterval ( ) == TimeInterval.WEEKLY )
				periods = 0;
			else
			if ( param.getInterval ( ) == TimeInterval.MONTHLY )
				periods = 12;
			else
			if ( param.getInterval ( ) == TimeInterval.QUARTERLY )
				periods = 4;
			else
			if ( param.getInterval ( ) == TimeInterval.HALFYEARLY )
				periods = 2;
			else
			if ( param.getInterval ( ) == TimeInterval.YEARLY )
				periods = 1;
		}
	
		DateTime earliestContractBegin = null;
		
		for ( int c = 0; c < contracts.getDocumentCount ( ); c++ ) {
			
			Document contract = contracts.getDocument ( c );
			
			// Tracks the smallest DateBegin over all contracts. It stays null when no contract is
			// found, which skips the accumulation step at the end.
			if ( earliestContractBegin == null )
				earliestContractBegin = contract.dateValue ( "DateBegin" );
			else
			if ( contract.dateValue ( "DateBegin" ).compare (
				earliestContractBegin ) < 0 ) {
				
				earliestContractBegin = contract.dateValue ( "DateBegin" );
			}

			// The contract's turnover per year; every branch below divides it into per-period
			// shares.
			double yearlyAmount =
				contract.doubleValue ( "NormalizedByYear" );

			if ( param.isTotal ( ) ) {
				
				Value period = contract.getValue ( "Period" );
				
				int contractPeriods = 1;
				
				// Maps the contract's own Period text to payments per year. Daily and Weekly map
				// to 0, so they add no turnover. An unmatched text keeps 1.
				if ( period.compareTo ( (byte) 0,
					new Value ( "Daily" ) ) )
					contractPeriods = 0;
				else
				if ( period.compareTo ( (byte) 0,
					new Value ( "Weekly" ) ) )
					contractPeriods = 0;
				else
				if ( period.compareTo ( (byte) 0,
					new Value ( "Monthly" ) ) )
					contractPeriods = 12;
				else
				if ( period.compareTo ( (byte) 0,
					new Value ( "Quartal" ) ) )
					contractPeriods = 4;
				else
				if ( period.compareTo ( (byte) 0,
					new Value ( "Halfyearly" ) ) )
					contractPeriods = 2;
				else
				if ( period.compareTo ( (byte) 0,
					new Value ( "Yearly" ) ) )
					contractPeriods = 1;
				
				// Example: NormalizedByYear 12000 with Period "Monthly" gives 12000 / 12 = 1000
				// per payment, multiplied by the count calculatePeriods returns for this contract.
				int maxPeriods = Contract.calculatePeriods ( contract );
				
				if ( contractPeriods > 0 )
					turnover += ( yearlyAmount / contractPeriods ) * ( maxPeriods );
			}
			else {

				// Without both window bounds, a dated figure adds nothing for this contract.
				if ( start != null && end != null ) {
					
					Value period = contract.getValue ( "Period" );

					if ( period.compareTo ( (byte) 0,
						new Value ( "Quartal" ) ) ||
						period.compareTo ( (byte) 0,
							new Value ( "Halfyearly" ) ) ||
						period.compareTo ( (byte) 0,
							new Value ( "Yearly" ) ) ) {

						// Override time interval with a monthly interval if 
						// contract period is quarterly, halfyearly or yearly
						
						List <TimePeriod> intervals = DateUtils.createIntervals (
							start.getTime ( ), end.getTime ( ), TimeInterval.MONTHLY );
						
						Iterator <TimePeriod> iterator = intervals.iterator ( );
						
						while ( iterator.hasNext ( ) ) {
							
							TimePeriod timePeriod = iterator.next ( );
							
							// With 12 periods the divisor is 12 / 12 = 1, so a fully covered month
							// weighs 1 and a partial month its day fraction. For example, 12000 a
							// year and a month weight of 0.5 add 500.
							double weight = calculateOverlapPart (
								contract,
								timePeriod.getStart ( ),
								timePeriod.getEnd ( ),
								12 );
							
							if ( weight > 0 ) {

								turnover += ( yearlyAmount / 12 ) * weight;
							}
						}
					}
					else {
						
						// Other Period texts use the requested interval's count. Periods of 0
						// yield weight 0, so the division below is never reached.
						double weight = calculateOverlapPart (
							contract, start, end, periods );
						
						if ( weight > 0 ) {
							
							turnover += ( yearlyAmount / periods ) * weight;
						}
					}
				}
			}
		}
		
		BasicResult result =
			new BasicResult (
				resultId,
					new SimpleDatedValue (
						new Value ( turnover ),
						new Date ( ) ) );
		
		
		// The previous period's figure is computed by this same method, so it may itself reach
		// further back while contracts still began earlier.
		if ( param.isAccumulated ( ) ) {
			
			// Fix for accumulation: If the longtime series of accumulated
			// values does not start at the contract's begin time, then
			// add previous period.
			
			Date trackingStart = null;
			
			if ( earliestContractBegin != null )
				trackingStart = earliestContractBegin.getTime ( );

			if ( trackingStart != null && trackingStart.before ( param.getDate1 ( ) ) ) {
				
				FigureParam previousPeriod =
					BasicParam.previousPeriod ( param );
				
				Result previousResult = figuresManager.getFigure (
					clientId, new SimpleFigureId ( TYPE, SOURCE, "Project" ),
					previousPeriod, maxAge, true );
			
				result.add ( previousResult );
			}
		}
		
		return result;
	}
	

	/**
	 * Returns the contract's weight within [start, end], measured in periods of 12 / periods
	 * months: 1 when the window holds the whole contract, rounded months when the overlap is
	 * whole-month aligned or matches the window, and otherwise a day fraction.
	 */
	private double calculateOverlapPart (
		Document contract, DateTime start, DateTime end, int periods ) {
		
		//    [---] contract period
		// =====        query period before contract
		//        ===   query period inside contract
		//   ===        query period overlapping contract beginning
		//      ===     query period overlapping contract beginning and end
		//          === query period after contract
		
		if ( periods == 0 )
			return 0;

		DateTime contractBegin = contract.dateValue ( "DateBegin" );
		DateTime contractEnd = contract.dateValue ( "DateEnd" );
		
		// The window spans the entire contract, so the contract counts as exactly one period
		// whatever its length.
		if ( start.compareTo ( contractBegin ) <= 0 &&
			contractEnd.compareTo ( end ) <= 0 )
			return 1;
		
		// The intersection of contract and window: the later of the two begins and the earlier of
		// the two ends.
		Date beginDate = DateUtils.getMax (
			contractBegin.getTime ( ), start.getTime ( ) );
		
		Date endDate = DateUtils.getMin (
			contractEnd.getTime ( ), end.getTime ( ) );
		
		// True only when both the window and the contract begin on the 1st of a month.
		boolean beginWithSameDayOfMonth = false;
		
		if ( start.get ( Calendar.DAY_OF_MONTH ) == 1 &&
			contractBegin.get ( Calendar.DAY_OF_MONTH ) == 1 )
			beginWithSameDayOfMonth = true;
		
		boolean endWithSameDayOfMonth = false;

		// Normalize to midnight for endWithSameDayOfMonth:
		DateTime endMidnight = new DateTime ( end );
		DateTime contractEndMidnight = new DateTime ( contractEnd );
		endMidnight.setMidnight ( true );
		contractEndMidnight.setMidnight ( true );
		if ( endMidnight.get ( Calendar.DAY_OF_MONTH ) == 1 &&
			contractEndMidnight.get ( Calendar.DAY_OF_MONTH ) == 1 )
			endWithSameDayOfMonth = true;
		
		// Length of the intersection in days. The month branches turn it into months by dividing
		// by 30 and rounding, e.g. 89 days gives round(2.97) = 3.
		double days = new DateTime ( beginDate ).daysUntil ( new DateTime ( endDate ) );
		
		DateTime temp = new DateTime ( end );
		temp.add ( Calendar.DATE, 1 );
		
		// Length of the whole window in days, counted up to the day after end; a value of 29 is
		// reduced to 28.
		long maxDays = start.daysTill ( temp );
		
		if ( maxDays == 29 )
			maxDays -= 1;
		
		// beginDate is never before start and endDate never after end, so the last two checks
		// always hold; the two day-of-month flags decide this branch.
		if ( beginWithSameDayOfMonth &&
			endWithSameDayOfMonth &&
			start.compare ( new DateTime ( beginDate ) ) <= 0 &&
			end.compare ( new DateTime ( endDate ) ) >= 0 ) {
			
			return ( (double) Math.round ( days / 30 ) ) / ( 12 / periods );
		}
		else
		if ( start.compare ( new DateTime ( beginDate ) ) == 0 &&
			end.compare ( new DateTime ( endDate ) ) == 0 ) {
			
			// Integer division gives months per period. For example, a Jan 1 to Mar 31 window
			// inside a yearly contract with periods 4 gives about 89 days, round to 3, and 3 / (12
			// / 4) = 1.
			return ( (double) Math.round ( days / 30 ) ) / ( 12 / periods );
		}
		else {
		
			// Day fraction for partial overlaps, rounded to four places. For example, days 15 and
			// maxDays 31 with periods 12 give 16 / 31 = 0.5161.
			return Value.round (
				( days + 1 ) / maxDays, 4 ) / ( 12 / periods );
		}
	}
	
	
	@Override
	public FigureId getFigureId ( ) {
		return ID;
	}
	
	
	/**
	 * Every total of this figure starts at 0.
	 */
	@Override
	public Result createInitialTotal (
		DocumentId documentId, Document document ) {

		return new InitialTotalResult ( ID, documentId, new Value ( 0 ) );
	}
}
