/*
 * Imports employees from a CSV file in which one line is skipped before the header line. Each row
 * is matched by its Host_Nr__Personal value against the PersId2 field of Employee documents. The
 * converter fills every matched employee from the row and creates and fills one employee for each
 * missing identifier. Only new employees take the Unit chosen in the view, so existing employees
 * keep their unit. Column names map to fields through the table built in initMappings.
 */
package de.norvovex.importer.dis;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.SimpleCompoundComparable;

import de.norvovex.importer.Converter;
import de.norvovex.importer.DefaultParser;
import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.importer.Parser;
import de.norvovex.importer.Validator;
import de.norvovex.importer.reader.CsvReader;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Importer for the DIS employee CSV export (one line before the header line, like the project
 * export): employees are found by their DIS personnel number (PersId2), filled from the row and
 * created where missing; a new employee gets the unit chosen in the import view.
 */
public class EmployeeDisImporter
        extends Importer {

    public EmployeeDisImporter(Application application, Logger logger) {
        super(application, logger);
    }

    protected Parser createParser() {
        // Skips one line; the next line names the columns, and cells are separated by ';'.
        return new DefaultParser(new CsvReader(1));
    }

    protected Matcher createMatcher() {
        return new Matcher(this) {
            @Override
            public void matchRow(int index, Map<String, Value> data) {
                Map<String, Value> keys = new LinkedHashMap<String, Value>();
                // The key field is PersId2 and its value comes from the Host_Nr__Personal column;
                // a row without that column puts null here.
                keys.put("PersId2", data.get("Host_Nr__Personal"));
                add(index, "Host_Nr__Personal", getDocument("Employee", keys), keys);
            }
        };
    }

    protected Converter createConverter() {
        return new Converter(this) {
            @Override
            protected CollectionDocument createDocuments(
                    Map<String, Value> data,
                    List<Document> matches,
                    Set<SimpleCompoundComparable> missing,
                    Document view) {
                CollectionDocument documents = new CollectionDocument(application);
                for(Document document : matches) {
                    // Matched employees are overwritten with the row's mapped columns.
                    fillDocument(document, data, importer.getMapping("Employee"));
                    documents.addDocument(document);
                }
                for(SimpleCompoundComparable identifier : missing) {
                    Document document = createDocument(identifier);
                    fillDocument(document, data, importer.getMapping("Employee"));
                    // The unit is set only on newly created employees and only when the view holds
                    // a Unit value.
                    if(view != null && !J.isNull(view.getValue("Unit"))) {
                        document.setValue("Unit", view.getValue("Unit"));
                    }
                    documents.addDocument(document);
                }
                return documents;
            }
        };
    }

    protected Validator createValidator() {
        return new Validator();
    }

    protected Map<String[], String> prepareTypes() {
        Map<String[], String> types = new HashMap<String[], String>();
        // These five columns are the ones tied to the Employee type.
        types.put(new String[]{"Host_Nr__Personal", "Name", "Vorname", "E_Mail", "Telefon"}, "Employee");
        return types;
    }

    protected void initMappings() {
        Map<String, String> map = new HashMap<String, String>();
        // The personnel number is written back to PersId2, so a new employee carries the same key
        // it was matched by.
        map.put("Host_Nr__Personal", "PersId2");
        map.put("Name", "Name");
        map.put("Vorname", "FirstName");
        map.put("E_Mail", "Email");
        map.put("Telefon", "PhoneNumber");
        mappings.put("Employee", map);
    }

    @Override
    protected void onSave(Document document) {
    }

    @Override
    protected void onImport() {
    }

    @Override
    protected boolean onInvalid(Document document) {
        return false;
    }
}
