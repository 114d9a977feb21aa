package com.rentaren.corecompaion.planner;

import java.util.Locale;
import java.util.Optional;

/**
 * Every goal the planner can run. The id is the snake_case name used by COMPANION_PLAN
 * directives and "plan X" menu commands.
 */
public enum GoalType {
    GET_WOOD("get wood"),
    GET_FOOD("get food"),
    GET_TORCHES("get torches"),
    FARM_CYCLE("harvest and replant crops"),
    PREPARE_MINING_TRIP("prepare a mining trip"),
    PREPARE_TOOLKIT("prepare a toolkit"),
    BUILD_SHELTER("build a shelter"),
    WOOD_RUN("wood run"),
    MINING_EXPEDITION("mining expedition"),
    RETURN_AND_DEPOSIT("return home and deposit"),
    FARM_CYCLE_DEPOSIT("farm and deposit"),
    PATROL_BASE("patrol the base"),
    TORCH_PATH("place a torch path"),
    MAINTAIN_BASE("maintain the base"),
    RESTOCK_BASE("restock the base"),
    TEND_REMEMBERED_FARM("tend the remembered farm"),
    LIGHT_AREA("light up the area"),
    SMELT_ORES("smelt ores"),
    TEND_LIVESTOCK("tend livestock"),
    FISH("go fishing"),
    MAKE_CAMP("make camp"),
    RECOVER_DEATH_DROPS("recover dropped items");

    private final String displayName;

    GoalType(String displayName) {
        this.displayName = displayName;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Accepts the id in any case, with spaces or hyphens for underscores and an optional
     * "plan " prefix, plus get_logs and get_planks for get_wood. recover_death_drops is internal
     * (started on owner death) and is never parsed.
     */
    public static Optional<GoalType> parse(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String key = raw.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s-]+", "_");
        if (key.startsWith("plan_")) {
            key = key.substring(5);
        }
        if (key.equals("get_logs") || key.equals("get_planks")) {
            return Optional.of(GET_WOOD);
        }
        for (GoalType type : values()) {
            if (type != RECOVER_DEATH_DROPS && (type.id().equals(key) || type.displayName.replace(' ', '_').equals(key))) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
