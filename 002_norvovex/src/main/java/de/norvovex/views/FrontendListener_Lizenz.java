/*
 * Handles the license form's actions: it builds plain and encrypted license files, copies a
 * license together with its child documents, derives numbered sub-licenses, and resets dependent
 * fields when a field is confirmed. The three file actions follow one pattern. Each requires a
 * saved document and lets License create or find the plain file in a fresh temp directory. It then
 * stores the result on the license and passes the files to BSM.download. checkLicenseModules uses
 * two recursive collectors over the license and its active sub-licenses, and it blocks file
 * creation on a version or module-dependency conflict. Copying saves each new parent before the
 * children that link back to it.
 */
package de.norvovex.views;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.util.FileUtils;

import de.norvovex.util.License;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FrontendListener_Lizenz extends AbstractFrontendListener {

   private static final long serialVersionUID = 1L;


   public void createAndEncryptLicenseFile( ActionEvent e, View view )
            throws Exception {

        Application application = view.getApplication();

        Document document = view.getDocument();

        // Returns without creating anything when checkSaved reports false; this call sits outside
        // the try block, so anything it throws propagates to the caller.
        if ( !checkSaved( view ) ) {
            return;
        }

        // A version mismatch or module dependency conflict ends the action here, after
        // checkLicenseModules has already shown its error.
        if ( !checkLicenseModules( document ) ) {
            return;
        }

        License License = new License( document );

        // Scratch directory for the generated files, marked for deletion when the JVM exits.
        File tempDir = FileUtils.createTempDir( "license-", "" );
        tempDir.deleteOnExit();

        File file = null;
        try {
            file = License.createLicense( tempDir );

            License.EncryptionResult result = License.encryptLicense( tempDir, file );

            // When encryption reports an invalid result, the plain file is also stored on the
            // license; the encrypted file from the result is stored below in every case.
            if ( !result.isValid() ) {
                if ( file != null ) {
                    License.storeLicense( file );
                }
            }

            File encrpyted = result.getFile();
            License.storeLicense( encrpyted );

            // The plain and the encrypted file go to the user together in one download.
            BSM.download( application, new File[] { file, encrpyted } );

            if ( J.notEmpty( result.getMessage() ) ) {
                application.getCurrentView().showMessage( result.getMessage() );
            }
        }
        catch ( Exception ex ) {
            if ( ex.getMessage() != null ) {
                application.getCurrentView().showError( ex.getMessage() );
                application.log( ex );
            } else {
                application.log( ex );
            }
        }

        // Runs after success and failure alike.
        view.redisplay();
    }


    /**
     * Same pre-checks as createAndEncryptLicenseFile, but only the plain file is created, stored
     * and downloaded.
     */
    public void createLicenseFile( ActionEvent e, View view )
            throws Exception {

        Application application = view.getApplication();

        Document document = view.getDocument();

        if ( !checkSaved( view ) ) {
            return;
        }

        if ( !checkLicenseModules( document ) ) {
            return;
        }

        License License = new License( document );

        File tempDir = FileUtils.createTempDir( "license-", "" );
        tempDir.deleteOnExit();

        try {
            File file = License.createLicense( tempDir );
            License.storeLicense( file );
            BSM.download( application, file );
        }
        catch ( Exception ex ) {
            if ( ex.getMessage() != null ) {
                application.getCurrentView().showError( ex.getMessage() );
                application.log( ex );
            } else {
                application.log( ex );
            }
        }

        view.redisplay();
    }


    /**
     * Works on a plain license created earlier instead of building a new one. It does not call
     * checkLicenseModules, so the module rules are not checked again here.
     */
    public void encryptLicenseFile( ActionEvent e, View view )
            throws Exception {

        Application application = view.getApplication();

        Document document = view.getDocument();

        if ( !checkSaved( view ) ) {
            return;
        }

        License License = new License( document );

        File tempDir = FileUtils.createTempDir( "license-", "" );
        tempDir.deleteOnExit();

        try {
            File file = License.getCreatedLicense( tempDir );

            // Without an earlier plain license, this exception's text reaches the user through the
            // catch below.
            if ( file == null ) {
                throw new RuntimeException(
                        "No temporary (non encrypted) license file found in flyer." );
            }

            License.EncryptionResult result = License.encryptLicense( tempDir, file );

            File encrypted = result.getFile();

            // Only the encrypted file is stored and downloaded here.
            License.storeLicense( encrypted );

            BSM.download( application, encrypted );

            if ( J.notEmpty( result.getMessage() ) ) {
                application.getCurrentView().showMessage( result.getMessage() );
            }
        }
        catch ( Exception ex ) {
            if ( ex.getMessage() != null ) {
                application.getCurrentView().showError( ex.getMessage() );
                application.log( ex );
            } else {
                application.log( ex );
            }
        }

        view.redisplay();
    }


    /**
     * Creates a child license from a copy of this one. The copy links back through ParentLicense,
     * gets a numbered description and receives copies of the Hosts and LMXs entries. Unlike
     * duplicateLicense, products and modules are not copied.
     */
    public void createSubLicense( ActionEvent e, View view )
            throws Exception {
        Application application = view.getApplication();

        Document document = view.getDocument();

        if ( !checkSaved( view ) ) {
            return;
        }

        Document newDoc = new Document( document, false, true );
        newDoc.setValue( "ParentLicense", new Value( document ) );
        // The suffix is the current sub-license count plus one; for example, two existing
        // sub-licenses and the description "Site" give "Site 3".
        int next = document.collectionValue( "SubLicenses" ).size() + 1;
        String description = document.stringValue( "LicenseDescription" ) + " " + next;
        newDoc.setValue( "LicenseDescription", new Value( description ) );
        // Saved before the loop so that each child copy's Lizenz field can point at a stored
        // license.
        newDoc.save( true, false );
        final String[] fieldNames = new String[] {"Hosts", "LMXs"};
        for ( String fieldName: fieldNames ) {
            // Fields that are absent or null are skipped.
            if ( document.hasValue( fieldName ) && !document.getValue( fieldName ).isNull() ) {
                for ( Value link: document.collectionValue( fieldName ) ) {
                    Document subDoc = application.load( link.documentLinkValue() );
                    Document newSubDoc = new Document( subDoc, false, true );
                    newSubDoc.setValue( "Lizenz", new Value( newDoc ) );
                    newSubDoc.save( true, false );
                }
            }
        }
        // Reloaded after all child copies are saved, then opened for the user.
        newDoc.reload();
        application.show( newDoc );
    }


    /**
     * Copies the license with no ParentLicense change. copySubDocuments then deep-copies its
     * hosts, LMX entries, products with their modules, and its sub-licenses.
     */
    public void duplicateLicense( ActionEvent e, View view )
            throws Exception {
        Application application = view.getApplication();
        Document document = view.getDocument();

        if ( !checkSaved( view ) ) {
            return;
        }

        Document newDoc = new Document( document, false, true );
        newDoc.save( true, false );
        copySubDocuments( application, document, newDoc );
        newDoc.reload();
        application.show( newDoc );
    }


    /**
     * Copies every child in the three fields and relinks it through Lizenz to the new license. For
     * a LicenseProduct child, each of its modules is also copied and pointed at the product copy
     * rather than the original. Every copy is saved before anything links to it.
     */
    private void copySubDocuments( Application application, Document oldLicense,
            Document newLicense ) throws Exception {
        final String[] fieldNames = new String[] {"Hosts", "LMXs", "LicenseProducts"};
        for ( String fieldName: fieldNames ) {
            if ( oldLicense.hasValue( fieldName )
                    && !oldLicense.getValue( fieldName ).isNull() ) {
                for ( Value link: oldLicense.collectionValue( fieldName ) ) {
                    Document subDoc = application.load( link.documentLinkValue() );
                    Document newSubDoc = new Document( subDoc, false, true );
                    newSubDoc.setValue( "Lizenz", new Value( newLicense ) );
                    newSubDoc.save( true, false );
                    // Only product entries carry modules; hosts and LMX entries are copied without
                    // children of their own.
                    if ( subDoc.getType().equals( "LicenseProduct" ) ) {
                        for ( Value moduleLink : subDoc
                                .collectionValue( "LicenseModules" ) ) {
                            Document module = application.load( moduleLink
                                    .documentLinkValue() );
                            Document newModule = new Document( module, false, true );
                            newModule.setValue( "LicenseProduct", new Value( newSubDoc ) );
                            newModule.save( true, false );
                        }
                    }
                }
            }
        }
        // Sub-licenses, including inactive ones, are copied after all direct children and set to
        // ParentLicense on the new license. The call then recurses, so a chain of nested
        // sub-licenses is copied level by level.
        for ( Value link: oldLicense.collectionValue( "SubLicenses" ) ) {
            Document oldSubLicense = application.load( link.documentLinkValue() );
            Document newSubLicense = new Document( oldSubLicense, false, true );
            newSubLicense.setValue( "ParentLicense", new Value( newLicense ) );
            newSubLicense.save( true, false );
            copySubDocuments( application, oldSubLicense, newSubLicense );
        }
    }


    public void confirmOfferId( ActionEvent e, View view )
            throws Exception {
        // Clearing the offer also clears ConfirmationID2 to an empty document link; a set offer
        // leaves it untouched.
        if ( view.getFieldValue( "OfferID" ).isNull() ) {
            view.setFieldValue( "ConfirmationID2", new Value( Value.TYPE_DOCUMENT_LINK ) );
        }
        view.redisplay();
    }

    public void confirmConfirmationId( ActionEvent e, View view )
            throws Exception {
        view.redisplay();
    }

    public void confirmProduct( ActionEvent e, View view )
            throws Exception {
        // Any product change resets ModuleVersion2 to an empty document link.
        view.setFieldValue( "ModuleVersion2", new Value( Value.TYPE_DOCUMENT_LINK ) );
        view.redisplay();
    }

    public void confirmArt( ActionEvent e, View view )
            throws Exception {
        Value type = view.getFieldValue( "Art" );
        // The first branch is empty. When the J.equal check against "Floating" fails, Borrow is
        // switched off and DurrationInHours is cleared.
        if ( J.equal( type, "Floating" ) ) {
        } else {
            view.setFieldValue( "Borrow", new Value( false ) );
            view.setFieldValue( "DurrationInHours", new Value( Value.TYPE_DOUBLE ) );
        }
        view.redisplay();
    }

    public void confirmBorrow( ActionEvent e, View view )
            throws Exception {
        // Starts as an empty double, which clears the duration when Borrow is off; turning Borrow
        // on sets it to the string value "168".
        Value value = new Value( Value.TYPE_DOUBLE );
        if ( view.getFieldValue( "Borrow" ).booleanValue() ) {
            value = new Value( "168" );
        }
        view.setFieldValue( "DurrationInHours", value );
        view.redisplay();
    }


    public void confirmModuleVersion2( ActionEvent e, View view )
            throws Exception {
        // Redisplays this form first. In the gui5 client it then reloads the Module dropdown in
        // every open view of each linked license module.
        view.redisplay();

        Application application = view.getApplication();
        // The Gui5Application cast below is reached only after this check.
        if ( application.gui5() ) {
            ValueList modules = view.getFieldValue( "LicenseModules" ).collectionValue();
            Gui5Application gui5Application = (Gui5Application)application;
            for ( Value module: modules ) {
                Set<View> views = application.getViewManager().getViewsForDocument( module
                        .documentLinkValue() );
                // A module with no open views gives null and is skipped.
                if ( views != null ) {
                    for ( View moduleView: views ) {
                        gui5Application.reloadDropdowns( moduleView, "Module" );
                    }
                }
            }
        }
    }


    /**
     * Check that all products share one version, that all modules a product
     * depends on are in the license and that dependent modules do not exceed
     * the amount of their module.
     */
    public boolean checkLicenseModules( Document license )
            throws Exception {
        Application application = license.getApplication();
        // A null from getValidVersion signals that the products do not share one version.
        if ( License.getValidVersion( license ) == null ) {
            application.getCurrentView().showError(
                    "Products with different versions are not allowed" );
            return false;
        }

        // Maps each Module value to its summed Hours over the license tree; for example, 10 hours
        // in the license and 5 in an active sub-license give 15.
        Map<Value, Integer> modules = new HashMap<Value, Integer>();
        getAllModules( license, modules );

        // Sub-modules of every product, collected over the same license tree.
        ValueList products = new ValueList();
        getAllProducts( license, products );

        // Check if all modules needed by a product are there
        for ( Value link: products ) {
            Document product = application.load( link.documentLinkValue() );
            String name = product.getDisplayName( false );
            Value dependentValues = product.getValue( "DependentModuleHeads" );
            ValueList dependents = J.notNull( dependentValues ) ? dependentValues
                    .collectionValue() : new ValueList();
            Value dependsValues = product.getValue( "DependsOnModuleHeads" );
            ValueList depends = J
                    .notNull( dependsValues ) ? dependsValues.collectionValue()
                            : new ValueList();
            // Product sub-modules that are not in the license are ignored, together with their
            // dependencies.
            if ( modules.containsKey( link ) ) {
                // The first missing dependency ends the check, so each run shows at most one
                // error.
                for ( Value depend: depends ) {
                    if ( !modules.containsKey( depend ) ) {
                        String parentName = application.getCaption( depend
                                .documentLinkValue(), false );
                        application.getCurrentView().showError(
                                "Module " + name + " depends on module "
                                        + parentName + " (is required in license)" );
                        return false;
                    }
                }
                // With this module at 10, a dependent at 12 stops the action and a dependent at 10
                // passes. Dependents that are not in the license are not compared.
                int amount = modules.get( link );
                for ( Value dependent: dependents ) {
                    if ( modules.containsKey( dependent )
                            && amount < modules.get( dependent ) ) {
                        String subName = application.getCaption( dependent
                                .documentLinkValue(), false );
                        application.getCurrentView().showError(
                                "Amount of dependent module " + subName
                                        + " may not exceed amount of module " + name );
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Collect all modules from a given License and all its active SubLicenses
     * with the summed hours of their usage.
     */
    private void getAllModules( Document license, Map<Value, Integer> modules )
            throws Exception {
        Application application = license.getApplication();
        for ( Value link: license.collectionValue( "LicenseProducts" ) ) {
            Document licenseProduct = application.load( link.documentLinkValue() );
            for ( Value moduleLink: licenseProduct.collectionValue( "LicenseModules" ) ) {
                Document licenseModule = application.load( moduleLink
                        .documentLinkValue() );
                Value key = licenseModule.getValue( "Module" );
                Integer value = licenseModule.intValue( "Hours" );
                // A module that appears more than once adds its hours instead of overwriting them.
                if ( modules.containsKey( key ) ) {
                    value = value + modules.get( key );
                }
                modules.put( key, value );
            }
        }
        for ( Value link: license.collectionValue( "SubLicenses" ) ) {
            Document subLicense = application.load( link.documentLinkValue() );
            // An inactive sub-license is skipped together with its own sub-licenses, because the
            // recursion stops there.
            if ( !subLicense.booleanValue( "Inactiv" ) ) {
                getAllModules( subLicense, modules );
            }
        }
    }


    /**
     * Collect the sub modules of the products of a given License and of all
     * its active SubLicenses.
     */
    private void getAllProducts( Document license, ValueList products )
            throws Exception {
        Application application = license.getApplication();
        for ( Value link: license.collectionValue( "LicenseProducts" ) ) {
            Document licenseProduct = application.load( link.documentLinkValue() );
            // Follows the product link to its SubModules; a null result adds nothing.
            Value subProducts = licenseProduct.getLinked( "Product.SubModules", false );
            if ( subProducts != null ) {
                for ( Value subProduct: subProducts.collectionValue() ) {
                    products.add( subProduct, (byte) 1 );
                }
            }
        }
        for ( Value link: license.collectionValue( "SubLicenses" ) ) {
            Document subLicense = application.load( link.documentLinkValue() );
            // Inactive sub-licenses and everything below them are left out, as in getAllModules.
            if ( !subLicense.booleanValue( "Inactiv" ) ) {
                getAllProducts( subLicense, products );
            }
        }
    }

}
