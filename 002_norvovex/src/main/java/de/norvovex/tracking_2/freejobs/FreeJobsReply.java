package de.norvovex.tracking_2.freejobs;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Gathers the reply from a claimJob method call in
 * the FreeJobsManager.
 *
 */
public class FreeJobsReply {

    /**
     * True, if job was claimed.
     */
    public boolean ok = true;

    /**
     * Error message
     */
    public LocalizedString message;

    /**
     * True, if a user confirmation is required
     */
    public boolean needConfirm = false;

    /**
     * Return reference to job
     */
    public Document job;

}
