/*
 * Builds ProvisioningViewModel instances for dependency injection. The factory holds providers for
 * a context, an API client and a key store. Each get() pulls one value from each provider and
 * passes them to the view model's constructor.
 */
package kr.co.selraria.order.feature.provisioning;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kr.co.selraria.order.core.network.DeviceKeyStore;
import kr.co.selraria.order.core.network.KioskApi;

public final class ProvisioningViewModel_Factory implements Factory<ProvisioningViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<KioskApi> apiProvider;

  private final Provider<DeviceKeyStore> keyStoreProvider;

  public ProvisioningViewModel_Factory(Provider<Context> contextProvider,
      Provider<KioskApi> apiProvider, Provider<DeviceKeyStore> keyStoreProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public ProvisioningViewModel get() {
    // Providers are resolved on every get(), not when the factory is built, so each call builds a
    // fresh view model from whatever the providers return at that moment.
    return newInstance(contextProvider.get(), apiProvider.get(), keyStoreProvider.get());
  }

  public static ProvisioningViewModel_Factory create(Provider<Context> contextProvider,
      Provider<KioskApi> apiProvider, Provider<DeviceKeyStore> keyStoreProvider) {
    return new ProvisioningViewModel_Factory(contextProvider, apiProvider, keyStoreProvider);
  }

  /**
   * Static path for building one directly from already resolved arguments; get() also routes
   * through it.
   */
  public static ProvisioningViewModel newInstance(Context context, KioskApi api,
      DeviceKeyStore keyStore) {
    return new ProvisioningViewModel(context, api, keyStore);
  }
}
