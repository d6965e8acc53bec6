package io.tellevan.UltimatePOS.sat.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

/*
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the io.tellevan.UltimatePOS.sat.jaxb package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */

@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to
	 * create new instances of schema derived classes
	 * for package: io.tellevan.UltimatePOS.sat.jaxb
	 *
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link Comprobante }
	 */
	public Comprobante createComprobante() {
		// Every call builds a new instance, and the factory has no fields, so one ObjectFactory
		// can serve any number of documents at once.
		return new Comprobante();
	}

	/**
	 * Create an instance of {@link Comprobante.Impuestos }
	 */
	public Comprobante.Impuestos createComprobanteImpuestos() {
		// Document-level taxes. This type is distinct from
		// Comprobante.Conceptos.Concepto.Impuestos, so one cannot be placed where the other is
		// expected.
		return new Comprobante.Impuestos();
	}

	/**
	 * Create an instance of {@link Comprobante.Impuestos.Traslados }
	 */
	public Comprobante.Impuestos.Traslados createComprobanteImpuestosTraslados() {
		// This is only the container. Each entry inside it comes from
		// createComprobanteImpuestosTrasladosTraslado.
		return new Comprobante.Impuestos.Traslados();
	}

	/**
	 * Create an instance of {@link Comprobante.Impuestos.Retenciones }
	 */
	public Comprobante.Impuestos.Retenciones createComprobanteImpuestosRetenciones() {
		// This is only the container. Each entry inside it comes from
		// createComprobanteImpuestosRetencionesRetencion.
		return new Comprobante.Impuestos.Retenciones();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos }
	 */
	public Comprobante.Conceptos createComprobanteConceptos() {
		return new Comprobante.Conceptos();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto }
	 */
	public Comprobante.Conceptos.Concepto createComprobanteConceptosConcepto() {
		return new Comprobante.Conceptos.Concepto();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.Parte }
	 */
	public Comprobante.Conceptos.Concepto.Parte createComprobanteConceptosConceptoParte() {
		// Parte is nested inside Concepto and has its own InformacionAduanera type, separate from
		// the one directly under Concepto.
		return new Comprobante.Conceptos.Concepto.Parte();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.Impuestos }
	 */
	public Comprobante.Conceptos.Concepto.Impuestos createComprobanteConceptosConceptoImpuestos() {
		// Per-concepto taxes, with their own Traslados and Retenciones types nested one level
		// deeper than the document-level ones.
		return new Comprobante.Conceptos.Concepto.Impuestos();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.Impuestos.Retenciones }
	 */
	public Comprobante.Conceptos.Concepto.Impuestos.Retenciones createComprobanteConceptosConceptoImpuestosRetenciones() {
		return new Comprobante.Conceptos.Concepto.Impuestos.Retenciones();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.Impuestos.Traslados }
	 */
	public Comprobante.Conceptos.Concepto.Impuestos.Traslados createComprobanteConceptosConceptoImpuestosTraslados() {
		return new Comprobante.Conceptos.Concepto.Impuestos.Traslados();
	}

	/**
	 * Create an instance of {@link Comprobante.CfdiRelacionados }
	 */
	public Comprobante.CfdiRelacionados createComprobanteCfdiRelacionados() {
		return new Comprobante.CfdiRelacionados();
	}

	/**
	 * Create an instance of {@link Comprobante.Emisor }
	 */
	public Comprobante.Emisor createComprobanteEmisor() {
		return new Comprobante.Emisor();
	}

	/**
	 * Create an instance of {@link Comprobante.Receptor }
	 */
	public Comprobante.Receptor createComprobanteReceptor() {
		return new Comprobante.Receptor();
	}

	/**
	 * Create an instance of {@link Comprobante.Complemento }
	 */
	public Comprobante.Complemento createComprobanteComplemento() {
		return new Comprobante.Complemento();
	}

	/**
	 * Create an instance of {@link Comprobante.Addenda }
	 */
	public Comprobante.Addenda createComprobanteAddenda() {
		return new Comprobante.Addenda();
	}

	/**
	 * Create an instance of {@link Comprobante.Impuestos.Traslados.Traslado }
	 */
	public Comprobante.Impuestos.Traslados.Traslado createComprobanteImpuestosTrasladosTraslado() {
		return new Comprobante.Impuestos.Traslados.Traslado();
	}

	/**
	 * Create an instance of {@link Comprobante.Impuestos.Retenciones.Retencion }
	 */
	public Comprobante.Impuestos.Retenciones.Retencion createComprobanteImpuestosRetencionesRetencion() {
		return new Comprobante.Impuestos.Retenciones.Retencion();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.InformacionAduanera }
	 */
	public Comprobante.Conceptos.Concepto.InformacionAduanera createComprobanteConceptosConceptoInformacionAduanera() {
		// Customs data attached to the Concepto itself. For customs data on a Parte, use
		// createComprobanteConceptosConceptoParteInformacionAduanera instead.
		return new Comprobante.Conceptos.Concepto.InformacionAduanera();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.CuentaPredial }
	 */
	public Comprobante.Conceptos.Concepto.CuentaPredial createComprobanteConceptosConceptoCuentaPredial() {
		return new Comprobante.Conceptos.Concepto.CuentaPredial();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.ComplementoConcepto }
	 */
	public Comprobante.Conceptos.Concepto.ComplementoConcepto createComprobanteConceptosConceptoComplementoConcepto() {
		return new Comprobante.Conceptos.Concepto.ComplementoConcepto();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.Parte.InformacionAduanera }
	 */
	public Comprobante.Conceptos.Concepto.Parte.InformacionAduanera createComprobanteConceptosConceptoParteInformacionAduanera() {
		// Each method name spells out the full nesting path, which keeps same-named types such as
		// this and Concepto.InformacionAduanera from clashing.
		return new Comprobante.Conceptos.Concepto.Parte.InformacionAduanera();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.Impuestos.Retenciones.Retencion }
	 */
	public Comprobante.Conceptos.Concepto.Impuestos.Retenciones.Retencion createComprobanteConceptosConceptoImpuestosRetencionesRetencion() {
		return new Comprobante.Conceptos.Concepto.Impuestos.Retenciones.Retencion();
	}

	/**
	 * Create an instance of {@link Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado }
	 */
	public Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado createComprobanteConceptosConceptoImpuestosTrasladosTraslado() {
		return new Comprobante.Conceptos.Concepto.Impuestos.Traslados.Traslado();
	}

	/**
	 * Create an instance of {@link Comprobante.CfdiRelacionados.CfdiRelacionado }
	 */
	public Comprobante.CfdiRelacionados.CfdiRelacionado createComprobanteCfdiRelacionadosCfdiRelacionado() {
		// Entries created here belong inside the CfdiRelacionados container returned by
		// createComprobanteCfdiRelacionados.
		return new Comprobante.CfdiRelacionados.CfdiRelacionado();
	}


}
