/*
 * Defines the root of the tracking access control tree and the keys directly beneath it. TRACKING
 * hangs from RootKey.ROOT. ENTER_WORKING_TIMES and its presence branch DIALOG_PRESENCE form the
 * parent chain that DialogPresenceKey leaves attach to. Two named permissions sit directly under
 * TRACKING, and each one uses its paired action name string as the key name.
 */
package de.norvovex.tracking.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface TrackingAcl {

    public static final AccessControlKey TRACKING = new SimpleKey(
            RootKey.ROOT, "tracking", new LocalizedString("ACL",
            "Base for tracking functionality"));


    /**
     * Each key's parent must be declared above it, because interface constants are initialized in
     * textual order.
     */
    public static final AccessControlKey ENTER_WORKING_TIMES = new SimpleKey(
            TRACKING, "enterWorkingTimes", new LocalizedString("ACL",
            "Base for working times dialog functionality"));

    public static final AccessControlKey DIALOG_PRESENCE = new SimpleKey(
            ENTER_WORKING_TIMES, "presence", new LocalizedString("ACL",
            "Base for allowed presences"));

    public static final String ACTION_ALLOW_GENERAL_TIME_ACCOUNT_BOOKING = "AllowGeneralTimeAccountBooking";
    public static final AccessControlKey ALLOW_GENERAL_TIME_ACCOUNT_BOOKING = new SimpleKey(
            TRACKING, ACTION_ALLOW_GENERAL_TIME_ACCOUNT_BOOKING, new LocalizedString("ACL",
            "AllowGeneralTimeAccountBooking"));


    public static final String ACTION_ALLOW_TIME_RESTRICTION_READ_ACCESS = "AllowTimeRestrictionReadAccess";

    public static final AccessControlKey ALLOW_TIME_RESTRICTION_READ_ACCESS = new SimpleKey(
            TRACKING, ACTION_ALLOW_TIME_RESTRICTION_READ_ACCESS, new LocalizedString("ACL",
            "AllowTimeRestrictionReadAccess"));

}
