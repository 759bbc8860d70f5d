// Stand-in for the media library's listener-set event: a() delivers it to one listener.
package T;

public interface k_2 {
    void a(Object listener);
}
