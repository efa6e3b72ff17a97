package de.norvovex.pmkernel.document;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureAgeDefinition;

/**
 * An entity that wraps a Cyteto document; getDocument gives that document.
 */
public interface DocumentBasedEntity {

    public Document getDocument ();

    /**
     * Recalculates the key figures of the wrapped document.
     * 
     * @return true if the document has changed
     */
    public default boolean recalculateFigures ( FigureAgeDefinition age, boolean onlyVisible, boolean recalculateOutdated ) {
        // This only delegates; the returned flag is the document's own answer on whether
        // recalculation changed it.
        return getDocument().recalculateFigures( age, onlyVisible, recalculateOutdated );
    }

}
