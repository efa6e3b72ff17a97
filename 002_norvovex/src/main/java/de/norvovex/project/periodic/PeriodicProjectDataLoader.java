package de.norvovex.project.periodic;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.range.Range;
import com.cyteto.v20.util.time.PureDate;

import de.norvovex.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the dated documents of projects (see PluginType) for periods in one go and hands them out
 * per project and period, so that figures computed for many projects and periods don't query each
 * one on its own. One loader serves one transaction; what it loaded stays for that transaction.
 */
public class PeriodicProjectDataLoader {

    private final Application application;

    /** Per type and project (link): the period loaded and the documents in it. */
    private final Map<PluginType, Map<String, Loaded>> loaded = new HashMap<PluginType, Map<String, Loaded>>();


    private PeriodicProjectDataLoader( Application application ) {
        this.application = application;
    }


    /**
     * The loader of the transaction, created at its first use; without a transaction a loader
     * of its own.
     */
    public static PeriodicProjectDataLoader getInstance( Transaction transaction, Application application ) {
        // Without a transaction nothing is kept between calls, so a loader made here starts empty
        // and its getDocuments always queries.
        if ( transaction == null ) {
            return new PeriodicProjectDataLoader( application );
        }
        // The transaction holds at most one loader, keyed by this class. Every caller within the
        // same transaction shares its loaded documents, whichever application it passes.
        PeriodicProjectDataLoader loader = (PeriodicProjectDataLoader) transaction.get( PeriodicProjectDataLoader.class );
        if ( loader == null ) {
            loader = new PeriodicProjectDataLoader( application );
            transaction.put( PeriodicProjectDataLoader.class, loader );
        }
        return loader;
    }


    /**
     * The project and, deep, all of its subprojects.
     */
    public static Collection<Document> getProjects( Document project, boolean deep ) {
        List<Document> projects = new ArrayList<Document>();
        // The project itself always comes first, also when deep is false.
        projects.add( project );
        if ( deep ) {
            CollectionDocument subprojects = new Project( project ).getSubprojects( true, false );
            for ( int i = 0; i < subprojects.getDocumentCount(); i++ ) {
                projects.add( subprojects.getDocument( i ) );
            }
        }
        return projects;
    }


    /**
     * Loads the documents of the type of the projects that lie in any of the periods (the span
     * from the earliest to the latest of them).
     */
    public void load( PluginType type, Collection<Document> projects, Collection<Range<PureDate>> periods ) {
        // Empty periods load nothing. A later getDocuments then queries each project.
        if ( periods.isEmpty() ) {
            return;
        }
        PureDate low = null;
        PureDate high = null;
        boolean openLow = false;
        boolean openHigh = false;
        // One span runs from the earliest low to the latest high. An open bound in any period
        // makes the span open on that side. Example: 1 Jan–31 Jan and 1 Mar–open give 1 Jan–open,
        // so February is loaded too.
        for ( Range<PureDate> period : periods ) {
            openLow |= period.getLowValue() == null;
            openHigh |= period.getHighValue() == null;
            if ( period.getLowValue() != null && ( low == null || period.getLowValue().before( low ) ) ) {
                low = period.getLowValue();
            }
            if ( period.getHighValue() != null && ( high == null || period.getHighValue().after( high ) ) ) {
                high = period.getHighValue();
            }
        }
        Loaded span = new Loaded( openLow ? null : low, openHigh ? null : high );
        Map<String, Loaded> byProject = loaded.get( type );
        if ( byProject == null ) {
            byProject = new HashMap<String, Loaded>();
            loaded.put( type, byProject );
        }
        for ( Document project : projects ) {
            // Each call replaces what an earlier load held for the project and type, even where
            // the earlier span was wider.
            Loaded projectSpan = new Loaded( span.low, span.high );
            // This is still one query per project. The gain is that later getDocuments calls
            // within the span read no more.
            projectSpan.documents = query( type, project, span.low, span.high );
            byProject.put( key( project ), projectSpan );
        }
    }


    /**
     * The documents of the type of the projects that lie in the period (its bounds included, a
     * missing bound open): from what was loaded where it covers the period, else read now.
     */
    public CollectionDocument getDocuments( PluginType type, Collection<Document> projects, Range<PureDate> period ) {
        CollectionDocument documents = new CollectionDocument( application );
        Map<String, Loaded> byProject = loaded.get( type );
        for ( Document project : projects ) {
            Loaded span = byProject == null ? null : byProject.get( key( project ) );
            // Loaded documents serve only where the span encloses the whole period. Otherwise the
            // project is read for just that period, and the result is not kept.
            if ( span != null && span.covers( period ) ) {
                for ( Document document : span.documents ) {
                    // The span may be wider than the period, so each document is checked again by
                    // day. A document without a date is left out.
                    if ( isInside( document.dateValue( type.getDateField() ), period ) ) {
                        documents.addDocument( document );
                    }
                }
            }
            else {
                for ( Document document : query( type, project, period.getLowValue(), period.getHighValue() ) ) {
                    documents.addDocument( document );
                }
            }
        }
        return documents;
    }


    private static String key( Document project ) {
        // Keyed by link text, so two Document objects of the same project share one entry.
        return project.createDocumentLink().toString();
    }


    private static boolean isInside( DateTime date, Range<PureDate> period ) {
        // The date is cut to its day, so a document at any time on the period's last day counts.
        return date != null && period.isInside( new PureDate( date ) );
    }


    /**
     * The documents of the type of the project dated from low to high (whole days, null: open).
     */
    private List<Document> query( PluginType type, Document project, PureDate low, PureDate high ) {
        Query query = Query.create( false, type.getDocumentType() );
        query.add( Query.exp( "Project", "=", new Value( project.createDocumentLink() ) ) );
        for ( QueryExpression condition : type.getConditions() ) {
            query.add( condition );
        }
        query.add( Query.exp( type.getDateField(), "!=", new Value( Value.TYPE_DATE ) ) );
        if ( low != null ) {
            query.add( Query.exp( type.getDateField(), ">=", new Value( low.getDate() ) ) );
        }
        if ( high != null ) {
            // The high day counts whole: high 31 Jan becomes "before 1 Feb", which takes in
            // documents timed on the afternoon of 31 Jan.
            query.add( Query.exp( type.getDateField(), "<", new Value( high.addDays( 1 ).getDate() ) ) );
        }
        CollectionDocument result = application.performQuery( query );
        List<Document> documents = new ArrayList<Document>();
        for ( int i = 0; i < result.getDocumentCount(); i++ ) {
            documents.add( result.getDocument( i ) );
        }
        return documents;
    }


    /**
     * A loaded period of a project and its documents.
     */
    private static class Loaded {

        private final PureDate low;
        private final PureDate high;
        /**
         * Replaced by load right after construction; empty only until then.
         */
        private List<Document> documents = new ArrayList<Document>();

        Loaded( PureDate low, PureDate high ) {
            this.low = low;
            this.high = high;
        }

        boolean covers( Range<PureDate> period ) {
            // A null bound of the loaded span is open and covers anything. An open bound of the
            // period is covered only by an open span. Example: loaded 1 Jan–31 Mar covers 1 Feb–28
            // Feb, but not 1 Feb–open.
            boolean lowCovered = low == null || period.getLowValue() != null && !period.getLowValue().before( low );
            boolean highCovered = high == null || period.getHighValue() != null && !period.getHighValue().after( high );
            return lowCovered && highCovered;
        }

    }

}
