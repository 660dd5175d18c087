/*
 * Builds CatalogRepository objects from a CacheDao reached through a Provider. get pulls a DAO
 * from the provider on every call and hands it to newInstance, so each call yields a new
 * repository.
 */
package kr.co.selraria.order.feature.catalog;

import dagger.internal.Factory;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;

public final class CatalogRepository_Factory implements Factory<CatalogRepository> {
  private final Provider<CacheDao> daoProvider;

  public CatalogRepository_Factory(Provider<CacheDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public CatalogRepository get() {
    // Whether repeated calls share one DAO depends on how the injected provider is scoped, not on
    // this factory.
    return newInstance(daoProvider.get());
  }

  public static CatalogRepository_Factory create(Provider<CacheDao> daoProvider) {
    return new CatalogRepository_Factory(daoProvider);
  }

  public static CatalogRepository newInstance(CacheDao dao) {
    return new CatalogRepository(dao);
  }
}
