/*
 * Exercises the config rules directly, with no host: sanitize on parsed JSON,
 * CoreCompaionConfig.load on core_compaion.json (including migration from ai_companion.json), and
 * LlmConfig.load on the providers file. Before each test the corecompaion.configDir property is
 * pointed at a fresh temp directory, so every load reads and writes files there. parse uses plain
 * Gson, so fields missing from the JSON reach sanitize in whatever state Gson leaves them.
 */
package com.rentaren.corecompaion.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rentaren.corecompaion.ollama.LlmConfig;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The config rules: core_compaion.json defaults, sanitising and legacy migration, and core_compaion_providers.json. */
class ConfigRulesTest {
	private static final Gson GSON = new Gson();

	@TempDir
	Path dir;

	@BeforeEach
	void configDir() {
		// Runs before each test, so every load sees that test's empty directory rather than files
		// left by an earlier test.
		System.setProperty("corecompaion.configDir", dir.toString());
	}

	private static CoreCompaionConfig parse(String json) {
		return GSON.fromJson(json, CoreCompaionConfig.class);
	}

	@Test
	void sanitiseDefaultsWhatIsMissingBlankOrOutOfRangeAndIsStable() {
		CoreCompaionConfig defaults = CoreCompaionConfig.defaults();
		// A null config sanitises to exactly the defaults.
		assertEquals(defaults, CoreCompaionConfig.sanitize(null));
		// Each value tests one rule: a blank URL gets the default, strings are trimmed,
		// out-of-range numbers are reset or clamped, and enum-like names are lower-cased.
		CoreCompaionConfig config = CoreCompaionConfig.sanitize(parse("""
				{"ollamaUrl":"  ","model":" llama3 ","timeoutSeconds":-3,"chatLength":300,"temperature":5.0,"tokenLength":4,
				 "memorySummaryMinEvents":10,"memorySummaryMaxEvents":4,"visionModel":" Gemma4:E4B ","thinkingLevel":"HIGH",
				 "characterPreset":"FEMALE","bodyShapeSize":200,"kissing":false}"""));
		assertEquals("http://localhost:11434", config.ollamaUrl());
		assertEquals("llama3", config.model());
		// -3 is out of range, so it is replaced by 45.
		assertEquals(45, config.timeoutSeconds());
		// A chat length of 300 falls back to 6, yet -1 is kept in the check below.
		assertEquals(6, config.chatLength());
		assertEquals(0.8D, config.temperature());
		assertEquals(120, config.tokenLength());
		assertEquals(10, config.memorySummaryMinEvents());
		// A max below the min is raised to the min, so 4 becomes 10.
		assertEquals(10, config.memorySummaryMaxEvents());
		// Unlike model, this value is cleared to an empty string rather than trimmed.
		assertEquals("", config.visionModel());
		assertEquals("high", config.thinkingLevel());
		assertEquals(CoreCompaionConfig.CharacterPreset.FEMALE, config.characterPresetValue());
		// 200 is out of range and becomes 100.
		assertEquals(100, config.bodyShapeSize());
		assertFalse(config.kissing());
		assertEquals(defaults.passiveReactions(), config.passiveReactions());
		// Sanitising an already sanitised config changes nothing.
		assertEquals(config, CoreCompaionConfig.sanitize(config));
		// -1 survives sanitising, unlike the -3 timeout or the chat length of 300 above.
		assertEquals(-1, CoreCompaionConfig.sanitize(parse("{\"chatLength\":-1}")).chatLength());
		// An unknown preset name leaves character setup incomplete.
		assertFalse(CoreCompaionConfig.sanitize(parse("{\"characterPreset\":\"robot\"}")).characterSetupComplete());
	}

	@Test
	void loadWritesDefaultsRepairsTheFileAndMigratesALegacyOne() throws Exception {
		Path file = dir.resolve("core_compaion.json");
		// With no file present, load returns the defaults and writes the file.
		assertEquals(CoreCompaionConfig.defaults(), CoreCompaionConfig.load());
		assertTrue(Files.exists(file));

		// A file from before presets (no characterPreset key) gets the female preset; missing keys are written back.
		Files.writeString(file, "{\"companionName\":\"Ivy\",\"timeoutSeconds\":0}");
		CoreCompaionConfig loaded = CoreCompaionConfig.load();
		assertEquals("Ivy", loaded.companionName());
		assertEquals("female", loaded.characterPreset());
		JsonObject written = GSON.fromJson(Files.readString(file), JsonObject.class);
		// The file holds the repaired value: 0 was replaced by 45 when it was written back.
		assertEquals(45, written.get("timeoutSeconds").getAsInt());
		assertTrue(written.has("promptDebugDumps"));

		// An unreadable file is left for hand repair and the defaults are used.
		Files.writeString(file, "{not json");
		// Invalid JSON falls back to the defaults without overwriting the file, as the next line
		// confirms.
		assertEquals(CoreCompaionConfig.defaults(), CoreCompaionConfig.load());
		assertEquals("{not json", Files.readString(file));

		// A customised legacy file replaces a default current one, and is copied when there is none.
		Files.writeString(dir.resolve("ai_companion.json"), "{\"companionName\":\"Old\",\"characterPreset\":\"male\"}");
		Files.writeString(file, GSON.toJson(CoreCompaionConfig.defaults()));
		// The current file equals the defaults, so the customised legacy file wins and its name is
		// used.
		assertEquals("Old", CoreCompaionConfig.load().companionName());
		Files.delete(file);
		// With no current file the legacy one is copied, keeping its male preset.
		assertEquals("male", CoreCompaionConfig.load().characterPreset());
		// A customised current file is kept.
		Files.writeString(file, "{\"companionName\":\"Mine\",\"characterPreset\":\"female\"}");
		assertEquals("Mine", CoreCompaionConfig.load().companionName());
	}

	@Test
	void theProvidersFileChoosesOpenAiOnlyWithAKeyAndFillsBlanks() throws Exception {
		Path file = dir.resolve("core_compaion_providers.json");
		LlmConfig fresh = LlmConfig.load();
		assertTrue(Files.exists(file));
		assertEquals("ollama", fresh.llmProvider());
		assertFalse(fresh.usesOpenAiLlm());
		// The provider name is trimmed and lower-cased, a blank key keeps the OpenAI LLM off, an
		// empty model gets gpt-4o-mini, and the base URL is trimmed.
		Files.writeString(file, "{\"llmProvider\":\" OpenAI \",\"openAiApiKey\":\"  \",\"openAiModel\":\"\",\"openAiBaseUrl\":\"http://127.0.0.1:1/v1 \"}");
		LlmConfig keyless = LlmConfig.load();
		assertEquals("openai", keyless.llmProvider());
		assertFalse(keyless.usesOpenAiLlm());
		assertEquals("gpt-4o-mini", keyless.openAiModel());
		assertEquals("http://127.0.0.1:1/v1", keyless.openAiBaseUrl());
		Files.writeString(file, "{\"llmProvider\":\"openai\",\"openAiApiKey\":\"k\"}");
		assertTrue(LlmConfig.load().usesOpenAiLlm());
	}
}
