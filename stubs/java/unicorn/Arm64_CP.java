// Stand-in: the unicorn.Arm64_CP type that the served Unicorn binding (1.0.14) lacks; Arm64SysHook names it.
package unicorn;

public class Arm64_CP {
}
