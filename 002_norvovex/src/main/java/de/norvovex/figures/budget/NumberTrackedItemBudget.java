/*
 * Computes a tracked number for one item of one project by summing the Number field of each
 * ItemSheet whose Project and Item equal those of the figure's document, optionally within a date
 * window. A total parameter ignores both dates and sums all matching sheets. When the parameter is
 * accumulated, the figures manager supplies the item start figure. If tracking began before this
 * period's first date, the same figure for the previous period is added to the sum.
 * createInitialTotal seeds totals with zero.
 */
package de.norvovex.figures.budget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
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

import de.norvovex.figures.project.AbstractProjectFigure;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class NumberTrackedItemBudget extends AbstractProjectFigure {

	public static final FigureType TYPE = ProjectileFigureType.NUMBER;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId(
		TYPE, SOURCE, "Budget");
	
	
	@Override
	public Result create(
		String clientId, FigureParam param,
		FiguresManager figuresManager, FigureAgeDefinition maxAge) {

		Document document = param.getDocument();
		
		ResultId resultId = new SimpleResultId( ID, param.getId() );

		// Both bounds stay null for a total parameter or a missing date, and a null bound adds no
		// Date condition, so the query is open on that side.
		DateTime start = null;
		DateTime end = null;
		if ( !param.isTotal() ) {
			if ( param.getDate1() != null ) {
				start = new DateTime( param.getDate1() );
			}
			if ( param.getDate2() != null ) {
				end = new DateTime( param.getDate2() );
			}
		}

		// Starts at 0.0, so when no sheet matches the figure's value is zero.
		double numberTrackedItem = 0.0;
		
		Query query = Query.create( 
			false, 
			"ItemSheet" );
		// Project and Item are copied from the figure's document, so only sheets booked on exactly
		// that pair are summed.
		query.add( Query.exp( "Project", "=", document.getValue( "Project" ) ) );
		query.add( Query.exp( "Item", "=", document.getValue( "Item" ) ) );
		if ( start != null ) {
			query.add( Query.exp( "Date", ">=", new Value( start ) ) );
		}
		if ( end != null ) {
			query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		}
		
		Application application = document.getApplication();
		CollectionDocument itemSheets = application.perform( 
			query, document.getDatastore() );

		for ( Document itemSheetDocument : itemSheets ) {
			numberTrackedItem +=  itemSheetDocument.doubleValue( "Number" );
		}

		// The value is stamped with the current time at computation, not with the period's dates.
		BasicResult result = new BasicResult( 
			resultId,
			new SimpleDatedValue( 
				new Value( numberTrackedItem ), 
				new Date() ) );

		if ( param.isAccumulated() ) {

			Date trackingStart = null;
			Result jobStartResult = figuresManager.getFigure( 
				clientId,
				new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Item" ),
				param,
				maxAge,
				true );
			// An empty start value leaves trackingStart null, which skips the previous-period
			// addition below.
			if ( !jobStartResult.getValue().getValue().isNull() ) {
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}

			// add previous result until item tracking start
			if ( trackingStart != null && 
				trackingStart.before( param.getDate1() ) ) {
				
				// For example, with an item start before date1, the previous-period figure under
				// ID is fetched and its value is added to this period's sheet sum.
				FigureParam previousPeriod = BasicParam.previousPeriod( param );
				
				Result previousResult = figuresManager.getFigure( 
					clientId,
					ID,
					previousPeriod,
					maxAge,
					true );
				result.add( previousResult );
			}
		}

		return result;
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(
		DocumentId documentId,
		Document document ) {
		
		// A new total starts at zero for the given document id.
		return new InitialTotalResult( 
			ID, 
			documentId, 
			new Value( 0 ) );
	}
	
}
