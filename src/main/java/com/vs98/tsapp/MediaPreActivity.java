/*
 * Shows a local image file in a GL2JNIViewGesture, using the "path" and "type" extras of the
 * launching intent. initViews reads the extras and calls showMedia, which sets the render mode,
 * sizes the view, wires the view-type buttons and hands the decoded bitmap to the renderer.
 * Rotation switches between a square portrait layout and a fullscreen landscape one. The path is
 * written to preferences on pause and read back on restart to reload the image.
 */
package com.vs98.tsapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.SizeUtils;
import com.vs98.PlaySDK.GL2JNIViewGesture;
import com.vs98.tsapp.others.TsappGLViewType;

public class MediaPreActivity extends BaseAddActivity {
	private GL2JNIViewGesture glView;
	private TsappGLViewType glType;
	private String mediaPath;
	private int mediaType;
	private SharedPreferences prefs;

	@Override
	public int getLayoutId() {
		return R.layout.activity_media_pre;
	}

	@Override
	public void initViews() {
		glView = (GL2JNIViewGesture) findViewById(R.id.media_GLView);
		glType = (TsappGLViewType) findViewById(R.id.Glview_type_btn);
		Bundle bundle = getIntent().getExtras();
		mediaPath = bundle.getString("path");
		mediaType = bundle.getInt("type");
		showMedia();
	}

	@Override
	public void initData() {
		titleBar.setMiddleText(R.string.local_media);
	}

	/**
	 * The one type value picks both the renderer mode and which view-type buttons show. The view
	 * is a centred square as wide as the screen, for example 720 × 720 on a 720-pixel-wide screen.
	 */
	public void showMedia() {
		glView.renderer.setModeFromIndex(mediaType);
		// BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null is
		// what reaches setImage.
		Bitmap bitmap = BitmapFactory.decodeFile(mediaPath);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
		        dm.widthPixels, dm.widthPixels);
		layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		glView.setLayoutParams(layoutparams);
		glType.setUiGLView(glView);
		glType.setGLType(mediaType);
		glType.updateButtonVisibility();
		glView.renderer.setImage(bitmap);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int currentOrientation = getResources().getConfiguration().orientation;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Landscape fills the parent and shrinks the title bar to 0 × 0 so the image takes the
		// whole screen; portrait restores the square view and a 50 dp title bar, converted to
		// pixels.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
			        WindowManager.LayoutParams.FLAG_FULLSCREEN,
			        WindowManager.LayoutParams.FLAG_FULLSCREEN);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT,
			        RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			glView.setLayoutParams(layoutParams);
			titleBar.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
		} else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().clearFlags(
			        WindowManager.LayoutParams.FLAG_FULLSCREEN);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			        dm.widthPixels, dm.widthPixels);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			glView.setLayoutParams(layoutParams);
			titleBar.setLayoutParams(new RelativeLayout.LayoutParams(
			        RelativeLayout.LayoutParams.MATCH_PARENT, SizeUtils
			                .dp2px(50.0F)));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		glView.renderer.release();
		super.closeActivity();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		glView.onPause();
		// Stored under "path" in the "bitmap_path" preferences; commit writes synchronously, so
		// the value is saved before this call returns.
		prefs = getSharedPreferences("bitmap_path",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("path", mediaPath);
		editor.commit();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		String bitmap_path = getSharedPreferences("bitmap_path",
		        Context.MODE_PRIVATE).getString("path", "");
		// The empty default means no path was stored yet, so nothing is decoded; otherwise the
		// image is decoded again from that path and given to the renderer.
		if (!bitmap_path.equals("")) {
			Bitmap bitmap = BitmapFactory.decodeFile(bitmap_path);
			glView.renderer.setImage(bitmap);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();

	}

	@Override
	public void onTitleAction(int action) {
		if (action == 2) {
			super.finishAll();
		}
	}

}
