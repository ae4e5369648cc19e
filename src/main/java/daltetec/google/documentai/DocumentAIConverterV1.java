/*
 * Turns Document AI v1 Document shards into either document-split boundaries or extracted entities
 * with positioned OCR blocks, depending on the processor type given at construction. processShards
 * picks one of two passes. The extraction pass first sizes a list of per-page slots and builds a
 * coordinate assembler for each page. It then converts typed entities, grouped table entities,
 * form fields and header-bearing tables, adding every label and value block to its page slot.
 * Results build up across calls, because split infos, entities and page slots are never cleared,
 * so later shards extend earlier ones; getDocSplitInfos and getExtractedData read that accumulated
 * state.
 */
package daltetec.google.documentai;

import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.Document.Entity;
import com.google.cloud.documentai.v1.Document.Page.FormField;
import com.google.cloud.documentai.v1.Document.Page.Layout;
import com.google.cloud.documentai.v1.Document.Page.Table;
import com.google.cloud.documentai.v1.Document.PageAnchor;
import com.google.cloud.documentai.v1.Document.PageAnchor.PageRef;
import com.google.cloud.documentai.v1.Document.TextAnchor;
import com.google.cloud.documentai.v1.Document.TextAnchor.TextSegment;
import com.google.type.Date;
import com.google.type.DateTime;
import com.google.type.Money;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.engines.docsplit.IntelligentDocSplitterResponse;
import daltetec.engines.docsplit.IntelligentDocSplitterResponse.SplitInfo;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.extraction.EntityValue;
import daltetec.model.extraction.ExtractedEntity;
import daltetec.model.ocr.OcrBlock;

public class DocumentAIConverterV1 {
    private static final Logger logger = LogManager.getLogger(DocumentAIConverterV1.class);
    
    public enum ProcessorType {EXTRACTION, CLASSIFICATION};

    /**
     * One slot per page number, at index page number minus one. Slots are appended but never
     * removed, so a shard whose pages run from 5 to 8 leaves at least eight slots even though it
     * holds only four pages.
     */
    private final ArrayList<PageHelper> pages = new ArrayList<PageHelper>();
    /**
     * Entities from every shard processed in extraction mode. Table columns that a later shard
     * finds again by name are extended rather than created twice.
     */
    private final ArrayList<ExtractedEntity> entities = new ArrayList<>();
    /**
     * Filled only by the classification pass, with one entry per entity that has at least one page
     * ref.
     */
    private final List<SplitInfo> pageSplits = new ArrayList<>();
    /**
     * Every shard passed to either pass is appended here after it is processed, in call order,
     * with no de-duplication.
     */
    public final transient ArrayList<Document> parsedShards = new ArrayList<>();
    /**
     * Set by the constructor but overwritten by each pass method, so calling a pass method
     * directly changes which pass processShards runs next.
     */
    transient ProcessorType type;
    
    public DocumentAIConverterV1(ProcessorType type) {
        this.type = type;
    }
        
    /**
     * Null or empty input does nothing. Any type other than EXTRACTION, including a null type,
     * goes to the splitter pass.
     */
    public void processShards(Document... shards) {
        if (shards == null || shards.length == 0) {
            return;
        }
        if (type == ProcessorType.EXTRACTION) {
            processParserShards(shards);
        } else {
            processSplitterShards(shards);
        }
    }
    
    /**
     * Each entity marks the end of one sub-document: the page of its last page ref is taken as
     * that sub-document's last page, paired with the entity's confidence and type. Entities
     * without page refs add nothing, so the split list can be shorter than the entity list. Order
     * follows the shards, then the entities within each shard.
     */
    public void processSplitterShards(Document... shards) {
        type = ProcessorType.CLASSIFICATION;
        for (Document document : shards) {
            final int entitiesCount = document.getEntitiesCount();
            for (int i = 0; i < entitiesCount; i++) {
                final Entity entity = document.getEntities(i);
                final PageAnchor pageAnchor = entity.getPageAnchor();
                final int refCount = pageAnchor.getPageRefsCount();
                if (refCount > 0) {
                    final PageRef ref = pageAnchor.getPageRefs(refCount - 1);
                    final long docLastPage = ref.getPage();
                    final float confidence = entity.getConfidence();
                    final String docType = entity.getType();
                    this.pageSplits.add(new SplitInfo(docLastPage, confidence, docType));
                }
            }
        }
        this.parsedShards.addAll(Arrays.asList(shards));
    }
    
    /**
     * Per shard the order matters: ensurePageCount runs first so that the slots and assemblers
     * exist before processEntities and the form-field and table loops look them up by page index.
     */
    public void processParserShards(Document... shards) {
        type = ProcessorType.EXTRACTION;
        for (Document document : shards) {
            ensurePageCount(document);
            processEntities(document);
            
            for (int i = 0; i < document.getPagesList().size(); i++) {
                Document.Page page = document.getPages(i);
                // Page numbers start at 1, so page 3 lands in slot 2.
                final int pageIndex = page.getPageNumber() - 1;
                final OcrPageAssemblerV1 helper = pages.get(pageIndex).getHelper();
                // A page whose transforms could not be built has no assembler, so its form fields
                // and tables are dropped, since no box can be computed for them.
                if (helper == null) {
                    continue;
                }
                // Each form field becomes one named entity. Its label block and its value block
                // are also both added to the page's block list.
                for (FormField ff : page.getFormFieldsList()) {
                    Layout fieldNameLayout = ff.getFieldName();
                    String name = text(fieldNameLayout.getTextAnchor(), document);
                    ExtractedEntity entity = new ExtractedEntity(name, false);
                    OcrBlock labelBlock = new OcrBlock(name);
                    labelBlock.setConfidence(fieldNameLayout.getConfidence());
                    labelBlock.setbBox(helper.getBBox(fieldNameLayout.getBoundingPoly()));
                    pages.get(pageIndex).add(labelBlock);
                    entity.setLabel(labelBlock);

                    Layout fieldValueLayout = ff.getFieldValue();
                    OcrBlock valueBlock = new OcrBlock(text(fieldValueLayout.getTextAnchor(), document));
                    valueBlock.setConfidence(fieldValueLayout.getConfidence());
                    valueBlock.setbBox(helper.getBBox(fieldValueLayout.getBoundingPoly()));
                    pages.get(pageIndex).add(valueBlock);
                    EntityValue value = new EntityValue(valueBlock);
                    value.setConfidence(fieldValueLayout.getConfidence());
                    
                    entity.setSingleValue(value);
                    // The pair is only as sure as its weaker half: a name at 0.9 and a value at
                    // 0.7 give 0.7.
                    entity.setConfidence(Math.min(fieldNameLayout.getConfidence(), fieldValueLayout.getConfidence()));
                    
                    entities.add(entity);
                }
                // Only tables with a header row are read. Each header column becomes an entity,
                // and each body row adds one value to it.
                for (Table t : page.getTablesList()) {
                    DocumentAIGenericTable table = new DocumentAIGenericTable(t, document);
                    if (!table.hasHeader()) {
                        continue;
                    }
                    // Columns are counted through colSpan, so a header cell spanning two columns
                    // is returned for both and yields two entities with the same name.
                    for (int c = 0; c < table.getHeaderColumnCount(); c++) {
                        Table.TableCell headerCell = table.getHeaderCell(c);
                        if (headerCell == null || !headerCell.hasLayout() || !headerCell.getLayout().hasTextAnchor()) {
                            continue;
                        }
                        String name = text(headerCell.getLayout().getTextAnchor(), document);
                        ExtractedEntity entity = new ExtractedEntity(name, false);
                        OcrBlock headerBlock = new OcrBlock(name);
                        headerBlock.setConfidence(headerCell.getLayout().getConfidence());
                        headerBlock.setbBox(helper.getBBox(headerCell.getLayout().getBoundingPoly()));
                        pages.get(pageIndex).add(headerBlock);
                        entity.setLabel(headerBlock);
                        for (int r = 0; r < table.getRowCount(); r++) {
                            Table.TableCell valueCell = table.getCellAt(r, c);
                            if (valueCell == null || !valueCell.hasLayout() || !valueCell.getLayout().hasTextAnchor()) {
                                // A null is added for an unreadable cell so that every column
                                // entity of this table holds exactly getRowCount values, aligned
                                // by row.
                                entity.addMultiValue(null);
                                continue;
                            }
                            OcrBlock valueBlock = new OcrBlock(text(valueCell.getLayout().getTextAnchor(), document));
                            valueBlock.setConfidence(valueCell.getLayout().getConfidence());
                            valueBlock.setbBox(helper.getBBox(valueCell.getLayout().getBoundingPoly()));
                            pages.get(pageIndex).add(valueBlock);
                            EntityValue value = new EntityValue(valueBlock);
                            value.setConfidence(valueCell.getLayout().getConfidence());
                            entity.addMultiValue(value);
                        }
                        entities.add(entity);
                    }
                }
            }
        }
        this.parsedShards.addAll(Arrays.asList(shards));
    }
    
    /**
     * A page anchor with at least one page ref is required, because pageIndex and the box lookup
     * both read the first ref.
     */
    private boolean isEntityValid(Entity entity) {
        return entity.hasPageAnchor() && entity.getPageAnchor() != null && entity.getPageAnchor().getPageRefsCount() > 0;
    }
    
    /**
     * The page count is taken from the page number of the shard's last page, which relies on pages
     * being listed in ascending page order. Slots are only appended up to that count, never
     * shrunk.
     */
    private void ensurePageCount(Document document) {
        int pageCount = document.getPages(document.getPagesCount() - 1).getPageNumber();
        
        if (pages.size() < pageCount) {
            int nPagesToAdd = pageCount - pages.size();
            for (int i = 0; i < nPagesToAdd; i++) {
                pages.add(new PageHelper());
            }
        }

        for (int i = 0; i < document.getPagesList().size(); i++) {
            Document.Page page = document.getPages(i);
            final int pageIndex = page.getPageNumber() - 1;
            try {
                // The rendered image size is preferred. A zero or negative value falls back to the
                // page dimension, truncated to int, so 612.7 becomes 612.
                int width = page.getImage().getWidth();
                if (width <= 0) {
                    width = (int) page.getDimension().getWidth();
                }
                int height = page.getImage().getHeight();
                if (height <= 0) {
                    height = (int) page.getDimension().getHeight();
                }
                
                // The assembler is given the page's position i within this shard, while the slot
                // it goes into is chosen by page number.
                OcrPageAssemblerV1 helper = new OcrPageAssemblerV1(
                        document, 
                        i, 
                        width, 
                        height, 
                        1.0d, 
                        1.0d, 
                        false, 
                        false);
                // Replaces any assembler an earlier shard set for the same page number and copies
                // its rotation into the slot's page info.
                pages.get(pageIndex).setHelper(helper);
            } catch (NoninvertibleTransformException nite) {
                logger.debug("Could not create transforms for page " + i);
            }
        }
    }
    
    /**
     * Returns the live internal list, so changes made by the caller show up in later reads, and
     * further splitter calls append to the list the caller holds.
     */
    public List<IntelligentDocSplitterResponse.SplitInfo> getDocSplitInfos() {
        return this.pageSplits;
    }
    
    /**
     * Builds one PageInfo per slot, including padding slots for pages that no shard contained.
     * Each PageInfo carries the blocks added to that slot during processing.
     */
    public EntityExtractionData getExtractedData() {
        ArrayList<EntityExtractionData.PageInfo> pis = pages.stream()
                .map(PageHelper::getPageInfo)
                .collect(Collectors.toCollection(ArrayList::new));
        return new EntityExtractionData(pis, entities);
    }
    
    /**
     * Joins the [start, end) ranges of the document text for every segment, in order; an anchor
     * with no segments yields an empty string. The long indices are cast to int.
     */
    private String text(TextAnchor textAnchor, Document document) {
        String text = document.getText();
        StringBuilder builder = new StringBuilder();
        for (TextSegment textSegment : textAnchor.getTextSegmentsList()) {
            builder.append(text, (int)textSegment.getStartIndex(), (int)textSegment.getEndIndex());
        }
        return builder.toString();
    }
    
    /**
     * Uses the first page ref's page value directly as the slot index, whereas pages are placed
     * into slots by page number minus one.
     */
    private int pageIndex(Entity entity) {
        return (int)entity.getPageAnchor().getPageRefs(0).getPage();
    }
    
    /**
     * Only one branch applies, checked in the order money, date, datetime, text. A date with any
     * part set to zero leaves the value unset.
     */
    private void setNormalizedValue(EntityValue value, Entity entity) {
        final Entity.NormalizedValue typedValue = entity.getNormalizedValue();
        if (typedValue.hasMoneyValue()) {
            final Money moneyValue = typedValue.getMoneyValue();
            // Units and nanos carry the same sign, so units 12 with nanos 500000000 gives 12.5,
            // and units -1 with nanos -750000000 gives -1.75.
            final double amount = moneyValue.getUnits() + moneyValue.getNanos() * 1e-9;
            value.setNumberValue(amount);
        } else if (typedValue.hasDateValue()) {
            final Date dateValue = typedValue.getDateValue();
            int year = dateValue.getYear();
            int month = dateValue.getMonth();
            int day = dateValue.getDay();
            // google.type.Date uses 0 for an unset year, month or day, so a partial date, such as
            // a month and day with no year, is dropped rather than completed.
            if (day > 0 && year > 0 && month > 0) {
                value.setDateValue(LocalDate.of(year, Month.of(month), day));
            }
        } else if (typedValue.hasDatetimeValue()) {
            final DateTime dateTimeValue = typedValue.getDatetimeValue();
            int year = dateTimeValue.getYear();
            int month = dateTimeValue.getMonth();
            int day = dateTimeValue.getDay();
            //values with a time zone or UTC offset are skipped
            if (day > 0 && year > 0 && month > 0 && !dateTimeValue.hasTimeZone() && !dateTimeValue.hasUtcOffset()) {
                value.setDateTimeValue(LocalDateTime.of(year, Month.of(month), day, 
                        dateTimeValue.getHours(), 
                        dateTimeValue.getMinutes(), 
                        dateTimeValue.getSeconds(), 
                        dateTimeValue.getNanos()));
            }
        } else if (typedValue.getText() != null) {
            value.setStringValue(typedValue.getText());
        }
    }
    
    /**
     * Scans the list for the first entity matching both the name and the flag. It returns null
     * when none matches, and processEntities uses that null to decide whether to create a column.
     */
    public ExtractedEntity getEntityByName(String name, boolean multivalue) {
        final Optional<ExtractedEntity> entity = entities.stream()
            .filter(e -> e.getName().equals(name) && e.isMultivalue() == multivalue)
            .findFirst();
        if (entity.isPresent()) {
            return entity.get();
        }
        return null;
    }
    /**
     * Entities with properties are treated as table rows and grouped by type. Every other entity
     * that has a page ref becomes one single-value entity. Each table group is then turned into
     * one column entity per property type, with one value per row.
     */
    public void processEntities(Document document) {        
        HashMap<String, ArrayList<Entity>> tabularEntities = new HashMap<>();
        for (Document.Entity documentEntity : document.getEntitiesList()) {
            if (documentEntity.getPropertiesCount() > 0) {
                // A table
                tabularEntities.computeIfAbsent(documentEntity.getType(), k -> new ArrayList<>())
                        .add(documentEntity);
                continue;
            }
            if (!isEntityValid(documentEntity)) {
              continue;
            }

            final int pageIndex = pageIndex(documentEntity);
            final ExtractedEntity entity = new ExtractedEntity(documentEntity.getType(), true);
            // Only the entity carries the confidence here. Neither the block nor the value gets
            // one, unlike the table cells below.
            entity.setConfidence(documentEntity.getConfidence());
            final OcrBlock valueBlock = new OcrBlock(documentEntity.getMentionText());
            // When there are no normalized vertices, or the page has no helper because its
            // transforms could not be built, the block still gets a box: an empty one at the origin.
            if (pages.get(pageIndex).getHelper() != null &&
                    documentEntity.getPageAnchor().getPageRefs(0).getBoundingPoly().getNormalizedVerticesCount() > 0)
                valueBlock.setbBox(pages.get(pageIndex).getHelper().getBBox(
                        documentEntity.getPageAnchor().getPageRefs(0).getBoundingPoly()));
            else
                valueBlock.setbBox(new Rectangle2D.Double(0,0,0,0));
            pages.get(pageIndex).add(valueBlock);
            EntityValue value = new EntityValue(valueBlock);
            if (documentEntity.hasNormalizedValue()) {
                setNormalizedValue(value, documentEntity);
            }

            entity.setSingleValue(value);
            entities.add(entity);
        }
        
        // A table's rows come only from this shard, but columns created by an earlier shard are
        // found by name and extended with these rows.
        for (Map.Entry<String, ArrayList<Entity>> entry : tabularEntities.entrySet()) {
            final ArrayList<Document.Entity> rows = entry.getValue();
            final String tableName = entry.getKey();
            // Property types often repeat the parent type as a prefix, so table "line_item" with
            // property "line_item/amount" gives the field "line_item.amount". A plain "amount"
            // property also gives "line_item.amount", so both property types map to the same
            // column entity.
            final String predefinedColumnPrefix = tableName + "/";

            // Union of property types across all rows, in HashSet order, so the order in which
            // columns are created is not fixed.
            final ArrayList<String> columnNames = getColumnNames(rows);

            final HashMap<String, ExtractedEntity> tableFieldsMap = new HashMap<>();
            for (String columnName : columnNames) {
                final String tableFieldName = tableName + "." +
                        (columnName.startsWith(predefinedColumnPrefix) ? 
                            columnName.substring(predefinedColumnPrefix.length()) : columnName);
                ExtractedEntity column = getEntityByName(tableFieldName, true);
                if (column == null) {
                    column = new ExtractedEntity(tableFieldName, true);
                    entities.add(column);
                }
                tableFieldsMap.put(columnName, column);
            }

            for (Document.Entity row : rows) {
                for (String columnName : columnNames) {
                    // If a row repeats a property type, only the first property of that type is
                    // used.
                    final Document.Entity cellValue = getColumnByName(columnName, row.getPropertiesList());                        
                    
                    ExtractedEntity column = tableFieldsMap.get(columnName);
                    // The null keeps every column's value list the same length as the row count. A
                    // cell with no page ref can't be placed, so it gets the null as well.
                    if (cellValue == null || !isEntityValid(cellValue)) {
                        column.addMultiValue(null);
                        continue;
                    }
                    OcrBlock valueBlock = new OcrBlock(cellValue.getMentionText());

                    int pageIndex = pageIndex(cellValue);
                    if (pages.get(pageIndex).getHelper() != null &&
                            cellValue.getPageAnchor().getPageRefs(0).getBoundingPoly().getNormalizedVerticesCount() > 0)
                        valueBlock.setbBox(pages.get(pageIndex).getHelper().getBBox(
                                cellValue.getPageAnchor().getPageRefs(0).getBoundingPoly()));
                    else
                        valueBlock.setbBox(new Rectangle2D.Double(0,0,0,0));
                    valueBlock.setConfidence(cellValue.getConfidence());
                    pages.get(pageIndex).add(valueBlock);
                    EntityValue value = new EntityValue(valueBlock);
                    if (cellValue.hasNormalizedValue()) {
                        setNormalizedValue(value, cellValue);
                    }
                    value.setConfidence(cellValue.getConfidence());
                    column.addMultiValue(value);
                }
            }
        }
    }

    /**
     * Collects every distinct property type. A type that appears in only some rows still becomes a
     * column and gets nulls for the other rows.
     */
    private ArrayList<String> getColumnNames(List<Document.Entity> rows) {
        final HashSet<String> allColumnNames = new HashSet<>();
        for (Document.Entity row : rows) {
            for (Document.Entity column : row.getPropertiesList()) {
                allColumnNames.add(column.getType());
            }
        }
        return new ArrayList<>(allColumnNames);
    }

    /**
     * Returns the first property with exactly this type, or null when the row has none.
     */
    private Document.Entity getColumnByName(String name, List<Document.Entity> row) {
        for (Document.Entity column : row) {
            if (column.getType().equals(name)) {
                return column;
            }
        }
        return null;
    }
    
    /**
     * Pairs a page's coordinate assembler, which can stay null, with the PageInfo that collects
     * the page's blocks. The PageInfo exists from construction, so padding slots still yield one.
     */
    private static class PageHelper {
        private OcrPageAssemblerV1 helper;
        private final EntityExtractionData.PageInfo pageInfo = new EntityExtractionData.PageInfo();

        public OcrPageAssemblerV1 getHelper() {
            return helper;
        }

        /**
         * Rotation is copied only here, so a slot whose assembler is never set keeps the
         * PageInfo's default rotation.
         */
        public void setHelper(OcrPageAssemblerV1 helper) {
            this.helper = helper;
            pageInfo.setRotation(helper.getRotation());
        }

        public EntityExtractionData.PageInfo getPageInfo() {
            return pageInfo;
        }

        public PageHelper() {
        }
        
        public void add(OcrBlock block) {
            pageInfo.getPage().add(block);
        }
    }
}
