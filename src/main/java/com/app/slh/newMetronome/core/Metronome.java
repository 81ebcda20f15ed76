package com.app.slh.newMetronome.core;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.app.slh.R;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Sounds a beat every delay milliseconds while started. The beats are timed on the injected
 * scheduler, which must be one that runs periodic work off the caller's thread (not "immediate").
 */
public class Metronome {

    @Inject
    Scheduler scheduler;

    private int mDelay = 500;
    private int mTone = ToneGenerator.TONE_PROP_BEEP;
    private ToneGenerator mToneGenerator;
    private Subscription mTicks;
    private final PublishSubject<Integer> mDelaySubject = PublishSubject.create();

    @Inject
    public Metronome() {
    }

    /**
     * The sound is the id of the checked sound button in the metronome settings.
     */
    public void setSound(int sound) {
        if (sound == R.id.click_sound) {
            mTone = ToneGenerator.TONE_DTMF_D;
        } else if (sound == R.id.blip_sound) {
            mTone = ToneGenerator.TONE_DTMF_1;
        } else {
            mTone = ToneGenerator.TONE_PROP_BEEP;
        }
    }

    /**
     * A new delay between beats; a running metronome goes on at the new rate.
     */
    public void setDelay(int millis) {
        mDelay = millis;
        mDelaySubject.onNext(millis);
        if (mTicks != null) {
            start();
        }
    }

    /**
     * Each delay set from now on.
     */
    public Observable<Integer> getDelayObservable() {
        return mDelaySubject;
    }

    public void start() {
        stop();
        if (mToneGenerator == null) {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        mTicks = Observable.interval(0, mDelay, TimeUnit.MILLISECONDS, scheduler)
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long beat) {
                        mToneGenerator.startTone(mTone, 50);
                    }
                });
    }

    public void stop() {
        if (mTicks != null) {
            mTicks.unsubscribe();
            mTicks = null;
        }
    }
}
