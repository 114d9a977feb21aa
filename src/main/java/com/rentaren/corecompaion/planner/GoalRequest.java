package com.rentaren.corecompaion.planner;

/**
 * A parsed planner request. The source is "natural", "directive" or "interaction"; the wood
 * output and food target only matter for wood and food goals.
 */
public record GoalRequest(GoalType type, int amount, String source, WoodOutput woodOutput, FoodTarget foodTarget) {
    public enum WoodOutput {
        PLANKS,
        LOGS
    }

    public enum FoodTarget {
        GENERIC,
        MELON
    }

    public GoalRequest {
        source = source == null ? "" : source;
        woodOutput = woodOutput == null ? WoodOutput.PLANKS : woodOutput;
        foodTarget = foodTarget == null ? FoodTarget.GENERIC : foodTarget;
    }

    public GoalRequest(GoalType type, int amount, String source, WoodOutput woodOutput) {
        this(type, amount, source, woodOutput, FoodTarget.GENERIC);
    }

    public GoalRequest(GoalType type, int amount, String source) {
        this(type, amount, source, WoodOutput.PLANKS, FoodTarget.GENERIC);
    }
}
