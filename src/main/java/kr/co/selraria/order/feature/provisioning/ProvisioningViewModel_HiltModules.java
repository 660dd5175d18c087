/*
 * Registers ProvisioningViewModel in two maps keyed by its class. The binds entry exposes it as a
 * ViewModel, and the key entry stores true under the same class key.
 */
package kr.co.selraria.order.feature.provisioning;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ProvisioningViewModel_HiltModules {
  private ProvisioningViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Abstract binding with no body, so Dagger fills the map entry with the injected
     * ProvisioningViewModel instance.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ProvisioningViewModel.class)
    public abstract ViewModel binds(ProvisioningViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ProvisioningViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
