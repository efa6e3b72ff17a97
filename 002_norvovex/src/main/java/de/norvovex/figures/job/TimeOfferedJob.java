/*
 * Sums the Hours of offer lines whose Source is a job and whose offer header has the status
 * INCLUDED. A total request adds up every such line. A ranged request adds only lines whose date,
 * read through the line's Confirmation.ConfirmationDate link, lies inside the range. While doing
 * so it keeps the earliest such date over all lines. For accumulated requests, that earliest date
 * decides whether this figure for the previous period is fetched from the figures manager and
 * added.
 */
package de.norvovex.figures.job;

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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TimeOfferedJob extends AbstractJobFigure {

  public final static FigureType TYPE = ProjectileFigureType.TIME;
  public final static FigureSource SOURCE = ProjectileFigureSource.OFFERED;
  public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Job" );

  public TimeOfferedJob() {
    super();
  }

  @Override
  public Result create(
      String clientId,
      FigureParam param,
      FiguresManager fmgr,
      FigureAgeDefinition maxAge
  ) {

    Document doc = param.getDocument();
    Application app = doc.getApplication();

    ResultId id = new SimpleResultId( ID, param.getId() );

    Query query = Query.create(
        false,
        "OfferLine"
    );

    // Restricts the query to lines whose Source links to this job document.
    query.add(
        "Source",
        "=",
        new Value( doc.createDocumentLink() )
    );

    // Joins each line's Offer link to its OfferHeader, so the status condition below applies to
    // the header.
    query.add(
        "OfferLine.Offer",
        "->",
        "OfferHeader"
    );

    query.add(
        "OfferHeader.OfferStatus",
        "=",
        new Value( OfferStatus.INCLUDED.toString() )
    );

    // included offer lines of this job
    CollectionDocument lines = app.perform( query );

    // for total, this is easy
    if( param.isTotal() ) {

      double sum = 0.0;

      // A total request ignores the dates and adds Hours from every included line.
      for( Document line: lines ) {
        sum += line.doubleValue( "Hours" );
      }

      return new BasicResult(
          id,
          new SimpleDatedValue(
              new Value( sum ),
              new Date()
          )
      );

    }
    else {

      DateTime start = null;

      if( param.getDate1() != null ) {
        start = new DateTime( param.getDate1() );
      }

      DateTime end = null;

      if( param.getDate2() != null ) {
        end = new DateTime( param.getDate2() );
      }

      // A period exists only when both dates are given. Otherwise no line counts and the sum stays
      // 0, though the earliest date is still kept.
      TimePeriod period = null;
      if( start != null && end != null ) {
        period = new TimePeriod( start, end );
      }

      double sum = 0.0;
      DateTime queryBegin = null;

      for( Document line: lines ) {

        try {

          // If this lookup or the Hours read throws, the catch logs it and the line adds neither
          // hours nor a date.
          DateTime conDate = line.getLinked(
              "Confirmation.ConfirmationDate",
              false
          ).dateValue();

          // Lines without a date are left out of both the sum and the earliest date.
          if( conDate != null ) {

            if( period != null && period.isInside( conDate ) ) {
              sum += line.doubleValue( "Hours" );
            }

            // keep the earliest date
            if( queryBegin == null || conDate.compare( queryBegin ) < 0 ) {
              // Keeps the minimum over all dated lines, including those outside the period.
              // Example: dates of 5 June, 1 February and 9 April give 1 February.
              queryBegin = conDate;
            }

          }

        }
        catch(Exception ex) {
          app.log( ex );
        }

      }

      BasicResult result = new BasicResult(
          id,
          new SimpleDatedValue(
              new Value( sum ),
              new Date()
          )
      );

      // accumulated ...
      if( param.isAccumulated() ) {

        // is there any previous data (i.e. data outside the current period)?
        if( queryBegin != null && queryBegin.compare( start ) < 0 ) {

          // An earliest date before the range start means included hours exist earlier. This
          // figure for the previous period is therefore requested and may reach further back in
          // the same way.
          FigureParam previousParam = BasicParam.previousPeriod( param );

          Result previousResult = fmgr.getFigure(
              clientId,
              new SimpleFigureId( TYPE, SOURCE, "Job" ),
              previousParam,
              maxAge,
              true
          );

          // Adds the previous period's result so the value accumulates back to the earliest date.
          result.add( previousResult );

        }

      }

      return result;

    }

  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal(DocumentId docId, Document doc) {
    // The initial total is zero for any document.
    return new InitialTotalResult(
        ID,
        docId,
        new Value( 0 )
    );
  }

}
