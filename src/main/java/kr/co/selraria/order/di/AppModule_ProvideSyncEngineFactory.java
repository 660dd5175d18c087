/*
 * Supplies a SyncEngine to Dagger from a KioskApi, a CacheDao and a DeviceKeyStore, each taken
 * from its provider and handed to AppModule's provideSyncEngine. It is the type that
 * OrderMessagingService_MembersInjector takes from its syncEngineProvider. The factory keeps no
 * instance, so each get() builds through the module method again.
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;
import kr.co.selraria.order.core.network.DeviceKeyStore;
import kr.co.selraria.order.core.network.KioskApi;
import kr.co.selraria.order.core.sync.SyncEngine;

public final class AppModule_ProvideSyncEngineFactory implements Factory<SyncEngine> {
  private final Provider<KioskApi> apiProvider;

  private final Provider<CacheDao> daoProvider;

  private final Provider<DeviceKeyStore> keyStoreProvider;

  public AppModule_ProvideSyncEngineFactory(Provider<KioskApi> apiProvider,
      Provider<CacheDao> daoProvider, Provider<DeviceKeyStore> keyStoreProvider) {
    this.apiProvider = apiProvider;
    this.daoProvider = daoProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public SyncEngine get() {
    // The providers are called in argument order: API, then DAO, then key store. If the API
    // provider throws, the other two are not asked.
    return provideSyncEngine(apiProvider.get(), daoProvider.get(), keyStoreProvider.get());
  }

  public static AppModule_ProvideSyncEngineFactory create(Provider<KioskApi> apiProvider,
      Provider<CacheDao> daoProvider, Provider<DeviceKeyStore> keyStoreProvider) {
    return new AppModule_ProvideSyncEngineFactory(apiProvider, daoProvider, keyStoreProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null, so the messaging service never
   * gets a null engine from here.
   */
  public static SyncEngine provideSyncEngine(KioskApi api, CacheDao dao,
      DeviceKeyStore keyStore) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideSyncEngine(api, dao, keyStore));
  }
}
