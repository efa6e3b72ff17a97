/*
 * Entity carrying a print constant, with a lookup of a currency by that constant.
 */
package de.norvovex.pmkernel;

public interface Currency extends Entity {

    public String getPrintConstant();

    public void setPrintConstant(String value);

    public Currency findByPrintConstant(String printConstant);
}
