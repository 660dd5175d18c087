/*
 * Fills the syncEngine and api fields of an OrderMessagingService that already exists, using two
 * providers given at construction. injectMembers takes one value from each provider and passes it
 * to a static setter that writes the field directly, so both fields must stay visible to this
 * package.
 */
package kr.co.selraria.order.core.fcm;

import dagger.MembersInjector;

import javax.inject.Provider;

import kr.co.selraria.order.core.network.KioskApi;
import kr.co.selraria.order.core.sync.SyncEngine;

public final class OrderMessagingService_MembersInjector implements MembersInjector<OrderMessagingService> {
  private final Provider<SyncEngine> syncEngineProvider;

  private final Provider<KioskApi> apiProvider;

  public OrderMessagingService_MembersInjector(Provider<SyncEngine> syncEngineProvider,
      Provider<KioskApi> apiProvider) {
    this.syncEngineProvider = syncEngineProvider;
    this.apiProvider = apiProvider;
  }

  public static MembersInjector<OrderMessagingService> create(
      Provider<SyncEngine> syncEngineProvider, Provider<KioskApi> apiProvider) {
    return new OrderMessagingService_MembersInjector(syncEngineProvider, apiProvider);
  }

  /**
   * The sync engine is fetched and set before the API, so if apiProvider.get() throws, syncEngine
   * is already set but api is not.
   */
  @Override
  public void injectMembers(OrderMessagingService instance) {
    injectSyncEngine(instance, syncEngineProvider.get());
    injectApi(instance, apiProvider.get());
  }

  /**
   * Static, so a caller that already holds the value can set it without an injector instance.
   */
  public static void injectSyncEngine(OrderMessagingService instance, SyncEngine syncEngine) {
    instance.syncEngine = syncEngine;
  }

  public static void injectApi(OrderMessagingService instance, KioskApi api) {
    instance.api = api;
  }
}
