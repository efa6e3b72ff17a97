package de.norvovex.projectile.mini;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import de.norvovex.config.ProjectileDefault;
import de.norvovex.money.Currency;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.LoginException;
import de.norvovex.projectile.ProjectileImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Minimal Projectile implementation that does nothing on start and has no license limits.
 */
public class MiniProjectile extends ProjectileImpl {

    private Map<String, Document> customizations = new HashMap< String, Document >();
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param application Application.
     * @param projectileDefault Default configuration.
     * @throws LoginException From the base constructor.
     */
    public MiniProjectile( Application application, ProjectileDefault projectileDefault ) throws LoginException {
        super( application, projectileDefault );
        // The default configuration document is cached under "Projectile", so lookups of that name
        // get it without loading.
        customizationCache.put( "Projectile", projectileDefault.getDocument() );
        customizations.put( "Projectile", projectileDefault.getDocument() );
        // Group updates are switched off for this minimal instance.
        setUpdateGroups( false );
    }


    /**
     * No currencies are available.
     * @param currencyLink Currency link.
     * @return Always null.
     */
    @Override
    public Currency getCurrencyByLink( DocumentLink currencyLink ) {
        return null;
    }


    @Override
    public void start() {
        ; // NOOP
    }


    public void setUser( Document employee ) {
        user = employee;
    }


    @Override
    public int getAmountLicenses() {
        // Integer.MAX_VALUE means license counts never limit this instance.
        return Integer.MAX_VALUE;
    }


    @Override
    public CostManager getCostManager() {
        return getApplication().getComponentOfType( CostManager.class );
    }


    @Override
    public Document getCustomization( String customization ) {
        // Reads only the local map, which the constructor fills with the default configuration
        // under "Projectile"; other names return null unless an entry is added elsewhere.
        return customizations.get( customization );
    }
    

    @Override
    public Integer[] getAccessIDs( Document document ) throws DatastoreException {
        // Every document gets the same two access IDs, both 0.
        return new Integer[] { 0, 0 };
    }

    @Override
    public int getAmountTopProjects() {
        // Integer.MAX_VALUE means the number of top projects is never limited.
        return Integer.MAX_VALUE;
    }
    
    

}
