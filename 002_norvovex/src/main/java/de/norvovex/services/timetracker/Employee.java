package de.norvovex.services.timetracker;

import com.cyteto.v20.document.Document;

/**
 * An employee as the time tracker service lists it: its key and its name.
 */
public class Employee {

    private String id;

    private String name;


    /**
     * Key and name are read once; later changes to the document don't show here.
     */
    public Employee( Document employee ) {
        this.id = employee.createDocumentLink().getKey().stringValue();
        this.name = employee.getDisplayName( false );
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
