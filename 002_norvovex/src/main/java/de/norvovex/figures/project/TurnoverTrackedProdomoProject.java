/*
 * Computes invoice turnover of the Prodomo kind for a project by delegating the sum to the
 * Turnover helper with the date bounds, depth and type string. For accumulated parameters it then
 * adds the same figure for the previous period, as long as billing started before the current
 * period. The recursion through the figures manager walks back one period per request until the
 * first billed date is reached.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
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

import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverTrackedProdomoProject extends AbstractProjectFigure
{

  public static final FigureType TYPE =
      ProjectileFigureType.TURNOVER_INVOICE_PRODOMO;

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

    // For a total figure both bounds stay null and are passed as such to the helper; otherwise
    // only the dates that are set become bounds.
    if( !param.isTotal() )
    {
      if( param.getDate1() != null )
        start = new DateTime( param.getDate1() );

      if( param.getDate2() != null )
        end = new DateTime( param.getDate2() );
    }


    String type = "Prodomo";

    boolean deep = ! param.isFlat();

    // The depth flag and the "Prodomo" type string are handed straight to the helper, which does
    // the invoice selection and summing.
    double turnover = Turnover.getTurnoverInvoiceProject( application, document, start, end,
        deep, type );

    BasicResult result = new BasicResult( resultId,
        new SimpleDatedValue( new Value( turnover ), new Date() ) );

    if( param.isAccumulated() )
    {
      Date trackingStart = null;

      // The first billed date decides how far accumulation reaches back; when the helper returns
      // null, no earlier period is added.
      DateTime firstBilledDate = Turnover.getFirstBilledDate( application, document, deep, true );

      if( firstBilledDate != null )
        trackingStart = firstBilledDate.getTime();

      // Example: with monthly periods and a first billed date of March 15, the May figure adds
      // April, which adds March. March 1 is not after the tracking start, so March adds nothing
      // earlier and the chain stops there.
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
