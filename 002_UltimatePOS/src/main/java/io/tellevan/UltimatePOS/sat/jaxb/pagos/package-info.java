/**
 * Puts every JAXB-bound class of this package in the Pagos namespace, with qualified elements
 * written under the pago10 prefix.
 */
@XmlSchema(namespace = "http://www.sat.gob.mx/Pagos", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(prefix = "pago10", namespaceURI = "http://www.sat.gob.mx/Pagos"))
package io.tellevan.UltimatePOS.sat.jaxb.pagos;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
