package com.priritix.deepspace.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals( android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY ) ) {

            }

            switch (intent.getAction()) {
                case "com.priritix.deepspace.ACTION_PAUSE":
                    // Starts the service with a new intent holding only the pause action. Any
                    // extras on the broadcast are not passed along. The package is named, so the
                    // system takes it to PlayerService through the manifest's filter.
                    intent = new Intent("com.priritix.deepspace.ACTION_PAUSE").setPackage(context.getPackageName());
                    context.startService(intent);
                    break;

            }

    }

}
