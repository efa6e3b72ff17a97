/*
 * Makes the SourceStates and TargetStates fields of a state transition offer the same states as
 * the flow it belongs to. Before the view is created and after each reload, it follows the
 * StateFlow link and looks up the template of the document type that flow governs. It then finds
 * that template's state field and copies the field's captions category onto both state fields,
 * along with its Query and Collection properties where they exist.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.stateflow.StateFlow;

import java.awt.event.ActionEvent;

/**
 * The listener class for the StateChange Document.
 */
public class FrontendListener_StateChange extends AbstractFrontendListener {

  public FrontendListener_StateChange() {
  }

  /**
   * Runs before creation so the properties are set before the view is built.
   */
  public void beforeViewCreation(ActionEvent actionEvent, View aView) {
    adjustCaptionsCategoryForStateFields(aView);
  }


  /**
   * Repeated after reload so the properties follow the reloaded StateFlow link.
   */
  public void afterReload(ActionEvent actionEvent, View aView) {
    adjustCaptionsCategoryForStateFields(aView);
  }


  private void adjustCaptionsCategoryForStateFields(View aView) {

    // follow link from this document to StateFlow document
    Document iStateTransitionDocument = aView.getDocument();
    Document iStateFlowDocument = null;

    try { 
      // Any failure to follow the link is swallowed and treated like a missing flow, leaving the
      // field properties as they were.
      iStateFlowDocument = iStateTransitionDocument.followLink("StateFlow", false);
    } catch (Exception e) { // fail silently
    }

    if (iStateFlowDocument != null) {

      // get the field that contains the state
      StateFlow iStateFlow = StateFlow.create(iStateFlowDocument);

      // get the resp. document template with all states
      Application iApp = aView.getApplication();
      DocumentTemplate iTemplate = iApp.getTemplate(iStateFlow.getDatastore(), iStateFlow.getDocumentType());
      // A missing template or state field also leaves both fields' properties unchanged.
      if (iTemplate != null) {
        DocumentField iStateField = iTemplate.getField(iStateFlow.getStateField());
        if (iStateField != null) {
          String iCaptionCategory = iStateField.getCaptionsCategory();
          // Both fields always receive identical values, so source and target lists show the same
          // captions.
          iStateTransitionDocument.setProperty("SourceStates", "CaptionsCategory", iCaptionCategory);
          iStateTransitionDocument.setProperty("TargetStates", "CaptionsCategory", iCaptionCategory);

          Value iQuery = iStateField.getProperty("Query");
          // Query and Collection are only written when the state field defines them; otherwise any
          // earlier value on the transition fields stays.
          if (iQuery != null) {
            iStateTransitionDocument.setProperty("SourceStates", "Query", iQuery.stringValue());
            iStateTransitionDocument.setProperty("TargetStates", "Query", iQuery.stringValue());
          }

          Value iCollection = iStateField.getProperty("Collection");
          if (iCollection != null) {
            iStateTransitionDocument.setProperty("SourceStates", "Collection", iCollection.stringValue());
            iStateTransitionDocument.setProperty("TargetStates", "Collection", iCollection.stringValue());
          }
        }
      }
    }
  }

}
