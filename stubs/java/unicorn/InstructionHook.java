// Stand-in: the unicorn.InstructionHook type that the served Unicorn binding (1.0.14) lacks; Arm64SysHook extends it.
package unicorn;

public interface InstructionHook extends Hook {
}
