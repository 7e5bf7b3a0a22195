/* Stand-in for the SiteMinder Java Agent API (smagentapi.jar), not the vendor's library: only what SiteMinderValve calls. */
package netegrity.siteminder.javaagent;

public class ResourceContextDef {
	public String agent;
	public String resource;

	public ResourceContextDef(String agent, String server, String resource, String action) {
		this.agent = agent;
		this.resource = resource;
	}
}
