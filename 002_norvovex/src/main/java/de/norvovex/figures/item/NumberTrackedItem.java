/*
 * Sums the "Number" field of the ItemSheet documents linked to one item, as a figure for that
 * item, within the parameter's date window unless it is a total. For accumulated parameters it
 * reads the item's START figure through the figures manager. If tracking began before the period
 * start, it also fetches this figure for the previous period and adds that result to its own. The
 * initial total is zero.
 */
package de.norvovex.figures.item;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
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

/**
 * Item document figure
 * summing up item numbers.
 */
public class NumberTrackedItem extends AbstractProjectFigure {
	
	public static final FigureType TYPE = ProjectileFigureType.NUMBER;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID =
		new SimpleFigureId( TYPE, SOURCE, "Item" );

	@Override
	public Result create(
			String clientId,
			FigureParam param,
			FiguresManager figuresManager,
			FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId( ID, param.getId() );
		
		DateTime start = null;
		DateTime end = null;
		
		// Bounds are only taken from a non-total parameter. A null bound adds no date condition to
		// the query.
		if( !param.isTotal() ) {
			if( param.getDate1() != null ) start = new DateTime( param.getDate1() );
			if( param.getDate2() != null ) end = new DateTime( param.getDate2() );
		}
		
		double numberTrackedItem = 0;
		
		Query query = Query.create( false, "ItemSheet" );
		query.add( Query.exp( "Item", "=", new Value( new DocumentLink( document ) ) ) );
		// The lower bound stays in place even for accumulated parameters, because earlier
		// quantities arrive via the previous-period figure.
		if( start != null ) query.add( Query.exp( "Date", ">=", new Value( start ) ) );
		if( end != null ) query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		Application application = document.getApplication();
		// Queried against the item document's own datastore.
		CollectionDocument itemSheets = application.perform( query, document.getDatastore() );
		
		for( Document itemSheetDocument : itemSheets ) {

			// Each sheet contributes its Number. No matching sheets leaves the sum at 0.
			numberTrackedItem += itemSheetDocument.doubleValue( "Number" );
			
		}

		BasicResult result = new BasicResult(
				resultId, new SimpleDatedValue( new Value( numberTrackedItem ), new Date() ) );
		
		if( param.isAccumulated() ) {
			
			Date trackingStart = null;
			Result jobStartResult = figuresManager.getFigure(
					clientId,
					new SimpleFigureId(
						ProjectileFigureType.START,
						SOURCE,
						"Item" ),
					param,
					maxAge,
					true );
			// An empty START value leaves trackingStart null, which skips the previous-period step
			// entirely.
			if( !jobStartResult.getValue().getValue().isNull() )
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			
			if( trackingStart != null ) {
				
				// Example: with tracking from 15 March and a period starting 1 April, March is
				// added. For the March period, 15 March is not before 1 March, so nothing older is
				// requested.
				if( trackingStart.before( param.getDate1() ) ) {
					
					FigureParam previousPeriod = BasicParam.previousPeriod( param );
					// Requested under this same figure key, so the manager resolves the earlier
					// period for this item's Number figure.
					Result previousResult = figuresManager.getFigure( clientId,
						new SimpleFigureId( TYPE, SOURCE, "Item" ),
						previousPeriod, maxAge, true );
					result.add( previousResult );
					
				}
				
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
		return new InitialTotalResult( ID, documentId, new Value(0));
	}
	
}
