/*
 * Provides release-version view actions as public methods that take the event and the view.
 * navigateJobs lists the version's jobs, and moduleListing and changesList open documents that
 * ProductManagement builds from the current document. Jobs come from the Projects collection or,
 * when it is empty, from the query named in that field's Query property. navigate passes them to
 * NavigatorMenuPlugin when it is present.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.NavigatorMenuPlugin;
import com.cyteto.v20.gui.View;

import de.norvovex.modules.productManagement.ProductManagement;

import java.awt.event.ActionEvent;

/**
 * View actions of release versions: job navigation, module listing and
 * changes list.
 */
public class ActionListener_ReleaseVersion extends DefaultViewActionListener {


  public void navigateJobs(ActionEvent e, View view) {
    Document document = view.getDocument();
    Application application = document.getApplication();
    ValueList projects = document.collectionValue("Projects");
    // A null query result ends the action without showing anything.
    if (projects.size() == 0) {
      String queryName = document.getProperty("Projects", "Query").stringValue();
      CollectionDocument collectionDocument = application.getQueryManager().getQueryResult(application, queryName, true, document);
      if (collectionDocument == null)
        return;
      projects = collectionDocument.getCollection();
    }

    navigate(view, projects);
  }

  public void moduleListing(ActionEvent event, View view) {
    try {
      // A failure to build or show the list is shown to the user instead of being thrown.
      view.getApplication().show(ProductManagement.createModuleList(view.getDocument()));
    } catch (ApplicationException e) {
      view.getApplication().show(e);
    }
  }

  public void changesList(ActionEvent event, View view) {
    try {
      view.getApplication().show(ProductManagement.changesList(view.getDocument()));
    } catch (ApplicationException e) {
      view.getApplication().show(e);
    }
  }

  private void navigate(View view, ValueList collection) {
    Application application = view.getApplication();
    Document document = view.getDocument();
    NavigatorMenuPlugin navigatorMenuPlugin = application.getComponentOfType(NavigatorMenuPlugin.class);
    // Without the plugin component the job list is not shown.
    if (navigatorMenuPlugin != null) {
      navigatorMenuPlugin.showCollection(view, document.getCaption("Jobs"), new PastableFromNavigator(view, "Jobs"), collection);
    }
  }
}
