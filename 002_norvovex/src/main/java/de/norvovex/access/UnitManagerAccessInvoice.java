/*
 * Gives the constructor's access byte on InvoiceHeader and InvoiceLine documents when the current
 * user is among the UnitManagers of the unit of the invoice's project. An InvoiceLine is first
 * resolved to its header through the Invoice link, and then Project and Unit are followed in turn.
 * At each step a DataNotFoundException is logged and an AccessException ignored, and the null
 * checks then send the method to the final return 0.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

/**
 * Handles invoice related access
 */
public class UnitManagerAccessInvoice implements AccessRule {

    /**
     * The value returned on a match; every other outcome of evaluate is 0.
     */
    byte unitManagerAccess;

    public UnitManagerAccessInvoice( byte unitManagerAccess ) {
        super();
        this.unitManagerAccess = unitManagerAccess;

    }

    @Override
    public byte evaluate( Document document ) {

        String type = document.getType();
                
        if ( type.equals("InvoiceHeader") || type.equals("InvoiceLine") ) {
            
            Application application =  document.getApplication();
            Document invoiceHeader = document;
            
            if ( type.equals("InvoiceLine") ) {
             
                try {
                    invoiceHeader = invoiceHeader.followLink( "Invoice", false );
                } catch ( DataNotFoundException e ) {
                    application.log( e );
                } catch ( AccessException e ) {
                    ;
                }
                                
            }
            
            if ( invoiceHeader != null ) {
                
                Document project = null;
                
                try {
                    project = invoiceHeader.followLink( "Project", false );
                } catch ( DataNotFoundException e ) {
                    application.log( e );
                } catch ( AccessException e ) {
                    ;
                }
                
                // A project that is missing, or has no Unit, ends the check with 0.
                if ( project != null && project.has("Unit") ) {

                    Document unit = null;
                    
                    try {
                        unit = project.followLink( "Unit", false );
                    } catch ( DataNotFoundException e ) {
                        application.log( e );
                    } catch ( AccessException e ) {
                        ;
                    }
                    
                    if ( unit != null ) {

                        ValueList unitManagers = unit.collectionValue("UnitManagers"); 

                        Projectile projectile = ProjectileImpl.getInstance( application );
                        
                        // The user is read on each call and wrapped in a Value so it compares with
                        // the entries of the UnitManagers collection.
                        if ( unitManagers.contains( new Value( projectile.getUser() ) ) ) {
                            return unitManagerAccess;
                        }
                        
                    }
                    
                }

            }
            
        }
        
        return 0;
    }

}
