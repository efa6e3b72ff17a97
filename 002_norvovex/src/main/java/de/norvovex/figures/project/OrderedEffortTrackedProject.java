/*
 * Computes a project's tracked ordered effort: the Hours of each confirmation line flagged
 * OrderedEffort, taken from billed ConfirmationHeaders and optionally limited to a
 * ConfirmationDate range. Deep requests (not flat) let the Project helper gather the confirmations
 * through getActualOfType. Flat requests query only confirmations whose Project links to this
 * document. Both paths feed one loop that opens each confirmation's lines through
 * ConfirmationHeader. Accumulated requests add the previous period's figure from the
 * FiguresManager until a fixed cutoff date is reached.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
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

import de.norvovex.pmkernel.ConfirmationStatus;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.ConfirmationHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderedEffortTrackedProject extends AbstractProjectFigure {

    public static final FigureType TYPE = ProjectileFigureType.ORDERED_EFFORT;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create(
        String clientId,
        FigureParam param,
        FiguresManager figuresManager,
        FigureAgeDefinition maxAge
    ) {

        Document document = param.getDocument();

        final ResultId resultId = new SimpleResultId( ID, param.getId() );

        Application application = document.getApplication();

        DateTime date1 = null;
        DateTime date2 = null;

        // Total requests keep both bounds null, so neither path adds a date condition.
        if ( !param.isTotal() ) {
            if ( param.getDate1() != null) date1 = new DateTime( param.getDate1() );
            if ( param.getDate2() != null) date2 = new DateTime( param.getDate2() );
        }

        // Deep is the default; only a flat parameter restricts the sum to confirmations linked
        // directly to this project.
        boolean deep = !param.isFlat();


        double orderedHours = 0;

        // Initialised empty so cds is never null; each branch then replaces it with its own
        // collection.
        CollectionDocument cds = new CollectionDocument(application);

        if ( deep ) {

            Project projectUtil = new Project( document );

            List<QueryExpression> queryExpressions = new ArrayList<QueryExpression>();

            // The conditions go to the Project helper rather than to a Query, so the status
            // condition is built directly as a QueryExpression.
            QueryExpression exp = new QueryExpression("ConfirmationStatus", (byte) 0, new Value( ConfirmationStatus.BILLED.toString() ) );
            queryExpressions.add( exp );

            // Date bounds are inclusive and added only when set, as in the flat path.
            if ( date1 != null ) {
                queryExpressions.add(Query.exp("ConfirmationDate", ">=", new Value( date1 ) ) );
            }
            if ( date2 != null ) {
                queryExpressions.add(Query.exp("ConfirmationDate", "<=", new Value( date2 ) ) );
            }

            // getActualOfType applies the collected expressions to ConfirmationHeader documents,
            // with an empty list as its other collection argument.
            cds = projectUtil.getActualOfType( true, false, "ConfirmationHeader", new ArrayList(), queryExpressions );

        } else {

            // Flat path: one query for confirmations linked to this document, with a billed status
            // and the same inclusive date bounds.
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "ConfirmationHeader" );
            query.add(
                Query.exp(
                    "ConfirmationStatus", 
                    "=", 
                    new Value( InvoiceStatus.BILLED.toString() )
                ) 
            );

            if ( date1 != null ) {
                query.add(
                    Query.exp(
                        "ConfirmationDate", 
                        ">=", 
                        new Value( date1 )
                    )
                );
            }
            if ( date2 != null ) {
                query.add(
                    Query.exp(
                        "ConfirmationDate", 
                        "<=", 
                        new Value( date2 )
                    )
                );
            }

            query.add(
                Query.exp(
                    "Project", 
                    "=", 
                    new Value( document.createDocumentLink() )
                )
            );

            cds = application.performQuery( query );

        }

        // Hours are read from the lines, not from the header, so each confirmation's line
        // collection is loaded in turn.
        for ( int c = 0; c < cds.getDocumentCount(); c++ ) {

            Document confirmation = cds.getDocument( c );
            ConfirmationHeader cu = new ConfirmationHeader( confirmation );
            CollectionDocument lines = cu.getLines();

            for ( int l = 0; l < lines.getDocumentCount(); l++ ) {

                Document line = lines.getDocument( l );

                // hasValue guards against lines where the flag was never set, so only lines
                // explicitly true count. For example, lines of 8 h flagged, 4 h unflagged and 2 h
                // unset give 8.0.
                if ( line.hasValue( "OrderedEffort" ) && line.booleanValue( "OrderedEffort" ) ) {
                    orderedHours += line.doubleValue( "Hours" );
                }

            }

        }

        // The value is dated with the current time, not with the requested period.
        final BasicResult result  = new BasicResult( resultId, new SimpleDatedValue( new Value( orderedHours ), new Date() ) );

        if ( param.isAccumulated() ) {

            // 1 January 2005 (deprecated Date constructor counts years from 1900, months from 0)
            Date past = new Date( 2005 - 1900, 0, 1 );

            // past is never null here; only the date1 test matters, and it stops the chain of
            // previous-period requests once date1 is no longer after the cutoff.
            if ( ( past != null ) && ( past.before( param.getDate1() ) ) ) {

                FigureParam previousPeriod = BasicParam.previousPeriod( param );

                // Fetching through the manager supplies the earlier period under the same maxAge,
                // and that figure is merged into this one.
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
    public Result createInitialTotal( 
        DocumentId      documentId,
        Document        document
    ) {
        // A fresh total starts at zero ordered hours.
        return new InitialTotalResult( 
            ID, 
            documentId, 
            new Value( 0 ) 
        );
    }

}
