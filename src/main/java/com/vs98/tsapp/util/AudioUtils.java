/*
 * Plays raw sound resources through one shared MediaPlayer and switches the speakerphone for
 * call-style audio.
 */
package com.vs98.tsapp.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

public class AudioUtils {
    private static MediaPlayer player;
    public static void playResource(Context context, int resId) {
        // The single player is created on first use. A call made while it is still playing is
        // dropped; otherwise the player is reset, because setDataSource needs a player in its idle
        // state.
        if(player == null) {
            player = new MediaPlayer();
        } else if(player.isPlaying()) {
            return;
        } else {
            player.reset();
        }
        try {
            player.setDataSource(context, Uri.parse("android.resource://"+context.getApplicationContext().getPackageName()+"/"+resId));
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static void setSpeakerphone(Context context, boolean isOn) {
    	AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    	if (isOn) {
    		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
    		audioManager.setSpeakerphoneOn(true);
    	} else {
    		audioManager.setMode(AudioManager.MODE_NORMAL);
    		audioManager.setSpeakerphoneOn(false);
    	}
    }
}
