package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_1799;

/**
 * Crafts what it can (prepare), then walks to the owner and hands over up to amount matching
 * items through the controller's give action, and says how many. It fails when nothing
 * matching is carried or the owner cannot be reached.
 */
final class HandOverTask extends ActionStepTask {
    private final String name;
    private final Consumer<CompanionEntity> prepare;
    private final Predicate<class_1799> filter;
    private final int amount;
    private final String noun;
    private final String noneReason;
    private int count;

    HandOverTask(String name, Consumer<CompanionEntity> prepare, Predicate<class_1799> filter, int amount, String noun, String noneReason) {
        this.name = name;
        this.prepare = prepare;
        this.filter = filter;
        this.amount = amount;
        this.noun = noun;
        this.noneReason = noneReason;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public TaskStatus tick(GoalContext context) {
        if (step == null) {
            prepare.accept(context.companion());
            count = Math.min(amount, PlannerInventory.count(context.companion(), filter));
            if (count <= 0) {
                return fail(noneReason);
            }
            step = new ActionWaitTask(name, ctx -> ctx.companion().getActionController().startGiveItems(ctx.owner(), filter, noun, count));
        }
        TaskStatus status = tickStep(context);
        if (status == TaskStatus.SUCCESS) {
            context.say(count < amount ? "I could only get " + count + " " + noun + ", here you go." : "Here you go: " + count + " " + noun + ".");
        }
        return status;
    }
}
