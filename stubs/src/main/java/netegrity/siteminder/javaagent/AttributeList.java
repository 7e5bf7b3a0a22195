/* Stand-in for the SiteMinder Java Agent API (smagentapi.jar), not the vendor's library: only what SiteMinderValve calls. */
package netegrity.siteminder.javaagent;

import java.util.Enumeration;
import java.util.Vector;

public class AttributeList {
	private final Vector<Attribute> list = new Vector<>();

	public void addAttribute(int id, int ttl, int flags, String oid, byte[] value) {
		list.add(new Attribute(id, value));
	}

	public Enumeration<Attribute> attributes() {
		return list.elements();
	}

	public void removeAllAttributes() {
		list.clear();
	}
}
