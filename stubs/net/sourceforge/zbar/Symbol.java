// Stand-in for ZBar's Symbol (native zbarjni, which cannot load on this machine): one decoded
// code and its text. Only the members the app calls.
package net.sourceforge.zbar;

public class Symbol {
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
