/*
 * Supplies the CacheDao that several other factories here depend on, including the queue,
 * pending-ack, strings, diagnostic and sync factories. It gets the DAO from an AppDatabase through
 * AppModule's provideCacheDao.
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.AppDatabase;
import kr.co.selraria.order.core.cache.CacheDao;

public final class AppModule_ProvideCacheDaoFactory implements Factory<CacheDao> {
  private final Provider<AppDatabase> dbProvider;

  public AppModule_ProvideCacheDaoFactory(Provider<AppDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public CacheDao get() {
    return provideCacheDao(dbProvider.get());
  }

  public static AppModule_ProvideCacheDaoFactory create(Provider<AppDatabase> dbProvider) {
    return new AppModule_ProvideCacheDaoFactory(dbProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static CacheDao provideCacheDao(AppDatabase db) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCacheDao(db));
  }
}
