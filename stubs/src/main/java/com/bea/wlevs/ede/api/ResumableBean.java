// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api;

/** Called by the server to start the stage, and again after each suspend. */
public interface ResumableBean {
    void beforeResume() throws Exception;
}
