// Stand-in for ZBar's ImageScanner (native zbarjni, which cannot load on this machine): a plain
// scanner device that hands over the text it is given. The frame it is shown is read as that text
// (UTF-8); an empty frame holds no code. Only the members the app calls.
package net.sourceforge.zbar;

import java.nio.charset.StandardCharsets;

public class ImageScanner {
    private SymbolSet results = new SymbolSet(null);

    /** Returns the number of codes found in the frame: 1 when it holds text, else 0. */
    public int scanImage(Image image) {
        String text = new String(image.getData(), StandardCharsets.UTF_8);
        results = new SymbolSet(text.isEmpty() ? null : new Symbol(text));
        return results.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
