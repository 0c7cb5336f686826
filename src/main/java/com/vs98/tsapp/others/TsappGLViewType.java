/*
 * Shows a strip of tappable text buttons that change the display mode of an attached GL view's
 * renderer and toggle a type menu. On a click, the button's tag is parsed as an integer and passed
 * to renderer.setMode, except tag 8, which only toggles the menu. Clicks do nothing until
 * setUiGLView supplies the view. setGLType followed by updateButtonVisibility picks which buttons
 * appear.
 */
package com.vs98.tsapp.others;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vs98.PlaySDK.GL2JNIView;
import com.vs98.tsapp.R;

public class TsappGLViewType  extends LinearLayout implements View.OnClickListener {

    GL2JNIView glView;
    TextView button1;
    TextView button2;
    TextView button3;
    TextView button4;
    TextView button5;
    TextView button6;
    TextView button7;
    TextView button8;
    TextView menuButton;
    LinearLayout typeMenu;
    /**
     * The initial -2 matches no case, so the constructor's visibility update leaves the inflated
     * layout's visibility as it is.
     */
    int glType= -2;

    public TsappGLViewType(Context context) {
        this(context,null);
    }

    public TsappGLViewType(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.select_type_pop_other, this, true);
        button1 = (TextView)findViewById(R.id.btn_1);
        button2 = (TextView)findViewById(R.id.btn_2);
        button3 = (TextView)findViewById(R.id.btn_3);
        button4 =(TextView) findViewById(R.id.btn_4);
        button5 = (TextView)findViewById(R.id.btn_5);
        button6 =(TextView) findViewById(R.id.btn_6);
        button7 = (TextView)findViewById(R.id.btn_7);
        button8 = (TextView)findViewById(R.id.btn_8);
        menuButton = (TextView)findViewById(R.id.btn_menu);
        typeMenu = (LinearLayout) findViewById(R.id.type_menu);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        typeMenu.setOnClickListener(this);

        updateButtonVisibility();
    }

    /**
     * Only type 0 is handled: buttons 1 to 5, button 8 and the menu button become visible. Buttons
     * 6 and 7, and every other type, keep their current visibility, so call this after setGLType.
     */
    public void updateButtonVisibility(){
        switch (glType){
            case 0:
                button1.setVisibility(VISIBLE);
                button2.setVisibility(VISIBLE);
                button3.setVisibility(VISIBLE);
                button4.setVisibility(VISIBLE);
                button5.setVisibility(VISIBLE);
                button8.setVisibility(VISIBLE);
                menuButton.setVisibility(VISIBLE);
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_1:
            case R.id.btn_2:
            case R.id.btn_3:
            case R.id.btn_4:
            case R.id.btn_5:
            case R.id.btn_6:
            case R.id.btn_7:
            case R.id.btn_8:
            case R.id.btn_menu:
                if(glView!=null){
                    // Each button's tag must be a numeric string; a non-numeric tag throws
                    // NumberFormatException here.
                    int type = Integer.parseInt((String)v.getTag());
                    // A tag of 8 leaves the renderer's mode unchanged and only toggles the menu.
                    if(type != 8){
                        glView.renderer.setMode(type);
                    }
                    // Every accepted click flips the menu between visible and gone. For example, a
                    // mode tap on an open menu closes it.
                    if(typeMenu.getVisibility()==VISIBLE){
                        typeMenu.setVisibility(GONE);
                    }else{
                        typeMenu.setVisibility(VISIBLE);
                    }
                }
                break;
        }
    }

    public void setGLType(int type){
        glType = type;
    }

    /**
     * Until this is called, every button click is ignored by the null check in onClick.
     */
    public void setUiGLView(GL2JNIView glView) {
        this.glView = glView;
    }
}
