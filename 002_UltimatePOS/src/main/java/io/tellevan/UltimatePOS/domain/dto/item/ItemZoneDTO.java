/*
 * Describes one zone with an assign marker, a size and a list of ItemSalableDTO entries, and
 * implements SerializedEntity.
 */
package io.tellevan.UltimatePOS.domain.dto.item;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.util.List;

public class ItemZoneDTO implements SerializedEntity {


    private String zone;

    private Boolean assign;

    /**
     * size is stored apart from items, so nothing here keeps it equal to items.size(). A zone with
     * three entries can still report a size of 0 or null.
     */
    private Integer size;

    private List<ItemSalableDTO> items;

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Boolean getAssign() {
        return assign;
    }

    public void setAssign(Boolean assign) {
        this.assign = assign;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public List<ItemSalableDTO> getItems() {
        return items;
    }

    public void setItems(List<ItemSalableDTO> items) {
        this.items = items;
    }
}
