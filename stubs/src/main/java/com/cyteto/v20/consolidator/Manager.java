// Stand-in for the platform's consolidator (not in this repository): Manager.
package com.cyteto.v20.consolidator;

public class Manager {
}
