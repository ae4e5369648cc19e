/*
 * Wraps a Document AI table so that cells can be addressed by logical column, counting each cell's
 * colSpan, and reads cell text from the owning document. The header row used for columns is the
 * one with the widest total span, found once and cached. getHeaderColumnCount, getHeaderCell and
 * getCellAt all measure columns against that row, while the body width is computed separately and
 * also cached.
 */
package daltetec.google.documentai;

import com.google.cloud.documentai.v1.Document;
import com.google.cloud.documentai.v1.Document.Page.Layout;
import com.google.cloud.documentai.v1.Document.Page.Table;
import com.google.cloud.documentai.v1.Document.TextAnchor;

public class DocumentAIGenericTable {
    private Table wrapped;
    private Document doc;
    private Integer headerColumnCount, bodyColumnCount;
    /**
     * The chosen header row, cached after the first getHeaderRow call. It stays null while the
     * table has no header, so that case is recomputed on every call.
     */
    private Table.TableRow headerRow;
    
    public DocumentAIGenericTable(Table table, Document d) {
        this.wrapped = table;
        this.doc = d;
    }
    
    public int getRowCount() {
        return wrapped.getBodyRowsCount();
    }
    
    public boolean hasHeader() {
        return wrapped.getHeaderRowsCount() > 0;
    }
    
    public Table.TableRow getHeaderRow() {
        if (headerRow != null) {
            return headerRow;
        }
        if (!hasHeader()) {
            return null;
        }
        // Picks the header row whose cell spans add up to the most. With rows summing to 3 and 4,
        // the second row wins; on a tie the first row is kept, because the comparison is strict.
        int max = -1;
        Table.TableRow hr = null;
        for (int i = 0; i < wrapped.getHeaderRowsCount(); i++) {
            int nCol = 0;
            Table.TableRow row = wrapped.getHeaderRows(i);
            for (int cellIdx = 0; cellIdx < row.getCellsCount(); cellIdx++) {
                nCol += row.getCells(cellIdx).getColSpan();
            }
            if (nCol > max) {
                max = nCol;
                hr = row;
            }
        }
        return headerRow = hr;
    }

    /**
     * Returns -1 when there is no header, so a loop bounded by this count runs zero times.
     */
    public int getHeaderColumnCount() {
        Table.TableRow hr = getHeaderRow();
        if (hr == null) {
            return -1;
        }
        int nCol = 0;
        for (int cellIdx = 0; cellIdx < hr.getCellsCount(); cellIdx++) {
            nCol += hr.getCells(cellIdx).getColSpan();
        }
        return nCol;
    }
    
    /**
     * Walks the cells adding up their spans. With spans 1, 2, 1, column 0 gives the first cell,
     * columns 1 and 2 give the second, column 3 gives the third and column 4 gives null. A cell
     * with colSpan 0 covers no column and is never returned.
     */
    public Table.TableCell getHeaderCell(int column) {
        Table.TableRow headerRow = getHeaderRow();
        int effectiveColumn = 0;
        for (Table.TableCell cell : headerRow.getCellsList()) {
            if (effectiveColumn <= column && column < effectiveColumn + cell.getColSpan()) {
                return cell;
            }
            effectiveColumn += cell.getColSpan();
        }
        return null;
    }
    
    /**
     * Width of the widest body row by total span, cached after the first call; it is -1 when there
     * are no body rows.
     */
    public int getBodyColumnCount() {
        if (bodyColumnCount != null) {
            return bodyColumnCount;
        }
        int max = -1;
        for (int i = 0; i < wrapped.getBodyRowsCount(); i++) {
            int nCol = 0;
            Table.TableRow row = wrapped.getBodyRows(i);
            for (int cellIdx = 0; cellIdx < row.getCellsCount(); cellIdx++) {
                nCol += row.getCells(cellIdx).getColSpan();
            }
            if (nCol > max) {
                max = nCol;
            }
        }
        return bodyColumnCount = max;
    }
    
    /**
     * Bounds the column by the header width rather than the body width, then walks the row's spans
     * the same way getHeaderCell does. A row whose spans end early returns null for the remaining
     * columns.
     */
    public Table.TableCell getCellAt(int rowIndex, int columnIndex) {
        if (rowIndex < 0 || rowIndex >= getRowCount()) {
            return null;
        }
        if (columnIndex < 0 || columnIndex >= getHeaderColumnCount()) {
            return null;
        }
        Table.TableRow row = wrapped.getBodyRows(rowIndex);
        int effectiveColumn = 0;
        for (Table.TableCell cell : row.getCellsList()) {
            if (effectiveColumn <= columnIndex && columnIndex < effectiveColumn + cell.getColSpan()) {
                return cell;
            }
            effectiveColumn += cell.getColSpan();
        }
        return null;
    }
    
    /**
     * Joins each segment's [start, end) range of the document text, in segment order.
     */
    private String getText(Document d, TextAnchor anchor) {
        String text = d.getText();
        StringBuilder builder = new StringBuilder();
        
        for (TextAnchor.TextSegment segment : anchor.getTextSegmentsList()) {
            builder.append(text.substring((int)segment.getStartIndex(), (int)segment.getEndIndex()));
        }
        return builder.toString();
    }
    
    /**
     * Returns null, not an empty string, when the cell has no layout or its layout has no text
     * anchor.
     */
    public String getCellContent(Table.TableCell cell) {
        if (!cell.hasLayout()) {
            return null;
        }
        Layout layout = cell.getLayout();
        if (!layout.hasTextAnchor()) {
            return null;
        }
        TextAnchor anchor = layout.getTextAnchor();
        return getText(doc, anchor);
    }
    
}
