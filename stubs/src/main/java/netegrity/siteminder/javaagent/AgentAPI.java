/* Stand-in for the SiteMinder Java Agent API (smagentapi.jar) and its policy server, not the vendor's library:
 * only what SiteMinderValve calls. Its configuration is a properties file (see agent1.conf); sessions live in memory.
 * Return codes: 0 success, 1 yes, 2 no, -1 failure. */
package netegrity.siteminder.javaagent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AgentAPI {
	/** Live sessions: id to user name, session spec and client IP */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile Properties conf;

	public int getConfig(InitDef initdef, String agentName, String path) {
		try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
			initdef.conf = new Properties();
			initdef.conf.load(in);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int init(InitDef initdef) {
		conf = initdef.conf;
		return conf != null ? 0 : -1;
	}

	public int doManagement(ManagementContextDef mgtCtxDef, AttributeList attrList) {
		return conf != null ? 1 : -1;
	}

	public int unInit() {
		conf = null;
		sessions.clear();
		return 0;
	}

	/**
	 * Unlike a SiteMinder agent, which asks its policy server, this stub ignores clientIP and
	 * picks the first "realm." property whose value prefixes the resource, with no defined order
	 * between properties.
	 */
	public int isProtected(String clientIP, ResourceContextDef resctxdef, RealmDef realmdef) {
		Properties conf = this.conf;
		if (conf == null || !resctxdef.agent.equals(conf.getProperty("agentname")))
			return -1;
		for (String key : conf.stringPropertyNames()) {
			if (key.startsWith("realm.") && resctxdef.resource.startsWith(conf.getProperty(key))) {
				realmdef.name = key.substring("realm.".length());
				return 1;
			}
		}
		return 2;
	}

	/** With a password, checks it and starts a session; without, checks the session that sessionDef names. */
	public int login(String clientIP, ResourceContextDef resctxdef, RealmDef realmdef,
			UserCredentials credentials, SessionDef sessionDef, AttributeList attrList) {
		Properties conf = this.conf;
		if (credentials.password == null) {
			String[] session = sessionDef.id == null ? null : sessions.get(sessionDef.id);
			return session != null && session[0].equals(credentials.name) && session[1].equals(sessionDef.spec)
					&& (clientIP.equals("*") || clientIP.equals(session[2])) ? 1 : 2;
		}
		if (conf == null || !credentials.password.equals(conf.getProperty("user." + credentials.name)))
			return 2;
		byte[] id = new byte[24];
		random.nextBytes(id);
		sessionDef.id = Base64.getUrlEncoder().encodeToString(id);
		sessionDef.spec = Long.toString(System.currentTimeMillis());
		sessions.put(sessionDef.id, new String[] { credentials.name, sessionDef.spec, clientIP });
		attrList.addAttribute(218, 0, 0, "", ("uid=" + credentials.name).getBytes(StandardCharsets.UTF_8));
		return 1;
	}

	/** Token: "205-id.209-spec" then ".ID-VALUE" for each attribute, values in unpadded URL-safe base64. */
	public int createSSOToken(SessionDef sessionDef, AttributeList attrList, StringBuffer token) {
		if (sessionDef.id == null || !sessions.containsKey(sessionDef.id))
			return -1;
		// Unlike SiteMinder's encrypted SMSESSION tokens, this token is only base64-encoded.
		Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
		token.append("205-").append(encoder.encodeToString(sessionDef.id.getBytes(StandardCharsets.UTF_8)))
				.append(".209-").append(encoder.encodeToString(sessionDef.spec.getBytes(StandardCharsets.UTF_8)));
		for (Enumeration<Attribute> e = attrList.attributes(); e.hasMoreElements();) {
			Attribute attr = e.nextElement();
			token.append('.').append(attr.id).append('-').append(encoder.encodeToString(attr.value));
		}
		return 0;
	}

	public int decodeSSOToken(String token, TokenDescriptor tokendesc, AttributeList attrList,
			boolean updateToken, StringBuffer updatedToken) {
		if (!token.matches("205-[\\w-]+\\.209-[\\w-]+(\\.\\d+-[\\w-]*)*"))
			return -1;
		try {
			for (String field : token.split("\\.")) {
				String[] idValue = field.split("-", 2);
				attrList.addAttribute(Integer.parseInt(idValue[0]), 0, 0, "", Base64.getUrlDecoder().decode(idValue[1]));
			}
		} catch (IllegalArgumentException e) {
			return -1;
		}
		return 0;
	}
}
