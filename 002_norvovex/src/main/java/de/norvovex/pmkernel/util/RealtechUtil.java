package de.norvovex.pmkernel.util;

import com.cyteto.v20.document.Document;

/**
 * Rules of the Realtech version of the application.
 */
public class RealtechUtil {

    /**
     * Whether the document (a project, an employee or a travel entry) belongs to the Spain variant
     * of the Realtech version. Nothing in the application marks a document as such, so none does.
     */
    public static boolean isRealtechSpainVersion( Document document ) {
        // Constant false: the document argument is never read, so every caller gets the non-Spain
        // rules.
        return false;
    }
}
