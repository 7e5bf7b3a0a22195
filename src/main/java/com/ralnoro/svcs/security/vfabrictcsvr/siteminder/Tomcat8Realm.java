package com.ralnoro.svcs.security.vfabrictcsvr.siteminder;

import java.security.Principal;

import org.apache.catalina.realm.RealmBase;

/**
 * Realm for a Tomcat 8.5 Context whose users {@link SiteMinderValve} signs in.
 * It holds no users or passwords of its own, so it authenticates nobody itself;
 * the container's role checks run on the principal and role that the valve sets.
 */
public class Tomcat8Realm extends RealmBase {

	@Override
	protected String getName() {
		return "Tomcat8Realm";
	}

	@Override
	protected String getPassword(String username) {
		return null;
	}

	@Override
	protected Principal getPrincipal(String username) {
		return null;
	}

}
