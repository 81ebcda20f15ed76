/*
 * Wraps RxJava schedulers in Providers and fills a LyricActivity's metronome and scheduler fields
 * from them in inject. inject must run before the activity uses any of those four fields.
 */
package com.app.slh;

import com.app.slh.newMetronome.core.Metronome;
import com.app.slh.newMetronome.core.Metronome_Factory;
import com.app.slh.newMetronome.core.Metronome_MembersInjector;

import javax.inject.Provider;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Hand-written Dagger component behind MyApplication.component(...): provides the three named
 * schedulers and builds each activity its own Metronome through the committed factory.
 */
public class AppComponent {
    private final Provider<Scheduler> mImmediateProvider = new Provider<Scheduler>() {
        @Override
        public Scheduler get() {
            // Runs work on the calling thread; inject hands it to the activity as its interval
            // scheduler.
            return Schedulers.immediate();
        }
    };
    private final Provider<Scheduler> mNewThreadProvider = new Provider<Scheduler>() {
        @Override
        public Scheduler get() {
            // RxJava's newThread scheduler starts a new thread for each worker it creates.
            return Schedulers.newThread();
        }
    };
    private final Provider<Scheduler> mMainThreadProvider = new Provider<Scheduler>() {
        @Override
        public Scheduler get() {
            return AndroidSchedulers.mainThread();
        }
    };
    // The metronome ticks off the main thread.
    private final Provider<Metronome> mMetronomeProvider =
            Metronome_Factory.create(Metronome_MembersInjector.create(mNewThreadProvider));

    /**
     * Each call fills all four fields, taking the metronome from the factory built above.
     */
    public void inject(LyricActivity activity) {
        activity.metronome = mMetronomeProvider.get();
        activity.intervalScheduler = mImmediateProvider.get();
        activity.newThreadScheduler = mNewThreadProvider.get();
        activity.mainThreadScheduler = mMainThreadProvider.get();
    }
}
