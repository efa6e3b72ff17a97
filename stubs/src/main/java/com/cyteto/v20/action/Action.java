// Stand-in for com.cyteto.v20.action.Action of the platform action layer: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.action;

public interface Action {

}
