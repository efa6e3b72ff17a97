/*
 * Sets a booking date on new project positions, grants project rights before each insert and
 * update, and keeps the linked project's ProjectPositionSum equal to the total PositionAmount of
 * that project's positions. The sum is recomputed before and after insert and after update by
 * querying the datastore, and written to the project with datastore actions off so the project's
 * own listeners do not run. Validation merges the validator's result with any validity already on
 * the document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.project.ProjectPosition;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectPosition extends DefaultActionListener {

  public ActionListener_ProjectPosition() {
  }

  public void afterCreate(ActionEvent e, Document document) throws Exception {
    Application application = document.getApplication();
    DateTime today = new DateTime();
    // BookingDate defaults to the day the position is created.
    document.setValue("BookingDate", new Value(today, (byte) 5));
  }

  public void beforeInsert(ActionEvent e, Document document) throws Exception {
    Application application = document.getApplication();

    // Post Rights Posten für diese User auf Projekt
    if (document.getValue("Project").documentLinkValue() != null) {
      try {
        // Rights are only built when a Project link exists; a missing referenced record is ignored
        // and datastore errors go to the application's handler.
        ProjectPosition pD = new ProjectPosition(document);
        pD.createRights(false);
      } catch (DataNotFoundException dnfe) {
      } catch (DatastoreException dse) {
        application.handleException(dse);
      }
    }
    // It runs again in afterInsert, where the new position is itself stored and can match the
    // query.
    updateProjectPositionSum( document );
  }

  public void afterInsert( ActionEvent e, Document document ) throws Exception {
    final Application application = document.getApplication();
    updateProjectPositionSum( document );
  }

  public void beforeUpdate(ActionEvent e, Document document) throws Exception {
    Application application = document.getApplication();
    // Post Rights Posten für diese User auf Projekt
    if (document.getValue("Project").documentLinkValue() != null) {
      try {
        ProjectPosition pD = new ProjectPosition(document);
        pD.createRights(false);
      } catch (DataNotFoundException dnfe) {
      } catch (DatastoreException dse) {
        application.handleException(dse);
      }
    }
  }

  public void afterUpdate( ActionEvent e, Document document ) throws Exception {
    final Application application = document.getApplication();
    updateProjectPositionSum( document );
  }

  public void beforeDelete(ActionEvent e, Document document) throws Exception {
    Application application = document.getApplication();
  }

  @Override
  public boolean validityChecking(ActionEvent e, Document document) {
    Application application = document.getApplication();
    DocumentValidator dv = new DocumentValidator();
    DocumentValidity dval = dv.validate(document);
    boolean accepted = acceptChange(document);
    // Any non-null validity, whether from the validator or already set on the document, makes the
    // check fail and is stored back on the document.
    if (dval == null) {
      dval = document.getValidity();
    } else {
      dval.add(document.getValidity());
    }

    if (dval != null) {
      document.setValidity(dval);
      return false;
    }
    return true;
  }

  protected boolean acceptChange(Document document) {
    DocumentValidity dval = null;

    if (dval != null) {
      document.setValidity(dval);
      return false;
    } else {
      return true;
    }
  }

  private void updateProjectPositionSum(Document position ) {
    // Positions without a project have nothing to sum.
    if( position.getValue( "Project" ).isNull() ) {
      return;
    }
    final Application application = position.getApplication();
    try {
      final Document project = position.followLink( "Project", false );
      final Query query = new Query();
      // Access control is off so positions the current user may not see still count toward the
      // total.
      query.setAccessControl( false );
      query.setDocumentType( "ProjectPosition" );
      query.add( Query.exp( "Project", "=", position.getValue( "Project" ) ) );
      double sum = 0.0;
      final CollectionDocument result = application.performQuery( query );
      // For example, positions of 100.0 and 250.5 on the same project give a ProjectPositionSum of
      // 350.5.
      for (int i = 0; i < result.getDocumentCount(); i++) {
        final Document posDoc = result.getDocument( i );
        sum += posDoc.doubleValue( "PositionAmount" );
      }
      // Actions are disabled so saving the project does not trigger its own listeners; they are
      // re-enabled even if save throws.
      project.getDatastore().activateActions(false);
      try {
        project.setValue( "ProjectPositionSum", sum );
        project.save( true );
      } finally {
        project.getDatastore().activateActions(true);
      }
    } catch (ApplicationException ex) {
      // Failures in loading, querying or saving are only logged, so the save of the position
      // itself is not stopped.
      application.log(ex);
    } catch (AccessException ex){
      // no access: sum is not updated
    }catch (DatastoreException ex) {
      application.log(ex);
    }
  }

}
