// Stand-in for the agent's API (no registry serves the agent): marks a class that the weaver
// merges into the application's class of the same name.
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Weaving {
}
