// Stand-in for the host application that loads this plug-in: an OCR profile and what its results include.
package scanclient.model.index;

public class OCRProfile extends RecognitionProfile {

    private boolean includesEntities;
    private boolean includesOcr;
    private boolean includesResponse;
    private boolean intelligent;

    public boolean isIncludesEntities() {
        return includesEntities;
    }

    public void setIncludesEntities(boolean includesEntities) {
        this.includesEntities = includesEntities;
    }

    public boolean isIncludesOcr() {
        return includesOcr;
    }

    public void setIncludesOcr(boolean includesOcr) {
        this.includesOcr = includesOcr;
    }

    public boolean isIncludesResponse() {
        return includesResponse;
    }

    public void setIncludesResponse(boolean includesResponse) {
        this.includesResponse = includesResponse;
    }

    public boolean isIntelligent() {
        return intelligent;
    }

    public void setIntelligent(boolean intelligent) {
        this.intelligent = intelligent;
    }
}
