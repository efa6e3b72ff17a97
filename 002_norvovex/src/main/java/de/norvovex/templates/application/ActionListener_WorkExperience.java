/*
 * Reacts to work experience documents: after one is inserted it links the new document into the
 * WorkExperiences collection of every open skill editor view and redisplays that view. On
 * validation it merges the generic validator result with the validity already stored on the
 * document.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.ServletApplication;

import de.norvovex.util.intro.SkillEditorView;

import java.awt.event.ActionEvent;
import java.util.Collection;

public class ActionListener_WorkExperience extends
    DefaultTemplateActionListener {

  @Override
  public void actionPerformed(final ActionEvent actionEvent) throws Exception {
    super.actionPerformed(actionEvent);

  }

  /**
   * Finds open views through the servlet application's GUI history, so the cast requires the
   * document's application to be a ServletApplication.
   */
  public void afterInsert(final ActionEvent actionEvent,
      final Document document) throws Exception {

    Application application = document.getApplication();
    Collection<View> existingViews =
        ((ServletApplication) application).getGuiHistoryManager().getViewsImplementing(
            SkillEditorView.class);
    // add the new work experience to every open skill editor
    for (View currentView : existingViews) {
      // The type is checked again because only SkillEditorView instances are known here to carry
      // the WorkExperiences collection.
      if (currentView instanceof SkillEditorView) {
        currentView.getDocument().collectionValue("WorkExperiences").add(
            new Value(document.createDocumentLink()));
        currentView.redisplay();
      }
    }

  }

  private boolean acceptChange(final Document document) {

    DocumentValidity validity = null;

    if (validity != null) {
      document.setValidity(validity);
      return false;
    } else {
      return true;
    }
  }

  @Override
  public boolean validityChecking(final ActionEvent actionEvent, final Document document) {

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);

    acceptChange(document);

    // With no validator result the stored validity is used alone, otherwise it is added to the
    // validator result; any non-null outcome is written back to the document and makes the check
    // return false.
    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }

    if (validity != null) {
      document.setValidity(validity);
      return false;
    } else {
      return true;
    }
  }

}
