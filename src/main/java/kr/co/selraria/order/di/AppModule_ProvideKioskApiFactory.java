/*
 * Supplies a KioskApi built from a DeviceKeyStore through AppModule's provideKioskApi. The key
 * store in turn comes from a Context, and this API feeds the sender, ad-impression, diagnostic and
 * sync factories as well as the messaging service injector.
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.network.DeviceKeyStore;
import kr.co.selraria.order.core.network.KioskApi;

public final class AppModule_ProvideKioskApiFactory implements Factory<KioskApi> {
  private final Provider<DeviceKeyStore> keyStoreProvider;

  public AppModule_ProvideKioskApiFactory(Provider<DeviceKeyStore> keyStoreProvider) {
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public KioskApi get() {
    return provideKioskApi(keyStoreProvider.get());
  }

  public static AppModule_ProvideKioskApiFactory create(Provider<DeviceKeyStore> keyStoreProvider) {
    return new AppModule_ProvideKioskApiFactory(keyStoreProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static KioskApi provideKioskApi(DeviceKeyStore keyStore) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideKioskApi(keyStore));
  }
}
