/*
 * Builds and sends one HTML mail per call. The mail sender is looked up at send time, the checked
 * MessagingException becomes Spring's unchecked MailPreparationException, and failures of send
 * itself propagate to the caller.
 */
package com.garlania.service.business;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mail.MailPreparationException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * Sends mails through Spring's {@link JavaMailSender}, which Spring Boot sets up from the
 * spring.mail.* settings. Without those settings there is no mail sender, and sending fails with
 * a {@link MailSendException}.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class EmailSender {

	private final ObjectProvider<JavaMailSender> mailSenderProvider;

	/**
	 * Sends one UTF-8 HTML mail.
	 *
	 * @param from     sender address
	 * @param to       recipient address
	 * @param subject  mail subject
	 * @param htmlBody mail body, HTML
	 */
	public void sendHtmlEmail(String from, String to, String subject, String htmlBody) {
		// The sender is looked up on every call instead of being injected, so the application
		// starts without mail settings and the failure appears only when a mail is sent.
		JavaMailSender mailSender = mailSenderProvider.getIfAvailable();
		if (mailSender == null) {
			throw new MailSendException("No mail server is configured (spring.mail.host); cannot send mail to " + to);
		}
		MimeMessage message = mailSender.createMimeMessage();
		try {
			// false makes a simple message that is not multipart, so it has no attachments or
			// inline parts; UTF-8 is the encoding of subject and text.
			MimeMessageHelper helper = new MimeMessageHelper(message, false, "UTF-8");
			helper.setFrom(from);
			helper.setTo(to);
			helper.setSubject(subject);
			helper.setText(htmlBody, true);
		} catch (MessagingException e) {
			throw new MailPreparationException("Cannot prepare mail to " + to, e);
		}
		mailSender.send(message);
		// Logged only after send returns, so a failed send leaves no info line.
		log.info("Sent mail \"{}\" to {}", subject, to);
	}
}
