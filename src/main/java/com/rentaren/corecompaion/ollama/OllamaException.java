package com.rentaren.corecompaion.ollama;

/**
 * The one failure type of every LLM provider. Callers classify it by message text (see
 * CoreCompaionResponder.readableFailure), so messages that must be recognised carry no cause.
 */
public final class OllamaException extends RuntimeException {
    public OllamaException(String message) {
        super(message);
    }

    public OllamaException(String message, Throwable cause) {
        super(message, cause);
    }
}
