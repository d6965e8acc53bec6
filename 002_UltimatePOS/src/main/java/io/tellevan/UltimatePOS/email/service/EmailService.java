package io.tellevan.UltimatePOS.email.service;

import io.tellevan.UltimatePOS.email.service.impl.EmailMessage;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * Interfaz para el servicio responsable de enviar correos electr&oacute;nicos.
 */
public interface EmailService {
	
	/**
	 * Metodo para enviar correo electr&oacute;nico con archivo adjunto.
	 * 
	 * @param message Objeto con la informacion del mensaje a enviar.
	 * @return mensaje con el resultado del envio.
	 * @throws AddressException En caso de la sitaxis en la direccion no sea valida.
	 * @throws MessagingException En caso de la construccion del mensaje contenga errores.
	 */
	public String sendEmailWithAttachment(EmailMessage message) throws AddressException, MessagingException;

}
