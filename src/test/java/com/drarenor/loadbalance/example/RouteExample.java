/*
 * Loads every DWRouteProcess on the classpath, sorts them by ascending order and chains them over
 * each URL given as an argument, printing the host each URL ends up with.
 */
package com.drarenor.loadbalance.example;

import com.drarenor.loadbalance.extend.spi.DWRouteProcess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;

//示例: 代替负载均衡器, 用ServiceLoader加载DWRouteProcess并依次调用beforeRoute
public class RouteExample {

    public static void main(String[] args) {
        List<DWRouteProcess> processes = new ArrayList<>();
        ServiceLoader.load(DWRouteProcess.class).forEach(processes::add);
        // ServiceLoader yields providers in discovery order, so sorting is what makes getOrder
        // take effect.
        processes.sort(Comparator.comparingInt(DWRouteProcess::getOrder));
        for (String url : args) {
            HttpGet request = new HttpGet(url);
            HttpHost host = URIUtils.extractHost(request.getURI());
            for (DWRouteProcess process : processes) {
                // Each process gets the previous one's result; with no providers, the host taken
                // from the URL is printed unchanged.
                host = process.beforeRoute(host, request);
            }
            System.out.println(url + " -> " + host);
        }
    }
}
