/*
 * Three choices: no symbol, a left arrow or a right arrow.
 */
package unnamed;

/**
 * What a calendar SymbolButton draws over its background.
 */
public enum SymbolType {
    none, arrowLeft, arrowRight
}
