/**
 * Binds the cfdi prefix to the CFDI 3.3 namespace, and marks every element in this package as
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.sat.gob.mx/cfd/3", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = @XmlNs(prefix = "cfdi", namespaceURI = "http://www.sat.gob.mx/cfd/3"))
package io.tellevan.UltimatePOS.sat.jaxb;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
