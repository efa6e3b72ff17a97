// Stand-in for the platform's com.cyteto.v20.multiclient.actions.ClientTemplateActions (the platform's
// multi-client administration is not available here): the template listener of the system client
// documents; the host raises their events on it like on any template listener. Holds no member of its
// own, as the project calls none.
package com.cyteto.v20.multiclient.actions;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;

public class ClientTemplateActions extends DefaultTemplateActionListener {

}
