/*
 * Watches a future that nobody waits for, so that its failure is logged instead of lost.
 */
package com.htc.vr.sdk;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

final class FutureHelper {
    /**
     * Returns at once; the future is joined by a callback when it completes.
     */
    static void joinWhenComplete(CompletableFuture<?> future) {
        future.whenComplete(new BiConsumer<Object, Throwable>() {
            @Override
            public void accept(Object result, Throwable throwable) {
                if (null != throwable)
                    Logger.w("(FutureHelper) future failed: " + throwable);
            }
        });
    }
}
