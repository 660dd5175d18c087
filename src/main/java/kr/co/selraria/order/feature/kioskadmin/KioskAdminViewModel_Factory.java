/*
 * Assembles KioskAdminViewModel from five dependencies: a KioskApi, a DeviceKeyStore, a
 * SyncEngine, a PinCache and an app Context, each reached through its own Provider. The
 * constructor and create only store the providers, so no dependency is resolved until get runs.
 * get then draws one value from every provider and forwards them to newInstance, which calls the
 * view model constructor.
 */
package kr.co.selraria.order.feature.kioskadmin;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import kr.co.selraria.order.core.network.DeviceKeyStore;
import kr.co.selraria.order.core.network.KioskApi;
import kr.co.selraria.order.core.sync.SyncEngine;

public final class KioskAdminViewModel_Factory implements Factory<KioskAdminViewModel> {
  private final Provider<KioskApi> apiProvider;

  private final Provider<DeviceKeyStore> keyStoreProvider;

  private final Provider<SyncEngine> syncEngineProvider;

  private final Provider<PinCache> pinCacheProvider;

  private final Provider<Context> appContextProvider;

  public KioskAdminViewModel_Factory(Provider<KioskApi> apiProvider,
      Provider<DeviceKeyStore> keyStoreProvider, Provider<SyncEngine> syncEngineProvider,
      Provider<PinCache> pinCacheProvider, Provider<Context> appContextProvider) {
    this.apiProvider = apiProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.syncEngineProvider = syncEngineProvider;
    this.pinCacheProvider = pinCacheProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public KioskAdminViewModel get() {
    // Providers are read in constructor order, and each call builds a separate view model, so any
    // sharing comes only from the scoping of the provided objects.
    return newInstance(apiProvider.get(), keyStoreProvider.get(), syncEngineProvider.get(), pinCacheProvider.get(), appContextProvider.get());
  }

  public static KioskAdminViewModel_Factory create(Provider<KioskApi> apiProvider,
      Provider<DeviceKeyStore> keyStoreProvider, Provider<SyncEngine> syncEngineProvider,
      Provider<PinCache> pinCacheProvider, Provider<Context> appContextProvider) {
    return new KioskAdminViewModel_Factory(apiProvider, keyStoreProvider, syncEngineProvider, pinCacheProvider, appContextProvider);
  }

  /**
   * Argument order must match the KioskAdminViewModel constructor. Adding a dependency means
   * adding a field, a constructor parameter, a create parameter and a get argument here.
   */
  public static KioskAdminViewModel newInstance(KioskApi api, DeviceKeyStore keyStore,
      SyncEngine syncEngine, PinCache pinCache, Context appContext) {
    return new KioskAdminViewModel(api, keyStore, syncEngine, pinCache, appContext);
  }
}
