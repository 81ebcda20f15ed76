package com.app.slh.newMetronome.rx;

import rx.functions.Func1;
import rx.schedulers.TimeInterval;

/**
 * Passes the intervals from min to max milliseconds, both included.
 */
public class FilterTimeIntervalWindow implements Func1<TimeInterval<Void>, Boolean> {
    private final long mMin;
    private final long mMax;

    public FilterTimeIntervalWindow(long min, long max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public Boolean call(TimeInterval<Void> timeInterval) {
        long millis = timeInterval.getIntervalInMilliseconds();
        return millis >= mMin && millis <= mMax;
    }
}
