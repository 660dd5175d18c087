/*
 * Supplies a PinCache built from an Android Context through AppModule's providePinCache. Each
 * get() fetches a Context and calls the module method again.
 */
package kr.co.selraria.order.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kr.co.selraria.order.feature.kioskadmin.PinCache;

public final class AppModule_ProvidePinCacheFactory implements Factory<PinCache> {
  private final Provider<Context> ctxProvider;

  public AppModule_ProvidePinCacheFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public PinCache get() {
    return providePinCache(ctxProvider.get());
  }

  public static AppModule_ProvidePinCacheFactory create(Provider<Context> ctxProvider) {
    return new AppModule_ProvidePinCacheFactory(ctxProvider);
  }

  /**
   * Throws NullPointerException if the module method returns null.
   */
  public static PinCache providePinCache(Context ctx) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePinCache(ctx));
  }
}
