/*
 * Receives broadcasts and does nothing with any of them.
 */
package com.mivorio.dev335074.app379109;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
}
