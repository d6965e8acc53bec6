package io.tellevan.UltimatePOS.sat.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Catalogue c_MetodoPago: paid in a single payment (PUE) or in instalments or deferred (PPD).
 */
@XmlType(name = "c_MetodoPago", namespace = "http://www.sat.gob.mx/sitio_internet/cfd/catalogos")
@XmlEnum
public enum CMetodoPago {
	PUE,
	PPD
}
