/*
 * A menu entry that, when clicked, queries ModuleHead documents whose Parent equals an empty
 * document-link Value and shows the result. The visible and enabled flags are read from the
 * application's ACL on first request and cached in two Boolean fields. If no application is set at
 * that point, both flags become true and that value stays cached.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.AbstractMenuEntry;
import com.cyteto.v20.gui.MenuPlugin;
import com.cyteto.v20.gui.access.MenuEntryKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 *  Menu entry to show all modules on the top level, i.e. modules
 *  without a parent.
 */
public class TopModulesMenuEntry extends AbstractMenuEntry implements MenuPlugin, ApplicationComponent {
	
	
	/**
	 * Null until getVisible first runs; after that it is never recomputed.
	 */
	private Boolean visible;
	/**
	 * Cached by getEnabled in the same way as visible.
	 */
	private Boolean enabled;
	
	
	public TopModulesMenuEntry() {
		super( null, "TopModules" );
	}
	

	/**  Overriden to set the caption. */
	public void setApplication( Application application ) {
		super.setApplication( application );
		// The caption is set after super.setApplication has run.
		setCaption( new LocalizedString( "Menu", "TopModules" ) );
	}
	
	
	public void setExtraParam( String param ) {
		// not needed here
	}

	
    public void click() {
    	Query query = Query.create( true, "ModuleHead" );
    	// Parent is compared with an empty document-link Value, selecting modules that have no
    	// parent link.
    	query.add( Query.exp( "Parent", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
		try {
			application.show( application.perform( query, application.getDefaultDatastore() ) );
		} catch( ApplicationException ex ) {
			application.log( ex );
			application.show( ex );
		}
    }

    
    public void clickSecondary() {
    	// not needed
    }

    
    public boolean hasAction() {
    	return true;
    }
    
    
    public boolean hasSecondaryAction() {
    	return false;
    }
    
	
	public boolean getChildrenResolved() {
		return true;
	}

	
	public boolean getVisible() {
		// The first call decides the value: the ACL lookup runs only when application is set, and
		// the result is kept for later calls.
		if( visible == null ) {
			if( application != null ) {
				visible = new Boolean( application.getAcl().visibleOrNull( new MenuEntryKey( getName() ), true ) );
			} else {
				visible = Boolean.TRUE;
			}
		}
		return visible.booleanValue();
	}

	
	public boolean getEnabled() {
		if( enabled == null ) {
			if( application != null ) {
				// Uses the same entry-name key as getVisible, but asks the ACL whether the entry
				// is enabled.
				enabled = new Boolean( application.getAcl().enabledOrNull( new MenuEntryKey( getName() ), true ) );
			} else {
				enabled = Boolean.TRUE;
			}
		}
		return enabled.booleanValue();
	}
	
	
}
