/*
 * Turns headset-hook media-button broadcasts into playback commands for PlayerService. Only key
 * releases are counted, and the first release schedules a check 800 ms later. That check sends a
 * playback toggle for one press or a next-track action for two, then resets the count. The count
 * is static, so it is shared by every broadcast and receiver instance in the process.
 */
package com.priritix.deepspace.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.priritix.deepspace.service.PlayerService;

public class RemoteControlReceiver extends BroadcastReceiver {

    private static final String TAG = "RemoteControlReceiver";

    /**
     * Releases counted since the pending check was posted; only the posted runnable sets it back
     * to 0.
     */
    private static int pressCount = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())){
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            boolean isActionDown = event.getAction() == KeyEvent.ACTION_DOWN ? true : false;

            // Key-down events are ignored, so one physical press is counted once rather than
            // twice.
            if(isActionDown){
                return;
            }

            int keyCode = event.getKeyCode();

            switch (keyCode){
                case KeyEvent.KEYCODE_HEADSETHOOK: {
                    pressCount++;
                    // Bound to the looper of the thread running onReceive, so the delayed check
                    // runs on that same thread.
                    Handler handler = new Handler();
                    // One press within the delay toggles playback, two presses skip to the next track
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if(pressCount == 1){
                                Intent playerToggle = new Intent(context, PlayerService.class);
                                playerToggle.setAction("com.priritix.deepspace.ACTION_PLAYING_TOGGLE");
                                context.startService(playerToggle);
                            }
                            if(pressCount == 2){
                                Intent next = new Intent(context, PlayerService.class);
                                next.setAction("com.priritix.deepspace.ACTION_HEADSET_NEXT");
                                context.startService(next);
                            }

                            pressCount = 0;
                        }
                    };

                    // Only the first release posts the check; later releases within 800 ms only
                    // raise the count, and three or more match neither branch and are dropped at
                    // the reset.
                    if(pressCount == 1){
                        handler.postDelayed(runnable, 800);
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }



}
