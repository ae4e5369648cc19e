// Stand-in for the host application that loads this plug-in: the Document AI processor kinds it knows.
package daltetec.extract;

public enum GoogleDocumentAIProcessorType {
    OCR, FORM_PARSER, INVOICE, LENDING, PROCUREMENT;

    /** The processor types whose results split a document into documents. */
    public static GoogleDocumentAIProcessorType[] valuesForDocumentSplit() {
        return new GoogleDocumentAIProcessorType[]{LENDING, PROCUREMENT};
    }
}
