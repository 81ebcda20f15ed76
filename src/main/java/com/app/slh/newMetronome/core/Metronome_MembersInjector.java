/*
 * Fills a Metronome's injected field. injectMembers throws NullPointerException for a null
 * instance and otherwise sets its scheduler from the Provider. It calls get() once per injection,
 * so each Metronome receives whatever the provider returns at that moment.
 */
package com.app.slh.newMetronome.core;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.Scheduler;

public final class Metronome_MembersInjector implements MembersInjector<Metronome> {
  private final Provider<Scheduler> schedulerProvider;

  public Metronome_MembersInjector(Provider<Scheduler> schedulerProvider) {
    this.schedulerProvider = schedulerProvider;
  }

  public static MembersInjector<Metronome> create(Provider<Scheduler> schedulerProvider) {
    return new Metronome_MembersInjector(schedulerProvider);
  }

  @Override
  public void injectMembers(Metronome instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.scheduler = schedulerProvider.get();
  }
}
