// Stand-in for the media library's parser exception.
package Q;

public class H_2 extends Exception {
    public H_2(String message) {
        super(message);
    }
}
