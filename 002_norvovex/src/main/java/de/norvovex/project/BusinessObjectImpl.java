package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * Base of the classes that wrap one business object document (bobData) for complex or
 * flow-specific processing.
 */
public abstract class BusinessObjectImpl {

    protected Document bobData;

    public BusinessObjectImpl() {
    }

    public BusinessObjectImpl( Document bobData ) {
        this.bobData = bobData;
    }

    public Document getBobData() {
        return bobData;
    }

    public Document getDocument() {
        return bobData;
    }

}
