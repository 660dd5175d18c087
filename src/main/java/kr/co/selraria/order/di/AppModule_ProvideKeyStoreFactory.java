/*
 * Supplies a DeviceKeyStore built from an Android Context through AppModule's provideKeyStore. The
 * KioskApi, SyncEngine and DiagnosticLog factories each take a key store from a provider of this
 * type.
 */
package kr.co.selraria.order.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.network.DeviceKeyStore;

public final class AppModule_ProvideKeyStoreFactory implements Factory<DeviceKeyStore> {
  private final Provider<Context> ctxProvider;

  public AppModule_ProvideKeyStoreFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public DeviceKeyStore get() {
    return provideKeyStore(ctxProvider.get());
  }

  public static AppModule_ProvideKeyStoreFactory create(Provider<Context> ctxProvider) {
    return new AppModule_ProvideKeyStoreFactory(ctxProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static DeviceKeyStore provideKeyStore(Context ctx) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideKeyStore(ctx));
  }
}
