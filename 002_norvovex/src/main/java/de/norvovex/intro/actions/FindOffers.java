/*
 * Finds offers across projects and shows them as one list. It first queries Project documents
 * whose "Active" field equals one of the active workflow states, narrowed to projects the current
 * user manages when myOffers is true. For each project found, it asks Project.getActualOfType for
 * "OfferHeader" documents with OfferStatus "Offer Included". It merges them into one collection
 * captioned with this action's caption. The caption is "My Offers" whichever flag is set.
 */
package de.norvovex.intro.actions;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.project.Project;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public class FindOffers extends Action {

    /**
     * true adds the ProjectManagers filter; MyOffers passes true and AllOffers passes false.
     */
    private boolean myOffers;

    /**
     * Objekt wird gebaut!
     */
    public FindOffers( boolean myOffers ) {
        super( "My Offers", new LocalizedString( "Intro", "My Offers" ), null, true, true, null, null, null, null, null, null, ( byte ) 5 );
        this.myOffers = myOffers;
    }


    /**
     * @see com.cyteto.v20.application.Action#perform(com.cyteto.v20.application.Application)
     */
    public void perform( Application application ) throws Exception {
        perform( application, null );
    }


    /**
     * @see com.cyteto.v20.application.Action#perform(com.cyteto.v20.application.Application, java.lang.Object)
     */
    public void perform( Application application, Object context ) throws Exception {

        boolean activeProjects = true;

        Projectile projectile = application.getComponentOfType( Projectile.class );
        // Projectile supplies the current user and ProjectWorkflowConfig supplies the state lists.
        // Both must be registered components of the application.
        ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
        Collection passiveStates = projectWorkflowConfig.getPassiveStates();
        Collection plannedStates = projectWorkflowConfig.getDesignStates();
        Collection activeStates = projectWorkflowConfig.getActiveStates();

        //Find my open projects:
        Query query = Query.create( false, "Project" );

        // Matches projects whose ProjectManagers contain a link to the current user's document.
        if ( myOffers ) query.add(
            Query.exp(
                "ProjectManagers",
                "contains",
                new Value( projectile.getUser().createDocumentLink() ) ) );

        if ( activeProjects ) {
            // The array holds one equality term per active state. For example, with two active
            // states A and B it holds "Active = A" and "Active = B", which are then grouped into
            // one expression for the query.
            QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
            int expIndex = 0;

            // Each element of the state collection is cast to Value, so a non-Value element throws
            // ClassCastException. The index advances in the for update, in step with the iterator.
            for ( Iterator iterator = activeStates.iterator(); iterator.hasNext(); expIndex++ )
                activeExp[expIndex] = new QueryExpression( Query.exp( "Active", "=", ( Value ) iterator.next() ) );

            query.add( new QueryExpression( false, activeExp ) );
        } else {
            int size = passiveStates.size() + plannedStates.size();
            QueryExpression[] passiveExp = new QueryExpression[size];
            int expIndex = 0;

            for ( Iterator iterator = passiveStates.iterator(); iterator.hasNext(); expIndex++ )
                passiveExp[expIndex] = new QueryExpression( Query.exp( "Active", "=", ( Value ) iterator.next() ) );

            for ( Iterator iterator = plannedStates.iterator(); iterator.hasNext(); expIndex++ )
                passiveExp[expIndex] = new QueryExpression( Query.exp( "Active", "=", ( Value ) iterator.next() ) );

            query.add( new QueryExpression( false, passiveExp ) );
        }

        // The project query must run before the loop, since the offers are gathered per found
        // project.
        CollectionDocument projects = application.perform( query );

        //Collect the included offers of each found project:
        CollectionDocument offers = new CollectionDocumentImpl( application, getCaption().toString( application ) );
        // projectExpressions stays empty. queryExpressions holds the single OfferStatus term and
        // is reused unchanged for every project.
        Vector projectExpressions = new Vector(), queryExpressions = new Vector();
        queryExpressions.add( Query.exp( "OfferStatus", "=", new Value( "Offer Included" ) ) );

        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
            // Wraps each found document in Project to reach getActualOfType.
            Project project = new Project( projects.getDocument( i ) );
            CollectionDocument localOffers = project.getActualOfType( true, true, "OfferHeader", projectExpressions, queryExpressions );
            // Each project's offers are appended in turn, so the result follows the order of the
            // project query.
            offers.add( localOffers, false );
        }

        //Show the result:
        application.show( offers );

    }
}
