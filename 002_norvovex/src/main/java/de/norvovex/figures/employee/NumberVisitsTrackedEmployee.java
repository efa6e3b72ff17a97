/*
 * Counts an employee's visits by summing "NumberVisits" over the "Travel" documents linked to the
 * employee whose "TimeEnd" lies within the period. A total range removes both date bounds, while
 * an accumulated range removes only the lower bound, so no previous-period figure is needed. The
 * query runs against the employee document's own datastore, and the sum is returned with the
 * current time as its timestamp.
 */
package de.norvovex.figures.employee;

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
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class NumberVisitsTrackedEmployee
extends AbstractEmployeeFigure {

	public static final FigureType TYPE = ProjectileFigureType.NUMBER_VISITS;
	public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
	public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Employee" );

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
		if( ! param.isTotal() ) {
			// For an accumulated range start stays null, so the query below gets no lower bound.
			if( param.getDate1() != null && ! param.isAccumulated() ) {
				start = new DateTime( param.getDate1() );
			}
			if( param.getDate2() != null ) {
				end = new DateTime( param.getDate2() );
			}
		}
		
		Application application = document.getApplication();
		
		int numberVisits = 0;
		Query query = Query.create( false, "Travel" );
		// Travels are matched by a link to this employee document.
		query.add( Query.exp( "Employee", "=", new Value( new DocumentLink( document ) ) ) );
		if( start != null ) {
			// Both bounds on "TimeEnd" are inclusive, so a travel ending exactly on either date
			// counts.
			query.add( Query.exp( "TimeEnd", ">=", new Value( start ) ) );
		}
		if( end != null ) {
			query.add( Query.exp( "TimeEnd", "<=", new Value( end ) ) );
		}
		// The query runs against the employee document's own datastore.
		CollectionDocument travels = application.perform( query, document.getDatastore() );
		// No travels give zero; an accumulated range counts every travel up to the period's end.
		for( Document travelDocument : travels ) {
			// For example, travels with 2 and 3 visits give 5.
			numberVisits += travelDocument.intValue( "NumberVisits" );
		}

		return new BasicResult( resultId, new SimpleDatedValue( new Value( numberVisits ), new Date() ) );
	}

	@Override
	public FigureId getFigureId() {
		return ID;
	}

	@Override
	public Result createInitialTotal(
			DocumentId documentId,
			Document document ) {
		// The initial total for a document always starts at zero.
		return new InitialTotalResult( ID, documentId, new Value( 0 ) );
	}

}
