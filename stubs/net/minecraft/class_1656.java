// Stand-in for net.minecraft.entity.player.PlayerAbilities.
package net.minecraft;

/**
 * No flying flags or speeds, unlike Minecraft's class.
 */
public class class_1656 {
    public boolean field_7477;
    public boolean field_7480;
    public boolean field_7478 = true;
}
