/*
 * Computes preliminary invoice turnover for a project. It uses the same billed invoice selection
 * and date range handling as the invoice figure, but from TopalisCustomer invoices it sums only
 * the lines flagged PreliminaryInvoice; plain invoices still contribute their full InvoiceAmount.
 * Deep parameters search the project tree through the Project helper, while flat ones query
 * invoices linked directly to the project. Accumulated parameters chain back to the previous
 * period through the figures manager, with the start of tracking taken from the project's START
 * figure.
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

public class TurnoverTrackedPreliminaryProject extends AbstractProjectFigure
{

  public static final FigureType TYPE =
      ProjectileFigureType.TURNOVER_PRELIMINARY;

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

    // Total figures ignore both dates; otherwise a null date leaves that side of the range open.
    if( !param.isTotal() )
    {
      if( param.getDate1() != null )
        start = new DateTime( param.getDate1() );

      if( param.getDate2() != null )
        end = new DateTime( param.getDate2() );
    }


    boolean deep = ! param.isFlat();

    double turnover = 0d;

    CollectionDocument billedInvoices = new CollectionDocument( application );

    // Deep mode hands the status and date conditions to the Project helper. Flat mode builds its
    // own query without access control and matches invoices whose Project field links to this
    // document.
    if( deep )
    {
      Project projectUtil = new Project( document );

      List<QueryExpression> queryExpressions = new ArrayList<>();

      QueryExpression exp = new QueryExpression("InvoiceStatus", (byte) 0,
          new Value( InvoiceStatus.BILLED.toString() ) );
      queryExpressions.add( exp );

      if( start != null )
        queryExpressions.add( Query.exp("InvoiceDate", ">=", new Value( start ) ) );

      if( end != null )
        queryExpressions.add( Query.exp("InvoiceDate", "<=", new Value( end ) ) );

      billedInvoices = projectUtil.getActualOfType( true, false, "InvoiceHeader",
          new ArrayList<>(), queryExpressions );
    }
    else
    {
      Query query = new Query();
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

      // An invoice without TopalisCustomer adds its whole InvoiceAmount, regardless of any
      // preliminary flags.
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
          // Only lines with PreliminaryInvoice present and true count. Example: lines of 40
          // (flagged) and 60 (unflagged) add 40, and a plain invoice of 100 adds 100, giving 140.
          if( line.hasValue( "PreliminaryInvoice" ) &&
              line.booleanValue( "PreliminaryInvoice" ) )
            turnover += line.doubleValue( "AmountExternal" );
        }
      }
    }

    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( turnover ), new Date() ) );


    if( param.isAccumulated() )
    {
      Date trackingStart = null;

      // The START figure is requested with the unchanged parameter, so it is evaluated for the
      // same period and depth; a null value leaves trackingStart null and skips accumulation.
      Result jobStartResult = figuresManager.getFigure( clientId, new SimpleFigureId(
          ProjectileFigureType.START, SOURCE, "Project" ), param, maxAge, true );

      if( !jobStartResult.getValue().getValue().isNull() )
        trackingStart = jobStartResult.getValue().getValue().dateValue().getTime();

      // Each step adds the figure for the previous period, which repeats this check. The chain
      // therefore stops once a period's first date is on or before the tracking start.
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
