// Stand-in for the RTSP client's interleaved-data listener, kept per channel.
package j0;

public interface I {
}
