/*
 * Computes billed invoice turnover for a project within the parameter's date range, optionally
 * cumulative. It selects invoice headers whose status is BILLED in one of two ways. When the
 * parameter is not flat it searches across the project tree through the Project helper; when it is
 * flat it runs a direct query on the project link. It then sums their amounts. For accumulated
 * parameters it adds the same figure for the previous period as long as billing started before the
 * current period, which chains backwards through the figures manager one period at a time.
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
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TurnoverTrackedInvoiceProject extends AbstractProjectFigure
{

  public static final FigureType TYPE =
      ProjectileFigureType.TURNOVER_INVOICE;

  public static final FigureSource SOURCE =
      ProjectileFigureSource.TRACKED;

  public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );



  @Override
  public FigureId getFigureId()
  {
    return ID;
  }



  @Override
  public Result createInitialTotal( DocumentId documentId, Document document )
  {
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }



  @Override
  public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge )
  {

    Document document = param.getDocument();

    Application application = document.getApplication();

    ResultId resultId = new SimpleResultId( ID, param.getId() );


    DateTime start = null;

    DateTime end = null;

    // For a total figure the date bounds stay null, so no InvoiceDate condition is added and all
    // billed invoices count. Otherwise each bound is applied only when its date is set, so the
    // range may be open on either side.
    if( !param.isTotal() )
    {
      if( param.getDate1() != null )
        start = new DateTime( param.getDate1() );

      if( param.getDate2() != null )
        end = new DateTime( param.getDate2() );
    }


    boolean deep = ! param.isFlat();

    double turnover = 0d;

    // This empty collection is always replaced by one of the two branches below.
    CollectionDocument billedInvoices = new CollectionDocument( application );

    if( deep )
    {
      Project projectUtil = new Project( document );

      List<QueryExpression> queryExpressions = new ArrayList<>();

      QueryExpression exp = new QueryExpression( "InvoiceStatus", (byte) 0,
          new Value( InvoiceStatus.BILLED.toString() ) );
      queryExpressions.add( exp );

      if( start != null )
        queryExpressions.add( Query.exp("InvoiceDate", ">=", new Value( start ) ) );

      if( end != null )
        queryExpressions.add( Query.exp("InvoiceDate", "<=", new Value( end ) ) );

      // In the deep branch the status and date conditions are passed as expressions to the Project
      // helper rather than built into a Query.
      billedInvoices = projectUtil.getActualOfType( true, false, "InvoiceHeader",
          new ArrayList<>(), queryExpressions );
    }
    else
    {
      Query query = new Query();
      // The flat query switches access control off and filters on the same status and date bounds.
      // It is restricted to invoices whose Project field links to this document.
      query.setAccessControl( false );
      query.setDocumentType( "InvoiceHeader" );
      query.add( Query.exp( "InvoiceStatus", "=", new Value( InvoiceStatus.BILLED.toString() ) ) );

      if( start != null )
        query.add( Query.exp( "InvoiceDate", ">=", new Value( start ) ) );

      if( end != null )
        query.add( Query.exp( "InvoiceDate", "<=", new Value( end ) ) );

      query.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );

      billedInvoices = application.performQuery( query );
    }

    for( int i = 0; i < billedInvoices.getDocumentCount(); i++ )
    {
      Document invoice = billedInvoices.getDocument( i );

      // Invoices without a TopalisCustomer value count with their InvoiceAmount; those with one
      // are summed from their lines instead, skipping lines marked PreliminaryInvoice. Example: a
      // plain invoice of 100 plus a TopalisCustomer invoice with lines of 40 (preliminary) and 60
      // (unflagged) gives 160.
      if( !invoice.hasValue( "TopalisCustomer" ) )
      {
        turnover += invoice.doubleValue( "InvoiceAmount" );
      }
      else
      {
        // Topalis Invoice, get relevant lines
        InvoiceHeader invUtil = new InvoiceHeader( invoice );
        CollectionDocument lines = invUtil.getLines();

        for( int l = 0; l < lines.getDocumentCount(); l++ )
        {
          Document line = lines.getDocument( l );
          // A line missing the PreliminaryInvoice value counts as non-preliminary; this test is
          // the exact complement of the preliminary figure's line test.
          if( !line.hasValue( "PreliminaryInvoice" ) ||
              !line.booleanValue( "PreliminaryInvoice" ) )
            turnover += line.doubleValue( "AmountExternal" );
        }
      }
    }

    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( turnover ), new Date() ) );

    if( param.isAccumulated() )
    {
      Date trackingStart = null;

      // Tracking start is the first billed date from the Turnover helper; when it is null, no
      // earlier period is added.
      DateTime firstBilledDate = Turnover.getFirstBilledDate( application, document, deep, false );

      if( firstBilledDate != null )
        trackingStart = firstBilledDate.getTime();

      // The previous period is requested only while billing began before this period's first date.
      // The backward chain therefore stops once a period's first date is on or before the first
      // billed date.
      if( trackingStart != null && trackingStart.before( param.getDate1() ) )
      {
        FigureParam previousPeriod = BasicParam.previousPeriod( param );

        Result previousResult = figuresManager.getFigure( clientId,
            new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge, true );

        result.add( previousResult );
      }
    }

    return result;
  }

}
