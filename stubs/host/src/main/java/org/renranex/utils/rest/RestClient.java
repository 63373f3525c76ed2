/*
 * Host platform stand-in: a proxy that sends each call of a REST interface as an HTTP POST to
 * "<service URI>/<RequestMapping value>", with a JSON object of the arguments by their
 * RequestParameter names, and decodes the JSON answer as the method's declared return type.
 */
package org.renranex.utils.rest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class RestClient<T> implements InvocationHandler {

    private static final Gson GSON = new Gson();

    private final URI serviceUri;
    private final Class<T> type;
    private final HttpClient client = HttpClient.newHttpClient();

    private RestClient(URI serviceUri, Class<T> type) {
        this.serviceUri = serviceUri;
        this.type = type;
    }

    public static <T> RestClient<T> builder(URI serviceUri, Class<T> type) {
        return new RestClient<>(serviceUri, type);
    }

    public T create() {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        RequestMapping mapping = method.getAnnotation(RequestMapping.class);
        JsonObject body = new JsonObject();
        for (int i = 0; i < method.getParameterCount(); i++) {
            RequestParameter parameter = method.getParameters()[i].getAnnotation(RequestParameter.class);
            body.add(parameter.value(), GSON.toJsonTree(args[i]));
        }
        String base = serviceUri.toString();
        URI endpoint = URI.create(base + (base.endsWith("/") ? "" : "/") + mapping.value());
        HttpRequest request = HttpRequest.newBuilder(endpoint)
            .timeout(Duration.ofSeconds(mapping.timeout()))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
            .build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new RpcException("Call " + endpoint + " failed: " + e, e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new RpcException("Call " + endpoint + " failed with HTTP " + response.statusCode() + ": " + response.body());
        }
        try {
            return GSON.fromJson(response.body(), method.getGenericReturnType());
        } catch (RuntimeException e) {
            throw new RpcException("Call " + endpoint + " answered what is no " + method.getReturnType().getSimpleName(), e);
        }
    }
}
