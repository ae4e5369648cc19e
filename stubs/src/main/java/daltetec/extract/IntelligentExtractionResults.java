// Stand-in for the host application that loads this plug-in: the results of an extraction: raw responses, entities and OCR pages.
package daltetec.extract;

import java.util.ArrayList;
import java.util.List;

import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPage;

public class IntelligentExtractionResults {

    private final List<ResultResource> rawResponses = new ArrayList<>();
    private final List<Builder.EntityBuilder> entityResults = new ArrayList<>();
    private final List<Builder.OCRBuilder> ocrResults = new ArrayList<>();

    public List<ResultResource> getRawResponses() {
        return rawResponses;
    }

    public List<Builder.EntityBuilder> getEntityResults() {
        return entityResults;
    }

    public List<Builder.OCRBuilder> getOcrResults() {
        return ocrResults;
    }

    public static class Builder {

        private final IntelligentExtractionResults results = new IntelligentExtractionResults();

        public ResultResource addRawResponse() {
            ResultResource raw = new ResultResource();
            results.rawResponses.add(raw);
            return raw;
        }

        public EntityBuilder addEntityResult() {
            EntityBuilder entity = new EntityBuilder();
            results.entityResults.add(entity);
            return entity;
        }

        public OCRBuilder addOCRResult() {
            OCRBuilder ocr = new OCRBuilder();
            results.ocrResults.add(ocr);
            return ocr;
        }

        public IntelligentExtractionResults build() {
            return results;
        }

        /** Entities, saved as a file or held in memory. */
        public static class EntityBuilder extends ResultResource {

            private EntityExtractionData extractionData;

            public EntityBuilder setExtractionData(EntityExtractionData extractionData) {
                this.extractionData = extractionData;
                return this;
            }

            public EntityExtractionData getExtractionData() {
                return extractionData;
            }
        }

        /** One OCR page, saved as a file or held in memory. */
        public static class OCRBuilder extends ResultResource {

            private int pageNum;
            private double rotation;
            private OcrPage ocrPage;

            public OCRBuilder setPageNum(int pageNum) {
                this.pageNum = pageNum;
                return this;
            }

            public OCRBuilder setRotation(double rotation) {
                this.rotation = rotation;
                return this;
            }

            public OCRBuilder setOcrPage(OcrPage ocrPage) {
                this.ocrPage = ocrPage;
                return this;
            }

            public int getPageNum() {
                return pageNum;
            }

            public double getRotation() {
                return rotation;
            }

            public OcrPage getOcrPage() {
                return ocrPage;
            }
        }
    }
}
