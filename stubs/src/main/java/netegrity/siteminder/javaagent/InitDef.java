/* Stand-in for the SiteMinder Java Agent API (smagentapi.jar), not the vendor's library: only what SiteMinderValve calls. */
package netegrity.siteminder.javaagent;

import java.util.Properties;

public class InitDef {
	/** The configuration that AgentAPI.getConfig read */
	Properties conf;
}
