/*
 * Builds Document AI v1 protos in memory, feeds them to DocumentAIConverterV1 and checks the
 * entities, table columns and split ranges that come out. Every layout points into the shared TEXT
 * by character offsets found with indexOf, so each anchored string must occur in TEXT, and its
 * first occurrence is the one anchored. The helpers anchor, box and entity are package-visible so
 * that PageConversionTest and ReplayEngineTest can build the same kind of protos. Each test
 * creates a fresh converter, calls processShards once with the whole document, and then reads
 * getExtractedData or getDocSplitInfos.
 */
package daltetec.google.documentai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.cloud.documentai.v1.BoundingPoly;
import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.Document.Entity;
import com.google.cloud.documentai.v1.Document.Page.Layout;
import com.google.cloud.documentai.v1.Document.Page.Table;
import com.google.cloud.documentai.v1.Document.PageAnchor;
import com.google.cloud.documentai.v1.NormalizedVertex;
import com.google.protobuf.ByteString;
import com.google.type.Date;
import com.google.type.Money;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import daltetec.engines.docsplit.IntelligentDocSplitterResponse.SplitInfo;
import daltetec.model.extraction.EntityValue;
import daltetec.model.extraction.ExtractedEntity;

class DocumentAIConverterV1Test {

    /**
     * Cell and field texts anchored below must be substrings of this. Only their first occurrence
     * counts, so a cell anchored to "2" points inside "12.50" rather than at the quantity, and
     * still reads "2".
     */
    private static final String TEXT = "Total 12.50 Date 2024-03-15 Item Qty Price Pen 2 1.00 Ink 3 Name: John";

    /** The anchor of the first occurrence of s in TEXT. */
    static Document.TextAnchor anchor(String text, String s) {
        // Takes the first match only: for "2" this gives 7, the second character of "12.50", and
        // the segment 7..8 still reads "2".
        int start = text.indexOf(s);
        // Uses one segment whose end is start plus length, because Document AI text segments
        // exclude the end index.
        return Document.TextAnchor.newBuilder().addTextSegments(Document.TextAnchor.TextSegment.newBuilder()
                .setStartIndex(start).setEndIndex(start + s.length())).build();
    }

    /**
     * Gives the four normalized corners of an axis-aligned rectangle, starting at top-left and
     * going to top-right, bottom-right and bottom-left. Normalized values are fractions of the
     * page size, so on the 1000-pixel pages used here box(0.1, 0.1, 0.2, 0.2) spans pixels 100 to
     * 200.
     */
    static BoundingPoly box(double x0, double y0, double x1, double y1) {
        return BoundingPoly.newBuilder()
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX((float) x0).setY((float) y0))
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX((float) x1).setY((float) y0))
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX((float) x1).setY((float) y1))
                .addNormalizedVertices(NormalizedVertex.newBuilder().setX((float) x0).setY((float) y1)).build();
    }

    /**
     * Every layout gets the same box, so these tests never depend on where a cell or field sits;
     * only the text anchor and the confidence vary.
     */
    private static Layout layout(String s, float confidence) {
        return Layout.newBuilder().setTextAnchor(anchor(TEXT, s)).setBoundingPoly(box(0.1, 0.1, 0.2, 0.2))
                .setConfidence(confidence).build();
    }

    /**
     * Returns a builder rather than an entity, so callers can still add a normalized value or
     * properties. Each page given becomes one zero-based page ref with the same box. With no pages
     * the entity has an empty page anchor, which is how no_page, none and the line_item parents
     * are built.
     */
    static Entity.Builder entity(String type, String mention, long... pages) {
        PageAnchor.Builder anchor = PageAnchor.newBuilder();
        for (long page : pages) {
            anchor.addPageRefs(PageAnchor.PageRef.newBuilder().setPage(page).setBoundingPoly(box(0.1, 0.1, 0.3, 0.2)));
        }
        return Entity.newBuilder().setType(type).setMentionText(mention).setConfidence(0.8f).setPageAnchor(anchor);
    }

    /**
     * A colSpan above 1 makes one header cell cover several columns.
     */
    private static Table.TableCell cell(String s, int colSpan) {
        return Table.TableCell.newBuilder().setLayout(layout(s, 0.9f)).setColSpan(colSpan).build();
    }

    /**
     * Page numbers here are one-based, unlike the zero-based page refs in entity. The 1000 by 1000
     * pixel dimension scales normalized coordinates by 1000.
     */
    private static Document.Page.Builder page(int number) {
        return Document.Page.newBuilder().setPageNumber(number)
                .setDimension(Document.Page.Dimension.newBuilder().setWidth(1000).setHeight(1000).setUnit("pixels"));
    }

    private static ExtractedEntity named(List<ExtractedEntity> entities, String name) {
        // orElseThrow makes the test fail with NoSuchElementException when no entity has that
        // name, instead of failing later on a null.
        return entities.stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
    }

    private static List<String> texts(ExtractedEntity entity) {
        List<String> texts = new ArrayList<>();
        for (EntityValue value : entity.getValues()) {
            // Null values are kept as null entries, so a test can check that a row without that
            // property still holds its position.
            texts.add(value == null ? null : value.getText());
        }
        return texts;
    }

    @Test
    void entitiesGetNormalizedValuesAndTablePropertiesBecomeColumns() {
        // total_amount carries money of 12 units and 500,000,000 nanos. due_date has a year and
        // month but no day. no_page has no page refs. Both line_item parents lack page refs of
        // their own, while their properties have one.
        Document doc = Document.newBuilder().setText(TEXT).addPages(page(1))
                .addEntities(entity("total_amount", "12.50", 0).setNormalizedValue(Entity.NormalizedValue.newBuilder()
                        .setMoneyValue(Money.newBuilder().setCurrencyCode("USD").setUnits(12).setNanos(500_000_000))))
                .addEntities(entity("invoice_date", "2024-03-15", 0).setNormalizedValue(Entity.NormalizedValue.newBuilder()
                        .setDateValue(Date.newBuilder().setYear(2024).setMonth(3).setDay(15))))
                .addEntities(entity("due_date", "March", 0).setNormalizedValue(Entity.NormalizedValue.newBuilder()
                        .setDateValue(Date.newBuilder().setYear(2024).setMonth(3))))
                .addEntities(entity("no_page", "x"))
                .addEntities(entity("line_item", "Pen 2").addProperties(entity("line_item/description", "Pen", 0))
                        .addProperties(entity("quantity", "2", 0)))
                .addEntities(entity("line_item", "3").addProperties(entity("quantity", "3", 0)))
                .build();

        DocumentAIConverterV1 converter = new DocumentAIConverterV1(DocumentAIConverterV1.ProcessorType.EXTRACTION);
        converter.processShards(doc);
        List<ExtractedEntity> entities = converter.getExtractedData().getEntities();

        // 12 units plus 500,000,000 nanos, which is half a unit, gives 12.5. The delta absorbs
        // floating-point rounding.
        assertEquals(12.5, named(entities, "total_amount").getValues().get(0).getNumberValue(), 1e-9);
        assertEquals(LocalDate.of(2024, 3, 15), named(entities, "invoice_date").getValues().get(0).getDateValue());
        // A date without a day is expected to give no date value, rather than a guessed day.
        assertNull(named(entities, "due_date").getValues().get(0).getDateValue());
        // An entity without page refs is expected to be dropped entirely, not kept with an empty
        // value.
        assertEquals(0, entities.stream().filter(e -> e.getName().equals("no_page")).count());
        // The row without a description keeps its slot in that column.
        assertEquals(List.of("2", "3"), texts(named(entities, "line_item.quantity")));
        // Both "line_item/description" and a bare "quantity" are expected to become columns named
        // after the parent type, a dot and the last part of the property type. Arrays.asList is
        // used because List.of rejects null elements.
        assertEquals(java.util.Arrays.asList("Pen", null), texts(named(entities, "line_item.description")));
        assertEquals(1, converter.getExtractedData().getPages().size());
    }

    @Test
    void entitiesKeepTheirPlaceOnAPageWithoutTransformsAndCellsWithoutAPage() {
        // A page whose transform matrix is all zeros can't be inverted, so it gets no helper.
        Document doc = Document.newBuilder().setText(TEXT).addPages(page(1).addTransforms(Document.Page.Matrix.newBuilder()
                        .setRows(2).setCols(3).setData(ByteString.copyFrom(new byte[48]))))
                .addEntities(entity("total_amount", "12.50", 0))
                .addEntities(entity("line_item", "Pen 2").addProperties(entity("quantity", "2", 0))
                        .addProperties(Entity.newBuilder().setType("price").setMentionText("1.00")))
                .build();
        DocumentAIConverterV1 converter = new DocumentAIConverterV1(DocumentAIConverterV1.ProcessorType.EXTRACTION);
        converter.processShards(doc);
        List<ExtractedEntity> entities = converter.getExtractedData().getEntities();

        assertEquals(List.of("12.50"), texts(named(entities, "total_amount")));
        assertEquals(List.of("2"), texts(named(entities, "line_item.quantity")));
        assertEquals(java.util.Arrays.asList((String) null), texts(named(entities, "line_item.price")));
    }

    @Test
    void formFieldsAndPageTablesBecomeEntities() {
        // The first header row has a single cell. The second has "Item" spanning two columns and
        // then "Price", so the widest header covers three columns. The body rows have three and
        // two cells.
        Table table = Table.newBuilder()
                .addHeaderRows(Table.TableRow.newBuilder().addCells(cell("Item", 1)))
                .addHeaderRows(Table.TableRow.newBuilder().addCells(cell("Item", 2)).addCells(cell("Price", 1)))
                .addBodyRows(Table.TableRow.newBuilder().addCells(cell("Pen", 1)).addCells(cell("2", 1))
                        .addCells(cell("1.00", 1)))
                .addBodyRows(Table.TableRow.newBuilder().addCells(cell("Ink", 1)).addCells(cell("3", 1)))
                .build();
        Document doc = Document.newBuilder().setText(TEXT)
                .addPages(page(1).addFormFields(Document.Page.FormField.newBuilder()
                        .setFieldName(layout("Name:", 0.9f)).setFieldValue(layout("John", 0.7f))).addTables(table))
                .build();

        DocumentAIGenericTable generic = new DocumentAIGenericTable(table, doc);
        // Expected to be 3: the widest header row, counting the colSpan of 2 on "Item".
        assertEquals(3, generic.getHeaderColumnCount());
        // Header index 1 falls inside the wide "Item" cell, which covers indexes 0 and 1, so it
        // reads "Item"; index 2 is "Price".
        assertEquals("Item", generic.getCellContent(generic.getHeaderCell(1)));
        assertEquals("Price", generic.getCellContent(generic.getHeaderCell(2)));
        // The second body row has only two cells, so nothing is expected at this position.
        assertNull(generic.getCellAt(1, 2));

        DocumentAIConverterV1 converter = new DocumentAIConverterV1(DocumentAIConverterV1.ProcessorType.EXTRACTION);
        converter.processShards(doc);
        List<ExtractedEntity> entities = converter.getExtractedData().getEntities();

        // A form field is expected to become an entity named by its field name's text, colon
        // included.
        ExtractedEntity field = named(entities, "Name:");
        assertEquals(List.of("John"), texts(field));
        // The confidence is expected to come from the value's layout (0.7), not the name's (0.9).
        assertEquals(0.7, field.getConfidence(), 1e-6);
        // Both columns under the wide header cell are named after it.
        assertEquals(2, entities.stream().filter(e -> e.getName().equals("Item")).count());
        // The first body row fills the Price column with "1.00". The second row has no third cell,
        // so it gives null there.
        assertEquals(java.util.Arrays.asList("1.00", null), texts(named(entities, "Price")));
    }

    @Test
    void splitterEntitiesEndAtTheirLastPage() {
        // invoice covers zero-based pages 0 and 1, receipt covers page 2, and none has no pages.
        // The test expects none to be dropped and each split's docLastPage to be the highest page
        // ref of its entity.
        Document doc = Document.newBuilder().setText(TEXT).addPages(page(1)).addPages(page(2)).addPages(page(3))
                .addEntities(entity("invoice", "", 0, 1)).addEntities(entity("receipt", "", 2))
                .addEntities(entity("none", ""))
                .build();
        DocumentAIConverterV1 converter = new DocumentAIConverterV1(DocumentAIConverterV1.ProcessorType.CLASSIFICATION);
        converter.processShards(doc);

        List<SplitInfo> splits = converter.getDocSplitInfos();
        assertEquals(2, splits.size());
        assertEquals(1, splits.get(0).docLastPage);
        assertEquals("invoice", splits.get(0).docType);
        assertEquals(2, splits.get(1).docLastPage);
    }
}
