/*
 * Counts a project's tracked visits by querying the travel documents linked to it and summing
 * their "NumberVisits" values. The query compares each travel's "TimeEnd" with the period bounds
 * taken from the parameter. Only the project's own travels are read: no subproject figures are
 * requested and the flat flag is not consulted.
 */
package de.norvovex.figures.project;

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

public class NumberVisitsTrackedProject
    extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.NUMBER_VISITS;
    public final static FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId,
                          FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {
        Document document = param.getDocument();
        ResultId resultId = new SimpleResultId( ID, param.getId() );

        DateTime start = null;
        DateTime end = null;

        // In total mode, or without dates, the matching bound is dropped and the query stays open
        // on that side; an accumulated range has no start bound either.
        if( !param.isTotal() )
        {
            if( param.getDate1() != null && !param.isAccumulated() )
            {
                start = new DateTime( param.getDate1() );
            }

            if( param.getDate2() != null )
            {
                end = new DateTime( param.getDate2() );
            }
        }

        Application application = document.getApplication();

        int numberVisits = 0;

        Query query = Query.create( false, "Travel" );
        // Travels are matched on a link to this project document only.
        query.add( Query.exp( "Project", "=", new Value( new DocumentLink( document ) ) ) );

        // Both bounds are inclusive on "TimeEnd", so a travel ending exactly at the start or end
        // is counted. In accumulated mode only the upper bound applies.
        if( start != null )
        {
            query.add( Query.exp( "TimeEnd", ">=", new Value( start ) ) );
        }

        if( end != null )
        {
            query.add( Query.exp( "TimeEnd", "<=", new Value( end ) ) );
        }

        // The query runs against the project document's own datastore.
        CollectionDocument travels = application.perform( query, document.getDatastore() );

        for( Document travelDocument : travels )
        {
            // Values are summed as ints. Travels with 2, 0 and 3 visits give 5, and with no
            // travels the result is 0.
            numberVisits += travelDocument.intValue( "NumberVisits" );
        }

        // The count is stored as an integer value, while the other figures start from 0.0.
        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( numberVisits ), new Date() ) );

        return result;
    }

    @Override
    public FigureId getFigureId()
    {
        return ID;
    }

    @Override
    public Result createInitialTotal( DocumentId documentId, Document document )
    {
        // The initial total is zero whatever the document holds.
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
