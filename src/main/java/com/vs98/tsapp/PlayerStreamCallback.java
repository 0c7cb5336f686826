/*
 * Feeds a network device's stream into an AVPlaySDK player for a MainYuvShowUI screen.
 * NetDevManager first calls onVideoInfo with the stream's types, which initialise the video and
 * audio decoders on the controller's player handle. It then calls onFrame for each frame, which
 * routes video and audio data into that same handle. The UI is held weakly and each callback first
 * checks it and its playerController, so once the screen is gone, incoming data is dropped.
 */
package com.vs98.tsapp;

import com.vs98.PlaySDK.AVPlaySDK;
import com.vs98.tsapp.manager.NetDevManager;

import java.lang.ref.WeakReference;

public class PlayerStreamCallback implements NetDevManager.FrameListener{
    private WeakReference<MainYuvShowUI> uiRef;
    private AVPlaySDK player;
    private boolean audioDisabled;
    /**
     * When ui is null neither field is set, so both callbacks see a null uiRef and do nothing.
     */
    public PlayerStreamCallback(AVPlaySDK player, MainYuvShowUI ui) {
        if (ui != null) {
            this.player = player;
            this.uiRef = new WeakReference<MainYuvShowUI>(ui);
        }
    }

    @Override
    public void onVideoInfo(int videoType, int audioType, int audioChannel, int audioBit, int audioSample) {
        if (uiRef != null) {
            MainYuvShowUI ui = uiRef.get();
            if (ui != null && ui.playerController != null && ui.playerController.hasPlayer()) {
                // A type of zero skips that decoder's init; note audioSample is passed before
                // audioBit here.
                if (videoType != 0) {
                    player.PlayerVideoInit(ui.playerController.getPlayerHandle(), videoType, 0);
                }
                if (audioType != 0) {
                    player.PlayerAudioInit(ui.playerController.getPlayerHandle(), audioType, audioChannel, audioSample, audioBit);
                }
            }
        }
    }
    /**
     * Read only in onFrame's audio branch; video input is unaffected.
     */
    public void setAudioDisabled(boolean bool) {
        audioDisabled = bool;
    }

    @Override
    public void onFrame(byte[] data, int len, int frameType, int frameFlag, long timeStamp) {
        if (uiRef != null) {
            MainYuvShowUI ui = uiRef.get();
            if (ui != null && ui.playerController != null && ui.playerController.isRendering()) {
                if (frameType == 0) {
                    // while waiting for a key frame, only frames flagged 1 are fed
                    if (!ui.playerController.isWaitingKeyFrame() || frameFlag == 1) {
                        // Flag 1 is passed as input kind 2 and any other flag as 3; a return of 0
                        // clears the controller's buffer-full state, -11 sets it, and other codes
                        // leave it unchanged.
                        int ret = player.PlayerInputData(ui.playerController.getPlayerHandle(), data, len, timeStamp,
                                frameFlag == 1 ? 2 : 3);
                        if (ret == 0) {
                            ui.playerController.setBufferFull(false);
                        } else if (-11 == ret) {
                            ui.playerController.setBufferFull(true);
                        }
                    }
                } else if (frameType == 1) {
                    if (!audioDisabled) {
                        player.PlayerInputData(ui.playerController.getPlayerHandle(), data, len, timeStamp, 1);
                    }
                }
            }
        }
    }
}
