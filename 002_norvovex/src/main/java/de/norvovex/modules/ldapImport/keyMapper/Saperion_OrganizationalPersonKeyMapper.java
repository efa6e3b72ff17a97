/*
 * Maps keys between "Employee" documents in the default datastore and "SaperionEmployee" documents
 * in the custom datastore, where the employee's Login corresponds to the custom document's Uid.
 * buildCustomDSQueryDocument copies Login into Uid, and identifyCustomDSDocument turns that query
 * document into a Query, filters a supplied custom collection and returns the single match or
 * null. identifyDefaultDSDocument goes the other way, querying the default datastore for an
 * Employee whose Login equals the given Uid.
 */
package de.norvovex.modules.ldapImport.keyMapper;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;
import com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMappingException;

public class Saperion_OrganizationalPersonKeyMapper extends BaseTemplateKeyMapper {
        private static final String APP_TEMPLATE_NAME = "Employee";

    private static final String DS_TEMPLATE_NAME = "SaperionEmployee";

    public Saperion_OrganizationalPersonKeyMapper(Datastore defaultDatastore, MappingEnabledDatastore customDatastore) {
        super(defaultDatastore, customDatastore);
    }

    public Document buildDefaultDSQueryDocument(Document saperionEmployeeDoc) throws TemplateKeyMappingException {
        notImplemented();
        if(saperionEmployeeDoc.get("Uid").isNull()) {
            error("Unable to build default datastore query document: Missing document key property: Uid");
        }
        // Creates an empty Employee document from the application template; it serves only as a
        // query document, carrying the fields set below.
        Document qDoc = defaultDatastore.getApplication().getTemplate(defaultDatastore, APP_TEMPLATE_NAME).createQuietly(defaultDatastore.getApplication(), defaultDatastore);
        qDoc.setValue("Active", new Value((byte) 3));

        return qDoc;
    }

    /**
     * Login is the only key checked; its Value is copied unchanged into Uid, so the query matches
     * custom documents whose Uid equals the employee's Login.
     */
    public Document buildCustomDSQueryDocument(Document employeeDoc) throws TemplateKeyMappingException {
        if(employeeDoc.get("Login").isNull()) {
            error("Unable to build default datastore query document: Missing document key property: Login");
        }
        Document qDoc = customDatastore.getApplication().getTemplate(customDatastore, DS_TEMPLATE_NAME).createQuietly(defaultDatastore.getApplication(), customDatastore);
        qDoc.setValue("Uid", employeeDoc.get("Login"));
        return qDoc;

    }

    /**
     * The passed collection is not consulted; the lookup runs as a fresh query against the default
     * datastore, matching the LDAP Uid against Employee.Login.
     */
    public Document identifyDefaultDSDocument(Document ldapEmployee, CollectionDocument projectileEmployees) throws TemplateKeyMappingException {
        if(ldapEmployee.get("Uid").isNull()) {
            error("Unable to build default datastore query document: Missing document key property: Uid");
        }

        // look up the employee by login in the default datastore
        Query q = new Query();
        q.setDocumentType(APP_TEMPLATE_NAME);
        q.add(Query.exp("Login", "=", ldapEmployee.getValue("Uid")));
        CollectionDocument result = defaultDatastore.query(q);
        // Zero matches and several matches both land here, since only a count of exactly one is
        // accepted.
        if (result.getDocumentCount() != 1) {
            error("Document could not be identified uniquely.");
        }
        return result.getDocument(0);
    }

    public Document identifyCustomDSDocument(Document defaultDSDoc, CollectionDocument customDSColl) throws TemplateKeyMappingException {
        Document qDoc = buildCustomDSQueryDocument(defaultDSDoc);
        Query q = Query.buildQueryFromDocument(qDoc);
        CollectionDocument result = customDSColl.filterDocuments2(q);
        // No match or an ambiguous match yields null rather than an exception, so callers must
        // handle a null result.
        return (result.getDocumentCount()==1)? result.getDocument(0) : null;
    }

}
