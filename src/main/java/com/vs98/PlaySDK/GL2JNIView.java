/*
 * Draws images from a native player in a GLSurfaceView under one of several projection modes,
 * including 360 and 180 degree panoramic ones. setup installs a ViewState renderer; on the GL
 * thread onSurfaceCreated makes textures and initializes the player, onSurfaceChanged records
 * surface size and orientation, and onDrawFrame applies the current mode's camera transform before
 * passing the texture to PlayerUpdateImage. setMode resets angles, zoom and limits and, for most
 * modes, builds a four-second CountDownTimer that eases those values in its last two seconds while
 * frames read them.
 */
package com.vs98.PlaySDK;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {
	
	private static String TAG = "GL2JNIView";
	
  public ViewState renderer;

  public boolean centered=true;//offset is centered?

  public GL2JNIView(Context context) {
    super(context);
    setup(context);
  }

  public GL2JNIView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  private void setup(Context context) {
    // Eight bits per channel including alpha, a 16-bit depth buffer and no stencil; the config
    // chooser must be set before setRenderer.
    setEGLConfigChooser(8, 8, 8, 8, 16, 0);
    renderer = new ViewState(context);
    setRenderer(renderer);
  }

 
    /**
     * Calls only super: no config chooser or renderer is installed, renderer stays null, and
     * translucent, depth and stencil are not used.
     */
    public GL2JNIView(Context context, boolean translucent, int depth,
                      int stencil) {
        super(context);
    }

    public class ViewState implements GLSurfaceView.Renderer {
    	
    	// VR Modes
    	public static final int GL_MONO_360 = 0; // 360 Panoramic Video
    	public static final int GL_LEFT_RIGHT_360 = 1;//360 LR
    	public static final int GL_UP_DOWN_360 = 2; //360 UP DOWN
    	public static final int GL_180_panor = 7;//180度全景
    	
    	/**
    	 * NORENDER and GL_UP_DOWN share the value 5, so a renderer still in its default mode takes
    	 * the GL_UP_DOWN branch of applyCamera.
    	 */
    	public static final int NORENDER = 5;//手机模式跳过不渲染
    	public static final int GL_UP_DOWN = 5; //PC-UP-DOWN
    	public static final int GL_LEFT_RIGHT = 6;
    	

		private AVPlaySDK player;

		private CountDownTimer timer;
		private int[] textures;
		/**
		 * While true, the next frame uploads a blank 1x1 texel and setMode holds back its timer;
		 * setImage and setImageSize clear it.
		 */
		private boolean needsReload=true;
		public float angleY;
		public float angleX;
		public float spin;
		public float zoom;
		public float zoomLimit;
		public float zoomTarget;
		public float limitY, limitX;
		public float minY, minX;
		protected boolean finished;
		public boolean portrait=true;
		private float scaleX, scaleY;
		private int surfaceWidth;
		private int surfaceHeight;
		private final float aspectRatio;

		private Bitmap bitmap;
		private int imageWidth;
		private int imageHeight;
		private int mode=NORENDER;
		private Context context;
		public long playerHandle=0;
		public byte[] data;

        /**
         * Truncates num/dec to two decimals, e.g. 1920/1080 = 1.777... gives 177 and so 1.77; 0/0
         * yields NaN, which the int cast turns into 0.
         */
        private final float ratio(double num, double dec){
        	return (float) ((int)(100.0 * num / dec))/100;
        }
		
        public ViewState(Context context) {
        	this.aspectRatio = 1.66f;
        	this.context=context;
        	textures = new int[2];      	
        	
        	player=AVPlaySDK.getInstance();        	
        }
        
        /**
         * Rebuilds the modelview from identity each frame, so the transform depends only on the
         * current mode, angles and zoom.
         */
        private void applyCamera(GL10 gl) {
        	gl.glLoadIdentity();
            gl.glFrontFace(GL10.GL_CCW);        	
            switch (this.mode){
            case GL_MONO_360:
            	gl.glTranslatef(0.0f, 0.0f, zoom);
                gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);            	
                gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
            	break;
            case GL_LEFT_RIGHT_360:
            	gl.glTranslatef(0.0f, 0.4f, zoom/5.0f);
                gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);            	
                gl.glRotatef(angleY*-0.4f, 0.0f, 1.0f, 0.0f);
            	break; 
            case GL_UP_DOWN_360:
            	gl.glTranslatef(0.0f, 0.0f, zoom*1.20f);
                gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);            	
                gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
            	break;  
            case 3:
            	gl.glTranslatef(0.0f, 1.0f, -1.20f);
                gl.glRotatef(angleX, 1.0f, 0.0f, 0.0f);            	
                gl.glRotatef(angleY*-0.4f, 0.0f, 1.0f, 0.0f);
            	break; 
            case 4:
            	// angleY wraps within 210..610: below 210 it jumps to 610 and above 610 to 210, so
            	// the x offset angleY*0.1 stays between 21 and 61.
            	if(angleY < 210){
            		angleY = 610;
            	}
            	
            	if(angleY > 610){
            		angleY = 210;
            	}	
            	gl.glTranslatef(0.0f, 0, portrait ? -25 : -20);
            	gl.glTranslatef(angleY * 0.1f, 0, 0);
            	
            	break;          	
            case GL_UP_DOWN:
            	// The range test holds only when zoom is exactly 1, which recentres the image and
            	// marks it centred; any other zoom allows panning.
            	if (this.zoom >=1f && this.zoom <=1){
            		angleY = 0;
            		angleX = 0;
            		centered=true;
            	} else {
            		centered=false;
            	}
            	// Only portrait sets the pan limits; in landscape the limits left by the previous
            	// mode or caller stay in force.
            	if(this.portrait){
	            	this.limitY = 113f;
	            	this.limitX = 338f;
            	}
            	this.minY=-this.limitY;
            	this.minX=-this.limitX;
            	// angleY pans horizontally within ±limitX and angleX vertically within ±limitY;
            	// dividing by 100 turns angleY 338 into a 3.38-unit shift.
            	if(angleY>limitX) angleY=limitX;
	        	if(angleY<minX) angleY=minX;
	        	if(angleX<minY) angleX=minY;
	        	if(angleX>limitY) angleX=limitY;
	            	
                gl.glTranslatef(angleY/100f, -angleX/100f, -4);
                // Both axes grow with aspectRatio*zoom; portrait also applies the image height
                // ratio to y, while landscape applies only the surface ratio to x.
                if(portrait) {
                	gl.glScalef(
        				scaleX * this.aspectRatio * this.zoom, 
        				scaleY * this.aspectRatio * this.zoom, 
        				1 );   
                } else {                	
                	gl.glScalef(scaleX * this.aspectRatio * this.zoom, this.aspectRatio * this.zoom, 1);
                	
                }
                
            	break;
            case GL_LEFT_RIGHT:
            	// Tips the scene 90 degrees about X, then spins about Z by angleY; zoom is divided
            	// by 10, so the -40 start from setMode becomes -4.
            	gl.glTranslatef(0.0f, 0.0f, zoom/10);
            	gl.glRotatef(90, 1.0f, 0.0f, 0.0f);
            	gl.glRotatef(angleY, 0.0f, 0.0f, 1.0f);           	
            	break;          	
            case GL_180_panor:
                gl.glTranslatef(0.0f, 0.0f, zoom);
            	gl.glRotatef(90, 1.0f, 0.0f, 0.0f);
            	gl.glRotatef(angleY, 0.0f, 1.0f, 0.0f);
            	break;
            default:
            	break;
            } 
        }
        
        private void initTextures(GL10 gl, Context context) {
			// Two names are generated but only the first is bound and configured; it stays bound,
			// so the texImage2D uploads in onDrawFrame land in it.
			gl.glGenTextures(2, textures, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE); // Set U Wrapping
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE); // Set V Wrapping
		}

		public void onDrawFrame(GL10 gl) {

			// Replaces the bound texture with one transparent black texel, so a stale image is not
			// shown after requestReload.
			if(needsReload){
				needsReload =false;
				int red = 0;
				int green =0 ;
				int blue = 0x00;
				int alpha = 0x00;
				int color = (red << 24) | (green << 16) | (blue << 8) | alpha;
				ByteBuffer bb = ByteBuffer.allocate(4);
				bb.putInt(color);
				((Buffer) bb).rewind();
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, 1, 1, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);				
				System.gc();
			}
		
        	// Clear color buffer.
        	if(playerHandle==0){
	        	if(bitmap==null){
		        	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		        	gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

	        		return;
	        	} else {
	        		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);	
	        		updateScale();     		
	        	}
        	} else {
        		updateScale();        
        	}
		
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();		
			gl.glPushMatrix();
			
			applyCamera(gl);
			player.PlayerUpdateImage(playerHandle, mode,textures[0]);
			gl.glPopMatrix();
        }
        
        private void updateScale(){
        	scaleX = ratio(surfaceWidth, surfaceHeight);
        	scaleY = ratio(imageHeight, imageWidth);
        }
        
        public int getMode(){
        	return this.mode;
        }
        
        /**
         * Maps a selection index to a mode: 0 to GL_MONO_360, 1 and 2 both to GL_LEFT_RIGHT, -1 to
         * GL_UP_DOWN; any other index leaves the mode unchanged.
         */
        public void setModeFromIndex(int id){
        	switch(id){
        	   case 0:
        	       setMode(GL_MONO_360);
        	       break;
        	   case 1:
        	   case 2:
        	       setMode(GL_LEFT_RIGHT);
        	   break;
        	   case -1:
        	       setMode(GL_UP_DOWN);
        	       break;
        	}
        }
        
        /**
         * Drops any bitmap, so without a player handle frames are cleared; records the size used
         * by updateScale, starts the mode's timer and cancels a pending reload.
         */
        public void setImageSize(int width, int height){
        	bitmap=null;
        	imageWidth=width;
        	imageHeight=height;
        	if(timer!=null){
        		timer.start();
        	}
        	needsReload=false;    	
         }
      
        /**
         * bitmap must be non-null; its dimensions become the image size, and like setImageSize
         * this starts the timer and cancels a pending reload.
         */
        public void setImage(Bitmap bitmap) {
        	this.bitmap=bitmap;
        	imageWidth=bitmap.getWidth();
        	imageHeight=bitmap.getHeight();
        	if(timer!=null){
        		timer.start();
        	}
        	needsReload=false;
        }
        
        /**
         * Shuts down the native player and drops the timer, so later setImage or setImageSize
         * calls start no animation until setMode builds a new one.
         */
        public void release(){
        	player.PlayerFEUninit();
          	if(timer!=null){
        		timer.cancel();
        		timer = null;
        	}
        }
        
        public void setMode(int mode) {
        	this.mode=mode;
        	// The previous timer is cancelled first so an old animation stops writing the angle
        	// and zoom fields.
        	if(timer!=null){
        		timer.cancel();
    			timer=null;
    		}    		
        	finished=false;
        	switch (this.mode){
        		case GL_MONO_360:
                     limitY = 80;
                     minY = -60;
                     limitX = 180;
                     minX = 180;
                     zoomLimit=-2.8f;
                     zoomTarget=-5f;
                     angleY=0f;
                     angleX=limitY;
                     spin=0;
                     zoom=-4f;
                     // Starts at angleX 80 and zoom -4; in the last two seconds each tick adds
                     // 0.004 to zoom up to -2.8 and takes 0.15 from angleX down to 29, which needs
                     // 340 ticks.
                     timer = new CountDownTimer(4000, 4) {
                     public void onFinish() {
                         finished = true;
                     }
                     public void onTick(long millisUntilFinished) {
                         if (millisUntilFinished < 2000) {
                             float z=zoom;
                             float x=angleX;
                             z+=0.004f;
                             x-=.15f;
                             zoom=(z > zoomLimit) ? zoomLimit : z;
                             x=(x<29)?29:x;
                             angleX=x;
                         }
                     }
                     };
                     break;

                 case 1:
                     minY = -70;
                     limitY = 69;
                     limitX = 180;
                     minX = 180;
                     zoomLimit=-1.5f;
                     zoomTarget=-4.45f;
                     angleY=0;
                     angleX=limitY;
                     spin=0;
                     zoom=zoomTarget;
                     // Tilts from angleX 69 down to 15 and zooms from -4.45 toward -1.5 during the
                     // last two seconds.
                     timer = new CountDownTimer(4000, 4) {
                     public void onFinish() {
                         finished = true;
                     }
                     public void onTick(long millisUntilFinished) {
                         if (millisUntilFinished < 2000) {
                             float x=angleX;
                             float z=zoom;
                             x-=.15f;
                             z+=.005f;
                             x=(x<15)?15:x;
                             z=(z>zoomLimit)?zoomLimit:z;
                             angleX=x;
                             zoom=z;
                         }
                     }
                     };
                     break;

                 case 2:
                     limitY = 50;
                     minY = -50;
                     limitX = 180;
                     minX = 180;
                     zoomLimit=-2.2f;
                     zoomTarget=-5f;
                     angleY=0;
                     angleX=29;
                     spin=0;
                     zoom=zoomLimit-.90f;
                     // Every tick adds amp/sqrt(counter) to angleY with counter 2, 4, 6..., so
                     // steps shrink: about 7.07, then 5, then 4.08; in the last two seconds zoom
                     // also falls from -3.1 toward -4.5, where onFinish leaves it.
                     timer = new CountDownTimer(4000, 2) {
                     public float counter=2;
                     public float amp=10;
                     public void onFinish() {
                         zoom=-4.5f;
                         finished = true;
                     }
                     public void onTick(long millisUntilFinished) {
                         float dx=GL2JNIView.this.renderer.angleY+amp/(float)Math.sqrt(counter);
                         GL2JNIView.this.renderer.angleY=dx;
                         counter+=2;
                         if (millisUntilFinished < 2000) {
                             float z=zoom;
                             z-=.005f;
                             z=(z<-4.5f)?-4.5f:z;
                             zoom=z;
                         }
                     }
                     };
                     break;

                 case 3:
                     minY = -18f;
                     limitY = 5.28f;
                     limitX = 180;
                     minX = 180;
                     zoomLimit=-1f;
                     zoomTarget=-10f;
                     angleY=0;
                     angleX=minY;
                     spin=50.f;
                     zoom=-4.5f;
                     // In the last two seconds angleX rises from minY -18 by 0.02 per tick, capped
                     // at limitY 5.28.
                     timer = new CountDownTimer(4000, 1) {
                     public void onFinish() {
                         finished = true;
                     }
                     public void onTick(long millisUntilFinished) {
                         if (millisUntilFinished < 2000) {
                             float x=angleX;
                             x+=0.02f;
                             x=(x>limitY)?limitY:x;
                             angleX=x;
                         }
                     }
                     };
                     break;
                	  
                 case 4:
                     limitY = 80;
                     minY = 30;
                     limitX = 180;
                     minX = 180;
                     zoomLimit=-1f;
                     zoomTarget=-5f;
                     angleY=0;
                     angleX=0;
                     spin=0;
                     zoom=-4.5f;
                     break;
                     
                 // No limits or timer are set; zoom 1 makes applyCamera centre the image on the
                 // next frame.
                 case GL_UP_DOWN:
                	    zoomLimit = 3f;
             			zoomTarget = 1.0f;
             			angleY = 0;
             			angleX = 0.0f;
             			spin = 0;
             			zoom = 1.0f;
         			break; 
                	  
                 case GL_LEFT_RIGHT:
                     limitY = 10f;
                     minY =  -10f;
                     limitX = 60f;
                     minX = -60f;
                     zoomLimit=-.1f;
                     zoomTarget=-40;
                     angleY=0;
                     angleX=0;
                     spin=0;
                     zoom=zoomTarget;
                     // In the last two seconds zoom climbs from -40 by 0.1 per tick, capped at -2;
                     // onFinish also sets zoomTarget to -2.
                     timer = new CountDownTimer(4000, 4) {
                     public void onFinish() {
                         zoomTarget=-2;
                         finished = true;
                     }
                     public void onTick(long millisUntilFinished) {
                         if (millisUntilFinished < 2000) {
                             float z=zoom;
                             z+=0.1f;
                             z=(z>-2)?-2:z;
                             zoom=z;
                         }
                     }
                     };
                     break;  
                     
                 case GL_180_panor:  
                       limitY = 80;
                       minY = 80;
                       limitX = 180;
                       minX =180;
                       zoomLimit=-2.42f;
                       zoomTarget=-5f;
                       angleY=0;
                       angleX=0;
                       spin=0;
                       zoom=zoomLimit;
                       // Starts at zoom -2.42 and, ticking every 10 ms, backs off by 0.008 per
                       // tick in the last two seconds to a floor of -3.5.
                       timer = new CountDownTimer(4000, 10) {
                       public void onFinish() {
                           finished = true;
                       }
                       public void onTick(long millisUntilFinished) {
                           if (millisUntilFinished < 2000) {
                               float z=zoom;
                               z-=0.008f;
                               z=(z<-3.5f)?-3.5f:z;
                               zoom=z;
                           }
                       }
                       };
                       break;    
        		  
        }
        	// the animation starts now only if no reload is pending
        	if(timer!=null && !needsReload){
        		timer.start();
        	}
        }
        
        /**
         * Schedules the blank-texel upload on the next frame and keeps setMode from starting its
         * timer until an image arrives.
         */
        public void requestReload(){
        	needsReload=true;
        }
        

        /**
         * Runs on the GL thread whenever a new EGL context is created, so textures are regenerated
         * and the player reinitialized; a null data passes length 0.
         */
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	initTextures(gl, this.context);
        	player.PlayerFEInit(data, (data==null) ? 0 : data.length);
        }   
        
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            surfaceWidth = w;
            surfaceHeight = h;            
            // Portrait means width exceeds height by no more than 100 pixels: 1080x1920 and
            // 1000x950 count as portrait, 1920x1080 does not.
            portrait = w-h <= 100 ;
            player.PlayerFEResize(w , h);
            updateScale();
        }
        
    }
}
