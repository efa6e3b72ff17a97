package de.norvovex.services.timetracker;

import com.cyteto.v20.document.Document;

/**
 * A customer as the time tracker service lists it: its key and its name.
 */
public class Customer {

    private String id;

    private String name;


    /**
     * Key and name are read once; later changes to the document don't show here.
     */
    public Customer( Document customer ) {
        this.id = customer.createDocumentLink().getKey().stringValue();
        this.name = customer.getDisplayName( false );
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
