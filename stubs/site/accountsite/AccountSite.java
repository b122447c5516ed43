/*
 * Stand-in for the operator's personal-account web site that net/MegafonNetworkAdapter logs into,
 * which can't be reached here. It holds the accounts of a small data file (accounts.txt beside
 * this folder) and computes every page from the account and the visitor's session cookie:
 * /login/ (a form with a fresh CSRF token), /dologin/, /balance/ and /logout/.
 *
 * Run by hand: java stubs/site/accountsite/AccountSite.java stubs/site/accounts.txt 8080
 */
package accountsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves a small HTTP site on the loopback address that keeps accounts read from a
 * semicolon-separated file, keyed by their first field, and tracks visitors by a SESSION cookie.
 * Each request first finds or creates the visitor's session, then the path picks the page: the
 * login page issues a new CSRF token, a login post succeeds only when that token and the account's
 * password match and then redirects to the balance page, which renders the stored account fields,
 * and logout drops the account from the session. Sessions stay in memory until the process ends,
 * and start must run before stop.
 */
public class AccountSite {

	private static final String COOKIE = "SESSION";

	/** phone -> phone, password, balance, bonus, tariff, fee, fee without subscription */
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	private static class Session {
		String csrf;
		String[] account;
	}

	public AccountSite(Path accountsFile) throws IOException {
		for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
			if (line.length() > 0 && !line.startsWith("#")) {
				String[] account = line.split(";", -1);
				accounts.put(account[0], account);
			}
		}
	}

	/**
	 * Listens on 127.0.0.1 at the port, or at a free one for 0, and returns the site's address.
	 */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Session session = session(exchange);
		switch (exchange.getRequestURI().getPath()) {
		case "/login/":
			send(exchange, 200, session.account != null ? balancePage(session.account) : loginPage(session, ""));
			break;
		case "/dologin/":
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String[] account = accounts.get(form.get("j_username"));
			if (session.csrf == null || !session.csrf.equals(form.get("CSRF"))) {
				send(exchange, 200, loginPage(session, ""));
			} else if (account == null || !account[1].equals(form.get("j_password"))) {
				send(exchange, 200, loginPage(session, "<div class=\"ui-label ui-label-err\"  >Неправильный логин или пароль.</div>"));
			} else {
				session.account = account;
				session.csrf = null;
				redirect(exchange, "/balance/");
			}
			break;
		case "/balance/":
			if (session.account == null) {
				redirect(exchange, "/login/");
			} else {
				send(exchange, 200, balancePage(session.account));
			}
			break;
		case "/logout/":
			session.account = null;
			send(exchange, 200, loginPage(session, ""));
			break;
		default:
			send(exchange, 404, "<html><body>Not found</body></html>");
		}
	}

	/**
	 * The visitor's session from its cookie, or a new one with the cookie set on the response.
	 */
	private Session session(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		String id = token();
		Session session = new Session();
		sessions.put(id, session);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
		return session;
	}

	private String token() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/**
	 * The form's first value is the CSRF token, fresh on every visit.
	 */
	private String loginPage(Session session, String message) {
		session.csrf = token();
		return "<html><head><title>Личный кабинет</title></head><body>\n"
				+ "<h1>Вход в личный кабинет</h1>\n"
				+ "<form action=\"/dologin/\" method=\"post\">\n"
				+ "<input name=\"CSRF\" type=\"hidden\" value=\"" + session.csrf + "\">\n"
				+ "<input name=\"j_username\" type=\"text\">\n"
				+ "<input name=\"j_password\" type=\"password\">\n"
				+ "</form>\n" + message + "\n</body></html>";
	}

	private static String balancePage(String[] account) {
		String phone = account[0];
		return "<html><head><title>Личный кабинет</title></head><body>\n"
				+ "<div>Ваш номер<div class=private-office-info-phone>+7 " + phone.substring(0, 3) + " "
				+ phone.substring(3, 6) + " " + phone.substring(6, 8) + " " + phone.substring(8) + "</div></div>\n"
				+ "<div>Баланс <div> " + account[2].replace('.', ',') + " <span>руб.</span></div></div>\n"
				+ "<div>Бонусные баллы<div>" + account[3] + "<span> баллов</span></div></div>\n"
				+ "<div>Тариф <div>&laquo;" + account[4] + "&raquo;</div></div>\n"
				+ "<div>С абонентской платой<div class=\"fee\"> " + account[5] + "</div></div></div>\n"
				+ "<div>Без абонентской платы<div class=\"fee\"> " + account[6] + "</div></div></div>\n"
				+ "<a href=\"/logout/\">Выход</a>\n</body></html>";
	}

	private static void redirect(HttpExchange exchange, String path) throws IOException {
		exchange.getResponseHeaders().add("Location", path);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, int code, String page) throws IOException {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println(new AccountSite(Paths.get(args[0])).start(Integer.parseInt(args[1])));
	}
}
