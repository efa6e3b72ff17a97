/*
 * Sums the Hours of the invoice lines marked as billed effort, taken from the project's billed
 * invoice headers and limited by InvoiceDate. If the parameter is not flat, invoice headers from
 * sub-projects are included through Project.getActualOfType. Otherwise a direct query limited to
 * this project is used. Accumulated figures add the previous period's figure, requested from the
 * FiguresManager.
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

import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.project.InvoiceHeader;
import de.norvovex.project.Project;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Calculates the billed effort.
 */
public class BilledEffortTrackedProject extends AbstractProjectFigure {


    public static final FigureType TYPE = ProjectileFigureType.BILLED_EFFORT;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * The same type, source and qualifier are rebuilt when the previous period is requested.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // A total starts at zero hours.
        return new InitialTotalResult( getFigureId(), documentId, new Value( 0 ) );
    }


    @Override
    public Result create( String user, FigureParam figureParam, FiguresManager figureManager, FigureAgeDefinition maxAge ) {
        Document projectDocument = figureParam.getDocument();
        ResultId projectResultId = new SimpleResultId( getFigureId(), figureParam.getId() );
        Application application = projectDocument.getApplication();
        double hours = 0;

        DateTime start = null;
        DateTime end = null;
        // Totals ignore the parameter dates. Missing dates leave that side of the InvoiceDate
        // range open.
        if ( !figureParam.isTotal() ) {
            if ( figureParam.getDate1() != null ) {
                start = new DateTime( figureParam.getDate1() );
            }
            if ( figureParam.getDate2() != null ) {
                end = new DateTime( figureParam.getDate2() );
            }
        }
        boolean deep = !figureParam.isFlat();

        // This initial empty collection is always replaced by one of the two branches below.
        CollectionDocument billedInvoiceHeaders = new CollectionDocument( application );

        if ( deep ) {
            Project projectBean = new Project( projectDocument );

            List<QueryExpression> expressions = new ArrayList<>();
            // Restricts the result to headers whose InvoiceStatus equals the BILLED constant's
            // string form. Unbilled invoices never add hours.
            QueryExpression exp = new QueryExpression(
                    "InvoiceStatus",
                    ( byte ) 0,
                    new Value( InvoiceStatus.BILLED.toString() ) );
            expressions.add( exp );

            // Date limits are added only when present, so a total figure counts billed invoices of
            // any date.
            if ( start != null ) {
                expressions.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );
            }
            if ( end != null ) {
                expressions.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
            }

            // The deep variant collects InvoiceHeader documents from the project and its
            // sub-projects with the given status and date expressions.
            billedInvoiceHeaders = projectBean.getActualOfType(
                    true,
                    false,
                    "InvoiceHeader",
                    new ArrayList<>(),
                    expressions );

        } else {

            // The flat variant queries InvoiceHeader documents linked directly to this project,
            // with access control turned off, using the same status and date conditions.
            Query query = new Query();
            query.setAccessControl( false );
            query.setDocumentType( "InvoiceHeader" );
            query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );
            if ( start != null ) {
                query.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );
            }
            if ( end != null ) {
                query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );
            }
            query.add( Query.exp( "Project", "=", new Value( projectDocument.createDocumentLink() ) ) );

            billedInvoiceHeaders = application.performQuery( query );

        }


        // Two nested loops: every line of every billed header is inspected.
        for ( int k = 0; k < billedInvoiceHeaders.getDocumentCount(); ++k ) {
            Document invoiceHeaderDocument = billedInvoiceHeaders.getDocument( k );
            InvoiceHeader invoiceHeaderUtility = new InvoiceHeader( invoiceHeaderDocument );
            CollectionDocument invoiceLines = invoiceHeaderUtility.getLines();
            for ( int l = 0; l < invoiceLines.getDocumentCount(); ++l ) {
                Document invoiceLineDocument = invoiceLines.getDocument( l );
                // only if calculation is wanted
                if ( invoiceLineDocument.hasValue( "BilledEffort" ) ) {
                    if ( invoiceLineDocument.booleanValue( "BilledEffort" ) ) {
                        double value = invoiceLineDocument.doubleValue( "Hours" );
                        // For example, lines of 4 hours (true), 2 hours (false) and 3 hours
                        // (unset) add up to 4.
                        hours += value;
                    }
                }
            }
        }

        // The result is dated with the current time.
        BasicResult projectResult = new BasicResult( projectResultId, new SimpleDatedValue( new Value( hours ), new Date() ) );

        if ( figureParam.isAccumulated() ) {
            // A fixed cut-off, built with the deprecated Date constructor, which takes the year
            // minus 1900 and a zero-based month.
            Date start2 = new Date( 2005 - 1900, 0, 1 );

            // The previous period is added only while this period starts after the cut-off, so the
            // accumulated chain stops there.
            if ( start2 != null && start2.before( figureParam.getDate1() ) ) {
                FigureParam prevFigureParam = BasicParam.previousPeriod( figureParam );
                Result prevResult = figureManager.getFigure(
                        user,
                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        prevFigureParam,
                        maxAge,
                        true );
                // Combines this period's hours with the accumulated hours of the previous period.
                projectResult.add( prevResult );
            }
        }
        return projectResult;
    }

}
