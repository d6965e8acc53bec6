/*
 * Sends an HTML email with one file attachment, using SMTP settings stored for the current
 * enterprise. The enterprise's configuration entries are copied into JavaMail Properties. Entries
 * whose codes contain "user" and "password" supply the sender and the login. A Session built with
 * an Authenticator from those two values then constructs and sends a two-part MIME message.
 * Outcomes are returned as text rather than thrown: a missing configuration or any
 * MessagingException becomes a string starting with "Error: ".
 */
package io.tellevan.UltimatePOS.email.service.impl;

import io.tellevan.UltimatePOS.domain.dto.ConfigDTO;
import io.tellevan.UltimatePOS.email.service.EmailService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EmailServiceImpl extends BaseServiceImpl implements EmailService {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmailServiceImpl.class.getName());

	private ConfigService configService;

	@Autowired
	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}

	@Override
	public String sendEmailWithAttachment(EmailMessage message) throws MessagingException {
		// The SMTP settings are chosen by the enterprise of the calling context, as returned by
		// the inherited getCurrentEnterprise.
		UUID enterpriseUuid = getCurrentEnterprise().getUuid();

		List<ConfigDTO> emailProperties = configService.getEmailConfiguration(enterpriseUuid);

		// A null or empty configuration list ends here with an error text, before any Session is
		// built.
		if (emailProperties != null && emailProperties.size() > 0) {

			Properties properties = new Properties();
			String from = null;
			String pass = null;

			for (ConfigDTO property : emailProperties) {
				// Every entry reaches JavaMail under its own code, so only codes that are JavaMail
				// property names take effect. One code may match both checks below, and when
				// several codes match, the last one in list order wins.
				properties.put(property.getCode(), property.getValue());

				if (property.getCode().contains("password")) {
					pass = property.getValue();
				}

				if (property.getCode().contains("user")) {
					from = property.getValue();
				}
			}

			// These are copied into locals that are never reassigned because the anonymous
			// Authenticator can only capture such variables, and from and pass are reassigned
			// inside the loop.
			String user = from;
			String password = pass;

			Session session = Session.getInstance(properties, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});

			Message msg = new MimeMessage(session);
			try {
				// The login user found in the configuration is also the From address.
				msg.setFrom(new InternetAddress(from));
				msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(message.getTo()));
				msg.setSubject(message.getSubject());

				// Creamos la parte del mensaje
				MimeBodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setContent(message.getText(), "text/html");

				// Parte con el archivo adjunto
				MimeBodyPart attachmentPart = new MimeBodyPart();
				// The attachment is always sent as generic binary data, whatever its contents; the
				// file name set next is the one the recipient sees.
				attachmentPart.setDataHandler(new DataHandler(message.getFile(), "application/octet-stream"));
				attachmentPart.setFileName(message.getFileName());

				// Creamos el multipart que unira las dos partes anteriores
				// en un unico mensaje
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);
				multipart.addBodyPart(attachmentPart);

				// Agregamos el multipart al cuerpo del mensaje
				msg.setContent(multipart);

				// Enviar el mensaje
				Transport.send(msg);
			} catch (MessagingException e) {
				// Errors while building or sending are logged and turned into the returned text,
				// so callers must inspect the string instead of catching an exception.
				LOGGER.error(e.getLocalizedMessage());
				return "Error: " + e.getLocalizedMessage();
			}

			return "Se ha envíado el correo correctamente.";
		} else {
			return "Error: no hay valores de configuración";
		}

	}

}
