/*
 * Holds the settings and the model client in volatile statics and wires startup. onInitialize runs
 * reloadConfig before any registration, so registrations that read config() or llm() see loaded
 * values. config() and llm() fill themselves in on first use if they are read before startup.
 * applyConfig and reloadConfig both rebuild the client, so the client always follows the latest
 * settings.
 */
package com.rentaren.corecompaion;

import com.rentaren.corecompaion.command.CoreCompaionCommands;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.entity.ModEntities;
import com.rentaren.corecompaion.event.CoreCompaionServerEvents;
import com.rentaren.corecompaion.interaction.pack.InteractionPackLoader;
import com.rentaren.corecompaion.item.ModItems;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.ollama.LlmConfig;
import com.rentaren.corecompaion.ollama.LlmProvider;
import com.rentaren.corecompaion.ollama.OllamaClient;
import com.rentaren.corecompaion.ollama.OpenAiClient;
import net.fabricmc.api.ModInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point the Fabric loader calls on both sides: loads the settings, builds the model
 * provider they select, and registers the commands, events and interactions.
 */
public final class CoreCompaionMod implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger("core_compaion");

	private static volatile CoreCompaionConfig config;
	private static volatile LlmConfig llmConfig;
	private static volatile LlmProvider llm;

	@Override
	public void onInitialize() {
		reloadConfig();
		ModEntities.register();
		ModItems.register();
		CoreCompaionNetworking.register();
		InteractionPackLoader.reloadAll();
		CoreCompaionCommands.register();
		CoreCompaionServerEvents.register();
		LOGGER.info("Core Compaion initialized");
	}

	public static CoreCompaionConfig config() {
		if (config == null) {
			config = CoreCompaionConfig.load();
		}
		return config;
	}

	/** Swaps in a config the caller has saved, and rebuilds the provider built from it. */
	public static synchronized void applyConfig(CoreCompaionConfig next) {
		config = next;
		rebuildLlm();
	}

	public static synchronized void reloadConfig() {
		config = CoreCompaionConfig.load();
		llmConfig = LlmConfig.load();
		rebuildLlm();
	}

	/**
	 * Null until reloadConfig or rebuildLlm has run once.
	 */
	public static LlmConfig llmConfig() {
		return llmConfig;
	}

	public static LlmProvider llm() {
		if (llm == null) {
			rebuildLlm();
		}
		return llm;
	}

	private static synchronized void rebuildLlm() {
		// Loads the provider settings on demand when llm() is called before reloadConfig. Only
		// usesOpenAiLlm picks between the two clients, and both are built from config(), which
		// loads the main settings itself if they are still unset.
		LlmConfig providers = llmConfig != null ? llmConfig : (llmConfig = LlmConfig.load());
		llm = providers.usesOpenAiLlm()
			? new OpenAiClient(config(), providers.openAiBaseUrl(), providers.openAiApiKey(), providers.openAiModel())
			: new OllamaClient(config());
	}
}
