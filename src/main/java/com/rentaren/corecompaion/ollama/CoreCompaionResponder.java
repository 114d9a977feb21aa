/*
 * Turns one player chat line into either a fixed, pattern-driven reply or an asynchronous
 * language-model reply, and then carries out whatever that reply asks for. ask() picks a chat
 * companion and an action companion. It tries a fixed chain of deterministic handlers (planner
 * goal, location, village, look target, guide, hunger, eat, sleep) and stops at the first one that
 * claims the message. Otherwise it captures context strings, takes a per-player request slot,
 * generates and possibly repairs the reply on OLLAMA_EXECUTOR, and returns to the server thread
 * through server.execute to show text, update memory and run social, plan or action commands.
 * Login, relationship-shift and food-reaction lines reuse the same executor and reply-parsing
 * path. The static per-player maps hold the in-flight and cooldown state shared by these methods.
 */
package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionCatalog;
import com.rentaren.corecompaion.action.CompanionActionParser;
import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.InteractionRegistry;
import com.rentaren.corecompaion.interaction.RelationshipLevel;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.memory.VisionContextStore;
import com.rentaren.corecompaion.memory.WorldAwareness;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.planner.GoalPlanner;
import com.rentaren.corecompaion.planner.GoalRequest;
import com.rentaren.corecompaion.planner.GoalType;
import com.rentaren.corecompaion.reaction.PassiveReactionService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7045;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class CoreCompaionResponder {
    /**
     * Matches a single brace-delimited object with no nested braces whose "action" is one of the
     * lead aliases and whose "target" is player, owner or me. The two lookaheads let the keys
     * appear in either order, so {"target":"me","action":"use_lead"} matches while a lead action
     * aimed at "wolf" does not.
     */
    private static final Pattern GENERIC_PLAYER_LEAD_JSON = Pattern.compile(
            "(?is)\\{(?=[^{}]*\"action\"\\s*:\\s*\"(?:apply_lead|attach_lead|use_lead|clip_lead|put_lead|tie_lead|player_lead)\")"
                    + "(?=[^{}]*\"target\"\\s*:\\s*\"(?:player|owner|me)\")[^{}]*\\}");
    /**
     * Release counterpart of GENERIC_PLAYER_LEAD_JSON with the same shape.
     * fallbackSocialActionForModelReply tests it first, so a reply object naming a release alias
     * is never also read as an attach.
     */
    private static final Pattern GENERIC_RELEASE_PLAYER_LEAD_JSON = Pattern.compile(
            "(?is)\\{(?=[^{}]*\"action\"\\s*:\\s*\"(?:release_lead|remove_lead|detach_lead|unclip_lead|untie_lead|release_player_lead)\")"
                    + "(?=[^{}]*\"target\"\\s*:\\s*\"(?:player|owner|me)\")[^{}]*\\}");
    /**
     * Any "success": false or "accepted": false in the raw reply makes
     * fallbackSocialActionForModelReply return nothing. A model that reports a failed lead action
     * therefore does not get that action run anyway.
     */
    private static final Pattern GENERIC_FAILED_ACTION_JSON = Pattern.compile(
            "(?is)\"(?:success|accepted)\"\\s*:\\s*false");
    private static final Pattern EAT_REQUEST = Pattern.compile(
            "(?i)^\\s*(?:please\\s+)?(?:eat|consume|snack|feed\\s+yourself)\\b"
                    + "|\\b(?:please|go|start|try\\s+to|you\\s+(?:can|may|should|need\\s+to|gotta|have\\s+to))\\s+(?:eat|consume|snack)\\b"
                    + "|\\b(?:have|take|get)\\s+(?:some\\s+)?(?:food|a\\s+snack|something\\s+to\\s+eat)\\b"
                    + "|\\brecover\\s+(?:with|using)\\s+food\\b");
    /**
     * Negations and questions about eating. fallbackCompanionActionForPlayerMessage checks this
     * before EAT_REQUEST, so "don't eat that" or "can you eat bread" yields no eat command even
     * when another eat phrase is present.
     */
    private static final Pattern EAT_NON_REQUEST = Pattern.compile(
            "(?i)\\b(?:do\\s+not|don'?t|dont|stop|quit)\\s+(?:eat|eating)\\b"
                    + "|\\b(?:can|could|would|will|do|did|are)\\s+you\\s+(?:eat|eating)\\b"
                    + "|\\bwhat\\s+(?:can|do|will)\\s+you\\s+eat\\b");
    /**
     * Questions about the companion's hunger ("are you hungry", "u hungry", "your food"). They are
     * answered from the entity's hunger values instead of being sent to the model.
     */
    private static final Pattern HUNGER_STATE_QUESTION = Pattern.compile(
            "(?i)\\b(?:are|r)\\s+(?:you|u)\\s+hungry\\b"
                    + "|\\b(?:you|u)\\s+hungry\\b"
                    + "|\\bhow\\s+hungry\\s+(?:are|r)\\s+(?:you|u)\\b"
                    + "|\\b(?:your|ur)\\s+(?:hunger|food)\\b");
    /**
     * A village request needs both this topic word and a VILLAGE_LOCATION_CUE word somewhere in
     * the message. "where is the nearest village" passes, but "villagers are weird" has no cue and
     * goes on to later handlers.
     */
    private static final Pattern VILLAGE_LOCATION_TOPIC = Pattern.compile(
            "(?i)\\b(?:village|villages|villager|villagers)\\b");
    private static final Pattern VILLAGE_LOCATION_CUE = Pattern.compile(
            "(?i)\\b(?:where|nearest|nearby|around|find|locate|search|look(?:ing)?\\s+for|looking|need|head(?:ing)?|go(?:ing)?|take|lead)\\b");
    /**
     * Phrases asking to be taken somewhere. The destination itself comes from
     * guideLocationTargetName, so "take me" with no usable place falls through to the model.
     */
    private static final Pattern GUIDE_TO_LOCATION_REQUEST = Pattern.compile(
            "(?i)\\b(?:(?:take|lead|walk|bring|guide|escort)\\s+me|show\\s+me\\s+the\\s+way|lead\\s+the\\s+way|let'?s\\s+(?:go|head)|can\\s+we\\s+(?:go|head)|wanna\\s+(?:go|head))\\b");
    /**
     * Captures the first word of 2 to 32 characters after to/towards/toward, skipping one optional
     * article or possessive. It runs on lowercased text, so "Lead me to the Mine" captures "mine".
     */
    private static final Pattern GUIDE_DESTINATION = Pattern.compile(
            "(?i)\\b(?:to|towards|toward)\\s+(?:the\\s+|my\\s+|our\\s+|a\\s+)?([a-z0-9_]{2,32})\\b");
    /**
     * Namespaced id such as minecraft:bread. Only lowercase characters are allowed, which is why
     * it is applied to the lowercased message. The trailing-punctuation strip at its use removes
     * any '.' the second part could keep.
     */
    private static final Pattern ITEM_ID_IN_MESSAGE = Pattern.compile(
            "\\b([a-z0-9_.-]+:[a-z0-9_./-]+)\\b");
    /**
     * Mild remarks about the companion's body in the player's line. They arm needsBodyTopicRepair,
     * and the same pattern in the reply counts as the remark having been acknowledged.
     */
    private static final Pattern MILD_BODY_TOPIC = Pattern.compile(
            "(?i)\\b(?:boobs?|breasts?|bust|cup\\s*size|[a-h]\\s*cup)\\b|\\b(?:your|her)\\s+chest\\b");
    /**
     * Filler topics in a reply. They make a reply count as generic in isGenericReadyReply and
     * trigger the overused-filler repair unless OVERUSED_TOPIC_REQUEST shows the player asked
     * about them.
     */
    private static final Pattern OVERUSED_FALLBACK_TOPIC = Pattern.compile(
            "(?i)\\b(?:explor(?:e|es|ed|ing|ation)|adventures?|best\\s+ores?|snacks?|forag(?:e|es|ed|ing)|"
                    + "cool\\s+new\\s+spot|whatever\\s+adventure|what\\s+sounds\\s+fun|what\\s+kind\\s+of\\s+stuff|"
                    + "lots\\s+of\\s+things|all\\s+sorts\\s+of\\s+things)\\b");
    /**
     * Topics in the player's own line that make filler words in the reply acceptable. For example
     * "any caves near here?" contains "cave", so a reply about exploring is not repaired.
     */
    private static final Pattern OVERUSED_TOPIC_REQUEST = Pattern.compile(
            "(?i)\\b(?:explor(?:e|es|ed|ing|ation)|adventures?|travel|journey|trip|biome|cave|min(?:e|es|ed|ing)|"
                    + "ores?|snacks?|food|eat|hungry|forag(?:e|es|ed|ing))\\b");
    /**
     * The whole message must be only a greeting plus optional trailing punctuation, because of the
     * ^ and $ anchors. "hey!" matches, and "hey, can you mine" does not.
     */
    private static final Pattern OPENING_GREETING_MESSAGE = Pattern.compile(
            "(?i)^\\s*(?:hi|hey|hello|yo|hiya|heya|sup|good\\s+(?:morning|afternoon|evening)|"
                    + "you\\s+there|say\\s+hello|greet\\s+me)\\b[\\s!.?]*$");
    /**
     * A greeting word anywhere in the visible reply. Its absence after a bare greeting on the
     * first chat, or on a first known login, forces a rewrite.
     */
    private static final Pattern VISIBLE_GREETING_REPLY = Pattern.compile(
            "(?i)\\b(?:hi|hey|hello|hiya|heya|welcome\\s+back|good\\s+to\\s+see\\s+you|"
                    + "nice\\s+to\\s+see\\s+you|there\\s+you\\s+are|morning|afternoon|evening)\\b");
    /**
     * Service-style readiness phrases. A visible reply containing any of them is treated as
     * generic on first chats and logins.
     */
    private static final Pattern GENERIC_READY_REPLY = Pattern.compile(
            "(?i)\\b(?:ready\\s+for\\s+whatever|ready\\s+to\\s+(?:help|go|start|assist)|"
                    + "ready\\s+when\\s+you\\s+are|whatever\\s+you\\s+(?:need|have\\s+planned)|"
                    + "whatever\\s+adventure|adventure\\s+you\\s+have\\s+planned|"
                    + "what\\s+(?:can|may)\\s+i\\s+do\\s+for\\s+you|"
                    + "how\\s+(?:can|may)\\s+i\\s+help)\\b");
    /**
     * Detects the relationship text that unbondedVillagePromptContext appends, by searching the
     * whole assembled prompt. Rewording that text so this phrase disappears would silently turn
     * off the unbonded repair pass.
     */
    private static final Pattern UNBONDED_VILLAGE_CONTEXT = Pattern.compile(
            "(?i)\\bunbonded\\s+village\\s+companion\\b");
    /**
     * Helper or assistant phrasing that an unbonded village companion should not use. It is
     * checked only when the prompt carries the unbonded marker.
     */
    private static final Pattern UNBONDED_HELPER_REPLY = Pattern.compile(
            "(?i)\\b(?:ready\\s+to\\s+help|ready\\s+when\\s+you\\s+are|whatever\\s+you\\s+need|"
                    + "what'?s\\s+on\\s+your\\s+mind\\s+today|what\\s+(?:can|may)\\s+i\\s+do\\s+for\\s+you|"
                    + "how\\s+(?:can|may)\\s+i\\s+help|"
                    + "what\\s+are\\s+you\\s+(?:hoping\\s+to\\s+achieve|up\\s+to)\\s+today|"
                    + "how\\s+are\\s+you\\s+doing\\s+today|i'?m\\s+(?:doing\\s+well|fine)\\s*,?\\s+"
                    + "thank(?:s|\\s+you)\\s+for\\s+asking|help\\s+with\\s+anything|i'?ll\\s+(?:help|follow|mine|build|guard|work)|"
                    + "i\\s+can\\s+help)\\b");
    private static final Pattern MILD_FLIRT_OR_COMPLIMENT = Pattern.compile(
            "(?i)\\b(?:you(?:'re|\\s+are|r)?|ur|your)\\b[^.!?\\n]{0,80}\\b(?:cute|pretty|beautiful|adorable|lovely|sweet|gorgeous|handsome|charming|hot)\\b"
                    + "|\\b(?:i\\s+(?:like|fancy)\\s+you|i\\s+have\\s+a\\s+crush\\s+on\\s+you|flirt(?:ing)?\\s+with\\s+you)\\b");
    /**
     * Reply phrasings that break flirt pacing: AI self-reference, formal acceptance or rejection,
     * instant romance, boundary language or stock thanks for a compliment. Any match, or a blank
     * reply, triggers the flirt repair.
     */
    private static final Pattern FLIRT_PACING_PROBLEM_REPLY = Pattern.compile(
            "(?i)\\b(?:as\\s+an\\s+(?:ai|assistant|chatbot)|i(?:'m|\\s+am)\\s+(?:just\\s+)?(?:an\\s+)?(?:ai|assistant|chatbot)|"
                    + "i\\s+(?:accept|reject)\\s+(?:your\\s+)?(?:flirtation|romance|romantic\\s+advance|compliment)|"
                    + "i\\s+cannot\\s+(?:reciprocate|engage|feel)|i\\s+do\\s+not\\s+(?:reciprocate|feel\\s+that\\s+way)|"
                    + "i\\s+love\\s+you|let'?s\\s+(?:date|be\\s+together)|i'?ll\\s+be\\s+your\\s+(?:girlfriend|boyfriend|partner)|"
                    + "you'?re\\s+my\\s+(?:boyfriend|girlfriend|partner)|this\\s+is\\s+inappropriate|"
                    + "not\\s+appropriate|professional\\s+boundar(?:y|ies)|i\\s+appreciate\\s+(?:your\\s+)?compliment|"
                    + "thank\\s+you\\s+for\\s+(?:the\\s+)?compliment|that\\s+is\\s+(?:a\\s+)?(?:nice|kind)\\s+compliment)\\b");
    /**
     * Has no case flag because it only ever sees the lowercased message. It gates the
     * pronoun-based attach and release patterns so that "put it on me" needs a lead word elsewhere
     * in the same line.
     */
    private static final Pattern PLAYER_LEAD_TERM = Pattern.compile("\\b(?:lead|leash|choker)\\b");
    /**
     * Explicit attach phrasings, each bounded to 96 characters without sentence breaks: verb, lead
     * word, onto me; verb, me, with a lead; "put me on a leash"; or "leash me".
     */
    private static final Pattern PLAYER_LEAD_ATTACH_REQUEST = Pattern.compile(
            "(?i)\\b(?:use|put|clip|attach|hook|tie)\\b[^.!?\\n]{0,96}\\b(?:lead|leash|choker)\\b[^.!?\\n]{0,96}\\b(?:on|onto|to|around)\\s+(?:me|my\\s+(?:neck|body))\\b"
                    + "|\\b(?:put|clip|attach|hook|tie)\\b[^.!?\\n]{0,96}\\b(?:me|my\\s+(?:neck|body))\\b[^.!?\\n]{0,96}\\b(?:with|to|on|onto|around)\\b[^.!?\\n]{0,96}\\b(?:lead|leash|choker)\\b"
                    + "|\\bput\\s+me\\s+(?:on|in)\\s+a\\s+(?:lead|leash|choker)\\b"
                    + "|\\b(?:leash|choker)\\s+me\\b");
    /**
     * Pronoun form ("clip it on me"). It counts only when PLAYER_LEAD_TERM also matched in the
     * same message.
     */
    private static final Pattern PLAYER_LEAD_PRONOUN_ATTACH_REQUEST = Pattern.compile(
            "(?i)\\b(?:use|put|clip|attach|hook|tie)\\b[^.!?\\n]{0,80}\\b(?:it|that)\\b[^.!?\\n]{0,80}\\b(?:on|onto|to|around)\\s+(?:me|my\\s+(?:neck|body))\\b");
    /**
     * Pronoun attach phrasings ("you put it on me", "put that around my neck") that
     * fallbackSocialActionForPlayerMessage accepts with no lead word and no lead-state check.
     */
    private static final Pattern PLAYER_LEAD_CONTEXTUAL_PRONOUN_ATTACH_REQUEST = Pattern.compile(
            "(?i)\\b(?:no\\s+)?you\\s+(?:use|put|clip|attach|hook|tie)\\b[^.!?\\n]{0,80}\\b(?:it|that)\\b[^.!?\\n]{0,80}\\b(?:on|onto|to|around)\\s+(?:me|my\\s+(?:neck|body))\\b"
                    + "|\\b(?:please\\s+)?put\\s+(?:it|that)\\s+(?:on|onto|around)\\s+(?:me|my\\s+(?:neck|body))\\b");
    /**
     * The trailing "from me" or "off my neck" group is optional, so "remove the leash" alone
     * already counts as a release request.
     */
    private static final Pattern PLAYER_LEAD_RELEASE_REQUEST = Pattern.compile(
            "(?i)\\b(?:release|unleash|unclip|detach|untie|remove)\\b[^.!?\\n]{0,96}\\b(?:lead|leash|choker)\\b[^.!?\\n]{0,96}(?:\\b(?:from|off)\\s+(?:me|my\\s+neck)\\b)?"
                    + "|\\btake\\s+(?:the\\s+)?(?:lead|leash|choker)\\s+off\\s+(?:me|my\\s+neck)\\b"
                    + "|\\bunleash\\s+me\\b");
    /**
     * Pronoun release ("take it off my neck"). It counts only when a lead word also appears in the
     * message.
     */
    private static final Pattern PLAYER_LEAD_PRONOUN_RELEASE_REQUEST = Pattern.compile(
            "(?i)\\b(?:release|unclip|detach|untie|remove|take)\\b[^.!?\\n]{0,80}\\b(?:it|that)\\b[^.!?\\n]{0,80}\\b(?:from|off)\\s+(?:me|my\\s+neck)\\b");
    /**
     * Bare "take it off" style requests. These count only while hasActivePlayerLeadContext is
     * true, so the pronoun refers to an existing lead.
     */
    private static final Pattern PLAYER_LEAD_CONTEXTUAL_PRONOUN_RELEASE_REQUEST = Pattern.compile(
            "(?i)\\b(?:can|could|would|will)\\s+you\\s+(?:please\\s+)?(?:take|get|pull|remove|unclip|detach|release)\\s+(?:it|that)\\s+off\\b"
                    + "|\\b(?:please\\s+)?(?:take|get|pull|remove|unclip|detach|release)\\s+(?:it|that)\\s+off\\b");
    /**
     * A negation within 48 characters before an emote verb, e.g. "don't wave". It blocks every
     * emote fallback for that text, in player messages and model replies alike.
     */
    private static final Pattern SOCIAL_EMOTE_NEGATION = Pattern.compile(
            "(?i)\\b(?:do\\s+not|don'?t|dont|stop|quit|no)\\b[^.!?\\n]{0,48}\\b(?:hug|kiss|wave|lean)\\b");
    private static final Pattern HUG_REQUEST = Pattern.compile(
            "(?i)\\b(?:hug\\s+me|give\\s+me\\s+a\\s+hug|can\\s+i\\s+have\\s+a\\s+hug|"
                    + "come\\s+hug\\s+me|you\\s+(?:can|may|should)\\s+hug\\s+me)\\b");
    private static final Pattern KISS_REQUEST = Pattern.compile(
            "(?i)\\b(?:kiss\\s+me|give\\s+me\\s+a\\s+kiss|can\\s+i\\s+have\\s+a\\s+kiss|"
                    + "come\\s+kiss\\s+me|you\\s+(?:can|may|should)\\s+kiss\\s+me)\\b");
    /**
     * Wave requests from the player. fallbackSocialEmoteForPlayerMessage checks wave before lean,
     * so a message asking for both yields wave.
     */
    private static final Pattern WAVE_REQUEST = Pattern.compile(
            "(?i)\\b(?:wave\\s+(?:at\\s+)?me|give\\s+me\\s+a\\s+wave|can\\s+you\\s+wave|"
                    + "you\\s+(?:can|may|should)\\s+wave)\\b");
    private static final Pattern LEAN_REQUEST = Pattern.compile(
            "(?i)\\b(?:lean\\s+(?:on|against)\\s+me|come\\s+lean\\s+(?:on|against)\\s+me|"
                    + "you\\s+(?:can|may|should)\\s+lean\\s+(?:on|against)\\s+me)\\b");
    private static final Pattern MODEL_HUG_OFFER = Pattern.compile(
            "(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b"
                    + "[^.!?\\n]{0,80}\\b(?:hug\\s+you|give\\s+you\\s+a\\s+hug)\\b");
    private static final Pattern MODEL_KISS_OFFER = Pattern.compile(
            "(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b"
                    + "[^.!?\\n]{0,80}\\b(?:kiss\\s+you|give\\s+you\\s+a\\s+kiss)\\b");
    private static final Pattern MODEL_WAVE_OFFER = Pattern.compile(
            "(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b"
                    + "[^.!?\\n]{0,80}\\bwave\\b");
    /**
     * Same intent shape as MODEL_WAVE_OFFER but requires "lean on/against/into you".
     */
    private static final Pattern MODEL_LEAN_OFFER = Pattern.compile(
            "(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b"
                    + "[^.!?\\n]{0,80}\\blean\\s+(?:on|against|into)\\s+you\\b");
    /**
     * Extracts an action name either from a JSON "action" field (group 1) or from a payload that
     * is a single optionally quoted word (group 2). socialActionName uses whichever group matched.
     */
    private static final Pattern SOCIAL_ACTION_NAME = Pattern.compile(
            "(?is)\"action\"\\s*:\\s*\"([a-z_]+)\"|^\\s*\"?([a-z_]+)\"?\\s*$");
    /**
     * Action names that need a relationship check before running. Other social payloads pass
     * socialActionAllowedForRelationship unconditionally.
     */
    private static final Set<String> SOCIAL_EMOTE_ACTIONS = Set.of("hug", "kiss", "wave", "lean");
    /**
     * "where are you" must end there or continue with at/located/now/right now. This keeps "where
     * are you going" out, while "what's your coords" and "tell me your location" match.
     */
    private static final Pattern COMPANION_LOCATION_QUESTION = Pattern.compile(
            "(?i)\\b(?:where\\s+(?:are|r)\\s+(?:you|u)(?:\\s*(?:[?.!]|$)|\\s+(?:at|located|now|right\\s+now)\\b)"
                    + "|what(?:'s|\\s+is|\\s+are)?\\s+(?:your|ur)\\s+(?:cords?|coords?|coordinates?|pos(?:ition)?|location)"
                    + "|(?:tell|give|show)\\s+me\\s+(?:your|ur)\\s+(?:cords?|coords?|coordinates?|pos(?:ition)?|location))\\b");
    /**
     * Questions about the block under the player's crosshair. These are answered even for players
     * without an owned companion.
     */
    private static final Pattern LOOK_TARGET_QUESTION = Pattern.compile(
            "(?i)\\b(?:what(?:'s|\\s+is)?\\s+(?:that|this)\\s+(?:block|thing)"
                    + "|what\\s+(?:block|thing)\\s+(?:is\\s+)?(?:that|this)"
                    + "|what\\s+am\\s+i\\s+looking\\s+at)\\b");
    /**
     * "mine/break/dig this (block)". It becomes a mine command for the block under the crosshair.
     */
    private static final Pattern LOOK_MINE_REQUEST = Pattern.compile(
            "(?i)\\b(?:mine|break|dig)\\s+(?:that|this)(?:\\s+block)?\\b");
    /**
     * "go there", "walk over there" and similar. It becomes a goto command to a spot next to the
     * targeted block.
     */
    private static final Pattern LOOK_GOTO_REQUEST = Pattern.compile(
            "(?i)\\b(?:go|move|walk|head|stand)\\s+(?:there|to\\s+that|to\\s+this|over\\s+there)\\b");
    /**
     * Protection requests; the guard verb and "me/us" must be within 64 characters. They map to
     * the fixed command "defend 16" unless GUARD_NEGATION also matches.
     */
    private static final Pattern GUARD_REQUEST = Pattern.compile(
            "(?i)\\b(?:guard|protect|defend)\\b[^.!?\\n]{0,64}\\b(?:me|us)\\b"
                    + "|\\bwatch\\s+my\\s+back\\b"
                    + "|\\bcover\\s+me\\b");
    /**
     * Cancels a guard reading when a negation comes shortly before a guard verb, so "don't cover
     * me" produces no defend command.
     */
    private static final Pattern GUARD_NEGATION = Pattern.compile(
            "(?i)\\b(?:do\\s+not|don'?t|dont|stop|quit|no)\\b[^.!?\\n]{0,48}\\b(?:guard|protect|defend|watch|cover)\\b");
    /**
     * Broader than MILD_FLIRT_OR_COMPLIMENT: it also accepts "nice" and "cool" and remarks about
     * tail or ears. It only affects the label and weight of the relationship record, never the
     * reply repair.
     */
    private static final Pattern COMPANION_COMPLIMENT = Pattern.compile(
            "(?i)\\b(?:your|ur)\\b[^.!?\\n]{0,80}\\b(?:cute|pretty|beautiful|adorable|lovely|sweet|nice|cool)\\b"
                    + "|\\b(?:you(?:'re|\\s+are|r)?)\\b[^.!?\\n]{0,80}\\b(?:cute|pretty|beautiful|adorable|lovely|sweet|nice|cool)\\b"
                    + "|\\b(?:tail|ears?)\\b[^.!?\\n]{0,60}\\b(?:cute|pretty|beautiful|adorable|lovely|nice)\\b");
    /**
     * Shared worker for every model call in this class (chat, login, relationship shift, food
     * reaction). The server thread never blocks on generation.
     */
    private static final ExecutorService OLLAMA_EXECUTOR = CompanionLlmExecutor.get();
    /**
     * Minimum gap between chat model requests of one player, measured from when a request is
     * accepted.
     */
    private static final long MODEL_REQUEST_COOLDOWN_MILLIS = 1500L;
    /**
     * Players with a chat generation running. ask refuses a second request while the id is
     * present.
     */
    private static final Set<UUID> MODEL_REQUESTS_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * Earliest time in epoch milliseconds at which each player may start another chat model
     * request.
     */
    private static final Map<UUID, Long> NEXT_MODEL_REQUEST_AT = new ConcurrentHashMap<>();
    /**
     * Minimum gap between the in-character lines that the deterministic handlers produce through
     * speakSituationInCharacter.
     */
    private static final long DETERMINISTIC_LINE_COOLDOWN_MILLIS = 1500L;
    /**
     * Per-player earliest time for the next deterministic line. It is set when a line is
     * requested, not when it is spoken.
     */
    private static final Map<UUID, Long> NEXT_DETERMINISTIC_LINE_AT = new ConcurrentHashMap<>();

    private CoreCompaionResponder() {
    }

    /**
     * Convenience form with no explicitly targeted companion, so the owned or nearby village
     * companion is used.
     */
    public static void ask(class_3222 player, String message, boolean visible) {
        ask(player, null, message, visible);
    }

    /**
     * Empty or whitespace-only messages do nothing and use no cooldown.
     */
    public static void ask(class_3222 player, CompanionEntity targetCompanion, String message, boolean visible) {
        if (message == null || message.isBlank()) {
            return;
        }

        CoreCompaionConfig config = CoreCompaionMod.config();
        // No server means there is nowhere to schedule the reply back to, so the message is
        // dropped.
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        UUID uuid = player.method_5667();
        // Snapshot of the memory clear counter. The reply is written to memory later only if
        // nobody cleared this player's memory while the model was running.
        int memoryEpochAtRequest = CompanionPersistentMemory.clearEpoch(uuid);
        String playerMessage = message.trim();
        String playerName = player.method_5477().getString();
        Optional<CompanionEntity> ownedCompanion = CompanionManager.getFor(player);
        Optional<CompanionEntity> forcedCompanion = validForcedCompanion(player, targetCompanion);
        // Speaking companion in priority order: the validated forced target, then the player's own
        // companion, then the nearest village candidate within 12.0.
        Optional<CompanionEntity> chatCompanion = forcedCompanion
                .or(() -> ownedCompanion)
                .or(() -> CompanionManager.findNearestVillageCandidate(player, 12.0D));
        // Actions need a companion this player owns. When a forced target exists but is not owned
        // by the player, actions are off even if the player has another companion of their own.
        Optional<CompanionEntity> actionCompanion = forcedCompanion.isPresent()
                ? forcedCompanion.filter(companion -> companion.isOwnedBy(uuid))
                : ownedCompanion;
        boolean allowOwnedCompanionActions = actionCompanion.isPresent();
        // Falls back to the configured name when no companion is around, so replies and feedback
        // always have a speaker name.
        String companionName = chatCompanion
                .map(companion -> companion.method_5476().getString())
                .orElse(config.companionName());
        CompanionPersistentMemory.rememberPlayer(player);
        // Planner goals are checked before any other handler, but only with an action companion.
        // Without one the same text continues down the chain and may reach the model.
        Optional<GoalRequest> deterministicGoalRequest = GoalPlanner.detectPlayerRequest(playerMessage);
        if (deterministicGoalRequest.isPresent() && allowOwnedCompanionActions) {
            replyAndStartPlannerGoal(player, uuid, config, companionName, playerMessage, deterministicGoalRequest.get());
            return;
        }
        // Each handler below returns true when it claimed the message, and the order decides ties.
        // For example a location question is answered before a village or look check sees it.
        if (isCompanionLocationQuestion(playerMessage)) {
            replyWithCompanionLocation(player, uuid, config, companionName, playerMessage, chatCompanion);
            return;
        }
        if (replyWithNearestVillage(player, uuid, config, companionName, playerMessage)) {
            return;
        }
        if (replyWithLookTargetRequest(player, uuid, config, companionName, playerMessage, allowOwnedCompanionActions)) {
            return;
        }
        if (replyAndRunGuideToLocationRequest(player, uuid, config, companionName, playerMessage, allowOwnedCompanionActions)) {
            return;
        }
        if (replyWithCompanionHungerState(player, uuid, config, companionName, playerMessage, chatCompanion)) {
            return;
        }
        // The full-state check sits before the direct eat handler, so a companion that does not
        // need food answers instead of being made to eat.
        if (replyWithFullStateForEatRequest(player, playerMessage, allowOwnedCompanionActions)) {
            return;
        }
        if (replyAndRunDirectEatRequest(player, uuid, config, companionName, playerMessage, allowOwnedCompanionActions)) {
            return;
        }
        if (replyAndRunDirectSleepRoutineRequest(player, uuid, config, companionName, playerMessage, allowOwnedCompanionActions)) {
            return;
        }
        // All context is built here on the calling thread, before the async hop. The background
        // task only works with these captured strings.
        String persistentContext = CompanionPersistentMemory.describeForPrompt(player);
        String gameContext = WorldAwareness.describe(player);
        String companionContext = chatCompanion
                .map(companion -> companion.describePhysicalState(player)
                        + "\n"
                        + InteractionHandler.relationshipPromptContext(player, companion)
                        + unbondedVillagePromptContext(companion))
                .orElse("No spawned companion is currently tracked.");
        // Owned companions describe their action controller and goal executor. An unbonded nearby
        // companion instead gets instructions not to act as a helper or emit action commands.
        String actionContext = actionCompanion
                .map(companion -> companion.getActionController().describePromptContext()
                        + "\n"
                        + companion.getGoalTaskExecutor().status())
                .orElseGet(() -> chatCompanion
                        .map(companion -> "Nearby village companion is unbonded. Chat normally in Minecraft as a cautious village resident getting to know the player. "
                                + "Do not sound like an owned helper, and do not say you are ready to help with whatever they need. "
                                + "Do not output COMPANION_BARITONE, COMPANION_PLAN, inventory, build, mine, follow, or world-action commands until she is bonded to the player.")
                        .orElse("Currently: idle (no companion spawned)."));
        String inventoryContext = CompanionInventoryContext.describe(player);
        String visualContext = config.visionEnabled() ? VisionContextStore.describe(player) : "";
        // Read before generation: "first" means no recent chat is on record. It enables the
        // opening-greeting repair and suppresses the "is thinking..." line.
        boolean firstVisibleChat = !ConversationMemory.hasRecentChat(uuid);
        // A refused slot (cooldown or request in flight) answers with "still thinking" and never
        // reaches the model, so the message is not remembered.
        if (!tryAcquireModelRequest(uuid)) {
            player.method_7353(class_2561.method_43470(companionName + " is still thinking."), true);
            return;
        }
        // The progress line is skipped for the first chat and for calls with visible set to false.
        if (visible && !firstVisibleChat) {
            player.method_7353(class_2561.method_43470(companionName + " is thinking..."), false);
        }

        CompletableFuture
                .supplyAsync(() -> {
                    // Prompt assembly and generation, including any single repair pass, run on
                    // OLLAMA_EXECUTOR. The prompt is also written out by PromptDebugDumper under
                    // "last_chat_prompt".
                    String prompt = ConversationMemory.buildPrompt(uuid, playerName, companionName, config, playerMessage,
                            persistentContext, companionContext, gameContext, inventoryContext, visualContext, actionContext);
                    PromptDebugDumper.writePrompt("last_chat_prompt", prompt);
                    return generateChatReply(prompt, playerMessage, companionName, firstVisibleChat);
                }, OLLAMA_EXECUTOR)
                .whenComplete((reply, failure) -> {
                    // The finally block releases the slot once the follow-up has been handed to
                    // server.execute, success or not. From then on only the 1500 ms timestamp
                    // spaces out further requests.
                    try {
                        server.execute(() -> {
                            // The player is looked up again by UUID on the server thread because
                            // the captured player object may no longer be current. The callback
                            // stops if there is no such player or if method_14239 reports true.
                            class_3222 currentPlayer = server.method_3760().method_14602(uuid);
                            if (currentPlayer == null || currentPlayer.method_14239()) {
                                return;
                            }

                            // A blank or timed-out model first tries the deterministic social or
                            // action fallback for owners. Other failures go to OllamaSetupNotice
                            // and otherwise show the deepest cause's message.
                            if (failure != null) {
                                String readable = readableFailure(failure);
                                if (isBlankOrSlowModelFailure(readable)) {
                                    if (allowOwnedCompanionActions
                                            && runDeterministicFallbackAfterModelFailure(currentPlayer, playerMessage)) {
                                        return;
                                    }
                                    currentPlayer.method_7353(class_2561.method_43470("(" + companionName + " didn't respond)"), true);
                                } else if (!OllamaSetupNotice.notifyIfUnreachable(currentPlayer, failure)) {
                                    currentPlayer.method_7353(class_2561.method_43470("CoreCompanion could not reach Ollama: " + readable), false);
                                }
                                return;
                            }

                            // Same parsing pipeline as the repair checks: clean the raw text,
                            // split out commands and tags, then clean the visible part. What the
                            // player sees therefore matches what was judged.
                            CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(reply));
                            Optional<CompanionEntity> liveChatCompanion = liveChatCompanion(currentPlayer, chatCompanion);
                            // The expression goes to whichever companion is live now, not
                            // necessarily the one captured before the async call.
                            extracted.expression().ifPresent(expression -> liveChatCompanion.ifPresent(companion -> companion.setCatExpression(expression)));
                            // Goal, mood and memory tags are applied even when the visible text
                            // turns out blank.
                            applyHiddenStateUpdates(currentPlayer, extracted);
                            String visibleMessage = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
                            List<String> companionActions = extracted.commands();
                            // A social action has the highest priority. The fallback action is
                            // only derived when no social action was found, so a hug payload and a
                            // guard request never both run.
                            String socialAction = socialActionForReplyOrMessage(currentPlayer, reply, extracted, playerMessage);
                            String fallbackCompanionAction = socialAction.isBlank() ? fallbackCompanionActionForPlayerMessage(playerMessage) : "";
                            boolean preferFallbackCompanionAction = shouldPreferDeterministicCompanionCommand(fallbackCompanionAction);
                            if (!visibleMessage.isBlank()) {
                                // The memory epoch is compared again here. If memory was cleared
                                // mid-request, the line is still shown but not stored.
                                if (CompanionPersistentMemory.clearEpoch(uuid) == memoryEpochAtRequest) {
                                    ConversationMemory.remember(uuid, playerMessage, visibleMessage, config.chatLength());
                                    CompanionPersistentMemory.rememberInteraction(currentPlayer, playerMessage, visibleMessage);
                                }
                                currentPlayer.method_7353(class_2561.method_43470(companionName + ": " + visibleMessage), false);
                                CoreCompaionNetworking.sendCompanionSpeech(currentPlayer, visibleMessage);
                            }

                            // Every reply counts as a conversation with the live companion, at
                            // weight 1, whether or not any text was shown.
                            liveChatCompanion.ifPresent(companion -> InteractionHandler.recordConversation(currentPlayer, companion, "talked with you", 1));

                            recordNearbyVillageConversation(currentPlayer, playerMessage, targetCompanion);

                            // The owned-companion check is repeated because the companion may have
                            // been removed during generation. Precedence is social action, then
                            // plan command, then a preferred fallback (hunt, defend,
                            // sleep_routine), then the model's commands, and finally a fallback
                            // only when the model gave none.
                            if (allowOwnedCompanionActions && !CompanionManager.getFor(currentPlayer).isEmpty()) {
                                if (!socialAction.isBlank()) {
                                    runSocialAction(currentPlayer, socialAction);
                                } else if (extracted.planCommand().isPresent()) {
                                    runCompanionPlan(currentPlayer, extracted.planCommand().get());
                                } else if (preferFallbackCompanionAction) {
                                    runCompanionAction(currentPlayer, fallbackCompanionAction);
                                } else if (companionActions.isEmpty()) {
                                    if (!fallbackCompanionAction.isBlank()) {
                                        runCompanionAction(currentPlayer, fallbackCompanionAction);
                                    }
                                } else {
                                    // The first model command runs now and the rest go to the
                                    // action queue in order. Three commands mean one run and two
                                    // enqueue calls.
                                    runCompanionAction(currentPlayer, companionActions.get(0));
                                    for (int i = 1; i < companionActions.size(); i++) {
                                        queueCompanionAction(currentPlayer, companionActions.get(i));
                                    }
                                }
                            }
                        });
                    } finally {
                        releaseModelRequest(uuid);
                    }
                });
    }

    /**
     * Accepts a companion only if method_5805 is true and it is in the same world object as the
     * player (reference equality), so a target in another dimension is rejected.
     */
    private static Optional<CompanionEntity> validForcedCompanion(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null || !companion.method_5805()) {
            return Optional.empty();
        }
        if (companion.method_37908() != player.method_51469()) {
            return Optional.empty();
        }
        return Optional.of(companion);
    }

    /**
     * Re-validates the preferred companion at use time. If it is gone, it falls back to the owned
     * companion or the nearest village candidate within 12.0. A null Optional is treated like an
     * empty one.
     */
    private static Optional<CompanionEntity> liveChatCompanion(class_3222 player, Optional<CompanionEntity> preferredCompanion) {
        if (preferredCompanion != null) {
            Optional<CompanionEntity> liveChatCompanion = preferredCompanion
                    .flatMap(companion -> validForcedCompanion(player, companion));
            if (liveChatCompanion.isPresent()) {
                return liveChatCompanion;
            }
        }
        return CompanionManager.getForOrNearestVillageCandidate(player, 12.0D);
    }

    /**
     * The cooldown is checked first, then the slot is taken with an atomic set add. The timestamp
     * is written only on success. Example: accepted at 1000 ms, the next allowed time is 2500, so
     * a call at 2000 is refused and one at 2600 succeeds if the first request has released its
     * slot.
     */
    private static boolean tryAcquireModelRequest(UUID playerId) {
        long now = System.currentTimeMillis();
        Long nextAllowed = NEXT_MODEL_REQUEST_AT.get(playerId);
        if (nextAllowed != null && nextAllowed > now) {
            return false;
        }
        if (!MODEL_REQUESTS_IN_FLIGHT.add(playerId)) {
            return false;
        }
        NEXT_MODEL_REQUEST_AT.put(playerId, now + MODEL_REQUEST_COOLDOWN_MILLIS);
        return true;
    }

    private static void releaseModelRequest(UUID playerId) {
        MODEL_REQUESTS_IN_FLIGHT.remove(playerId);
    }

    /**
     * Null ids report false instead of querying the set.
     */
    public static boolean isChatRequestInFlight(UUID playerId) {
        return playerId != null && MODEL_REQUESTS_IN_FLIGHT.contains(playerId);
    }

    /**
     * Drops both the in-flight flag and the cooldown for a player, so their next ask is not
     * blocked by leftover state.
     */
    public static void clearForPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }
        MODEL_REQUESTS_IN_FLIGHT.remove(playerId);
        NEXT_MODEL_REQUEST_AT.remove(playerId);
    }

    /**
     * Owned companions get no extra text. Unowned ones get a relationship block whose wording
     * contains the phrase UNBONDED_VILLAGE_CONTEXT searches for.
     */
    private static String unbondedVillagePromptContext(CompanionEntity companion) {
        if (companion.getOwnerUuid() != null) {
            return "";
        }
        return "\nRelationship state: unbonded village companion. She lives in this Minecraft village, is not the player's follower yet, and is only getting to know the player. "
                + "She should sound cautious, local, personal, and observant, not like an owned helper or customer-service assistant. "
                + "For greetings, reply like a stranger/acquaintance in the village who remembers the last exchange and has boundaries. "
                + "If the player lightly flirts or compliments her, she may be curious, shy, or teasing, but should not instantly accept dating, reject them, or promise romance. "
                + "Mention something concrete from Minecraft, recent chat, or the immediate situation when available. "
                + "Do not use service-desk readiness/check-in language or imply she will follow, work, mine, build, manage inventory, use Baritone, teleport, guard, or do jobs until bonded through food and kind interaction.";
    }

    private static void recordNearbyVillageConversation(class_3222 player, String playerMessage) {
        recordNearbyVillageConversation(player, playerMessage, null);
    }

    /**
     * A forced target that is an unowned village candidate is always recorded. Owners of a
     * companion record nothing further. If a forced target exists but is not an unowned candidate,
     * the nearest-candidate fallback is never tried, because the Optional is already present and
     * then filtered out.
     */
    private static void recordNearbyVillageConversation(class_3222 player, String playerMessage, CompanionEntity targetCompanion) {
        Optional<CompanionEntity> forcedCompanion = validForcedCompanion(player, targetCompanion);
        if (forcedCompanion.filter(CompanionEntity::isUnownedVillageCandidate).isPresent()) {
            CompanionEntity companion = forcedCompanion.get();
            InteractionHandler.recordConversation(player, companion,
                    isMildFlirtOrCompliment(playerMessage) ? "Kind compliment" : "Conversation",
                    conversationRelationshipWeight(playerMessage));
            return;
        }
        if (CompanionManager.getFor(player).isPresent()) {
            return;
        }
        Optional<CompanionEntity> villageCandidate = forcedCompanion
                .or(() -> CompanionManager.findNearestVillageCandidate(player, 12.0D))
                .filter(CompanionEntity::isUnownedVillageCandidate);
        villageCandidate.ifPresent(companion -> InteractionHandler.recordConversation(
                player, companion,
                isMildFlirtOrCompliment(playerMessage) ? "Kind compliment" : "Conversation",
                conversationRelationshipWeight(playerMessage)));
    }

    /**
     * Compliments and mild flirting weigh 4 and any other message weighs 2, so "you're sweet"
     * counts twice as much as "nice weather".
     */
    private static int conversationRelationshipWeight(String playerMessage) {
        if (isMildFlirtOrCompliment(playerMessage)) {
            return 4;
        }
        return 2;
    }

    private static boolean isMildFlirtOrCompliment(String playerMessage) {
        return playerMessage != null
                && (COMPANION_COMPLIMENT.matcher(playerMessage).find()
                || MILD_FLIRT_OR_COMPLIMENT.matcher(playerMessage).find());
    }

    /**
     * Used only when the model gave an empty response or timed out. A social request wins over a
     * companion action, and true means something ran so the "didn't respond" notice is skipped.
     */
    private static boolean runDeterministicFallbackAfterModelFailure(class_3222 player, String playerMessage) {
        String socialAction = fallbackSocialActionForPlayerMessage(player, playerMessage);
        if (!socialAction.isBlank()) {
            runSocialAction(player, socialAction);
            return true;
        }
        String companionAction = fallbackCompanionActionForPlayerMessage(playerMessage);
        if (!companionAction.isBlank()) {
            runCompanionAction(player, companionAction);
            return true;
        }
        return false;
    }

    private static boolean replyAndRunDirectEatRequest(class_3222 player,
                                                       UUID uuid,
                                                       CoreCompaionConfig config,
                                                       String companionName,
                                                       String playerMessage,
                                                       boolean allowOwnedCompanionActions) {
        // This handler reads the live config rather than the config captured in ask, and requires
        // AI actions to be enabled in addition to ownership.
        if (!allowOwnedCompanionActions || !CoreCompaionMod.config().companionAiActionsEnabled()) {
            return false;
        }
        Optional<CompanionActionCatalog.EatRequest> eatRequest = eatRequestForPlayerMessage(playerMessage);
        if (eatRequest.isEmpty()) {
            return false;
        }

        // The command is run immediately through CompanionActionService.execute, bypassing
        // runCompanionAction. Success is recorded in memory at importance 65 and failure at 80,
        // and no "Companion action:" line is shown.
        String command = eatCommand(eatRequest.get());
        CompanionActionService.Result result = CompanionActionService.execute(player, command);
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "companion action",
                command + " -> " + result.message(), result.success() ? 65 : 80);
        if (!result.success()) {
            // Failures use the service's message when present and otherwise a generic "can't eat
            // that" line, and still return true so the model is not asked.
            sendSystemFeedback(player, result.message() == null || result.message().isBlank()
                    ? companionName + " can't eat that right now."
                    : result.message());
            return true;
        }

        // A null item id means the companion chooses from carried food, and the situation text
        // says so.
        String what = eatRequest.get().itemId() == null ? "something from what you're carrying" : eatRequest.get().itemId().toString();
        String situation = "The player asked you to eat. You're about to eat " + what
                + ". Acknowledge it briefly, in your own words and in character.";
        CompanionManager.getFor(player).ifPresent(companion ->
                speakSituationInCharacter(player, companion, uuid, config, playerMessage, situation));
        return true;
    }

    private static boolean replyAndRunDirectSleepRoutineRequest(class_3222 player,
                                                               UUID uuid,
                                                               CoreCompaionConfig config,
                                                               String companionName,
                                                               String playerMessage,
                                                               boolean allowOwnedCompanionActions) {
        // Sleep is recognised only through the fallback parser, which returns "sleep_routine" for
        // a catalog sleep request.
        if (!allowOwnedCompanionActions) {
            return false;
        }
        String command = fallbackCompanionActionForPlayerMessage(playerMessage);
        if (!"sleep_routine".equals(command)) {
            return false;
        }
        // The routine starts before the line is generated, so a throttled or failed line never
        // stops the companion from going to bed.
        runCompanionAction(player, command);
        String shareNote = sleepShareRequested(playerMessage)
                ? " They mentioned sharing one bed, so reassure them you'll settle on one side."
                : "";
        String situation = "The player asked you to head to bed and sleep for the night. You're starting your sleep routine now."
                + shareNote + " Acknowledge it briefly, in your own words and in character.";
        CompanionManager.getFor(player).ifPresent(companion ->
                speakSituationInCharacter(player, companion, uuid, config, playerMessage, situation));
        return true;
    }

    /**
     * Plain substring checks on the lowercased message, so "share", "shared" and "shares" all
     * count as asking to share the bed.
     */
    private static boolean sleepShareRequested(String playerMessage) {
        String message = playerMessage == null ? "" : playerMessage.toLowerCase(Locale.ROOT);
        return message.contains("share")
                || message.contains("one bed")
                || message.contains("only one bed")
                || message.contains("same bed")
                || message.contains("enough for one");
    }

    /**
     * At most one repair pass, chosen in a fixed order: greeting, body topic, flirt pacing,
     * overused filler, unbonded helper. The repaired reply is returned without being checked
     * again, so the model is called at most twice per chat.
     */
    private static String generateChatReply(String prompt, String playerMessage, String companionName, boolean firstVisibleChat) {
        String firstReply = CoreCompaionMod.llm().generate(prompt);
        if (needsOpeningGreetingRepair(firstVisibleChat, playerMessage, companionName, firstReply)) {
            return repairOpeningGreetingReply(prompt);
        }
        if (needsBodyTopicRepair(playerMessage, companionName, firstReply)) {
            return repairBodyTopicReply(prompt);
        }
        if (needsFlirtPacingRepair(playerMessage, companionName, firstReply)) {
            return repairFlirtPacingReply(prompt);
        }
        if (needsOverusedFallbackRepair(playerMessage, companionName, firstReply)) {
            return repairOverusedFallbackReply(prompt);
        }
        if (needsUnbondedVillageRepair(prompt, companionName, firstReply)) {
            return repairUnbondedVillageReply(prompt);
        }
        return firstReply;
    }

    private static boolean needsOpeningGreetingRepair(boolean firstVisibleChat,
                                                      String playerMessage,
                                                      String companionName,
                                                      String rawReply) {
        // Only the first visible exchange is checked for greeting quality.
        if (!firstVisibleChat) {
            return false;
        }
        boolean playerOpenedWithGreeting = OPENING_GREETING_MESSAGE.matcher(playerMessage == null ? "" : playerMessage).find();
        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(rawReply));
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        boolean genericReady = isGenericReadyReply(visibleReply);
        // && binds tighter than ||, so a generic reply is repaired on any first chat, while a
        // missing greeting matters only if the player opened with a bare greeting.
        return genericReady || playerOpenedWithGreeting && !hasVisibleGreeting(visibleReply);
    }

    private static String repairOpeningGreetingReply(String prompt) {
        // The repair prompt is the original prompt with correction lines appended, so the model
        // still sees all the context.
        String repairPrompt = prompt + "\n"
                + "The previous draft sounded like a receptionist, helper, quest giver, or generic task assistant.\n"
                + "Rewrite only the companion's next visible reply.\n"
                + "It is the first visible chat exchange, so start with a natural in-world greeting.\n"
                + "Keep it as 1 short first-person sentence.\n"
                + "Do not offer help, do not say ready, do not mention adventure plans, and do not ask what the player needs.\n";
        PromptDebugDumper.writePrompt("last_opening_greeting_repair_prompt", repairPrompt);
        return CoreCompaionMod.llm().generate(repairPrompt);
    }

    /**
     * Null or blank replies count as generic, so a first chat that came back empty is regenerated
     * with the greeting repair.
     */
    private static boolean isGenericReadyReply(String visibleReply) {
        return visibleReply == null
                || visibleReply.isBlank()
                || GENERIC_READY_REPLY.matcher(visibleReply).find()
                || OVERUSED_FALLBACK_TOPIC.matcher(visibleReply).find();
    }

    private static boolean hasVisibleGreeting(String visibleReply) {
        return visibleReply != null && VISIBLE_GREETING_REPLY.matcher(visibleReply).find();
    }

    private static String repairBodyTopicReply(String prompt) {
        String repairPrompt = prompt + "\n"
                + "The previous draft ignored or generically redirected the current mild body/anatomy remark.\n"
                + "Rewrite only the companion's next visible reply.\n"
                + "Answer the final current player line directly, in-character, non-graphically, and in 1 short sentence.\n"
                + "Do not scold. Do not repeat earlier replies. Do not redirect to adventures, ores, snacks, or foraging unless you first acknowledge the body comment.\n";
        PromptDebugDumper.writePrompt("last_body_topic_repair_prompt", repairPrompt);
        return CoreCompaionMod.llm().generate(repairPrompt);
    }

    private static String repairFlirtPacingReply(String prompt) {
        String repairPrompt = prompt + "\n"
                + "The previous draft handled a mild flirt or compliment like an assistant, a rejection, a formal acceptance, or an instant romance jump.\n"
                + "Rewrite only the companion's next visible reply.\n"
                + "Treat the final current player line as light flirting, not a proposal.\n"
                + "Keep it as 1 short first-person sentence from inside Minecraft.\n"
                + "React with gradual interest: a shy smile, light teasing, curiosity, or wanting to know the player better is good.\n"
                + "Do not say as an AI, assistant, accept, reject, reciprocate, appropriate, inappropriate, love, girlfriend, boyfriend, partner, or professional boundaries.\n";
        PromptDebugDumper.writePrompt("last_flirt_pacing_repair_prompt", repairPrompt);
        return CoreCompaionMod.llm().generate(repairPrompt);
    }

    private static String repairOverusedFallbackReply(String prompt) {
        String repairPrompt = prompt + "\n"
                + "The previous draft leaned on overused exploring/adventure/ore/snack/foraging filler.\n"
                + "Rewrite only the companion's next visible reply.\n"
                + "Answer the final current player line directly, in-character, and in 1 short sentence.\n"
                + "Do not use explore, exploring, adventure, ore, snack, or forage language unless the final player line specifically asks about that topic.\n"
                + "Do not repeat an earlier reply or ask a generic \"what sounds fun\" question.\n";
        PromptDebugDumper.writePrompt("last_overused_fallback_repair_prompt", repairPrompt);
        return CoreCompaionMod.llm().generate(repairPrompt);
    }

    private static String repairUnbondedVillageReply(String prompt) {
        String repairPrompt = prompt + "\n"
                + "The previous draft sounded like an already-owned helper.\n"
                + "Rewrite only the companion's next visible reply.\n"
                + "She is an unbonded Minecraft village companion who is still getting to know the player.\n"
                + "Keep it as 1 short first-person sentence.\n"
                + "Sound like a cautious person in the Minecraft village, not a support assistant.\n"
                + "Use recent chat, relationship state, or the immediate Minecraft situation as the anchor.\n"
                + "Do not use service-desk readiness/check-in language or promise work/following/jobs.\n";
        PromptDebugDumper.writePrompt("last_unbonded_village_repair_prompt", repairPrompt);
        return CoreCompaionMod.llm().generate(repairPrompt);
    }

    /**
     * The unbonded check looks at the prompt, not the companion, so it applies exactly when the
     * prompt carries the unbonded relationship text.
     */
    private static boolean needsUnbondedVillageRepair(String prompt, String companionName, String rawReply) {
        if (prompt == null || rawReply == null || !UNBONDED_VILLAGE_CONTEXT.matcher(prompt).find()) {
            return false;
        }
        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(rawReply));
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        return UNBONDED_HELPER_REPLY.matcher(visibleReply).find();
    }

    /**
     * Runs only when the player's line matched MILD_FLIRT_OR_COMPLIMENT. A blank reply also counts
     * as a problem.
     */
    private static boolean needsFlirtPacingRepair(String playerMessage, String companionName, String rawReply) {
        if (playerMessage == null || rawReply == null || !MILD_FLIRT_OR_COMPLIMENT.matcher(playerMessage).find()) {
            return false;
        }
        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(rawReply));
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        return visibleReply.isBlank() || FLIRT_PACING_PROBLEM_REPLY.matcher(visibleReply).find();
    }

    /**
     * A null raw reply or a blank visible reply always needs repair. Filler topics need repair
     * only when the player's line did not ask about them. For "tell me a joke" answered with
     * "let's go exploring", the reply is repaired.
     */
    private static boolean needsOverusedFallbackRepair(String playerMessage, String companionName, String rawReply) {
        if (rawReply == null) {
            return true;
        }
        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(rawReply));
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        if (visibleReply.isBlank()) {
            return true;
        }
        if (!OVERUSED_FALLBACK_TOPIC.matcher(visibleReply).find()) {
            return false;
        }
        return playerMessage == null || !OVERUSED_TOPIC_REQUEST.matcher(playerMessage).find();
    }

    /**
     * Only body remarks are checked here. A blank reply is always repaired.
     */
    private static boolean needsBodyTopicRepair(String playerMessage, String companionName, String rawReply) {
        if (playerMessage == null || rawReply == null || !MILD_BODY_TOPIC.matcher(playerMessage).find()) {
            return false;
        }
        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(rawReply));
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName).toLowerCase(Locale.ROOT);
        if (visibleReply.isBlank()) {
            return true;
        }
        // Any acknowledgement word means the remark was addressed, even if filler follows, so no
        // repair is made.
        if (MILD_BODY_TOPIC.matcher(visibleReply).find()
                || visibleReply.contains("body")
                || visibleReply.contains("compliment")
                || visibleReply.contains("flatter")
                || visibleReply.contains("respect")) {
            return false;
        }
        // Repair happens only when the reply redirects to one of these stock filler phrases. A
        // reply that changes the subject some other way is left as it is.
        return visibleReply.contains("what sounds fun")
                || visibleReply.contains("what kind of stuff")
                || visibleReply.contains("what do you like")
                || visibleReply.contains("lots of things")
                || visibleReply.contains("all sorts of things")
                || visibleReply.contains("adventures")
                || visibleReply.contains("best ores")
                || visibleReply.contains("snacks")
                || visibleReply.contains("forage")
                || visibleReply.contains("keep things light");
    }

    private static void replyAndStartPlannerGoal(class_3222 player, UUID uuid, CoreCompaionConfig config,
                                                  String companionName, String playerMessage, GoalRequest request) {
        // On failure the planner's own message is spoken as the companion line and stored without
        // a model call. This path stores it without the memory epoch check.
        CompanionActionService.Result result = GoalPlanner.start(player, request);
        if (!result.success()) {
            String visibleReply = result.message();
            ConversationMemory.remember(uuid, playerMessage, visibleReply, config.chatLength());
            CompanionPersistentMemory.rememberInteraction(player, playerMessage, visibleReply);
            player.method_7353(class_2561.method_43470(companionName + ": " + visibleReply), false);
            CoreCompaionNetworking.sendCompanionSpeech(player, visibleReply);
            return;
        }
        String detail = "";
        // The extra detail singles out two request variants (logs, melon) so the acknowledgement
        // names them.
        if (request.type() == GoalType.GET_WOOD && request.woodOutput() == GoalRequest.WoodOutput.LOGS) {
            detail = "get them logs specifically";
        } else if (request.type() == GoalType.GET_FOOD && request.foodTarget() == GoalRequest.FoodTarget.MELON) {
            detail = "get them melon specifically";
        }
        String situation = "The player just asked you to \"" + request.type().displayName() + "\""
                + (detail.isBlank() ? "" : " (" + detail + ")")
                + " and you've set off to do it. Acknowledge it briefly and warmly, in character.";
        // This line goes through CompanionLineGenerator directly, so it is not subject to the
        // deterministic line cooldown used by speakSituationInCharacter.
        CompanionManager.getFor(player).ifPresent(companion ->
                CompanionLineGenerator.generate(player, companion, situation, line -> {
                    ConversationMemory.remember(uuid, playerMessage, line, config.chatLength());
                    CompanionPersistentMemory.rememberInteraction(player, playerMessage, line);
                    CompanionLineGenerator.speak(player, companion, line, true);
                }));
    }

    /**
     * Speaks one in-character line for the given situation and mirrors it into chat.
     * Throttled per player.
     */
    private static void speakSituationInCharacter(class_3222 player, CompanionEntity companion, UUID uuid, CoreCompaionConfig config,
                                                  String playerMessage, String situation) {
        // The cooldown is per player, not per companion. A second deterministic line within 1500
        // ms is dropped silently, while the caller's action still runs.
        if (companion == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long nextAllowed = NEXT_DETERMINISTIC_LINE_AT.get(uuid);
        if (nextAllowed != null && now < nextAllowed) {
            return;
        }
        // The next allowed time is written before generation starts, so the window is counted from
        // the request.
        NEXT_DETERMINISTIC_LINE_AT.put(uuid, now + DETERMINISTIC_LINE_COOLDOWN_MILLIS);
        String companionName = companion.method_5476().getString();
        // Same epoch guard as ask: the line is shown in any case but stored only if memory was not
        // cleared meanwhile.
        int memoryEpochAtRequest = CompanionPersistentMemory.clearEpoch(uuid);
        CompanionLineGenerator.generate(player, companion, situation, line -> {
            if (CompanionPersistentMemory.clearEpoch(uuid) == memoryEpochAtRequest) {
                ConversationMemory.remember(uuid, playerMessage, line, config.chatLength());
                CompanionPersistentMemory.rememberInteraction(player, playerMessage, line);
            }
            player.method_7353(class_2561.method_43470(companionName + ": " + line), false);
            CoreCompaionNetworking.sendCompanionSpeech(player, line);
        });
    }

    private static void sendSystemFeedback(class_3222 player, String message) {
        player.method_7353(class_2561.method_43470(message), false);
    }

    private static boolean isCompanionLocationQuestion(String message) {
        return message != null && COMPANION_LOCATION_QUESTION.matcher(message).find();
    }

    private static boolean replyWithCompanionHungerState(class_3222 player, UUID uuid, CoreCompaionConfig config,
                                                          String companionName, String playerMessage,
                                                          Optional<CompanionEntity> chatCompanion) {
        // Not a hunger question means the next handler gets the message.
        if (playerMessage == null || !HUNGER_STATE_QUESTION.matcher(playerMessage).find()) {
            return false;
        }
        Optional<CompanionEntity> liveCompanion = liveChatCompanion(player, chatCompanion);
        // Answered with a system line, and true is returned so the model does not invent a hunger
        // value.
        if (liveCompanion.isEmpty()) {
            sendSystemFeedback(player, companionName + " has no loaded body right now, so her hunger can't be checked.");
            return true;
        }
        CompanionEntity companion = liveCompanion.get();
        int hunger = companion.getCompanionHunger();
        int max = companion.getMaxCompanionHunger();
        // Thresholds are 6 and below, 7 to 12, and above 12. Hunger 10 gives "a little hungry",
        // and 4 gives "quite hungry".
        String feeling = hunger <= 6 ? "quite hungry and could use food soon"
                : hunger <= 12 ? "a little hungry" : "doing fine on food";
        String situation = "The player asked how hungry you are. Your hunger is " + hunger + " out of " + max
                + ", so you are " + feeling
                + ". Tell them in your own words and in character, keeping the numbers accurate.";
        speakSituationInCharacter(player, companion, uuid, config, playerMessage, situation);
        return true;
    }

    private static void replyWithCompanionLocation(class_3222 player, UUID uuid, CoreCompaionConfig config,
                                                   String companionName, String playerMessage,
                                                   Optional<CompanionEntity> chatCompanion) {
        // Non-owners can ask too; the companion comes from liveChatCompanion.
        Optional<CompanionEntity> liveCompanion = liveChatCompanion(player, chatCompanion);
        if (liveCompanion.isEmpty()) {
            sendSystemFeedback(player, companionName + " has no loaded body to locate right now.");
            return;
        }
        CompanionEntity companion = liveCompanion.get();
        class_2338 pos = companion.method_24515();
        boolean sameDimension = companion.method_37908() == player.method_51469();
        String dimensionId = companion.method_37908().method_27983().method_29177().toString();
        // The distance is the square root of method_5858's value, rounded. A value of 2500 gives
        // "about 50 blocks". A companion in another world gets the different-dimension wording
        // instead.
        String whereTo = sameDimension
                ? "about " + Math.round(Math.sqrt(companion.method_5858(player))) + " blocks from the player"
                : "in a different dimension from the player";
        String situation = "The player asked where you are. You are at coordinates "
                + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()
                + " in " + dimensionId + ", " + whereTo + ". Tell them where you are in your own words and in character, "
                + "keeping the coordinates accurate.";
        speakSituationInCharacter(player, companion, uuid, config, playerMessage, situation);
    }

    private static boolean replyWithNearestVillage(class_3222 player, UUID uuid, CoreCompaionConfig config,
                                                   String companionName, String playerMessage) {
        if (!isVillageLocationRequest(playerMessage)) {
            return false;
        }
        // Only a class_3218 world can be searched, so other world types get feedback instead of a
        // search.
        if (!(player.method_51469() instanceof class_3218 level)) {
            sendSystemFeedback(player, "Villages can only be located from a server world.");
            return true;
        }
        class_2338 origin = player.method_24515();
        // The feedback text for a failed search equates the radius argument 100 with about 1600
        // blocks.
        class_2338 village = level.method_8487(class_7045.field_37045, origin, 100, false);
        if (village == null) {
            sendSystemFeedback(player, "No village could be located within about 1600 blocks from here.");
            return true;
        }
        int dx = village.method_10263() - origin.method_10263();
        int dz = village.method_10260() - origin.method_10260();
        // Horizontal distance only. dx=300 and dz=-400 give 500 blocks, and horizontalDirection
        // turns that into "north-east".
        int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        String direction = horizontalDirection(dx, dz);
        String coords = village.method_10263() + " " + village.method_10264() + " " + village.method_10260();
        // The result is stored as a meaningful event with importance 60, so later prompts can
        // refer to it.
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "located village",
                "nearest village about " + distance + " blocks " + direction + " at " + coords, 60);

        Optional<CompanionEntity> companion = CompanionManager.getForOrNearestVillageCandidate(player, 12.0D);
        // Without a companion nearby the answer is plain system text with the same numbers.
        if (companion.isEmpty()) {
            sendSystemFeedback(player, "Nearest village: about " + distance + " blocks " + direction + " at " + coords + ".");
            return true;
        }

        String situation = "The player asked where the nearest village is. You located one about " + distance
                + " blocks " + direction + ", at coordinates " + coords
                + ". Tell them in your own words and in character, keeping the distance and coordinates accurate.";
        speakSituationInCharacter(player, companion.get(), uuid, config, playerMessage, situation);
        return true;
    }

    private static boolean replyAndRunGuideToLocationRequest(class_3222 player, UUID uuid, CoreCompaionConfig config,
                                                             String companionName, String playerMessage,
                                                             boolean allowOwnedCompanionActions) {
        // Needs both a guide phrase and, below, a resolvable destination. Otherwise false lets
        // later handlers or the model answer.
        if (playerMessage == null || !GUIDE_TO_LOCATION_REQUEST.matcher(playerMessage).find()) {
            return false;
        }
        if (!allowOwnedCompanionActions || !CoreCompaionMod.config().companionAiActionsEnabled()) {
            return false;
        }
        String name = guideLocationTargetName(playerMessage);
        if (name == null) {
            return false;
        }
        Optional<CompanionPersistentMemory.RememberedLocationView> remembered =
                CompanionPersistentMemory.findRememberedLocation(player, name);
        // An unknown place is answered with instructions to save one, and true is returned so the
        // model does not invent a route.
        if (remembered.isEmpty()) {
            sendSystemFeedback(player, "No " + guideTargetLabel(name) + " is saved yet. "
                    + "Stand where you want it and ask " + companionName + " to remember this spot.");
            return true;
        }
        CompanionPersistentMemory.RememberedLocationView location = remembered.get();
        // The remembered location's stored name is passed, not the word the player typed.
        CompanionActionService.Result result = CompanionActionService.execute(player, "goto_memory " + location.name());
        if (!result.success()) {
            // The service message is used when present; otherwise a generic "can't be reached"
            // line is shown.
            sendSystemFeedback(player, result.message().isBlank() ? "That location can't be reached right now." : result.message());
            return true;
        }
        String situation = "The player asked you to take them to " + describeGuideTarget(location)
                + ", and you've set off to lead them there. Acknowledge it briefly and tell them to stay close, "
                + "in your own words and in character.";
        CompanionManager.getFor(player).ifPresent(companion ->
                speakSituationInCharacter(player, companion, uuid, config, playerMessage, situation));
        return true;
    }

    /**
     * Home, base or house map to "base" and any "farm" substring (including "farmland") maps to
     * "farm". Otherwise the destination word after to/towards is used. "lead me to the mine" gives
     * "mine", and "take me there" gives null.
     */
    private static String guideLocationTargetName(String playerMessage) {
        String text = playerMessage.toLowerCase(Locale.ROOT);
        if (text.matches(".*\\b(?:home|base|house)\\b.*")) {
            return "base";
        }
        if (text.contains("farm")) {
            return "farm";
        }
        Matcher matcher = GUIDE_DESTINATION.matcher(text);
        if (matcher.find()) {
            String captured = matcher.group(1);
            if (captured != null && !captured.isBlank()
                    && !captured.equals("me") && !captured.equals("you") && !captured.equals("here")) {
                return captured;
            }
        }
        return null;
    }

    /**
     * Only the two built-in names get article labels; any other name is quoted as given.
     */
    private static String guideTargetLabel(String name) {
        return switch (name) {
            case "base" -> "a base";
            case "farm" -> "a farm";
            default -> "a place called '" + name + "'";
        };
    }

    /**
     * When name and kind are equal the location reads as "your base"; otherwise as "the farm 'east
     * field'".
     */
    private static String describeGuideTarget(CompanionPersistentMemory.RememberedLocationView location) {
        if (location.name().equalsIgnoreCase(location.kind())) {
            return "your " + location.kind();
        }
        return "the " + location.kind() + " '" + location.name() + "'";
    }

    private static boolean replyWithLookTargetRequest(class_3222 player, UUID uuid, CoreCompaionConfig config,
                                                      String companionName, String playerMessage,
                                                      boolean allowOwnedCompanionActions) {
        if (playerMessage == null || playerMessage.isBlank()) {
            return false;
        }
        boolean question = LOOK_TARGET_QUESTION.matcher(playerMessage).find();
        boolean mine = LOOK_MINE_REQUEST.matcher(playerMessage).find();
        boolean go = LOOK_GOTO_REQUEST.matcher(playerMessage).find();
        // None of the three look patterns matched, so the message is not about the crosshair
        // target.
        if (!question && !mine && !go) {
            return false;
        }
        // Questions are answered for anyone, but mine and goto need an owned companion.
        if (!question && !allowOwnedCompanionActions) {
            return false;
        }
        // Casts along the player's view with the argument 64.0. Only a class_3965 hit whose type
        // equals field_1332 is used, and a block whose state reports method_26215 true is ignored.
        class_239 hit = player.method_5745(64.0D, 1.0F, false);
        if (!(hit instanceof class_3965 blockHit)
                || hit.method_17783() != class_239.class_240.field_1332) {
            return false;
        }
        class_2338 pos = blockHit.method_17777();
        class_2680 state = player.method_51469().method_8320(pos);
        if (state.method_26215()) {
            return false;
        }
        // The block's registry id string is used both in the situation text and as the mine
        // target.
        String blockName = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String coords = pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
        String situation;
        String autoCommand = "";
        // Precedence is question, then mine, then goto, so "what is that, mine it" is treated only
        // as a question.
        if (question) {
            situation = "The player asked what they're looking at. They're looking at " + blockName
                    + " at " + coords + ". Tell them what it is in your own words and in character, "
                    + "keeping the block name and coordinates accurate.";
        } else if (mine) {
            situation = "The player asked you to mine the block they're looking at, which is " + blockName
                    + ". Acknowledge that you're going to mine it, in your own words and in character.";
            autoCommand = "mine " + blockName + " 1 16";
        } else {
            // The target is the block beside the hit, in the direction method_17780 reports. If
            // that block's state is not empty, the spot above the hit block is used instead.
            class_2338 dest = pos.method_10093(blockHit.method_17780());
            if (!player.method_51469().method_8320(dest).method_26215()) {
                dest = pos.method_10084();
            }
            situation = "The player asked you to go to the spot they're looking at. You're heading there now. "
                    + "Acknowledge it briefly, in your own words and in character.";
            autoCommand = "goto " + dest.method_10263() + " " + dest.method_10264() + " " + dest.method_10260();
        }

        // The line is spoken first and the command runs after it. Without a companion, only a
        // question still gets a system answer.
        Optional<CompanionEntity> companion = liveChatCompanion(player, CompanionManager.getFor(player));
        if (companion.isPresent()) {
            speakSituationInCharacter(player, companion.get(), uuid, config, playerMessage, situation);
        } else if (question) {
            sendSystemFeedback(player, "Looking at " + blockName + " at " + coords + ".");
        }
        if (!autoCommand.isBlank()) {
            runCompanionAction(player, autoCommand);
        }
        return true;
    }

    /**
     * Topic and cue must both be present; blank messages never count.
     */
    private static boolean isVillageLocationRequest(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        return VILLAGE_LOCATION_TOPIC.matcher(message).find()
                && VILLAGE_LOCATION_CUE.matcher(message).find();
    }

    /**
     * Offsets under 8 blocks on an axis are ignored, and both under 8 gives "from here". Negative
     * dz is north and positive dx is east, so dx=20 with dz=3 gives "east".
     */
    private static String horizontalDirection(int dx, int dz) {
        if (Math.abs(dx) < 8 && Math.abs(dz) < 8) {
            return "from here";
        }
        String vertical = dz <= -8 ? "north" : dz >= 8 ? "south" : "";
        String horizontal = dx >= 8 ? "east" : dx <= -8 ? "west" : "";
        if (!vertical.isBlank() && !horizontal.isBlank()) {
            return vertical + "-" + horizontal;
        }
        return !vertical.isBlank() ? vertical : horizontal;
    }

    /**
     * Runs only for owned companions with a recognised eat request, and only claims the message
     * when doesNotNeedFood is true.
     */
    private static boolean replyWithFullStateForEatRequest(class_3222 player, String playerMessage, boolean allowOwnedCompanionActions) {
        if (!allowOwnedCompanionActions) {
            return false;
        }
        Optional<CompanionActionCatalog.EatRequest> eatRequest = eatRequestForPlayerMessage(playerMessage);
        if (eatRequest.isEmpty()) {
            return false;
        }
        Optional<CompanionEntity> companion = CompanionManager.getFor(player);
        if (companion.isEmpty()) {
            return false;
        }
        CompanionEntity entity = companion.get();
        if (!entity.doesNotNeedFood()) {
            return false;
        }
        // A model reaction queued by PassiveReactionService replaces the fixed line. The fallback
        // line is used only when nothing was queued. Both paths return true, so no eating happens.
        boolean queuedModelReaction = PassiveReactionService.companionFullEatRequest(
                entity,
                entity.carriedFoodPreview(eatRequest.get().itemId()),
                entity.getCompanionHunger(),
                entity.getMaxCompanionHunger()
        );
        if (!queuedModelReaction) {
            replyWithFullEatFallback(player, entity, playerMessage);
        }
        return true;
    }

    private static void replyWithFullEatFallback(class_3222 player, CompanionEntity companion, String playerMessage) {
        CoreCompaionConfig config = CoreCompaionMod.config();
        UUID uuid = player.method_5667();
        String situation = "The player asked you to eat, but you're already full and don't need food right now. "
                + "Let them know you're full, in your own words and in character.";
        speakSituationInCharacter(player, companion, uuid, config, playerMessage, situation);
    }

    /**
     * The catalog's natural parse comes first. Otherwise the fallback command is parsed again, but
     * only if it starts with "eat", so "defend 16" or a hunt command never turns into an eat
     * request.
     */
    private static Optional<CompanionActionCatalog.EatRequest> eatRequestForPlayerMessage(String playerMessage) {
        CompanionActionCatalog.ParseResult naturalAction = CompanionActionCatalog.parse(playerMessage);
        if (naturalAction.valid() && naturalAction.request() instanceof CompanionActionCatalog.EatRequest eatRequest) {
            return Optional.of(eatRequest);
        }

        String fallbackCommand = fallbackCompanionActionForPlayerMessage(playerMessage);
        if (!fallbackCommand.startsWith("eat")) {
            return Optional.empty();
        }
        CompanionActionCatalog.ParseResult fallbackAction = CompanionActionCatalog.parse(fallbackCommand);
        if (fallbackAction.valid() && fallbackAction.request() instanceof CompanionActionCatalog.EatRequest eatRequest) {
            return Optional.of(eatRequest);
        }
        return Optional.empty();
    }

    /**
     * A null item id gives the bare "eat" command.
     */
    private static String eatCommand(CompanionActionCatalog.EatRequest request) {
        return request.itemId() == null ? "eat" : "eat " + request.itemId();
    }

    /**
     * These commands come from the player's own words and replace any model commands in ask; other
     * fallbacks run only when the model sent none.
     */
    private static boolean shouldPreferDeterministicCompanionCommand(String command) {
        return command != null
                && (command.startsWith("hunt ")
                || command.startsWith("defend")
                || command.equals("sleep_routine"));
    }

    /**
     * Login lines do not use the chat request slot or cooldown, so they can run alongside a chat
     * request.
     */
    public static void playerLoggedIn(class_3222 player, CompanionPersistentMemory.LoginMemory loginMemory) {
        if (!CoreCompaionMod.config().passiveReactionsEnabled()) {
            return;
        }
        CoreCompaionConfig config = CoreCompaionMod.config();
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        String companionName = CompanionManager.getFor(player)
                .map(companion -> companion.method_5476().getString())
                .orElse(config.companionName());
        String prompt = CompanionChatPrompts.buildLoginPrompt(player, companionName, config, loginMemory);
        PromptDebugDumper.writePrompt("last_login_prompt", prompt);

        CompletableFuture
                .supplyAsync(() -> generateLoginReply(prompt, companionName, loginMemory), OLLAMA_EXECUTOR)
                .whenComplete((reply, failure) -> server.execute(() -> {
                    // The captured player object is used here. A failure or a true method_14239
                    // check drops the greeting silently.
                    if (failure != null || player.method_14239()) {
                        return;
                    }
                    CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(reply));
                    extracted.expression().ifPresent(expression -> CompanionManager.getFor(player)
                            .ifPresent(companion -> companion.setCatExpression(expression)));
                    applyHiddenStateUpdates(player, extracted);
                    String visibleMessage = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
                    if (visibleMessage.isBlank()) {
                        return;
                    }
                    // Stored under a synthetic player line built from the away text, so later
                    // prompts see the login as part of the conversation.
                    ConversationMemory.remember(player.method_5667(), "[logged in after " + loginMemory.awayText() + "]", visibleMessage, config.chatLength());
                    player.method_7353(class_2561.method_43470(companionName + ": " + visibleMessage), false);
                    CoreCompaionNetworking.sendCompanionSpeech(player, visibleMessage);
                }));
    }

    private static String generateLoginReply(String prompt, String companionName, CompanionPersistentMemory.LoginMemory loginMemory) {
        String firstReply = CoreCompaionMod.llm().generate(prompt);
        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(firstReply));
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        // A null login memory counts as a return login. A first known login must contain a
        // greeting, and any login reply must avoid generic readiness.
        boolean firstKnownLogin = loginMemory != null && loginMemory.firstKnownLogin();
        boolean needsRepair = isGenericReadyReply(visibleReply)
                || firstKnownLogin && !hasVisibleGreeting(visibleReply);
        if (!needsRepair) {
            return firstReply;
        }
        String repairPrompt = prompt + "\n"
                + "The previous draft sounded like a receptionist, helper, quest giver, or generic task assistant.\n"
                + "Rewrite only the companion's next visible reply.\n"
                + "Keep it as 1 short first-person sentence from inside Minecraft.\n"
                + "If this is the first remembered login, make it a natural greeting/introduction.\n"
                + "If this is a return login, make it a natural return greeting.\n"
                + "Do not offer help, do not say ready, do not mention adventure plans, and do not ask what the player needs.\n";
        PromptDebugDumper.writePrompt("last_login_greeting_repair_prompt", repairPrompt);
        return CoreCompaionMod.llm().generate(repairPrompt);
    }

    /**
     * Passive reactions are checked only after the cheaper null and liveness checks.
     */
    public static void speakRelationshipShift(class_3222 player, CompanionEntity companion, RelationshipLevel level) {
        if (player == null || companion == null || level == null || !companion.method_5805()) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        CoreCompaionConfig config = CoreCompaionMod.config();
        String companionName = companion.method_5476().getString();
        if (!config.passiveReactionsEnabled()) {
            return;
        }
        String prompt = CompanionChatPrompts.buildRelationshipShiftPrompt(player, companion, companionName, config, level);
        PromptDebugDumper.writePrompt("last_relationship_shift_prompt", prompt);

        CompletableFuture
                .supplyAsync(() -> CoreCompaionMod.llm().generate(prompt), OLLAMA_EXECUTOR)
                .whenComplete((reply, failure) -> server.execute(() -> {
                    // The companion is re-checked on the server thread because it may have died
                    // during generation.
                    if (player.method_14239() || !companion.method_5805()) {
                        return;
                    }
                    // On failure the message stays empty, and speakGeneratedCompanionLine then
                    // does nothing.
                    String visibleMessage = "";
                    if (failure == null) {
                        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(reply));
                        extracted.expression().ifPresent(companion::setCatExpression);
                        visibleMessage = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
                    }
                    speakGeneratedCompanionLine(player, companion, companionName, visibleMessage, config,
                            "[grew closer to " + CompanionChatPrompts.cleanInline(player.method_5477().getString()) + "]");
                }));
    }

    public static void speakFoodReaction(class_3222 player, CompanionEntity companion, String foodName,
                                         CompanionFoodPreferences.Sentiment sentiment) {
        if (player == null || companion == null || foodName == null || sentiment == null || !companion.method_5805()) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }
        CoreCompaionConfig config = CoreCompaionMod.config();
        String companionName = companion.method_5476().getString();
        // The food name is cleaned for inline use before it goes into the memory note that stands
        // in for the player's line.
        String memoryNote = "[shared a meal: " + CompanionChatPrompts.cleanInline(foodName) + "]";
        if (!config.passiveReactionsEnabled()) {
            return;
        }
        String prompt = CompanionChatPrompts.buildFoodReactionPrompt(player, companion, companionName, config, foodName, sentiment);
        PromptDebugDumper.writePrompt("last_food_reaction_prompt", prompt);

        CompletableFuture
                .supplyAsync(() -> CoreCompaionMod.llm().generate(prompt), OLLAMA_EXECUTOR)
                .whenComplete((reply, failure) -> server.execute(() -> {
                    if (player.method_14239() || !companion.method_5805()) {
                        return;
                    }
                    String visibleMessage = "";
                    if (failure == null) {
                        CompanionActionParser.ExtractedReply extracted = CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(reply));
                        extracted.expression().ifPresent(companion::setCatExpression);
                        visibleMessage = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
                    }
                    speakGeneratedCompanionLine(player, companion, companionName, visibleMessage, config, memoryNote);
                }));
    }

    /**
     * Shared tail of the relationship and food reactions. Blank text is dropped, and there is no
     * memory epoch check here.
     */
    private static void speakGeneratedCompanionLine(class_3222 player,
                                                    CompanionEntity companion,
                                                    String companionName,
                                                    String visibleMessage,
                                                    CoreCompaionConfig config,
                                                    String memoryNote) {
        if (visibleMessage == null || visibleMessage.isBlank()) {
            return;
        }
        ConversationMemory.remember(player.method_5667(), memoryNote, visibleMessage, config.chatLength());
        player.method_7353(class_2561.method_43470(companionName + ": " + visibleMessage), false);
        CoreCompaionNetworking.sendCompanionSpeech(player, visibleMessage);
    }

    /**
     * Each update is optional. The memory command is the only one that writes to disk immediately.
     */
    private static void applyHiddenStateUpdates(class_3222 player, CompanionActionParser.ExtractedReply extracted) {
        extracted.goalUpdate().ifPresent(goal -> CompanionPersistentMemory.setCurrentGoal(player, goal));
        extracted.moodUpdate().ifPresent(update -> CompanionPersistentMemory.setCurrentMood(player, update.mood(), update.reason()));
        extracted.memoryCommand().ifPresent(command -> runMemoryCommand(player, command));
    }

    private static void runMemoryCommand(class_3222 player, String payload) {
        CompanionPersistentMemory.MemoryCommandResult result = CompanionPersistentMemory.rememberIntentional(player, payload);
        // Saved right away so an intentional memory survives a crash before the next regular save.
        CompanionPersistentMemory.saveIfDirty();
        if (!result.success()) {
            player.method_7353(class_2561.method_43470("Companion memory skipped: " + result.message()), false);
        }
    }

    private static void runSocialAction(class_3222 player, String payload) {
        CompanionSocialActionService.Result result = CompanionSocialActionService.execute(player, payload);
        if (!result.success()) {
            player.method_7353(class_2561.method_43470("Companion social action skipped: " + result.message()), false);
        }
    }

    private static void runCompanionAction(class_3222 player, String payload) {
        // Unlike queueCompanionAction, a disabled config is reported to the player so they can see
        // why nothing happened.
        if (!CoreCompaionMod.config().companionAiActionsEnabled()) {
            player.method_7353(class_2561.method_43470("CoreCompanion wanted to use a companion action, but companionAiActions is disabled in config."), false);
            return;
        }
        CompanionActionService.Result result = CompanionActionService.execute(player, payload);
        // Every attempt is recorded, with failures at importance 80 against 65 for success, before
        // any message is shown.
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "companion action", payload + " -> " + result.message(), result.success() ? 65 : 80);
        // A result with a blank message is recorded but not shown.
        if (result.message().isBlank()) {
            return;
        }
        if (result.success()) {
            player.method_7353(class_2561.method_43470("Companion action: " + result.message()), false);
        } else {
            player.method_7353(class_2561.method_43470("Companion action error: " + result.message()), false);
        }
    }

    private static void runCompanionPlan(class_3222 player, String payload) {
        // A directive that cannot be parsed is reported and not started.
        Optional<GoalRequest> request = GoalPlanner.parseDirective(payload);
        if (request.isEmpty()) {
            player.method_7353(class_2561.method_43470("Companion plan skipped: unsupported plan directive."), false);
            return;
        }
        CompanionActionService.Result result = GoalPlanner.start(player, request.get());
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "companion planner", payload + " -> " + result.message(), result.success() ? 65 : 80);
        if (result.success()) {
            player.method_7353(class_2561.method_43470("Companion plan: " + result.message()), false);
        } else {
            player.method_7353(class_2561.method_43470("Companion plan error: " + result.message()), false);
        }
    }

    private static void queueCompanionAction(class_3222 player, String payload) {
        // Queued commands are dropped silently when actions are disabled; the first command
        // already produced the warning.
        if (!CoreCompaionMod.config().companionAiActionsEnabled()) {
            return;
        }
        CompanionActionService.Result result = CompanionActionService.enqueue(player, payload);
        // Queue entries are recorded at 60 on success and 75 on failure, one step below immediate
        // actions.
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "companion action queued", payload + " -> " + result.message(), result.success() ? 60 : 75);
        if (result.success()) {
            player.method_7353(class_2561.method_43470("Queued: " + result.message()), false);
        } else {
            player.method_7353(class_2561.method_43470("Companion queue error: " + result.message()), false);
        }
    }

    private static String fallbackSocialActionForPlayerMessage(class_3222 player, String playerMessage) {
        if (playerMessage == null || playerMessage.isBlank()) {
            return "";
        }
        // All the pattern checks below run on this lowercased copy, which is why PLAYER_LEAD_TERM
        // has no case flag.
        String message = playerMessage.toLowerCase(Locale.ROOT);
        String socialEmote = fallbackSocialEmoteForPlayerMessage(player, message);
        if (!socialEmote.isBlank()) {
            return socialEmote;
        }
        boolean leadTerm = PLAYER_LEAD_TERM.matcher(message).find();
        // Release is tested before attach, so "take the leash off me" is never read as an attach
        // even though it contains a lead word.
        if (PLAYER_LEAD_RELEASE_REQUEST.matcher(message).find()
                || leadTerm && PLAYER_LEAD_PRONOUN_RELEASE_REQUEST.matcher(message).find()
                || hasActivePlayerLeadContext(player) && PLAYER_LEAD_CONTEXTUAL_PRONOUN_RELEASE_REQUEST.matcher(message).find()) {
            return CompanionSocialActionService.releasePlayerLeadRequestPayload();
        }
        if (PLAYER_LEAD_ATTACH_REQUEST.matcher(message).find()
                || leadTerm && PLAYER_LEAD_PRONOUN_ATTACH_REQUEST.matcher(message).find()
                || PLAYER_LEAD_CONTEXTUAL_PRONOUN_ATTACH_REQUEST.matcher(message).find()) {
            return CompanionSocialActionService.playerLeadRequestPayload();
        }
        return "";
    }

    private static String fallbackSocialEmoteForPlayerMessage(class_3222 player, String message) {
        // Only wave and lean are derived from player text here, and both need the relationship
        // check in canStartSocialEmote.
        if (message == null || message.isBlank() || SOCIAL_EMOTE_NEGATION.matcher(message).find()) {
            return "";
        }
        if (WAVE_REQUEST.matcher(message).find() && canStartSocialEmote(player, "wave")) {
            return CompanionSocialActionService.socialEmoteRequestPayload("wave");
        }
        if (LEAN_REQUEST.matcher(message).find() && canStartSocialEmote(player, "lean")) {
            return CompanionSocialActionService.socialEmoteRequestPayload("lean");
        }
        return "";
    }

    private static String socialActionForReplyOrMessage(class_3222 player,
                                                        String rawReply,
                                                        CompanionActionParser.ExtractedReply extracted,
                                                        String playerMessage) {
        // An explicit action tag from the model is used only if the relationship allows it. A
        // refused emote falls through to the reply and then the player-message fallbacks.
        String explicitAction = extracted.socialAction().orElse("");
        if (!explicitAction.isBlank() && socialActionAllowedForRelationship(player, explicitAction)) {
            return explicitAction;
        }
        String fallbackFromReply = fallbackSocialActionForModelReply(player, rawReply);
        if (!fallbackFromReply.isBlank()) {
            return fallbackFromReply;
        }
        return fallbackSocialActionForPlayerMessage(player, playerMessage);
    }

    private static boolean hasActivePlayerLeadContext(class_3222 player) {
        if (player == null) {
            return false;
        }
        // Counts both directions: a lead attached from the companion to the player, or the
        // companion leading the player.
        return CompanionManager.getFor(player)
                .map(companion -> companion.isPlayerLeadAttachedTo(player) || companion.isLeadingPlayer())
                .orElse(false);
    }

    private static String fallbackSocialActionForModelReply(class_3222 player, String rawReply) {
        if (rawReply == null || rawReply.isBlank()) {
            return "";
        }
        // Escapes are unescaped and carriage returns become newlines, so the JSON and offer
        // patterns see the reply as plain text.
        String cleaned = CompanionReplySanitizer.unescapeVisibleEscapes(rawReply).replace('\r', '\n');
        // Any "success" or "accepted" false in the reply cancels every reply-based social
        // fallback, including emote offers.
        if (GENERIC_FAILED_ACTION_JSON.matcher(cleaned).find()) {
            return "";
        }
        if (GENERIC_RELEASE_PLAYER_LEAD_JSON.matcher(cleaned).find()) {
            return CompanionSocialActionService.releasePlayerLeadRequestPayload();
        }
        if (GENERIC_PLAYER_LEAD_JSON.matcher(cleaned).find()) {
            return CompanionSocialActionService.playerLeadRequestPayload();
        }
        String modelSocialEmote = fallbackSocialEmoteForModelReply(player, cleaned);
        if (!modelSocialEmote.isBlank()) {
            return modelSocialEmote;
        }
        return "";
    }

    private static String fallbackSocialEmoteForModelReply(class_3222 player, String reply) {
        if (reply == null || reply.isBlank() || SOCIAL_EMOTE_NEGATION.matcher(reply).find()) {
            return "";
        }
        if (MODEL_WAVE_OFFER.matcher(reply).find() && canStartSocialEmote(player, "wave")) {
            // The extra "companion_choice" argument marks the emote as the companion's own offer
            // rather than a player request.
            return CompanionSocialActionService.socialEmoteRequestPayload("wave", "companion_choice");
        }
        if (MODEL_LEAN_OFFER.matcher(reply).find() && canStartSocialEmote(player, "lean")) {
            return CompanionSocialActionService.socialEmoteRequestPayload("lean", "companion_choice");
        }
        return "";
    }

    private static boolean socialActionAllowedForRelationship(class_3222 player, String payload) {
        Optional<String> action = socialActionName(payload);
        // A missing name or a non-emote action (such as a lead payload) is allowed; only hug,
        // kiss, wave and lean are gated.
        if (action.isEmpty() || !SOCIAL_EMOTE_ACTIONS.contains(action.get())) {
            return true;
        }
        return canStartSocialEmote(player, action.get());
    }

    private static boolean canStartSocialEmote(class_3222 player, String action) {
        if (player == null || action == null || action.isBlank()) {
            return false;
        }
        // Requires an owned companion, a registry definition with an emote id, and a relationship
        // level at least the definition's minimum. Anything missing yields false.
        return CompanionManager.getFor(player)
                .flatMap(companion -> InteractionRegistry.get(action)
                        .filter(definition -> definition.emoteId() != null)
                        .map(definition -> InteractionHandler.relationshipLevelFor(companion, player)
                                .isAtLeast(definition.minRelationship())))
                .orElse(false);
    }

    private static Optional<String> socialActionName(String payload) {
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        Matcher matcher = SOCIAL_ACTION_NAME.matcher(payload.trim());
        if (!matcher.find()) {
            return Optional.empty();
        }
        // For {"action":"Wave"} the JSON group gives "Wave", returned as "wave". For a bare "lean"
        // payload the second group is used.
        String group = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        return group == null || group.isBlank() ? Optional.empty() : Optional.of(group.toLowerCase(Locale.ROOT));
    }

    private static String fallbackCompanionActionForPlayerMessage(String playerMessage) {
        if (playerMessage == null || playerMessage.isBlank()) {
            return "";
        }

        // Catalog requests are turned into command strings. A mine request returns the original
        // player text unchanged, so the action service parses the natural wording itself.
        CompanionActionCatalog.ParseResult naturalAction = CompanionActionCatalog.parse(playerMessage);
        if (naturalAction.valid()) {
            if (naturalAction.request() instanceof CompanionActionCatalog.EatRequest eatRequest) {
                return eatCommand(eatRequest);
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.HuntEntityRequest huntRequest) {
                // Example: a request to hunt 3 of an entity within 24 gives "hunt <entityId> 3
                // 24", which then counts as preferred over model commands.
                return "hunt " + huntRequest.entityId() + " " + huntRequest.amount() + " " + huntRequest.radius();
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.SleepRoutineRequest) {
                return "sleep_routine";
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.MineRequest) {
                return playerMessage;
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.GotoMemoryRequest gotoMemory) {
                return "goto_memory " + gotoMemory.name();
            }
        }

        String message = playerMessage.toLowerCase(Locale.ROOT);
        // Guard requests are checked before eating and always map to the fixed "defend 16".
        if (!GUARD_NEGATION.matcher(message).find() && GUARD_REQUEST.matcher(message).find()) {
            return "defend 16";
        }
        // A negated or questioning eat phrase, or no eat phrase at all, returns no command.
        if (EAT_NON_REQUEST.matcher(message).find() || !EAT_REQUEST.matcher(message).find()) {
            return "";
        }
        Matcher itemMatcher = ITEM_ID_IN_MESSAGE.matcher(message);
        if (itemMatcher.find()) {
            // "please eat minecraft:bread." gives "eat minecraft:bread", with any trailing
            // punctuation in the capture removed.
            return "eat " + itemMatcher.group(1).replaceFirst("[.!?,;]+$", "");
        }
        return "eat";
    }

    /**
     * Walks to the deepest cause, so a wrapped I/O error shows its own message. A cause without a
     * message shows its simple class name instead.
     */
    public static String readableFailure(Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        if (message == null || message.isBlank()) {
            return current.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Plain substring tests on the lowercased failure text, so only messages containing "empty
     * response" or "timed out" allow the deterministic fallback in ask.
     */
    private static boolean isBlankOrSlowModelFailure(String readable) {
        if (readable == null) {
            return false;
        }
        String lower = readable.toLowerCase(Locale.ROOT);
        return lower.contains("empty response") || lower.contains("timed out");
    }
}
