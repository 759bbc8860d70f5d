/* Stands in for the app's hev_stats glue (libhev_stats.so): hands HevStats the counters of the loaded
 * hev-socks5-tunnel, read through its exported hev_socks5_tunnel_stats. */
#include <jni.h>
#include <stddef.h>

void hev_socks5_tunnel_stats(size_t *tx_p, size_t *tx_b, size_t *rx_p, size_t *rx_b);

JNIEXPORT jlongArray JNICALL
Java_com_drateria_drateria_HevStats_nativeStats(JNIEnv *env, jclass cls)
{
    size_t tx_p, tx_b, rx_p, rx_b;
    hev_socks5_tunnel_stats(&tx_p, &tx_b, &rx_p, &rx_b);
    /* fromTun packets, fromTun bytes, toTun packets, toTun bytes: tx is what the tunnel read from the TUN. */
    jlong v[4] = { (jlong)tx_p, (jlong)tx_b, (jlong)rx_p, (jlong)rx_b };
    jlongArray out = (*env)->NewLongArray(env, 4);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, 4, v);
    return out;
}
