/*
 * Declares the access key that guards the mail merge designer, as an addition to the report access
 * keys it extends.
 */
package de.norvovex.modules.mailmerge.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.report.access.ReportAcl;

public interface MailMergeAcl extends ReportAcl
{
    public static final String ACTION_MAIL_MERGE_DESIGNER = "MailMergeDesigner";
    /**
     * The key sits in the REPORT area under the action MailMergeDesigner, and its label comes from
     * the Document caption of the same name.
     */
    public static final AccessControlKey MAIL_MERGE_DESIGNER = new SimpleKey( REPORT, ACTION_MAIL_MERGE_DESIGNER,
                                                                new LocalizedString( "Document", ACTION_MAIL_MERGE_DESIGNER ) );
}
