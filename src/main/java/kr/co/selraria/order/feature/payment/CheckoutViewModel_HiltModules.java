/*
 * Registers CheckoutViewModel under its class key in two map multibindings. KeyModule adds a true
 * marker, and BindsModule maps the same key to the view model as a ViewModel. Neither nested
 * module nor the outer class can be instantiated.
 */
package kr.co.selraria.order.feature.payment;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CheckoutViewModel_HiltModules {
  private CheckoutViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @LazyClassKey(CheckoutViewModel.class)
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
    @LazyClassKey(CheckoutViewModel.class)
    @IntoMap
    public abstract ViewModel binds(CheckoutViewModel vm);
  }
}
