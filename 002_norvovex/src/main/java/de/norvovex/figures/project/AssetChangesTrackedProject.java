/*
 * Sums the AssetAmount field of the asset-change documents that belong to a project, optionally
 * with its sub-projects, and limits them by EstimationDate.
 * EmergencyFlags.deactivatePeriodicProjectDataLoader decides where the documents come from.
 * Normally they come from the shared PeriodicProjectDataLoader. When the flag is set, they come
 * from direct datastore queries. For accumulated figures, create adds the previous period's
 * figure, requested again through the FiguresManager. createBulk feeds the same loader through
 * load with the parameter projects and the requested periods, while create reads from it through
 * getDocuments.
 */
package de.norvovex.figures.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.TimeInterval;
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
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.range.SimpleRange;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.project.Project;
import de.norvovex.project.periodic.PeriodicProjectDataLoader;
import de.norvovex.project.periodic.PluginType;
import de.norvovex.projectile.EmergencyFlags;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Calculates the tracked asset changes of a project.
 */
public class AssetChangesTrackedProject extends AbstractProjectFigure {


    public static final FigureType TYPE = ProjectileFigureType.ASSET_CHANGE;
    public static final FigureSource SOURCE = ProjectileFigureSource.TRACKED;
    /**
     * The type, source and the "Project" qualifier form the figure id. create rebuilds the same
     * triple when it asks the manager for the previous period.
     */
    public static final FigureId ID = new SimpleFigureId( TYPE, SOURCE, "Project" );


    @Override
    public FigureId getFigureId() {
        return ID;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {
        // A total starts at zero before any asset change is counted.
        return new InitialTotalResult( getFigureId(), documentId, new Value( 0 ) );
    }


    @Override
    public Result create( String user, FigureParam figureParam, FiguresManager figureManager, FigureAgeDefinition maxAge ) {
        Document projectDocument = figureParam.getDocument();
        ResultId projectResultId = new SimpleResultId( getFigureId(), figureParam.getId() );
        Application application = projectDocument.getApplication();
        // Running total of AssetAmount values, kept in the variable named hours even though it
        // sums amounts.
        double hours = 0;

        DateTime start = null;
        DateTime end = null;
        // For total figures, and for dates the parameter leaves null, start and end stay null and
        // mean an open bound on that side.
        if ( !figureParam.isTotal() ) {
            if ( figureParam.getDate1() != null ) {
                start = new DateTime( figureParam.getDate1() );
            }
            if ( figureParam.getDate2() != null ) {
                end = new DateTime( figureParam.getDate2() );
            }
        }
        // Sub-projects are included unless the parameter asks for a flat figure.
        boolean deep = !figureParam.isFlat();

        // Starts empty so that the loop below finds a collection on every path. Each branch either
        // adds to it or replaces it.
        CollectionDocument assetChanges = new CollectionDocument( application );

        if ( !EmergencyFlags.deactivatePeriodicProjectDataLoader ) {
            PeriodicProjectDataLoader loader = PeriodicProjectDataLoader.getInstance(
                    application.currentTransaction(),
                    application );
            //
            // Retrieve projects to check for gathering data
            //
            Collection<Document> projects = PeriodicProjectDataLoader.getProjects(
                    projectDocument,
                    deep );
            // The loader works on whole days, so the DateTime bounds are reduced to PureDate. A
            // null bound stays null.
            PureDate startDate = null, endDate = null;
            if ( start != null ) {
                startDate = new PureDate( start );
            }
            if ( end != null ) {
                endDate = new PureDate( end );
            }
            // Both ends are inclusive. For example, start 2005-03-01 and end 2005-03-31 cover
            // every day from the 1st to the 31st, and a null end leaves the range open upwards.
            Range<PureDate> period = new SimpleRange<PureDate>( startDate, true, endDate, true );
            // Uses the project set from getProjects, which holds only the project itself when deep
            // is false, so the flat and deep cases share one call.
            CollectionDocument documents = loader.getDocuments( PluginType.ASSET_CHANGE, projects, period );
            assetChanges.add( documents, false );

        } else {
            // This fallback path runs only while the periodic loader is switched off.
            if ( deep ) {
                Project projectBean = new Project( projectDocument );

                // The date limits are sent as query expressions on EstimationDate, and each one is
                // added only when its bound exists. With no bounds, the list stays empty.
                List<QueryExpression> expressions = new ArrayList<>();
                if ( start != null ) {
                    expressions.add( Query.exp( "EstimationDate", ">=", new Value( start ) ) );
                }
                if ( end != null ) {
                    expressions.add( Query.exp( "EstimationDate", "<=", new Value( end ) ) );
                }

                assetChanges = projectBean.getActualOfType(
                        true,
                        false,
                        "AssetChange",
                        new ArrayList<>(),
                        expressions );

            } else {

                // Flat case: a single query for AssetChange documents linked directly to this
                // project, with access control turned off.
                Query query = new Query();
                query.setAccessControl( false );
                query.setDocumentType( "AssetChange" );
                if ( start != null ) {
                    query.add( Query.exp( "EstimationDate", ">=", new Value( start ) ) );
                }
                if ( end != null ) {
                    query.add( Query.exp( "EstimationDate", "<=", new Value( end ) ) );
                }
                // Matches on a link to the project document, so documents of sub-projects are not
                // found here.
                query.add( Query.exp( "Project", "=", new Value( projectDocument.createDocumentLink() ) ) );

                assetChanges = application.performQuery( query );

            }

        }


        // Adds up every returned document. For amounts of 100, 250 and -50, the total is 300, and
        // an empty collection gives 0.
        for ( int k = 0; k < assetChanges.getDocumentCount(); ++k ) {
            Document assetChangeDocument = assetChanges.getDocument( k );
            double value = assetChangeDocument.doubleValue( "AssetAmount" );
            hours += value;
        }


        // The value is dated with the current time of computation.
        BasicResult projectResult = new BasicResult( projectResultId, new SimpleDatedValue( new Value( hours ), new Date() ) );

        if ( figureParam.isAccumulated() ) {
            // A fixed cut-off, built with the deprecated Date constructor, which takes the year
            // minus 1900 and a zero-based month.
            Date trackingStart = new Date( 2005 - 1900, 1 - 1, 1 );

            // The previous period is added only while the requested period starts after the
            // cut-off. If the manager computes that figure through this method again, every
            // earlier period repeats the check, and the chain ends at the cut-off.
            if ( trackingStart != null && trackingStart.before( figureParam.getDate1() ) ) {
                FigureParam prevFigureParam = BasicParam.previousPeriod( figureParam );
                Result prevResult = figureManager.getFigure(
                        user,
                        new SimpleFigureId( TYPE, SOURCE, "Project" ),
                        prevFigureParam,
                        maxAge,
                        true );
                // The previous result is folded into this one, so the returned value is this
                // period's sum plus everything accumulated before it.
                projectResult.add( prevResult );
            }
        }
        return projectResult;
    }


    /**
     * Preloads the asset changes of the given projects (and their sub-projects unless flat)
     * for the given periods; returns no results itself.
     */
    @Override
    public Collection<Result> createBulk(
            String user,
            FigureRange range,
            TimeInterval interval,
            Collection<Document> parameterDocuments,
            Collection<TimePeriod> timePeriods,
            FiguresManager figureManager,
            FigureAgeDefinition maxAge,
            boolean lowFigures ) {

        // Stays empty on every path. This method only loads data into the loader for later create
        // calls.
        Collection<Result> projectResults = new ArrayList<>();

        // Only period ranges trigger any loading.
        if ( range == FigureRange.PERIOD ) {


            // With the loader switched off, create queries directly, so preloading would serve no
            // purpose. With no parameters, there is no application to take.
            if ( EmergencyFlags.deactivatePeriodicProjectDataLoader
                    || parameterDocuments.isEmpty() ) {
                // Nothing to do
                return projectResults;
            }

            // The application is taken from the first parameter document, which assumes every
            // parameter document belongs to the same application.
            Application application = parameterDocuments.iterator().next().getApplication();
            PeriodicProjectDataLoader loader = PeriodicProjectDataLoader.getInstance(
                    application.currentTransaction(),
                    application );
            // Each requested time period becomes an inclusive day range, the same shape create
            // builds for getDocuments.
            Collection<Range<PureDate>> periods = new ArrayList<Range<PureDate>>();
            for ( TimePeriod period : timePeriods ) {
                periods.add( new SimpleRange<PureDate>(
                        new PureDate( period.getStart() ),
                        true,
                        new PureDate( period.getEnd() ),
                        true ) );
            }

            List<Document> projectsAndSubs = new ArrayList<Document>();
            for ( Document project : parameterDocuments ) {
                // When lowFigures is true, getProjects receives false and only the parameter
                // projects are loaded. Otherwise their sub-projects are loaded too.
                projectsAndSubs.addAll( PeriodicProjectDataLoader.getProjects(
                        project,
                        !lowFigures ) ); // for each parameter project and sub-projects, if not lowFigures
            }
            // A single load call covers every collected project for all periods.
            loader.load( PluginType.ASSET_CHANGE, projectsAndSubs, periods );

        } else if ( range == FigureRange.TOTAL ) {
        }

        return projectResults;
    }
}
