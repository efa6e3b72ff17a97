/*
 * Computes a project's tracked salary cost as a figure value, over an optional date window and
 * optionally accumulated over earlier periods. create reads the window from the parameter unless a
 * total is requested. It then asks the project helper for the tracked cost, passing the
 * computation cache of the Projectile component, and wraps the cost's internal actual amount in a
 * result. When accumulation is requested and the project's tracked start date lies before the
 * period start, create asks the figures manager for this figure's previous period and adds that
 * result to the current one.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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

import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.Project;
import de.norvovex.projectile.Cost;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;
import java.util.Hashtable;

public class CostTrackedProject
		extends
		AbstractProjectFigure {

	public final static FigureType TYPE = ProjectileFigureType.COST;

	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	
	/**
	 * create also builds the id for the previous-period request from TYPE, SOURCE and "Project",
	 * so that id always equals this one.
	 */
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

	
	
	public CostTrackedProject() {
	}



	@Override
	public Result create( String clientId, 
			FigureParam figureParam, 
			FiguresManager figuresManager, 
			FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();

		Application application = document.getApplication();
		
		Projectile projectile = application.getComponentOfType( Projectile.class );
		
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		// Zero is the fallback value. It stays when the cost lookup returns null or fails with a
		// datastore error.
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
		
		ComputationCache recalculateCache = projectile.getComputationCache();
		
		Project projectUtil = new Project( document );
		
		DateTime start = null;
		
		DateTime end = null;
		
		// A flat parameter restricts the cost to this project; otherwise the helper is asked to
		// include subprojects.
		boolean deep = !figureParam.isFlat();
		
		// For a total figure both bounds stay null, so the whole tracked history counts. Otherwise
		// a missing date leaves that side of the window open.
		if( !figureParam.isTotal() ) {
			
			if( figureParam.getDate1() != null ) {
				
				start = new DateTime( figureParam.getDate1() );
			}
			
			if( figureParam.getDate2() != null ) {
				
				end = new DateTime( figureParam.getDate2() );
			}
		}
		
		try {
			Cost trackedCost = projectUtil.getTrackedCost( deep, true, "Salary", start, end, recalculateCache, new Hashtable() );
			if( trackedCost != null ) {
				// Only the internal actual part of the cost becomes the figure value.
				double amount = trackedCost.getInternalActual().doubleValue();
				result = new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );		
			}
		} catch (DatastoreException ex) {
			// The error is logged and not rethrown, so the caller gets the zero result.
			application.log( ex );
		}
		if( figureParam.isAccumulated() ) {
			
			Date trackingStart = null;
			
			// The project's tracked start date is read with the same parameter. A null value means
			// no start is known, and accumulation is then skipped.
			Result projectTrackStartResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Project" ), figureParam, maxAge, true );
			
			if( !projectTrackStartResult.getValue().getValue().isNull() ) {
				
				trackingStart = projectTrackStartResult.getValue().getValue().dateValue().getTime();
			}
			
			// Example: for a March period with tracking from January, February's figure is added.
			// If that request is accumulated too, it adds January in turn. The chain ends at the
			// first period that does not start after the tracking start.
			if( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
				
				FigureParam previousPeriod = BasicParam.previousPeriod( figureParam );
				Result previousResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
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
	public Result createInitialTotal( DocumentId documentId, Document document ) {
		
		// The initial total starts at zero, like the fallback result of create.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}
	
}
