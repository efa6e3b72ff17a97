package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

/**
 * Event listeners of template <code>ProjectSupplement</code>.
 */
@SuppressWarnings("unused")
public class BackendListener_ProjectSupplement extends DefaultTemplateActionListener {


  /**
   * Adds no behaviour. Every event goes straight to the inherited handling.
   */
  public void actionPerformed( ActionEvent event ) throws Exception {

    // Call the parent class version of this event listener with identical
    // ActionEvent event.
    super.actionPerformed( event );
  }


  /**
   * Left empty, so nothing runs after a document is created.
   */
  public void afterCreate( ActionEvent event, Document document ) throws Exception {

  }


  /**
   * Checks that the begin of the validity period is not after its end.
   *
   * @return true if the document is valid, false otherwise.
   */
  public boolean validityChecking( ActionEvent event, Document document ) {

    // Earlier validity on the document is not cleared here, unlike the other validators.
    DocumentValidator validator = new DocumentValidator();
    DocumentValidity validity = validator.validate( document );

    DateTime begin = null;
    if ( !document.getValue( "ValidBeginDate" ).isNull() ) begin = new DateTime( document.getValue( "ValidBeginDate" ).dateTimeValue() );

    DateTime end = null;
    if ( !document.getValue( "ValidEndDate" ).isNull() ) end = new DateTime( document.getValue( "ValidEndDate" ).dateTimeValue() );

    // Equal begin and end dates are allowed. Only a begin strictly after the end marks
    // ValidEndDate invalid.
    if ( begin != null && end != null && begin.compare( end ) > 0 ) {
      if ( validity == null ) {
        validity = new DocumentValidity( document, ( byte ) 2, null );
      } else {
        validity.add( document.getValidity() );
      }
      validity.invalidateField( "ValidEndDate", ( byte ) 2, "Dates of begin and end of projectsupplement in wrong order" );
    }

    // Any collected validity means the document is invalid. It is stored on the document and false
    // is returned.
    if ( validity != null ) {
      document.setValidity( validity );
      return false;
    } else {
      return true;
    }
  }
}
