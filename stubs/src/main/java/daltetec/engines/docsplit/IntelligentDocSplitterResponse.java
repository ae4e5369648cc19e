// Stand-in for the host application that loads this plug-in: the result of a document split.
package daltetec.engines.docsplit;

import java.util.ArrayList;
import java.util.List;

import daltetec.extract.ResultResource;

public class IntelligentDocSplitterResponse {

    public final List<ResultResource> rawResponses = new ArrayList<>();
    public SplitterResult splitterResult;

    /** One document found in the input: its last page (0-based), confidence and type. */
    public static class SplitInfo {

        public final long docLastPage;
        public final float confidence;
        public final String docType;

        public SplitInfo(long docLastPage, float confidence, String docType) {
            this.docLastPage = docLastPage;
            this.confidence = confidence;
            this.docType = docType;
        }
    }

    public static class SplitterResult {

        public List<SplitInfo> splits;
    }

    public static class Builder {

        private final IntelligentDocSplitterResponse response = new IntelligentDocSplitterResponse();

        public ResultResource addRawResponse() {
            ResultResource raw = new ResultResource();
            response.rawResponses.add(raw);
            return raw;
        }

        public ResultBuilder addResultBuilder() {
            response.splitterResult = new SplitterResult();
            return new ResultBuilder();
        }

        public IntelligentDocSplitterResponse build() {
            return response;
        }

        public class ResultBuilder {

            public ResultBuilder setData(List<SplitInfo> splits) {
                response.splitterResult.splits = splits;
                return this;
            }
        }
    }
}
