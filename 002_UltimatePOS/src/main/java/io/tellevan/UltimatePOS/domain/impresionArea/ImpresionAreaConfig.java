/*
 * JPA entity mapped to tbl_impresion_area_config that links an ImpresionArea to a
 * PlacePresentation through two lazily fetched foreign keys. It tags that link with an
 * ImpresionAreaType, a sale origin and a UUID valueOrigin. The UUID primary key has no generator,
 * so it must be set through the one-argument constructor or setUuid before the entity is
 * persisted. The no-argument constructor is there for the persistence provider.
 */
package io.tellevan.UltimatePOS.domain.impresionArea;

import io.tellevan.UltimatePOS.domain.OriginOperation;
import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "tbl_impresion_area_config", indexes = {@Index(columnList = "uuid")})
public class ImpresionAreaConfig implements Serializable, SerializedEntity {

    @Id
    private UUID uuid;


    // Fetched lazily: the ImpresionArea row is loaded only when first accessed, which needs the
    // persistence context still open; the same holds for placePresentation.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pres_imp_area_area_uuid")
    private ImpresionArea area;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pres_imp_area_pres_uuid")
    private PlacePresentation placePresentation;

    // Stored by constant name, so renaming an ImpresionAreaType constant orphans existing rows;
    // names must fit the 30-character column, and the longest current one, DEFAULT_BACKUP, uses
    // 14.
    @Column(name = "tbl_pp_ia_enum_type", length = 30)
    @Enumerated(value = EnumType.STRING)
    private ImpresionAreaType impresionAreaType;

    @Column(name = "tbl_pp_ia_enum_sale_origin", length = 30)
    @Enumerated(value = EnumType.STRING)
    private OriginOperation saleOrigin;

    @Column(name = "tbl_pp_ia_uuid_value_origin")
    private UUID valueOrigin;

    public ImpresionAreaConfig(UUID uuid) {
        this.uuid = uuid;
    }

    public ImpresionAreaConfig() {}

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public ImpresionArea getArea() {
        return area;
    }

    public void setArea(ImpresionArea area) {
        this.area = area;
    }

    public PlacePresentation getPlacePresentation() {
        return placePresentation;
    }

    public void setPlacePresentation(PlacePresentation placePresentation) {
        this.placePresentation = placePresentation;
    }

    public ImpresionAreaType getImpresionAreaType() {
        return impresionAreaType;
    }

    public void setImpresionAreaType(ImpresionAreaType impresionAreaType) {
        this.impresionAreaType = impresionAreaType;
    }

    public OriginOperation getSaleOrigin() {
        return saleOrigin;
    }

    public void setSaleOrigin(OriginOperation saleOrigin) {
        this.saleOrigin = saleOrigin;
    }

    public UUID getValueOrigin() {
        return valueOrigin;
    }

    public void setValueOrigin(UUID valueOrigin) {
        this.valueOrigin = valueOrigin;
    }
}
