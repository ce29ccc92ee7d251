/*
 * Describes a request's URL, method code and parameters for startQuery.
 */
package com.solnovio.ttt.net;

import java.util.Map;

public interface IRequest {
    public String getUrl();
    public int getMethod();
    public Map<String, Object> getParams();
    public String validate();
    public void setMethod(int method);
}
