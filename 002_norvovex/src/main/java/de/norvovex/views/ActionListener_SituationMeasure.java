/*
 * Shows the jobs of the current document in the navigator. navigateJobs uses the document's own
 * Projects collection when it has entries; when it is empty, it runs the query named by the
 * Projects field's Query property and shows that result instead. navigate passes the chosen list
 * to NavigatorMenuPlugin under the document's Jobs caption, with a paste target for Jobs.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.NavigatorMenuPlugin;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class ActionListener_SituationMeasure

    extends DefaultViewActionListener {



    private void navigate
        ( View view,
          ValueList collection ) {

        Application application = view.getApplication();
        Document document = view.getDocument();

        NavigatorMenuPlugin navigator = application
            .getComponentOfType( NavigatorMenuPlugin.class );

        // Without a NavigatorMenuPlugin component, nothing is shown and no error is raised.
        if( navigator != null ) {
            
            navigator.showCollection( view,
                document.getCaption( "Jobs" ),
                new PastableFromNavigator( view, "Jobs" ),
                collection );
        }
    }



    public void navigateJobs( ActionEvent event, View view ) {

        Document document = view.getDocument();
        Application application = document.getApplication();

        ValueList list = document.collectionValue( "Projects" );

        if( list.size() == 0 ) {

            String queryName = document.getProperty( "Projects", "Query" )
                .stringValue();

            CollectionDocument result = application
                .getQueryManager().getQueryResult(
                    application, queryName, true, document );

            // A null query result leaves the navigator unchanged.
            if( result != null ) {

                navigate( view, result.getCollection() );
            }
        }
        else {
            navigate( view, list );
        }
    }
}
