/* Stand-in for the SiteMinder Java Agent API (smagentapi.jar), not the vendor's library: only what SiteMinderValve calls. */
package netegrity.siteminder.javaagent;

public class ManagementContextDef {
	public ManagementContextDef(int command, String data) {
	}
}
