/*
 * Builds the booking text and the first receipt field for one exported record and returns them as
 * {buchungsText, belegFeld1}. When the config flag CustomizingTexts is absent or false, the values
 * passed in are only cleaned and returned. Otherwise the document's type picks which linked
 * documents (travel, employee, invoice, supplier, project, unit, customer) supply the text. Each
 * branch catches and logs its own exceptions. A failure keeps the value that was passed in for any
 * output not yet assigned.
 */
package de.norvovex.modules.datev;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;

    public class CustomizingTexts {

        
        /**
         * buchungsText and belegFeld1 are the defaults, returned unchanged apart from cleaning
         * whenever no branch assigns them.
         */
        public static String[] textCustomizing( Application application, 
                Document config,
                Document doc, 
                String buchungsText,
                String belegFeld1 ) {
            
            // hasValue is checked first, so booleanValue is read only when the key exists.
            if( config.hasValue( "CustomizingTexts" )
                    && config.booleanValue( "CustomizingTexts" ) ) {

                // the customized booking text starts with a record separator character
                char feld_8_split[] = new char[] { 30 };
                // Each branch appends to this string, so every customized booking text begins with
                // that one separator character.
                String feld_8_add = new String( feld_8_split );
                String docType = doc.getType();

                // Receipt and Drive documents are handled only when their Travel link is set;
                // without it both inputs pass through unchanged.
                if( docType.equals( "Receipt" ) || docType.equals( "Drive" ) ) {
                    if( !doc.getValue( "Travel" ).isNull() ) {
                        try {
                            
                            String link = null;
                            // A DataNotFoundException is logged and leaves link null, so
                            // belegFeld1 becomes null and the employee part is still built.
                            try {
                                link = Links.getFirstKey(
                                        application, 
                                        doc.documentLinkValue( "Travel" ) );
                            }
                            catch( DataNotFoundException e ) {
                                application.log( e );
                            }
                            belegFeld1 = link;

                            Document employee = doc.followLink( "Employee",
                                    false );
                            
                            if( employee != null ) {

                                if( !employee.getValue( "FirstName" ).isNull() ) {

                                    // Adds only the first letter of the first name plus a dot,
                                    // e.g. "Anna" gives "A.". An empty first name makes substring
                                    // throw, which the outer catch logs after belegFeld1 has
                                    // already been replaced.
                                    feld_8_add = feld_8_add
                                            + employee.stringValue(
                                                    "FirstName" ).substring( 0,
                                                    1 )
                                            + ".";
                                }
                                if( !employee.getValue( "Name" ).isNull() ) {

                                    // The surname comes right after the initial with no space,
                                    // then a trailing space, e.g. separator + "A.Meier " + "Taxi".
                                    feld_8_add = feld_8_add
                                            + employee.stringValue( "Name" )
                                            + " ";

                                }
                            }
                            // A Receipt appends its Description and a Drive appends its Route; if
                            // that value is null the text ends after the name.
                            if( docType.equals( "Receipt" ) 
                                    && !doc.getValue("Description").isNull() ) {
                                feld_8_add = feld_8_add + doc.stringValue( "Description" );
                                
                            } else if( docType.equals( "Drive" ) 
                                    && !doc.getValue( "Route" ).isNull() ) {
                                
                                feld_8_add = feld_8_add 
                                                + doc.stringValue( "Route" );
                            }

                            // Reached only if nothing above threw; otherwise buchungsText keeps
                            // its input value.
                            buchungsText = feld_8_add;
                        }
                        catch( Exception e ) {

                            application.log( e );

                        }

                    } 

                } 
                else if( docType.equals( "Travel" ) ) {

                    // Set before the try, so an error while reading the employee or destination
                    // cannot undo it.
                    belegFeld1 = doc.stringValue( "Travel" );

                    try {
                        
                        Document employee = doc.followLink( "Employee", false );

                        if( employee != null ) {
                            
                            if( !employee.getValue( "FirstName" ).isNull() ) {
                                
                                feld_8_add = feld_8_add
                                        + employee.stringValue( "FirstName" )
                                                .substring( 0, 1 ) + ".";
                                
                            }
                            
                            if( !employee.getValue( "Name" ).isNull() ) {
                                
                                feld_8_add = feld_8_add
                                        + employee.stringValue( "Name" ) + " ";
                                
                            }

                        }
                        // Destination follows the employee name, e.g. separator + "A.Meier " +
                        // destination.
                        if( !doc.getValue( "Destination" ).isNull() ) {

                            feld_8_add = feld_8_add
                                    + doc.stringValue( "Destination" );

                        }
                        buchungsText = feld_8_add;
                    }
                    catch( Exception e ) {

                        application.log( e );

                    }

                } else if( docType.equals( "ForeignInvoiceLine" ) ) {

                    try {
                        
                        // If the Invoice link resolves to null, neither output changes.
                        Document invoice = doc.followLink( "Invoice", false );
                        if( invoice != null ) {
                            
                            belegFeld1 = invoice.stringValue( "Description" );
                            if( !invoice.getValue( "Supplier" ).isNull() ) {
                                
                                Document customer = invoice.followLink( "Supplier", false );
                                
                                if( customer != null ) {
                                    
                                    if( !customer.getValue("Customer1").isNull() ) {
                                        
                                        feld_8_add = feld_8_add + customer.stringValue("Customer1");
                                        
                                        // The length includes the leading separator, so a name
                                        // longer than 15 is cut to 14 characters in total. For
                                        // example, separator plus a 20-character name (21) keeps
                                        // the separator and 13 name characters. Separator plus 14
                                        // characters (15) stays whole.
                                        if( feld_8_add.length() > 15 ) {
                                            feld_8_add = feld_8_add.substring( 0, 14 );
                                        }
                                        feld_8_add = feld_8_add + " ";
                                        
                                    }
                                
                                }
                                
                            }
                                                        
                            // A nested try, so a failure while resolving the project path is
                            // logged without losing the supplier part already built.
                            try {
                                
                                // The dotted path goes from Project to TopProject to Number; a
                                // null result or a null value adds nothing.
                                Value p = doc.getLinked( "Project.TopProject.Number", false );
                                if( p != null && !p.isNull() ) {
                                    
                                    feld_8_add = feld_8_add + p.stringValue();
                                    
                                }
                                
                            }
                            catch( Exception e ) {
                                
                                application.log( e );
                                
                            }
                            // Assigned only inside the non-null invoice case, and only after the
                            // supplier and project parts.
                            buchungsText = feld_8_add;
                        }
                    }
                    catch( Exception e ) {
                        
                        application.log( e );
                        
                    }
                }
                else if( docType.equals( "InvoiceHeaderDatevRecord" ) ) {
                    
                    try {
                        
                        // belegFeld1 takes the record's own Description only when it is set;
                        // otherwise the input value stays.
                        if( !doc.getValue( "Description" ).isNull() ) {
                            
                            belegFeld1 = doc.stringValue( "Description" );
                            
                        }
                        
                        if( !doc.getValue( "Project" ).isNull() ) {
                            
                            Document project = doc.followLink( "Project", false );
                                        
                            if( project != null ) {
                                        
                                if( !project.getValue( "Unit" ).isNull() ) {
                                    
                                    Document unit = project.followLink( "Unit", false );
                                    
                                    if( unit != null && !unit.getValue("ShortName").isNull() ) {
                                        
                                        // The unit short name and a space go before the project
                                        // number, e.g. separator + "HQ " + "P100 " + customer
                                        // name.
                                        feld_8_add = feld_8_add + unit.stringValue( "ShortName" ) + " ";
                                        
                                    }
                                    
                                }
                                 
                                // The Number is read without a null check and always followed by a
                                // space.
                                feld_8_add = feld_8_add + project.stringValue( "Number" ) + " ";
                                if( !project.getValue( "Customer" ).isNull() ) {
                                        
                                    Document customer = project.followLink( "Customer", false );
                                        
                                    if( customer != null ) {
                                            
                                        if( !customer.getValue("Customer1").isNull() ) {
                                            
                                            feld_8_add = feld_8_add + customer.stringValue("Customer1");
                                            
                                        }
                                        
                                    }
                                    
                                }
                                
                            }
                            
                        }
                        // Assigned even when the record has no Project, which leaves just the
                        // separator character before cleaning.
                        buchungsText = feld_8_add;
                        
                    }
                    catch( Exception e ) {
                        
                        application.log( e );
                        
                    }
                    
                }
                
            } 
            
            // Both values pass through cleanString with false whether or not any customizing ran.
            buchungsText = DatevUtils.cleanString( buchungsText, false );
            belegFeld1 = DatevUtils.cleanString( belegFeld1, false );

            // Index 0 holds the booking text and index 1 holds belegFeld1; callers rely on this
            // order.
            return new String[] { buchungsText, belegFeld1 };
            
        }

        
    }
