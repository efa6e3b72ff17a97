/*
 * Computes the tracked receipt amount of a project for the requested period through
 * Turnover.getTrackedAmount, bounded by the parameter's dates unless it asks for the total. For
 * accumulated values it adds the same figure for the previous period when tracking began before
 * this period. Unless the parameter is flat, it also adds subprojects. When not accumulated, each
 * subproject's own figure comes through the manager. When accumulated, it adds the tracked amount
 * of each subproject's whole subtree for this period only.
 */
package de.norvovex.figures.project;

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

import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ReceiptTrackedProject extends AbstractProjectFigure {



	public final static FigureType TYPE = ProjectileFigureType.RECEIPT;
	public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED; 
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );




	public Result create( final String clientId, final FigureParam param, final FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = param.getDocument();
		ResultId resultId = new SimpleResultId( ID, param.getId() );

		DateTime start = null;
		DateTime end = null;

		// A total figure leaves start and end null, and these null bounds are passed on to every
		// tracked amount lookup below.
		if( !param.isTotal() ) {
			if( param.getDate1() != null ) {
				start = new DateTime( param.getDate1() );
			}
			if( param.getDate2() != null ) {
				end = new DateTime( param.getDate2() );
			}
		}

		Project project = new ProjectDocument( document );
		boolean deep = !param.isFlat();

		// This covers the receipt items of this project alone, and the loop below adds the
		// subprojects.
		double itemAmount = Turnover.getTrackedAmount( document, "Receipt", start, end );
		BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( itemAmount ), new Date() ) );

		if ( param.isAccumulated() ) {
			Date trackingStart = null;
			Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId( ProjectileFigureType.START, SOURCE, "Project" ), param, maxAge, true );
			if ( !jobStartResult.getValue().getValue().isNull() ) {
				trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();
			}
			// param.getDate1() must be non-null once a start exists. The previous period's figure
			// is computed through this class again, so accumulation reaches back period by period
			// until tracking start.
			if ( trackingStart != null && trackingStart.before( param.getDate1() ) ) {
				FigureParam previousPeriod = BasicParam.previousPeriod( param );

				Result previousResult =	figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );
				result.add( previousResult );
			}
		}	

		if( deep ) {
			EntityList projects = project.getSubprojects();
			for( int j = 0; j < projects.size(); j++ ) {
				Project subproject = (Project)projects.get( j );
				Document subDoc = ((ProjectDocument)subproject).getDocument();
				// When accumulated, a subproject adds only its tracked amount for this period,
				// together with its own subprojects; going through the figure manager instead
				// would add its previous periods a second time.
				if ( param.isAccumulated() ) {
					double itemAmountSub = getDeepTrackedAmount( subproject, start, end );
					BasicResult subResult = new BasicResult( resultId, new SimpleDatedValue( new Value( itemAmountSub ), new Date() ) );
					result.add( subResult );
				}
				else {
					// Each request runs this figure again for the subproject's document, which
					// then adds that subproject's own subprojects unless the parameter is flat.
					FigureParam projectParam = param.forDocument( subDoc );
					Result projectResult = figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge, true );
					result.add( projectResult );
				}
			}     
		} 

		return result;		

	}


	


	/**
	 * Adds the tracked receipt amount of the project and of every project below it, depth first.
	 * For A with subproject B, and B with subproject C, it returns receipt(A) + receipt(B) +
	 * receipt(C) for the same start and end. Each project in the tree must be a ProjectDocument,
	 * or the cast fails.
	 */
	private static double getDeepTrackedAmount( Project project, DateTime start, DateTime end ) {
		double amount = Turnover.getTrackedAmount( ((ProjectDocument)project).getDocument(), "Receipt", start, end );
		EntityList projects = project.getSubprojects();
		for( int j = 0; j < projects.size(); j++ ) {
			amount += getDeepTrackedAmount( (Project)projects.get( j ), start, end );
		}
		return amount;
	}


	public FigureId getFigureId() {
		return ID;
	}




	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}




}
