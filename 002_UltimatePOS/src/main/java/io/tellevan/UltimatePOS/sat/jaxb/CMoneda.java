package io.tellevan.UltimatePOS.sat.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Catalogue c_Moneda (ISO 4217 codes). XXX is the code for no currency, used by payment vouchers.
 */
@XmlType(name = "c_Moneda", namespace = "http://www.sat.gob.mx/sitio_internet/cfd/catalogos")
@XmlEnum
public enum CMoneda {
	MXN,
	XXX
}
