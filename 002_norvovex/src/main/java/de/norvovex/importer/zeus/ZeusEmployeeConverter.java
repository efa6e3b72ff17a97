/*
 * Creates Employee documents for rows whose personal number has no match, and leaves matched
 * employees untouched. For each missing identifier it creates a document, copies the personal
 * number and checks the generated Employee key against the keys this converter has already handed
 * out. A repeated key is regenerated. addDocument then fills the name fields, derives Email and
 * Login from the names, sets fixed branch, gender and inactive values, and adds the document to
 * the collection returned for the row.
 */
package de.norvovex.importer.zeus;

import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.importer.Converter;
import de.norvovex.importer.Importer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ZeusEmployeeConverter extends Converter
{

  /**
   * Employee keys assigned by this converter instance across all rows it has processed; the set is
   * never cleared, so duplicates are detected for the whole import run.
   */
  Set<Value> usedEmployeeKeys = new HashSet<Value>();
  
   public ZeusEmployeeConverter( Importer importer )
   {
      super( importer );
   }

   protected CollectionDocument createDocuments( Map<String, Value> data,
                                                 List<Document> matches,
                                                 Set<SimpleCompoundComparable> missing,
                                                 Document view )
   {
      CollectionDocument created = new CollectionDocument( application );
      
      // keine vorhandenen Employees bearbeiten
      
      // fehlende Employees anlegen
      for( SimpleCompoundComparable identifier : missing )
      {
         Document document = createDocument( identifier );
         document.setValue( "PersonalNumber", data.get( "PersonalNumber" ) );

         Value empKey = document.getValue( "Employee" );
         // A key already taken by an earlier row is regenerated with autoNumber; if that throws,
         // the error is logged and the duplicate key stays on the document and is recorded again.
         if (this.usedEmployeeKeys.contains( empKey ))
         {
         	try 
         	{
				// Employee neu generieren
				document.autoNumber("Employee", true);
				empKey = document.getValue( "Employee" );
			} catch (Exception ex) {
				application.log( ex );
			}
         }
         usedEmployeeKeys.add( empKey );
         
         addDocument( data, document, created );
      }
      
      return created;
      
   } // createDocuments()

   
   private void addDocument( Map<String, Value> data, Document document, CollectionDocument created ) 
   {
	   document.setValue( "Gender", new Value( "Firm" ) );

	   Value firstNameValue = data.get( "FirstName" );
	   Value lastNameValue = data.get( "LastName" );
	   
	   document.setValue( "FirstName", firstNameValue );
       document.setValue( "Name", lastNameValue );
       
       // stringValue is only called on values that exist; a missing name becomes null, and string
       // concatenation then writes the text "null" into Email and Login.
       String firstName = firstNameValue == null ? null : firstNameValue.stringValue();
       String lastName = lastNameValue == null ? null : lastNameValue.stringValue();

       // With first name "A" and last name "B", Login becomes "A.B" and Email is "A.B" followed by
       // the fixed mail domain.
       document.setValue( "Email", new Value( firstName + "." 
    		   								+ lastName + 
    		   								"@company.example" ) );
       document.setValue( "Login", new Value( firstName + "." 
				   								+ lastName ) );
       document.setValue( "Filiale", new Value( "Essen" ));
       document.setValue( "Active", new Value( false ) );
	   
       // Dokument anlegen
       created.addDocument( document, (byte)1 );
	
   } // addDocument()
   
} // ZeusEmployeeConverter
