/*
 * Handles the NavigateJobs command on a release head view by listing its jobs in the navigator
 * menu. navigateJobs takes the document's Projects collection and, when it is empty, runs the
 * query named by that field's Query property with the document as context. navigate then hands the
 * list to NavigatorMenuPlugin if that component exists. createComment builds a Comment linked to
 * the current user and to this document and opens it.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.NavigatorMenuPlugin;
import com.cyteto.v20.gui.View;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

import java.awt.event.ActionEvent;

public class ActionListener_ReleaseHead implements ExtendedActionListener {


        @Override
        public void actionPerformed(ActionEvent e) throws Exception {
            View view = (View) e.getSource();
            if (e.getActionCommand().equals("NavigateJobs"))
                navigateJobs(e, view);
        }

        public void navigateJobs(ActionEvent e, View view) {
            Document document = view.getDocument();
            Application application = document.getApplication();
            ValueList projects = document.collectionValue("Projects");
            // An empty collection falls back to the query; a null query result ends the action
            // without showing the navigator.
            if (projects.size() == 0) {
                String queryName = document.getProperty("Projects", "Query").stringValue();
                CollectionDocument collectionDocument = application.getQueryManager().getQueryResult(application, queryName, true, document);
                if (collectionDocument == null)
                    return;
                projects = collectionDocument.getCollection();
            }

            navigate(view, projects);
        }

        private void navigate(View view, ValueList collection) {
            Application application = view.getApplication();
            Document document = view.getDocument();
            NavigatorMenuPlugin navigatorMenuPlugin = application.getComponentOfType(NavigatorMenuPlugin.class);
            // Without the plugin component the action does nothing.
            if (navigatorMenuPlugin != null) {
                navigatorMenuPlugin.showCollection(view, document.getCaption("Jobs"), new PastableFromNavigator(view, "Jobs"), collection);
            }
        }

        public void createComment(ActionEvent actionEvent, View view) {
            Application application = view.getApplication();
            Document document = view.getDocument();
            Projectile projectile = ProjectileImpl.getInstance(application);
            Document newComment = application.createDocument("Comment");
            newComment.setValue("CreatedBy", new DocumentLink(projectile.getUser()));
            newComment.setValue("Document", new DocumentLink(document));
            try {
                // A failure to show the comment is only logged.
                application.show(newComment);
            } catch (ApplicationException ex) {
                application.log(ex);
            }
        }

}
