// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api;

/** Called by the server once all properties are set. */
public interface InitializingBean {
    void afterPropertiesSet() throws Exception;
}
