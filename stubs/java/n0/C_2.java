// Stand-in for the media period id.
package n0;

public final class C_2 {
}
