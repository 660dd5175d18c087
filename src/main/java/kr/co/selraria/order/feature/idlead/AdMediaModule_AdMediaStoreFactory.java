/*
 * Exposes AdMediaModule's adMediaStore method as a factory. get asks the Context provider for a
 * context, passes it to the module's single INSTANCE, and returns what that method gives back.
 */
package kr.co.selraria.order.feature.idlead;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AdMediaModule_AdMediaStoreFactory implements Factory<AdMediaStore> {
  private final Provider<Context> contextProvider;

  public AdMediaModule_AdMediaStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AdMediaStore get() {
    return adMediaStore(contextProvider.get());
  }

  public static AdMediaModule_AdMediaStoreFactory create(Provider<Context> contextProvider) {
    return new AdMediaModule_AdMediaStoreFactory(contextProvider);
  }

  public static AdMediaStore adMediaStore(Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // a caller never receives a null AdMediaStore from here.
    return Preconditions.checkNotNullFromProvides(AdMediaModule.INSTANCE.adMediaStore(context));
  }
}
