// Stand-in for com.cyteto.v20.area2.Areas of the platform area registry: a plain stand-in that lets
// the project's code run. Holds only the members the project calls.
package com.cyteto.v20.area2;

public class Areas {

}
