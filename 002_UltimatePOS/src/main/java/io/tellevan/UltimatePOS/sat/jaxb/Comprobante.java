package io.tellevan.UltimatePOS.sat.jaxb;

import io.tellevan.UltimatePOS.sat.jaxb.pagos.Pagos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The cfdi:Comprobante element of CFDI 3.3, with its child elements as nested classes. Only the
 * elements and attributes this application writes are mapped. A null property is left out of the
 * XML. Nested types are anonymous (name ""), as in the schema, so same-named types at different
 * levels do not clash.
 * <p>
 * Pagos is listed in @XmlSeeAlso so that a context built on this class alone can marshal the
 * payment complement placed in Complemento.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "cfdiRelacionados", "emisor", "receptor", "conceptos", "impuestos", "complemento" })
@XmlRootElement(name = "Comprobante")
@XmlSeeAlso(Pagos.class)
public class Comprobante {

	@XmlElement(name = "CfdiRelacionados")
	private CfdiRelacionados cfdiRelacionados;
	@XmlElement(name = "Emisor", required = true)
	private Emisor emisor;
	@XmlElement(name = "Receptor", required = true)
	private Receptor receptor;
	@XmlElement(name = "Conceptos", required = true)
	private Conceptos conceptos;
	@XmlElement(name = "Impuestos")
	private Impuestos impuestos;
	@XmlElement(name = "Complemento")
	private List<Complemento> complemento = new ArrayList<>();
	@XmlAttribute(name = "Version", required = true)
	private String version;
	@XmlAttribute(name = "Serie")
	private String serie;
	@XmlAttribute(name = "Folio")
	private String folio;
	@XmlAttribute(name = "Fecha", required = true)
	@XmlSchemaType(name = "dateTime")
	private XMLGregorianCalendar fecha;
	@XmlAttribute(name = "FormaPago")
	private String formaPago;
	@XmlAttribute(name = "SubTotal", required = true)
	private BigDecimal subTotal;
	@XmlAttribute(name = "Descuento")
	private BigDecimal descuento;
	@XmlAttribute(name = "Moneda", required = true)
	private CMoneda moneda;
	@XmlAttribute(name = "Total", required = true)
	private BigDecimal total;
	@XmlAttribute(name = "TipoDeComprobante", required = true)
	private CTipoDeComprobante tipoDeComprobante;
	@XmlAttribute(name = "MetodoPago")
	private CMetodoPago metodoPago;
	@XmlAttribute(name = "LugarExpedicion", required = true)
	private String lugarExpedicion;

	public void setCfdiRelacionados(CfdiRelacionados cfdiRelacionados) {
		this.cfdiRelacionados = cfdiRelacionados;
	}

	public void setEmisor(Emisor emisor) {
		this.emisor = emisor;
	}

	public void setReceptor(Receptor receptor) {
		this.receptor = receptor;
	}

	public void setConceptos(Conceptos conceptos) {
		this.conceptos = conceptos;
	}

	public void setImpuestos(Impuestos impuestos) {
		this.impuestos = impuestos;
	}

	public List<Complemento> getComplemento() {
		return complemento;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public void setFecha(XMLGregorianCalendar fecha) {
		this.fecha = fecha;
	}

	public String getFormaPago() {
		return formaPago;
	}

	/**
	 * A c_FormaPago code, e.g. "01" or "99".
	 */
	public void setFormaPago(String formaPago) {
		this.formaPago = formaPago;
	}

	public void setSubTotal(BigDecimal subTotal) {
		this.subTotal = subTotal;
	}

	public void setDescuento(BigDecimal descuento) {
		this.descuento = descuento;
	}

	public void setMoneda(CMoneda moneda) {
		this.moneda = moneda;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public void setTipoDeComprobante(CTipoDeComprobante tipoDeComprobante) {
		this.tipoDeComprobante = tipoDeComprobante;
	}

	public void setMetodoPago(CMetodoPago metodoPago) {
		this.metodoPago = metodoPago;
	}

	/**
	 * The postal code of the place of issue.
	 */
	public void setLugarExpedicion(String lugarExpedicion) {
		this.lugarExpedicion = lugarExpedicion;
	}

	/**
	 * cfdi:CfdiRelacionados: the vouchers this one relates to, all under one relation type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "cfdiRelacionado" })
	public static class CfdiRelacionados {

		@XmlElement(name = "CfdiRelacionado", required = true)
		private List<CfdiRelacionado> cfdiRelacionado = new ArrayList<>();
		@XmlAttribute(name = "TipoRelacion", required = true)
		private String tipoRelacion;

		public List<CfdiRelacionado> getCfdiRelacionado() {
			return cfdiRelacionado;
		}

		/**
		 * A c_TipoRelacion code, e.g. "01" for a credit note.
		 */
		public void setTipoRelacion(String tipoRelacion) {
			this.tipoRelacion = tipoRelacion;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class CfdiRelacionado {

			@XmlAttribute(name = "UUID", required = true)
			private String uuid;

			/**
			 * The fiscal folio (UUID) of the related voucher.
			 */
			public void setUUID(String uuid) {
				this.uuid = uuid;
			}
		}
	}

	/**
	 * cfdi:Emisor: the issuer.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Emisor {

		@XmlAttribute(name = "Rfc", required = true)
		private String rfc;
		@XmlAttribute(name = "Nombre")
		private String nombre;
		@XmlAttribute(name = "RegimenFiscal", required = true)
		private String regimenFiscal;

		public void setRfc(String rfc) {
			this.rfc = rfc;
		}

		public void setNombre(String nombre) {
			this.nombre = nombre;
		}

		/**
		 * A c_RegimenFiscal code.
		 */
		public void setRegimenFiscal(String regimenFiscal) {
			this.regimenFiscal = regimenFiscal;
		}
	}

	/**
	 * cfdi:Receptor: the receiver.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Receptor {

		@XmlAttribute(name = "Rfc", required = true)
		private String rfc;
		@XmlAttribute(name = "Nombre")
		private String nombre;
		@XmlAttribute(name = "UsoCFDI", required = true)
		private CUsoCFDI usoCFDI;

		public void setRfc(String rfc) {
			this.rfc = rfc;
		}

		public void setNombre(String nombre) {
			this.nombre = nombre;
		}

		public void setUsoCFDI(CUsoCFDI usoCFDI) {
			this.usoCFDI = usoCFDI;
		}
	}

	/**
	 * cfdi:Conceptos: the voucher's lines.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "concepto" })
	public static class Conceptos {

		@XmlElement(name = "Concepto", required = true)
		private List<Concepto> concepto = new ArrayList<>();

		public List<Concepto> getConcepto() {
			return concepto;
		}

		/**
		 * cfdi:Concepto: one line, with its own taxes.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "impuestos", "complementoConcepto" })
		public static class Concepto {

			@XmlElement(name = "Impuestos")
			private Impuestos impuestos;
			@XmlElement(name = "ComplementoConcepto")
			private ComplementoConcepto complementoConcepto;
			@XmlAttribute(name = "ClaveProdServ", required = true)
			private String claveProdServ;
			@XmlAttribute(name = "NoIdentificacion")
			private String noIdentificacion;
			@XmlAttribute(name = "Cantidad", required = true)
			private BigDecimal cantidad;
			@XmlAttribute(name = "ClaveUnidad", required = true)
			private String claveUnidad;
			@XmlAttribute(name = "Unidad")
			private String unidad;
			@XmlAttribute(name = "Descripcion", required = true)
			private String descripcion;
			@XmlAttribute(name = "ValorUnitario", required = true)
			private BigDecimal valorUnitario;
			@XmlAttribute(name = "Importe", required = true)
			private BigDecimal importe;
			@XmlAttribute(name = "Descuento")
			private BigDecimal descuento;

			public void setImpuestos(Impuestos impuestos) {
				this.impuestos = impuestos;
			}

			public void setComplementoConcepto(ComplementoConcepto complementoConcepto) {
				this.complementoConcepto = complementoConcepto;
			}

			public void setClaveProdServ(String claveProdServ) {
				this.claveProdServ = claveProdServ;
			}

			public void setNoIdentificacion(String noIdentificacion) {
				this.noIdentificacion = noIdentificacion;
			}

			public void setCantidad(BigDecimal cantidad) {
				this.cantidad = cantidad;
			}

			public void setClaveUnidad(String claveUnidad) {
				this.claveUnidad = claveUnidad;
			}

			public void setUnidad(String unidad) {
				this.unidad = unidad;
			}

			public void setDescripcion(String descripcion) {
				this.descripcion = descripcion;
			}

			public void setValorUnitario(BigDecimal valorUnitario) {
				this.valorUnitario = valorUnitario;
			}

			public void setImporte(BigDecimal importe) {
				this.importe = importe;
			}

			public void setDescuento(BigDecimal descuento) {
				this.descuento = descuento;
			}

			/**
			 * cfdi:Impuestos of a line.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "traslados" })
			public static class Impuestos {

				@XmlElement(name = "Traslados")
				private Traslados traslados;

				public void setTraslados(Traslados traslados) {
					this.traslados = traslados;
				}

				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "", propOrder = { "traslado" })
				public static class Traslados {

					@XmlElement(name = "Traslado", required = true)
					private List<Traslado> traslado = new ArrayList<>();

					public List<Traslado> getTraslado() {
						return traslado;
					}

					/**
					 * cfdi:Traslado of a line: a transferred tax on its base.
					 */
					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "")
					public static class Traslado {

						@XmlAttribute(name = "Base", required = true)
						private BigDecimal base;
						@XmlAttribute(name = "Impuesto", required = true)
						private String impuesto;
						@XmlAttribute(name = "TipoFactor", required = true)
						private CTipoFactor tipoFactor;
						@XmlAttribute(name = "TasaOCuota")
						private BigDecimal tasaOCuota;
						@XmlAttribute(name = "Importe")
						private BigDecimal importe;

						public void setBase(BigDecimal base) {
							this.base = base;
						}

						/**
						 * A c_Impuesto code: "002" IVA, "003" IEPS.
						 */
						public void setImpuesto(String impuesto) {
							this.impuesto = impuesto;
						}

						public void setTipoFactor(CTipoFactor tipoFactor) {
							this.tipoFactor = tipoFactor;
						}

						public void setTasaOCuota(BigDecimal tasaOCuota) {
							this.tasaOCuota = tasaOCuota;
						}

						public void setImporte(BigDecimal importe) {
							this.importe = importe;
						}
					}
				}

				/**
				 * Declared for ObjectFactory, like its nested type.
				 */
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "")
				public static class Retenciones {

					/**
					 * Declared for ObjectFactory; no attributes are mapped.
					 */
					@XmlAccessorType(XmlAccessType.FIELD)
					@XmlType(name = "")
					public static class Retencion {
					}
				}
			}

			/**
			 * Declared for ObjectFactory; no attributes are mapped.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class InformacionAduanera {
			}

			/**
			 * Declared for ObjectFactory; no attributes are mapped.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class CuentaPredial {
			}

			/**
			 * Mapped so the property can be cleared; no content is written.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class ComplementoConcepto {
			}

			/**
			 * Declared for ObjectFactory, like its nested type.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class Parte {

				/**
				 * Declared for ObjectFactory; no attributes are mapped.
				 */
				@XmlAccessorType(XmlAccessType.FIELD)
				@XmlType(name = "")
				public static class InformacionAduanera {
				}
			}
		}
	}

	/**
	 * cfdi:Impuestos of the whole voucher: the transferred taxes summed by tax and rate.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "traslados" })
	public static class Impuestos {

		@XmlElement(name = "Traslados")
		private Traslados traslados;
		@XmlAttribute(name = "TotalImpuestosTrasladados")
		private BigDecimal totalImpuestosTrasladados;

		public void setTraslados(Traslados traslados) {
			this.traslados = traslados;
		}

		public void setTotalImpuestosTrasladados(BigDecimal totalImpuestosTrasladados) {
			this.totalImpuestosTrasladados = totalImpuestosTrasladados;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "traslado" })
		public static class Traslados {

			@XmlElement(name = "Traslado", required = true)
			private List<Traslado> traslado = new ArrayList<>();

			public List<Traslado> getTraslado() {
				return traslado;
			}

			/**
			 * cfdi:Traslado of the voucher: the total of one tax at one rate (no base).
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class Traslado {

				@XmlAttribute(name = "Impuesto", required = true)
				private String impuesto;
				@XmlAttribute(name = "TipoFactor", required = true)
				private CTipoFactor tipoFactor;
				@XmlAttribute(name = "TasaOCuota", required = true)
				private BigDecimal tasaOCuota;
				@XmlAttribute(name = "Importe", required = true)
				private BigDecimal importe;

				/**
				 * A c_Impuesto code: "002" IVA, "003" IEPS.
				 */
				public void setImpuesto(String impuesto) {
					this.impuesto = impuesto;
				}

				public void setTipoFactor(CTipoFactor tipoFactor) {
					this.tipoFactor = tipoFactor;
				}

				public void setTasaOCuota(BigDecimal tasaOCuota) {
					this.tasaOCuota = tasaOCuota;
				}

				public BigDecimal getImporte() {
					return importe;
				}

				public void setImporte(BigDecimal importe) {
					this.importe = importe;
				}
			}
		}

		/**
		 * Declared for ObjectFactory, like its nested type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class Retenciones {

			/**
			 * Declared for ObjectFactory; no attributes are mapped.
			 */
			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "")
			public static class Retencion {
			}
		}
	}

	/**
	 * cfdi:Complemento: holds complements from other namespaces, such as pago10:Pagos. Each entry
	 * must be an element (an @XmlRootElement object or a DOM element).
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "any" })
	public static class Complemento {

		@XmlAnyElement(lax = true)
		private List<Object> any = new ArrayList<>();

		public List<Object> getAny() {
			return any;
		}
	}

	/**
	 * Declared for ObjectFactory; no content is mapped.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Addenda {
	}
}
