// Stand-in for the platform's report framework (not in this repository): the permission keys of
// reports.
package com.cyteto.v20.report.access;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

public interface ReportAcl {

   AccessControlKey REPORT = new SimpleKey( RootKey.ROOT, "Report", new LocalizedString( "Document", "Report" ) );

   AccessControlKey DESIGNER = new SimpleKey( REPORT, "Designer", new LocalizedString( "Document", "Designer" ) );
}
