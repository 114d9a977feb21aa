// Stand-in for net.minecraft.registry.RegistryWrapper (+ WrapperLookup): only as a type here.
package net.minecraft;

public interface class_7225 {
    interface class_7874 {}
}
