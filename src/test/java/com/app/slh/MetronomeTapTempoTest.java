/*
 * Checks tap tempo the way the metronome edit dialog chains it. A PublishSubject of taps is timed
 * against one TestScheduler, intervals outside the window are dropped, and each remaining interval
 * becomes the metronome's delay. The delay stream is meanwhile mapped to a rounded bpm for
 * display. The metronome gets a second TestScheduler through its injected scheduler provider, so
 * beats happen only when the test advances that clock, and tones are counted through the
 * ToneGenerator shadow.
 */
package com.app.slh;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import com.app.slh.newMetronome.core.Metronome;
import com.app.slh.newMetronome.core.Metronome_Factory;
import com.app.slh.newMetronome.core.Metronome_MembersInjector;
import com.app.slh.newMetronome.rx.FilterTimeIntervalWindow;
import com.app.slh.newMetronome.rx.MapMillisToBpm;
import com.app.slh.newMetronome.rx.MapRoundFloatToInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import rx.Scheduler;
import rx.functions.Action1;
import rx.observers.TestSubscriber;
import rx.schedulers.TestScheduler;
import rx.schedulers.TimeInterval;
import rx.subjects.PublishSubject;

/**
 * Job 20: tap tempo as MetronomeEditDialogFragment chains it (taps timed, kept within
 * MIN_DELAY..MAX_DELAY = 215..3000 ms, set as the metronome's delay, shown back as rounded bpm),
 * and the metronome beating at that delay on its injected scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class MetronomeTapTempoTest {

    @Test
    public void tapsSetTheDelayAndTheMetronomeBeatsAtIt() {
        final TestScheduler ticks = new TestScheduler();
        // The provider hands out the test clock, so all of the metronome's timed work runs on
        // virtual time.
        final Metronome metronome = Metronome_Factory.create(Metronome_MembersInjector.create(new Provider<Scheduler>() {
            @Override
            public Scheduler get() {
                return ticks;
            }
        })).get();

        TestScheduler taps = new TestScheduler();
        PublishSubject<Void> clicks = PublishSubject.create();
        clicks.timeInterval(taps)
                .filter(new FilterTimeIntervalWindow(215, 3000))
                .subscribe(new Action1<TimeInterval<Void>>() {
                    @Override
                    public void call(TimeInterval<Void> interval) {
                        metronome.setDelay((int) interval.getIntervalInMilliseconds());
                    }
                });
        TestSubscriber<Integer> shown = new TestSubscriber<>();
        metronome.getDelayObservable().map(new MapMillisToBpm()).map(new MapRoundFloatToInt()).subscribe(shown);

        // tap intervals: kept, too fast, upper edge, too slow, lower edge, kept
        for (long gap : new long[]{700, 214, 3000, 3001, 215, 500}) {
            taps.advanceTimeBy(gap, TimeUnit.MILLISECONDS);
            clicks.onNext(null);
        }
        // The window bounds are inclusive: 214 and 3001 are dropped, while 215 and 3000 pass. The
        // shown values match 60000 divided by each kept delay, rounded: 700 gives 85.7, shown as
        // 86; 3000 gives 20; 215 gives 279.07, shown as 279; and 500 gives 120.
        shown.assertValues(86, 20, 279, 120);

        ShadowToneGenerator.reset();
        metronome.start();
        ticks.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
        // With the last tapped delay of 500 ms, one virtual second plays three beep tones.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

        metronome.setSound(R.id.click_sound);
        metronome.setDelay(250);
        ticks.advanceTimeBy(1000, TimeUnit.MILLISECONDS);
        // Switching to the click sound and a 250 ms delay adds five tones in the next second, the
        // last of them a DTMF D tone.
        assertEquals(8, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_DTMF_D, ShadowToneGenerator.getPlayedTones().get(7).type());

        metronome.stop();
        ticks.advanceTimeBy(5000, TimeUnit.MILLISECONDS);
        // After stop(), five more virtual seconds add no tones.
        assertEquals(8, ShadowToneGenerator.getPlayedTones().size());
    }
}
