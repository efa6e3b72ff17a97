// Stand-in for com.cyteto.v20.ajax.ReloadInfo of the platform AJAX/JSON layer: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.ajax;

public enum ReloadInfo {

   NoReload, Submit, ReloadComponent, ReloadPage

}
