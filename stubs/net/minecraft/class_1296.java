// Stand-in for net.minecraft.entity.passive.PassiveEntity: breeding age (negative = baby, positive = breeding cooldown).
package net.minecraft;

public abstract class class_1296 extends class_1314 {
    private int breedingAge;

    protected class_1296(class_1299<? extends class_1296> type, class_1937 world) { super(type, world); }

    public int method_5618() { return breedingAge; }
    public void method_5614(int age) { breedingAge = age; }
    @Override public boolean method_6109() { return breedingAge < 0; }
    public boolean method_19184() { return breedingAge == 0; }

    @Override
    public void method_5773() {
        super.method_5773();
        // Age moves toward zero every tick with no grow-up callback at zero, unlike Minecraft.
        if (breedingAge < 0) breedingAge++; else if (breedingAge > 0) breedingAge--;
    }

    @Override protected void method_5652(class_11372 view) { super.method_5652(view); view.method_71465("Age", breedingAge); }
    @Override protected void method_5749(class_11368 view) { super.method_5749(view); breedingAge = view.method_71439("Age").orElse(breedingAge); }
}
