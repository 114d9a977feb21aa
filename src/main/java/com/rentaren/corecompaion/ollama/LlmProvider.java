package com.rentaren.corecompaion.ollama;

/**
 * Common contract for text generation, memory summaries and image description.
 */
public interface LlmProvider {
	/**
	 * Runs a generation request and returns the raw model output.
	 */
	String generate(String prompt);
	String generateWithSystem(String systemPrompt, String userPrompt);
	String summarizeMemory(String prompt);
	String describeImage(String base64Image);
	default void close() {}
}
