/*
 * Creates AdsRepository objects, each wrapping a CacheDao. get resolves the DAO from its Provider
 * and forwards it to newInstance, building a new repository per call.
 */
package kr.co.selraria.order.feature.idlead;

import dagger.internal.Factory;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;

public final class AdsRepository_Factory implements Factory<AdsRepository> {
  private final Provider<CacheDao> daoProvider;

  public AdsRepository_Factory(Provider<CacheDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public AdsRepository get() {
    return newInstance(daoProvider.get());
  }

  public static AdsRepository_Factory create(Provider<CacheDao> daoProvider) {
    return new AdsRepository_Factory(daoProvider);
  }

  /**
   * Calls the constructor directly with the given DAO and does no checks.
   */
  public static AdsRepository newInstance(CacheDao dao) {
    return new AdsRepository(dao);
  }
}
