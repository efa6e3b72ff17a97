/*
 * For each parsed row, looks up stored Project, Customer, Contact and Employee documents by key
 * fields filled from the row's columns. Each result is registered with the row index and the
 * column that names it. matchRow runs the four lookups in a fixed order, and the converter later
 * receives them as matches or as missing identifiers.
 */
package de.norvovex.importer.dis;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectDisMatcher
        extends Matcher {


    public ProjectDisMatcher(Importer importer) {
        super(importer);
    }


    @Override
    public void matchRow(int index, Map<String, Value> data) {
        matchProject(index, data);
        matchCustomer(index, data);
        matchContact(index, data);
        matchEmployee(index, data);
    }


    private void matchProject(int index, Map<String, Value> data) {
        Map<String, Value> keys = new LinkedHashMap<String, Value>();
        // Matching uses only the internal code, stored in SSSIntCode2.
        keys.put("SSSIntCode2", data.get("Int__Code"));

        Document document = getDocument("Project", keys);
        add(index, "Int__Code", document, keys);
    }


    private void matchCustomer(int index, Map<String, Value> data) {
        Map<String, Value> keys = new LinkedHashMap<String, Value>();
        keys.put("DISContactNumber2", data.get("Host_Nr__Kunde"));

        Document document = getDocument("Customer", keys);
        add(index, "Host_Nr__Kunde", document, keys);
    }


    /**
     * A contact is identified by last and first name together, so the same name under another
     * customer matches the same document. The result is registered under Kontaktperson_0.
     */
    private void matchContact(int index, Map<String, Value> data) {
        Map<String, Value> keys = new LinkedHashMap<String, Value>();
        keys.put("ContactName", data.get("Kontaktperson_0"));
        keys.put("ContactFirstName", data.get("Kontaktperson_1"));

        Document document = getDocument("Contact", keys);
        add(index, "Kontaktperson_0", document, keys);
    }


    private void matchEmployee(int index, Map<String, Value> data) {
        Map<String, Value> keys = new LinkedHashMap<String, Value>();
        // The personnel number from Host_Nr__Personal is matched against the employee's PersId2.
        keys.put("PersId2", data.get("Host_Nr__Personal"));

        Document document = getDocument("Employee", keys);
        add(index, "Host_Nr__Personal", document, keys);
    }

}
