/*
 * Checks a milestone matrix document when it is saved. Each row n has the fields StandardMSP<n>
 * (predecessor), StandardMSF<n> (follow-up) and StandardMSWeeks<n>. actionPerformed passes the
 * ValidityChecking and AcceptChange commands to valid and acceptChange. valid runs the generic
 * validator, merges the document's current validity, then applies the row rules field by field,
 * adding each failure to one DocumentValidity. If any rule fails, it stores that result on the
 * document and returns false.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

public class ActionListener_MilestoneMatrix implements ExtendedActionListener {

    /**
     * One of the document events
     */
    @Override
    public void actionPerformed(ActionEvent e) throws Exception {
        // The event source must be the Document itself, or the cast throws a ClassCastException.
        Document training = (Document) e.getSource();


        // Any other command is ignored.
        if (e.getActionCommand().equals("ValidityChecking")) {
            valid(training);
        } else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(training);
        }
    }

    protected boolean valid(Document document) {
        // check all values
        DocumentValidator validator = new DocumentValidator();
        // The validator may return null, so validity is only created when a check first fails.
        DocumentValidity validity = validator.validate(document);

        document.getApplication();
        acceptChange(document);

        // Merges the validity already attached to the document; if both are null, validity stays
        // null.
        if (validity == null) {
            validity = document.getValidity();
        } else {
            validity.add(document.getValidity());
        }

        // Holds the follow-up values already seen, compared by Value equality as HashSet defines
        // it, so each follow-up value may be used in only one row.
        Set<Value> followSet = new HashSet<Value>();

        for (int s = 0; s < document.size(); s++) {
            DocumentField df = document.getField(s);
            String name = df.getName();

            // Description and Id are not part of the matrix and are skipped.
            if (name.equals("Description") || name.equals("Id")) {
                continue;
            }

            Value value = document.get(name);
            int index = -1;

            if (name.startsWith("StandardMSP")) {
                // The row index is the field-name suffix; for example, "StandardMSP3" gives index
                // 3.
                index = new Value(name.substring("StandardMSP".length())).intValue();

                if (document.getValue(name).isNull()) {
                    // Project
                } else {
                    // template
                }

                // A row with a follow-up but no predecessor flags the predecessor field.
                if (document.getValue("StandardMSP" + index).isNull() && !document.getValue("StandardMSF" + index).isNull()) {
                    if (validity == null) {
                        // Created with level 2, the same level every check here uses, and seeded
                        // with the document's own validity.
                        validity = new DocumentValidity(document, (byte) 2, null);
                    } else {
                        validity.add(document.getValidity());
                    }

                    validity.invalidateField(name, (byte) 2, "Predecessor has to be set");
                }
            } else if (name.startsWith("StandardMSF")) {      // follow-up
                index = new Value(name.substring("StandardMSF".length())).intValue();
                if (!document.getValue(name).isNull()) {
                    // With StandardMSF1 = A and StandardMSF2 = A, the field reached later in field
                    // order is flagged, while the earlier one is kept in the set.
                    if (followSet.contains(value)) {
                        if (validity == null) {
                            validity = new DocumentValidity(document, (byte) 2, null);
                        } else {
                            validity.add(document.getValidity());
                        }

                        validity.invalidateField(name, (byte) 2, "Category has been used before");
                    } else {
                        followSet.add(value);
                    }
                }

                // A predecessor without a follow-up flags the follow-up field.
                if (!document.getValue("StandardMSP" + index).isNull() && document.getValue("StandardMSF" + index).isNull()) {
                    if (validity == null) {
                        validity = new DocumentValidity(document, (byte) 2, null);
                    } else {
                        validity.add(document.getValidity());
                    }

                    validity.invalidateField(name, (byte) 2, "Follow-up has to be set");
                } else if (!document.getValue("StandardMSP" + index).isNull() && !document.getValue("StandardMSF" + index).isNull()) {
                    Value pred = document.getValue("StandardMSP" + index);
                    Value follow = document.getValue("StandardMSF" + index);

                    // When both are set, compareTo in mode 0 reporting a match means a row points
                    // from a milestone to itself.
                    if (pred.compareTo((byte) 0, follow)) {
                        if (validity == null) {
                            validity = new DocumentValidity(document, (byte) 2, null);
                        } else {
                            validity.add(document.getValidity());
                        }

                        validity.invalidateField(name, (byte) 2, "Predecessor equals follow-up");
                    }
                }
            } else if (name.startsWith("StandardMSWeeks")) {
                index = new Value(name.substring("StandardMSWeeks".length())).intValue();

                // Weeks are only required once both the predecessor and the follow-up of that row
                // are set.
                if (!document.getValue("StandardMSP" + index).isNull()
                        && !document.getValue("StandardMSF" + index).isNull()
                        && document.getValue("StandardMSWeeks" + index).isNull()) {
                    if (validity == null) {
                        validity = new DocumentValidity(document, (byte) 2, null);
                    } else {
                        validity.add(document.getValidity());
                    }

                    validity.invalidateField(name, (byte) 2, "Weeks have to be set");
                }
            }

            // complete row: look at the previous row of the table
            if (index > 0) {

                if (!document.getValue("StandardMSP" + index).isNull()
                        && !document.getValue("StandardMSF" + index).isNull()
                        && !document.getValue("StandardMSWeeks" + index).isNull()) {

                    int prevIndex = index - 1;
                    if (document.getValue("StandardMSP" + prevIndex).isNull()
                            && document.getValue("StandardMSF" + prevIndex).isNull()
                            && document.getValue("StandardMSWeeks" + prevIndex).isNull()) {
                    }
                }

            }

        }

        // Any failed check leaves a non-null validity, which makes the save check fail.
        if (validity != null) {
            document.setValidity(validity);
            return false;
        }

        return true;
    }

    /**
     * The local validity is never set, so this returns true without changing the document.
     */
    protected boolean acceptChange(Document document) {
        DocumentValidity validity = null;

        if (validity != null) {
            document.setValidity(validity);
            return false;
        }

        return true;
    }
}
