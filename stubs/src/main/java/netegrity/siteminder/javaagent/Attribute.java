/* Stand-in for the SiteMinder Java Agent API (smagentapi.jar), not the vendor's library: only what SiteMinderValve calls. */
package netegrity.siteminder.javaagent;

public class Attribute {
	public int id;
	public byte[] value;

	Attribute(int id, byte[] value) {
		this.id = id;
		this.value = value;
	}
}
