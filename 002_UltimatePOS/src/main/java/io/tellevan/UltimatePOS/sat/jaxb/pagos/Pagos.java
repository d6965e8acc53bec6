/*
 * JAXB mapping for the payment complement: a Pagos root holds Pago entries, and each Pago lists
 * the DoctoRelacionado vouchers it settles. The lists have no setters, so callers fill them
 * through their getters, which return the fields themselves and start empty. The finished Pagos
 * goes into a Comprobante.Complemento any list, and Comprobante's @XmlSeeAlso lets a context built
 * on Comprobante marshal it.
 */
package io.tellevan.UltimatePOS.sat.jaxb.pagos;

import io.tellevan.UltimatePOS.sat.jaxb.CMetodoPago;
import io.tellevan.UltimatePOS.sat.jaxb.CMoneda;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The pago10:Pagos complement (Pagos 1.0), placed in the Complemento of a payment voucher (type
 * P). Only the elements and attributes this application writes are mapped; a null property is
 * left out of the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "pago" })
@XmlRootElement(name = "Pagos")
public class Pagos {

	// An empty list writes no Pago element, so at least one payment has to be added before
	// marshalling for the output to match the schema.
	@XmlElement(name = "Pago", required = true)
	private List<Pago> pago = new ArrayList<>();
	@XmlAttribute(name = "Version", required = true)
	private String version;

	public List<Pago> getPago() {
		return pago;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * pago10:Pago: one payment received, with the documents it pays.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "doctoRelacionado" })
	public static class Pago {

		// Uses the same live-list pattern as getPago; a payment with no related documents writes
		// no DoctoRelacionado element.
		@XmlElement(name = "DoctoRelacionado")
		private List<DoctoRelacionado> doctoRelacionado = new ArrayList<>();
		// XMLGregorianCalendar writes its fields as they are, so a value built without a timezone
		// is written without an offset.
		@XmlAttribute(name = "FechaPago", required = true)
		@XmlSchemaType(name = "dateTime")
		private XMLGregorianCalendar fechaPago;
		@XmlAttribute(name = "FormaDePagoP", required = true)
		private String formaDePagoP;
		// CMoneda has no @XmlEnumValue, so the constant name is written as is, e.g. MXN.
		@XmlAttribute(name = "MonedaP", required = true)
		private CMoneda monedaP;
		@XmlAttribute(name = "Monto", required = true)
		private BigDecimal monto;
		@XmlAttribute(name = "NumOperacion")
		private String numOperacion;

		public List<DoctoRelacionado> getDoctoRelacionado() {
			return doctoRelacionado;
		}

		public void setFechaPago(XMLGregorianCalendar fechaPago) {
			this.fechaPago = fechaPago;
		}

		public String getFormaDePagoP() {
			return formaDePagoP;
		}

		/**
		 * A c_FormaPago code.
		 */
		public void setFormaDePagoP(String formaDePagoP) {
			this.formaDePagoP = formaDePagoP;
		}

		public void setMonedaP(CMoneda monedaP) {
			this.monedaP = monedaP;
		}

		public BigDecimal getMonto() {
			return monto;
		}

		public void setMonto(BigDecimal monto) {
			this.monto = monto;
		}

		/**
		 * The payment's reference (cheque number, transfer reference...).
		 */
		public void setNumOperacion(String numOperacion) {
			this.numOperacion = numOperacion;
		}

		/**
		 * pago10:DoctoRelacionado: a voucher paid, or partly paid, by this payment.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class DoctoRelacionado {

			/**
			 * Required; unlike Serie and Folio it identifies the paid voucher, so leaving it null
			 * gives XML that the schema rejects.
			 */
			@XmlAttribute(name = "IdDocumento", required = true)
			private String idDocumento;
			@XmlAttribute(name = "Serie")
			private String serie;
			@XmlAttribute(name = "Folio")
			private String folio;
			@XmlAttribute(name = "MonedaDR", required = true)
			private CMoneda monedaDR;
			/**
			 * Written as PUE or PPD, the CMetodoPago constant name.
			 */
			@XmlAttribute(name = "MetodoDePagoDR", required = true)
			private CMetodoPago metodoDePagoDR;
			/**
			 * BigInteger maps to an unbounded integer, so instalment numbers have no int limit.
			 */
			@XmlAttribute(name = "NumParcialidad")
			private BigInteger numParcialidad;
			@XmlAttribute(name = "ImpSaldoAnt")
			private BigDecimal impSaldoAnt;
			@XmlAttribute(name = "ImpPagado")
			private BigDecimal impPagado;
			/**
			 * Nothing here ties the three amounts together; the caller computes them, e.g. a prior
			 * balance of 1000.00 with 400.00 paid leaves 600.00.
			 */
			@XmlAttribute(name = "ImpSaldoInsoluto")
			private BigDecimal impSaldoInsoluto;

			/**
			 * The fiscal folio (UUID) of the voucher paid.
			 */
			public void setIdDocumento(String idDocumento) {
				this.idDocumento = idDocumento;
			}

			public void setSerie(String serie) {
				this.serie = serie;
			}

			public void setFolio(String folio) {
				this.folio = folio;
			}

			public void setMonedaDR(CMoneda monedaDR) {
				this.monedaDR = monedaDR;
			}

			public void setMetodoDePagoDR(CMetodoPago metodoDePagoDR) {
				this.metodoDePagoDR = metodoDePagoDR;
			}

			/**
			 * The instalment number, from 1.
			 */
			public void setNumParcialidad(BigInteger numParcialidad) {
				this.numParcialidad = numParcialidad;
			}

			/**
			 * The balance before this payment.
			 */
			public void setImpSaldoAnt(BigDecimal impSaldoAnt) {
				this.impSaldoAnt = impSaldoAnt;
			}

			public BigDecimal getImpPagado() {
				return impPagado;
			}

			public void setImpPagado(BigDecimal impPagado) {
				this.impPagado = impPagado;
			}

			/**
			 * The balance left after this payment.
			 */
			public void setImpSaldoInsoluto(BigDecimal impSaldoInsoluto) {
				this.impSaldoInsoluto = impSaldoInsoluto;
			}
		}
	}
}
