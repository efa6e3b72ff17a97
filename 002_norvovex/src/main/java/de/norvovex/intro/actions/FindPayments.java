/*
 * Finds open payments across projects and shows them as one list. It queries all Project
 * documents, or with the flag set only those the current user manages. Unlike FindOffers, it
 * applies no workflow-state filter. For each project it collects "Payment" documents with
 * Difference above 0.0 through Project.getActualOfType. It appends them to one collection titled
 * with the action caption.
 */
package de.norvovex.intro.actions;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.util.Vector;

public class FindPayments extends Action {

    /**
     * true limits the search to projects listing the current user among their ProjectManagers.
     */
    private boolean myPayments;

    /**
     * Objekt wird gebaut!
     */
    public FindPayments( boolean myOffers ) {
        // The flag picks both the name and the caption: true gives "My open payments" and false
        // gives "All open payments". The result collection is later titled with that caption.
        super( myOffers ? "My open payments" : "All open payments", new LocalizedString( "Intro", myOffers ? "My open payments" : "All open payments" ), null, true, true, null, null, null, null, null, null, ( byte ) 5 );
        this.myPayments = myOffers;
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

        //Find the projects, optionally only my own:
        Projectile projectile = application.getComponentOfType( Projectile.class );
        Query query = Query.create( false, "Project" );

        if ( myPayments ) query.add(
            Query.exp(
                "ProjectManagers",
                "contains",
                new Value( projectile.getUser().createDocumentLink() ) ) );

        // The project query runs first, because payments are gathered per found project.
        CollectionDocument projects = application.perform( query );

        //Collect the open payments of each found project:
        CollectionDocument payments = new CollectionDocumentImpl( application, getCaption().toString( application ) );
        // projectExpressions stays empty. The one Difference term is shared by every project in
        // the loop.
        Vector projectExpressions = new Vector(), queryExpressions = new Vector();
        queryExpressions.add( Query.exp( "Difference", ">", new Value( 0.0 ) ) );

        for ( int i = 0; i < projects.getDocumentCount(); i++ ) {
            Project project = new Project( projects.getDocument( i ) );
            CollectionDocument localPayments = project.getActualOfType( true, true, "Payment", projectExpressions, queryExpressions );
            // Appends each project's payments in project order.
            payments.add( localPayments, false );
        }

        //Show the result:
        application.show( payments );

    }
}
