// Stand-in for the media library's timeline period.
package Q;

public final class Q_2 {
}
