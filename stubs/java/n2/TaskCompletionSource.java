// Stand-in for gms TaskCompletionSource (≡ n2.i_2): a (getTask), b(result) (setResult),
// a(exception) (setException); a task completes once.
package n2;

public final class TaskCompletionSource {
    public final Task a = new Task();

    public void b(Object result) {
        a.complete(result, null);
    }

    public void a(Exception exception) {
        a.complete(null, exception);
    }
}
