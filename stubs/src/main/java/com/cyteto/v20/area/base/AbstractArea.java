// Stand-in for com.cyteto.v20.area.base.AbstractArea of the platform area navigation: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.area.base;

public abstract class AbstractArea {

}
