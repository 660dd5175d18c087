/*
 * Supplies an ActivityQueuePort to Dagger by taking a CacheDao from its provider and passing it to
 * AppModule's provideActivityQueue. The factory keeps no result of its own, so each get() asks the
 * provider again and calls the module method again.
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;
import kr.co.selraria.order.feature.tracking.ActivityQueuePort;

public final class AppModule_ProvideActivityQueueFactory implements Factory<ActivityQueuePort> {
  private final Provider<CacheDao> daoProvider;

  public AppModule_ProvideActivityQueueFactory(Provider<CacheDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public ActivityQueuePort get() {
    return provideActivityQueue(daoProvider.get());
  }

  public static AppModule_ProvideActivityQueueFactory create(Provider<CacheDao> daoProvider) {
    return new AppModule_ProvideActivityQueueFactory(daoProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null, so no caller receives a null
   * queue.
   */
  public static ActivityQueuePort provideActivityQueue(CacheDao dao) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideActivityQueue(dao));
  }
}
