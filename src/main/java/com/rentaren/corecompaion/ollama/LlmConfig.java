/*
 * Holds the text-generation and speech provider settings and stores them as pretty-printed JSON in
 * the Fabric config directory. load() writes a default file when none exists. Otherwise it reads
 * the file with Gson and cleans the values through sanitized(). If reading fails, it returns
 * defaults in memory and leaves the file as it is. apply() replaces the settings and cleans them
 * again, but only save() writes them to disk, so callers must call save() after apply() for the
 * change to last.
 */
package com.rentaren.corecompaion.ollama;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rentaren.corecompaion.CoreCompaionMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/** Cloud LLM/TTS provider settings. LLM defaults to local Ollama; TTS defaults to off. */
public final class LlmConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE = "core_compaion_providers.json";

	/**
	 * These initializers act as defaults for keys missing from the file, because Gson builds
	 * instances through the no-arg constructor; sanitized() handles keys that are present but null
	 * or blank.
	 */
	private String llmProvider = "ollama";
	private String openAiBaseUrl = "https://api.openai.com/v1";
	private String openAiApiKey = "";
	private String openAiModel = "gpt-4o-mini";
	private String ttsProvider = "off";
	private String openAiTtsModel = "gpt-4o-mini-tts";
	private String openAiTtsVoice = "alloy";
	private String elevenLabsApiKey = "";
	private String elevenLabsVoiceId = "";

	private LlmConfig() {
	}

	/** Loads provider settings from the shared Fabric config directory. */
	public static LlmConfig load() {
		Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE);
		if (Files.notExists(path)) {
			LlmConfig fresh = new LlmConfig();
			fresh.save(path);
			return fresh;
		}
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			LlmConfig loaded = GSON.fromJson(reader, LlmConfig.class);
			// An empty file makes fromJson return null, which also yields plain defaults.
			return loaded == null ? new LlmConfig() : loaded.sanitized();
		} catch (Exception error) {
			CoreCompaionMod.LOGGER.warn("Could not read {}; using local Ollama defaults.", FILE, error);
			return new LlmConfig();
		}
	}

	/** Fills blank values with defaults and trims the rest. */
	private LlmConfig sanitized() {
		// Provider names are lowercased so that a stored " OpenAI " becomes "openai" and matches
		// the comparison in usesOpenAiLlm().
		llmProvider = normalize(llmProvider, "ollama");
		ttsProvider = normalize(ttsProvider, "off");
		openAiBaseUrl = blankToDefault(openAiBaseUrl, "https://api.openai.com/v1");
		openAiModel = blankToDefault(openAiModel, "gpt-4o-mini");
		openAiTtsModel = blankToDefault(openAiTtsModel, "gpt-4o-mini-tts");
		openAiTtsVoice = blankToDefault(openAiTtsVoice, "alloy");
		// Keys and the voice id fall back to an empty string rather than a default value, so a
		// blank key keeps usesOpenAiLlm() false.
		openAiApiKey = openAiApiKey == null ? "" : openAiApiKey.trim();
		elevenLabsApiKey = elevenLabsApiKey == null ? "" : elevenLabsApiKey.trim();
		elevenLabsVoiceId = elevenLabsVoiceId == null ? "" : elevenLabsVoiceId.trim();
		return this;
	}

	/** Persists the active provider settings to disk. */
	public void save() {
		save(FabricLoader.getInstance().getConfigDir().resolve(FILE));
	}

	private void save(Path path) {
		try {
			// The config directory is created first, so the first save works even if the directory
			// is missing.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (Exception error) {
			CoreCompaionMod.LOGGER.warn("Could not write {}.", FILE, error);
		}
	}

	/** Applies new provider settings and sanitizes them. */
	public void apply(String llmProvider, String openAiBaseUrl, String openAiApiKey, String openAiModel,
		String ttsProvider, String openAiTtsVoice, String elevenLabsApiKey, String elevenLabsVoiceId) {
		this.llmProvider = llmProvider;
		this.openAiBaseUrl = openAiBaseUrl;
		this.openAiApiKey = openAiApiKey;
		this.openAiModel = openAiModel;
		this.ttsProvider = ttsProvider;
		this.openAiTtsVoice = openAiTtsVoice;
		this.elevenLabsApiKey = elevenLabsApiKey;
		this.elevenLabsVoiceId = elevenLabsVoiceId;
		// apply() takes no speech-model argument, so openAiTtsModel keeps its current value.
		sanitized();
	}

	public String llmProvider() { return llmProvider; }
	private static String normalize(String value, String fallback) {
		// Null or whitespace-only values give the fallback, so "  " becomes "ollama".
		return value == null || value.isBlank() ? fallback : value.trim().toLowerCase(Locale.ROOT);
	}

	private static String blankToDefault(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value.trim();
	}

	/** True only when OpenAI is selected and its API key is present. */
	public boolean usesOpenAiLlm() {
		return "openai".equals(llmProvider) && !openAiApiKey.isBlank();
	}

	public String openAiBaseUrl() { return openAiBaseUrl; }
	public String openAiApiKey() { return openAiApiKey; }
	public String openAiModel() { return openAiModel; }
	public String ttsProvider() { return ttsProvider; }
	public String openAiTtsModel() { return openAiTtsModel; }
	public String openAiTtsVoice() { return openAiTtsVoice; }
	public String elevenLabsApiKey() { return elevenLabsApiKey; }
	public String elevenLabsVoiceId() { return elevenLabsVoiceId; }
}
