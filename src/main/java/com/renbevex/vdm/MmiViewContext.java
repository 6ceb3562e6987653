/*
 * Bundles a dialog's text with its minDT and maxDT values; MmiProxy builds one for each dialog
 * from native arguments.
 */
package com.renbevex.vdm;

public class MmiViewContext {
    public String displayText;
    public int minDT;
    public int maxDT;

    public MmiViewContext(String displayText,
                          int minDT,
                          int maxDT) {
        this.displayText = displayText;
        this.minDT = minDT;
        this.maxDT = maxDT;
    }
}
