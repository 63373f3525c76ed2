/*
 * Runs a one-shot HTTP server on the loopback address that receives the browser's OAuth redirect
 * and hands back the authorization code. Callers use it in order: expectState, then initServer,
 * which picks a free port from the configured range and starts the server. Next comes requestCode,
 * which registers the callback handler and waits on a background thread, then optionally
 * addStabContext, then closeHttpServer. The server is held in a static field, so every instance
 * works on the most recently started one. The callback handler and the waiting task share an
 * AtomicReference whose value ends the wait.
 */
package com.renritor.jdbc.salesforce.oauth;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import static com.renritor.jdbc.salesforce.SalesForceConstants.SSO_CALLBACK_PORT_RANGE_END;
import static com.renritor.jdbc.salesforce.SalesForceConstants.SSO_CALLBACK_PORT_RANGE_START;

public class OAuthResponseHandler {
    /**
     * Group 1 is the code value, up to the next '&' or the end; the "(?:^|&)" anchor keeps names
     * that merely end in "code" from matching.
     */
    private static final Pattern codeExtractor = Pattern.compile("(?:^|&)code=([^&]+).*$");
    /**
     * Group 1 runs from the error value to the end of the query, so trailing parameters stay in
     * the message: for "error=access_denied&error_description=x" it is
     * "access_denied&error_description=x".
     */
    private static final Pattern errorExtractor = Pattern.compile("(?:^|&)error=(([^&]+).*$)");
    private static final Pattern stateExtractor = Pattern.compile("(?:^|&)state=([^&]*)");
    private static HttpServer httpServer;
    private static final String CALLBACK_ENDPOINT = "/Callback";
    /**
     * Single thread that runs the waiting task of requestCode; shutdownNow in closeHttpServer
     * interrupts it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private int port;
    /**
     * Volatile because the server's handler threads read it.
     */
    private volatile String expectedState;

    public void expectState(String state) {
        this.expectedState = state;
    }

    public void initServer() throws SQLException {
        IntStream range = IntStream.range(SSO_CALLBACK_PORT_RANGE_START, SSO_CALLBACK_PORT_RANGE_END);
        port = findOpenPort(range.toArray());
        try {
            httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1);
        } catch (IOException e) {
            throw new SQLException("Can't create callback server");
        }
        httpServer.setExecutor(new ThreadPoolExecutor(1, 10, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
        httpServer.start();

    }

    /**
     * The Future resolves to the code. The task installs the callback handler, spins until a
     * result is stored, then removes the handler. An error callback makes the Future fail with an
     * SQLException carrying the error text, and an interrupt before any callback completes it with
     * null.
     */
    public Future<String> requestCode() {
        return executor.submit(() -> {
            AtomicReference<String> result = new AtomicReference<>();
            AtomicBoolean hasErrors = new AtomicBoolean(false);
            httpServer.createContext(CALLBACK_ENDPOINT, exchange -> {
                String query = exchange.getRequestURI().getQuery();
                // A callback whose state differs from the expected one gets a 400 and leaves
                // result unset, so the wait continues.
                if (!hasExpectedState(query)) {
                    String rejected = "Errors encountered during authorization";
                    exchange.sendResponseHeaders(400, rejected.getBytes().length);
                    exchange.getResponseBody().write(rejected.getBytes());
                    exchange.close();
                    return;
                }
                Matcher codeMatcher = codeExtractor.matcher(query);
                String answer;
                if (codeMatcher.find()) {
                    String code = codeMatcher.group(1);
                    result.set(code);
                    answer = "Auth has been completed";
                } else {
                    Matcher errorMatcher = errorExtractor.matcher(query);
                    if (errorMatcher.find()) {
                        hasErrors.set(true);
                        result.set(errorMatcher.group(1));
                    }
                    // A callback with neither code nor error also leaves result unset, so the wait
                    // goes on although the browser is shown an error.
                    answer = "Errors encountered during authorization";
                }
                exchange.sendResponseHeaders(200, answer.getBytes().length);
                exchange.getResponseBody().write(answer.getBytes());
                exchange.close();
            });
            // Wait until the callback has delivered a code or an error, or closeHttpServer stops
            // the wait
            while (result.get() == null && !Thread.currentThread().isInterrupted()) {
                Thread.onSpinWait();
            }
            httpServer.removeContext(CALLBACK_ENDPOINT);
            if (hasErrors.get()) {
                throw new SQLException("Error receiving code " + result.get());
            }
            return result.get();
        });
    }

    // Answers a further callback request with an empty response
    public void addStabContext() {
        httpServer.createContext(CALLBACK_ENDPOINT, exchange -> {
            exchange.sendResponseHeaders(200, 0);
            // The handler removes itself on its first request, so only one further request is
            // answered this way.
            httpServer.removeContext(CALLBACK_ENDPOINT);
            exchange.close();
        });
    }

    /**
     * Stops the server at once, shuts down its pool, and interrupts the waiting task so a pending
     * requestCode ends.
     */
    public void closeHttpServer() {
        if (httpServer != null) {
            httpServer.stop(0);
            ((ExecutorService) httpServer.getExecutor()).shutdown();
        }
        executor.shutdownNow();
    }

    public int getPort() {
        return port;
    }

    /**
     * With no expected state any query passes; otherwise a null query fails and the query's state
     * must equal the expected value.
     */
    private boolean hasExpectedState(String query) {
        String state = expectedState;
        if (state == null) return true;
        if (query == null) return false;
        Matcher stateMatcher = stateExtractor.matcher(query);
        return stateMatcher.find() && state.equals(stateMatcher.group(1));
    }

    /**
     * Probes each port by binding and releasing a ServerSocket, returning the first that binds, or
     * -1 when every port in the range fails.
     */
    private int findOpenPort(int[] ports) {
        for (int port : ports) {
            try (ServerSocket socket = new ServerSocket(port)) {
                socket.close();
                return port;
            } catch (IOException ignored) {
            }
        }
        return -1;
    }

}
