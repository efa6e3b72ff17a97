/*
 * Locks a TravelApplication whose TravelApplicationChecked state appears in the restriction-state
 * list supplied by the application's ProjectileDefault. The list is fetched from the "Projectile"
 * application data on every call. Archiving access, a missing or null state, an unchecked state
 * and users holding the manager credential all bypass the list. A detail subclass applies this
 * same check to a linked application.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.impl.AbstractAccessRestriction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.projectile.Projectile;

public class ConfirmedTravelApplication extends AbstractAccessRestriction {
    /**
     * Shared credential whose ACL state exempts a user from the state-based lock. The draft
     * restriction declares a credential with the same key name and label.
     */
    public static final Credential TRAVEL_APPLICATION_MANAGER =
        new Credential(
            "TravelFields",
            new LocalizedString(
                    "Access",
                    "Manage travel applications without state restrictions"
            )
        );
    

    public ConfirmedTravelApplication() {

            this ( "TravelApplication" );

    }


    protected ConfirmedTravelApplication( String DocumentType ) {

        super(
                DocumentType,
                (byte) 2,
                new LocalizedString(
                        "AccessRestriction",
                        "Paid confirmed"
                )
        );

    }


    public boolean applies( Document document, AccessContext accessContext ) {

        // Bypass the restriction when the document is used internally
        if ( AccessUtils.isArchiving( accessContext ) ) {

            return false;

        }
        if ( ! document.hasValue( "TravelApplicationChecked" ) ) {

            return false;

        }

        String currentState = document.stringValue(
            "TravelApplicationChecked" );

        if ( currentState == null ) {

            return false;

        }
        // The getData result is cast to Projectile, so an entry of another type would raise a
        // ClassCastException here.
        Application app = document.getApplication();
        // Get Applications Default helper class
        Projectile projectile = (Projectile)app.getData( "Projectile" );
        ProjectileDefault projectileDefault = projectile.getDefault();

        ValueList restrictionStates = projectileDefault.getRestrictionStatesTravelApplication();

        // check the current state of the document
        if (
            currentState.equals( TravelApplicationStatus.UNCHECKED.toString() ) 
            || document.getApplication().getAcl().enabled( 
					TRAVEL_APPLICATION_MANAGER, true
        )) {
            // The bypass is decided before the list is scanned, so a manager is never restricted,
            // even when the current state is listed.
            return false;
        }
        
        boolean restricted = false;
        for ( Value next : restrictionStates ) {
            String restrictedState = next.stringValue();
            
            // Example: with restriction states A and B and current state B, the second comparison
            // matches and the loop breaks with true; state C scans both and returns false. The
            // match is exact and case-sensitive.
            if ( currentState.equals( restrictedState ) ) {
                restricted = true;
                
                break;
            }
        }
        
        return restricted;
    }

}
