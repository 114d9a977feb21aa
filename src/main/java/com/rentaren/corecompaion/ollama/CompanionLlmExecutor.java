package com.rentaren.corecompaion.ollama;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single daemon thread shared by CoreCompaion LLM requests. Requests stay
 * asynchronous but queue behind each other instead of each getting a new thread.
 */
public final class CompanionLlmExecutor {
    /**
     * With one thread, line, choice and memory-summary requests all run one at a time in
     * submission order. As a daemon thread, it does not hold the JVM open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "core-compaion-llm");
        thread.setDaemon(true);
        return thread;
    });

    private CompanionLlmExecutor() {
    }

    public static ExecutorService get() {
        return EXECUTOR;
    }
}
