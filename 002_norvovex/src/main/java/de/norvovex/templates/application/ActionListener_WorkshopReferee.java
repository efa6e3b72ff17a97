/*
 * Validates workshop referee documents by combining the generic validator result with the
 * document's validity and checking that exactly one of Contact and Employee holds a value;
 * otherwise both fields are marked with the same error message.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.LocalizedString;

import java.awt.event.ActionEvent;

public class ActionListener_WorkshopReferee extends
    DefaultTemplateActionListener {

  @Override
  public boolean validityChecking(final ActionEvent actionEvent, final Document document) {

    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate(document);
    // Clears the stored validity before it is read below, so a result from an earlier check is not
    // carried over.
    document.setValidity(null);

    if (validity == null) {
      validity = document.getValidity();
    } else {
      validity.add(document.getValidity());
    }

    /*
     * Exactly one of the two fields contact and employee has to be filled; if
     * both or none are filled, an error is shown.
     */
    boolean contactIsFilled = false;
    boolean employeeIsFilled = false;
    // A field counts as filled only when the document has it and its value is not null, so a field
    // the document lacks counts as empty.
    if (document.hasValue("Contact")
        && J.notNull(document.getValue("Contact"))) {
      contactIsFilled = true;
    }

    if (document.hasValue("Employee")
        && J.notNull(document.getValue("Employee"))) {
      employeeIsFilled = true;
    }


    if (contactIsFilled && employeeIsFilled) {
      // we have to show an error
      document.markError("Contact", new LocalizedString("Error",
          "Only Contact or Employee have to be filled"));
      document.markError("Employee", new LocalizedString("Error",
          "Only Contact or Employee have to be filled"));
    } else if (!contactIsFilled && !employeeIsFilled) {
      // we also have to show an error
      document.markError("Contact", new LocalizedString("Error",
          "Please fill Contact or Employee"));
      document.markError("Employee", new LocalizedString("Error",
          "Please fill Contact or Employee"));
    }

    // The return value depends only on the validity built above; the field marks are set on the
    // document separately.
    if (validity != null) {
      document.setValidity(validity);
      return false;
    } else {
      return true;
    }
  }

}
