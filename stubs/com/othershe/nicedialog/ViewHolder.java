// Replacement for NiceDialog (not served by any registry), written from the app's calls.
package com.othershe.nicedialog;

import android.view.View;

/** The views of a dialog's layout. */
public class ViewHolder {
    private final View convertView;

    public ViewHolder(View convertView) {
        this.convertView = convertView;
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        convertView.findViewById(viewId).setOnClickListener(listener);
    }
}
