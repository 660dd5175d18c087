/*
 * Builds StoreRepository objects from a CacheDao supplied by a Provider. get resolves the DAO on
 * each call and passes it to newInstance, which returns a new repository every time.
 */
package kr.co.selraria.order.feature.catalog;

import dagger.internal.Factory;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;

public final class StoreRepository_Factory implements Factory<StoreRepository> {
  private final Provider<CacheDao> daoProvider;

  public StoreRepository_Factory(Provider<CacheDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public StoreRepository get() {
    // The DAO is fetched here rather than in the constructor, so nothing is resolved until a
    // repository is asked for.
    return newInstance(daoProvider.get());
  }

  public static StoreRepository_Factory create(Provider<CacheDao> daoProvider) {
    return new StoreRepository_Factory(daoProvider);
  }

  public static StoreRepository newInstance(CacheDao dao) {
    return new StoreRepository(dao);
  }
}
