/*
 * Import view for Project documents that adds a Unit link field and limits the units it offers.
 * prepareCustom builds a query for active units. When the current user lacks the
 * ImportDisEmployee_Unit credential, it adds one condition for each unit on the user's Employee
 * record. The query is stored on the Unit field as an idql property.
 */
package de.norvovex.importer.dis;

import com.cyteto.v20.access.User;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.LocalizedString;

import de.norvovex.importer.ImportSource;
import de.norvovex.importer.ImportView;
import de.norvovex.importer.Importer;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectDisImportView
        extends ImportView
        implements ApplicationComponent {


    public ProjectDisImportView(
            Application application, Importer importer, ImportSource importSource, boolean provideDataChanges) {
        super(application, importer, importSource, provideDataChanges);
        // Assigned before setup() runs, so anything setup reads from documentType already sees
        // Project.
        documentType = "Project";
        setup();
    }


    protected Map<String, Byte> getCustomFields() {
        Map<String, Byte> out = new LinkedHashMap<String, Byte>();
        out.put("Unit", Value.TYPE_DOCUMENT_LINK);
        return out;
    }


    protected void prepareCustom() {
        Document document = getDocument();
        String credName = "ImportDisEmployee_Unit";
        AccessControlKey aclKey = new Credential(credName, new LocalizedString("Credentials", credName));

        Query q = Query.create("Unit");
        q.add(Query.exp("ActiveUnit", "=", new Value(true)));

        // A user holding the credential keeps the query unrestricted beyond ActiveUnit.
        boolean showAll = application.getAcl().enabled(aclKey, true);
        if(!showAll) {
            Document user = getUserDocument();
            // Without an Employee record for the user, no unit condition is added, so every active
            // unit stays selectable.
            if(user != null) {
                ValueList units = user.collectionValue("Unit");
                for(Value unit : units) {
                    String unitKey = null;
                    try {
                        // A unit link whose key cannot be resolved is logged and skipped, and the
                        // loop goes on with the next unit.
                        unitKey = Links.getFirstKey(application, unit.documentLinkValue());
                        q.add(Query.exp("Unit", "=", new Value(unitKey)));
                    } catch(DataNotFoundException ex) {
                        application.log(ex);
                    }
                }
            }
        }

        document.setProperty("Unit", "Query", new Value("idql: " + q.toIdql()));
    }


    /**
     * Looks up the Employee document keyed by the login name in the default datastore, and returns
     * null when none exists.
     */
    private Document getUserDocument() {
        User user = application.getUser();
        try {
            return application.load(new DocumentLink(
                    application.getDefaultDatastore().getName(),
                    "Employee",
                    new Value(user.getName())));
        } catch(DataNotFoundException e) {
            return null;
        }
    }

}
