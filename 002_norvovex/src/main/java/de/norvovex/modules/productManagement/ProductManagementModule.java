/*
 * Exposes the product-management settings held in a configuration document, and registers shared
 * value collections for the client when the module is built. The constructor marks one collection
 * as editable and adds two document types to the new-documents collection. It also creates the
 * severity, state and release-type lists, but only when the collection manager has none yet. Each
 * accessor casts the inherited config field to DocumentBasedProductManagementConfig, reads one
 * field from its document, and returns a fixed default when that field is missing; a few also
 * treat a present but null value as missing. Nothing is cached between calls.
 */
package de.norvovex.modules.productManagement;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;

/**
 *  Module that contains the data for product management.
 *  
 */
public class ProductManagementModule extends SimpleModule implements ProductManagementConstants {
	
	
    /**
     *  Create new module.
     */
    public ProductManagementModule( Application application, 
            DocumentBasedProductManagementConfig config ) {
        // The accessors below cast the inherited config field back to
        // DocumentBasedProductManagementConfig, so they rely on it being the object passed in
        // here.
        super( application, config );
        ServerCollectionManager collectionManager = 
            Server.getServerCollectionManager();
        // Unlike the three lists further down, EditableCollections and NewDocuments are not
        // checked for null, so both must already exist for this client before the module is
        // created.
        ValueList list = collectionManager.getCollection(
                application.getClientId(), "EditableCollections" );
        list.add( new Value( "ModuleHead_ObtainingMode" ), (byte) 1 );
        ValueList newDocuments = collectionManager.getCollection(
                application.getClientId(), "NewDocuments" );
        newDocuments.add( new Value( "ReleaseHead" ), (byte) 1 );
        newDocuments.add( new Value( "ModuleHead" ), (byte) 1 );
        ValueList severity = collectionManager.getCollection(
                application.getClientId(), "ProductManagement_Ticket_Severity" );
        // The list is built only when the lookup returns null, so an existing list keeps its
        // entries. The lookup passes the client id but setCollection does not, so a new list is
        // registered under its name alone.
        if( severity == null ) {
            severity = new ValueListImpl();
            collectionManager.setCollection( "ProductManagement_Ticket_Severity", severity );
            // Six severity codes, "0" to "5", are added after setCollection, to the same list
            // object that was just registered.
            severity.add( new Value( "0" ) );
            severity.add( new Value( "1" ) );
            severity.add( new Value( "2" ) );
            severity.add( new Value( "3" ) );
            severity.add( new Value( "4" ) );
            severity.add( new Value( "5" ) );
        }
        ValueList state = collectionManager.getCollection( application.getClientId(), 
                "ProductManagement_Ticket_State" );
        // Eleven two-digit state codes, "00" to "10". "00" is also the value getStatePreset falls
        // back to.
        if( state == null ) {
            state = new ValueListImpl();
            collectionManager.setCollection( "ProductManagement_Ticket_State", state );
            state.add( new Value( "00" ) );
            state.add( new Value( "01" ) );
            state.add( new Value( "02" ) );
            state.add( new Value( "03" ) );
            state.add( new Value( "04" ) );
            state.add( new Value( "05" ) );
            state.add( new Value( "06" ) );
            state.add( new Value( "07" ) );
            state.add( new Value( "08" ) );
            state.add( new Value( "09" ) );
            state.add( new Value( "10" ) );
        }
        ValueList releaseType = collectionManager.getCollection( application.getClientId(), 
                "ProductManagement_ReleaseVersion_ReleaseType" );
        // Three release-type codes, "0" to "2", added only when no list exists yet.
        if( releaseType == null ) {
            releaseType = new ValueListImpl();
            collectionManager.setCollection( "ProductManagement_ReleaseVersion_ReleaseType", releaseType );
            releaseType.add( new Value( "0" ) );
            releaseType.add( new Value( "1" ) );
            releaseType.add( new Value( "2" ) );
        }
    }
    
    /**
     * Returns false when the field is missing; booleanValue is reached only after hasValue has
     * confirmed that the field is present.
     */
    public boolean autoFillProjectsAndJobsInTickets() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !document.hasValue( "AutoFillProjectsAndJobsInTickets" ) ) {
            return false;
        }
        return document.booleanValue( "AutoFillProjectsAndJobsInTickets" );
    }
    
    
    /**
     * Returns null rather than a default when the field is missing, so callers must handle null.
     */
    public String getStaticComponentType() {
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( !document.hasValue( "StaticComponentType" ) ) {
    		return null;
    	} else {
    		return document.stringValue( "StaticComponentType" );
    	}
    }
    
    /**
     * Returns false when AutoCreateVersion0 is missing.
     */
    public boolean autoCreateVersion0() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !document.hasValue( "AutoCreateVersion0" ) ) {
            return false;
        }
        return document.booleanValue( "AutoCreateVersion0" );
    }
    
    /**
     * Returns false when NewVersionOnTicketApproval is missing.
     */
    public boolean newVersionOnTicketApproval() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !document.hasValue( "NewVersionOnTicketApproval" ) ) {
            return false;
        }
        return document.booleanValue( "NewVersionOnTicketApproval" );
    }
    
    /**
     * Unlike the false-default accessors, this also treats a present field holding a null value as
     * missing. For example, a config without StatePreset yields "00", the first state code
     * registered in the constructor.
     */
    public String getStatePreset(){
    	String res = "00";
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( !(document.hasValue("StatePreset")) ||
    		document.getValue("StatePreset").isNull()){
    		
    		return res;
    		
    	}
    	else{
    		return document.stringValue( "StatePreset" );
    	}
    }
        
    /**
     * Handles nulls the same way as getStatePreset: a missing or null InitializeAsTracked gives
     * false.
     */
    public boolean getInitAsTracked(){
    	boolean res = false;
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( !(document.hasValue("InitializeAsTracked")) ||
    		document.getValue("InitializeAsTracked").isNull()){
    		
    		return res;
    	}
    	else{
    		return document.booleanValue("InitializeAsTracked");
    	}
    }
    
    /**
     * A missing SendExternalMails, or one holding null, gives false.
     */
    public boolean getSendExternalMails(){
    	boolean res = false;
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( !(document.hasValue("SendExternalMails")) ||
    		document.getValue("SendExternalMails").isNull()){
    		
    		return res;
    	}
    	else{
    		return document.booleanValue("SendExternalMails");
    	}
    }
    
    /**
     * Defaults to true, so a tester is required unless the config explicitly sets TesterRequired
     * to false.
     */
    public boolean isTesterRequired() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !(document.hasValue( "TesterRequired" )) ) {
            return true;
        }
        return document.booleanValue( "TesterRequired" );
    }
    
    /**
     * The quick search is shown unless ShowQuickSearch is present and false.
     */
    public boolean showQuickSearch() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !(document.hasValue( "ShowQuickSearch" )) ) {
            return true;
        }
        return document.booleanValue( "ShowQuickSearch" );
    }
    
    /**
     * Defaults to true, like isTesterRequired.
     */
    public boolean isDeveloperRequired() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !(document.hasValue( "DeveloperRequired" )) ) {
            return true;
        }
        return document.booleanValue( "DeveloperRequired" );
    }
    
    /**
     * Defaults to true, so mail is sent on a status change unless the field says otherwise.
     */
    public boolean sendMailOnStatusChange() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !(document.hasValue( "SendMailOnStatusChange" )) ) {
            return true;
        }
        return document.booleanValue( "SendMailOnStatusChange" );
    }

    /**
     * Returns false when CopyProjectsToTicket is missing.
     */
    public boolean copyProjectsToTicket() {
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        if( !(document.hasValue( "CopyProjectsToTicket" )) ) {
            return false;
        }
        return document.booleanValue( "CopyProjectsToTicket" );
    }
    
    /**
     * @return true when the document contains the fields:
     *  MailToTesterTypes, MailToDeveloperTypes, MailToInformedTypes and MailToApproverTypes
     */
    public boolean useMailConfig() {
    	// All four fields must be present. If any one is missing this returns false, even though
    	// the matching getter below still returns the list for a field that is present.
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( (document.hasValue("MailToTesterTypes") &&
    		document.hasValue("MailToDeveloperTypes") &&  
    		document.hasValue("MailToInformedTypes") &&
    		document.hasValue("MailToApproverTypes")  ) ) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Gets the State as a ValueList, for which Testers should get a mail
     * @return ValueList of States
     */
    public ValueList getMailToTestersStates() {
    	// Falls back to a new empty list bound to the application, so callers receive a list
    	// rather than null when the field is missing.
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( document.hasValue("MailToTesterTypes") ){
    		return document.collectionValue( "MailToTesterTypes" );
    	} else {
    		return new ValueListImpl( application );
    	}
    }
    
    /**
     * Gets the State as a ValueList, for which Developers should get a mail
     * @return ValueList of States
     */
    public ValueList getMailToDevelopersStates() {
    	// Same empty-list fallback as getMailToTestersStates.
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( document.hasValue("MailToDeveloperTypes")  ) {
    		return document.collectionValue("MailToDeveloperTypes");
    	} else {
    		return new ValueListImpl( application );
    	}
    }
    
    /**
     * Gets the State as a ValueList, for which Informeds should get a mail
     * @return ValueList of States
     */
    public ValueList getMailToInformedsStates() {
    	// Same empty-list fallback as getMailToTestersStates.
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( document.hasValue("MailToInformedTypes") ){
    		return document.collectionValue("MailToInformedTypes");
    	} else {
    		return new ValueListImpl( application );
    	}
    }
    
    /**
     * Gets the State as a ValueList, for which Approvers should get a mail
     * @return ValueList of States
     */
    public ValueList getMailToApproversStates() {
    	// Same empty-list fallback as getMailToTestersStates.
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( document.hasValue("MailToApproverTypes") ) {
    		return document.collectionValue("MailToApproverTypes");
    	} else {
    		return new ValueListImpl( application );
    	}
    }
        
    /**
     * Gets the setting if VersionControl should be disabled
     * @return boolean
     */
    public boolean getDisableModuleVersionControl(){
    	// Returns false when DisableModuleVersionControl is missing, so module version control
    	// stays enabled by default.
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( !document.hasValue("DisableModuleVersionControl") ){
    		return false;
    	} else {
    		return document.booleanValue( "DisableModuleVersionControl" );
    	}
    }
    
    /**
     * Get if ticket should use standard version control
     * @return true if the Ticket template has the field IsStandardFeature
     */
    public boolean getUseStandardVersion() {    	    	
    	// Reads the Ticket template named Default instead of the config document, so the answer
    	// depends only on whether that template has the field.
    	return application.getTemplate("Default", "Ticket").hasValue("IsStandardFeature");
    }
    
    /**
     * Gets the type for Notifications
     */
    public String getNotificationType() {
        // Used when the field is missing, holds a null Value object, or holds a null value. For
        // example, an empty config yields "InternalMail".
        String res = "InternalMail";
        Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
        // The three checks run in order: presence, a non-null Value object, then non-null content.
        // Short-circuiting keeps isNull from being called on a null reference.
        if (document.hasValue("NotificationTypeForTicket") &&
            document.getValue("NotificationTypeForTicket") != null &&
            !document.getValue("NotificationTypeForTicket").isNull()) {
            
            res = document.stringValue("NotificationTypeForTicket");
        }
        return res;
    }
    
    
    /**
     * Statistics are shown unless ShowStatistics is present and false.
     */
    public boolean showStatistics() {
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( document.hasValue( "ShowStatistics" ) ){
    		return document.booleanValue( "ShowStatistics" );
    	} else {
    		return true;
    	}
    }
    
    
    /**
     * Defaults to true, the same as showStatistics.
     */
    public boolean showModule() {
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if( document.hasValue( "ShowModule" ) ){
    		return document.booleanValue( "ShowModule" );
    	} else {
    		return true;
    	}
    }
    
    /**
     * Returns false when MultipleChoiceForDevelopers is missing.
     */
    public boolean getMultipleChoiceForDevelopers() {
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if (document.hasValue("MultipleChoiceForDevelopers")) {
    		return document.booleanValue( "MultipleChoiceForDevelopers" );
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Returns false when ShowMoveTickets is missing.
     */
    public boolean showMoveTickets() {
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if (document.hasValue("ShowMoveTickets")) {
    		return document.booleanValue("ShowMoveTickets");
    	}
    	else {
    		return false;
    	}    	
    }
    
    /**
     * Returns false when ShowHoliday is missing.
     */
    public boolean showHoliday() {
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if (document.hasValue("ShowHoliday")) {
    		return document.booleanValue("ShowHoliday");
    	}
    	else {
    		return false;
    	}    	
    }
    
    /**
     * Returns false when ShowInclPatches is missing.
     */
    public boolean showInclPatches() {
    	Document document = ((DocumentBasedProductManagementConfig)config).getDocument();
    	if (document.hasValue("ShowInclPatches")) {
    		return document.booleanValue("ShowInclPatches");
    	}
    	else {
    		return false;
    	}    	
    }
    
}
