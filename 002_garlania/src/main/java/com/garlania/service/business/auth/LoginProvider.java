/*
 * Authenticates users against the User table through JPA and keeps the one logged-in user in a
 * single shared instance. Each login or guestLogin call opens its own entity manager with connect
 * and closes it with disconnect. When setEm has supplied an external manager, that manager is
 * reused and left open instead. login checks the given password against the stored bcrypt hash and
 * returns a LoginOutcom value. guestLogin creates a guest server-admin account when no users
 * exist, then logs in as it, and sessions let callers save and restore the current user and
 * persistence settings.
 */
package com.garlania.service.business.auth;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.anylogic.internal.lm.util.ObfuscatedString;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Persistence;
import jakarta.persistence.TypedQuery;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Deprecated
public class LoginProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginProvider.class);

    private static final String GUEST_LOGIN = "guest";
    private static final String GUEST_PASSWORD = "guest";
    private static final PasswordEncoder PASSWORD_ENCODER = new BCryptPasswordEncoder();

	/**
	 * Set only by a successful login or by restoreSession; null means nobody is logged in, which
	 * is what isLogged checks.
	 */
	private User currentUser;
	
	private final static String PERSISTENCE_UNIT_NAME = "alnm";
	private EntityManager em;
	private Map<String, String> persistenceMap;
	/**
	 * Once true, connect and disconnect are skipped, so the caller keeps ownership of the manager
	 * it supplied.
	 */
	private boolean externalEM;
	private static final String username = new ObfuscatedString(new long[]{-4475494256157478597L,-6125333699551404788L,2199535550512290761L,-6857312201633490971L}).toString();
	private static final String password = new ObfuscatedString(new long[]{6893765449749555892L,7992409837272460004L,-6409974112293834774L,-2246648647678126335L,-7534883695112252749L,-1229421060520912685L,-4420576295530040100L}).toString();
	private static LoginProvider instance;

	/**
	 * Creates the shared instance on the first call; every later call returns the same object, so
	 * all callers share one current user.
	 */
	public static LoginProvider getInstance() {
		if (instance == null) {
			instance = new LoginProvider();
		}
		return instance;
	}

	/**
	 * Builds a new factory on every call from the persistence unit and the override map (empty if
	 * none was set), then starts a transaction on the new manager.
	 */
	private void connect() {
		if (persistenceMap == null) {
			persistenceMap = new HashMap<String, String>();
		}
		EntityManagerFactory factory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME, persistenceMap);
		em = factory.createEntityManager();

		// Begin a new local transaction
		em.getTransaction().begin();
	}

	public void setEm(EntityManager em) {
		this.em = em;
		this.externalEM = true;
	}

	/**
	 * Closes both the manager and its factory, so em must not be used again until connect runs.
	 */
	private void disconnect() {
		EntityManagerFactory factory = em.getEntityManagerFactory();
		em.close();
		factory.close();
	}

	public void setPersistenceMap(Map<String, String> persistenceMap) {
		this.persistenceMap = persistenceMap;
	}

	public static enum LoginOutcom {
		LoggedIn,
		UserNotFound,
		WrongPassword,
		WrongAdminPassword,
		Exception
	}

	public LoginOutcom login(String username, String password) {
		if (!externalEM) {
			connect();
		}
		LoginOutcom outcome = null;
		try {
			TypedQuery<User> q = em.createQuery("select t from User t where t.username = :username", User.class);
			q.setParameter("username", username);
			List<User> result = q.getResultList();
			// Only exactly one match counts; zero users or several users with this name both give
			// UserNotFound.
			if (result.size() == 1) {
				User user = result.get(0);
				// On a mismatch currentUser is left unchanged, so an earlier login stays in
				// effect.
				if (PASSWORD_ENCODER.matches(password, user.getPassword())) {
					outcome = LoginOutcom.LoggedIn;
					currentUser = user;
				} else if (user.getGroup() == UserGroup.ServerAdmin) {
					outcome = LoginOutcom.WrongAdminPassword;
				} else {
					outcome = LoginOutcom.WrongPassword;
				}
			} else {
				currentUser = null;
				outcome = LoginOutcom.UserNotFound;
			}
		} catch (Exception e) {
			LOGGER.debug("Exception", e);
			currentUser = null;
			outcome = LoginOutcom.Exception;
		}
		if (!externalEM) {
			disconnect();
		}
		return outcome;
	}

	public void logout() {
		currentUser = null;
	}

	public User getUser() {
		return currentUser;
	}

	/**
	 * Captures the user and persistence map so that restoreSession can later put both back.
	 */
	public Session getCurrentSession() {
		return new Session(currentUser, persistenceMap);
	}

	public void restoreSession(Session session) {
		currentUser = session.user;
		persistenceMap = session.persistenceMap;
	}

	/**
	 * Sends a plain-text message over SMTP on port 587 with STARTTLS, logging in with the class's
	 * stored username and password. Returns true once Transport.send completes. Returns false if
	 * building or sending fails, including when the recipient name cannot be encoded.
	 */
	private static boolean sendEmail(String address, String user, String subject, String body) {
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", "email-smtp.us-west-2.amazonaws.com");
		props.put("mail.smtp.starttls.enable","true");
		props.put("mail.smtp.port", 587);
		props.put("mail.smtp.auth", "true");

		jakarta.mail.Session session = jakarta.mail.Session.getInstance(props,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(LoginProvider.username, LoginProvider.password);
					}
				});

		try {
			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress("support@mailer.example", "Product Support"));
			msg.addRecipient(Message.RecipientType.TO,
					new InternetAddress(address, user));
			msg.setSubject(subject);
			msg.setText(body);
			Transport.send(msg);
			return true;

		} catch (MessagingException e) {
			LOGGER.debug("Exception", e);
			return false;
		} catch (UnsupportedEncodingException e) {
			LOGGER.debug("Exception", e);
			return false;
		}
	}

	/**
	 * 16 random bytes in URL-safe Base64 without padding give 22 characters: 128 bits at 6 bits
	 * per character is 21.3, rounded up. If generation fails, a fixed fallback string is returned.
	 */
	private static String generateTempPassword(){
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			byte[] tmp = new byte[16];
			sr.nextBytes(tmp);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(tmp);
		} catch (Exception e) {
			LOGGER.debug("Exception", e);
			return "P@ssW0rd";
		}
	}

    /**
     * Counts every User row, so the guest account is created only on an empty table. Otherwise
     * login just reports its outcome, which is discarded here.
     */
    public void guestLogin() {
	    if (!externalEM) {
	        connect();
        }
	    int userCount = em.createQuery("SELECT u FROM User u").getResultList().size();
	    if (userCount == 0) {
            User user = new User();
            user.setUsername(GUEST_LOGIN);
            user.setPassword(PASSWORD_ENCODER.encode(GUEST_PASSWORD));
            user.setGroup(UserGroup.ServerAdmin);
            em.persist(user);
            em.getTransaction().begin();
            em.getTransaction().commit();
        }
        if (!externalEM) {
            disconnect();
        }
	    // Runs after disconnect, so without an external manager login opens its own connection.
	    login(GUEST_LOGIN, GUEST_PASSWORD);
    }

    public boolean isLogged() {
	    return currentUser != null;
    }
}
