// Stand-in for a media-library type the files only pass along.
package Q;

public final class p_2 {
}
