/*
 * Registers KioskAdminViewModel under its class key in two map multibindings. KeyModule adds a
 * true marker entry, and BindsModule maps the same key to the view model typed as ViewModel.
 * Private constructors keep these holder classes from being instantiated.
 */
package kr.co.selraria.order.feature.kioskadmin;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class KioskAdminViewModel_HiltModules {
  private KioskAdminViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @LazyClassKey(KioskAdminViewModel.class)
    @IntoMap
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @LazyClassKey(KioskAdminViewModel.class)
    @IntoMap
    public abstract ViewModel binds(KioskAdminViewModel vm);
  }
}
