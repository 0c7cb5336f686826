/*
 * Draws a title bar of left, middle and right text views that are inflated from a layout and
 * styled from XML attributes. The constructors chain to the three-argument one, which inflates the
 * layout and reads attributes in initAttrs, then pushes them onto the views in applyAttributes.
 * Clicks reach a TitleListener as action codes: 1 for the intercepted left view, 2 for the right
 * view, and 3 for a triple tap on the middle. Without interception, the left view finishes the
 * hosting activity. The public setters change text and background afterwards.
 */
package com.vs98.tsapp.others;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vs98.tsapp.R;

public class TsappTitle extends RelativeLayout implements View.OnClickListener {

    public RelativeLayout leftContainer;
    public RelativeLayout rightContainer;
    public RelativeLayout middleContainer;
    public TextView leftView;
    private TextView middleView;
    private TextView rightView;

    private boolean interceptTag;

    private TitleListener listener;

    /**
     * Codes: 1 is the left view when intercepted, 2 is the right view, and 3 is the middle view.
     */
    public interface TitleListener{
        //type = 1点击返回

        void onTitleAction(int type);

    }


    public TsappTitle(Context context) {
        this(context,null);
    }

    public TsappTitle(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    /**
     * Field initialisers run right after super in the three-argument constructor, before
     * initAttrs, so these defaults hold for every attribute that is absent.
     */
    private String leftText;
    private String defaultMiddleText;
    /**
     * Kept in sp, because setTextSize reads plain numbers as sp.
     */
    private float middleTextSize = 22;
    private String rightText;

    private int leftBackground;

    private int rightBackground;

    private int leftTextSize = 14;

    private int rightTextSize = 14;

    /**
     * Colour fields stay 0, which is fully transparent, unless their attribute is set.
     */
    private int leftTextColor;

    private int middleTextColor;

    private int rightTextColor;


    public TsappTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs,defStyleAttr);
        applyAttributes();
    }


    /**
     * Uses the views found in initAttrs, so it must run after that method.
     */
    private void applyAttributes() {
        middleView.setTextSize(middleTextSize);
        middleView.setText(defaultMiddleText);
        middleView.setTextColor(middleTextColor);
        leftView.setText(leftText);
        leftView.setTextSize(leftTextSize);
        // A background id of 0, the default when unset, removes the background.
        leftView.setBackgroundResource(leftBackground);
        leftView.setTextColor(leftTextColor);
        rightView.setText(rightText);
        rightView.setTextSize(rightTextSize);
        rightView.setBackgroundResource(rightBackground);
        rightView.setTextColor(rightTextColor);

        leftView.setOnClickListener(this);
        rightView.setOnClickListener(this);
        // This listener replaces the shared one for the middle view, so middle taps reach the
        // listener only through the triple-tap check.
        middleView.setOnClickListener(new OnClickListener(){
            // Holds the three most recent tap times, oldest first.
            long[] clickTimes=new long[3];
            @Override
            public void onClick(View v) {
                // For example, taps at 1000, 1200 and 1400 leave [1000, 1200, 1400]; since 1000 >=
                // 1400 - 500, code 3 fires. A fourth tap at 1450 fires again with [1200, 1400,
                // 1450].
                System.arraycopy(clickTimes,1,clickTimes,0,clickTimes.length-1);
                //实现数组向左移位，左边第一位被覆盖,长度减一
                clickTimes[clickTimes.length-1]= SystemClock.uptimeMillis();               //获取开机到现在的时间存到最后一位
                //若三次点击中的第一次距现在不超过500毫秒，即视为连续点击了三次
                if(clickTimes[0]>=SystemClock.uptimeMillis()-500) {
                    if(listener!=null){
                        listener.onTitleAction(3);
                    }
                }
            }
        });
    }

    /**
     * Inflates the layout into this view and finds the child views, then reads only the attributes
     * actually set.
     */
    private void initAttrs(AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.tsapp_title_bar,this,true);
        leftContainer = (RelativeLayout)findViewById(R.id.leftContainer);
        rightContainer = (RelativeLayout)findViewById(R.id.rightContainer);
        middleContainer = (RelativeLayout)findViewById(R.id.middleContainer);
        leftView = (TextView)findViewById(R.id.leftView);
        middleView = (TextView)findViewById(R.id.middleText);
        rightView = (TextView)findViewById(R.id.rightView);
        TypedArray tsapptitle = getContext().obtainStyledAttributes(attrs, R.styleable.tsapptitle,defStyleAttr,0);
        if(tsapptitle!=null){
            int indexCount = tsapptitle.getIndexCount();

            for (int i = 0; i < indexCount; i++) {
                int index = tsapptitle.getIndex(i);
                // Each case is an index into the R.styleable.tsapptitle array, so these numbers
                // must follow the order in which that styleable declares its attributes.
                switch (index){
                    case 8:
                        leftBackground = tsapptitle.getResourceId(index,0);
                        break;
                    case 4:
                        leftText = tsapptitle.getString(index);
                        break;
                    case 6:
                        leftTextColor = tsapptitle.getColor(index,Color.BLACK);
                        break;
                    // For example, 28 px at a scaled density of 2 becomes 14 sp.
                    case 5:
                        // getDimension gives pixels, and setTextSize later reads the value as sp.
                        leftTextSize = Math.round(tsapptitle.getDimension(index,22) / getResources().getDisplayMetrics().scaledDensity);
                        break;
                    case 0:
                        defaultMiddleText = tsapptitle.getString(index);
                        break;
                    case 1:
                        middleTextColor = tsapptitle.getColor(index,Color.BLACK);
                        break;
                    case 2:
                        // Unlike the side sizes, this value is not rounded, so for example 45 px
                        // at a density of 2 stays 22.5 sp.
                        middleTextSize = tsapptitle.getDimension(index,22) / getResources().getDisplayMetrics().scaledDensity;
                        Log.e("text_size", "initAttrs: "+middleTextSize);
                        break;
                    case 14:
                        rightBackground = tsapptitle.getResourceId(index,0);
                        break;
                    case 10:
                        rightText = tsapptitle.getString(index);
                        break;
                    case 12:
                        rightTextColor = tsapptitle.getColor(index,Color.BLACK);
                        break;
                    case 11:
                        // Defaults to 22 sp turned into pixels, and back into sp for setTextSize;
                        // the field default of 14 applies only when the attribute is absent.
                        rightTextSize = Math.round(tsapptitle.getDimensionPixelSize(index,
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                                        getResources().getDisplayMetrics())) / getResources().getDisplayMetrics().scaledDensity);
                        break;
                }
            }
        // Returns the TypedArray to the system once every index has been read.
        tsapptitle.recycle();
        }
    }


    @Override
    public void onClick(View v) {
        // The left view closes the screen without a listener too, unless it is intercepted.
        if (listener != null || (v == leftView && !interceptTag)) {
            if(v==leftView){
                // Reaching this point with interceptTag set means the outer check has already
                // ensured a listener exists.
                if (interceptTag)
                    listener.onTitleAction(1);
                else {
                    // The activity finishes only when the view's context is an Activity, and the
                    // transition override then sets the closing animation.
                    if (getContext() instanceof Activity) {

                        Activity activity = (Activity) getContext();
                        activity.finish();
                        activity.overridePendingTransition(R.anim.ac_de_in, R.anim.ac_de_out);
                    }
                }
            }else if(v==rightView){
                // The right and middle branches are reached only when a listener is set, because
                // of the outer check.
                listener.onTitleAction(2);
            }else if(v==middleView){
                listener.onTitleAction(3);
            }

        }

    }

    /**
     * 是否拦截返回键点击
     * @param intercept
     */
    public void setInterceptTag(boolean intercept){

        interceptTag = intercept;

    }

    /**
     * 设置返回键的图片
     * @param resId
     */
    public void setLeftDrawable(int resId){

        leftView.setBackgroundResource(resId);

    }

    /**
     * 设置返回键的文字
     * @param id
     */
    public void setLeftText(int id){

        // An id of 0 clears the text instead of looking up resource 0, which would throw
        // Resources.NotFoundException.
        if(id==0){
            leftView.setText("");
            return;
        }
        leftView.setText(getResources().getString(id));
    }

    public void setListener(TitleListener listener) {
        this.listener = listener;
    }

    /**
     * The default text is set first, so an argument that is neither an Integer nor a String, such
     * as null, shows the default title.
     */
    public void setMiddleText(Object str){
        middleView.setText(defaultMiddleText);
        if(str instanceof Integer){
            middleView.setText(getResources().getString((Integer) str));
        }else if(str instanceof String){
            middleView.setText((String)str);
        }
    }

    public void setRightText(int id){
        // As with the left text, 0 clears the view rather than resolving resource 0.
        if(id==0){
            rightView.setText("");
            return;
        }
        rightView.setText(getResources().getString(id));
    }


}
