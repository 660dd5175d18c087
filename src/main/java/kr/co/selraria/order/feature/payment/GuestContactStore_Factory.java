/*
 * Supplies GuestContactStore objects. get and newInstance each build a new store with no
 * arguments, while create returns one shared factory held in a nested class.
 */
package kr.co.selraria.order.feature.payment;

import dagger.internal.Factory;

public final class GuestContactStore_Factory implements Factory<GuestContactStore> {
  @Override
  public GuestContactStore get() {
    return newInstance();
  }

  public static GuestContactStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static GuestContactStore newInstance() {
    return new GuestContactStore();
  }

  /**
   * The JVM builds INSTANCE only when this class first loads, which happens on the first create
   * call.
   */
  private static final class InstanceHolder {
    private static final GuestContactStore_Factory INSTANCE = new GuestContactStore_Factory();
  }
}
