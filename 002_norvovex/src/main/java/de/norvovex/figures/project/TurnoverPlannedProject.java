/*
 * Computes the planned turnover of a project, optionally with its subprojects and earlier periods.
 * The project's own amount comes from the first rule that applies: zero for an internal project
 * when the default setting asks for it, else the Budget value, else the sum of Amount over
 * included offers for the project, else job and budget costs for the param's dates raised by the
 * surcharge percentages. Unless the param is flat, the figure of this same ID for each subproject
 * is requested from the figures manager and added. An accumulated param also adds this project's
 * previous-period figure.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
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

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel.OfferStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.Date;

public class TurnoverPlannedProject extends AbstractProjectFigure {

  public static final FigureType TYPE = ProjectileFigureType.TURNOVER;

  public static final FigureSource SOURCE = ProjectileFigureSource.PLANNED;

  public static final FigureId ID =
      new SimpleFigureId( TYPE, SOURCE, "Project" );

  @Override
  public Result create( String clientId, FigureParam param,
      FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
    Document document = param.getDocument();
    Application application = document.getApplication();
    Projectile projectile = application.getComponentOfType( Projectile.class );
    ProjectileDefault projectileDefault = projectile.getProjectileDefault();
    ResultId resultId = new SimpleResultId( ID, param.getId() );
    // Starts as zero, so a DatastoreException thrown before the amount is known still returns a
    // zero result.
    BasicResult result =
        new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );
    ComputationCache recalculateCache = projectile.getComputationCache();
    Project projectUtil = new Project( document );
    DateTime start = null;
    DateTime end = null;
    // For a total param both bounds stay null; otherwise each bound is set only when its date is
    // given.
    if( !param.isTotal() ) {
      if( param.getDate1() != null ) {
        start = new DateTime( param.getDate1() );
      }
      if( param.getDate2() != null ) {
        end = new DateTime( param.getDate2() );
      }
    }
    try {
      boolean deep = !( param.isFlat() );
      double amount = 0.0;
      boolean calculate = true;
      // An internal project gets 0 when the default flag is on; subprojects and earlier periods
      // are still added below.
      if( !document.booleanValue( "External" ) && projectileDefault.getOverwriteTurnoverPlannedWithNullForInternalDocuments() ) {
        calculate = false;
      }
      else if( document.hasValue( "Budget" ) && !document.getValue( "Budget" ).isNull() ) {
        amount = document.doubleValue( "Budget" );
        calculate = false;
      }
      else {
        // Offers are OfferHeader documents linked to this project whose status is among the
        // included ones; finding none falls through to the cost calculation.
        Query query = Query.create( false, "OfferHeader" );
        query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
        query.add( Query.exp( "Project", "=", new Value( document.createDocumentLink() ) ) );
        query.add( OfferStatus.getInludedClause() );
        CollectionDocument offers = application.performQuery( query );
        if( offers.getDocumentCount() > 0 ) {
          for( int o = 0; o < offers.getDocumentCount(); o++ ) {
            amount += offers.getDocument( o ).doubleValue( "Amount" );
          }
          calculate = false;
        }
      }
      if( calculate ) {
        // Job and budget costs are bounded by start and end; recalculateCache is the computation
        // cache taken from the Projectile component.
        amount += projectUtil.getJobCost( false, start, end, recalculateCache, true );
        amount += projectUtil.getBudgetCost( false, start, end );

        //Zuschläge
        double surcharges = 0;
        if( document.hasValue( "SurchargeFixedPrice" ) ) {
          surcharges += document.doubleValue( "SurchargeFixedPrice" );
        }
        if( document.hasValue( "SurchargeRisk" ) ) {
          surcharges += document.doubleValue( "SurchargeRisk" );
        }
        if( document.hasValue( "SurchargeProjectManagement" ) ) {
          surcharges += document.doubleValue( "SurchargeProjectManagement" );
        }
        if( document.hasValue( "SurchargeGuaranty" ) ) {
          surcharges += document.doubleValue( "SurchargeGuaranty" );
        }

        // The surcharge fields are percentages added together: costs of 1000 with 10 and 5 give
        // 1000 * 115 / 100 = 1150; fields that are absent add nothing.
        amount *= ( ( 100.0 + surcharges ) / 100.0 );
      }

      // Rebuilt from the amount; subproject and previous-period figures are then added to this
      // result.
      result =
          new BasicResult( resultId, new SimpleDatedValue( new Value( amount ), new Date() ) );

      if( deep ) {
        // Each subproject's figure is requested under this same ID with the param pointed at the
        // subproject's document.
        CollectionDocument subProjects = projectUtil.getSubprojects( false, false );
        for( int i = 0; i < subProjects.getDocumentCount(); i++ ) {
          Document jobDoc = subProjects.getDocument( i );
          de.norvovex.pmkernel.Project projectEntity = new ProjectDocument( jobDoc );
          FigureParam projectParam =
              param.forDocument( ( ( ProjectDocument )projectEntity ).getDocument() );
          Result projectResult = figuresManager.getFigure( clientId,
              new SimpleFigureId( TYPE, SOURCE, "Project" ), projectParam, maxAge,
              true );
          result.add( projectResult );
        }
      }

      if( param.isAccumulated() ) {
        // Only when planning began before the param's first date is the previous period's figure
        // for this project added.
        Date planningStart = document.dateValue( "ProjectBeginDatePlanning" ).getTime();
        if( ( planningStart != null ) && planningStart.before( param.getDate1() ) ) {
          FigureParam previousPeriod = BasicParam.previousPeriod( param );
          // Subprojects bring their earlier periods in their own accumulated results, so only
          // this project's own earlier periods are added here.
          previousPeriod.setFlat( true );
          Result previousResult = figuresManager.getFigure( clientId,
              new SimpleFigureId( TYPE, SOURCE, "Project" ), previousPeriod, maxAge,
              true );
          result.add( previousResult );
        }
      }
    }
    catch( DatastoreException ex ) {
      // Datastore errors are logged, and the result as built so far is returned.
      application.log( ex );
    }

    return result;
  }

  @Override
  public FigureId getFigureId() {
    return ID;
  }

  @Override
  public Result createInitialTotal( DocumentId documentId, Document document ) {
    // A freshly created total starts at zero.
    return new InitialTotalResult( ID, documentId, new Value( 0 ) );
  }

}
