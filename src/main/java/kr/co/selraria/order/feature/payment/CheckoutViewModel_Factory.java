/*
 * Assembles CheckoutViewModel from seven dependencies: KioskApi, CartStore, CacheDao, Strings,
 * ActivityTracker, GuestContactStore and CutleryChoiceStore. Each comes as a Provider that the
 * constructor and create only store. On get, one instance is drawn from every provider and passed
 * to newInstance, which calls the view model constructor in the same order. Nothing is cached
 * here, so each get produces a fresh view model.
 */
package kr.co.selraria.order.feature.payment;

import dagger.internal.Factory;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;
import kr.co.selraria.order.core.i18n.Strings;
import kr.co.selraria.order.core.network.KioskApi;
import kr.co.selraria.order.feature.cart.CartStore;
import kr.co.selraria.order.feature.cart.CutleryChoiceStore;
import kr.co.selraria.order.feature.tracking.ActivityTracker;

public final class CheckoutViewModel_Factory implements Factory<CheckoutViewModel> {
  private final Provider<KioskApi> apiProvider;

  private final Provider<CartStore> cartStoreProvider;

  private final Provider<CacheDao> cacheDaoProvider;

  private final Provider<Strings> stringsProvider;

  private final Provider<ActivityTracker> trackerProvider;

  private final Provider<GuestContactStore> guestContactProvider;

  private final Provider<CutleryChoiceStore> cutleryProvider;

  public CheckoutViewModel_Factory(Provider<KioskApi> apiProvider,
      Provider<CartStore> cartStoreProvider, Provider<CacheDao> cacheDaoProvider,
      Provider<Strings> stringsProvider, Provider<ActivityTracker> trackerProvider,
      Provider<GuestContactStore> guestContactProvider, Provider<CutleryChoiceStore> cutleryProvider) {
    this.apiProvider = apiProvider;
    this.cartStoreProvider = cartStoreProvider;
    this.cacheDaoProvider = cacheDaoProvider;
    this.stringsProvider = stringsProvider;
    this.trackerProvider = trackerProvider;
    this.guestContactProvider = guestContactProvider;
    this.cutleryProvider = cutleryProvider;
  }

  @Override
  public CheckoutViewModel get() {
    // Any sharing of the cart, guest contact or cutlery stores with other screens comes from the
    // scoping of those providers, not from this code.
    return newInstance(apiProvider.get(), cartStoreProvider.get(), cacheDaoProvider.get(), stringsProvider.get(), trackerProvider.get(), guestContactProvider.get(), cutleryProvider.get());
  }

  public static CheckoutViewModel_Factory create(Provider<KioskApi> apiProvider,
      Provider<CartStore> cartStoreProvider, Provider<CacheDao> cacheDaoProvider,
      Provider<Strings> stringsProvider, Provider<ActivityTracker> trackerProvider,
      Provider<GuestContactStore> guestContactProvider,
      Provider<CutleryChoiceStore> cutleryProvider) {
    return new CheckoutViewModel_Factory(apiProvider, cartStoreProvider, cacheDaoProvider, stringsProvider, trackerProvider, guestContactProvider, cutleryProvider);
  }

  /**
   * Parameter order mirrors the CheckoutViewModel constructor. A change to that signature must be
   * repeated in the fields, this factory's constructor, create and get, or the code will not
   * compile.
   */
  public static CheckoutViewModel newInstance(KioskApi api, CartStore cartStore, CacheDao cacheDao,
      Strings strings, ActivityTracker tracker, GuestContactStore guestContact,
      CutleryChoiceStore cutlery) {
    return new CheckoutViewModel(api, cartStore, cacheDao, strings, tracker, guestContact, cutlery);
  }
}
