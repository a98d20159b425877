// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api.cluster;

import java.util.Set;

/** The members of a server group, as the server tells them. */
public interface Configuration {
    Server getCoordinator();

    Set<Server> getMembers();
}
