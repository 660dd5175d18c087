/*
 * Builds RoomServiceViewModel instances from an API client provider and a Strings provider. get()
 * resolves both providers on each call and passes them, in constructor order, to newInstance.
 */
package kr.co.selraria.order.feature.roomservice;

import dagger.internal.Factory;

import javax.inject.Provider;

import kr.co.selraria.order.core.i18n.Strings;
import kr.co.selraria.order.core.network.KioskApi;

public final class RoomServiceViewModel_Factory implements Factory<RoomServiceViewModel> {
  private final Provider<KioskApi> apiProvider;

  private final Provider<Strings> stringsProvider;

  public RoomServiceViewModel_Factory(Provider<KioskApi> apiProvider,
      Provider<Strings> stringsProvider) {
    this.apiProvider = apiProvider;
    this.stringsProvider = stringsProvider;
  }

  @Override
  public RoomServiceViewModel get() {
    // Nothing is cached, so every call yields a new view model.
    return newInstance(apiProvider.get(), stringsProvider.get());
  }

  public static RoomServiceViewModel_Factory create(Provider<KioskApi> apiProvider,
      Provider<Strings> stringsProvider) {
    return new RoomServiceViewModel_Factory(apiProvider, stringsProvider);
  }

  /**
   * Usable without providers when both arguments are already resolved.
   */
  public static RoomServiceViewModel newInstance(KioskApi api, Strings strings) {
    return new RoomServiceViewModel(api, strings);
  }
}
