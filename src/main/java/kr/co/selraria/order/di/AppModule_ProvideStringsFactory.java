/*
 * Supplies Strings built from a CacheDao through AppModule's provideStrings. It asks the provider
 * and the module method afresh on every get().
 */
package kr.co.selraria.order.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.core.cache.CacheDao;
import kr.co.selraria.order.core.i18n.Strings;

public final class AppModule_ProvideStringsFactory implements Factory<Strings> {
  private final Provider<CacheDao> daoProvider;

  public AppModule_ProvideStringsFactory(Provider<CacheDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public Strings get() {
    return provideStrings(daoProvider.get());
  }

  public static AppModule_ProvideStringsFactory create(Provider<CacheDao> daoProvider) {
    return new AppModule_ProvideStringsFactory(daoProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static Strings provideStrings(CacheDao dao) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideStrings(dao));
  }
}
