/*
 * Sums the PositionAmount field over the ProjectPosition documents that link to the project,
 * optionally limited to a booking date range. The range comes from the parameter's two dates
 * unless the parameter asks for the total, and each missing date leaves that side open. The sum is
 * returned directly, with no subprojects or earlier periods added, and the initial total is 0.
 */
package de.norvovex.figures.project;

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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class ProjectPositionPlannedProject extends AbstractProjectFigure {





	public final static FigureType TYPE = ProjectileFigureType.PROJECT_POSITION;
	public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED; 
	public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );





	public Result create( final String clientId, final FigureParam figureParam, final FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

		Document document = figureParam.getDocument();
		Application application = document.getApplication();
		ResultId resultId = new SimpleResultId( ID, figureParam.getId() );

		DateTime begin = null;
		DateTime end = null;

		// For a total figure both bounds stay null, so every linked position counts whatever its
		// booking date.
		if( !figureParam.isTotal() ) {
			if( figureParam.getDate1() != null ) {
				begin = new DateTime( figureParam.getDate1() );
			}
			if( figureParam.getDate2() != null ) {
				end = new DateTime( figureParam.getDate2() );
			}
		}

		Query query = new Query();
		query.setAccessControl( false );
		query.setDocumentType( "ProjectPosition" );
		// Only positions whose Project field links to this project's document match.
		query.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );
		if( begin != null ) {
			// Both bound comparisons include the bound itself, so a position booked exactly on
			// date1 or date2 is counted.
			query.add( Query.exp( "BookingDate", ">=", new Value( begin ) ) );
		}
		if( end != null ) {
			query.add( Query.exp( "BookingDate", "<=", new Value( end ) ) );
		}
		double sumAmount = 0;
		CollectionDocument positions = application.performQuery( query );
		// If no positions match, the sum stays 0. Otherwise each amount is added as a double.
		for( int i = 0; i < positions.getDocumentCount(); i++ ) {
			sumAmount = sumAmount + positions.getDocument( i ).doubleValue( "PositionAmount" );
		}

		return new BasicResult( resultId, new SimpleDatedValue( new Value( sumAmount ), new Date() ) );
	}





	public FigureId getFigureId() {
		return ID;
	}




	public Result createInitialTotal( DocumentId documentId, Document document ) {
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
