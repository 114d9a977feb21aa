package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.action.CompanionStructureTemplates;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * Builds the tiny_house template from carried blocks, three blocks in front of the owner and
 * facing the way the owner faces. The planner only starts it when readinessProblem is blank.
 */
public final class BuildShelterGoal {
    static final String TEMPLATE = "tiny_house";

    private BuildShelterGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.BUILD_SHELTER, "build a tiny house shelter", List.of(
                templateTask(TEMPLATE),
                new FarmCycleGoal.SayTask("shelter_done", "The shelter is built. Come on in!")
        ));
    }

    /** Blank when the tiny house can be placed here and she carries every block it needs. */
    public static String readinessProblem(class_3222 player, CompanionEntity companion) {
        return templateProblem(TEMPLATE, "tiny house shelter", player, companion);
    }

    static class_2338 origin(class_3222 owner) {
        return owner.method_24515().method_10079(owner.method_5735(), 3);
    }

    /**
     * Resolves the template at the owner's build spot and returns the first problem: an unknown
     * template, a placement rule, or missing carried resources. Blank means ready.
     */
    static String templateProblem(String templateId, String label, class_3222 owner, CompanionEntity companion) {
        if (owner == null) {
            return "I need you nearby to know where to build the " + label + ".";
        }
        List<CompanionStructureTemplates.ResolvedPlacement> placements =
                CompanionStructureTemplates.resolve(templateId, origin(owner), owner.method_5735());
        if (placements.isEmpty()) {
            return "I do not know the " + templateId + " template.";
        }
        String placementProblem = CompanionActionService.validateTemplatePlacement(owner.method_51469(), companion, placements);
        if (!placementProblem.isBlank()) {
            return "I cannot build the " + label + " here: " + placementProblem;
        }
        String missing = CompanionStructureTemplates.missingResources(companion, owner.method_51469(), placements);
        if (!missing.isBlank()) {
            return "I need more materials for the " + label + ": " + missing + ".";
        }
        return "";
    }

    /** Builds the template at the owner's build spot, bottom layer first, from carried blocks. */
    static ActionWaitTask templateTask(String templateId) {
        return new ActionWaitTask("build_" + templateId, context -> context.companion().getActionController()
                .startBuildTemplate(templateId, origin(context.owner()), context.owner().method_5735()));
    }
}
