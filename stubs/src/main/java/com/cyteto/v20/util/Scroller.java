// Stand-in for the platform GUI's paging of long lists com.cyteto.v20.util.Scroller (the renderer is
// not rebuilt here): a plain stand-in that lets the project's code run.
package com.cyteto.v20.util;

public class Scroller {

}
