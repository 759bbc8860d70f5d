// Stands in for sing-box's libbox ExchangeContext (gomobile): where the app returns one DNS answer to
// the core. Keeps the outcome; await() is the core waiting for it.
package io.nekohasekai.libbox;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ExchangeContext {
    private final CountDownLatch done = new CountDownLatch(1);
    /** Run by the core if it gives up on the query. */
    volatile Func cancel;
    /** The raw DNS answer, the newline-joined addresses, the DNS rcode or the errno. */
    public volatile byte[] rawAnswer;
    public volatile String addresses;
    public volatile int rcode = -1;
    public volatile int errno = -1;

    public void onCancel(Func cancel) {
        this.cancel = cancel;
    }

    public void rawSuccess(byte[] answer) {
        rawAnswer = answer;
        done.countDown();
    }

    public void success(String addresses) {
        this.addresses = addresses;
        done.countDown();
    }

    public void errorCode(int rcode) {
        this.rcode = rcode;
        done.countDown();
    }

    public void errnoCode(int errno) {
        this.errno = errno;
        done.countDown();
    }

    public boolean await(long millis) throws InterruptedException {
        return done.await(millis, TimeUnit.MILLISECONDS);
    }
}
