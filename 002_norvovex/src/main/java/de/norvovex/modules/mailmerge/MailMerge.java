/*
 * Mail merge back end contract: saveLetterData receives the chosen configuration document.
 */
package de.norvovex.modules.mailmerge;

import com.cyteto.v20.document.Document;

public interface MailMerge {

    public static final String NORMAL = "normal";

    public static final String SUM = "sum";

    public String saveLetterData(Document oConfigDoc);
}
