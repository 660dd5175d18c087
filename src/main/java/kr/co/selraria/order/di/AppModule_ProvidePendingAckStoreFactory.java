/*
 * Supplies a PendingAckStore by taking a CacheDao from its provider and passing it to AppModule's
 * providePendingAckStore. Nothing is kept, so each get() calls the provider and the module method
 * again.
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;
import kr.co.selraria.order.feature.agent.PendingAckStore;

public final class AppModule_ProvidePendingAckStoreFactory implements Factory<PendingAckStore> {
  private final Provider<CacheDao> daoProvider;

  public AppModule_ProvidePendingAckStoreFactory(Provider<CacheDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public PendingAckStore get() {
    return providePendingAckStore(daoProvider.get());
  }

  public static AppModule_ProvidePendingAckStoreFactory create(Provider<CacheDao> daoProvider) {
    return new AppModule_ProvidePendingAckStoreFactory(daoProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static PendingAckStore providePendingAckStore(CacheDao dao) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePendingAckStore(dao));
  }
}
