/*
 * Supplies GuestSession objects, which need no dependencies. get() builds a new one on each call,
 * while create() always returns the same shared factory.
 */
package kr.co.selraria.order.feature.tracking;

import dagger.internal.Factory;

public final class GuestSession_Factory implements Factory<GuestSession> {
  @Override
  public GuestSession get() {
    return newInstance();
  }

  public static GuestSession_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GuestSession newInstance() {
    return new GuestSession();
  }

  private static final class InstanceHolder {
    private static final GuestSession_Factory INSTANCE = new GuestSession_Factory();
  }
}
