// Stand-in for a library host type that KeepaliveTask's kind 1 constructor only takes.
package hosting;

public final class TaskHost {
}
