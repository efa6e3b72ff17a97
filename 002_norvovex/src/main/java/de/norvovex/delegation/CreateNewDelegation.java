/*
 * Opens a new, empty delegation for editing: the constructor creates a "Delegation" document in
 * the "Default" context and shows it, and if creation throws an ApplicationException it shows that
 * exception instead.
 */
package de.norvovex.delegation;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;

public class CreateNewDelegation implements ApplicationComponent, InstantiatingComponent {
    
    public CreateNewDelegation( Application application ) {
        
        try {
            application.show( application.create( "Default", "Delegation" ) );
        } catch( ApplicationException ex ) {
            application.show( ex );
        }
        
    }
    
}
