/*
 * Defines an ordered hook that picks the target host for an outgoing HTTP request before it is
 * routed.
 */
package com.drarenor.loadbalance.extend.spi;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

public interface DWRouteProcess {

    //process按order升序执行
    int getOrder();

    //返回请求要路由到的host, 无需改变时返回传入的httpHost
    HttpHost beforeRoute(HttpHost httpHost, HttpRequest request);
}
