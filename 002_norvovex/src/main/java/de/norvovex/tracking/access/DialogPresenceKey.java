/*
 * Builds an access control key for one presence under the working-time dialog's presence branch,
 * captioned from the TrackEmployeePresencesView locale group.
 */
package de.norvovex.tracking.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class DialogPresenceKey extends SimpleKey {

    public DialogPresenceKey(String presence) {

        super(TrackingAcl.DIALOG_PRESENCE, presence,
                new LocalizedString("TrackEmployeePresencesView", presence));

    }

}
