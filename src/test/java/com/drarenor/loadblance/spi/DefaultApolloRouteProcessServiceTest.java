/*
 * Runs the first DWRouteProcess found by ServiceLoader against an embedded Apollo server. It
 * checks that URLs map to the host of the most specific matching pattern and that unmatched URLs
 * keep their own host. It also checks that adding or deleting a property in the dwRouteMapping
 * namespace changes routing while the test runs.
 */
package com.drarenor.loadblance.spi;

import com.ctrip.framework.apollo.mockserver.EmbeddedApollo;
import com.drarenor.loadbalance.extend.spi.DWRouteProcess;

import java.util.ServiceLoader;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicHttpRequest;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class DefaultApolloRouteProcessServiceTest {

    private final static String NAMESPACE = "dwRouteMapping";

    @ClassRule
    public static EmbeddedApollo embeddedApollo = new EmbeddedApollo();

    private static DWRouteProcess routeProcess;

    @BeforeClass
    public static void loadService() {
        // Set before the provider is loaded so the Apollo client has an app id to read
        // configuration for.
        System.setProperty("app.id", "route-test");
        // Only the first provider found is exercised.
        routeProcess = ServiceLoader.load(DWRouteProcess.class).iterator().next();
    }

    @Test
    public void routesByMostSpecificPattern() {
        assertEquals(new HttpHost("order-detail-service", 8080), route("http://order.example.com:8080/api/orders/12"));
        assertEquals(new HttpHost("order-web"), route("http://order.example.com/home"));
        // The same path under a different host keeps its host, so a pattern's host part must match
        // too.
        assertEquals(new HttpHost("other.example.com"), route("http://other.example.com/api/orders/12"));
        assertEquals(new HttpHost("user.example.com"), route("http://user.example.com/old/x"));
        // A request with a relative URI carries no host of its own and must get back this exact
        // HttpHost instance.
        HttpHost httpHost = new HttpHost("order.example.com");
        assertSame(httpHost, routeProcess.beforeRoute(httpHost, new BasicHttpRequest("GET", "/api/orders/12")));
    }

    @Test
    public void refreshesOnApolloChange() throws InterruptedException {
        try {
            embeddedApollo.addOrModifyProperty(NAMESPACE, "http://user.example.com/api/**", "user-service-v2");
            awaitRoute("user-service-v2", "http://user.example.com/api/u/1");
            embeddedApollo.deleteProperty(NAMESPACE, "http://user.example.com/api/**");
            awaitRoute("user.example.com", "http://user.example.com/api/u/1");
        } finally {
            // Runs in finally so a failed assertion does not leave the override in place for other
            // tests.
            embeddedApollo.resetOverriddenProperties();
        }
    }

    /**
     * Apollo delivers changes asynchronously, so this polls every 100 ms for up to 10 s. The final
     * assert reports the last host seen if the change never arrives.
     */
    private static void awaitRoute(String expectedHostName, String url) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!route(url).getHostName().equals(expectedHostName) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(expectedHostName, route(url).getHostName());
    }

    private static HttpHost route(String url) {
        HttpGet request = new HttpGet(url);
        // Routing starts from the host extracted from the URL itself.
        return routeProcess.beforeRoute(URIUtils.extractHost(request.getURI()), request);
    }
}
