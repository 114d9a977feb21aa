/*
 * Holds the companion mod's settings as an immutable record that is read from and written to a
 * JSON file in the Fabric config directory. load first migrates a file under an older name if one
 * exists, then parses the JSON and passes the result through sanitize, which replaces null, blank
 * or out-of-range values with those from defaults(). It then writes the cleaned record back to
 * disk. Accessor methods resolve each nullable field to a concrete value, and the with-methods
 * copy the record with a few fields changed and sanitize the copy. Nested enums map the stored
 * strings for thinking level, character preset and speech-to-text mode, each falling back to a
 * fixed constant for unknown text.
 */
package com.rentaren.corecompaion.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.rentaren.corecompaion.CoreCompaionMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Every constructor call in this file passes values in this component order, so adding or moving a
 * component means updating defaults, sanitize and each with-method. Primitive components always
 * hold a number, while the boxed Boolean, Integer and Double components can be null in a freshly
 * parsed record and are resolved by sanitize or by the accessor methods.
 */
public record CoreCompaionConfig(
		String ollamaUrl,
		String model,
		String companionName,
		String characterPreset,
		int timeoutSeconds,
		int maxResponseCharacters,
		Boolean respondToNormalChat,
		int chatLength,
		String thinkingLevel,
		String personality,
		Double temperature,
		Integer tokenLength,
		Boolean companionAiActions,
		Boolean passiveReactions,
		Boolean kissing,
		Boolean handHolding,
		Boolean companionBodyShape,
		Integer bodyShapeSize,
		Integer bodyShapeSeparation,
		Integer bodyShapeHeight,
		Integer bodyShapeMotion,
		Boolean catFeatures,
		Integer affectionIntensity,
		Boolean voiceInput,
		Boolean textToSpeech,
		String speechToTextUrl,
		String speechToTextMode,
		String whisperExecutablePath,
		String whisperModelPath,
		String whisperLanguage,
		Integer voiceCaptureSeconds,
		Integer speechToTextTimeoutSeconds,
		String textToSpeechVoice,
		Integer textToSpeechRate,
		Boolean vision,
		String visionModel,
		Integer visionUpdateSeconds,
		Boolean memorySummaries,
		Integer memorySummaryIntervalSeconds,
		Integer memorySummaryMinEvents,
		Integer memorySummaryMaxEvents,
		Boolean autoSpawn,
		Boolean baritoneAllowBreak,
		Boolean baritoneAllowPlace,
		Boolean promptDebugDumps,
		Boolean baritonePathDebug,
		Boolean companionStatusHud,
		Boolean companionCreativeMode
) {
	/**
	 * One pretty-printing Gson instance is shared by load, save and the migration reader, so files
	 * written by save are indented JSON in the same shape load reads back.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String CONFIG_FILE = "core_compaion.json";
	private static final String LEGACY_CONFIG_FILE = "ai_companion.json";
	public static final int INFINITE_CHAT_LENGTH = -1;
	/**
	 * The lowest chat length is the infinite sentinel, so it passes sanitize. A value of 0 also lies
	 * in range and is kept.
	 */
	private static final int MIN_CHAT_LENGTH = INFINITE_CHAT_LENGTH;
	private static final int MAX_CHAT_LENGTH = 250;
	private static final double MIN_TEMPERATURE = 0.0D;
	private static final double MAX_TEMPERATURE = 2.0D;
	private static final int MIN_TOKEN_LENGTH = 16;
	private static final int MAX_TOKEN_LENGTH = 2048;
	private static final int MIN_AFFECTION_INTENSITY = 0;
	private static final int MAX_AFFECTION_INTENSITY = 100;
	private static final int MIN_BODY_SHAPE_SIZE = 50;
	private static final int MAX_BODY_SHAPE_SIZE = 150;
	private static final int MIN_BODY_SHAPE_SEPARATION = 50;
	private static final int MAX_BODY_SHAPE_SEPARATION = 150;
	private static final int MIN_BODY_SHAPE_HEIGHT = 50;
	private static final int MAX_BODY_SHAPE_HEIGHT = 150;
	private static final int MIN_BODY_SHAPE_MOTION = 0;
	private static final int MAX_BODY_SHAPE_MOTION = 150;
	private static final int MIN_VOICE_CAPTURE_SECONDS = 1;
	private static final int MAX_VOICE_CAPTURE_SECONDS = 20;
	private static final int MIN_STT_TIMEOUT_SECONDS = 3;
	private static final int MAX_STT_TIMEOUT_SECONDS = 120;
	/**
	 * Speech rate range is symmetric around zero, and zero is also the default rate.
	 */
	private static final int MIN_TTS_RATE = -10;
	private static final int MAX_TTS_RATE = 10;
	private static final int MIN_VISION_UPDATE_SECONDS = 3;
	private static final int MAX_VISION_UPDATE_SECONDS = 120;
	private static final int MIN_MEMORY_SUMMARY_INTERVAL_SECONDS = 30;
	private static final int MAX_MEMORY_SUMMARY_INTERVAL_SECONDS = 900;
	private static final int MIN_MEMORY_SUMMARY_EVENTS = 2;
	private static final int MAX_MEMORY_SUMMARY_EVENTS = 32;
	/**
	 * Default text-generation model; it matches none of the patterns in
	 * modelSupportsThinkingLevel, so a default config sends no think value.
	 */
	private static final String DEFAULT_OLLAMA_MODEL = "gemma4-e4b-heretic-q4:latest";
	private static final String DEFAULT_VISION_MODEL = "";
	/**
	 * Matched case-insensitively by sanitizeVisionModel, both when a config is sanitized and each
	 * time visionModelValue is read.
	 */
	private static final String LEGACY_BAD_VISION_MODEL = "gemma4:e4b";

	/**
	 * Builds a fresh record on every call, and sanitize and the accessors call it for their
	 * fallbacks, so nothing here is cached. The preset is UNSET, so characterSetupComplete is
	 * false for a brand-new config, and memory summaries default to every 180 seconds with 4 to 12
	 * events.
	 */
	public static CoreCompaionConfig defaults() {
		return new CoreCompaionConfig(
				"http://localhost:11434",
				DEFAULT_OLLAMA_MODEL,
				"Companion",
				CharacterPreset.UNSET.configValue,
				45,
				600,
				true,
				6,
				ThinkingLevel.MEDIUM.configValue,
				"A casual, observant Minecraft companion who is loyal, lightly teasing, has boundaries, and reacts to the actual scene instead of sounding like an assistant.",
				0.8D,
				120,
				true,
				true,
				true,
				true,
				true,
				100,
				100,
				100,
				100,
				false,
				60,
				false,
				false,
				"http://localhost:8080/inference",
				SpeechToTextMode.WHISPER_CPP.configValue,
				"",
				"",
				"en",
				5,
				45,
				"",
				0,
				false,
				DEFAULT_VISION_MODEL,
				8,
				true,
				180,
				4,
				12,
				true,
				true,
				true,
				false,
				false,
				true,
				false
		);
	}

	public static CoreCompaionConfig load() {
		Path path = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
		// Migration runs before the existence check, so a legacy file copied into place here is
		// then read by the parse below.
		migrateLegacyFile(path, LEGACY_CONFIG_FILE, "config");
		// With no file at all, defaults are written out and returned; this branch skips the FEMALE
		// upgrade below, so a new config keeps the UNSET preset.
		if (Files.notExists(path)) {
			CoreCompaionConfig config = defaults();
			config.save(path);
			return config;
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			// Parsed to a JsonObject first so the raw keys can be checked below; after sanitize, a
			// missing characterPreset and an unknown one both read as UNSET. An empty file parses
			// to null, and sanitize turns that into defaults.
			JsonObject rawJson = GSON.fromJson(reader, JsonObject.class);
			CoreCompaionConfig loaded = GSON.fromJson(rawJson, CoreCompaionConfig.class);
			CoreCompaionConfig sanitized = sanitize(loaded);
			// Configs written before presets existed get the female preset instead of the setup prompt
			if (rawJson != null && !rawJson.has("characterPreset") && !sanitized.characterSetupComplete()) {
				// withCharacterPreset keeps the stored name and personality. A file whose
				// characterPreset key is present but unset or unknown is not upgraded and stays
				// UNSET.
				sanitized = sanitized.withCharacterPreset(CharacterPreset.FEMALE);
			}
			// Writing the sanitized record back replaces blank or out-of-range values in the file
			// with their defaults and adds any keys the file lacked.
			sanitized.save(path);
			return sanitized;
		} catch (Exception error) {
			CoreCompaionMod.LOGGER.warn("Could not load {}. Using defaults.", path, error);
			return defaults();
		}
	}

	/**
	 * Rebuilds the config field by field, taking each value from the input when it passes its
	 * check and from defaults() otherwise. Out-of-range numbers are replaced by the default rather
	 * than pinned to the nearest bound, so a temperature of 3.5 becomes 0.8, not 2.0.
	 */
	public static CoreCompaionConfig sanitize(CoreCompaionConfig config) {
		CoreCompaionConfig defaults = defaults();
		if (config == null) {
			return defaults;
		}
		// A null or unrecognised level string resolves to MEDIUM.
		ThinkingLevel thinkingLevel = ThinkingLevel.fromConfig(config.thinkingLevel);
		// Min events is resolved first so max can be raised to meet it. For example, min 10 with
		// max 4 gives 10 and 10, while min 10 with max 40 gives 10 and 12, because 40 is out of
		// range and falls back to 12.
		int memorySummaryMinEvents = clampNullable(config.memorySummaryMinEvents, MIN_MEMORY_SUMMARY_EVENTS, MAX_MEMORY_SUMMARY_EVENTS, defaults.memorySummaryMinEvents);
		int memorySummaryMaxEvents = Math.max(memorySummaryMinEvents, clampNullable(config.memorySummaryMaxEvents, MIN_MEMORY_SUMMARY_EVENTS, MAX_MEMORY_SUMMARY_EVENTS, defaults.memorySummaryMaxEvents));
		return new CoreCompaionConfig(
				nonBlank(config.ollamaUrl, defaults.ollamaUrl),
				nonBlank(config.model, defaults.model),
				nonBlank(config.companionName, defaults.companionName),
				CharacterPreset.fromConfig(config.characterPreset).configValue,
				positive(config.timeoutSeconds, defaults.timeoutSeconds),
				positive(config.maxResponseCharacters, defaults.maxResponseCharacters),
				config.respondToNormalChat == null ? defaults.respondToNormalChat : config.respondToNormalChat,
				clamp(config.chatLength, MIN_CHAT_LENGTH, MAX_CHAT_LENGTH, defaults.chatLength),
				thinkingLevel.configValue,
				nonBlank(config.personality, defaults.personality),
				clamp(config.temperature, MIN_TEMPERATURE, MAX_TEMPERATURE, defaults.temperature),
				clampNullable(config.tokenLength, MIN_TOKEN_LENGTH, MAX_TOKEN_LENGTH, defaults.tokenLength),
				config.companionAiActions == null ? defaults.companionAiActions : config.companionAiActions,
				config.passiveReactions == null ? defaults.passiveReactions : config.passiveReactions,
				config.kissing == null ? defaults.kissing : config.kissing,
				config.handHolding == null ? defaults.handHolding : config.handHolding,
				config.companionBodyShape == null ? defaults.companionBodyShape : config.companionBodyShape,
				clampNullable(config.bodyShapeSize, MIN_BODY_SHAPE_SIZE, MAX_BODY_SHAPE_SIZE, defaults.bodyShapeSize),
				clampNullable(config.bodyShapeSeparation, MIN_BODY_SHAPE_SEPARATION, MAX_BODY_SHAPE_SEPARATION, defaults.bodyShapeSeparation),
				clampNullable(config.bodyShapeHeight, MIN_BODY_SHAPE_HEIGHT, MAX_BODY_SHAPE_HEIGHT, defaults.bodyShapeHeight),
				clampNullable(config.bodyShapeMotion, MIN_BODY_SHAPE_MOTION, MAX_BODY_SHAPE_MOTION, defaults.bodyShapeMotion),
				config.catFeatures == null ? defaults.catFeatures : config.catFeatures,
				clampNullable(config.affectionIntensity, MIN_AFFECTION_INTENSITY, MAX_AFFECTION_INTENSITY, defaults.affectionIntensity),
				config.voiceInput == null ? defaults.voiceInput : config.voiceInput,
				config.textToSpeech == null ? defaults.textToSpeech : config.textToSpeech,
				nonBlank(config.speechToTextUrl, defaults.speechToTextUrl),
				SpeechToTextMode.fromConfig(config.speechToTextMode).configValue,
				config.whisperExecutablePath == null ? defaults.whisperExecutablePath : config.whisperExecutablePath.trim(),
				config.whisperModelPath == null ? defaults.whisperModelPath : config.whisperModelPath.trim(),
				nonBlank(config.whisperLanguage, defaults.whisperLanguage),
				clampNullable(config.voiceCaptureSeconds, MIN_VOICE_CAPTURE_SECONDS, MAX_VOICE_CAPTURE_SECONDS, defaults.voiceCaptureSeconds),
				clampNullable(config.speechToTextTimeoutSeconds, MIN_STT_TIMEOUT_SECONDS, MAX_STT_TIMEOUT_SECONDS, defaults.speechToTextTimeoutSeconds),
				config.textToSpeechVoice == null ? defaults.textToSpeechVoice : config.textToSpeechVoice.trim(),
				clampNullable(config.textToSpeechRate, MIN_TTS_RATE, MAX_TTS_RATE, defaults.textToSpeechRate),
				config.vision == null ? defaults.vision : config.vision,
				sanitizeVisionModel(config.visionModel, defaults.visionModel),
				clampNullable(config.visionUpdateSeconds, MIN_VISION_UPDATE_SECONDS, MAX_VISION_UPDATE_SECONDS, defaults.visionUpdateSeconds),
				config.memorySummaries == null ? defaults.memorySummaries : config.memorySummaries,
				clampNullable(config.memorySummaryIntervalSeconds, MIN_MEMORY_SUMMARY_INTERVAL_SECONDS, MAX_MEMORY_SUMMARY_INTERVAL_SECONDS, defaults.memorySummaryIntervalSeconds),
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				config.autoSpawn == null ? defaults.autoSpawn : config.autoSpawn,
				config.baritoneAllowBreak == null ? defaults.baritoneAllowBreak : config.baritoneAllowBreak,
				config.baritoneAllowPlace == null ? defaults.baritoneAllowPlace : config.baritoneAllowPlace,
				config.promptDebugDumps == null ? defaults.promptDebugDumps : config.promptDebugDumps,
				config.baritonePathDebug == null ? defaults.baritonePathDebug : config.baritonePathDebug,
				config.companionStatusHud == null ? defaults.companionStatusHud : config.companionStatusHud,
				config.companionCreativeMode == null ? defaults.companionCreativeMode : config.companionCreativeMode
		);
	}

	/**
	 * A null flag counts as off here and in the other Boolean.TRUE.equals accessors, while the
	 * accessors built on !Boolean.FALSE.equals treat null as on.
	 */
	public boolean normalChatEnabled() {
		return Boolean.TRUE.equals(respondToNormalChat);
	}

	/**
	 * Re-parses the stored string on each call; an unknown string reads as UNSET.
	 */
	public CharacterPreset characterPresetValue() {
		return CharacterPreset.fromConfig(characterPreset);
	}

	/**
	 * Setup counts as complete for any preset other than UNSET.
	 */
	public boolean characterSetupComplete() {
		return characterPresetValue().configured();
	}

	/**
	 * Returns an empty string whenever setup is incomplete, regardless of what the preset table
	 * holds.
	 */
	public String companionSkinFileName() {
		CharacterPreset preset = characterPresetValue();
		return preset.configured() ? preset.skinFileName : "";
	}

	public boolean companionAiActionsEnabled() {
		return Boolean.TRUE.equals(companionAiActions);
	}

	public boolean passiveReactionsEnabled() {
		return Boolean.TRUE.equals(passiveReactions);
	}

	public boolean kissingEnabled() {
		return Boolean.TRUE.equals(kissing);
	}

	public boolean handHoldingEnabled() {
		return Boolean.TRUE.equals(handHolding);
	}

	public boolean companionBodyShapeEnabled() {
		return Boolean.TRUE.equals(companionBodyShape);
	}

	/**
	 * The numeric Value getters fall back to a fresh defaults() when the boxed field is null, but
	 * they do not range-check, so the stored number is returned as is.
	 */
	public int bodyShapeSizeValue() {
		return bodyShapeSize == null ? defaults().bodyShapeSize : bodyShapeSize;
	}

	public int bodyShapeSeparationValue() {
		return bodyShapeSeparation == null ? defaults().bodyShapeSeparation : bodyShapeSeparation;
	}

	public int bodyShapeHeightValue() {
		return bodyShapeHeight == null ? defaults().bodyShapeHeight : bodyShapeHeight;
	}

	public int bodyShapeMotionValue() {
		return bodyShapeMotion == null ? defaults().bodyShapeMotion : bodyShapeMotion;
	}

	public boolean catFeaturesEnabled() {
		return Boolean.TRUE.equals(catFeatures);
	}

	public int affectionIntensityValue() {
		return affectionIntensity == null ? defaults().affectionIntensity : affectionIntensity;
	}

	public boolean voiceInputEnabled() {
		return Boolean.TRUE.equals(voiceInput);
	}

	public boolean textToSpeechEnabled() {
		return Boolean.TRUE.equals(textToSpeech);
	}

	public int voiceCaptureSecondsValue() {
		return voiceCaptureSeconds == null ? defaults().voiceCaptureSeconds : voiceCaptureSeconds;
	}

	public int speechToTextTimeoutSecondsValue() {
		return speechToTextTimeoutSeconds == null ? defaults().speechToTextTimeoutSeconds : speechToTextTimeoutSeconds;
	}

	/**
	 * A blank or null URL falls back to the default, and a set URL is returned trimmed.
	 */
	public String speechToTextUrlValue() {
		return nonBlank(speechToTextUrl, defaults().speechToTextUrl);
	}

	public SpeechToTextMode speechToTextModeValue() {
		return SpeechToTextMode.fromConfig(speechToTextMode);
	}

	/**
	 * Whisper paths and the speech voice are only trimmed; they may stay empty, and null reads as
	 * an empty string.
	 */
	public String whisperExecutablePathValue() {
		return whisperExecutablePath == null ? "" : whisperExecutablePath.trim();
	}

	public String whisperModelPathValue() {
		return whisperModelPath == null ? "" : whisperModelPath.trim();
	}

	public String whisperLanguageValue() {
		return nonBlank(whisperLanguage, defaults().whisperLanguage);
	}

	public String textToSpeechVoiceValue() {
		return textToSpeechVoice == null ? "" : textToSpeechVoice.trim();
	}

	public int textToSpeechRateValue() {
		return textToSpeechRate == null ? defaults().textToSpeechRate : textToSpeechRate;
	}

	public boolean visionEnabled() {
		return Boolean.TRUE.equals(vision);
	}

	/**
	 * Applies the same legacy-name substitution as sanitize, so even a record built directly never
	 * reports that vision model name.
	 */
	public String visionModelValue() {
		return sanitizeVisionModel(visionModel, defaults().visionModel);
	}

	public int visionUpdateSecondsValue() {
		return visionUpdateSeconds == null ? defaults().visionUpdateSeconds : visionUpdateSeconds;
	}

	/**
	 * Memory summaries count as enabled when the flag is null, matching the default of true.
	 */
	public boolean memorySummariesEnabled() {
		return !Boolean.FALSE.equals(memorySummaries);
	}

	public int memorySummaryIntervalSecondsValue() {
		return memorySummaryIntervalSeconds == null ? defaults().memorySummaryIntervalSeconds : memorySummaryIntervalSeconds;
	}

	/**
	 * Repeats the range rule from sanitize so the value is in range even on an instance that was
	 * never sanitized.
	 */
	public int memorySummaryMinEventsValue() {
		return clampNullable(memorySummaryMinEvents, MIN_MEMORY_SUMMARY_EVENTS, MAX_MEMORY_SUMMARY_EVENTS, defaults().memorySummaryMinEvents);
	}

	/**
	 * Keeps the same ordering as sanitize, so max is never below min: a stored min of 8 and max of
	 * 5 reads as 8.
	 */
	public int memorySummaryMaxEventsValue() {
		int minEvents = memorySummaryMinEventsValue();
		int maxEvents = clampNullable(memorySummaryMaxEvents, MIN_MEMORY_SUMMARY_EVENTS, MAX_MEMORY_SUMMARY_EVENTS, defaults().memorySummaryMaxEvents);
		return Math.max(minEvents, maxEvents);
	}

	/**
	 * Auto spawn, both Baritone permissions and the status HUD are on unless they are explicitly
	 * false.
	 */
	public boolean autoSpawnEnabled() {
		return !Boolean.FALSE.equals(autoSpawn);
	}

	public boolean baritoneBlockBreakingEnabled() {
		return !Boolean.FALSE.equals(baritoneAllowBreak);
	}

	public boolean baritoneBlockPlacementEnabled() {
		return !Boolean.FALSE.equals(baritoneAllowPlace);
	}

	public boolean promptDebugDumpsEnabled() {
		return Boolean.TRUE.equals(promptDebugDumps);
	}

	public boolean baritonePathDebugEnabled() {
		return Boolean.TRUE.equals(baritonePathDebug);
	}

	public boolean companionStatusHudEnabled() {
		return !Boolean.FALSE.equals(companionStatusHud);
	}

	public boolean companionCreativeModeEnabled() {
		return Boolean.TRUE.equals(companionCreativeMode);
	}

	/**
	 * The path overlay has no setting of its own and follows the path-debug flag.
	 */
	public boolean baritonePathOverlayEnabled() {
		return baritonePathDebugEnabled();
	}

	public ThinkingLevel thinkingLevelValue() {
		return ThinkingLevel.fromConfig(thinkingLevel);
	}

	public boolean supportsThinkingLevel() {
		return modelSupportsThinkingLevel(model);
	}

	/**
	 * Returns the level string, such as "high", when the model supports thinking levels and null
	 * otherwise; with the default model the result is null.
	 */
	public Object ollamaThinkValue() {
		if (!supportsThinkingLevel()) {
			return null;
		}
		return thinkingLevelValue().configValue;
	}

	/**
	 * Each shorter overload fills the arguments it lacks from this config's current resolved
	 * values and delegates to the next longer one, ending in the longest overload, which builds
	 * and sanitizes the new record. This first step keeps the current model.
	 */
	public CoreCompaionConfig withInGameOptions(String companionName, String personality, int chatLength, ThinkingLevel thinkingLevel, double temperature, int tokenLength) {
		return withInGameOptions(model, companionName, personality, chatLength, thinkingLevel, temperature, tokenLength);
	}

	public CoreCompaionConfig withInGameOptions(String model, String companionName, String personality, int chatLength, ThinkingLevel thinkingLevel, double temperature, int tokenLength) {
		// Keeps the current chat, action, reaction, affection and body-shape toggles.
		return withInGameOptions(
				model, companionName, personality, chatLength, thinkingLevel, temperature, tokenLength,
				normalChatEnabled(), companionAiActionsEnabled(), passiveReactionsEnabled(), kissingEnabled(),
				handHoldingEnabled(), companionBodyShapeEnabled(), catFeaturesEnabled(), affectionIntensityValue()
		);
	}

	public CoreCompaionConfig withInGameOptions(
			String model,
			String companionName,
			String personality,
			int chatLength,
			ThinkingLevel thinkingLevel,
			double temperature,
			int tokenLength,
			boolean normalChat,
			boolean companionActions,
			boolean passiveReactions,
			boolean kissing,
			boolean handHolding,
			boolean companionBodyShape,
			boolean catFeatures,
			int affectionIntensity
	) {
		// Keeps the current body-shape sizes, voice, speech-to-text and vision settings.
		return withInGameOptions(
				model, companionName, personality, chatLength, thinkingLevel, temperature, tokenLength,
				normalChat, companionActions, passiveReactions, kissing, handHolding, companionBodyShape,
				bodyShapeSizeValue(), bodyShapeSeparationValue(), bodyShapeHeightValue(), bodyShapeMotionValue(),
				catFeatures, affectionIntensity, voiceInputEnabled(), textToSpeechEnabled(), speechToTextUrlValue(),
				speechToTextModeValue(), whisperExecutablePathValue(), whisperModelPathValue(), whisperLanguageValue(),
				voiceCaptureSecondsValue(), speechToTextTimeoutSecondsValue(), textToSpeechVoiceValue(), textToSpeechRateValue(),
				visionEnabled(), visionModelValue(), visionUpdateSecondsValue()
		);
	}

	public CoreCompaionConfig withInGameOptions(
			String model,
			String companionName,
			String personality,
			int chatLength,
			ThinkingLevel thinkingLevel,
			double temperature,
			int tokenLength,
			boolean normalChat,
			boolean companionActions,
			boolean passiveReactions,
			boolean kissing,
			boolean handHolding,
			boolean companionBodyShape,
			int bodyShapeSize,
			int bodyShapeSeparation,
			int bodyShapeHeight,
			int bodyShapeMotion,
			boolean catFeatures,
			int affectionIntensity,
			boolean voiceInput,
			boolean textToSpeech,
			String speechToTextUrl,
			SpeechToTextMode speechToTextMode,
			String whisperExecutablePath,
			String whisperModelPath,
			String whisperLanguage,
			int voiceCaptureSeconds,
			int speechToTextTimeoutSeconds,
			String textToSpeechVoice,
			int textToSpeechRate,
			boolean vision,
			String visionModel,
			int visionUpdateSeconds
	) {
		// A null thinking level keeps the current one instead of resetting it.
		ThinkingLevel level = thinkingLevel == null ? thinkingLevelValue() : thinkingLevel;
		// The URL and timeouts are copied as stored, while memory, spawn, Baritone, debug, HUD and
		// creative settings go through their accessors, so null flags are written as their
		// effective booleans. sanitize then replaces out-of-range inputs with defaults rather than
		// current values: a tokenLength of 8 becomes 120.
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				companionName,
				characterPresetValue().configValue,
				timeoutSeconds,
				maxResponseCharacters,
				normalChat,
				chatLength,
				level.configValue,
				personality,
				temperature,
				tokenLength,
				companionActions,
				passiveReactions,
				kissing,
				handHolding,
				companionBodyShape,
				bodyShapeSize,
				bodyShapeSeparation,
				bodyShapeHeight,
				bodyShapeMotion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode == null ? speechToTextModeValue().configValue : speechToTextMode.configValue,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummariesEnabled(),
				memorySummaryIntervalSecondsValue(),
				memorySummaryMinEventsValue(),
				memorySummaryMaxEventsValue(),
				autoSpawnEnabled(),
				baritoneBlockBreakingEnabled(),
				baritoneBlockPlacementEnabled(),
				promptDebugDumpsEnabled(),
				baritonePathDebugEnabled(),
				companionStatusHudEnabled(),
				companionCreativeModeEnabled()
		));
	}

	/**
	 * Changes only the preset, turning null or UNSET into FEMALE so the result always counts as
	 * set up. Name, personality and body shape are kept, and the other fields pass through raw for
	 * sanitize to fill any nulls.
	 */
	public CoreCompaionConfig withCharacterPreset(CharacterPreset preset) {
		CharacterPreset resolved = preset == null || !preset.configured() ? CharacterPreset.FEMALE : preset;
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				companionName,
				resolved.configValue,
				timeoutSeconds,
				maxResponseCharacters,
				respondToNormalChat,
				chatLength,
				thinkingLevel,
				personality,
				temperature,
				tokenLength,
				companionAiActions,
				passiveReactions,
				kissing,
				handHolding,
				companionBodyShape,
				bodyShapeSize,
				bodyShapeSeparation,
				bodyShapeHeight,
				bodyShapeMotion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummaries,
				memorySummaryIntervalSeconds,
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				autoSpawn,
				baritoneAllowBreak,
				baritoneAllowPlace,
				promptDebugDumps,
				baritonePathDebug,
				companionStatusHud,
				companionCreativeMode
		));
	}

	/**
	 * Like withCharacterPreset, but also replaces the name, personality and body-shape toggle with
	 * the preset's own. MALE gives "Kai" with body shape off, and FEMALE gives "Nova" with it on.
	 */
	public CoreCompaionConfig withCharacterPresetDefaults(CharacterPreset preset) {
		CharacterPreset resolved = preset == null || !preset.configured() ? CharacterPreset.FEMALE : preset;
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				resolved.defaultName,
				resolved.configValue,
				timeoutSeconds,
				maxResponseCharacters,
				respondToNormalChat,
				chatLength,
				thinkingLevel,
				resolved.defaultPersonality,
				temperature,
				tokenLength,
				companionAiActions,
				passiveReactions,
				kissing,
				handHolding,
				resolved.defaultBodyShape,
				bodyShapeSize,
				bodyShapeSeparation,
				bodyShapeHeight,
				bodyShapeMotion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummaries,
				memorySummaryIntervalSeconds,
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				autoSpawn,
				baritoneAllowBreak,
				baritoneAllowPlace,
				promptDebugDumps,
				baritonePathDebug,
				companionStatusHud,
				companionCreativeMode
		));
	}

	/**
	 * Out-of-range values fall back to the defaults, not to the current values: a size of 200
	 * becomes 100. A motion of 0 is kept because the motion range starts at 0.
	 */
	public CoreCompaionConfig withBodyShapeOptions(int size, int separation, int height, int motion) {
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				companionName,
				characterPresetValue().configValue,
				timeoutSeconds,
				maxResponseCharacters,
				respondToNormalChat,
				chatLength,
				thinkingLevel,
				personality,
				temperature,
				tokenLength,
				companionAiActions,
				passiveReactions,
				kissing,
				handHolding,
				companionBodyShape,
				size,
				separation,
				height,
				motion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummaries,
				memorySummaryIntervalSeconds,
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				autoSpawn,
				baritoneAllowBreak,
				baritoneAllowPlace,
				promptDebugDumps,
				baritonePathDebug,
				companionStatusHud,
				companionCreativeMode
		));
	}

	/**
	 * Copies every field and swaps in only the prompt debug flag. The preset string is normalised
	 * through characterPresetValue on the way, as in the other single-field setters.
	 */
	public CoreCompaionConfig withPromptDebugDumps(boolean enabled) {
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				companionName,
				characterPresetValue().configValue,
				timeoutSeconds,
				maxResponseCharacters,
				respondToNormalChat,
				chatLength,
				thinkingLevel,
				personality,
				temperature,
				tokenLength,
				companionAiActions,
				passiveReactions,
				kissing,
				handHolding,
				companionBodyShape,
				bodyShapeSize,
				bodyShapeSeparation,
				bodyShapeHeight,
				bodyShapeMotion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummaries,
				memorySummaryIntervalSeconds,
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				autoSpawn,
				baritoneAllowBreak,
				baritoneAllowPlace,
				enabled,
				baritonePathDebug,
				companionStatusHud,
				companionCreativeMode
		));
	}

	/**
	 * Keeps the current path-debug flag and changes only the break and place permissions.
	 */
	public CoreCompaionConfig withBaritoneNavigationOptions(boolean allowBreak, boolean allowPlace) {
		return withBaritoneNavigationOptions(allowBreak, allowPlace, baritonePathDebugEnabled());
	}

	public CoreCompaionConfig withBaritoneNavigationOptions(boolean allowBreak, boolean allowPlace, boolean pathDebug) {
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				companionName,
				characterPresetValue().configValue,
				timeoutSeconds,
				maxResponseCharacters,
				respondToNormalChat,
				chatLength,
				thinkingLevel,
				personality,
				temperature,
				tokenLength,
				companionAiActions,
				passiveReactions,
				kissing,
				handHolding,
				companionBodyShape,
				bodyShapeSize,
				bodyShapeSeparation,
				bodyShapeHeight,
				bodyShapeMotion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummaries,
				memorySummaryIntervalSeconds,
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				autoSpawn,
				allowBreak,
				allowPlace,
				promptDebugDumps,
				pathDebug,
				companionStatusHud,
				companionCreativeMode
		));
	}

	/**
	 * Copies every field and swaps in only the status HUD flag.
	 */
	public CoreCompaionConfig withCompanionStatusHud(boolean enabled) {
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				companionName,
				characterPresetValue().configValue,
				timeoutSeconds,
				maxResponseCharacters,
				respondToNormalChat,
				chatLength,
				thinkingLevel,
				personality,
				temperature,
				tokenLength,
				companionAiActions,
				passiveReactions,
				kissing,
				handHolding,
				companionBodyShape,
				bodyShapeSize,
				bodyShapeSeparation,
				bodyShapeHeight,
				bodyShapeMotion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummaries,
				memorySummaryIntervalSeconds,
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				autoSpawn,
				baritoneAllowBreak,
				baritoneAllowPlace,
				promptDebugDumps,
				baritonePathDebug,
				enabled,
				companionCreativeMode
		));
	}

	/**
	 * Copies every field and swaps in only the creative-mode flag.
	 */
	public CoreCompaionConfig withCompanionCreativeMode(boolean enabled) {
		return sanitize(new CoreCompaionConfig(
				ollamaUrl,
				model,
				companionName,
				characterPresetValue().configValue,
				timeoutSeconds,
				maxResponseCharacters,
				respondToNormalChat,
				chatLength,
				thinkingLevel,
				personality,
				temperature,
				tokenLength,
				companionAiActions,
				passiveReactions,
				kissing,
				handHolding,
				companionBodyShape,
				bodyShapeSize,
				bodyShapeSeparation,
				bodyShapeHeight,
				bodyShapeMotion,
				catFeatures,
				affectionIntensity,
				voiceInput,
				textToSpeech,
				speechToTextUrl,
				speechToTextMode,
				whisperExecutablePath,
				whisperModelPath,
				whisperLanguage,
				voiceCaptureSeconds,
				speechToTextTimeoutSeconds,
				textToSpeechVoice,
				textToSpeechRate,
				vision,
				visionModel,
				visionUpdateSeconds,
				memorySummaries,
				memorySummaryIntervalSeconds,
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				autoSpawn,
				baritoneAllowBreak,
				baritoneAllowPlace,
				promptDebugDumps,
				baritonePathDebug,
				companionStatusHud,
				enabled
		));
	}

	/**
	 * Writes to the standard config path. Failures are only logged, so callers get no signal that
	 * the write did not happen.
	 */
	public void save() {
		save(configPath());
	}

	private void save(Path path) {
		try {
			// Parent directories are created first so a missing config directory does not fail the
			// write.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException error) {
			CoreCompaionMod.LOGGER.warn("Could not save config {}.", path, error);
		}
	}

	/**
	 * Resolves the same path that load builds inline.
	 */
	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
	}

	// Copies the legacy file over a missing or default current config; a customized current config is kept.
	private static void migrateLegacyFile(Path target, String legacyFileName, String label) {
		Path legacyPath = FabricLoader.getInstance().getConfigDir().resolve(legacyFileName);
		if (Files.notExists(legacyPath)) {
			return;
		}
		// A missing current file receives the raw legacy bytes, unsanitized; load sanitizes them
		// right after this returns.
		if (Files.notExists(target)) {
			try {
				Files.createDirectories(target.getParent());
				Files.copy(legacyPath, target);
				CoreCompaionMod.LOGGER.info("Migrated legacy CoreCompanion {} from {} to {}.", label, legacyPath, target);
			} catch (IOException error) {
				CoreCompaionMod.LOGGER.warn("Could not migrate legacy CoreCompanion {} from {} to {}.", label, legacyPath, target, error);
			}
			return;
		}
		// Both files are parsed and sanitized. A current file that fails to parse counts as
		// default, but an unreadable legacy file stops the migration here.
		CoreCompaionConfig current = readConfigForMigration(target, "current");
		CoreCompaionConfig legacy = readConfigForMigration(legacyPath, "legacy");
		if (legacy == null) {
			return;
		}
		boolean currentIsDefault = current == null || isDefaultConfig(current);
		boolean legacyIsDefault = isDefaultConfig(legacy);
		if (currentIsDefault && !legacyIsDefault) {
			// The legacy file stays in place, so this comparison runs again on every load. It is
			// copied raw, as above, so that load gives a file from before presets the female preset.
			try {
				Files.copy(legacyPath, target, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException error) {
				CoreCompaionMod.LOGGER.warn("Could not migrate legacy CoreCompanion {} from {} to {}.", label, legacyPath, target, error);
				return;
			}
			CoreCompaionMod.LOGGER.info("Replaced default CoreCompanion {} at {} with legacy {} from {}.", label, target, label, legacyPath);
		} else if (!legacyIsDefault) {
			CoreCompaionMod.LOGGER.warn("Legacy CoreCompanion {} exists at {}, but current {} at {} is non-default. Preserving current config; merge manually if needed.", label, legacyPath, label, target);
		}
	}

	/**
	 * Returns null on any read or parse failure. An empty file parses to null and sanitizes to
	 * defaults, so it counts as a default config.
	 */
	private static CoreCompaionConfig readConfigForMigration(Path path, String label) {
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonObject rawJson = GSON.fromJson(reader, JsonObject.class);
			return sanitize(GSON.fromJson(rawJson, CoreCompaionConfig.class));
		} catch (Exception error) {
			CoreCompaionMod.LOGGER.warn("Could not parse {} CoreCompanion config migration file {}.", label, path, error);
			return null;
		}
	}

	/**
	 * Sanitizing first means a config that differs only by surrounding whitespace or by
	 * out-of-range numbers still equals defaults. Record equality compares every component, so one
	 * customised field makes the config non-default.
	 */
	private static boolean isDefaultConfig(CoreCompaionConfig config) {
		return sanitize(config).equals(defaults());
	}

	/**
	 * Blank and null both take the fallback, and any other value is returned trimmed, so " Nova "
	 * becomes "Nova".
	 */
	private static String nonBlank(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value.trim();
	}

	// An older default vision model is replaced by the fallback
	private static String sanitizeVisionModel(String value, String fallback) {
		String model = nonBlank(value, fallback);
		// Because the match ignores case, other capitalisations of the name are replaced too.
		if (LEGACY_BAD_VISION_MODEL.equalsIgnoreCase(model)) {
			return fallback == null ? "" : fallback.trim();
		}
		return model;
	}

	/**
	 * Zero and negative values take the fallback, so a timeout of 0 becomes 45.
	 */
	private static int positive(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	/**
	 * Out-of-range values take the fallback rather than the nearest bound: a chat length of 300
	 * becomes 6, while -1 and 0 pass.
	 */
	private static int clamp(int value, int min, int max, int fallback) {
		return value < min || value > max ? fallback : value;
	}

	/**
	 * Same rule as the int clamp, with null also taking the fallback.
	 */
	private static int clampNullable(Integer value, int min, int max, int fallback) {
		return value == null || value < min || value > max ? fallback : value;
	}

	/**
	 * Also rejects NaN and infinities; NaN compares false against both bounds, so the range checks
	 * alone would let it through.
	 */
	private static double clamp(Double value, double min, double max, double fallback) {
		return value == null || !Double.isFinite(value) || value < min || value > max ? fallback : value;
	}

	/**
	 * Lower-cases the name before matching, so "gpt-oss:20b", "library/gpt-oss" and "tag:GPT-OSS"
	 * all match, while a name with gpt-oss elsewhere and no leading slash or colon does not.
	 */
	public static boolean modelSupportsThinkingLevel(String model) {
		if (model == null) {
			return false;
		}
		String normalized = model.toLowerCase(Locale.ROOT);
		return normalized.startsWith("gpt-oss")
				|| normalized.contains("/gpt-oss")
				|| normalized.contains(":gpt-oss");
	}

	/**
	 * The lowercase configValue is what gets stored in the file and returned by ollamaThinkValue;
	 * label holds a capitalised form.
	 */
	public enum ThinkingLevel {
		LOW("low", "Low"),
		MEDIUM("medium", "Medium"),
		HIGH("high", "High");

		private final String configValue;
		private final String label;

		ThinkingLevel(String configValue, String label) {
			this.configValue = configValue;
			this.label = label;
		}

		public String configValue() {
			return configValue;
		}

		public String label() {
			return label;
		}

		/**
		 * Accepts either the config value or the constant name, ignoring case, so "high", "High"
		 * and "HIGH" all give HIGH. Null or unknown text gives MEDIUM.
		 */
		public static ThinkingLevel fromConfig(String value) {
			if (value != null) {
				for (ThinkingLevel level : values()) {
					if (level.configValue.equalsIgnoreCase(value) || level.name().equalsIgnoreCase(value)) {
						return level;
					}
				}
			}
			return MEDIUM;
		}
	}

	/**
	 * UNSET carries empty strings and is the only constant for which configured() is false. Only
	 * FEMALE has its body-shape default turned on.
	 */
	public enum CharacterPreset {
		UNSET("unset", "Unset", "", "", "", false),
		FEMALE("female", "Female", "Nova", "A friendly female Minecraft companion named Nova who is casual, loyal, helpful, and playful.", "skinF.png", true),
		MALE("male", "Male", "Kai", "A friendly male Minecraft companion named Kai who is casual, loyal, helpful, and steady.", "skinM.png", false);

		private final String configValue;
		private final String label;
		private final String defaultName;
		private final String defaultPersonality;
		private final String skinFileName;
		private final boolean defaultBodyShape;

		CharacterPreset(String configValue, String label, String defaultName, String defaultPersonality, String skinFileName, boolean defaultBodyShape) {
			this.configValue = configValue;
			this.label = label;
			this.defaultName = defaultName;
			this.defaultPersonality = defaultPersonality;
			this.skinFileName = skinFileName;
			this.defaultBodyShape = defaultBodyShape;
		}

		public String configValue() {
			return configValue;
		}

		public String label() {
			return label;
		}

		public String defaultName() {
			return defaultName;
		}

		public String skinFileName() {
			return skinFileName;
		}

		public boolean configured() {
			return this != UNSET;
		}

		/**
		 * Accepts either the config value or the constant name, ignoring case. Null or unknown
		 * text gives UNSET, which marks setup as incomplete.
		 */
		public static CharacterPreset fromConfig(String value) {
			if (value != null) {
				for (CharacterPreset preset : values()) {
					if (preset.configValue.equalsIgnoreCase(value) || preset.name().equalsIgnoreCase(value)) {
						return preset;
					}
				}
			}
			return UNSET;
		}
	}

	/**
	 * The config value of WHISPER_CPP contains a dot and so differs from its constant name;
	 * fromConfig accepts both forms.
	 */
	public enum SpeechToTextMode {
		WHISPER_CPP("whisper.cpp", "Whisper.cpp"),
		SERVER("server", "Server URL");

		private final String configValue;
		private final String label;

		SpeechToTextMode(String configValue, String label) {
			this.configValue = configValue;
			this.label = label;
		}

		public String configValue() {
			return configValue;
		}

		public String label() {
			return label;
		}

		/**
		 * Null or unrecognised text falls back to WHISPER_CPP, the same mode defaults() stores.
		 */
		public static SpeechToTextMode fromConfig(String value) {
			if (value != null) {
				for (SpeechToTextMode mode : values()) {
					if (mode.configValue.equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) {
						return mode;
					}
				}
			}
			return WHISPER_CPP;
		}
	}
}
