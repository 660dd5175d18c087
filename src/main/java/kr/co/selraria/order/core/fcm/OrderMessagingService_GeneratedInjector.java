/*
 * Declares the one method a component implements to fill in an OrderMessagingService.
 */
package kr.co.selraria.order.core.fcm;

public interface OrderMessagingService_GeneratedInjector {
  void injectOrderMessagingService(OrderMessagingService orderMessagingService);
}
