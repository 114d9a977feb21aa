package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;

import java.util.List;

import net.minecraft.class_3222;

/**
 * Sets up a starter base in one go from the camp template (crafting table, furnace, chest,
 * torches and a bed) using carried items, then remembers it as the base when none is known yet.
 */
public final class MakeCampGoal {
    static final String TEMPLATE = "camp";

    private MakeCampGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.MAKE_CAMP, "make camp", List.of(
                BuildShelterGoal.templateTask(TEMPLATE),
                new RememberCampTask()
        ));
    }

    /** Blank when the camp fits here and she carries the table, furnace, chest, torches and bed. */
    public static String readinessProblem(class_3222 player, CompanionEntity companion) {
        return BuildShelterGoal.templateProblem(TEMPLATE, "camp (crafting table, furnace, chest, torches and a bed)", player, companion);
    }

    private record RememberCampTask() implements Task {
        @Override
        public String name() {
            return "remember_camp";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            boolean remembered = false;
            if (CompanionPersistentMemory.findRememberedLocation(context.owner(), "base").isEmpty()) {
                remembered = CompanionPersistentMemory.rememberIntentional(context.owner(), "remember base").success();
                CompanionPersistentMemory.saveIfDirty();
            }
            context.say("Camp is set up: crafting table, furnace, chest, torches and a bed."
                    + (remembered ? " I will remember this spot as our base." : ""));
            return TaskStatus.SUCCESS;
        }
    }
}
