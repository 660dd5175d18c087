/*
 * Supplies a DiagnosticLog to Dagger. It draws four dependencies from its providers: an Android
 * Context, a KioskApi, a CacheDao and a DeviceKeyStore. It hands them to AppModule's
 * provideDiagnosticLog. The API and key store come from the same kinds of factory used for the
 * sync engine, so a failure while building the key store stops both. Nothing is kept between
 * calls.
 */
package kr.co.selraria.order.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;
import kr.co.selraria.order.core.network.DeviceKeyStore;
import kr.co.selraria.order.core.network.KioskApi;
import kr.co.selraria.order.feature.diagnostics.DiagnosticLog;

public final class AppModule_ProvideDiagnosticLogFactory implements Factory<DiagnosticLog> {
  private final Provider<Context> ctxProvider;

  private final Provider<KioskApi> apiProvider;

  private final Provider<CacheDao> daoProvider;

  private final Provider<DeviceKeyStore> keyStoreProvider;

  public AppModule_ProvideDiagnosticLogFactory(Provider<Context> ctxProvider,
      Provider<KioskApi> apiProvider, Provider<CacheDao> daoProvider,
      Provider<DeviceKeyStore> keyStoreProvider) {
    this.ctxProvider = ctxProvider;
    this.apiProvider = apiProvider;
    this.daoProvider = daoProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public DiagnosticLog get() {
    // The arguments are evaluated left to right: context, then API, then DAO, then key store. An
    // exception from an earlier provider means the later providers are never asked.
    return provideDiagnosticLog(ctxProvider.get(), apiProvider.get(), daoProvider.get(), keyStoreProvider.get());
  }

  public static AppModule_ProvideDiagnosticLogFactory create(Provider<Context> ctxProvider,
      Provider<KioskApi> apiProvider, Provider<CacheDao> daoProvider,
      Provider<DeviceKeyStore> keyStoreProvider) {
    return new AppModule_ProvideDiagnosticLogFactory(ctxProvider, apiProvider, daoProvider, keyStoreProvider);
  }

  /**
   * Any null returned by the module method is turned into a NullPointerException here.
   */
  public static DiagnosticLog provideDiagnosticLog(Context ctx, KioskApi api, CacheDao dao,
      DeviceKeyStore keyStore) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDiagnosticLog(ctx, api, dao, keyStore));
  }
}
