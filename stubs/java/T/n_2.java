// Stand-in for the audio sink's event dispatcher: a() reports that an audio track was released.
package T;

public interface n_2 {
    void a();
}
