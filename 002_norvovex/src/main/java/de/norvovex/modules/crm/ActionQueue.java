/*
 * Builds a work-queue view of CRM actions with optional contact and customer levels, configured
 * from layout documents. The constructor does all the work once: it loads the layouts, assembles
 * the levels and column configuration, picks the default query, and creates the view that getView
 * then returns unchanged.
 */
package de.norvovex.modules.crm;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.workqueue.WorkQueueConfig;
import com.cyteto.v20.gui.layouts.workqueue.WorkQueueLevel;
import com.cyteto.v20.gui.layouts.workqueue.WorkQueueView;
import com.cyteto.v20.parser.query.ParseException;

import de.norvovex.access.acl.ProjectileAcl;

public class ActionQueue {

    private View view;

    public ActionQueue( final Application application ) {
        WorkQueueConfig config = new WorkQueueConfig();

        // Layouts come from the ContactManagerLayouts datastore with the actionQueueLayouts
        // template path; the contact layout's Actions field may supply a ColumnConfig property for
        // the queue columns.
        Datastore layouts = LayoutUtils.getLayouts( application,
                    "ContactManagerLayouts", "config/templates/actionQueueLayouts"  );
        Document customer = LayoutUtils.getLayout( layouts, "Customer" );
        Document contact = LayoutUtils.getLayout( layouts, "Contact" );
        Document action = LayoutUtils.getLayout( layouts, "Action" );

        if ( contact.has( "Actions" )  && contact.getProperty( "Actions", "ColumnConfig" ) != null )
        {
            config.setColumnConfig( contact.getProperty( "Actions", "ColumnConfig" ).stringValue() );
        }

        WorkQueueLevel level;

        // The Action level is always added first; Contact and Customer follow only when their
        // layout's ShowInWorkQueue property is absent or true, so a false value drops that level.
        level = new WorkQueueLevel( action, "Actions" );
        config.add( level );

        String showProperty = "ShowInWorkQueue";
        if ( contact.getProperty( showProperty ) == null || contact.getProperty( showProperty ).booleanValue() )
        {
            level = new WorkQueueLevel( contact, "Contact" );
            config.add( level );
        }

        if ( customer.getProperty( showProperty ) == null || customer.getProperty( showProperty ).booleanValue() )
        {
            level = new WorkQueueLevel( customer, "Customer" );
            config.add( level );
        }

        config.setDisplayName(ProjectileAcl.CRM_ACTION_QUEUE.getDescription());
        DocumentFinder myOpenActions = null;
        // The named MyOpenActions query is preferred; if it fails to parse, the error is logged
        // and, as with a missing query, the built query is used instead.
        IdqlQueryManager idqlQueryManager = IdqlQueryManager.getInstance( application );

        try
        {
            myOpenActions = idqlQueryManager.get( "MyOpenActions" );
        }
        catch ( ParseException ex )
        {
            application.log( ex );
        }

        if ( myOpenActions == null )
        {
            // The fallback selects unchecked actions whose Employee equals the
            // $$$USERINPUT$$$:$user placeholder value, sorted by ascending Date.
            Query query = Query.create( true, "Action" );
            query.setName( "MyOpenActions" );
            query.add( Query.and(
                               Query.exp( "Checked", "=", new Value( false ) ),
                               Query.exp( "Employee", "=", new Value( "$$$USERINPUT$$$:$user" ) )
            ) );
            query.ascend( "Date" );

            myOpenActions = query;
        }

        config.setDefaultQuery( myOpenActions );

        view = new WorkQueueView( application, config );
    }


    public View getView() {
        return view;
    }

}
