// Stand-in for the host application that loads this plug-in: the entity-extraction model.
package daltetec.model.extraction;

import java.util.ArrayList;
import java.util.List;

import daltetec.model.ocr.OcrPage;

/** The entities found in a document, with one PageInfo per page holding the blocks they point at. */
public class EntityExtractionData {

    /** A page of the document: its rotation and a page holding the entities' text blocks. */
    public static class PageInfo {

        private double rotation;
        private final OcrPage page = new OcrPage();

        public double getRotation() {
            return rotation;
        }

        public void setRotation(double rotation) {
            this.rotation = rotation;
        }

        public OcrPage getPage() {
            return page;
        }
    }

    private final ArrayList<PageInfo> pages;
    private final ArrayList<ExtractedEntity> entities;
    private final List<String> pageImageHashes = new ArrayList<>();

    public EntityExtractionData(ArrayList<PageInfo> pages, ArrayList<ExtractedEntity> entities) {
        this.pages = pages;
        this.entities = entities;
    }

    public void addPageImageHashes(List<String> hashes) {
        pageImageHashes.addAll(hashes);
    }

    public List<PageInfo> getPages() {
        return pages;
    }

    public List<ExtractedEntity> getEntities() {
        return entities;
    }
}
