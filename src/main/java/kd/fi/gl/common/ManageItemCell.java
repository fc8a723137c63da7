package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A total cell of a tax report ("row,col"): its own item, the detail items it adds up and the "row,col" cells
 * those items sit in.
 */
public class ManageItemCell {

    private final String rowId;
    private final String colIdx;
    private Long itemId;
    private final Set<Long> detailItemIds = new LinkedHashSet<>();
    private final List<String> detailCells = new ArrayList<>();

    public ManageItemCell(String rowId, String colIdx) {
        this.rowId = rowId;
        this.colIdx = colIdx;
    }

    public String getRowId() {
        return rowId;
    }

    public String getColIdx() {
        return colIdx;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public void addDetailItemId(long detailItemId) {
        detailItemIds.add(detailItemId);
    }

    public Set<Long> getDetailItemIds() {
        return detailItemIds;
    }

    public void addDetailCell(String cell) {
        detailCells.add(cell);
    }

    public List<String> getDetailCells() {
        return detailCells;
    }
}
