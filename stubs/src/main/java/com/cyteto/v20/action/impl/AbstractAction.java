// Stand-in for com.cyteto.v20.action.impl.AbstractAction of the platform action layer: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.action.impl;

public abstract class AbstractAction implements com.cyteto.v20.action.Action {

}
