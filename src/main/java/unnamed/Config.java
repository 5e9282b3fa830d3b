package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The service client: the service URLs (RegistrationManager hands them over), the identity sent
 * with every request, and the service calls. A call that gets no answer returns an error answer
 * (ErrorCodes 1, 2 or the HTTP status); a malformed answer throws ErrorCodes 3.
 */
public final class Config {
	private String recogniseUrl, resultUrl, listUrl, pricesUrl, orderUrl, addonsUrl, userUrl,
			subscribeUrl, unsubscribeUrl;
	private String imei, serviceName;
	public String applicationId, timestamp, savedString;
	public byte[] savedBytes;

	public final void setRecogniseUrl(String url) {
		recogniseUrl = url;
	}

	public final void setResultUrl(String url) {
		resultUrl = url;
	}

	public final void setListUrl(String url) {
		listUrl = url;
	}

	public final void setPricesUrl(String url) {
		pricesUrl = url;
	}

	public final void setOrderUrl(String url) {
		orderUrl = url;
	}

	public final void setAddonsUrl(String url) {
		addonsUrl = url;
	}

	public final void setUserUrl(String url) {
		userUrl = url;
	}

	public final void setSubscribeUrl(String url) {
		subscribeUrl = url;
	}

	public final void setUnsubscribeUrl(String url) {
		unsubscribeUrl = url;
	}

	public final void setImei(String imei) {
		this.imei = imei;
	}

	public final void setServiceName(String name) {
		serviceName = name;
	}

	/**
	 * Sends the identity and params; post puts them in a form body (calls that change something
	 * at the service), else in the query.
	 */
	public final ServiceResponse request(String url, Hashtable params, boolean post) {
		String q = query(params);
		return post ? exchange(url, new ByteArrayInputStream(q.getBytes()), "application/x-www-form-urlencoded")
				: exchange(url + '?' + q, null, null);
	}

	public final ServiceResponse requestPrice(String itemId) {
		return call(pricesUrl, "item", itemId, false);
	}

	public final ServiceResponse requestPurchase(String itemId) {
		return call(orderUrl, "item", itemId, true);
	}

	public final ServiceResponse fetchAccount() {
		return request(userUrl, new Hashtable(), false);
	}

	public final ServiceResponse subscribe(int level) {
		return call(subscribeUrl, "level", String.valueOf(level), true);
	}

	public final ServiceResponse unsubscribe() {
		return request(unsubscribeUrl, new Hashtable(), true);
	}

	/**
	 * Uploads the recording (read to its end) to the recognise path and returns the id to ask
	 * the result for. Throws ErrorCodes when that fails.
	 */
	public final String recognise(InputStream audio, String contentType) {
		return check(exchange(recogniseUrl + '?' + query(new Hashtable()), audio, contentType)).get("id");
	}

	/** The track recognised under that id, or null for no match. Throws ErrorCodes on failure. */
	public final CatalogList fetchResult(String id) {
		return check(call(resultUrl, "id", id, false)).getCatalog();
	}

	/** Replaces the track's add-ons by the add-ons path's list under the id. Throws ErrorCodes on failure. */
	public final void requestAddons(CatalogList track, String catalogId) {
		track.addons = check(call(addonsUrl, "id", catalogId, false)).getAddons();
	}

	private static ServiceResponse check(ServiceResponse r) {
		if (r.isError()) {
			throw new ErrorCodes(r.getErrorCode(), r.getErrorMessage());
		}
		return r;
	}

	private ServiceResponse call(String url, String key, String value, boolean post) {
		Hashtable p = new Hashtable(1);
		p.put(key, value);
		return request(url, p, post);
	}

	private String query(Hashtable params) {
		StringBuffer q = new StringBuffer();
		add(q, "imei", imei);
		add(q, "service", serviceName);
		add(q, "appid", applicationId);
		add(q, "timestamp", timestamp);
		add(q, "saved", savedString);
		add(q, "savedbytes", savedBytes == null ? null : ByteConverter.toHex(savedBytes));
		for (Enumeration e = params.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			add(q, key, (String) params.get(key));
		}
		return q.toString();
	}

	/** Appends key=value, both percent-encoded as UTF-8; a null value is left out. */
	private static void add(StringBuffer q, String key, String value) {
		if (value == null) {
			return;
		}
		if (q.length() > 0) {
			q.append('&');
		}
		String s = key + '=' + value;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '.'
					|| c == '_' || c == '=' && i == key.length()) {
				q.append(c);
			} else if (c < 0x80) {
				hex(q, c);
			} else if (c < 0x800) {
				hex(q, 0xc0 | c >> 6);
				hex(q, 0x80 | c & 0x3f);
			} else {
				hex(q, 0xe0 | c >> 12);
				hex(q, 0x80 | c >> 6 & 0x3f);
				hex(q, 0x80 | c & 0x3f);
			}
		}
	}

	private static void hex(StringBuffer q, int b) {
		q.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
	}

	/** GET, or POST of body when there is one, and the answer parsed. */
	private static ServiceResponse exchange(String url, InputStream body, String contentType) {
		String text;
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(url);
			if (body != null) {
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Type", contentType);
				OutputStream out = c.openOutputStream();
				copy(body, out);
				out.close();
			}
			text = new String(read(c), "UTF-8");
		} catch (ErrorCodes e) {
			return new ServiceResponse(e.code, e.getMessage());
		} catch (IOException e) {
			return new ServiceResponse(ErrorCodes.CONNECT, e.toString());
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}
		try {
			return new ServiceResponse(text);
		} catch (NestedException e) {
			throw new ErrorCodes(ErrorCodes.BAD_ANSWER, e.getMessage());
		}
	}

	/**
	 * The body of a 200 answer, read through TimeoutInputStream, whose timeout closes the
	 * connection. Throws ErrorCodes with the HTTP status, or 2 on a timeout.
	 */
	static byte[] read(final HttpConnection c) throws IOException {
		int status = c.getResponseCode();
		if (status != HttpConnection.HTTP_OK) {
			throw new ErrorCodes(status, c.getResponseMessage());
		}
		TimeoutInputStream in = new TimeoutInputStream(c.openInputStream(), new TimeoutListener() {
			public void onTimeout() {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		});
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			if (in.timedOut) {
				throw new ErrorCodes(ErrorCodes.TIMEOUT, "timeout");
			}
			throw e;
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[1024];
		for (int n; (n = in.read(b)) >= 0;) {
			out.write(b, 0, n);
		}
	}
}
