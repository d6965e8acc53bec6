package io.tellevan.UltimatePOS.sat.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Catalogue c_UsoCFDI: the use the receiver will give the voucher. Constant names are the codes
 * with an underscore (G03 is G_03).
 */
@XmlType(name = "c_UsoCFDI", namespace = "http://www.sat.gob.mx/sitio_internet/cfd/catalogos")
@XmlEnum
public enum CUsoCFDI {
	@XmlEnumValue("G02")
	G_02,
	@XmlEnumValue("G03")
	G_03,
	@XmlEnumValue("P01")
	P_01
}
