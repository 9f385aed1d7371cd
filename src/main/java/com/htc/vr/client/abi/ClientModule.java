/*
 * A client module as the loader sees it: it is started asynchronously, and once it is ready it
 * hands over a handle to its native runtime.
 */
package com.htc.vr.client.abi;

import java.util.concurrent.CompletableFuture;

public interface ClientModule {
    /**
     * Completes with true when the module is ready, and with false when it cannot run.
     */
    CompletableFuture<Boolean> startAsync();

    long loadNativeRuntime();
}
