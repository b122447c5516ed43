/*
 * Signs in to the operator's web self-service pages over HTTP with OkHttp and scrapes the balance,
 * phone, bonus, tariff and fee details out of the returned HTML into a Balance.
 * downloadUserBalance drives the exchange: it loads the login page and reuses it if it already
 * shows the right account. Otherwise it logs out when another account is shown, posts the CSRF
 * token with the credentials, and follows the redirect to the balance page. parseStep1 pulls the
 * CSRF token from a page, parseBalance extracts the figures, and each failure point becomes one of
 * the app's exceptions.
 */
package valnorex.android.megafonbalancewidget.net;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import valnorex.android.megafonbalancewidget.exception.AuthException;
import valnorex.android.megafonbalancewidget.exception.BalanceNotParsedException;
import valnorex.android.megafonbalancewidget.exception.ResultEmptyException;
import valnorex.android.megafonbalancewidget.model.Balance;
import valnorex.android.megafonbalancewidget.utils.StringUtils;

public class MegafonNetworkAdapter {

	private String cookie = null;

	double bonus;
	double credit;

	/**
	 * Returns a Balance for login, reusing an already signed-in session when its phone matches. It
	 * throws AuthException on rejected credentials, BalanceNotParsedException when a page yields
	 * no balance, and ResultEmptyException when no redirect target was obtained.
	 */
	public Balance downloadUserBalance(String login, String password) throws AuthException, BalanceNotParsedException, 
		ResultEmptyException, IOException
	{
        // A fresh CookieManager is installed as the process-wide default on every call; the OkHttp
        // client created below falls back to that default handler, so cookies set by the login
        // page go along with the login post and the redirect.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        // The site's address is a setting, so that runs and tests can point it at a stand-in.
        String site = System.getProperty("megafonbalancewidget.site", "https://lk.megafon.ru");
        String first_url   = site + "/login/";
        String login_url = site + "/dologin/";
        String logout_url = site + "/logout/";
        String balance_url = null;

		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder()
			.url(first_url)
			.build();
		Response response = client.newCall(request).execute();
		String responseString = response.body().string();

        // The token is taken before the balance check, so it is ready if the login form has to be
        // posted.
        String csrf = parseStep1(responseString);

        Balance balance = parseBalance(responseString);
        if (balance != null) {
            // The page's phone only needs to contain the login; e.g. a page phone of 79261234567
            // matches the login 9261234567.
            if (balance.getPhone() != null && balance.getPhone().indexOf(login) > -1) {
                return balance;
            }

            // хитрый ход, если авторизован не тот, что надо, то разлогиниваемся и заново авторизовываемся
            request = new Request.Builder()
                    .url(logout_url)
                    .build();
    		response = client.newCall(request).execute();
    		responseString = response.body().string();
            // After logging out, the token is read from the logout response, which is expected to
            // carry a fresh login form.
            csrf = parseStep1(responseString);
        }

        if (csrf != null) {
			RequestBody formBody = new FormEncodingBuilder()
					.add("CSRF", csrf)
					.add("j_username", login)
					.add("j_password", password)
					.build();
			request = new Request.Builder()
	        	    .url(login_url)
	        	    .post(formBody)
	        	    .build();
			response = client.newCall(request).execute();
			// A 302 means the login succeeded and the Location header names the balance page; any
			// other status has its body inspected directly.
			if (response.code() != 302) {
				// без редиректа: либо ошибка авторизации, либо баланс прямо в ответе
				responseString = response.body().string();

				//<div class="ui-label ui-label-err"  >Неправильный логин или пароль.</div>
				if (responseString.indexOf("Неправильный логин") > 0) {
					throw new AuthException();
				}
				balance = parseBalance(responseString);
				if (balance == null) {
					throw new BalanceNotParsedException();
				}
				return balance;
			}
			balance_url = response.header("Location");
			// The redirect body is not read, so it is closed to release the connection.
			response.body().close();
		}

        // Still null when no CSRF token was found, or when the redirect carried no Location
        // header.
        if (balance_url == null) {
			throw new ResultEmptyException();
		}

        request = new Request.Builder()
			.url(balance_url)
			.build();
		response = client.newCall(request).execute();
		responseString = response.body().string();

		balance = parseBalance(responseString);
		if (balance == null) {
			throw new BalanceNotParsedException();
		}
		return balance;
	}

    /**
     * Joins entries into key=value pairs separated by &, with each side URL-encoded as UTF-8; e.g.
     * a key "a" with value "1 2" gives "a=1+2". Pair order follows HashMap iteration.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }

	/**
	 * Returns the value attribute of the input named CSRF inside the first form, e.g. value="abc"
	 * gives abc. It returns null when the text is null, has no "<form " after its first character,
	 * or the form lacks that input.
	 */
	public String parseStep1(String text) {
		String result = null;
		if (text == null || text.indexOf("<form ") <= 0) {
			return result;
		}
		String form = StringUtils.getBetweenString(text, "<form ", "</form");
		if (form.indexOf("<input name=\"CSRF\"") > -1) {
			form = StringUtils.getBetweenString(form, "<input name=\"CSRF\"", ">");
			result = StringUtils.getBetweenString(form, "value=\"", "\"");
		}
		return result;
	}

	/**
	 * Tries two page layouts for the balance figure, in each turning a decimal comma into a dot,
	 * so "123,45" becomes 123.45. Without a parsed balance it returns null and reads nothing else;
	 * once a balance is found, the phone, bonus, tariff and the two fee fields are filled only
	 * when their markers are present.
	 */
	public Balance parseBalance(String text) {
		if (text == null) {
			return null;
		}
		Balance balance = null;

		// в зависимости от версии интернет помощника может быть один из двух вариантов

		String balanceString = "";
		if (text.indexOf("Баланс") > 0) {
			balanceString = StringUtils.getBetweenString(text, "Баланс <div> ", " <span");
			if (balanceString != null) {
				String s = balanceString.replace(",", ".");
				try {
					double b = Double.parseDouble(s);
					balance = new Balance();
					balance.setBalance(b);
				} catch (NumberFormatException e) {
				}
			}
		}

		// The second layout is tried only when the first gave no number.
		if (balance == null) {
			balanceString = StringUtils.getBetweenString(text, "<div class=\"ui-label ui-label-balance\"  >", "</div>");
			if (balanceString != null) {
				balanceString = StringUtils.getBetweenString(balanceString,
						"<span class=ui-label>", " <span ");
			}
			if (balanceString != null) {
				String s = balanceString.replace(",", ".");
				try {
					double b = Double.parseDouble(s);
					balance = new Balance();
					balance.setBalance(b);
				} catch (NumberFormatException e) {
				}
			}
		}

		if (balance == null) {
			return balance;
		}

		String phone = StringUtils.getBetweenString(text, "Ваш номер<div class=private-office-info-phone>", "<");
		if (phone != null) {
			// Spaces are dropped so the phone can be matched against the login, e.g. "926 123 45
			// 67" becomes 9261234567.
			phone = phone.replace(" ", "");
			balance.setPhone(phone);
		}

		String bonus = StringUtils.getBetweenString(text, "Бонусные баллы<div>", "<span");
		if (bonus != null) {
			balance.setBonus(bonus);
		}

		String tarif = StringUtils.getBetweenString(text, "Тариф <div>", "</div>");
		if (tarif != null) {
			// Removes the guillemet entities, e.g. "&laquo;Go&raquo;" becomes "Go".
			tarif = tarif.replaceAll("&laquo;", "").replaceAll("&raquo;", "");
			balance.setTarif(tarif);
		}

		String abonplata = StringUtils.getBetweenString(""+text, "С абонентской платой", "div></div>");
		if (abonplata != null) {
			// The amount is narrowed to the text between a closing quote, bracket and space and
			// the next tag.
			abonplata = StringUtils.getBetweenString(abonplata, "\"> ", "<");
			balance.setAbonplata(abonplata);
		}

		String abonplataWithout = StringUtils.getBetweenString(""+text, "Без абонентской платы", "div></div>");
		if (abonplataWithout != null) {
			abonplataWithout = StringUtils.getBetweenString(abonplataWithout, "\"> ", "<");
			balance.setAbonplataWithout(abonplataWithout);
		}

		return balance;
	}

	public double getCredit() {
		return credit;
	}

	public double getBonus() {
		return bonus;
	}
}
