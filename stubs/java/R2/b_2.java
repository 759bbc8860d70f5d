// Stand-in for the player's merged listener-event lambda (kind a); a listener (a Consumer) receives the event itself.
package R2;

import java.util.function.Consumer;

public final class b_2 implements T.k_2 {
    public final int a;

    public b_2(int kind) {
        this.a = kind;
    }

    @Override
    public void a(Object listener) {
        ((Consumer<Object>) listener).accept(this);
    }
}
