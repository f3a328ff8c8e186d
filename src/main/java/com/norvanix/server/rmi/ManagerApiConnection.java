/*
 * Sends one REST call for each getApiMethodResult. The given object is turned into a JSON map, and
 * any fields the method's config excludes are removed. The rest is POSTed to the configured
 * backend URL plus the method name, and a 200 answer is read back as an object of the same class.
 * One shared HttpClient and ObjectMapper serve every call through the singleton.
 */
package com.norvanix.server.rmi;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Calls the REST backend: posts the call's object as JSON to {@code <rest_api_url>/<method>} and
 * reads the object the backend answers with.
 */
public final class ManagerApiConnection {
    /**
     * Bounds both the connection attempt and each whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final ManagerApiConnection INSTANCE = new ManagerApiConnection();

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    /**
     * Fields in the answer that the target class lacks are skipped instead of failing the read.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ManagerApiConnection() {
    }

    public static ManagerApiConnection instance() {
        return INSTANCE;
    }

    /**
     * @param throwOnRefusal true to throw a SecurityException when the backend refuses; false to get null
     * @return the backend's answer, of the object's class
     */
    @SuppressWarnings("unchecked")
    public Object getApiMethodResult(Map<String, RestMethodConfig> config, String method, Object object,
                                     boolean throwOnRefusal) throws IOException, InterruptedException {
        // For example, an object with fields a and b, under a config for this method that excludes
        // b, sends only a. A method without a config sends every field.
        Map<String, Object> body = mapper.convertValue(object, Map.class);
        RestMethodConfig methodConfig = config.get(method);
        if (methodConfig != null) {
            body.keySet().removeAll(methodConfig.getRestExclude());
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(Settings.REST_API_URL.getValue() + "/" + method))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                .build();
        // Blocks the calling thread; a timeout surfaces as an IOException thrown by send.
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, including other 2xx codes, is treated as a refusal.
        if (response.statusCode() != 200) {
            if (throwOnRefusal) {
                throw new SecurityException("REST method " + method + " refused with " + response.statusCode());
            }
            return null;
        }
        // The answer is read into the request object's own class, so callers cast the result to
        // the type they passed in.
        return mapper.readValue(response.body(), object.getClass());
    }
}
