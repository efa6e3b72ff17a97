/*
 * Starts a draft mail addressed to the documents currently listed in the CRM area's browse view.
 * perform finds that view and creates a new persistent mail in the DRAFTS folder. Through the
 * DirectoryService it sorts each listed document into an internal or external recipient, then
 * opens the mail document.
 */
package de.norvovex.area.crm;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.area.impl.AreaBrowseView;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.access.MenuAccessManager;
import com.cyteto.v20.gui.browse.BrowseUtils;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;

public class MailingAction
	implements Action, ApplicationComponent {

	private static final long serialVersionUID = 1L;
	
	private static final String ICON = "newmail";
	private static final LocalizedString CAPTION =
		new LocalizedString( "Tooltip", "new Mail Message" );
	private static final String NAME = "Mailing";
	private AccessControlKey accessKey;

	
	
	public MailingAction( MenuAccessManager menuAccessManager ) {
		// The access key is fixed once per instance from the menu access manager, using NAME.
		accessKey = menuAccessManager.getAccessKey( NAME );
	}

	protected Query getQuery() throws Exception {
		return Query.create( true, "Customer" );
	}

	protected String getQueryName() {
		return NAME;
	}

	public AccessControlKey getAccessControlKey() {
		return accessKey;
	}

	@Override
	public LocalizedString getCaption() {
		return CAPTION;
	}

	@Override
	public String getIcon() {
		return ICON;
	}

	@Override
	public void perform( Application application ) {
		// The cast requires the running application to be a ServletApplication; any other
		// implementation throws ClassCastException.
		AreaBrowseView areaBrowseView = BrowseUtils.findAreaBrowseView( 
				(ServletApplication) application, CrmArea.CRM_AREA_KEY );
		DirectoryService directoryService =
				application.getComponentOfType( DirectoryService.class );

		ValueList collection = areaBrowseView.getCollection();
		PersistentMail mail = PersistentMail.createNew( application, (byte) 1, "DRAFTS" );
		for ( Value entry : collection ) {
			DocumentLink link = entry.documentLinkValue();
			// Internal delivery is checked first, so a type allowed both ways becomes an internal
			// recipient only; entries whose type permits neither are left out of the mail.
			if ( directoryService.mayReceiveInternalMail( link.getType() ) ) 
				mail.addInternalRecipient( entry );
			else if ( directoryService.mayReceiveExternalMail( link.getType() ) )
				mail.addExternalRecipient( entry );
		}
		// If showing the mail fails with an ApplicationException, the exception itself is shown
		// instead of propagating.
		try {
			application.show( mail.getDocument() );
		} catch (ApplicationException ex) {
			application.show( ex );
		}
		
	}

	@Override
	public String getGroup() {
		return null;
	}

	@Override
	public String getName() {
		return NAME;
	}
	
	/**
	 * A plain property that stays false until setAjax is called; confirmOnFrontend below also
	 * starts false, by the Java default for fields.
	 */
	private boolean ajax = false;
	
	public boolean getAjax() {
		return ajax;
	}
	
	public void setAjax( boolean ajax ) {
		this.ajax = ajax;
	}
	
	private boolean confirmOnFrontend;
	
	public boolean getConfirmOnFrontend() {
		return confirmOnFrontend;
	}
	
	public void setConfirmOnFrontend( boolean confirmOnFrontend ) {
		this.confirmOnFrontend = confirmOnFrontend;
	}
}
