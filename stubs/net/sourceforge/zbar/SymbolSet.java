// Stand-in for ZBar's SymbolSet (native zbarjni, which cannot load on this machine): the codes
// found in one frame. Only the members the app calls.
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SymbolSet extends AbstractCollection<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(Symbol symbol) {
        symbols = symbol == null ? Collections.<Symbol>emptyList() : Collections.singletonList(symbol);
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    @Override
    public int size() {
        return symbols.size();
    }
}
