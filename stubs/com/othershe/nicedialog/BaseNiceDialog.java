// Replacement for NiceDialog (not served by any registry), written from the app's calls.
package com.othershe.nicedialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** A dialog fragment showing a layout, as wide as the screen less its margin (dp) on each side. */
public abstract class BaseNiceDialog extends DialogFragment {
    /**
     * The margin and the outside-cancel flag live only in fields here and are not saved with the
     * instance state, unlike NiceDialog, which restores them when the fragment is re-created.
     */
    private int margin;
    private boolean outCancel = true;

    public abstract int intLayoutId();

    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(intLayoutId(), container, false);
        convertView(new ViewHolder(view), this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setCanceledOnTouchOutside(outCancel);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int side = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, dm);
        getDialog().getWindow().setLayout(dm.widthPixels - 2 * side, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public BaseNiceDialog setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public BaseNiceDialog setOutCancel(boolean outCancel) {
        this.outCancel = outCancel;
        return this;
    }

    public BaseNiceDialog show(FragmentManager manager) {
        show(manager, String.valueOf(System.currentTimeMillis()));
        return this;
    }
}
