/*
 * Reports screen-on, screen-off and user-present broadcasts to a single ScreenStateListener. start
 * stores the listener, registers a receiver for the three actions on the given context, then at
 * once reports the current screen state from PowerManager, so the listener need not wait for the
 * next broadcast. stop unregisters that receiver.
 */
package app.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class ScreenStateMonitor
{
    private Context context;
    private ScreenEventReceiver screenReceiver;
    private ScreenStateListener listener;

    public static interface ScreenStateListener
    {
        public void onScreenOn();

        public void onScreenOff();

        public void onUserPresent();
    }

    public ScreenStateMonitor (Context context)
    {
        this.context = context;
        screenReceiver = new ScreenEventReceiver();
    }

    private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction (Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(screenReceiver, filter);
    }

    private void notifyScreenState()
    {
        PowerManager pm = (PowerManager) context.getSystemService (Context.POWER_SERVICE);
        // At start only onScreenOn or onScreenOff is reported, never onUserPresent.
        if (pm.isScreenOn())
        {
            if (listener != null) {
                listener.onScreenOn();
            }
        }
        else
        {
            if (listener != null) {
                listener.onScreenOff();
            }
        }
    }

    public void start (ScreenStateListener listener)
    {
        this.listener = listener;
        registerReceiver();
        notifyScreenState();
    }

    public void stop ()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so stop must follow a matching start.
        context.unregisterReceiver(screenReceiver);
    }

    private class ScreenEventReceiver
            extends BroadcastReceiver
    {
        private String action = null;

        @Override
        public void onReceive (Context context, Intent intent)
        {
            // The action is matched against the three registered actions. The listener called is
            // the one passed to start.
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action))
            {
                listener.onScreenOn();
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(action))
            {
                listener.onScreenOff();
            }
            else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onUserPresent();
            }
        }

    }
}
