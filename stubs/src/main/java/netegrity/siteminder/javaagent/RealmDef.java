/* Stand-in for the SiteMinder Java Agent API (smagentapi.jar), not the vendor's library: only what SiteMinderValve calls. */
package netegrity.siteminder.javaagent;

public class RealmDef {
	public String name;
}
