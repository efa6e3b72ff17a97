package de.norvovex.project;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * Base of the classes that wrap one business object document (bobData) for complex or
 * flow-specific processing.
 */
public abstract class BusinessObjectImpl {

    protected Document bobData;

    protected Application application;

    /**
     * Leaves both bobData and application null.
     */
    public BusinessObjectImpl() {
    }

    public BusinessObjectImpl( Document bobData ) {
        this.bobData = bobData;
        // A null document gives a null application instead of failing.
        this.application = bobData == null ? null : bobData.getApplication();
    }

    public Application getApplication() {
        return application;
    }

    public Document getBobData() {
        return bobData;
    }

    /**
     * Same document as getBobData.
     */
    public Document getDocument() {
        return bobData;
    }

}
