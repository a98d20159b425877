// A stand-in for the event-processing server's API, which can't be had here.
package com.bea.wlevs.ede.api;

public interface DisposableBean {
    void destroy() throws Exception;
}
