// Replacement for aigestudio DatePicker (not served by any registry), written from the app's calls.
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aigestudio.datepicker.bizs.calendars.DPCManager;
import cn.aigestudio.datepicker.bizs.decors.DPDecor;
import cn.aigestudio.datepicker.cons.DPMode;

import java.util.Calendar;

/**
 * A month: a title and a grid of day cells; a tap on a day reports it as "yyyy-M-d". Dates known to
 * DPCManager get the decoration drawn behind them, today is marked when asked.
 */
public class DatePicker extends LinearLayout {

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    private final TextView title;
    private final GridLayout grid;
    private DPDecor decor;
    private DPMode mode = DPMode.SINGLE;
    private boolean todayDisplay;
    private OnDatePickedListener listener;

    public DatePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 16, 0, 16);
        addView(title);
        grid = new GridLayout(context);
        grid.setColumnCount(7);
        addView(grid);
        Calendar now = Calendar.getInstance();
        setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    /**
     * An empty body in this stub: the flag is ignored and no festival names appear, whereas the
     * library's DatePicker shows festival text under the dates when display is true.
     */
    public void setFestivalDisplay(boolean display) {
    }

    public void setTodayDisplay(boolean display) {
        todayDisplay = display;
    }

    public void setDPDecor(DPDecor decor) {
        this.decor = decor;
    }

    public void setMode(DPMode mode) {
        this.mode = mode;
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        this.listener = listener;
    }

    /** Shows the month (1-12) of the year. */
    public void setDate(final int year, final int month) {
        title.setText(year + "-" + month);
        grid.removeAllViews();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        for (int i = Calendar.SUNDAY; i < c.get(Calendar.DAY_OF_WEEK); i++) {
            grid.addView(new TextView(getContext()));
        }
        Calendar today = Calendar.getInstance();
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            final String date = year + "-" + month + "-" + day;
            boolean isToday = todayDisplay && today.get(Calendar.YEAR) == year
                    && today.get(Calendar.MONTH) + 1 == month && today.get(Calendar.DAY_OF_MONTH) == day;
            DayView cell = new DayView(getContext(), DPCManager.getInstance().isDecorBG(date));
            cell.setText(String.valueOf(day));
            cell.setTag(date);
            cell.setTextColor(isToday ? Color.BLUE : Color.BLACK);
            cell.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (listener != null && mode == DPMode.SINGLE) {
                        listener.onDatePicked(date);
                    }
                }
            });
            grid.addView(cell);
        }
    }

    private class DayView extends TextView {
        private final boolean decorated;
        private final Paint paint = new Paint();
        private final Rect rect = new Rect();

        DayView(Context context, boolean decorated) {
            super(context);
            this.decorated = decorated;
            setGravity(Gravity.CENTER);
            setMinWidth(96);
            setMinHeight(96);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (decorated && decor != null) {
                rect.set(0, 0, getWidth(), getHeight());
                decor.drawDecorBG(canvas, rect, paint);
            }
            super.onDraw(canvas);
        }
    }
}
