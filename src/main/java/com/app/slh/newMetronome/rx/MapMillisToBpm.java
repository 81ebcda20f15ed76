package com.app.slh.newMetronome.rx;

import rx.functions.Func1;

/**
 * The delay between beats in milliseconds as beats per minute.
 */
public class MapMillisToBpm implements Func1<Integer, Float> {
    @Override
    public Float call(Integer millis) {
        return 60000f / millis;
    }
}
