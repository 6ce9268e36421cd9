/*
 * Provides the concrete singleton of BaseStatistic. It gives the singleton a Timer and an
 * executor: a work-stealing pool from API 24 and a cached pool below that. It also adds push
 * statistic codes. startPushActiveClickTrack waits PUSH_ACTIVE_CLICK_TRACK on the inherited
 * handler, then increments FIELD_PUSH_STATS_CLICK_ACT plus the type id, but only if the app is
 * visible; type 7 gives 5307.
 */
package com.zaltaria.utils.statistics;

import android.os.Build;

import com.zaltaria.utils.LifecycleHandler;
import com.zaltaria.utils.statistics.base.BaseStatistic;

import java.util.Timer;
import java.util.concurrent.Executors;

public final class Statistic extends BaseStatistic {
    public static final int FIELD_PUSH_STATS_RECEIVE = 5100;
    public static final int FIELD_PUSH_STATS_CLICK = 5200;
    public static final int FIELD_PUSH_STATS_CLICK_ACT = 5300;

    protected Statistic() {
        mTimer = new Timer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mExecutorService = Executors.newWorkStealingPool();
        else
            mExecutorService = Executors.newCachedThreadPool();
    }

    public synchronized static Statistic getInstance() {
        if (instance == null)
            instance = new Statistic();
        return (Statistic) instance;
    }


    /**
     * Requires for push-api statistics
     */
    public void startPushActiveClickTrack(int typeId) {
        mPushActiveClickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (LifecycleHandler.isApplicationVisible())
                    Statistic.this.increment(FIELD_PUSH_STATS_CLICK_ACT + typeId);

            }
        }, PUSH_ACTIVE_CLICK_TRACK);
    }
}
