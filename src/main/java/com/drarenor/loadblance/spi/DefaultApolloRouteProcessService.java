/*
 * Rewrites the target host of outgoing requests using routing rules from an Apollo namespace,
 * where each property key is a URL and its value is the replacement host name. The constructor
 * loads the rules and re-runs refresh on each change event for that namespace. refresh groups the
 * rules by host, sorts each group most-specific first and mirrors the result into hostRouteMap
 * under a lock. beforeRoute reads that map and uses the first pattern that matches the request
 * path.
 */
package com.drarenor.loadblance.spi;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.drarenor.loadbalance.extend.spi.DWRouteProcess;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.util.AntPathMatcher;

public class DefaultApolloRouteProcessService implements DWRouteProcess {

    AntPathMatcher antPathMatcher=new AntPathMatcher();

    private final static String ROUTE_CONFIG_FILE_NAME = "dwRouteMapName";

    private final static String MAP_DEFAULT_NAMESPACE = "dwRouteMapping";

    private final String nameSpaceName;

    private final Map<String, List<PathNode>> hostRouteMap = new ConcurrentHashMap<>();

    /**
     * Sorts nodes by descending segment count, so longer and more specific patterns are tried
     * first; the catch-all node with size -1 sorts last.
     */
    private final static Comparator<PathNode> PATH_NODE_COMPARATOR = (o1, o2) -> (o2.getFragmentSize() - o1.getFragmentSize());

    private ReentrantLock lock = new ReentrantLock();

    private Config config;

    public DefaultApolloRouteProcessService() {
        nameSpaceName = System.getProperty(ROUTE_CONFIG_FILE_NAME, MAP_DEFAULT_NAMESPACE);
        config = ConfigService.getConfig(nameSpaceName);
        config.addChangeListener(changeEvent -> {
            if (changeEvent.getNamespace().equals(nameSpaceName)) {
                refresh();
            }
        });
        refresh();
    }

    public void refresh() {
        lock.lock();
        Config config = ConfigService.getConfig(nameSpaceName);
        Set<String> routerStrs = config.getPropertyNames();
        Map<String, List<PathNode>> changeMap = new HashMap<>();
        for (String urlStr : routerStrs) {
            String mapedAppId = config.getProperty(urlStr, null);
            if (StringUtils.isNotBlank(mapedAppId)) {
                try {
                    URL url = new URL(urlStr);
                    String host = url.getHost();
                    String path = url.getPath();
                    // getOrDefault followed by putIfAbsent reuses one list per host, so every rule
                    // for that host collects in the same list.
                    List<PathNode> pathNodes = changeMap.getOrDefault(host, new ArrayList<>());
                    pathNodes.add(new PathNode(path, mapedAppId));
                    changeMap.putIfAbsent(host, pathNodes);
                } catch (Exception e) {
                    continue;
                }
            }
        }
        for (Map.Entry<String, List<PathNode>> entry : changeMap.entrySet()) {
            entry.getValue().sort(PATH_NODE_COMPARATOR);
        }
        // Each host's list is replaced whole, and hosts absent from the new config are removed, so
        // stale rules do not linger.
        mergeMap(hostRouteMap, changeMap);
        lock.unlock();
    }

    /**
     * Makes targetMap mirror sourceMap by copying the entries in first, then collecting the keys
     * missing from sourceMap and removing them in a separate pass rather than while iterating.
     */
    public void mergeMap(Map<String, List<PathNode>> targetMap, Map<String, List<PathNode>> sourceMap) {
        Set<String> deleteKeys = new HashSet<>();

        for (Map.Entry<String, List<PathNode>> changeEntry : sourceMap.entrySet()
        ) {
            targetMap.put(changeEntry.getKey(), changeEntry.getValue());
        }
        Set<String> targetkeys = targetMap.keySet();
        for (String targeKey : targetkeys) {
            if (!sourceMap.containsKey(targeKey)) {
                deleteKeys.add(targeKey);
            }
        }
        for (String deleteKey : deleteKeys
        ) {
            targetMap.remove(deleteKey);
        }
    }

    private class PathNode implements Comparable<PathNode> {

        public String getPath() {
            return path;
        }

        private final String path;

        public int getFragmentSize() {
            return fragmentSize;
        }

        private final int fragmentSize;

        private final String appId;

        public PathNode(String path, String appId) {
            // Collapses runs of slashes: "/api//v1///x" becomes "/api/v1/x". Splitting that on "/"
            // gives four parts, because the leading slash yields an empty first element.
            while (path.contains("//")) {
                path = path.replace("//", "/");
            }
            if (StringUtils.isBlank(path)) {
                this.path = "/**";
                this.fragmentSize = -1;
            } else {
                this.path = path;
                this.fragmentSize = path.split("/").length;
            }
            this.appId = appId;
        }

        @Override
        public int compareTo(PathNode o) {
            return o.fragmentSize - fragmentSize;
        }

    }

    @Override
    public int getOrder() {
        return Integer.MAX_VALUE - 1;
    }

    @Override
    public HttpHost beforeRoute(HttpHost httpHost, HttpRequest request) {
        if(hostRouteMap.containsKey(httpHost.getHostName())){
            // Path matching needs the URI, which only HttpUriRequest exposes; any other request
            // keeps its original host.
            if(! (request instanceof HttpUriRequest)){
                //request不是HttpUriRequest
                return httpHost;
            }
            String finalPath = ((HttpUriRequest) request).getURI().getPath();
            List<PathNode> pathNodes = hostRouteMap.get(httpHost.getHostName());
            Optional<PathNode> firstOptional = pathNodes.stream().filter(pathNode -> {
                return antPathMatcher.match(pathNode.getPath(), finalPath);
            }).findFirst();
            // Because the list is sorted, findFirst returns the most specific matching pattern,
            // and the new host keeps the original port.
            if(firstOptional.isPresent()){
                return new HttpHost(firstOptional.get().appId,httpHost.getPort());
            }
        }
        return httpHost;
    }
}
