/*
 * Starts one embedded Tomcat on a free loopback port with a /examples Context whose pipeline runs
 * RemoteIpValve, the shared SiteMinderValve and BasicAuthenticator. The tests then send real HTTP
 * requests with different mixes of Basic credentials, SMSESSION cookie and X-Forwarded-For, and
 * check the status and page each one gets. The page reports the remote user and whether that user
 * holds SiteMinderAuthenticated, so "200 alice true" means the request was signed in as alice.
 * Tomcat and the valve are static and shared by every test, so the two tests that change a valve
 * setting restore it in a finally block.
 */
package com.ralnoro.svcs.security.vfabrictcsvr.siteminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.RemoteIpValve;
import org.apache.tomcat.util.descriptor.web.LoginConfig;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs SiteMinderValve in an embedded Tomcat on the sample configuration of the SiteMinder stand-in
 * (stubs/agent1.conf), configured as its class javadoc shows.
 */
public class SiteMinderValveTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the directory that
	 * holds stubs/agent1.conf.
	 */
	private static final String CONF = new File("stubs/agent1.conf").getAbsolutePath();
	private static final String PROTECTED = "/examples/jsp/security/protected/index.jsp";
	private static final String ALICE = basic("alice:alice-secret");
	private static Tomcat tomcat;
	/**
	 * The valve is created once: start() configures it, and later tests reconfigure, stop and
	 * restart this same instance while Tomcat keeps running.
	 */
	private static final SiteMinderValve valve = new SiteMinderValve();

	@BeforeClass
	public static void start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		// Port 0 lets the OS pick a free port, and get() reads the bound port back through
		// getLocalPort.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		valve.setAgentName("agent1");
		valve.setWebagentConf(CONF);
		valve.setCreateCookies("true");
		valve.setCookieDomain(".example");
		context("/examples", valve);
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	/**
	 * Adds a Context with Tomcat8Realm, RemoteIpValve taking 127.0.0.1 for a reverse proxy, the valve, then
	 * BasicAuthenticator; /jsp/* and /private/* need the default role.
	 */
	private static void context(String path, SiteMinderValve valve) {
		Context ctx = new StandardContext();
		ctx.setName(path);
		ctx.setPath(path);
		ctx.addLifecycleListener(new Tomcat.FixContextListener());
		// BasicAuthenticator needs this BASIC login config to challenge requests that reach a
		// constrained path without a principal.
		ctx.setLoginConfig(new LoginConfig("BASIC", null, null, null));
		ctx.setRealm(new Tomcat8Realm());
		RemoteIpValve proxy = new RemoteIpValve();
		proxy.setInternalProxies("127\\.0\\.0\\.1");
		ctx.getPipeline().addValve(proxy);
		ctx.getPipeline().addValve(valve);
		// The order of addValve calls is the pipeline order, so the client IP is rewritten before
		// the SiteMinder valve runs, and that valve sees each request before BasicAuthenticator
		// does.
		ctx.getPipeline().addValve(new BasicAuthenticator());
		SecurityCollection collection = new SecurityCollection();
		collection.addPattern("/jsp/*");
		collection.addPattern("/private/*");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addAuthRole("SiteMinderAuthenticated");
		constraint.addCollection(collection);
		ctx.addConstraint(constraint);
		Tomcat.addServlet(ctx, "user", new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(req.getRemoteUser() + " " + req.isUserInRole("SiteMinderAuthenticated"));
			}
		});
		ctx.addServletMappingDecoded("/*", "user");
		tomcat.getHost().addChild(ctx);
	}

	private static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/** GETs a path with the given header names and values. */
	private static HttpURLConnection get(String path, String... headers) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			con.setRequestProperty(headers[i], headers[i + 1]);
		// getResponseCode sends the request and reads the status, so the caller gets a connection
		// whose headers are already available.
		con.getResponseCode();
		return con;
	}

	/** The status, and for 200 the page: the remote user and whether it has the default role. */
	private static String answer(String path, String... headers) throws IOException {
		HttpURLConnection con = get(path, headers);
		if (con.getResponseCode() != 200)
			return Integer.toString(con.getResponseCode());
		try (Scanner body = new Scanner(con.getInputStream(), "UTF-8")) {
			// The \A delimiter makes Scanner return the whole body as a single token.
			return "200 " + body.useDelimiter("\\A").next();
		}
	}

	/** The SMSESSION cookie of alice's Basic login from the given client IP. */
	private static String cookie(String clientIP) throws IOException {
		String setCookie = get(PROTECTED, "Authorization", ALICE, "X-Forwarded-For", clientIP).getHeaderField("Set-Cookie");
		// Keeps only "SMSESSION=value" and drops the path and domain attributes, so the result can
		// be sent back as a Cookie header.
		return setCookie.substring(0, setCookie.indexOf(';'));
	}

	@Test
	public void stopEndsSessionsAndStartConnectsAgain() throws Exception {
		String cookie = cookie("127.0.0.1");
		valve.stop();
		valve.start();
		assertEquals("401", answer(PROTECTED, "Cookie", cookie));
		assertEquals("200 alice true", answer(PROTECTED, "Authorization", ALICE));
	}

	@Test
	public void refusesToStartWithoutAgentNameOrReadableConfiguration() {
		// Each row leaves out one requirement: no agent name, no configuration path, or a path to
		// a file that does not exist.
		String[][] settings = { { null, CONF }, { "agent1", null }, { "agent1", CONF + ".missing" } };
		for (int i = 0; i < settings.length; i++) {
			SiteMinderValve failing = new SiteMinderValve();
			failing.setAgentName(settings[i][0]);
			failing.setWebagentConf(settings[i][1]);
			String path = "/failing" + i;
			// The host is already running, so addChild starts the new Context at once, and Tomcat
			// reports the failed start as an IllegalStateException.
			assertThrows(IllegalStateException.class, () -> context(path, failing));
			assertEquals(LifecycleState.FAILED, failing.getState());
		}
	}

	@Test
	public void basicLoginServesPageAsUserAndWrongPasswordIsDenied() throws Exception {
		assertEquals("200 alice true", answer(PROTECTED, "Authorization", ALICE));
		// A known user with a wrong password gets 403, not a new 401 challenge.
		assertEquals("403", answer(PROTECTED, "Authorization", basic("alice:wrong")));
	}

	@Test
	public void basicLoginSetsSsoCookie() throws Exception {
		String setCookie = get(PROTECTED, "Authorization", ALICE).getHeaderField("Set-Cookie");
		assertTrue(setCookie, setCookie.matches("SMSESSION=[^;]+; +path=/; domain=\\.example;"));
	}

	@Test
	public void ssoCookieSignsInFromTheSessionsClientIpOnly() throws Exception {
		String cookie = cookie("127.0.0.2");
		assertEquals("200 alice true", answer(PROTECTED, "Cookie", cookie, "X-Forwarded-For", "127.0.0.2"));
		assertEquals("401", answer(PROTECTED, "Cookie", cookie, "X-Forwarded-For", "127.0.0.2, 127.0.0.3"));
		assertEquals("401", answer(PROTECTED, "Cookie", cookie));
		assertEquals("401", answer(PROTECTED, "Cookie", "SMSESSION=forged"));
		valve.setValidateClientIp("false");
		try {
			// With client IP validation off, the same cookie is accepted even from 127.0.0.1.
			assertEquals("200 alice true", answer(PROTECTED, "Cookie", cookie));
		} finally {
			valve.setValidateClientIp("true");
		}
	}

	@Test
	public void requestsWithoutCredentialsOrForUnprotectedResourcesPassThrough() throws Exception {
		assertEquals("200 null false", answer("/examples/public"));
		// On an unprotected path, even valid credentials leave the request unauthenticated.
		assertEquals("200 null false", answer("/examples/public", "Authorization", ALICE));
		assertEquals("401", answer(PROTECTED));
	}

	@Test
	public void unknownProtectionIsDenied() throws Exception {
		valve.setAgentName("agent2");
		try {
			assertEquals("403", answer(PROTECTED, "Authorization", ALICE));
		} finally {
			valve.setAgentName("agent1");
		}
	}

	@Test
	public void realmAuthenticatesNobodyItself() throws Exception {
		assertEquals("401", answer("/examples/private/page", "Authorization", ALICE));
	}
}
