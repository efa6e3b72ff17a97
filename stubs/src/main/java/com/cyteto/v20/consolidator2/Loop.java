// Stand-in for the platform's consolidator (not in this repository): Loop.
package com.cyteto.v20.consolidator2;

public class Loop {
}
