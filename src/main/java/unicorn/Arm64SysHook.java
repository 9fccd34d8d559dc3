/*
 * Hook callback given the Unicorn instance, an interrupt number, an Arm64_CP value and user data.
 */
package unicorn;

public interface Arm64SysHook extends InstructionHook {
    int hook(Unicorn u, int intno, Arm64_CP coproc, Object user);
}
