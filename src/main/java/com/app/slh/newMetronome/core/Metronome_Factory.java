/*
 * Creates Metronome instances. Each get() builds a new Metronome with the no-argument constructor,
 * then passes it to the MembersInjector to fill its injected fields before returning it.
 */
package com.app.slh.newMetronome.core;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class Metronome_Factory implements Factory<Metronome> {
  private final MembersInjector<Metronome> membersInjector;

  public Metronome_Factory(MembersInjector<Metronome> membersInjector) {
    this.membersInjector = membersInjector;
  }

  @Override
  public Metronome get() {
    Metronome metronome = new Metronome();
    membersInjector.injectMembers(metronome);
    return metronome;
  }

  public static Factory<Metronome> create(MembersInjector<Metronome> membersInjector) {
    return new Metronome_Factory(membersInjector);
  }
}
