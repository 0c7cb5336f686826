// Replacement for NiceDialog (not served by any registry), written from the app's calls.
package com.othershe.nicedialog;

/** Binds a dialog's views once its layout is inflated. */
public abstract class ViewConvertListener {
    protected abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);
}
