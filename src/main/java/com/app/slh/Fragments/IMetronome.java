package com.app.slh.Fragments;

/**
 * Implemented by the activity hosting a MetronomeFragment; told whenever the metronome starts or
 * stops.
 */
public interface IMetronome {
    void startMetronome(boolean isPlaying);
}
