/*
 * Derives a word's text and confidence from its Symbol array, and returns empty text or zero
 * confidence when that array is null.
 */
package daltetec.google.dto.response;

public class Word {

    public TextProperty property;

    public BoundingPoly boundingBox;

    public Symbol[] symbols;

    public float confidence;

    public String getWord() {
        if (symbols == null) {
            return "";
        }

        StringBuilder wordBuilder = new StringBuilder("");
        // Joins the symbol texts in array order with no separator; a null text appends "null".
        for (Symbol symbol : symbols) {
            wordBuilder.append(symbol.text);
        }

        return wordBuilder.toString();
    }

    public float getWordConfidence() {
        // A stored confidence above zero wins; zero or below falls back to the symbol mean, so
        // symbols at 0.9 and 0.7 give 0.8.
        return confidence > 0 ? confidence : this.getMeanSymbolConfidence();
    }

    private float getMeanSymbolConfidence() {
        if (symbols == null) {
            return 0;
        }
        float conf = 0f;
        for (Symbol symbol : symbols) {
            conf += symbol.confidence;
        }

        // An empty but non-null array divides 0f by 0, which gives NaN rather than throwing.
        return conf/symbols.length;
    }

    @Override
    public String toString() {
        return "Word{" +
                this.getWord() +
                '}';
    }
}
