package de.norvovex.modules.ldapImport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.ldap.LdapDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.action.Action_AddDefaultDSDocument;
import com.cyteto.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.cyteto.v20.document.mapping.action.MappingActionExecuter;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Controller for updating projectile from a LDAP directory. Its implementation
 * makes heavy use of the document mapping API.
 * <p/>
 * If you want call this controller from a daemon thread, instantiate a
 * ComponentApplication, obtain this module through
 * application.getComponentOfType(LdapImport.class) and call a runner method
 * such as runSaperion().
 */
public class LdapImport extends SimpleModule {

    Datastore defaultDatastore;

    LdapDatastore ldapDatastore;

    public final static String CAPTION_CATEGORY = "LdapImport";
    public final static String DOCUMENT_TYPE_EMPLOYEE = "Employee";
    public static Logger logger = Logger.getLogger( "projectile.modules.ldapimport" );
    /**
     * Static, so the guard is shared by every LdapImport instance in the JVM; the check and set in
     * startImport are not synchronized.
     */
    static boolean isRunning = false;

    /**
     * Instantiate this controller with config parameters.
     *
     * @param application Application needed for the constructor from
     *                    SimpleModule.
     * @param config      Module configuration; its document names the LDAP
     *                    datastore in the field "LdapDatastore".
     */
    public LdapImport( Application application, DocumentBasedLdapImportConfig config ) {
        super( application, config );
        defaultDatastore = application.getDefaultDatastore();
        // The field "LdapDatastore" names the datastore; the cast fails if that datastore is not
        // an LdapDatastore.
        ldapDatastore =
                (LdapDatastore) application.getDatastore( config.getDocument().stringValue( "LdapDatastore" ) );
    }


    /**
     * Update all documents of concrete document type from LDAP directory.
     * Overwrites default DS objects.
     *
     * @param docType - Name of the default DS document type
     * @return Number of changed documents.
     */
    public int updateDocumentType( String docType )
            throws LdapImportException {

        logger.info( "\n" +
                "------------------------------------------------------\n" +
                "\n" +
                "*** Aktualisiere Dokumenttyp: " + docType + " ***\n" +
                "\n" +
                "------------------------------------------------------\n" +
                "\n" );
        TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();

        // Pull all default DS objects of type "docType" from datastore
        Query qMain = new Query();
        qMain.addType( docType );
        CollectionDocument allDefault = defaultDatastore.query( qMain );


        // Change all documents in memory
        int changed = 0;
        Document defaultDSDoc = null;
        // The LDAP type name can differ from the default DS type name, so it is taken from the
        // mapping instead of reusing docType.
        String customDocType = null;//customDocType covers doctype naming deviation

        try {
            // Without a mapping entity no LDAP query can be built, so this failure aborts the
            // whole update instead of skipping documents.
            customDocType =
                    proc.getMappingEntity( docType, false ).getCustomDSTemplateName();
        }
        catch ( TemplateMappingProcessorException e1 ) {
            logger.fatal( "Der Dokumenttyp " + docType + " konnte nicht identifiziert werden" );
            throw new LdapImportException( e1, new LocalizedString( "LdapImport", "Document-Type could not be identified" ) );
        }

        // Pull all LDAP objects of type customDocType (Defined in mapping! Equals to docType unless deviation of naming) from datastore
        Query qLdap = new Query();
        qLdap.addType( customDocType );
        // All LDAP documents are loaded once and matched in memory for each default DS document.
        CollectionDocument allLdap = ldapDatastore.query( qLdap );

        // Iterate over all default DS objects to find and overwrite them with custom DS objects
        for ( int i = 0; i < allDefault.getDocumentCount(); i++ ) {
            // defaultDSDoc is declared outside the loop but is only used within one iteration.
            defaultDSDoc = allDefault.getDocument( i );
            Document identifiedLDAPDoc = null;
            try {
                identifiedLDAPDoc =
                        proc.findCustomDSDocument( defaultDSDoc,
                                                   allLdap );
            }
            catch ( TemplateMappingProcessorException e ) {
                logger.error( "Fehler beim Mapping:\n" + defaultDSDoc.debug() );
                // Skip document on error
                continue;
            }
            // Unmatched documents are left unchanged; they are not marked inactive here,
            // markRemovedEmployees does that.
            if ( identifiedLDAPDoc == null ) { // Skip this iteration if document couldnt be identified
                logger.warn( "Das Dokument konnte nicht identifiziert werden und wird ignoriert.\n" + defaultDSDoc.toString() );
            } else {
                boolean updated = false;

                // Update default DS document in memory
                try {
                    MappingActionExecuter a = new Action_UpdateDefaultDSDocument( identifiedLDAPDoc,
                                                                                  defaultDSDoc,
                                                                                  proc );
                    // A null result from the action means nothing changed, so the document is
                    // neither counted nor saved.
                    updated = a.execute() != null;
                }
                catch ( TemplateMappingProcessorException e2 ) {
                    // Skip document on error
                }

                //Save changed document to projectile
                if ( updated ) {
                    logger.info( "\n\nDas Dokument " + defaultDSDoc.toString() + " wurde aktualisiert:\n" +
                            defaultDSDoc.debug() );
                    // Counted before saving, so a document whose save fails is still included in
                    // the returned number.
                    changed++;
                    try {
                        defaultDSDoc.save( true );
                    }
                    catch ( BsmException e ) {
                        logger.error( "Fehler beim Speichern des aktualisierten Dokuments in Projectile: " +
                                e.toString() + "\n" + defaultDSDoc.toString() );
                    }
                }
            }
        }
        logger.info( "Es wurden ingesamt " + changed + " Dokumente aktualisiert." );
        return changed;
    }

    /**
     * Creates a new Projectile employee for every LDAP employee that has no
     * matching default DS document. Employees whose mapped document is not
     * valid enough are not saved.
     *
     * @return Ldap-Employees-documents mapped in Default-DS format
     * @throws LdapImportException
     */
    public CollectionDocument addNewEmployees()
            throws LdapImportException {

        logger.info( "\n" +
                "------------------------------------------------------\n" +
                "\n" +
                "*** Suche nach neuen Mitarbeitern in LDAP ***\n" +
                "\n" +
                "Mitarbeiter, die nicht in Projectile existieren, \n" +
                "werden neu angelegt.\n" +
                "\n" +
                "------------------------------------------------------\n" +
                "\n" );

        TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
        // Collects only employees that were actually saved, which is what the caller receives.
        CollectionDocument addedEmployees = new CollectionDocument( application );

        // Pull all Projectile employees from datastores
        Query qMain = new Query();
        qMain.addType( DOCUMENT_TYPE_EMPLOYEE );
        // Not filtered by "Active", so an inactive Projectile employee still counts as a match and
        // is not created again.
        CollectionDocument projectileEmployees = defaultDatastore.query( qMain );

        String ldapDocType = null;
        try {
            // On failure ldapDocType stays null and is still passed to the query below; unlike
            // updateDocumentType, no exception is thrown.
            ldapDocType = proc.getMappingEntity( DOCUMENT_TYPE_EMPLOYEE, false ).getCustomDSTemplateName();
        }
        catch ( TemplateMappingProcessorException e ) {
            logger.warn( "Der Dokumenttyp " + DOCUMENT_TYPE_EMPLOYEE +
                    " konnte nicht identifiziert werden.\n" +
                    "Keine Mapping-Spezifikation gefunden." );
        }
        // Pull all LDAP employees from datastores
        Query qLdap = new Query();
        qLdap.addType( ldapDocType );

        CollectionDocument ldapEmployees = ldapDatastore.query( qLdap );

        //Iterate through all LDAP-Employees and add those missing in default-DS
        Iterator i = ldapEmployees.toList().iterator();
        while ( i.hasNext() ) {
            Document ldapEmployee = (Document) i.next();
            Document identifiedProjectileEmployee = null;
            try {
                identifiedProjectileEmployee =
                        proc.findDefaultDSDocument(
                                ldapEmployee,
                                projectileEmployees
                        );
            }
            catch ( TemplateMappingProcessorException e1 ) {
            }
            // Also reached when the lookup threw, because the exception leaves the result null;
            // such an employee is then created as new.
            if ( identifiedProjectileEmployee == null ) { //not found
                Document newProjectileEmployee = null;
                try {
                    MappingActionExecuter a = new Action_AddDefaultDSDocument(
                            ldapEmployee,
                            proc
                    );
                    newProjectileEmployee = a.execute();
                }
                catch ( TemplateMappingProcessorException e2 ) {
                    logger.error( "Fehler beim Mapping des Dokuments\n" + ldapEmployee.toString() );
                }
                // Also covers a mapping exception, which leaves newProjectileEmployee null.
                if ( newProjectileEmployee == null ) {
                    // Skip document if mapping produced nothing
                    continue;
                }

                // Save new document to projectile
                DocumentValidity validity = newProjectileEmployee.getValidity( true );
                try {
                    // A validity level above 1 is handled like a save failure: it is logged and
                    // the employee is not added, while levels 0 and 1 are saved.
                    if ( validity != null && validity.getValidity() > 1 ) {
                        throw new BsmException();
                    }
                    newProjectileEmployee.save( false, false );
                    addedEmployees.addDocument( newProjectileEmployee );
                    logger.info( "Es wurde ein neuer Mitarbeiter in Projectile angelegt:\n" +
                            newProjectileEmployee.debug() );
                }
                catch ( BsmException e ) {
                    e.printStackTrace();
                    logger.error( "Fehler beim Speichern des neuen Mitarbeiters in Projectile: " +
                            newProjectileEmployee.toString() );
                    if ( validity != null && validity.getValidity() != 0 ) {
                        logger.info( "Validity: " + validity );
                    }
                }
            }
        }
        logger.info( "Es wurden " + addedEmployees.getDocumentCount() + " Mitarbeiter hinzugefügt." );
        return addedEmployees;

    }

    /**
     * Marks active Projectile employees that cannot be identified in LDAP as
     * inactive. Nothing is marked if either side has no employees.
     *
     * @return projectileEmployees marked as removed in LDAP
     * @throws LdapImportException
     */
    public CollectionDocument markRemovedEmployees()
            throws LdapImportException {
        logger.info( "\n" +
                "------------------------------------------------------\n" +
                "\n" +
                "*** Suche nach gelöschten Mitarbeitern in LDAP ***\n" +
                "\n" +
                "Mitarbeiter, die im LDAP nicht identifiziert werden,\n" +
                "werden in Projectile als 'inaktiv' gekennzeichnet.\n" +
                "\n" +
                "------------------------------------------------------\n" +
                "\n" );

        TemplateMappingProcessor proc = ldapDatastore.getTemplateMappingProcessor();
        CollectionDocument markedEmployees = new CollectionDocument( application );

        // Pull all Projectile employees from datastores
        Query qMain = new Query();
        qMain.addType( DOCUMENT_TYPE_EMPLOYEE );
        // Only active employees are checked, so an employee already marked inactive is not saved
        // again.
        qMain.add( new QueryExpression( "Active", (byte) 0, "1" ) );
        CollectionDocument projectileEmployees = defaultDatastore.query( qMain );

        String ldapDocType = null;
        try {
            ldapDocType = proc.getMappingEntity( DOCUMENT_TYPE_EMPLOYEE, false ).getCustomDSTemplateName();
        }
        catch ( TemplateMappingProcessorException e ) {
            logger.warn( "Der Dokumenttyp " + DOCUMENT_TYPE_EMPLOYEE + " konnte nicht identifiziert werden" );
        }
        // Pull all LDAP employees from datastores
        Query qLdap = new Query();
        qLdap.addType( ldapDocType );
        CollectionDocument ldapEmployees = ldapDatastore.query( qLdap );
        // When either side is empty, nothing is marked; an empty LDAP result therefore never
        // deactivates every employee.
        if ( projectileEmployees.getDocumentCount() == 0 || ldapEmployees.getDocumentCount() == 0 ) {
            return markedEmployees;
        }

        //Iterate through all ProjectileEmployees to find matching LDAP-Employees, mark projectile employees as removed, if there is no matching LDAP-employee
        Iterator i = projectileEmployees.toList().iterator();
        while ( i.hasNext() ) {
            Document projectileEmployee = (Document) i.next();
            Document identifiedLDAPEmployee = null;
            try {
                identifiedLDAPEmployee =
                        proc.findCustomDSDocument(
                                projectileEmployee,
                                ldapEmployees
                        );
            }
            catch ( TemplateMappingProcessorException e1 ) {
                logger.error( "Fehler beim Mapping:\n" + projectileEmployee.toString() );
                // Skip document on error
                continue;
            }
            // A failed lookup skips the employee, so only a null result deactivates it.
            if ( identifiedLDAPEmployee == null ) { //mark employee as inactive
                projectileEmployee.setValue( "Active", new Value( false ) );
                logger.info( "\n\nDer Mitarbeiter " + projectileEmployee.toString() +
                        " konnte im LDAP nicht identifiziert werden und wird dehalb als 'inaktiv' markiert.\n" );
                try {
                    projectileEmployee.save( true );
                    markedEmployees.addDocument( projectileEmployee );
                }
                catch ( Exception e ) {
                    logger.warn( "Problem beim Speichern des Mitarbeiters in Projectile:\n" +
                            projectileEmployee.toString() );
                }
            }
        }
        logger.info( "Es wurden " + markedEmployees.getDocumentCount() + " Mitarbeiter als inaktiv gekennzeichnet." );
        return markedEmployees;

    }

    /**
     * Update one document from LDAP.
     */
    public void loadFromLdap( Document defaultDSdoc )
            throws LdapImportException {
        TemplateMappingProcessor proc =
                ldapDatastore.getTemplateMappingProcessor();
        try {
            ldapDatastore.load( defaultDSdoc, proc );
        }
        catch ( Exception e ) {
            // Passes the cause of e and not e itself, so the root cause is null when e has no
            // cause.
            throw new LdapImportException(
                    e.getCause(),
                    new LocalizedString(
                            "LdapImport",
                            "Unable to update document from LDAP-Datastore: " + e.getMessage()
                    )
            );
        }
    }

    /**
     * Clears the LDAP cache, updates all employees, adds new employees and
     * marks removed employees as inactive.
     */
    public void runSaperion()
            throws LdapImportException {
        // Routes the mapping processor's log output into this module's logger before any step
        // runs.
        ldapDatastore.getTemplateMappingProcessor().setLogger(
                getClass(),
                logger
        );
        // Called before the try block, so a rejected start never reaches the finally block and
        // never resets the running flag of the import already in progress.
        startImport();

        try {
            logger.info( "\n" +
                    "------------------------------------------------------\n" +
                    "\n" + "*** LDAP-Import wird gestartet ***\n" +
                    "\n" +
                    "------------------------------------------------------\n" +
                    "\n" );

            // Clearing the cache first makes all three steps below read current directory data.
            ldapDatastore.getLDAPGateway().clearCache();
            // Order matters: updates run before additions and deactivation, and an exception in
            // any step skips the remaining ones.
            updateDocumentType( DOCUMENT_TYPE_EMPLOYEE );
            addNewEmployees();
            markRemovedEmployees();
            logger.info( "\n------------------------------------------------------\n\n*** LDAP-Import ist abgeschlossen ***\n\n------------------------------------------------------\n\n" );
        }
        finally {
            // Runs after success or failure, so the flag is always reset and the gateway disposed
            // once the import has started.
            stopImport();
        }
    }

    /**
     * Checks, if import is already running. Otherwise, the flag is set to true.
     */
    private void startImport()
            throws LdapImportException {
        if ( isRunning ) {
            throw new LdapImportException( new LocalizedString( "LdapImport",
                                                                "An import process is already running. Please try again later." ) );
        }
        isRunning = true;
    }

    /**
     * Disposes the LDAP-Gateway (no more outgoing requests) and sets the flag to false.
     */
    private void stopImport() {
        // After dispose the gateway sends no more requests; the next run starts with this same
        // gateway.
        ldapDatastore.getLDAPGateway().dispose();
        isRunning = false;
    }

}
