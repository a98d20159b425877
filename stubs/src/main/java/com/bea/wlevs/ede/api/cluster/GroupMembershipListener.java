// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api.cluster;

/** Told by the server whenever the membership of its group changes. */
public interface GroupMembershipListener {
    void onMembershipChange(Server currentServer, Configuration groupConfig);
}
