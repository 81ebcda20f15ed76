package com.app.slh.Observers;

import java.util.Observable;

/**
 * Holds the last progress line of a sync; every new line is passed on to the observers.
 */
public class SyncObserver extends Observable {

    private String mValue = "";

    public void setValue(String value) {
        mValue = value;
        setChanged();
        notifyObservers();
    }

    public String getValue() {
        return mValue;
    }
}
