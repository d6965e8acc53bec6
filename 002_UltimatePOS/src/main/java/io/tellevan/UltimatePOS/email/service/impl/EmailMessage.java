package io.tellevan.UltimatePOS.email.service.impl;

/**
 * Mensaje de correo a enviar: destinatarios (direcciones separadas por comas), asunto, cuerpo
 * HTML y un archivo adjunto con su nombre.
 */
public class EmailMessage {
	private String to;
	private String subject;
	private String text;
	private byte[] file;
	private String fileName;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
