/*
 * Reduces raw CSV rows to the columns the import uses. The combined location column is split into
 * country, postal code and city, and the contact-person column into last and first name. Rows
 * whose end date is not in the future are dropped. The remaining rows, in their original order,
 * are wrapped in ImportData.
 */
package de.norvovex.importer.dis;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

import de.norvovex.importer.ImportData;
import de.norvovex.importer.Parser;
import de.norvovex.importer.reader.Reader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ProjectDisParser
        extends Parser {


    /**
     * Group 3 is the last word without whitespace and group 2 is everything before the final
     * space. For example, "Anna Maria Schulz" is rewritten to "Schulz;Anna Maria", and "Schulz"
     * alone becomes "Schulz;" because an unmatched group inserts nothing.
     */
    private Pattern contactNameExp = Pattern.compile("^((.*) )?([^\\s]+)$");
    /**
     * For example, "D - 12345 Berlin" becomes "D;12345;Berlin". When the input doesn't match, the
     * split gives fewer parts, and the missing parts are left unset.
     */
    private Pattern addressExp = Pattern.compile("^([a-zA-Z]*?)( - )?([0-9]*) (.*)$");


    public ProjectDisParser(Reader reader) {
        super(reader);
    }


    @Override
    protected ImportData prepareTable(List<Map<String, Value>> table) {
        List<Map<String, Value>> data = new ArrayList<Map<String, Value>>();
        String[] relevant = new String[]{
                "Int__Code",
                "Bezeichnung",
                "Vertragsart",
                "Host_Nr__Kunde",
                "Name_1",
                "Adresse",
                "Telefon",
                "Telefon_Kontaktperson",
                "Host_Nr__Personal",
                "Anfangsdatum",
                "Endedatum",
        };
        for(Map<String, Value> r : table) {
            Map<String, Value> row = new LinkedHashMap<String, Value>();
            for(String name : r.keySet()) {
                Value value = r.get(name);
                // Land, PLZ and Ort are always put, holding null elements when the column is
                // empty. With no space, for example "Berlin", the pattern does not match, the text
                // stays whole, and copyOf pads the result so Land is "Berlin" while PLZ and Ort
                // stay null.
                if(J.equal(name, "Land_PLZ_Ort")) {
                    String[] values = new String[3];
                    if(!J.isNull(value)) {
                        String raw = value.stringValue();
                        raw = addressExp.matcher(raw).replaceFirst("$1;$3;$4");
                        values = Arrays.copyOf(raw.split(";", -1), 3);
                    }
                    row.put("Land", new Value(values[0]));
                    row.put("PLZ", new Value(values[1]));
                    row.put("Ort", new Value(values[2]));
                } else if(J.equal(name, "Kontaktperson")) {
                    // An empty column yields two null entries. Otherwise split drops trailing
                    // empty strings, so "Schulz;" gives only Kontaktperson_0 and Kontaktperson_1
                    // is not put at all.
                    String[] values = new String[2];
                    if(!J.isNull(value)) {
                        String raw = value.stringValue();
                        raw = contactNameExp.matcher(raw).replaceFirst("$3;$2");
                        values = raw.split(";");
                    }
                    for(int i = 0; i < values.length; i++) {
                        row.put("Kontaktperson_" + i, new Value(values[i]));
                    }
                } else {
                    // Any other column is kept only when its name is in the relevant list, and its
                    // value is passed through unchanged.
                    for(String col : relevant) {
                        if(J.equal(name, col)) {
                            row.put(name, value);
                            break;
                        }
                    }
                }
            }

            // A row with an empty or absent Endedatum is kept, and a row with an unparsable one is
            // dropped.
            boolean ok = checkEndDate(row.get("Endedatum"));
            if(ok) {
                data.add(row);
            }
        }
        return new ImportData(data);
    }


    /**
     * The date is parsed as dd.MM.yyyy and compared against the current instant. A date equal to
     * today parses to midnight, which is already past, so that row is dropped. Text not in that
     * form throws ParseException and also leads to false.
     */
    private boolean checkEndDate(Value endDate) {
        if(J.isNull(endDate)) {
            return true;
        }
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        try {
            Date end = df.parse(endDate.stringValue());
            if(end.after(new Date())) {
                return true;
            }
        } catch(ParseException e) {
            // Falls Datum nicht richtig formatiert
        }
        return false;
    }

}
