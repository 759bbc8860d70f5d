// Stands in for sing-box's libbox Func (gomobile): a callback without arguments.
package io.nekohasekai.libbox;

public interface Func {
    void invoke();
}
