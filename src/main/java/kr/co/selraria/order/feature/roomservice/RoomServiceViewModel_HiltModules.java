/*
 * Registers RoomServiceViewModel in two maps keyed by its class. The binds entry exposes it as a
 * ViewModel, and the key entry stores true under the same key.
 */
package kr.co.selraria.order.feature.roomservice;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RoomServiceViewModel_HiltModules {
  private RoomServiceViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract binding, so Dagger satisfies it with the instance that RoomServiceViewModel_Factory
     * builds.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RoomServiceViewModel.class)
    public abstract ViewModel binds(RoomServiceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RoomServiceViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
