package io.tellevan.UltimatePOS.sat.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Catalogue c_TipoDeComprobante: the voucher type (I income, E expense or credit note, P payment).
 * Stored by name in the invoice records.
 */
@XmlType(name = "c_TipoDeComprobante", namespace = "http://www.sat.gob.mx/sitio_internet/cfd/catalogos")
@XmlEnum
public enum CTipoDeComprobante {
	I,
	E,
	P
}
