package com.app.slh.Observers;

import java.util.Observable;

/**
 * Tells the audio players whether auto play is on; PlayerFragment observes it.
 */
public class AutoPlayObserver extends Observable {

    private Boolean mValue = false;

    public Boolean getValue() {
        return mValue;
    }
}
