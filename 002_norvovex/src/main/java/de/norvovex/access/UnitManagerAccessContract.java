/*
 * Gives the constructor's access byte on Contract documents when the current user is listed in
 * UnitManagers of the unit linked by UnitCostCenter; every other case returns 0.
 */
package de.norvovex.access;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessRule;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.Projectile;
import de.norvovex.projectile.ProjectileImpl;

/**
 * Access rule for contracts. 
 */
public class UnitManagerAccessContract implements AccessRule {

    private byte access;
    
    public UnitManagerAccessContract( byte access ) {
        super();
        this.access = access;
    }

    @Override
    public byte evaluate( Document document ) {
        
        String unitField = "UnitCostCenter";
        
        if ( document.getType().equals( "Contract" ) ) {
            
            // The field must both exist on the document and hold a value; otherwise the contract
            // gets 0.
            if ( document.hasValue( unitField ) && !document.getValue(unitField).isNull() ) {
                
                Application application = document.getApplication();
                
                Document unit = null;
                // If following the link fails, a DataNotFoundException is logged and an
                // AccessException ignored; either way unit stays null and the result is 0.
                try {
                    unit = document.followLink( unitField, false );
                } catch ( DataNotFoundException e ) {
                    application.log( e );
                } catch ( AccessException e ) {
                    ;
                }
                
                if ( unit != null ) {
                 
                    // The user is read on each evaluation instead of being stored when the rule is
                    // built.
                    Projectile projectile = ProjectileImpl.getInstance( application );
                    Value currentUser = new Value( projectile.getUser() );
                    
                    if ( unit.collectionValue( "UnitManagers" ).contains( currentUser ) ) {
                        return access;
                    }
                    
                }
         
                
             }
            
            
        }
        
        return 0;
    }

}
