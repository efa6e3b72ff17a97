package de.norvovex.modules.ldapImport.keyMapper;

import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.mapping.keyMapper.BaseTemplateKeyMapper;
import com.cyteto.v20.document.mapping.keyMapper.TemplateKeyMappingException;

/**
 * Maps between the default datastore's "Employee" (FirstName, Name) and the custom datastore's
 * "BundestagPerson" (FullName) so each side can be looked up from the other.
 */
public class BundestagPersonKeyMapper extends BaseTemplateKeyMapper {

    private static final String APP_TEMPLATE_NAME = "Employee";
    private static final String DS_TEMPLATE_NAME = "BundestagPerson";

    public BundestagPersonKeyMapper(Datastore defaultDatastore, MappingEnabledDatastore customDatastore) {
        super(defaultDatastore, customDatastore);
    }

    /**
     * Take a document of type "BundestagPerson" from the custom datastore and generate a query document that identifies
     * it uniquely in the default datastore. In default datastore a document has attributes FirstName and Name (the last
     * name). In custom datastore a document has attribute FullName. FullName consists of FirstName and Name.
     *
     * @param customDSDocument document to be identified in custom datastore
     * @return query document to be used on default datastore
     * @throws TemplateKeyMappingException
     */
    @Override
    public Document buildDefaultDSQueryDocument(Document customDSDocument) throws TemplateKeyMappingException {
        if (customDSDocument.get("FullName").isNull()) {
            throw new TemplateKeyMappingException(customDatastore.getTemplateMappingProcessor().getLogger(), "Unable to build default datastore query document: Missing document property");
        }
        // build a query document of type Employee
        Document qDoc = defaultDatastore.getApplication().createDocument(defaultDatastore, APP_TEMPLATE_NAME);
        // The rest of this method reads FullName as plain text, so the null check above has to run
        // first.
        String fullName = customDSDocument.get("FullName").toString();
        // split string
        String[] tokens = fullName.split(" ");
        // A one-word name such as "Schulz" gives one token, which cannot fill both FirstName and
        // Name, so it is rejected.
        if (tokens.length < 2) {
            throw new TemplateKeyMappingException(customDatastore.getTemplateMappingProcessor().getLogger(), "Unable to build unique identifiier");
        }
        qDoc.setValue("FirstName", new Value(tokens[0]));
        // Middle names are dropped: "Anna Maria Schulz" queries FirstName "Anna" and Name
        // "Schulz".
        qDoc.setValue("Name", new Value(tokens[tokens.length - 1]));
        return qDoc;
    }

    /**
     * Take a document of type "Employee" from the default datastore and generate a query document that identifies
     * it uniquely in the custom datastore. In default datastore a document has attributes FirstName and Name (the last
     * name). In custom datastore a document has attribute FullName. FullName consists of FirstName and Name.
     * @param defaultDSDocument document to be identified in default datastore.
     *
     * @return query document to be used on custom datastore
     * @throws TemplateKeyMappingException
     */
    @Override
    public Document buildCustomDSQueryDocument(Document defaultDSDocument) throws TemplateKeyMappingException {
        // Both parts are needed, because a FullName built from only one would never match.
        if (defaultDSDocument.get("FirstName").isNull() || defaultDSDocument.get("Name").isNull()) {
            throw new TemplateKeyMappingException(customDatastore.getTemplateMappingProcessor().getLogger(), "Unable to build custom datastore query document: Missing document property");
        }
        // build a query document of type BundestagPerson
        Document qDoc = customDatastore.getApplication().createDocument(customDatastore, DS_TEMPLATE_NAME);
        // Joins with a single space, so FirstName "Anna", Name "Schulz" gives "Anna Schulz", the
        // same form the split above reads back.
        String fullName = new StringBuilder().append(defaultDSDocument.get("FirstName").stringValue()).append(" ").append(defaultDSDocument.get("Name").stringValue()).toString();
        qDoc.setValue("FullName", fullName);
        return qDoc;
    }

    @Override
    public Document identifyDefaultDSDocument(Document defaultDSDoc, CollectionDocument customDSColl) throws TemplateKeyMappingException {
        // Narrows the given custom collection by FullName; the datastore itself is not queried.
        Document qDoc = buildCustomDSQueryDocument(defaultDSDoc);
        Query q = Query.buildQueryFromDocument(qDoc);
        CollectionDocument result = customDSColl.filterDocuments(q);
        // No match and several matches (e.g. two people with the same full name) both throw, so a
        // returned document is always the only match.
        if (result.getDocumentCount() != 1) {
            throw new TemplateKeyMappingException(customDatastore.getTemplateMappingProcessor().getLogger(), "Document could not be identified uniquely.");
        } else {
            return result.getDocument(0);
        }
    }

    @Override
    public Document identifyCustomDSDocument(Document customDSDoc, CollectionDocument defaultDSColl) throws TemplateKeyMappingException {
        // TODO: nothing implemented yet
        return null;
    }
}
