package de.norvovex.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Pastable;
import com.cyteto.v20.gui.View;

/**
 * Adds pasted values to one collection field of the view's document, one value at a time,
 * rejecting duplicates and, when the field sets AllowedDocumentType, any value of the wrong type.
 * Each rejected value shows its own error, and the remaining values are still processed.
 */
public class PastableFromNavigator implements Pastable
{

  private View view;
  /**
   * Name of the collection field the pasted values are added to; it is also the field whose
   * AllowedDocumentType property is read.
   */
  private String field;
  
  public PastableFromNavigator( View view, String field )
  {
    this.view = view;
    this.field = field;
  }
   
  public void paste( ValueList paste )
  {
    Document document = view.getDocument();
    // Values are appended to the ValueList returned for the field, in paste order.
    ValueList collection = document.collectionValue( field );
    for ( int i = 0; i < paste.size(); i++ )
    {
      Value value = paste.get( i );
      // Because each accepted value is added before the next check, pasting the same link twice
      // adds it once and reports the second as a duplicate.
      if ( checkAdd( collection, value ) )
      {
        collection.add( value );
      }
    }
  }

  
  
  private boolean checkAdd( ValueList collection, Value value )
  {
    if ( collection.contains( value ) )
    {
      view.showError( 
        "Error", "DUPLICATE_ENTRIES_ARE_NOT_ALLOWED_IN_THIS_COLLECTION" );
      return false;
    }
    Document document = view.getDocument();
    // Without this property only the duplicate check applies, and values of any type are accepted.
    Value documentType = document.getProperty( field, "AllowedDocumentType" );
    if ( documentType != null )
    {
      // Only document links of the allowed document type may be pasted
      if ( 
        value.getType() != 8
        || ! value.documentLinkValue().getType().equals(
             documentType.stringValue() ) )
      {
        // Errors are raised per value, so pasting three wrong links shows three errors.
        view.showError( "Error", "Wrong document type" );
        return false;
      }
    }
    return true;
  }



  

}
