package com.ralnoro.svcs.security.vfabrictcsvr.siteminder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.xml.bind.DatatypeConverter;

import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.Attribute;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.ManagementContextDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.TokenDescriptor;
import netegrity.siteminder.javaagent.UserCredentials;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

/**
 * Authenticates using SiteMinder.
 * This is implemented as a custom Tomcat Valve.
 * <b>Note:</b> Because this is an SSO Valve, it must be listed
 * in the conf/server.xml file before the container standard <code>AuthenticatorBase</code>-derived
 * valve.
 *
 * Several basic authentication modes are supported (see {@link #invoke(Request, Response)}).
 *
 * <h3>Tomcat Configuration</h3>
 * <p>An example SiteMinderValve configuration in a Tomcat server.xml file ...</p>
 *
 * <pre>
 * &lt;Realm className="com.ralnoro.svcs.security.vfabrictcsvr.siteminder.Tomcat8Realm"/&gt;
 * &lt;Valve className="com.ralnoro.svcs.security.vfabrictcsvr.siteminder.SiteMinderValve"
 *     agentName="agent1"
 *     webagentConf="/opt/siteminder/conf/agent1.conf"
 *     role="ROLE"
 *     createCookies="true"
 *     cookieDomain=".example"
 *     validateClientIp="true" /&gt;
 *   &lt;!-- standard AuthenticatingValve comes after --&gt;
 *   &lt;Valve className="org.apache.catalina.authenticator.BasicAuthenticator" /&gt;
 * </pre>
 *
 * <h3>AgentAPI Initialization</h3>
 * <p>The AgentAPI.init() method is called once, when the valve starts.</p>
 *
 */
public class SiteMinderValve extends ValveBase {

	/** Agent description */
	protected final String AGENT_DESC = "SAS SiteMinderValve";

  /** Role name to use when login successful. The default; used if role attribute not specified. */
  protected final String DEFAULT_ROLE = "SiteMinderAuthenticated";

	/** Maximum number of InitDef configuration attempts */
	protected final int MAX_CONFIG_TRIES = 5;

	/** Time to sleep between InitDef configuration attempts, in milliseconds */
	protected final int SLEEP_TIME = 5000;

  /** Number 403, returned when access denied */
  protected int denyStatus = Response.SC_FORBIDDEN;

	/** The logger */
  private static final Log log = LogFactory.getLog(SiteMinderValve.class);

  /**
   * SiteMinder Agent API.
   * All requests use the same instance of this object.
   */
  protected volatile AgentAPI agentapi = null;

  /**
   * Initial settings for the Java Agent.
   * This gets built and then used to call AgentAPI.init().
   */
  protected volatile InitDef initdef;

  /*
   * Configuration properties, set as attributes of the Valve tag.
   */

  /** Path and filename of SiteMinder web agent configuration file */
  protected volatile String webagentConf;

  /** SiteMinder agent name */
  protected volatile String agentName;

  /** Create HTTP cookie for authenticated users */
  protected volatile boolean createCookies = false;

  /** Default domain for the HTTP cookie */
  protected volatile String cookieDomain = null;

  /** Name of the SiteMinder SSO cookie. The default is SMSESSION. */
  protected volatile String cookieName = "SMSESSION";

  /** Validate the client IP against the value stored in the SSO token */
  protected volatile boolean validateClientIp = true;

  /** Role name */
  protected volatile String roleName;

	/**
	 * Sets the agent name (configuration attribute). The name of the agent.
	 * @param agentName The name of the agent
	 */
	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	/**
	 * Sets the file-based web agent configuration (configuration attribute).
	 * Full path of the file-based web agent configuration file (without quotes).
	 * @param webagentConf Path of the file-based web agent configuration
	 */
	public void setWebagentConf(String webagentConf) {
		this.webagentConf = webagentConf;
	}

	/**
	 * Set whether to create HTTP cookies.
	 * @param createCookies Create cookie: true or false
	 */
	public void setCreateCookies(String createCookies) {
		this.createCookies = Boolean.parseBoolean(createCookies);
	}

	/**
	 * Set the domain name for the HTTP cookies.
	 * @param cookieDomain Name of the domain, without specifying host
	 */
	public void setCookieDomain(String cookieDomain) {
		this.cookieDomain = cookieDomain;
	}

	/**
	 * Set the name of the SiteMinder SSO cookie.
	 * The default name is SMSESSION.
	 * @param cookieName Name of the cookie
	 */
	public void setCookieName(String cookieName) {
		this.cookieName = cookieName;
	}

	/**
	 * Set whether to validate the client IP to the SiteMinder SSO token.
	 * @param validateClientIp Validate the client IP: true or false
	 */
	public void setValidateClientIp(String validateClientIp) {
		this.validateClientIp = Boolean.parseBoolean(validateClientIp);
	}

	/**
	 * Sets the role name when login is successful (configuration attribute).
	 * @param roleName Name of the role.
	 */
	public void setRole(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * Sets the SiteMinder AgentAPI object (configuration attribute).
	 * A new AgentAPI object is
	 * automatically created in startInternal() if this is unset.
	 * @param agentapi SiteMinder API object
	 */
	public void setAgentAPI(AgentAPI agentapi) {
		this.agentapi = agentapi;
	}

	/**
	 * Configures the servlet for the web agent and connects to the Policy server.
	 * @throws LifecycleException occurs if startup fails and server can't continue
	 */
  @Override
  protected void startInternal() throws LifecycleException {

    if (log.isDebugEnabled()) { log.debug("Valve starting..."); }
    setState(LifecycleState.STARTING);

    // Check that required configuration attributes were set
    if (webagentConf == null || webagentConf.length() == 0)
      throw new LifecycleException("webagentConf attribute not set in SiteMinderValve configuration");
    if (agentName == null || agentName.length() == 0)
      throw new LifecycleException("agentName attribute not set in SiteMinderValve configuration");

    if (roleName == null || roleName.length() == 0) {
      log.info("Role not specified, using default role 'SiteMinderAuthenticated'");
      roleName = DEFAULT_ROLE;
    }

    try {

      // Make sure the needed classes are in the JVM
      initdef = new InitDef();
      if (agentapi == null)
        agentapi = new AgentAPI();

    } catch (NoClassDefFoundError e) {
      log.error("SiteMinder dependencies not found; make sure smagentapi.jar and crptoj.jar are in the server classpath");
      e.printStackTrace();
      throw e;
    }

    // Build the web-agent initialization definitions
    int retcode = -1;
    for (int i = 0; i < MAX_CONFIG_TRIES && retcode != 0; i++) {
    	if (i > 0) { // If getConfig failed previously, sleep before trying again
				try {
					log.warn("AgentAPI getConfig failed, will retry in "+(SLEEP_TIME/1000)+" seconds...");
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) { }
    	}
			retcode = agentapi.getConfig(initdef, "", webagentConf);
    }
    if (retcode != 0) {
      log.error("Agent configuration failed using: " + webagentConf);
      throw new LifecycleException();
    }
    if (log.isDebugEnabled()) { log.debug("AgentAPI getConfig successfull"); }

    // Connect to the policy server
    retcode = agentapi.init(initdef);
    if (retcode != 0) {
      log.error("Failed to connect to SiteMinder policy server: " + getRetCodeString(retcode));
      throw new LifecycleException();
    }
    if (log.isDebugEnabled()) { log.debug("AgentAPI successfully initialized"); }

    // Do agent management
    ManagementContextDef mgtCtxDef = new ManagementContextDef(3,AGENT_DESC);
    AttributeList attrList = new AttributeList();
    attrList.removeAllAttributes();
    retcode = agentapi.doManagement(mgtCtxDef, attrList);
    if (retcode != 1) {
      log.error("Failed to do Management: " + getRetCodeString(retcode));
      throw new LifecycleException();
    }
    if (log.isDebugEnabled()) { log.debug("AgentAPI doManagement successful"); }

    if (log.isDebugEnabled()) { log.debug("Valve initialization complete"); }

  }

	/**
	 * Disconnects from the Policy Server.
	 */
  @Override
  protected void stopInternal() throws LifecycleException {
    if (log.isDebugEnabled()) { log.debug("Valve stopping"); }
    setState(LifecycleState.STOPPING);

		if (agentapi != null)
			agentapi.unInit();

		if (log.isDebugEnabled()) { log.debug("Valve stopped"); }
  }

	/**
	 * Perform SiteMinder authentication.
	 * First, checks if resource is protected. If it is, tries the following
	 * authentication methods in order.
	 *   - Login with the SiteMinder SSO cookie.
	 *   - Login with a Basic Authorization token.
	 * Proceeds by calling the next Valve (the container standard Authenticator)
	 * unless access was denied.
	 */
  @Override
  public void invoke(Request request, Response response)
      throws IOException, ServletException {

    // Try to read the SiteMinder SSO cookie and Basic Auth credentials
    String ssoToken = getSSOToken(request);
    String[] credentials = getCredentials(request);
    if (ssoToken != null || (credentials != null && credentials.length == 2)) {

      if (log.isDebugEnabled()) { log.debug(request.getMethod() + " " + request.getRequestURI() + " from " + request.getRemoteAddr()); }

      // Ask if resource is protected by SiteMinder. User is anonymous here.
      String clientIP = getClientIP(request);
      ResourceContextDef resctxdef = new ResourceContextDef(agentName,
        "", request.getRequestURI(), request.getMethod());
      RealmDef realmdef = new RealmDef(); // Realm Definition
      int retcode = agentapi.isProtected(clientIP, resctxdef, realmdef);
      if (retcode == 1) { // Protected resource?
        if (log.isDebugEnabled()) { log.debug("Resource '"+request.getRequestURI()+"' is protected by SiteMinder realm " + realmdef.name); }

        // Now do the authentication
        // Try taking SSO token first, then Basic Authorization
        String username = null;
        if (ssoToken != null) {
        	username = loginToken(request, response, resctxdef, realmdef, clientIP, ssoToken);
        }
        if (username == null && credentials != null && credentials.length == 2) {
        	username = loginCredentials(request, response, resctxdef, realmdef, clientIP, credentials);
        }

        if (username != null) {

				  // Create the user and role; role is configurable with the role element
				  List<String> list = new ArrayList<>();
				  list.add(roleName);
				  Principal principal = new GenericPrincipal(username, null, list);
				  request.setUserPrincipal(principal);

        }	else if (response.getStatus() == denyStatus) {

				  // Return here since there's no point in giving the remaining valves
				  // a chance if access was denied
				  return;

			  }
      } else if (retcode == 2) { // Resource is not protected
        if (log.isDebugEnabled()) { log.debug("Resource '"+request.getRequestURI()+"' is not protected by SiteMinder"); }
      } else {
      	log.error("Failed to determine if resource is protected: " + getRetCodeString(retcode));
				response.sendError(denyStatus);
				return;
     	}
    }

    // Defer execution to next Valve
    getNext().invoke(request, response);

  }

	/**
	 * Get the SiteMinder SSO cookie from the HTTP headers; otherwise return <code>null</code>.
	 * The cookie is contained in the "Cookie:" HTTP header.
	 * @param request HTTP request object
	 * @return SSO cookie string
	 */
	protected String getSSOToken(Request request) {
		final String cookieHeader = request.getHeader("Cookie");
		if (cookieHeader != null) {
			final String[] cookies = cookieHeader.split(";");
			for (String cookie: cookies) {
			  cookie = cookie.trim();
				if (cookie.startsWith(cookieName+"=")) {
					return cookie.substring(cookieName.length()+1);
				}
			}
		}
		return null;
	}

	/**
	 * Get the client's IP address.
	 * A client can set the X-Forwarded-For header itself, so it is not read here; behind a
	 * reverse proxy, Tomcat's RemoteIpValve before this valve puts the client's IP in the remote address.
	 * @param request HTTP request object
	 * @return client IP
	 */
  protected String getClientIP(Request request) {
    if (log.isDebugEnabled()) { log.debug("Using client IP from request.getRemoteAddr(): "+request.getRemoteAddr()); }
    return request.getRemoteAddr();
  }

  /**
   * Get the user's name and password from a Basic authorization header.
   * The credentials are contained in the "Authorization:" HTTP header in base64-encoding
   * and are decoded as UTF-8.
   *
   * @param request HTTP request object
   * @return user's name and password, or <code>null</code> if none present
   * @throws UnsupportedEncodingException if UTF-8 is unsupported in the JVM
   */
  protected String[] getCredentials(Request request)
    throws UnsupportedEncodingException {

    String authorization = request.getHeader("Authorization");
    if (authorization == null)
      return null;

    // Check that it's Basic authorization and not something else
    String authType = "";
    int delim = authorization.indexOf(" ");
    if (delim != -1)
      authType = authorization.substring(0,delim);
    if (!authType.equals("Basic")) {
      if (log.isDebugEnabled()) { log.debug("Authorization type not supported: '"+authType+"'"); }
      return null;
    }

    byte[] decoded = DatatypeConverter.parseBase64Binary(authorization.substring(6));
    String decodedToken = new String(decoded, "UTF-8");
    // Split at the first colon only; the password may contain colons
    return decodedToken.split(":", 2);

  }

  /**
   * Login using a SiteMinder SSO token.
   * @param request HTTP request
   * @param response HTTP response
   * @param resctxdef SiteMinder resource context definition
   * @param realmdef SiteMinder realm definition
	 * @param clientIP client IP address
   * @param ssoToken SiteMinder SSO token
   * @return null if login failed, or the user's name if successful
   * @throws IOException if an attribute value can't be decoded
   */
	protected String loginToken(Request request, Response response, ResourceContextDef resctxdef,
			RealmDef realmdef, String clientIP, String ssoToken) throws IOException {

		// Decode the SSO token
		UserCredentials userCredentials = new UserCredentials();
		SessionDef sessionDef = new SessionDef();
		AttributeList ssoRespAttrs = new AttributeList(); // response receptacle
		TokenDescriptor tokendesc = new TokenDescriptor(0, false);
		int retcode = agentapi.decodeSSOToken(ssoToken, tokendesc, ssoRespAttrs, false, new StringBuffer());
		if ( retcode != 0) {
			log.error("Failed to decode SiteMinder SSO token: " + getRetCodeString(retcode));
			return null;
		} else {
			if (log.isDebugEnabled()) { logAttributes(ssoRespAttrs); }
			userCredentials.name = getAttributeValue(ssoRespAttrs, 210);
			sessionDef.id = getAttributeValue(ssoRespAttrs, 205);
			sessionDef.spec = getAttributeValue(ssoRespAttrs, 209);
		}

		// Log in using the session from the SSO token
		AttributeList attrList = new AttributeList();
		retcode = agentapi.login(
			validateClientIp ? clientIP : "*",
			resctxdef, // resource context
			realmdef,  // realm definition
			userCredentials, // User credentials
			sessionDef, // session definition
			attrList); // response attributes receptacle
		if (retcode != 1) {
			logAttributes(attrList);
			log.error("Login using existing SSO session for user '" + userCredentials.name + "' failed: " + getRetCodeString(retcode));
			return null;
		}

    if (log.isDebugEnabled()) { log.debug("Login using existing SSO session for user '" + userCredentials.name + "' successful"); }
		return userCredentials.name;
	}

	/**
	 * Login using the supplied user's name and password.
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param resctxdef SiteMinder resource context definition
	 * @param realmdef SiteMinder realm definition
	 * @param clientIP Client IP address
	 * @param credentials User credentials
	 * @return null if login failed, or the user's name if successful
	 * @throws IOException if sendError fails
	 */
	protected String loginCredentials(Request request, Response response,
			ResourceContextDef resctxdef, RealmDef realmdef, String clientIP,
			String[] credentials) throws IOException {
		// Construct user credentials; be sure to
		// include the password, or authentication will fail
		UserCredentials userCredentials = new UserCredentials();
		userCredentials.name = credentials[0];
		userCredentials.password = credentials[1];
		SessionDef sessionDef = new SessionDef(); // Session Definition
		AttributeList loginAttrs = new AttributeList();
		int retcode = agentapi.login(
			clientIP,
			resctxdef, // resource context
			realmdef,  // realm definition
			userCredentials, // User credentials
			sessionDef, // session definition
			loginAttrs); // Request Response List
		if (retcode != 1) {
      log.error("Login using credentials for user '"+userCredentials.name+"' failed: " + getRetCodeString(retcode));
      logAttributes(loginAttrs);
      response.sendError(denyStatus);
      return null;
    }
    if (log.isDebugEnabled()) { log.debug("Login using credentials for user '"+userCredentials.name+"' successful"); }
		request.setAuthType("BASIC");

		// Create the SiteMinder session cookie
		if (createCookies) {

		  // Get the user DN returned by the call to login()
			Enumeration attrListEnum = loginAttrs.attributes();
			byte[] userDN = { 0x00 };
			while (attrListEnum.hasMoreElements()) {
				Attribute attr = (Attribute)attrListEnum.nextElement();
				if (attr.id == 218) {
					userDN = attr.value;
				}
			}

			// Build an AttributeList containing the
			// authenticated user's information
			AttributeList ssoAttrs = new AttributeList();
			// The user's "logon ID" is stored in attribute 210
			// The user's "user DN" is stored in attribute 218
			// The client IP is stored in attribute 208
			ssoAttrs.addAttribute(210, 0, 0, "", userCredentials.name.getBytes("UTF-8"));
			ssoAttrs.addAttribute(218, 0, 0, "", userDN);
			ssoAttrs.addAttribute(208, 0, 0, "", clientIP.getBytes("UTF-8"));

			// Encode the SSO token with updated information
			StringBuffer ssoTokenBuffer = new StringBuffer();
			retcode = agentapi.createSSOToken(sessionDef, ssoAttrs, ssoTokenBuffer);
			if ( retcode != 0) {
				log.error("Failed to create SSO token for '"+userCredentials.name+"': " + getRetCodeString(retcode));
				return null;
			}

			response.addHeader("Set-Cookie", cookieName+"="+ssoTokenBuffer.toString()+"; "+
			  " path=/;"+(cookieDomain != null ? " domain="+cookieDomain+";" : ""));

		}

    return userCredentials.name;

	}

	/**
	 * Log AttributeList attributes to the DEBUG log level.
	 * @param attributeList AttributeList object
	 * @throws UnsupportedEncodingException if UTF-8 encoding isn't supported in the JVM
	 */
  protected void logAttributes(AttributeList attributeList)
      throws UnsupportedEncodingException {
  	Enumeration attributes = attributeList.attributes();
		while (attributes.hasMoreElements()) {
			Attribute attr = (Attribute) attributes.nextElement();
			log.debug(attr.id + "=" + getAttributeValue(attr));
		}
  }

	/**
	 * Get an attribute's value as a string with the UTF-8 encoding.
	 * @param attr Attribute object
	 * @return A single attribute's value, or empty string if none are present.
	 * @throws UnsupportedEncodingException if UTF-8 is not supported in the JVM
	 */
  protected String getAttributeValue(Attribute attr)
      throws UnsupportedEncodingException  {
  	if (attr == null || attr.value == null || attr.value.length == 0) {
  		return "";
  	} else if (attr.value[attr.value.length-1] == 0x00) { // skip null char
  		return new String(attr.value, 0, attr.value.length-1, "UTF-8");
  	} else {
  		return new String(attr.value, "UTF-8");
  	}
  }

	/**
	 * Get the value of the first attribute with the given ID from an AttributeList.
	 * @param attributeList AttributeList object
	 * @param id Attribute ID number
	 * @return Attribute's value, or null if not present
	 * @throws UnsupportedEncodingException if UTF-8 isn't supported in the JVM
	 */
	protected String getAttributeValue(AttributeList attributeList, int id)
	    throws UnsupportedEncodingException {
		Enumeration attributes = attributeList.attributes();
		while (attributes.hasMoreElements()) {
			Attribute attr = (Attribute) attributes.nextElement();
			if (attr.id == id) {
				return getAttributeValue(attr);
			}
		}
		return null;
	}

  /**
   * Convert a SiteMinder return code to a string.
   * @param retcode Return code to convert.
   * @return String value of a SiteMinder return code.
   */
  protected String getRetCodeString(int retcode) {
  	if (retcode == 1)
  		return "AGENTAPI_YES";
  	else if (retcode == 2)
  		return "AGENTAPI_NO";
  	else if (retcode == 0)
  		return "AGENTAPI_SUCCESS";
  	else if (retcode == -50)
  		return "AGENTAPI_INVALID_RESCTXDEF";
  	else if (retcode == -51)
  		return "AGENTAPI_INVALID_REALMDEF";
  	else if (retcode == -1)
  		return "AGENTAPI_FAILURE";
  	else if (retcode == 3)
  		return "AGENTAPI_CHALLENGE";
  	else if (retcode == -2)
  		return "AGENTAPI_TIMEOUT";
  	else if (retcode == -3)
  		return "AGENTAPI_NOCONNECTION";
    else { // Unknown return code
    	return "AGENTAPI_UNKNOWN";
  	}
  }

}
