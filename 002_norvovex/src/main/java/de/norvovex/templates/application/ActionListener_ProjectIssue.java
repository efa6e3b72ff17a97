/*
 * Keeps a project issue's closing date and answer in step with its data. When State changes,
 * IsClosed is set to the current time for an accepted issue and emptied otherwise. After each
 * update, the selected OpenDecision linked to the issue supplies its Description as the Answer,
 * and the issue is saved again with datastore actions turned off.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.project.ProjectIssue;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectIssue extends DefaultTemplateActionListener {

  public void afterCreate( ActionEvent actionEvent, Document document ) throws Exception {
  }

  /**
   * Runs only when the issue has an IsClosed field and State holds a value; with a null State,
   * IsClosed is left as it was.
   */
  public void onChange_State( ActionEvent e, final Document projectIssue ) {
    final Application application = projectIssue.getApplication();
    if(projectIssue.hasValue( "IsClosed" ) &&
       !projectIssue.getValue( "State" ).isNull()) {
      final String newState = projectIssue.stringValue( "State" );
      if(newState.equals( ProjectIssue.State.Accepted.name() )) {
        projectIssue.setValue( "IsClosed", application.now() );
      } else {
        // Any state other than Accepted writes an empty date value, so leaving Accepted clears the
        // closing date.
        projectIssue.setValue( "IsClosed", new Value( Value.TYPE_DATE ) );
      }
    }
  }

  public void afterUpdate( ActionEvent e, Document projectIssue ) throws Exception {
    fillAnswerFromLastOpenDecision( projectIssue );
  }

  /**
   * Search for last OpenDecision and fill the field Answer with the OpenDecision description
   */
  private void fillAnswerFromLastOpenDecision( final Document projectIssue ) throws Exception {
    final Application application = projectIssue.getApplication();

    final DocumentTemplate openDecisionTemplate = application.getTemplate( "OpenDecision" );
    // Issues whose template has no OpenDecisions field are neither queried nor saved here.
    if(projectIssue.hasValue( "OpenDecisions" )) {

      Query query = new Query();
      query.setDocumentType( "OpenDecision" );
      // Access control is off, so every selected decision linked to this issue is found whatever
      // the current user's rights.
      query.setAccessControl( false );
      query.add( Query.exp( "SelectedDecision", "=", new Value( true ) ) );
      query.add( Query.exp( "ProjectIssue", "->", new Value( projectIssue.createDocumentLink() ) ) );

      // The OpenDecision template decides the sort key: DecisionDateTime if it defines that field,
      // else CreatedAt; the first row is then taken as the last decision.
      if(openDecisionTemplate.hasValue( "DecisionDateTime" )) {
        query.sort( "DecisionDateTime", false );
      } else {
        query.sort( "CreatedAt", false );
      }

      final ValueList openDecisions = application.perform( query ).getCollection();
      if(openDecisions.size() > 0) {
        final DocumentLink openDecisionLink = openDecisions.get( 0 ).documentLinkValue();
        final Document openDecisionDoc = application.getDocument( openDecisionLink );
        // A found decision with a null or absent Description leaves Answer unchanged, while no
        // matching decision at all resets Answer to an empty string.
        if(openDecisionDoc.hasValue( "Description" )
           && !openDecisionDoc.getValue( "Description" ).isNull()) {
          projectIssue.setValue( "Answer", openDecisionDoc.stringValue( "Description" ) );
        }
      } else {
        projectIssue.setValue( "Answer", "" );
      }

      // Actions are switched off around the save so afterUpdate does not fire again and recurse;
      // they are switched back on even if save throws.
      application.getDatastore( "Default" ).activateActions( false );
      try {
        projectIssue.save( true );
      } finally {
        application.getDatastore( "Default" ).activateActions( true );
      }

    }
  }
}
