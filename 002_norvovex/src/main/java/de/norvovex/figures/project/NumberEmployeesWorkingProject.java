/*
 * Sums the planned employee figure of every job that belongs to a project and, unless the
 * parameter is flat, to its subprojects. The period comes from the parameter's dates and falls
 * back to the project's planned begin and end dates. Jobs are loaded in one bulk query, filtered
 * by an interval expression on their planned dates, so no per-subproject figure is requested. Each
 * job's own figure is then fetched through the figures manager with the resolved period and
 * combined into the result.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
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
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.InitialTotalResult;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.QueryUtils;

import java.util.Date;
import java.util.Vector;

public class NumberEmployeesWorkingProject
    extends AbstractProjectFigure
{

    public final static FigureType TYPE = ProjectileFigureType.NUMBER_EMPLOYEES;
    public final static FigureSource SOURCE = ProjectileFigureSource.PLANNED;
    public final static FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );

    @Override
    public Result create( String clientId,
                          FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge )
    {
        Document document = param.getDocument();
        ResultId resultId = new SimpleResultId( ID, param.getId() );

        // holt anhand des Projekts alle Jobs
        // und summiert die jeweiligen Mitarbeiterzahlen.

        DateTime start = null;
        DateTime end = null;

        if( !param.isTotal() )
        {
            if( param.getDate1() != null )
            {
                start = new DateTime( param.getDate1() );
            }

            if( param.getDate2() != null )
            {
                end = new DateTime( param.getDate2() );
            }
        }

        // A bound that is missing from the parameter, or dropped in total mode, falls back to the
        // project's planned date. Total mode therefore uses the project's planning period.
        if( start == null )
        {
            start = document.dateValue( "ProjectBeginDatePlanning" );
        }

        if( end == null )
        {
            end = document.dateValue( "ProjectEndDatePlanning" );
        }

        // The query uses a copy of end with setMidnight(true). end itself stays unchanged for the
        // job parameters below.
        DateTime endWithMidnight = null;
        if( end != null )
        {
            endWithMidnight = new DateTime( end );
            endWithMidnight.setMidnight( true );
        }

        Application application = document.getApplication();

        Projectile projectile = application.getComponentOfType( Projectile.class );

        Project projectUtil = new Project( document );

        boolean deep = !param.isFlat();

        // Starts as an empty collection, so a flat request loads only this project's jobs.
        CollectionDocument subProjects = new CollectionDocument( application );

        if( deep )
        {
            // Only in deep mode are subprojects gathered here. They all feed the single query
            // below instead of separate subproject figures.
            subProjects = projectUtil.getSubprojects( true, false );
        }

        Vector<DocumentLink> subProjectsVector = new Vector<DocumentLink>();

        for( int i = 0; i < subProjects.getDocumentCount(); i++ )
        {
            subProjectsVector.add( subProjects.getDocumentLink( i ) );
        }

        // The project itself is added last, so the link list holds at least this project even when
        // there are no subprojects.
        subProjectsVector.add( new DocumentLink( document ) );

        Query q = new Query();

        q.setType( "Job" );
        q.setAccessControl( false );
        q.setSpecialProperty( "SQL_LoadAll", new Value( true ) );

        // Jobs are matched on their "BeginDatePlanning" and "EndDatePlanning" fields against the
        // resolved start and midnight-adjusted end.
        QueryExpression datesExp = QueryUtils.getIntervalQuery( start, endWithMidnight, "BeginDatePlanning",
                                                                "EndDatePlanning" );

        // When no interval expression comes back, no date filter is added and every job of the
        // listed projects is loaded.
        if( datesExp != null )
        {
            q.add( datesExp );
        }

        BasicResult result = new BasicResult( resultId, new SimpleDatedValue( new Value( 0.0 ), new Date() ) );

        // A single bulk load matches each job's "Project" field against all collected links.
        CollectionDocument jobs =
            projectile.bulkLoad( q, projectile.getQueryPackages( "Project", "=", subProjectsVector ) );

        for( Document job : jobs )
        {
            // Every job gets the resolved project dates, not its own, so job figures cover the
            // same period; a date still null here is passed on as null.
            FigureParam jobParam = new BasicParam( job, param.getRange(), param.getInterval(),
                                                   start != null ? start.getTime() : null,
                                                   end != null ? end.getTime() : null, param.isFlat() );
            // Job figures use the same type and source with the "Job" key. With no jobs the result
            // stays at zero.
            Result jobResult =
                figuresManager.getFigure( clientId, new SimpleFigureId( TYPE, SOURCE, "Job" ), jobParam, maxAge, true );

            result.add( jobResult );
        }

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
        return new InitialTotalResult( ID, documentId, new Value( 0 ) );
    }

}
