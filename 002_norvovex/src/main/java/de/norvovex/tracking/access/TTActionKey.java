/*
 * Wraps one time tracker action name as an access control key under the ACTIONS branch, captioned
 * from the Action locale group.
 */
package de.norvovex.tracking.access;

import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public class TTActionKey extends SimpleKey implements TimeTrackerAcl {

    public TTActionKey(String actionName) {
        super(ACTIONS, actionName, new LocalizedString("Action", actionName));
    }

}
