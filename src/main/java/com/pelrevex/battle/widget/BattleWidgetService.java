/*
 * Backs the widget's checkin list: the host binds with the adapter intent built in
 * displayCheckins, and each factory is a BCheckinRemoteViewsFactory created with the application
 * context and that intent, which carries the widget id.
 */
package com.pelrevex.battle.widget;

import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViewsService;

import com.pelrevex.battle.helpers.BLog;

public class BattleWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BCheckinRemoteViewsFactory(this.getApplicationContext(), intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        BLog.w("WIDGET", "onBind()");
        return(super.onBind(intent));
    }

    @Override
    public void onRebind(Intent intent) {
        BLog.w("WIDGET", "onRebind()");
        super.onRebind(intent);
    }
}
