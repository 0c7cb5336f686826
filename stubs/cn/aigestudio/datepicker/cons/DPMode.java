// Replacement for aigestudio DatePicker (not served by any registry), written from the app's calls.
package cn.aigestudio.datepicker.cons;

/** How dates are picked: one at a time. */
public enum DPMode {
    /**
     * The library's enum also has MULTIPLE and NONE.
     */
    SINGLE
}
