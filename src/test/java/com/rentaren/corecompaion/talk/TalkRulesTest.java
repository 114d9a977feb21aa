/*
 * Unit tests that call the talk helpers directly and compare strings. ConversationMemory is used
 * only through static methods that keep chat per id between calls, so the memory test uses a fresh
 * random UUID and clears that id before its last step. The provider test gets an unused port by
 * binding a free loopback port and closing it again.
 */
package com.rentaren.corecompaion.talk;

import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.ollama.CompanionReplySanitizer;
import com.rentaren.corecompaion.ollama.ConversationMemory;
import com.rentaren.corecompaion.ollama.CoreCompaionResponder;
import com.rentaren.corecompaion.ollama.LlmProvider;
import com.rentaren.corecompaion.ollama.OllamaClient;
import com.rentaren.corecompaion.ollama.OllamaSetupNotice;
import com.rentaren.corecompaion.ollama.OpenAiClient;
import com.google.gson.Gson;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules talk rests on: the reply sanitiser, the chat history in the prompt, and how an unreachable provider fails. */
class TalkRulesTest {
	@Test
	void theSanitiserKeepsDirectivesForTheParserButShowsOnlyTheSpokenLine() {
		// The raw reply mixes several parts: a think block, a speaker prefix, an escaped \n inside
		// quotes, a [DONE] marker, a JSON action, and a directive line ending in CRLF.
		String raw = "<think>plan the reply</think>Nova: \"Hi there\\nfriend\" *smiles* [DONE] {\"action\":\"wave\"}\nCOMPANION_BARITONE: follow\r\n";
		String model = CompanionReplySanitizer.cleanModelReply(raw);
		assertFalse(model.contains("plan the reply") || model.contains("[DONE]"), model);
		// The model copy keeps what the action parser reads, which is the directive line and the
		// JSON object.
		assertTrue(model.contains("COMPANION_BARITONE: follow") && model.contains("{\"action\":\"wave\"}"), model);
		// The visible copy drops the prefix, the JSON and the directive, and turns the escaped
		// newline into one space. The quotes stay because *smiles* follows them.
		assertEquals("\"Hi there friend\" *smiles*", CompanionReplySanitizer.cleanVisibleReply(raw, "Nova"));
		// With channel tags, only the final channel's text survives, and the Assistant: prefix and
		// the quotes around the whole reply are removed.
		assertEquals("Sure, I can.", CompanionReplySanitizer.cleanVisibleReply("<|channel|>analysis<|message|>x<|channel|>final<|message|>Assistant: \"Sure, I can.\"", "Nova"));
		assertEquals("", CompanionReplySanitizer.cleanVisibleReply("  ", "Nova"));
	}

	@Test
	void theChatPromptListsTheKeptHistoryOldestFirstAfterTheDirectives() {
		UUID id = UUID.randomUUID();
		CoreCompaionConfig config = CoreCompaionConfig.defaults();
		assertFalse(ConversationMemory.hasRecentChat(id));
		assertTrue(prompt(id, config).contains("none yet; this is your first exchange with Alex this session."));
		// The last argument is how many exchanges are kept, so with 2 the third stored exchange
		// below pushes this one out. A bracketed line is listed with no speaker.
		ConversationMemory.remember(id, "[logged in after 2 days]", "Welcome back!", 2);
		ConversationMemory.remember(id, "hi\nthere", "Hey.", 2);
		// A blank reply is not listed and does not count toward the limit, since the next check
		// still shows both earlier exchanges.
		ConversationMemory.remember(id, "ignored", " ", 2);
		assertTrue(prompt(id, config).contains("Recent chat (oldest first):\n[logged in after 2 days]\nNova: Welcome back!\nAlex: hi there\nNova: Hey.\n\nCurrent player line:\nAlex: what now?\nNova:"));
		ConversationMemory.remember(id, "third", "Third.", 2);
		String prompt = prompt(id, config);
		assertFalse(prompt.contains("Welcome back!"), prompt);
		// The directive instructions come before the history in the prompt.
		assertTrue(prompt.indexOf("COMPANION_BARITONE:") < prompt.indexOf("Alex: third"), prompt);
		ConversationMemory.clear(id);
		// A limit of 0 still marks the chat as recent but lists no history.
		ConversationMemory.remember(id, "hi", "Hey.", 0);
		assertTrue(ConversationMemory.hasRecentChat(id) && prompt(id, config).contains("none yet"));
	}

	private static String prompt(UUID id, CoreCompaionConfig config) {
		return ConversationMemory.buildPrompt(id, "Alex", "Nova", config, "what now?", "", "", "", "", "", "");
	}

	@Test
	void bothProvidersReportAClosedLoopbackPortAsUnreachableForTheSetUpChecklist() throws Exception {
		int closed;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + closed;
		// Only ollamaUrl is set in the JSON, with a trailing slash, and the parsed config passes
		// through sanitize before use.
		CoreCompaionConfig config = CoreCompaionConfig.sanitize(new Gson().fromJson("{\"ollamaUrl\":\"" + url + "/\"}", CoreCompaionConfig.class));
		for (LlmProvider provider : new LlmProvider[] {new OllamaClient(config), new OpenAiClient(config, url + "/v1", "key", "")}) {
			RuntimeException failure = assertThrows(RuntimeException.class, () -> provider.generate("hi"));
			assertTrue(OllamaSetupNotice.isUnreachable(failure), CoreCompaionResponder.readableFailure(failure));
			assertTrue(CoreCompaionResponder.readableFailure(failure).startsWith("could not reach"), CoreCompaionResponder.readableFailure(failure));
			provider.close();
		}
	}
}
