// Stand-in for the media library's player interface.
package Q;

public interface N_2 {
}
