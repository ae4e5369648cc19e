/*
 * Enumerates the kinds of break after a symbol, and tells the line-ending kinds apart from spaces
 * and unknown.
 */
package daltetec.google.dto.response;

/**
 * Break detected after a symbol.
 */
public enum BreakType {
    UNKNOWN, SPACE, SURE_SPACE, EOL_SURE_SPACE, HYPHEN, LINE_BREAK;

    /**
     * True for the three breaks that end a line.
     */
    public boolean isLineBreak() {
        return this == EOL_SURE_SPACE || this == HYPHEN || this == LINE_BREAK;
    }
}
