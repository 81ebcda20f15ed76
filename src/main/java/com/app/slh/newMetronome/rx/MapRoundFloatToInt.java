package com.app.slh.newMetronome.rx;

import rx.functions.Func1;

public class MapRoundFloatToInt implements Func1<Float, Integer> {
    @Override
    public Integer call(Float value) {
        return Math.round(value);
    }
}
