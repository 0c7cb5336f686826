// Replacement for aigestudio DatePicker (not served by any registry), written from the app's calls.
package cn.aigestudio.datepicker.bizs.calendars;

import java.util.ArrayList;
import java.util.List;

/** The dates ("yyyy-M-d") whose cells get the decoration's background. */
public class DPCManager {
    private static final DPCManager instance = new DPCManager();
    private final List<String> decorBG = new ArrayList<String>();

    public static DPCManager getInstance() {
        return instance;
    }

    public void setDecorBG(List<String> dates) {
        decorBG.clear();
        decorBG.addAll(dates);
    }

    public boolean isDecorBG(String date) {
        return decorBG.contains(date);
    }
}
