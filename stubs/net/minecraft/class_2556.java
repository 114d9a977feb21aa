// Stand-in for net.minecraft.network.message.MessageType, with its Parameters (who a chat line is shown as).
package net.minecraft;

public final class class_2556 {
    private class_2556() {}

    public record class_7602(class_2561 name) {}
}
