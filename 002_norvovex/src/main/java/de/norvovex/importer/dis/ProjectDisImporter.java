/*
 * Wires together the DIS project CSV import: a parser that reshapes rows, a matcher that finds
 * existing documents, a converter that builds documents and a default validator. prepareTypes
 * groups CSV columns by target document type. initMappings maps each type's columns to document
 * fields, and the converter fetches these through getMapping. Employee has columns but no mapping,
 * so employees are only matched, never filled. The save and import hooks do nothing.
 */
package de.norvovex.importer.dis;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.log.Logger;

import de.norvovex.importer.Converter;
import de.norvovex.importer.Importer;
import de.norvovex.importer.Matcher;
import de.norvovex.importer.Parser;
import de.norvovex.importer.Validator;
import de.norvovex.importer.reader.CsvReader;

import java.util.HashMap;
import java.util.Map;

public class ProjectDisImporter
        extends Importer {


    public ProjectDisImporter(Application application, Logger logger) {
        super(application, logger);
    }


    protected Parser createParser() {
        return new ProjectDisParser(new CsvReader(1));
    }


    protected Matcher createMatcher() {
        return new ProjectDisMatcher(this);
    }


    protected Converter createConverter() {
        return new ProjectDisConverter(this);
    }


    protected Validator createValidator() {
        return new Validator();
    }


    /**
     * The keys are arrays, so HashMap compares them by identity: looking up a new array with the
     * same names finds nothing, and callers must iterate over the entries.
     */
    protected Map<String[], String> prepareTypes() {
        Map<String[], String> types = new HashMap<String[], String>();

        String[] cols = new String[]{"Int__Code", "Bezeichnung", "Anfangsdatum", "Endedatum"};
        types.put(cols, "Project");

        String[] cols1 = new String[]{"Host_Nr__Kunde", "Name_1", "Adresse", "Land", "PLZ", "Ort", "Telefon"};
        types.put(cols1, "Customer");

        String[] cols2 = new String[]{"Kontaktperson_0", "Kontaktperson_1", "Telefon_Kontaktperson"};
        types.put(cols2, "Contact");

        String[] cols3 = new String[]{"Host_Nr__Personal"};
        types.put(cols3, "Employee");

        return types;
    }


    protected void initMappings() {
        Map<String, String> map = new HashMap<String, String>();

        map = new HashMap<String, String>();
        map.put("Int__Code", "SSSIntCode2");
        map.put("Bezeichnung", "Description");
        map.put("Anfangsdatum", "ProjectBeginDatePlanning");
        map.put("Endedatum", "ProjectEndDatePlanning");
        mappings.put("Project", map);

        // Land, PLZ and Ort are not raw CSV columns; the parser derives them from Land_PLZ_Ort.
        Map<String, String> map1 = new HashMap<String, String>();
        map1.put("Host_Nr__Kunde", "DISContactNumber2");
        map1.put("Name_1", "Customer1");
        map1.put("Adresse", "Address");
        map1.put("Land", "Country");
        map1.put("PLZ", "PostalCode");
        map1.put("Ort", "City");
        map1.put("Telefon", "PhoneNumber");
        mappings.put("Customer", map1);

        // Kontaktperson_0 and Kontaktperson_1 are made by the parser from Kontaktperson, holding
        // the last word and then the words before it.
        Map<String, String> map2 = new HashMap<String, String>();
        map2.put("Kontaktperson_0", "ContactName");
        map2.put("Kontaktperson_1", "ContactFirstName");
        map2.put("Telefon_Kontaktperson", "PhoneNumber");
        mappings.put("Contact", map2);
    }


    @Override
    protected void onSave(Document document) {

    }


    @Override
    protected void onImport() {

    }


    /**
     * Returns false for every invalid document; what that means is up to the base Importer.
     */
    @Override
    protected boolean onInvalid(Document document) {

        return false;
    }

}
